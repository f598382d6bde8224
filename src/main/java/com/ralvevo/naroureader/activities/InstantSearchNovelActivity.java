/*
 * Opens a standalone novel search for one condition and keyword. provideIntent stores
 * SearchNovelFragment's arguments as intent extras, and setContent passes those extras back as the
 * fragment's arguments, or null when there is no intent.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.fragments.SearchNovelFragment;
import com.ralvevo.naroureader.utils.SearchCondition;

/**
 * 即時検索用に一時的に生成される小説検索画面
 */
public class InstantSearchNovelActivity extends ReaderActivityBase {

    /**
     * インテントを生成する
     *
     * @param cond       検索条件
     * @param keyword    キーワード
     *
     * @return インテント
     */
    public static Intent provideIntent(SearchCondition cond, String keyword) {
        // The intent is built from RootModule's context, so callers pass only the search inputs.
        var args = SearchNovelFragment.newArguments(cond, keyword);
        return new Intent(RootModule.getContext(), InstantSearchNovelActivity.class).putExtras(args);
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_base_layout;
    }

    @Override
    public void setContent(@Nullable Intent intent, @Nullable Bundle savedInstanceState) {
        var args = intent != null ? intent.getExtras() : null;
        moveFragment(SearchNovelFragment.class, args, false);
    }
}
