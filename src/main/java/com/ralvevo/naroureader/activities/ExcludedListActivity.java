/*
 * Shows the two exclusion lists, one for novels and one for writers, as ExcludedListFragment
 * instances whose arrangement depends on the device. On tablets a double-pane layout holds the
 * novel list in the left panel and the writer list in the main container; elsewhere a ViewPager2
 * with tabs shows one list per page. setContent does nothing: all setup happens in onPostCreate,
 * which looks up views from the layout chosen by getContentViewResId.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.enums.ExcludedType;
import com.ralvevo.naroureader.fragments.ExcludedListFragment;
import com.ralvevo.naroureader.utils.NavigationUtil;

/**
 * 除外リスト一覧を表示するActivity
 */
public class ExcludedListActivity extends ReaderActivityBase {
    /**
     * コンストラクタ
     */
    public ExcludedListActivity() {
        super();
    }

    @Override
    protected int getContentViewResId() {
        // The tablet layout must provide leftPanel and fragmentContainer, and the pager layout
        // must provide tabs and pager, because the setup methods look up those ids.
        if (isTablet()) {
            return R.layout.activity_tablet_double_pane_layout;
        }

        return R.layout.activity_pager;
    }

    @Override
    public void setContent(@Nullable Intent intent, @Nullable Bundle savedInstanceState) {

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        mActionBar.setTitle(R.string.navi_edit_excluded);

        // The panes only on first creation: fragments added by setupMultiPane are brought back by
        // the fragment manager on recreation, so adding them again would duplicate them. The
        // pager's adapter and tabs belong to the new views and are set up every time.
        if (isTablet()) {
            if (savedInstanceState == null) setupMultiPane();
        } else {
            setupPager();
        }

        super.onPostCreate(savedInstanceState);
    }

    private void setupPager() {
        var tabs = (TabLayout) findViewById(R.id.tabs);
        var pager = (ViewPager2) findViewById(R.id.pager);

        // keep one adjacent page alive
        pager.setOffscreenPageLimit(1);

        // The title order must match the adapter's positions: 0 is the novel tab and 1 is the
        // writer tab. Because getItemCount returns 2, the tab lambda never indexes past this
        // array.
        int[] titles = new int[]{R.string.novel, R.string.writer};
        pager.setAdapter(new ExcludedListPagerAdapter(this));

        var mediator = new TabLayoutMediator(tabs, pager,
                (tab, position) -> tab.setText(titles[position]));
        mediator.attach();
    }

    private void setupMultiPane() {
        var left = ExcludedListFragment.newArguments(ExcludedType.Novel);
        var right = ExcludedListFragment.newArguments(ExcludedType.UserID);

        NavigationUtil.moveFragment(
                this,
                ExcludedListFragment.class,
                left,
                R.id.leftPanel,
                false);
        NavigationUtil.moveFragment(
                this,
                ExcludedListFragment.class,
                right,
                R.id.fragmentContainer,
                false);
    }

    /**
     * Pages are created on demand. Being a static class, it holds no reference to the activity
     * beyond what FragmentStateAdapter keeps.
     */
    private static class ExcludedListPagerAdapter extends FragmentStateAdapter {
        public ExcludedListPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 0 gives the novel list and any other position gives the user-ID list; only
            // 0 and 1 occur because the count is 2.
            var argument = ExcludedListFragment.newArguments(
                    position == 0 ? ExcludedType.Novel : ExcludedType.UserID);

            var fragment = new ExcludedListFragment();
            fragment.setArguments(argument);

            return fragment;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
