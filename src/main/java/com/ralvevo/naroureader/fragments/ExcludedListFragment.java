/*
 * Shows a list of excluded entries read from a cursor held by ExcludedListViewModel, with search,
 * sort, a per-row popup menu and a multi-select action mode. Cursors flow from the view model's
 * LiveData into the adapter, while clicks from rows, menus and dialogs are forwarded back to the
 * view model. The view model answers with one-shot Events that this fragment turns into dialogs,
 * action mode changes, menu rebuilds and navigation. On tablets the menu is drawn into the
 * fragment's own toolbar; on phones it goes through the activity's options menu. Dialog results
 * return through result listeners that carry the affected items in a bundle under "KEY_ITEMS".
 */
package com.ralvevo.naroureader.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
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
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.LifecycleManagedBackPressedCallback;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.ReaderActionMode;
import com.ralvevo.naroureader.activities.InstantSearchNovelActivity;
import com.ralvevo.naroureader.adapters.CursorRecyclerViewAdapter;
import com.ralvevo.naroureader.customviews.EmptyView;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.dialogs.NovelInfoDialogFragment;
import com.ralvevo.naroureader.domain.entities.Excluded;
import com.ralvevo.naroureader.enums.ExcludedType;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.MenuUtil;
import com.ralvevo.naroureader.utils.SerializeUtil;
import com.ralvevo.naroureader.viewmodel.ExcludedListViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;

public class ExcludedListFragment extends Fragment {
    private final int optionsMenuRes = R.menu.writer_favorite;
    private final int searchMenuRes = R.menu.novel_list_search;
    private ExcludedListViewModel vm;
    private ExcludedListAdapter adapter;
    /**
     * True when the fragment builds its menu into its own toolbar rather than the activity's
     * options menu; kept as the inverse of the value passed to setHasOptionsMenu.
     */
    private boolean hasToolbarMenu = true;
    private ProgressBar progressbar;
    private EmptyView emptyView;
    private RecyclerView recyclerView;
    private ReaderActivityDelegate delegate;
    private Toolbar toolbar;
    private SearchView searchView;
    private ReaderActionMode actionMode;
    private Observer<Event<String>> titleObserver;
    /**
     * Starts disabled and is switched on and off by vm.goBackEnable, so back presses reach the
     * view model only while it reports it can go back.
     */
    private final LifecycleManagedBackPressedCallback backPressedCallback = new LifecycleManagedBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            vm.onBackPressed();
        }
    };

    public ExcludedListFragment() {
    }

    /**
     * The bundle is built by the view model class itself and is read back in onViewCreated when
     * the view model is obtained.
     */
    public static Bundle newArguments(ExcludedType type) {
        return ExcludedListViewModel.defaultArgs(type);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = new ReaderActivityDelegate(this);
        // Phones use the activity options menu; tablets pass false here, which through the
        // override below sets hasToolbarMenu to true.
        setHasOptionsMenu(!delegate.isTablet());
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
        // Keeps the two menu paths exclusive: enabling the activity menu turns the toolbar menu
        // off, and the reverse.
        hasToolbarMenu = !hasMenu;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_writer_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is obtained here from the fragment arguments; the toolbar setup, the
        // observers and the menu callbacks below all read this field.
        vm = StatefulViewModelProvider.get(this, ExcludedListViewModel.class, getArguments());

        toolbar = view.findViewById(R.id.toolbar);
        progressbar = view.findViewById(R.id.progressBar);
        emptyView = view.findViewById(android.R.id.empty);
        // The shared layout has a hint view that this list does not use, so it is hidden for good.
        view.findViewById(R.id.emptyHint).setVisibility(View.GONE);
        emptyView.setText(R.string.exclude_list_empty_message);

        // Tablet path: the toolbar carries the title and the menu and routes item clicks into
        // onOptionsItemSelected; on phones the toolbar is hidden and the activity bar is used.
        if (hasToolbarMenu) {
            toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
            toolbar.setTitle(vm.title);
            toolbarCreateOptionsMenu();
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        Context context = view.getContext();
        this.adapter = new ExcludedListAdapter(this.vm);
        this.recyclerView = view.findViewById(android.R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(context, linearLayoutManager.getOrientation()));
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.recyclerView.setAdapter(this.adapter);
        LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
        // Each emitted cursor replaces the adapter's cursor; the adapter's swapCursor override
        // refreshes its column accessor first.
        this.vm.data.observe(lifecycleOwner, adapter::swapCursor);
        // Created once per view, because the action mode callbacks below need the adapter and the
        // view model that are now set.
        actionMode = createActionMode();

        this.vm.progressShown.observe(lifecycleOwner, b -> progressbar.setVisibility(b ? View.VISIBLE : View.GONE));
        this.vm.listShown.observe(lifecycleOwner, b -> recyclerView.setVisibility(b ? View.VISIBLE : View.GONE));
        // A null resource id hides the empty view and clears its text; any other id is shown as
        // the message.
        this.vm.emptyMessage.observe(lifecycleOwner, messageId -> {
            if (messageId == null) {
                emptyView.setText(null);
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setText(messageId);
                emptyView.setVisibility(View.VISIBLE);
            }
        });
        this.vm.goBackEnable.observe(lifecycleOwner, backPressedCallback::setActive);
        // Registered against the view lifecycle so the callback goes away together with the view.
        delegate.addBackPressedCallback(lifecycleOwner, backPressedCallback);

        setupResultListener();
        setupEvent(lifecycleOwner);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The view model decides which menu is shown: in search mode the search menu fully
        // replaces the normal one.
        if (!vm.isSearchViewShowing()) {
            inflater.inflate(optionsMenuRes, menu);
            MenuUtil.visible(menu, R.id.action_update, false);
        } else {
            inflater.inflate(searchMenuRes, menu);
            setupSearchView(menu);
        }
    }

    /**
     * Shared by the activity options menu and the toolbar click listener; any other item id
     * returns false so that it falls through to default handling.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sort) {
            vm.onActionSortClick();
            return true;
        } else if (id == R.id.action_search) {
            vm.onActionSearchClick();
            return true;
        }

        return false;
    }

    private void setupResultListener() {
        // The edited text arrives as s, and the rows it applies to come back from the params that
        // showEditNoteDialog stored; a missing array is ignored.
        EditDialogFragment.resultListener(this, (r, s, bundle) -> {
            Excluded[] items = (Excluded[]) SerializeUtil.get(bundle, "KEY_ITEMS");
            if (items == null) return;

            vm.onNoteEdited(s, items);
        });
        CommonDialogFragment.resultListener(this, (requestCode, which, params) -> {
            Excluded[] ids = (Excluded[]) SerializeUtil.get(params, "KEY_ITEMS");
            // A missing or empty array stops here; the request code is the message resource id
            // that showConfirmDeleteDialog also uses, which is how this dialog's result is
            // recognised.
            if (ids == null || ids.length == 0) return;

            if (requestCode == R.string.unset_excluded_confirm_message)
                vm.onConfirmedDelete(ids);
        });
    }

    private void setupEvent(LifecycleOwner lifecycleOwner) {
        // On tablets the toolbar menu is rebuilt or cleared; on phones the fragment menu
        // visibility is toggled instead.
        vm.menuVisibility.observe(lifecycleOwner, visibility -> {
            if (delegate.isTablet()) {
                Menu toolbarMenu = toolbar.getMenu();
                if (visibility) {
                    toolbarCreateOptionsMenu();
                } else {
                    toolbarMenu.clear();
                }
            } else {
                setMenuVisibility(visibility);
            }
        });

        // On phones, invalidating the options menu makes onCreateOptionsMenu run again, so the
        // normal menu or the search menu is chosen afresh.
        Event.observe(vm.refreshOptionsMenuEvent, lifecycleOwner, v -> {
            if (delegate.isTablet()) {
                toolbarCreateOptionsMenu();
            } else {
                delegate.supportInvalidateOptionsMenu();
            }
        });
        // A negative position stands for every row, for example after selecting all; otherwise
        // only the given row is redrawn.
        Event.observe(vm.checkStateChangedEvent, lifecycleOwner, position -> {
            if (position < 0) {
                adapter.notifyItemsChanged();
            } else {
                adapter.notifyItemChanged(position);
            }
        });
        // The title observer is attached only when the action mode actually starts, and the same
        // stored observer is detached when the mode is finished.
        Event.observe(vm.startActionModeEvent, lifecycleOwner, shouldStart -> {
            if (shouldStart) {
                if (actionMode.startActionMode())
                    titleObserver = Event.observe(vm.updateActionModeTitleEvent, lifecycleOwner, actionMode::setTitle);
            } else {
                actionMode.finishActionMode();
                Event.removeObserver(vm.updateActionModeTitleEvent, titleObserver);
            }
        });
        // The remaining events each map to a popup, a dialog, a web view or a search activity; the
        // handlers only render and hand choices back to the view model.
        Event.observe(vm.showPopupEvent, lifecycleOwner, this::showPopup);
        Event.observe(vm.showSortSelectorEvent, lifecycleOwner, selected -> showSortDialog(selected));
        Event.observe(vm.showWebViewEvent, lifecycleOwner, url -> delegate.toWebViewForImport(url, true, false));
        Event.observe(vm.showEditNoteEvent, lifecycleOwner, this::showEditNoteDialog);
        Event.observe(vm.showConfirmDeleteEvent, lifecycleOwner, this::showConfirmDeleteDialog);
        Event.observe(vm.showNovelInfoEvent, lifecycleOwner, writer ->
                NovelInfoDialogFragment.show(this, writer, R.string.close, 0, 0));
        Event.observe(vm.moveToSearchEvent, lifecycleOwner, (condition, query) ->
                delegate.startActivity(InstantSearchNovelActivity.provideIntent(condition, query)));
    }

    /**
     * Clears focus on any existing search view before the menu is cleared, then inflates either
     * the normal or the search menu from scratch.
     */
    private void toolbarCreateOptionsMenu() {
        if (searchView != null) searchView.clearFocus();

        Menu menu = toolbar.getMenu();
        menu.clear();
        if (!vm.isSearchViewShowing()) {
            toolbar.inflateMenu(optionsMenuRes);
            toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
            toolbar.setVisibility(View.VISIBLE);
            MenuUtil.visible(menu, R.id.action_update, false);
            // Sort and search are shown as toolbar actions with flag 1 instead of staying in the
            // overflow menu.
            MenuUtil.showAsAction(menu, R.id.action_sort, 1);
            MenuUtil.showAsAction(menu, R.id.action_search, 1);
        } else {
            toolbar.inflateMenu(searchMenuRes);
            setupSearchView(menu);
        }
    }

    /**
     * wasActive records whether a search view was already set up; in that case focus is cleared
     * both on the old view and on the newly found one after it is expanded.
     */
    private void setupSearchView(@NonNull Menu menu) {
        boolean wasActive = searchView != null;
        if (wasActive) searchView.clearFocus();
        searchView = (SearchView) menu.findItem(R.id.action_search_view).getActionView();
        searchView.setQueryHint(getString(vm.searchHintResID));
        // Expands the view, and setQuery then restores the view model's current query without
        // submitting it.
        searchView.setIconified(false);
        if (wasActive) searchView.clearFocus();
        searchView.setQuery(vm.searchString(), false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView default, because filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                vm.onQueryTextChange(s);
                return true;
            }
        });
        searchView.setOnCloseListener(() -> {
            vm.onSearchViewCollapse();
            // Dropping the reference makes the next setup treat the search view as newly opened,
            // and returning false lets the SearchView close normally.
            searchView = null;
            return false;
        });
    }

    /**
     * The rows are stored in params under "KEY_ITEMS" so that the listener set in
     * setupResultListener gets them back with the text; the existing note is prefilled, and the
     * flag passed next to it is true only when that note is not empty.
     */
    private void showEditNoteDialog(@NonNull Excluded[] items, String note) {
        Bundle params = new Bundle();
        params.putSerializable("KEY_ITEMS", items);
        EditDialogFragment.show(this,
                R.string.action_note,
                true,
                getString(R.string.action_note),
                null,
                getString(R.string.edit_note_hint),
                InputType.TYPE_CLASS_TEXT,
                0,
                !TextUtils.isEmpty(note),
                note,
                params);
    }

    private void showConfirmDeleteDialog(Excluded[] items) {
        // The request code equals the message resource, and the result listener checks for exactly
        // that value before deleting.
        Bundle params = new Bundle(1);
        params.putSerializable("KEY_ITEMS", items);
        new CommonDialogFragment.Builder(this)
                .title(R.string.action_delete)
                .message(R.string.unset_excluded_confirm_message)
                .requestCode(R.string.unset_excluded_confirm_message)
                .params(params)
                .positive(R.string.ok)
                .negative(R.string.cancel)
                .show();
    }

    private void showSortDialog(int selected) {
        Context context = getContext();
        // With no context, for example when the fragment is detached, no dialog is shown.
        if (context == null) return;
        new AlertDialog.Builder(context)
                .setTitle(R.string.action_sort)
                .setSingleChoiceItems(vm.sortResID, selected, (d, i) -> {
                    // Choosing an entry sends its index to the view model and closes the dialog at
                    // once.
                    vm.onSortItemClick(i);
                    d.dismiss();
                }).create().show();
    }

    private void showPopup(Object caller, Excluded data) {
        // The view model passes the row's overflow view as caller; anything that is not a View
        // cannot anchor a popup and is ignored.
        if (!(caller instanceof View)) return;

        View callerView = (View) caller;
        Context context = callerView.getContext();
        PopupMenu popup = new PopupMenu(context, callerView);
        popup.inflate(R.menu.writer_favorite_action);
        Menu menu = popup.getMenu();
        // Select-all and reverse belong to multi-select, so the single-row popup hides them; each
        // remaining action passes this row's data to the view model.
        MenuUtil.visible(menu, R.id.context_menu_select_all, false);
        MenuUtil.visible(menu, R.id.context_menu_select_reverse, false);
        popup.setOnMenuItemClickListener(item -> {
            long id = item.getItemId();
            if (id == R.id.action_show_writer_page) {
                vm.onActionShowWriterPage(data);
            } else if (id == R.id.action_note) {
                vm.onActionEditNote(data);
            } else if (id == R.id.action_delete) {
                vm.onActionDelete(data);
            }
            return true;
        });
        popup.show();
    }

    /**
     * Hides the writer-page action and tells the view model the mode has started; note and delete
     * pass null instead of a row, unlike the popup, and finish the mode, while the two select
     * actions keep it open.
     */
    private ReaderActionMode createActionMode() {
        return new ReaderActionMode(getActivity()) {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                super.onCreateActionMode(mode, menu);
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.writer_favorite_action, menu);
                MenuUtil.visible(menu, R.id.action_show_writer_page, false);
                vm.onActionModeStarted();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.action_note) {
                    vm.onActionEditNote(null);
                    mode.finish();
                } else if (id == R.id.action_delete) {
                    vm.onActionDelete(null);
                    mode.finish();
                } else if (id == R.id.context_menu_select_all) {
                    adapter.selectAllItem();
                } else if (id == R.id.context_menu_select_reverse) {
                    adapter.selectItemReverse();
                } else {
                    // Unknown ids return false so the action mode leaves them unhandled.
                    return false;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                super.onDestroyActionMode(mode);
                // Pairs with onActionModeStarted, so the view model is told both when the mode
                // begins and when it ends.
                vm.onActionModeDestroyed();
            }
        };
    }

    /**
     * One Excluded.Accessor is shared by every view holder, so its column indices must match the
     * current cursor before any row is bound.
     */
    private static class ExcludedListAdapter extends CursorRecyclerViewAdapter<ExcludedListViewHolder> {
        private final Excluded.Accessor accessor = new Excluded.Accessor();
        private final ExcludedListViewModel vm;

        private ExcludedListAdapter(ExcludedListViewModel vm) {
            this.vm = vm;
        }

        @Override
        public void onBindViewHolder(ExcludedListViewHolder viewHolder, Cursor cursor) {
            viewHolder.bind(cursor);
        }

        @NonNull
        @Override
        public ExcludedListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_writer_favorite, viewGroup, false);
            return new ExcludedListViewHolder(view, vm, accessor);
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // The accessor is refreshed before the parent swaps the cursor, so rows bound
            // afterwards read the right columns; a null cursor keeps the old indices.
            if (cursor != null) {
                accessor.update(cursor);
            }
            return super.swapCursor(cursor);
        }

        /**
         * Reuses one Excluded object, filling it from each row in turn and marking it checked in
         * the view model.
         */
        public void selectAllItem() {
            int itemCount = getItemCount();
            Excluded excluded = new Excluded();
            for (int i = 0; i < itemCount; i++) {
                excluded.update(getItem(i), accessor);
                vm.setItemChecked(excluded);
            }
        }

        /**
         * Toggles each row once, which inverts the whole selection: with three rows where only the
         * first is checked, the result is the second and third checked.
         */
        public void selectItemReverse() {
            int itemCount = getItemCount();
            Excluded excluded = new Excluded();
            for (int i = 0; i < itemCount; i++) {
                excluded.update(getItem(i), accessor);
                vm.toggleItemChecked(excluded);
            }
        }

    }

    /**
     * One Excluded is reused per holder and refilled on every bind, so the click listeners always
     * pass the row currently shown together with its position at click time.
     */
    public static class ExcludedListViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView subtitle;
        private final TextView note;
        private final View checkable, overflow;
        private final Excluded data;
        private final ExcludedListViewModel vm;
        private final Excluded.Accessor accessor;

        public ExcludedListViewHolder(View itemView, ExcludedListViewModel vm, Excluded.Accessor accessor) {
            super(itemView);
            this.vm = vm;
            data = new Excluded();
            checkable = itemView.findViewById(R.id.checkable);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            note = itemView.findViewById(R.id.note);
            View overflowContainer = itemView.findViewById(R.id.overflowContainer);
            overflow = itemView.findViewById(R.id.overflow);
            itemView.setOnClickListener(v -> vm.onItemClick(getAbsoluteAdapterPosition(), data));
            itemView.setOnLongClickListener(v -> {
                vm.onItemLongClick(getAbsoluteAdapterPosition(), data);
                return true;
            });
            // The overflow view itself is passed as the caller, which showPopup needs as the
            // anchor for the popup.
            overflowContainer.setOnClickListener(v -> vm.onOverflowClick(overflow, data));

            this.accessor = accessor;
        }

        private void bind(Cursor cursor) {
            data.update(cursor, accessor);
            title.setText(data.aux);
            subtitle.setText(data.condition);
            note.setText(data.note);
            // While the action mode runs, the overflow button is hidden and the checked state
            // drives the selected look.
            overflow.setVisibility(vm.isActionModeStarted ? View.GONE : View.VISIBLE);
            checkable.setSelected(vm.isChecked(data));
            // A negative index means the cursor has no such column and the subtitle is hidden;
            // otherwise that column's text replaces the condition text set above, for example
            // index 3 shows column 3.
            int index = accessor.sub;
            if (index >= 0) {
                subtitle.setText(cursor.getString(index));
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }
        }

    }
}
