/*
 * Displays the saved writers as a list read from a Cursor that WriterListViewModel publishes, and
 * turns taps, long presses, menu picks, search text and dialog results into calls on that view
 * model. Data flows one way: the view model's LiveData and one-shot Events drive the adapter, view
 * visibility, menus, dialogs and action mode, and user input goes back as vm method calls. Filter,
 * tag, title and reload state is shared with the parent fragment's NovelListParentViewModel, and
 * action mode and filter editing with the activity's NovelListActivityViewModel. onCreate must run
 * before onViewCreated, because the delegate and hasToolbarMenu it sets are read there.
 */
package com.ralvevo.naroureader.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.LifecycleManagedBackPressedCallback;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.ReaderActionMode;
import com.ralvevo.naroureader.activities.TempNovelListActivity;
import com.ralvevo.naroureader.adapters.CursorRecyclerViewAdapter;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.customviews.EmptyView;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.dialogs.AlertDialogFragment;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.domain.entities.WriterInfo;
import com.ralvevo.naroureader.enums.ProgressState;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.MenuUtil;
import com.ralvevo.naroureader.utils.SerializeUtil;
import com.ralvevo.naroureader.utils.StringUtil;
import com.ralvevo.naroureader.viewmodel.NovelListActivityViewModel;
import com.ralvevo.naroureader.viewmodel.NovelListParentViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.WriterListViewModel;

import java.util.List;

public class WriterListFragment extends Fragment {
    /**
     * Starts inactive and calls vm, so it must stay inactive until onViewCreated has assigned vm;
     * vm.goBackEnable later switches it on and off.
     */
    private final LifecycleManagedBackPressedCallback backPressedCallback;
    private final int optionsMenuRes = R.menu.writer_list;
    private final int searchMenuRes = R.menu.novel_list_search;
    private Toolbar toolbar;
    private ProgressBar progressbar;
    private EmptyView emptyView;
    private View emptyHint;
    private NovelListActivityViewModel avm;
    private NovelListParentViewModel pvm;
    private WriterListViewModel vm;
    private ReaderActivityDelegate delegate;
    private boolean hasToolbarMenu;
    private SearchView searchView;
    private WriterListAdapter adapter;
    private ReaderActionMode actionMode;
    private RecyclerView recyclerView;
    private Snackbar alert;

    public WriterListFragment() {
        // Provisional value only; onCreate replaces it with the tablet check before any view
        // exists.
        hasToolbarMenu = true;
        backPressedCallback = new LifecycleManagedBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                vm.onBackPressed();
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = new ReaderActivityDelegate(this);
        // On tablets the fragment draws its own menu in its toolbar; on phones the hosting
        // activity's options menu is used and the toolbar is hidden.
        hasToolbarMenu = delegate.isTablet();
        // Needed even on tablets so that onCreateOptionsMenu can inflate the reduced tablet menu
        // into the activity bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_writer_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Fragment parent = getParentFragment();
        final FragmentActivity activity = getActivity();
        // Both owners are needed to scope the parent and activity view models, so without them
        // nothing is wired up.
        if ((parent == null) || (activity == null)) {
            return;
        }
        // The three view models have three scopes: this fragment, the parent fragment (shared with
        // sibling pages) and the whole activity.
        vm = StatefulViewModelProvider.get(this, WriterListViewModel.class, null);
        pvm = StatefulViewModelProvider.get(parent, NovelListParentViewModel.class, null);
        avm = StatefulViewModelProvider.get(activity, NovelListActivityViewModel.FACTORY, null);
        toolbar = view.findViewById(R.id.toolbar);
        progressbar = view.findViewById(R.id.progressBar);
        emptyView = view.findViewById(android.R.id.empty);
        emptyHint = view.findViewById(R.id.emptyHint);
        view.findViewById(R.id.cvFromRanking).setOnClickListener(v -> delegate.toRanking());
        view.findViewById(R.id.cvFromSearch).setOnClickListener(v -> delegate.toSearch());
        view.findViewById(R.id.cvFromWeb).setOnClickListener(v -> delegate.toWebViewForImport(getString(R.string.site_yomou_url)));
        if (hasToolbarMenu) {
            toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
            // Called after the click listener is set, because toolbarCreateOptionsMenu reads vm
            // and must see vm already assigned above.
            toolbarCreateOptionsMenu();
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
        final Context context = requireContext();
        adapter = new WriterListAdapter(vm);
        recyclerView = view.findViewById(android.R.id.list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        actionMode = createActionMode();
        LifecycleOwner owner = getViewLifecycleOwner();
        // Each new Cursor goes through the adapter's swapCursor, which refreshes the column
        // accessor before binding rows.
        vm.data.observe(owner, adapter::swapCursor);
        vm.progressShown.observe(owner, value -> {
            final ProgressState progress = value.first;
            final Integer message = value.second;
            // Progress and Empty use INVISIBLE rather than GONE for the list, so it keeps its
            // layout size while hidden.
            switch (progress) {
                case Main:
                    recyclerView.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    emptyHint.setVisibility(View.GONE);
                    break;
                case Progress:
                    recyclerView.setVisibility(View.INVISIBLE);
                    progressbar.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    emptyHint.setVisibility(View.GONE);
                    break;
                case Empty:
                    recyclerView.setVisibility(View.INVISIBLE);
                    progressbar.setVisibility(View.GONE);
                    // A null message means nothing went wrong but the list is empty, so the hint
                    // view replaces the text view; a non-null message is a string resource id
                    // shown in emptyView.
                    if (message == null) {
                        emptyView.setText(null);
                        emptyView.setVisibility(View.GONE);
                        emptyHint.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setText(message);
                        emptyView.setVisibility(View.VISIBLE);
                        emptyHint.setVisibility(View.GONE);
                    }
                    break;
            }
        });
        // The back callback is active only while the view model says back should go somewhere
        // inside this list, such as leaving search or action mode.
        vm.goBackEnable.observe(owner, backPressedCallback::setActive);
        // Filter, tag sequence and tag name come from the parent so all pages under the same
        // parent react to one change.
        pvm.filterManager.observe(owner, vm::onFilterChanged);
        pvm.tagSeq.observe(owner, vm::onTagChanged);
        pvm.tagName.observe(owner, vm::onTagNameLoaded);
        avm.actionModeStarted.observe(owner, vm::onParentActionModeStarted);
        delegate.addBackPressedCallback(owner, backPressedCallback);
        // Result listeners are registered on every view creation so dialog results delivered after
        // a configuration change still reach the new view model wiring.
        setupResultListener();
        setupEvent(owner);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The tablet menu is inflated into the activity bar, while the full writer menu lives in
        // this fragment's toolbar.
        if (delegate.isTablet()) {
            inflater.inflate(R.menu.writer_list_tablet, menu);
            return;
        }
        // The menu is rebuilt from scratch each time it is invalidated, so which resource is
        // inflated follows the current search state; searchView is cleared because the normal menu
        // contains no search view.
        if (!vm.isSearchViewShowing()) {
            searchView = null;
            inflater.inflate(optionsMenuRes, menu);
            ensureMenuItem(menu);
            return;
        }
        inflater.inflate(searchMenuRes, menu);
        setupSearchView(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_update) {
            vm.onActionUpdateClick();
            return true;
        }
        if (id == R.id.action_filter_edit) {
            vm.onActionEditFilterClick();
            return true;
        }
        if (id == R.id.action_sort) {
            vm.onActionSortClick();
            return true;
        }
        if (id == R.id.action_search) {
            vm.onActionSearchClick();
            return true;
        }
        // Returning false lets other handlers such as the activity process ids this fragment does
        // not own.
        return false;
    }

    private void setupResultListener() {
        // Each dialog type reports back with the request code that was passed when it was shown;
        // the code is a string resource id, so the branches below compare against those ids.
        AlertDialogFragment.resultListener(this, vm::onAlertDialogPositiveClosed);
        EditDialogFragment.resultListener(this, (requestCode, note, params) -> {
            // The writers travel through the dialog under "KEY_ITEMS", the same key that
            // showEditNoteDialog and showConfirmDialog use.
            final WriterInfo[] data = SerializeUtil.get(params, "KEY_ITEMS");
            if (data == null) {
                return;
            }
            // The request code is the caption that showEditNoteDialog was given, so
            // favorite_writer marks a favorite note and excluded_writer an exclusion note; other
            // codes are ignored.
            if (R.string.favorite_writer == requestCode) {
                vm.onEditedSetFavoriteNote(data, note);
            } else if (R.string.excluded_writer == requestCode) {
                vm.onEditedSetExcludedNote(data, note);
            }
        });
        CommonDialogFragment.resultListener(this, (requestCode, resultCode, params) -> {
            final WriterInfo[] data = SerializeUtil.get(params, "KEY_ITEMS");
            // Confirmations carrying no writers are dropped, so the view model never receives an
            // empty batch.
            if ((data == null) || (data.length == 0)) {
                return;
            }
            // Request codes here are the dialog titles from showConfirmDialog, so each title must
            // stay unique to one action for this dispatch to work.
            if (requestCode == R.string.unset_favorite_writer) {
                vm.onConfirmedUnsetFavoriteWriter(data);
            } else if (requestCode == R.string.unset_excluded_writer) {
                vm.onConfirmedUnsetExcludedWriter(data);
            } else if (requestCode == R.string.novel_info_dialog_notice_exclude) {
                vm.onConfirmedNoticeExclude(data);
            } else if (requestCode == R.string.action_delete) {
                vm.onConfirmedDelete(data);
            }
        });
    }

    private void setupEvent(@NonNull final LifecycleOwner owner) {
        Event.observe(vm.refreshOptionsMenuEvent, owner, neverUsed -> {
            // On tablets the toolbar menu is rebuilt directly; on phones the activity menu is
            // invalidated, which calls onCreateOptionsMenu again.
            if (delegate.isTablet()) {
                toolbarCreateOptionsMenu();
            } else {
                delegate.supportInvalidateOptionsMenu();
            }
        });
        // The observer is chosen once per view: tablets title their own toolbar, phones pass title
        // and subtitle to the parent, which owns the visible bar.
        if (delegate.isTablet()) {
            Event.observe(vm.updateTitleEvent, owner, (title, subTitle) -> {
                toolbar.setTitle(title);
                toolbar.setSubtitle(subTitle);
            });
        } else {
            Event.observe(vm.updateTitleEvent, owner, pvm::title);
        }
        Event.observe(vm.requestShowFirstPage, owner, neverUsed -> pvm.showFirstPage());
        Event.observe(vm.updateActionModeTitleEvent, owner, actionMode::setTitle);
        // A negative position means every row's check state may have changed, for example -1 after
        // select all, which refreshes all items; 3 refreshes only row 3.
        Event.observe(vm.checkStateChangedEvent, owner, position -> {
            if (position < 0) {
                adapter.notifyItemsChanged();
            } else {
                adapter.notifyItemChanged(position);
            }
        });
        // A start request is reported as succeeded if action mode is already running or starts
        // now, so repeated requests are not treated as failures.
        Event.observe(vm.requestActionModeEvent, owner, start -> {
            if (!start) {
                actionMode.finishActionMode();
            } else if (actionMode.isStarted() || actionMode.startActionMode()) {
                vm.onStartActionModeSucceeded();
            } else {
                vm.onStartActionModeFailed();
            }
        });
        Event.observe(vm.showPopupEvent, owner, this::showPopup);
        Event.observe(vm.showSortSelectorEvent, owner, checkedItem -> showSortDialog(checkedItem));
        Event.observe(vm.showWebViewEvent, owner, url -> delegate.toWebViewForImport(url, true, false));
        // The filter editor is owned by the activity, so the data is re-posted as the activity
        // view model's event.
        Event.observe(vm.showFilterEditEvent, owner, data -> Event.set(avm.showFilterEditEvent, data));
        Event.observe(vm.showSetFavoriteDialogEvent, owner, data -> showEditNoteDialog(data, R.string.favorite_writer, R.string.set_favorite_writer_confirm_message));
        Event.observe(vm.showSetExcludeDialogEvent, owner, data -> showEditNoteDialog(data, R.string.excluded_writer, R.string.set_excluded_confirm_message));
        Event.observe(vm.showConfirmUnsetFavoriteEvent, owner, this::showConfirmUnsetFavoriteDialog);
        Event.observe(vm.showConfirmUnsetExcludedEvent, owner, this::showConfirmUnsetExcludedDialog);
        Event.observe(vm.showConfirmNoticeExcludeEvent, owner, this::showConfirmNoticeExcludeDialog);
        Event.observe(vm.showConfirmDeleteEvent, owner, this::showConfirmDeleteDialog);
        Event.observe(vm.showAlertMessageEvent, owner, this::showAlertMessage);
        Event.observe(vm.moveToNovelListEvent, owner, (filterManager, position) -> delegate.startActivity(TempNovelListActivity.provideIntent(filterManager, position)));
        // A reload requested by the parent re-queries this list.
        Event.observe(pvm.requestReloadEvent, owner, neverUsed -> vm.reloadData());
    }

    private void toolbarCreateOptionsMenu() {
        // Focus is cleared first because the old search view is about to be removed by menu.clear.
        if (searchView != null) {
            searchView.clearFocus();
        }
        final Menu menu = toolbar.getMenu();
        //noinspection DataFlowIssue
        menu.clear();
        if (!vm.isSearchViewShowing()) {
            searchView = null;
            toolbar.inflateMenu(optionsMenuRes);
            ensureMenuItem(menu);
            toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
            toolbar.setVisibility(View.VISIBLE);
            // Update is hidden in the tablet toolbar, and the remaining three actions are shown as
            // icons when there is room.
            MenuUtil.visible(menu, R.id.action_update, false);
            MenuUtil.showAsAction(menu, R.id.action_search, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            MenuUtil.showAsAction(menu, R.id.action_filter_edit, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            MenuUtil.showAsAction(menu, R.id.action_sort, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return;
        }
        toolbar.inflateMenu(searchMenuRes);
        setupSearchView(menu);
    }

    private void ensureMenuItem(@NonNull final Menu menu) {
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        // These observers capture this exact Menu instance, so they must be registered again
        // whenever a new menu is inflated.
        vm.actionFilterEditShown.observe(viewLifecycleOwner, show -> MenuUtil.visible(menu, R.id.action_filter_edit, show));
        vm.actionSortShown.observe(viewLifecycleOwner, show -> MenuUtil.visible(menu, R.id.action_sort, show));
    }

    private void setupSearchView(@NonNull final Menu menu) {
        // Assumes the search menu resource holds action_search_view with a SearchView as its
        // action view.
        searchView = (SearchView) menu.findItem(R.id.action_search_view).getActionView();
        searchView.setQueryHint(getString(R.string.writer_list_search_hint));
        // Not iconified means the view opens expanded, and the query the view model kept is
        // restored without submitting.
        searchView.setIconified(false);
        searchView.setQuery(vm.searchString(), false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // NOP
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Every keystroke is forwarded, so the list filters live.
                vm.onQueryTextChange(newText);
                return true;
            }
        });
        searchView.setOnCloseListener(() -> {
            vm.onSearchViewCollapse();
            searchView = null;
            // Returning false lets SearchView carry on with its normal close after the view model
            // is told that search ended.
            return false;
        });
    }

    private void showEditNoteDialog(final WriterInfo[] data, final int caption, final int message) {
        final Bundle bundle = new Bundle();
        // The writers are stored in the dialog's params so they come back with the result in
        // setupResultListener.
        bundle.putSerializable("KEY_ITEMS", data);
        // caption is used both as the request code and as the title, which is how the result
        // listener tells favorite from excluded notes.
        EditDialogFragment.show(this, caption, true,
                getString(caption), getString(message), getString(R.string.edit_note_hint),
                1, 0, false, null, bundle);
    }

    private void showConfirmUnsetFavoriteDialog(final WriterInfo[] data) {
        showConfirmDialog(data, R.string.unset_favorite_writer, R.string.novel_info_dialog_unset_favorite_writer_confirm_message);
    }

    private void showConfirmUnsetExcludedDialog(final WriterInfo[] data) {
        showConfirmDialog(data, R.string.unset_excluded_writer, R.string.unset_excluded_writer_confirm_message);
    }

    private void showConfirmNoticeExcludeDialog(final WriterInfo[] data) {
        showConfirmDialog(data, R.string.novel_info_dialog_notice_exclude, R.string.novel_info_dialog_notice_exclude_confirm_message);
    }

    private void showConfirmDeleteDialog(final WriterInfo[] data) {
        showConfirmDialog(data, R.string.action_delete, R.string.writer_list_delete_writer_novels_confirm_message);
    }

    /**
     * title doubles as the request code, so the four confirm dialogs above are told apart by their
     * titles when the result arrives.
     */
    private void showConfirmDialog(final WriterInfo[] data, final int title, final int message) {
        final Bundle params = new Bundle(1);
        params.putSerializable("KEY_ITEMS", data);
        new CommonDialogFragment.Builder(this)
                .title(title)
                .message(message)
                .requestCode(title)
                .params(params)
                .positive(R.string.ok)
                .negative(R.string.cancel)
                .show();
    }

    private void showSortDialog(final int checkedItem) {
        final Context context = getContext();
        // A sort request that arrives while detached is dropped.
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.action_sort)
                .setSingleChoiceItems(R.array.simple_sort, checkedItem, (dialog, which) -> {
                    vm.onSortItemClick(which);
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    /**
     * Only one Snackbar is kept; repeated alerts reuse it and only replace its action data.
     */
    private void showAlertMessage(final List<ListBean> data) {
        final View view = getView();
        // Without an attached view there is nothing to anchor the Snackbar to.
        if (!isAdded() || view == null) {
            return;
        }
        if (alert == null) {
            alert = Snackbar.make(view, R.string.novel_list_alert, getResources().getInteger(R.integer.snack_bar_duration_on_action))
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(final Snackbar snackbar, final int event) {
                            // Clearing the field on dismiss makes the next alert build a fresh
                            // Snackbar.
                            alert = null;
                        }
                    });
        }
        // The action is reset on every call so the dialog shows the most recent alert list, not
        // the one from when the Snackbar was built.
        alert.setAction(R.string.novel_list_alert_show, v -> AlertDialogFragment.show(WriterListFragment.this, data));
        // Calling show again on a visible Snackbar is avoided, so an update only swaps the action
        // data.
        if (!alert.isShown()) {
            alert.show();
        }
    }

    private void showPopup(final Object anchor, final WriterInfo data) {
        // The anchor arrives as Object from the view model event, so anything that is not a View
        // is ignored.
        if (!(anchor instanceof View)) {
            return;
        }
        final View view = (View) anchor;
        final Context context = view.getContext();
        final PopupMenu popup = new PopupMenu(context, view);
        popup.inflate(R.menu.writer_list_action);
        //noinspection DataFlowIssue
        final Menu menu = popup.getMenu();
        // The popup shares the action-mode menu resource, so multi-select entries are hidden here
        // and set and unset entries follow the single writer's state.
        MenuUtil.visible(menu, R.id.context_menu_select_all, false);
        MenuUtil.visible(menu, R.id.context_menu_select_reverse, false);
        MenuUtil.visible(menu, R.id.action_set_favorite, vm.setFavoriteEnabled(data));
        MenuUtil.visible(menu, R.id.action_unset_favorite, vm.unsetFavoriteEnabled(data));
        MenuUtil.visible(menu, R.id.action_set_exclude, vm.setExcludedEnabled(data));
        MenuUtil.visible(menu, R.id.action_unset_exclude, vm.unsetExcludedEnabled(data));
        popup.setOnMenuItemClickListener(item -> {
            final long id = item.getItemId();
            // The popup passes this writer to each action, whereas action mode passes null.
            if (id == R.id.action_show_writer_page) {
                vm.onActionShowWriterPage(data);
            } else if (id == R.id.action_set_favorite) {
                vm.onActionSetFavorite(data);
            } else if (id == R.id.action_unset_favorite) {
                vm.onActionUnsetFavorite(data);
            } else if (id == R.id.action_set_exclude) {
                vm.onActionSetExclude(data);
            } else if (id == R.id.action_unset_exclude) {
                vm.onActionUnsetExclude(data);
            } else if (id == R.id.action_delete) {
                vm.onActionDelete(data);
            }
            // Every click is reported as handled, including ids without a branch.
            return true;
        });
        popup.show();
    }

    private ReaderActionMode createActionMode() {
        // Multi-select mode over the list; its lifetime is reported to the view model through
        // onActionModeCreated and onActionModeDestroyed.
        return new ReaderActionMode(getActivity()) {
            private MenuItem setFavorite;
            private MenuItem unsetFavorite;
            private MenuItem setExcluded;
            private MenuItem unsetExcluded;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                super.onCreateActionMode(mode, menu);
                mode.getMenuInflater().inflate(R.menu.writer_list_action, menu);
                // Opening a writer page makes sense for one row only, so it is hidden in
                // multi-select.
                MenuUtil.visible(menu, R.id.action_show_writer_page, false);
                setFavorite = menu.findItem(R.id.action_set_favorite);
                unsetFavorite = menu.findItem(R.id.action_unset_favorite);
                setExcluded = menu.findItem(R.id.action_set_exclude);
                unsetExcluded = menu.findItem(R.id.action_unset_exclude);
                // Old observers are removed first because this runs each time action mode starts,
                // and otherwise each start would add another observer.
                vm.checkedStateChanged.removeObservers(getViewLifecycleOwner());
                vm.checkedStateChanged.observe(getViewLifecycleOwner(), v -> {
                    // Set and unset entries are mutually exclusive and follow what the view model
                    // reports for the checked rows whenever the check state changes.
                    MenuUtil.visible(setFavorite, !vm.isFavoriteChecked());
                    MenuUtil.visible(unsetFavorite, vm.isFavoriteChecked());
                    MenuUtil.visible(setExcluded, !vm.isExcludedChecked());
                    MenuUtil.visible(unsetExcluded, vm.isExcludedChecked());
                });
                vm.onActionModeCreated();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                final int id = item.getItemId();
                if (id == R.id.action_set_favorite) {
                    // Null passes the batch to the view model instead of one writer; each batch
                    // action then ends action mode.
                    vm.onActionSetFavorite(null);
                    mode.finish();
                } else if (id == R.id.action_unset_favorite) {
                    vm.onActionUnsetFavorite(null);
                    mode.finish();
                } else if (id == R.id.action_set_exclude) {
                    vm.onActionSetExclude(null);
                    mode.finish();
                } else if (id == R.id.action_unset_exclude) {
                    vm.onActionUnsetExclude(null);
                    mode.finish();
                } else if (id == R.id.action_delete) {
                    vm.onActionDelete(null);
                    mode.finish();
                } else if (id == R.id.context_menu_select_all) {
                    // Select all and invert keep action mode open so the user can carry on
                    // adjusting the selection.
                    adapter.selectAllItem();
                } else if (id == R.id.context_menu_select_reverse) {
                    adapter.selectItemReverse();
                } else {
                    return false;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                super.onDestroyActionMode(mode);
                // Item references are dropped because they belong to the destroyed mode's menu.
                setFavorite = null;
                unsetFavorite = null;
                setExcluded = null;
                unsetExcluded = null;
                vm.onActionModeDestroyed();
            }
        };
    }

    /**
     * Binds Cursor rows to WriterListViewHolder, sharing one column accessor with every holder it
     * creates.
     */
    private static class WriterListAdapter extends CursorRecyclerViewAdapter<WriterListViewHolder> {
        @NonNull
        private final WriterListViewModel vm;
        /**
         * Shared with all holders, so updating it on a cursor swap affects every later bind.
         */
        private final WriterInfo.Accessor accessor = new WriterInfo.Accessor();

        private WriterListAdapter(@NonNull final WriterListViewModel vm) {
            this.vm = vm;
        }

        @Override
        public void onBindViewHolder(@NonNull final WriterListViewHolder holder, @NonNull final Cursor cursor) {
            holder.bind(cursor);
        }

        @NonNull
        @Override
        public WriterListViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_writer, parent, false);
            return new WriterListViewHolder(view, vm, accessor);
        }

        @Override
        public Cursor swapCursor(final Cursor cursor) {
            // A null cursor leaves the accessor as it was; the base class still receives the null.
            if (cursor != null) {
                accessor.update(cursor);
            }
            return super.swapCursor(cursor);
        }

        /**
         * One WriterInfo is refilled for each row rather than allocating one per row, and each row
         * is marked checked in the view model.
         */
        public void selectAllItem() {
            final int count = getItemCount();
            WriterInfo target = new WriterInfo();
            for (int i = 0; i < count; i++) {
                target.update(getItem(i), accessor);
                vm.setItemChecked(target);
            }
        }

        /**
         * Same walk as selectAllItem, but each row's check state is flipped, so checked rows
         * become unchecked and the other way round.
         */
        public void selectItemReverse() {
            final int count = getItemCount();
            WriterInfo target = new WriterInfo();
            for (int i = 0; i < count; i++) {
                target.update(getItem(i), accessor);
                vm.toggleItemChecked(target);
            }
        }
    }

    public static class WriterListViewHolder extends RecyclerView.ViewHolder {
        private final View checkable;
        private final TextView writer;
        private final TextView latestImported;
        private final TextView latestImportedAt;
        private final TextView lastRead;
        private final TextView lastReadAt;
        private final View overflowContainer;
        private final View overflow;
        private final View favorite;
        private final View excluded;
        private final Group groupLatestRead;
        private final WriterListViewModel vm;
        /**
         * Refilled on each bind, so the click listeners always report the row this holder
         * currently shows.
         */
        private final WriterInfo data;
        private final WriterInfo.Accessor accessor;
        private final String sameAsAbove;

        public WriterListViewHolder(@NonNull final View itemView, @NonNull final WriterListViewModel vm, @NonNull final WriterInfo.Accessor accessor) {
            super(itemView);
            this.vm = vm;
            this.data = new WriterInfo();
            checkable = itemView.findViewById(R.id.checkable);
            writer = itemView.findViewById(R.id.writer);
            latestImported = itemView.findViewById(R.id.latestImported);
            latestImportedAt = itemView.findViewById(R.id.latestImportedAt);
            lastRead = itemView.findViewById(R.id.lastRead);
            lastReadAt = itemView.findViewById(R.id.lastReadAt);
            overflowContainer = itemView.findViewById(R.id.overflowContainer);
            overflow = itemView.findViewById(R.id.overflow);
            favorite = itemView.findViewById(R.id.favorite);
            excluded = itemView.findViewById(R.id.excluded);
            groupLatestRead = itemView.findViewById(R.id.groupLatestRead);
            // Listeners are set once per holder and read the position at click time, so they stay
            // correct after the holder is recycled to another row.
            itemView.setOnClickListener(v -> this.vm.onItemClick(getAbsoluteAdapterPosition(), data));
            itemView.setOnLongClickListener(v -> {
                this.vm.onItemLongClick(getAbsoluteAdapterPosition(), data);
                return true;
            });
            // The overflow icon, not its larger container, is passed as the popup anchor that
            // showPopup expects to be a View.
            overflowContainer.setOnClickListener(v -> this.vm.onOverflowClick(overflow, data));
            this.accessor = accessor;
            sameAsAbove = itemView.getContext().getString(R.string.writer_list_item_same_as_above);
        }

        private void bind(@NonNull final Cursor cursor) {
            data.update(cursor, accessor);
            writer.setText(data.writer);
            latestImported.setText(data.latestImported);
            latestImportedAt.setText(data.latestImportedAt);
            // When the last-read entry equals the latest imported one, a "same as above" string is
            // shown instead of repeating the text.
            lastRead.setText(StringUtil.equals(data.latestImported, data.lastRead) ? sameAsAbove : data.lastRead);
            lastReadAt.setText(data.lastReadAt);
            // With no last-read time the whole last-read group is hidden.
            groupLatestRead.setVisibility(TextUtils.isEmpty(data.lastReadAt) ? View.GONE : View.VISIBLE);
            // In action mode the overflow button is INVISIBLE rather than GONE, so row layout does
            // not shift when the mode starts or ends.
            overflowContainer.setVisibility(vm.isActionModeStarted ? View.INVISIBLE : View.VISIBLE);
            favorite.setVisibility(data.isFavorite ? View.VISIBLE : View.INVISIBLE);
            excluded.setVisibility(data.isExcluded ? View.VISIBLE : View.INVISIBLE);
            // The selected state draws the checked look from the view model's current selection.
            checkable.setSelected(vm.isChecked(data));
        }
    }
}
