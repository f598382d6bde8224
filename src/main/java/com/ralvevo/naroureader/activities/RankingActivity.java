/*
 * Shows one tab per RankingType in a ViewPager2, with menu actions to toggle imported novels and
 * to reset the novel open mode. Lifecycle callbacks and saved state are forwarded to
 * RankingActivityPresenter. The presenter calls back through the View and Parent interfaces:
 * initView builds the pager and tabs, resetOptionsMenu refreshes the checkbox, and
 * showConfirmResetOpenModeMessage offers a cancel action.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.adapters.RankingPagerAdapter;
import com.ralvevo.naroureader.enums.NovelOpenMode;
import com.ralvevo.naroureader.enums.RankingType;
import com.ralvevo.naroureader.presenters.RankingActivityPresenter;
import com.ralvevo.naroureader.settings.GS;

public class RankingActivity extends ReaderActivityBase
    implements RankingActivityPresenter.View, RankingActivityPresenter.Parent
{
    @Override protected int getContentViewResId() { return R.layout.activity_pager; }

    @Override public void setContent(Intent intent, Bundle savedInstance) {
        // NOP
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ranking_activity, menu);

        MenuItem item = menu.findItem(R.id.action_show_imported);
        // The checked state is read from GS on each build and prepare, so invalidating the menu
        // picks up any change the presenter made.
        item.setChecked(GS.gs().isShowImported());
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_show_imported);
        if (item != null) {
            item.setChecked(GS.gs().isShowImported());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_show_imported) {
            // The inverted state goes to the presenter rather than toggling the item here. The
            // checkbox refreshes when the menu is next prepared.
            mPresenter.onActionShowImported(!item.isChecked());
            return true;
        } else if (id == R.id.action_reset_open_mode) {
            mPresenter.onActionResetOpenMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private RankingActivityPresenter mPresenter;

    @Override protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // mPresenter is null until this point, so nothing that super.onCreate triggers may use it.
        mPresenter = new RankingActivityPresenter(this);
        mPresenter.onCreate(savedInstance);
    }

    @Override protected void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override protected void onPause() {
        // The presenter is paused and destroyed before the base class, and resumed after it.
        mPresenter.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        mPresenter.onSaveInstanceState(savedInstance);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
        mPresenter.onRestoreInstanceState(savedInstance);
    }

    @Override public void initView() {
        TabLayout tabLayout = findViewById(R.id.tabs);
        ViewPager2 pager = findViewById(R.id.pager);
        // Keeps one neighbouring page on each side alive.
        pager.setOffscreenPageLimit(1);
        RankingType[] rankingTypes = RankingType.values();
        pager.setAdapter(new RankingPagerAdapter(this, rankingTypes));
        // Tab labels come from the same array the adapter receives, so tab i always names page i.
        new TabLayoutMediator(tabLayout, pager, (tab, position) ->
            tab.setText(rankingTypes[position].label )
        ).attach();
        mActionBar.setTitle(R.string.ranking);
    }

    @Override public LiveData isShowImported() { return mPresenter.isShowImported(); }

    /**
     * A Parent request always turns imported novels on and never off.
     */
    @Override public void setShowImported() { mPresenter.onActionShowImported(true); }

    @Override
    public void showConfirmResetOpenModeMessage(NovelOpenMode oldOpenMode, NovelOpenMode newOpenMode) {
        // If there is no content view, no snackbar is shown.
        View top = findViewById(android.R.id.content);
        if (top == null) return;
        // The duration comes from an integer resource. The cancel action hands both the old and
        // new open modes back to the presenter.
        Snackbar.make(top, R.string.dialog_open_novel_reset_message, 
                getResources().getInteger(R.integer.snack_bar_duration_on_action))
                .setAction(R.string.cancel, v ->
                    mPresenter.cancelResetOpenMode(oldOpenMode, newOpenMode)
                ).show();
    }

    @Override public void resetOptionsMenu() { supportInvalidateOptionsMenu(); }
}
