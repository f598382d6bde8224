/*
 * An image button that reads a release more than half its size away from the press as a swipe, and
 * reports only leftward and upward swipes to its listener. The press position is taken in raw
 * screen coordinates at ACTION_DOWN and compared with the release point.
 */
package com.ralvevo.naroureader.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

public class CustomImageButton extends AppCompatImageButton {
    private int mSx = 0, mSy = 0;
    private OnActionListener mOnActionListener;

    public interface OnActionListener {
        void OnActionLeft();
        void OnActionUp();
    }

    public CustomImageButton(Context context) {
        this(context, null, 0);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT < 26) {
            setDrawingCacheEnabled(true);
        }
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        mOnActionListener = onActionListener;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean hasHandled = super.onTouchEvent(event);

        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        if(action == MotionEvent.ACTION_DOWN) {
            mSx = x;
            mSy = y;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int dx = mSx - x;
            int dy = mSy - y;

            // Small movements return early, and the regular click handling done by
            // super.onTouchEvent is left as it is.
            if (Math.abs(dx) < this.getMeasuredWidth() / 2 && Math.abs(dy) < this.getMeasuredHeight() / 2) {
                return true;
            }

            // A positive dy or dx means the finger moved up or left; downward and rightward swipes
            // are ignored. For example, down at y 600 and up at y 300 with little sideways motion
            // give dy 300, so OnActionUp fires.
            if (Math.abs(dx) < Math.abs(dy)) {
                if (dy > 0 && mOnActionListener != null) {
                    mOnActionListener.OnActionUp();
                }
            } else if (Math.abs(dy) < Math.abs(dx)) {
                if (dx > 0 && mOnActionListener != null) {
                    mOnActionListener.OnActionLeft();
                }
            } else {
                // A diagonal with equal horizontal and vertical distance, such as dx 80 and dy 80
                // on a small button, falls through to a click.
                performClick();
            }
        }

        return hasHandled;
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
