/*
 * ViewPager that sizes itself to its tallest child whenever the parent does not fix its height.
 */
package com.ralvevo.naroureader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager for dialogs: unless its height is fixed, it takes the height of its tallest page,
 * so wrap_content works.
 */
public class DialogViewPager extends ViewPager {

    public DialogViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An EXACTLY height is passed on unchanged.
        if (MeasureSpec.EXACTLY != MeasureSpec.getMode(heightMeasureSpec)) {
            int height = 0;
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                // Each child is measured with unlimited height to get its natural height.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            if (MeasureSpec.AT_MOST == MeasureSpec.getMode(heightMeasureSpec)) {
                // Under AT_MOST the tallest page is capped: pages of 300 and 500 with a limit of
                // 400 give 400.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            // As an EXACTLY spec, the result becomes the pager's own height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
