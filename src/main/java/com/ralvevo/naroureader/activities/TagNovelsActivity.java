/*
 * Hosts a two-tab ViewPager2 whose pages come from a FragmentStateAdapter and whose tab labels
 * come from a string array resource. onCreate sets the adapter on the pager and then attaches a
 * TabLayoutMediator, which gives each tab the title at its position. Both pages get arguments
 * built from a new TagListState(false).
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.fragments.TagNovelsFragment;
import com.ralvevo.naroureader.fragments.TagSearchFragment;
import com.ralvevo.naroureader.viewmodel.TagListState;

public class TagNovelsActivity extends ReaderActivityBase {
    @Override
    protected int getContentViewResId() {
        return R.layout.activity_pager;
    }

    /**
     * The pager and its pages are set up in onCreate, so nothing is placed here.
     */
    @Override
    public void setContent(Intent intent, Bundle savedInstanceState) {
        // Nothing to do.
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Titles are read by tab position, so the array needs at least two entries to match
        // getItemCount; with fewer, the mediator's lambda throws ArrayIndexOutOfBoundsException.
        String[] titles = getResources().getStringArray(R.array.tag_novels);

        TabLayout tabs = findViewById(R.id.tabs);
        ViewPager2 viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new TagPagerAdapter(this));

        TabLayoutMediator mediator = new TabLayoutMediator(tabs, viewPager, (tab, position) -> {
            tab.setText(titles[position]);
        });
        // attach must run after setAdapter, because TabLayoutMediator throws IllegalStateException
        // when the pager has no adapter.
        mediator.attach();
    }

    private static class TagPagerAdapter extends FragmentStateAdapter {

        private TagPagerAdapter(AppCompatActivity activity) {
            super(activity);
        }

        @Override
        public Fragment createFragment(int position) {
            // A new bundle is built for each page, so the two fragments never share one Bundle
            // instance.
            Bundle args = new TagListState(false).toBundle();

            // Position 0 gets TagNovelsFragment, and every other position (only 1 here) gets
            // TagSearchFragment.
            if (position == 0) {
                Fragment tagNovelsFragment = new TagNovelsFragment();
                tagNovelsFragment.setArguments(args);
                return tagNovelsFragment;
            }
            Fragment tagSearchFragment = new TagSearchFragment();
            tagSearchFragment.setArguments(args);
            return tagSearchFragment;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
