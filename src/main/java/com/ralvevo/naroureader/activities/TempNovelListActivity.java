/*
 * Shows a novel list in a single fragment container. Callers start it with provideIntent, whose
 * extras carry the list type, a FilterManager and a navigation target. setContent passes those
 * extras to NovelListParentFragment. A flag in NovelListActivityViewModel records whether a reader
 * action mode is running, so a second one is not started while the first is active.
 */
package com.ralvevo.naroureader.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.view.ActionMode;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.enums.ListType;
import com.ralvevo.naroureader.fragments.NovelListParentFragment;
import com.ralvevo.naroureader.utils.FilterManager;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.viewmodel.NovelListActivityViewModel;
import com.ralvevo.naroureader.viewmodel.NovelListParentViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;

public class TempNovelListActivity extends ReaderActivityBase {

    public static Intent provideIntent(FilterManager filterManager, Integer navigateTo) {
        return new Intent(RootModule.getContext(), TempNovelListActivity.class)
                .putExtras(NovelListParentViewModel.newArguments(ListType.Novel, filterManager, navigateTo));
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_base_layout;
    }

    @Override
    public void setContent(Intent intent, Bundle savedInstanceState) {
        // The fragment is moved in only on a fresh start with an intent; after recreation the
        // fragment manager restores the existing one.
        if (savedInstanceState == null && intent != null) {
            NavigationUtil.moveFragment(this, NovelListParentFragment.class, intent.getExtras(), R.id.fragmentContainer, false);
        }
    }

    private NovelListActivityViewModel vm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vm = StatefulViewModelProvider.get(this, NovelListActivityViewModel.FACTORY, null);
    }

    @Override
    public ActionMode startReaderActionMode(ActionMode.Callback callback) {
        // Boolean.TRUE.equals treats a flag that was never set (null) as not started. While the
        // flag is true, the request gets null instead of a second action mode.
        // onCreateReaderActionMode sets the flag and onDestroyReaderActionMode clears it.
        if (Boolean.TRUE.equals(vm.actionModeStarted.getValue())) {
            return null;
        }
        return startSupportActionMode(callback);
    }

    @Override
    public void onCreateReaderActionMode() {
        vm.actionModeStarted.setValue(true);
    }

    @Override
    public void onDestroyReaderActionMode() {
        vm.actionModeStarted.setValue(false);
    }
}
