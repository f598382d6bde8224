/*
 * A RecyclerView that passes its own scroll callbacks to one optional listener and tints both
 * scroll bars with one chosen color. setScrollBarColor stores the color and, on Android Q and
 * later, also builds a blend-mode filter once. Each scroll-bar draw then applies whichever tint
 * suits the running platform before sizing and drawing the bar.
 */
package com.ralvevo.verticaltextview;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {
    /**
     * Holds a single listener. setOnScrollStateChangeListener replaces any earlier one, and null
     * turns forwarding off.
     */
    private OnScrollListener mOnScrollListener;
    private int mScrollBarColor;
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private BlendModeColorFilter mFilterColor = null;

    public CustomRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public CustomRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * RecyclerView calls this hook itself on every scroll-state change. The base handling runs
     * first, then the same state is passed on with this view as the source.
     */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(this, state);
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrolled(this, dx, dy);
        }
    }

    public void setOnScrollStateChangeListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    // Set custom scroll bar color
    public void setScrollBarColor(int color) {
        mScrollBarColor = color;
        // The filter is built here once, not on every draw, and only where BlendModeColorFilter
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mFilterColor = new BlendModeColorFilter(color, BlendMode.SRC_ATOP);
        }
    }

    /**
     * Replaces the default drawing so the tint is set before the bar is sized to the given edges
     * and drawn.
     */
    @Override
    protected void onDrawHorizontalScrollBar(Canvas canvas, Drawable scrollBar, int l, int t, int r, int b) {
        setColorFilter(scrollBar);
        scrollBar.setBounds(l, t, r, b);
        scrollBar.draw(canvas);
    }

    @Override
    protected void onDrawVerticalScrollBar(Canvas canvas, Drawable scrollBar, int l, int t, int r, int b) {
        setColorFilter(scrollBar);
        scrollBar.setBounds(l, t, r, b);
        scrollBar.draw(canvas);
    }

    /**
     * Q and later use the prepared BlendModeColorFilter. Older versions tint the drawable with the
     * raw color in SRC_ATOP mode, which keeps the bar's shape and replaces its color.
     */
    private void setColorFilter(@NonNull Drawable scrollBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CompatUtilQ.setColorFilter(scrollBar, mFilterColor);
        } else {
            scrollBar.setColorFilter(mScrollBarColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    interface OnScrollListener {
        void onScrollStateChanged(RecyclerView recyclerView, int newState);

        void onScrolled(RecyclerView recyclerView, int dx, int dy);
    }
}
