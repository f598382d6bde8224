/*
 * Lists the user's filters and routes a selection to editing, with the flow depending on the
 * device. A FilterListParentViewModel, created with a state bundle that records whether this is a
 * tablet, holds the screen's state. On tablets the list and the editor sit side by side; on phones
 * the list stands alone and a selection event opens FilterEditActivity.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.fragments.FilterEditFragment;
import com.ralvevo.naroureader.fragments.FilterListFragment;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.viewmodel.FilterListParentViewModel;
import com.ralvevo.naroureader.viewmodel.FilterListState;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;

public class FilterListActivity extends ReaderActivityBase {
    private FilterListParentViewModel vm;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vm = StatefulViewModelProvider.get(
                this,
                FilterListParentViewModel.class,
                (new FilterListState(isTablet())).toBundle());

        // Only phones observe selections; on tablets the editor pane is already placed beside the
        // list, so no new screen is started.
        if (!isTablet()) setupObserver();
    }

    private void setupObserver() {
        Event.observe(
                vm.filterSelectedEvent,
                this,
                v -> NavigationUtil.startActivity(
                        FilterListActivity.this,
                        FilterEditActivity.provideIntent(this, (FilterBean) v)));
    }

    @Override
    public void setContent(@Nullable Intent intent, @Nullable Bundle savedInstanceState) {
        if (isTablet()) {
            var args = new FilterListState(true).toBundle();
            moveFragment(FilterListFragment.class, args, R.id.leftPanel, false);
            moveFragment(FilterEditFragment.class, args, R.id.fragmentContainer, false);
        } else {
            var args = new FilterListState(false).toBundle();
            moveFragment(FilterListFragment.class, args, false);
        }
    }
}
