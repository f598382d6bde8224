/*
 * A floating button that turns touch input into actions. A swipe longer than half its size reports
 * Left, Right, Up or Down, a double tap reports DoubleTap, and a long press starts a drag. Each
 * touch event goes to the GestureDetector first, then to the button's own handling, which tracks
 * the down point for swipes and the previous point for drags. During a drag eatTouchRelease is
 * set, and on release the listener's onDragEnd decides whether the new position stays or the view
 * jumps back to where the drag began.
 */
package com.ralvevo.naroureader.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

public class ControlPad extends androidx.appcompat.widget.AppCompatImageButton implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * sx and sy are raw screen coordinates at ACTION_DOWN, used for swipe distance. oldX and oldY
     * are those of the previous event, used for drag deltas between events.
     */
    private int sx = 0, sy = 0, oldX = 0, oldY = 0;
    /**
     * Position before a drag, restored when onDragEnd refuses the new spot.
     */
    private int backupX, backupY;
    public boolean eatTouchRelease = false;
    private OnActionListener onActionListener;
    private GestureDetector gestureDetector;

    public enum Action {
        Left,
        Right,
        Up,
        Down,
        DoubleTap,
    }

    public interface OnActionListener {
        void onAction(Action action);
        /**
         * Receives the final left and top after a drag. Returning false moves the pad back.
         */
        boolean onDragEnd(int left, int top);
    }

    public ControlPad(Context context) {
        this(context, null, 0);
    }

    public ControlPad(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControlPad(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, this);
        if (Build.VERSION.SDK_INT < 28) {
            setDrawingCacheEnabled(true);
        }

        // Consuming the long click makes performLongClick return true, which is what switches the
        // pad into drag mode.
        setOnLongClickListener(v -> true);
    }


    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
        if (onActionListener != null) {
            // A null listener also drops the detector, so onTouchEvent then skips gesture and
            // double-tap detection entirely.
            this.gestureDetector = new GestureDetector(getContext(), this);
        } else {
            this.gestureDetector = null;
        }
    }

    @Override
    public boolean performLongClick() {
        if (super.performLongClick()) {
            // Marks the gesture as a drag, so the following moves reposition the view and the
            // release is not read as a swipe.
            eatTouchRelease = true;
            backupX = this.getLeft();
            backupY = this.getTop();
            return true;
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A double tap is consumed here and never reaches the swipe logic.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }

        int action = event.getActionMasked();
        boolean hasHandled = super.onTouchEvent(event);

        // Ends a drag. If no listener is set, the dragged position is kept.
        if (eatTouchRelease && action == MotionEvent.ACTION_UP) {
            eatTouchRelease = false;
            if (onActionListener != null) {
                if (!onActionListener.onDragEnd(getLeft(), getTop())) {
                    setPosition(backupX, backupY);
                }
            }
        } else {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            if(action == MotionEvent.ACTION_DOWN) {
                sx = x;
                sy = y;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                int dx = sx - x;
                int dy = sy - y;

                // Short movements count as taps and produce no action. On a 100x100 pad, both
                // offsets must stay under 50 pixels.
                if (Math.abs(dx) < this.getMeasuredWidth() / 2 && Math.abs(dy) < this.getMeasuredHeight() / 2) {
                    return true;
                }

                Action action1;
                // dx and dy are start minus end, so positive values mean the finger moved left or
                // up, and ties go to the horizontal branch. For example, down at (500, 400) and up
                // at (300, 420) give dx 200 and dy -20, so the action is Left.
                if (Math.abs(dx) < Math.abs(dy)) {
                    // Up or Down
                    action1 = dy > 0 ? Action.Up : Action.Down;
                } else {
                    // Left or Right
                    action1 = dx > 0 ? Action.Left : Action.Right;
                }
                if (onActionListener != null) {
                    onActionListener.onAction(action1);
                }
            } else if (eatTouchRelease) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Shifts the layout by the raw movement since the previous event, so the pad
                    // follows the finger.
                    int left = this.getLeft() + (x - oldX);
                    int top = this.getTop() + (y - oldY);
                    this.layout(left, top, left + this.getWidth(), top + this.getHeight());
                }
            }

            // These are updated on every event except a drag release, so the next move's delta is
            // measured from here.
            oldX = x;
            oldY = y;
        }

        return hasHandled;
    }

    public void setPosition(int x, int y) {
        // Uses the measured size, so the view must already have been measured.
        this.layout(x, y, x + this.getMeasuredWidth(), y + this.getMeasuredHeight());
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        final Action action = Action.DoubleTap;
        if (onActionListener != null) {
            onActionListener.onAction(action);
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        Drawable drawable = getBackground();
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }
}
