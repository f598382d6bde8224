/*
 * A placeholder with a primary message and an optional secondary message, inflated from
 * view_empty. Either text can be set from a string resource or a CharSequence.
 */
package com.ralvevo.naroureader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.ralvevo.naroureader.R;

public class EmptyView extends FrameLayout {
    private TextView mPrimaryText;
    private TextView mSecondaryText;

    public EmptyView(Context context) {
        super(context);
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_empty, this, true);
        mPrimaryText = findViewById(R.id.primaryText);
        mSecondaryText = findViewById(R.id.secondaryText);
    }

    public void setText(@StringRes int id) {
        mPrimaryText.setText(id);
    }

    public void setText(CharSequence text) {
        mPrimaryText.setText(text);
    }

    public void setSecondaryText(@StringRes int id) {
        mSecondaryText.setText(id);
    }

    public void setSecondaryText(CharSequence text) {
        mSecondaryText.setText(text);
    }

    public void showSecondaryText(boolean show) {
        // GONE removes the secondary line from the layout rather than leaving its space empty.
        mSecondaryText.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding the whole view with GONE also hides the secondary line. After the view is made
        // visible again, callers must call showSecondaryText(true) to bring that line back.
        // INVISIBLE leaves the secondary line unchanged.
        if (View.GONE == visibility) {
            showSecondaryText(false);
        }
    }
}
