/*
 * Opens the filter editor for one FilterBean in its own screen. provideIntent packs a
 * FilterListState built with false and the bean as extras, and setContent hands the bundle stored
 * under KEY_ARGS to a FilterEditFragment as its arguments.
 */
package com.ralvevo.naroureader.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.fragments.FilterEditFragment;
import com.ralvevo.naroureader.viewmodel.FilterListState;

public class FilterEditActivity extends ReaderActivityBase {
    public static Intent provideIntent(Context context, FilterBean filterBean) {
        var args = new FilterListState(false, filterBean).toBundle();
        return new Intent(context, FilterEditActivity.class).putExtras(args);
    }

    @Override
    public void setContent(@Nullable Intent intent, @Nullable Bundle savedInstanceState) {
        // If the intent holds no bundle under that key, the fragment receives null arguments.
        var args = intent.getBundleExtra("KEY_ARGS");
        moveFragment(FilterEditFragment.class, args, false);
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_base_layout;
    }
}
