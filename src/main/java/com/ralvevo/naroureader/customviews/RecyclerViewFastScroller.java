/*
 * Draws a draggable thumb on a vertical track beside a RecyclerView and keeps the two in step.
 * Scrolling the list moves the thumb in proportion to the scroll offset. Dragging the thumb
 * scrolls a LinearLayoutManager list to the item at the same fraction of this view's height. Each
 * scroll or touch release shows the thumb and track with a fade-and-slide animation and restarts a
 * hide timer posted on the RecyclerView. setViews and setRecyclerView must be called before use,
 * and checkHideFastScroller turns the scroller on only for lists long enough to need it.
 */
package com.ralvevo.naroureader.customviews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewFastScroller  extends FrameLayout {

    /**
     * Minimum number of visible pages the list must hold before the scroller is shown
     */
    private static final int MIN_PAGE = 4;
    /**
     * Milliseconds between the last scroll or touch release and the hide animation; each new event
     * restarts the wait.
     */
    private static final long FADE_TIMEOUT = 1500L;
    /**
     * Pixels from the bottom within which the thumb's lower edge counts as reaching the end, so a
     * drag there jumps to the last item.
     */
    private static final int TRACK_SNAP_RANGE = 5;
    private static final int DURATION_FADE_OUT = 300;
    private static final int DURATION_FADE_IN = 150;

    /**
     * Set by setRecyclerView and cleared on detach; every method that uses it checks for null
     * first.
     */
    private RecyclerView mRecyclerView;
    /**
     * The running show or hide animation, kept so the next transition can cancel it before
     * starting its own.
     */
    private AnimatorSet mDecorAnimation;
    /**
     * True from the start of the show animation until the start of the hide animation;
     * setChildrenVisible checks it so repeated calls don't restart the same animation.
     */
    private boolean mShowingPreview;
    private View mThumb;
    private View mTrack;
    /**
     * Mirrors the enabled state; while false, touches get the default FrameLayout handling.
     */
    private boolean mIsNeedShow;
    /**
     * This view's height, also used as the track length for thumb placement and position mapping;
     * it is 0 until the first size change.
     */
    private int mHeight;
    private boolean mIsInitialized = false;

    /**
     * Only this constructor runs init; the other two reach it through this(...).
     */
    public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void setChildrenVisible(boolean visible) {
        if (mRecyclerView == null) {
            return;
        }
        // Cancels any pending hide first, so a scheduled fade-out cannot hide the scroller right
        // after it was shown.
        mRecyclerView.removeCallbacks(mDeferHide);
        if (visible) {
            if (!mShowingPreview) transitionToVisible();
        } else {
            if (mShowingPreview) transitionToHidden();
        }
    }


    public RecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mHeight = h;

        // A new height changes the track length, so the thumb is placed again for the current
        // scroll offset.
        updateThumbPosition();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsNeedShow) return super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch left of the thumb's left edge, less the start padding, returns false, so
                // this view gets no further events of that gesture.
                if (event.getX() < mThumb.getX() - ViewCompat.getPaddingStart(this)) {
                    return false;
                }

                setChildrenPressedState(true);
                setChildrenVisible(true);
            // ACTION_DOWN has no break and falls through here, so the first touch already moves
            // the thumb and scrolls the list.
            case MotionEvent.ACTION_MOVE:
                final float y = event.getY();
                // Centers the thumb on the finger; setThumbPosition keeps it inside the track.
                setThumbPosition(y - mThumb.getHeight() / 2F);
                setRecyclerViewPosition(y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setChildrenPressedState(false);
                // After release the scroller stays visible until the hide timer runs out.
                postAutoHide();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }


    /**
     * Removes the scroll listener and the auto hide callback.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drops the listener and any pending hide; once reattached, the scroller needs
        // setRecyclerView again.
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mOnScrollListener);
            mRecyclerView.removeCallbacks(mDeferHide);

            mRecyclerView = null;
        }
    }

    protected void init() {
        // Guard so the setup below runs once.
        if (mIsInitialized) return;
        mIsInitialized = true;

        setClipChildren(false);
        // Starts disabled and invisible until checkHideFastScroller or setEnabled(true) turns it
        // on.
        setEnabled(false);
    }

    public void setRecyclerView(RecyclerView view) {
        // Passing the same RecyclerView again does nothing, so the scroll listener is never added
        // to it twice.
        if (mRecyclerView != view) {
            if (mRecyclerView != null) {
                mRecyclerView.removeOnScrollListener(mOnScrollListener);
            }

            mRecyclerView = view;
            view.addOnScrollListener(mOnScrollListener);
        }
    }

    public void setViews(@LayoutRes int layoutResId, @IdRes int thumbId, @IdRes int trackId) {
        // The layout is inflated as children of this view; onTouchEvent and the show and hide
        // animations dereference the thumb and track, so this has to run before them.
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);

        mThumb = findViewById(thumbId);
        mTrack = findViewById(trackId);
    }

    /**
     * Moves the Recycler view to a particular position taking into account the
     * position of the scroller
     */
    private void setRecyclerViewPosition(float y) {
        if (mRecyclerView == null) {
            return;
        }

        final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

        if (adapter == null) {
            return;
        }

        final RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        final int itemCount = adapter.getItemCount();
        final float proportion;

        // Thumb at the top maps to 0, thumb bottom within TRACK_SNAP_RANGE of the end maps to 1,
        // and anything else uses the touch y as a fraction of the height.
        if (mThumb.getY() == 0) {
            proportion = 0f;
        } else if (mThumb.getY() + mThumb.getHeight() >= mHeight - TRACK_SNAP_RANGE) {
            proportion = 1f;
        } else {
            proportion = y / (float) mHeight;
        }
        // Example: 200 items, height 1000 and y 250 give 0.25 and item 50; a proportion of 1 gives
        // 200, clamped to 199. The target item is aligned to the top with zero offset.
        final int targetPos = getValueInRange(itemCount - 1, (int) (proportion * (float) itemCount));
        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(targetPos, 0);
    }

    public void checkHideFastScroller(LinearLayoutManager layoutManager, int collectionCount) {
        // Example: with 10 items visible, 41 items enable the scroller and 40 do not. A negative
        // first position means nothing is laid out, which disables it.
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        if (firstVisibleItem < 0) {
            setEnabled(false);
        } else {
            int visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem + 1;
            setEnabled(visibleItemCount * MIN_PAGE < collectionCount);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mIsNeedShow = enabled;

        // Disabled uses INVISIBLE rather than GONE, so the view keeps its size.
        setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);

        if (mRecyclerView != null) {
            // The RecyclerView's own scrollbar shows only while the fast scroller is disabled.
            mRecyclerView.setVerticalScrollBarEnabled(!enabled);
        }
    }
    private void updateThumbPosition() {
        // While pressed, the drag places the thumb, so scroll callbacks caused by that drag don't
        // move it back.
        if (mThumb == null || mThumb.isPressed()) {
            return;
        }
        if (mRecyclerView != null) {
            final int offset = mRecyclerView.computeVerticalScrollOffset();
            // The scroll range less this view's height serves as the scrollable distance. Example:
            // range 5000, height 1000 and offset 2000 give 0.5, so the thumb top sits halfway
            // along the height minus the thumb height.
            final int extent = mRecyclerView.computeVerticalScrollRange() - mHeight;
            float proportion = (float) offset / (float) extent;
            final int thumbHeight = mThumb.getHeight();
            setThumbPosition((mHeight - thumbHeight) * proportion);
        }
    }

    private void setThumbPosition(float posY) {
        final int thumbHeight = mThumb.getHeight();
        // Clamps the thumb top to 0 through mHeight minus thumb height, so the thumb never leaves
        // the track.
        mThumb.setY(getValueInRange(mHeight - thumbHeight, (int) posY));
    }

    private int getValueInRange(int max, int value) {
        // Clamps value into 0..max; with max 99, -3 gives 0 and 120 gives 99.
        return Math.min(Math.max(0, value), max);
    }

    /**
     * Drops any existing callbacks and schedules a future hide.
     */
    private void postAutoHide() {
        if (mRecyclerView != null) {
            // Removing before posting leaves at most one hide pending, so each call restarts the
            // full timeout.
            mRecyclerView.removeCallbacks(mDeferHide);
            mRecyclerView.postDelayed(mDeferHide, FADE_TIMEOUT);
        }
    }

    private void setChildrenPressedState(boolean pressed) {
        mThumb.setPressed(pressed);
        mTrack.setPressed(pressed);
    }

    /**
     * Each scroll, including those a drag causes, shows the scroller, restarts the hide timer and
     * moves the thumb (skipped while pressed).
     */
    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!mShowingPreview) {
                setChildrenVisible(true);
            }
            postAutoHide();

            updateThumbPosition();
        }
    };

    /**
     * Posted on the RecyclerView, so every removal also goes through mRecyclerView.
     */
    private final Runnable mDeferHide = () -> setChildrenVisible(false);

    private void transitionToHidden() {
        if (mDecorAnimation != null) {
            mDecorAnimation.cancel();
        }
        // Fades thumb and track to transparent while sliding them right by the thumb's width; the
        // flag below flips at once, not when the animation ends.
        final Animator fadeOut = groupAnimatorOfFloat(View.ALPHA, 0f, mThumb, mTrack)
                .setDuration(DURATION_FADE_OUT);
        final float thumbWidth = mThumb.getWidth();
        final Animator hideThumb = groupAnimatorOfFloat(TRANSLATION_X, thumbWidth, mThumb, mTrack)
                .setDuration(DURATION_FADE_OUT);

        mDecorAnimation = new AnimatorSet();
        mDecorAnimation.playTogether(fadeOut, hideThumb);
        mDecorAnimation.start();
        mShowingPreview = false;
    }

    private void transitionToVisible() {
        if (mDecorAnimation != null) {
            mDecorAnimation.cancel();
        }
        final Animator fadeIn = groupAnimatorOfFloat(View.ALPHA, 1f, mThumb, mTrack)
                .setDuration(DURATION_FADE_IN);
        final Animator clearAlpha = groupAnimatorOfFloat(View.ALPHA, 0f)
                .setDuration(DURATION_FADE_OUT);
        // Slides thumb and track back to zero translation alongside the fade-in.
        final Animator showThumb = groupAnimatorOfFloat(TRANSLATION_X, 0, mThumb, mTrack)
                .setDuration(DURATION_FADE_IN);

        mDecorAnimation = new AnimatorSet();
        mDecorAnimation.playTogether(fadeIn, clearAlpha, showThumb);
        mDecorAnimation.start();
        mShowingPreview = true;
    }

    private static Animator groupAnimatorOfFloat(Property<View, Float> property, float value, View... views) {
        // One ObjectAnimator per view, all playing together; the last view's animator is the
        // anchor the others join. With no views the set is empty.
        final AnimatorSet set = new AnimatorSet();

        AnimatorSet.Builder builder = null;

        for (int i = views.length - 1; i >= 0; i--) {
            final ObjectAnimator animator = ObjectAnimator.ofFloat(views[i], property, value);

            if (builder == null) {
                builder = set.play(animator);
            } else {
                builder.with(animator);
            }
        }
        return set;
    }

}
