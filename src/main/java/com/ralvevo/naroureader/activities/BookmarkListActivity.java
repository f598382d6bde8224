/*
 * Shows the bookmark list by placing a BookmarkListFragment, with no arguments, into the base
 * layout; nothing is read from the launching intent.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.fragments.BookmarkListFragment;

/**
 * ブックマーク一覧を表示するアクティビティ
 */
public class BookmarkListActivity extends ReaderActivityBase {
    /**
     * コンストラクタ
     */
    public BookmarkListActivity() {
        super();
    }

    /**
     * The intent is built from the context RootModule holds, so callers need no context of their
     * own.
     */
    public static Intent provideIntent() {
        return new Intent(RootModule.getContext(), BookmarkListActivity.class);
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_base_layout;
    }

    @Override
    public void setContent(@Nullable Intent intent, @Nullable Bundle savedInstanceState) {
        moveFragment(BookmarkListFragment.class, null, false);
    }
}
