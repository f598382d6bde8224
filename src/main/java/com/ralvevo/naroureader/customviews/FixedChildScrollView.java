/*
 * A ScrollView that does not scroll by itself to bring a child rectangle into view, such as a
 * newly focused child.
 */
package com.ralvevo.naroureader.customviews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class FixedChildScrollView extends ScrollView {

    public FixedChildScrollView(Context context) {
        super(context);
    }

    public FixedChildScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedChildScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // A zero delta means requests to show a child rectangle leave the scroll position
        // unchanged.
        return 0;
    }
}
