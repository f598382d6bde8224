/*
 * Shows the chapter list of one novel, chosen by its N code and a read-state filter, by handing
 * intent values and lifecycle events to a ChapterListActivityPresenter. The presenter acts as the
 * controller: setContent gives it the arguments, the lifecycle and saved-state callbacks are
 * forwarded to it, and it calls back showList, which places a ChapterListFragment in the base
 * layout.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.fragments.ChapterListFragment;
import com.ralvevo.naroureader.presenters.ChapterListActivityPresenter;

/**
 * 章一覧を表示するアクティビティ
 */
public class ChapterListActivity extends ReaderActivityBase implements ChapterListActivityPresenter.View {
    /**
     * Nコード
     */
    public String mNCode;
    private static final String KEY_N_CODE = "KEY_N_CODE";
    private static final String KEY_FILTER_READ_STATE = "KEY_FILTER_READ_STATE";

    private ChapterListActivityPresenter mPresenter;

    /**
     * コンストラクタ
     */
    public ChapterListActivity() {
        super();
    }

    /**
     * インテントを生成する
     *
     * @param nCode           Nコード
     * @param filterReadState 既読状態のフィルタ
     * @return 引数が埋まったインテント
     */
    public static Intent provideIntent(String nCode, int filterReadState) {
        var context = RootModule.getContext();
        var intent = new Intent(context, ChapterListActivity.class);
        intent.putExtra(KEY_N_CODE, nCode);
        intent.putExtra(KEY_FILTER_READ_STATE, filterReadState);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The presenter is built before super.onCreate, so it already exists if any step run
        // during super.onCreate reaches setContent, which passes the arguments to it.
        mPresenter = new ChapterListActivityPresenter(this);
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(null);

        mPresenter.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPresenter.onPause();
    }

    @Override
    public void setContent(@Nullable Intent intent, @Nullable Bundle savedInstanceState) {
        var nCode = intent.getStringExtra(KEY_N_CODE);
        // A missing filter extra reads as 0.
        var filterReadState = intent.getIntExtra(KEY_FILTER_READ_STATE, 0);
        mPresenter.setArguments(nCode, filterReadState);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes into the same bundle after the framework has written its own, and
        // on restore it reads that bundle after the framework has read it.
        mPresenter.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mPresenter.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_base_layout;
    }

    @Override
    public void showList(String nCode, int filterReadState) {
        // Each call builds fresh arguments from the values the presenter passes back and places a
        // new ChapterListFragment through moveFragment.
        var arguments = ChapterListFragment.newArguments(nCode, filterReadState);
        moveFragment(ChapterListFragment.class, arguments, false);
    }
}
