/*
 * Shows help content in a HelpFragment, opened at a URI passed through the intent when one is
 * given.
 */
package com.ralvevo.naroureader.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.fragments.HelpFragment;

/**
 * ヘルプを表示するアクティビティ
 */
public class HelpActivity extends ReaderActivityBase {
    /**
     * The key is public, so other code can read or put the same extra.
     */
    public static final String KEY_URI = "KEY_URI";

    /**
     * コンストラクタ
     */
    public HelpActivity() {
        super();
    }

    /**
     * Help表示用のインテントを作成する
     *
     * @param context コンテキスト
     * @param uri     遷移先のuri
     */
    public static Intent newIntent(Context context, String uri) {
        var intent = new Intent(context, HelpActivity.class);
        intent.putExtra(KEY_URI, uri);
        return intent;
    }

    @Override
    public void setContent(@Nullable Intent intent, @Nullable Bundle savedInstanceState) {
        // With no intent the URI is null, and null is still passed to HelpFragment.newArguments
        // along with this activity as the context.
        var uri = intent != null ? intent.getStringExtra(KEY_URI) : null;
        var fragmentArguments = HelpFragment.newArguments(this, uri);
        moveFragment(HelpFragment.class, fragmentArguments, false);
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_base_layout;
    }
}
