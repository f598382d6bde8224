/*
 * Lays out tag browsing by device type. On tablets, the tag list, the novels for a tag and tag
 * search share one screen in separate containers. On phones only the tag list is shown, and a tag
 * chosen through the view model's tagSelectedEvent opens TagNovelsActivity.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.os.Bundle;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.fragments.TagListFragment;
import com.ralvevo.naroureader.fragments.TagNovelsFragment;
import com.ralvevo.naroureader.fragments.TagSearchFragment;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.TagListParentViewModel;
import com.ralvevo.naroureader.viewmodel.TagListState;

public class TagListActivity extends ReaderActivityBase {
    private TagListParentViewModel vm;
    @Override protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        vm = StatefulViewModelProvider.get(this, TagListParentViewModel.class, null);
        setupEvent();
    }

    @Override protected int getContentViewResId() {
        // The tablet layout provides the leftPanel and novels containers used in setContent.
        if (isTablet()) {
            return R.layout.activity_tag_list;
        } else {
            return super.getContentViewResId();
        }
    }

    @Override public void setContent(Intent intent, Bundle savedInstance) {
        if (isTablet()) {
            // The true flag marks the two-pane state for each fragment.
            moveFragment(TagListFragment.class, new TagListState(true).toBundle(), R.id.leftPanel, false);
            moveFragment(TagNovelsFragment.class, new TagListState(true).toBundle(), R.id.novels, false);
            // Tag search goes into the delegate's default container through the overload without a
            // container id.
            moveFragment(TagSearchFragment.class, new TagListState(true).toBundle(), false);
        } else {
            moveFragment(TagListFragment.class, new TagListState(false).toBundle(), false);
        }
    }

    private void setupEvent() {
        // On tablets no activity is started for a tag selection.
        if (isTablet()) return;

        Event.observe(vm.tagSelectedEvent, this, tagMaster -> {
            // The new activity receives a single-pane state carrying the selected tag as its
            // extras.
            Bundle bundle = new TagListState(false, tagMaster).toBundle();
            Intent intent = new Intent(this, TagNovelsActivity.class).putExtras(bundle);
            NavigationUtil.startActivity(this, intent);
        });
    }

}
