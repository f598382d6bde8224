/*
 * Turns raw touches on a page view into click and long-click callbacks. The constructor installs
 * this helper as the view's touch listener, and onTouch feeds each event to a
 * GestureDetectorCompat. The detector calls onSingleTapUp and onLongPress, which forward to the
 * listener together with the view. View and listener are both held weakly, so the helper keeps
 * neither alive. Once either has been collected, taps report unhandled and long presses are
 * dropped.
 */
package com.ralvevo.verticaltextview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;

import java.lang.ref.WeakReference;

class VerticalChildGestureHelper implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private final WeakReference<VerticalChildView> mView;
    /**
     * Held only weakly, so the caller must keep its own strong reference or the callbacks stop.
     */
    private WeakReference<OnClickListener> mListener;
    private final GestureDetectorCompat mGestureDetector;

    interface VerticalChildView {
        void setOnGestureListener(OnClickListener listener);
        void setPage(int page);
        int getPage();
        void setIsLongpressEnabled(boolean enabled);
    }

    interface OnClickListener {
        boolean onVerticalChildClick(@NonNull VerticalChildView view, @NonNull MotionEvent event);
        void onVerticalChildLongClick(@NonNull VerticalChildView view, @NonNull MotionEvent event);
    }

    <T extends View & VerticalChildView> VerticalChildGestureHelper(Context context, T view) {
        // T must be a View so setOnTouchListener can be called, and a VerticalChildView because
        // that is the type handed to listeners.
        mView = new WeakReference<>(view);
        mListener = new WeakReference<>(null);
        mGestureDetector = new GestureDetectorCompat(context, this);
        view.setOnTouchListener(this);
    }

    void setListener(OnClickListener listener) {
        mListener = new WeakReference<>(listener);
    }

    void setIsLongpressEnabled(boolean isLongpressEnabled) {
        mGestureDetector.setIsLongpressEnabled(isLongpressEnabled);
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        final VerticalChildView view = mView.get();
        final OnClickListener listener = mListener.get();
        return view != null && listener != null && listener.onVerticalChildClick(view, e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scrolls and flings are not consumed, so these events report unhandled from onTouch.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        final VerticalChildView view = mView.get();
        final OnClickListener listener = mListener.get();
        if (view != null && listener != null) {
            listener.onVerticalChildLongClick(view, e);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Reports the event as handled only when the detector consumed it.
        return mGestureDetector != null && event != null && v != null && mGestureDetector.onTouchEvent(event);
    }

}
