/*
 * Hosts an IndexPagerFragment for one index entry of a list. provideIntent turns the fragment's
 * arguments for the list and index number into a bundle stored as intent extras, and setContent
 * passes those extras back unchanged as the fragment's arguments.
 */
package com.ralvevo.naroureader.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.fragments.IndexPagerFragment;

public class IndexPageActivity extends ReaderActivityBase {
    public static Intent provideIntent(Context context, ListBean list, int indexNumber) {
        var args = IndexPagerFragment.newArguments(list, indexNumber).toBundle();
        return new Intent(context, IndexPageActivity.class).putExtras(args);
    }

    @Override
    public void setContent(@Nullable Intent intent, @Nullable Bundle savedInstanceState) {
        var args = intent != null ? intent.getExtras() : null;
        // Without extras the activity is asked to finish.
        if (args == null) finish();
        moveFragment(IndexPagerFragment.class, args, false);
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_base_layout;
    }
}
