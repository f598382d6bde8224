/*
 * Shows the user's favorite writers as a cursor-backed list inside a parent fragment. LiveData
 * from the view model drives the views, and one-shot events from it open dialogs, popups, the
 * action mode and other screens. onCreate decides whether the menu lives in the fragment's own
 * toolbar or in the activity's options menu, and onViewCreated then binds views, observers, dialog
 * result listeners and events. Clicks go from the views into the view model, which answers through
 * events that this fragment turns into UI. The adapter and every view holder share one accessor,
 * which is refreshed whenever a new cursor arrives.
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
import androidx.fragment.app.FragmentActivity;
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
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.MenuUtil;
import com.ralvevo.naroureader.utils.SerializeUtil;
import com.ralvevo.naroureader.viewmodel.FavoriteWriterListViewModel;
import com.ralvevo.naroureader.viewmodel.NovelListActivityViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;

public class FavoriteWriterListFragment extends Fragment {
    /**
     * Bundle key for the array of selected writers. Dialogs carry the array in their params and
     * hand it back in the result listeners.
     */
    private static final String KEY_ITEMS = "KEY_ITEMS";

    /**
     * The normal menu; searchMenuRes replaces it while the view model reports the search view as
     * showing, both here and in the toolbar.
     */
    private final int optionsMenuRes = R.menu.writer_favorite;
    private final int searchMenuRes = R.menu.novel_list_search;

    private ReaderActivityDelegate delegate;
    private FavoriteWriterListViewModel vm;
    /**
     * Starts inactive, and vm.goBackEnable switches it on and off, so back presses are consumed
     * only while the view model asks for it. It calls vm, which is assigned in onViewCreated.
     */
    private final LifecycleManagedBackPressedCallback backPressedCallback = new LifecycleManagedBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            vm.onBackPressed();
        }
    };

    private WriterListAdapter adapter;
    private ReaderActionMode actionMode;
    /**
     * Kept so the action mode title observer can be removed when the mode ends, instead of piling
     * up a new observer on each start.
     */
    private Observer<Event<String>> titleObserver;

    /**
     * True when the fragment's own toolbar hosts the menu. Set once in onCreate from the tablet
     * check.
     */
    private boolean hasToolbarMenu = true;
    private Toolbar toolbar;
    private SearchView searchView;
    private ProgressBar progressbar;
    private RecyclerView recyclerView;
    private EmptyView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delegate = new ReaderActivityDelegate(this);
        // tablets show the menu in the fragment's own toolbar
        hasToolbarMenu = delegate.isTablet();
        // The activity options menu is requested only when the toolbar is not used, so
        // onCreateOptionsMenu runs only in that case.
        setHasOptionsMenu(!hasToolbarMenu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_writer_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Fragment parent = getParentFragment();
        // Without a parent fragment or an activity, the method returns before any view model, view
        // or observer is set up.
        if(parent == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        // Scoped to this fragment and built from its arguments. The parent view model below is
        // scoped to the activity, so its actionModeStarted state is shared at activity level.
        vm = StatefulViewModelProvider.get(this, FavoriteWriterListViewModel.class, getArguments());
        NovelListActivityViewModel parentVm = StatefulViewModelProvider.get(activity, NovelListActivityViewModel.FACTORY, null);

        /*---------- find views ----------*/
        toolbar = view.findViewById(R.id.toolbar);
        progressbar = view.findViewById(R.id.progressBar);
        emptyView = view.findViewById(android.R.id.empty);
        View emptyHint = view.findViewById(R.id.emptyHint);
        // The empty hint is hidden in every case; only emptyView shows the empty message.
        emptyHint.setVisibility(View.GONE);

        // toolbar
        if(hasToolbarMenu) {
            // Toolbar clicks go through the same onOptionsItemSelected that handles the activity
            // menu, so both paths act alike.
            toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
            toolbar.setTitle(R.string.writer_pager_tab_name_favorite);
            toolbarCreateOptionsMenu();
            toolbar.setVisibility(View.VISIBLE);
        }
        else {
            toolbar.setVisibility(View.GONE);
        }

        Context context = view.getContext();

        // The adapter gets the view model so each holder can report clicks and read checked state
        // from it.
        adapter = new WriterListAdapter(vm);

        recyclerView = view.findViewById(android.R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // The divider orientation is taken from the layout manager, so dividers follow the list
        // direction.
        recyclerView.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        /*---------- delegates ----------*/
        vm.data.observe(getViewLifecycleOwner(), adapter::swapCursor);
        // Built once per view and started or finished only through requestActionModeEvent.
        actionMode = createActionMode();

        /*---------- observes ----------*/
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        vm.progressShown.observe(viewLifecycleOwner, flag -> progressbar.setVisibility(flag? View.VISIBLE : View.GONE));
        vm.listShown.observe(viewLifecycleOwner, flag -> recyclerView.setVisibility(flag? View.VISIBLE : View.GONE));

        // A null message hides the empty view and clears its text. Any other message is shown.
        vm.emptyMessage.observe(viewLifecycleOwner, message -> {
            if(message == null) {
                emptyView.setText(null);
                emptyView.setVisibility(View.GONE);
            }
            else {
                emptyView.setText(message);
                emptyView.setVisibility(View.VISIBLE);
            }
        });

        vm.goBackEnable.observe(viewLifecycleOwner, backPressedCallback::setActive);

        // actionMode
        parentVm.actionModeStarted.observe(viewLifecycleOwner, vm::onParentActionModeStarted);

        // back button
        delegate.addBackPressedCallback(viewLifecycleOwner, backPressedCallback);

        /*---------- result listeners ----------*/
        setupResultListener();

        /*---------- events ----------*/
        setupEvent(viewLifecycleOwner);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Called only when the activity menu was requested. There action_update stays visible,
        // because isTablet() is false in that case.
        if(!vm.isSearchViewShowing()) {
            searchView = null;
            inflater.inflate(optionsMenuRes, menu);
            MenuUtil.visible(menu, R.id.action_update, !delegate.isTablet());
        }
        else {
            inflater.inflate(searchMenuRes, menu);
            setupSearchView(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(itemId == R.id.action_sort) {
            vm.onActionSortClick();
            return true;
        }
        else if(itemId == R.id.action_search) {
            vm.onActionSearchClick();
            return true;
        }
        return false;
    }

    private void setupResultListener() {
        // edit note
        EditDialogFragment.resultListener(this, (requestCode, text, data) -> {
            // The writers come back from the dialog params; if the array is missing, the edit is
            // dropped.
            FavoriteWriter[] items = (FavoriteWriter[]) SerializeUtil.get(data, KEY_ITEMS);
            if (items == null) return;
            vm.onNoteEdited(items, text);
        });

        // confirm delete
        CommonDialogFragment.resultListener(this, (requestCode, which, data) -> {
            FavoriteWriter[] items = (FavoriteWriter[]) SerializeUtil.get(data, KEY_ITEMS);
            // A missing or empty array is ignored. Deletion also needs the request code set in
            // showConfirmDeleteDialog, which is the confirm message resource id.
            if(items == null || items.length == 0) {
                return;
            }
            if(requestCode == R.string.unset_favorite_writer_confirm_message) {
                vm.onConfirmedDelete(items);
            }
        });
    }

    private void setupEvent(LifecycleOwner lifecycleOwner) {
        // On tablets the toolbar menu is rebuilt directly. Otherwise the activity menu is
        // invalidated so onCreateOptionsMenu runs again with the current search state.
        Event.observe(vm.refreshOptionsMenuEvent, lifecycleOwner, intent -> {
            if(delegate.isTablet()) {
                toolbarCreateOptionsMenu();
            }
            else {
                delegate.supportInvalidateOptionsMenu();
            }
        });
        Event.observe(vm.checkStateChangedEvent, lifecycleOwner, position -> {
            // A negative position means every row changed, as selectItemReverse signals with -1.
            // Otherwise only that row is redrawn.
            if(position < 0) {
                adapter.notifyItemsChanged();
            }
            else {
                adapter.notifyItemChanged(position);
            }
        });
        Event.observe(vm.requestActionModeEvent, lifecycleOwner, enable -> {
            if(enable) {
                // The title observer is attached only when the action mode really started. When
                // the mode is disabled the fragment detaches it.
                if (actionMode.startActionMode()) {
                    titleObserver = Event.observe(vm.updateActionModeTitleEvent, lifecycleOwner, actionMode::setTitle);
                }
            }
            else {
                // The title observer is removed after the mode finishes, so later title events no
                // longer reach a closed mode.
                actionMode.finishActionMode();
                Event.removeObserver(vm.updateActionModeTitleEvent, titleObserver);
            }
        });
        Event.observe(vm.showPopupEvent, lifecycleOwner, this::showPopup);
        Event.observe(vm.showSortSelectorEvent, lifecycleOwner, selectedItem -> showSortDialog(selectedItem));
        Event.observe(vm.showWebViewEvent, lifecycleOwner, uri -> delegate.toWebViewForImport(uri, true, false));
        Event.observe(vm.showEditNoteEvent, lifecycleOwner, (items, note) -> {
            Bundle params = new Bundle();
            params.putSerializable(KEY_ITEMS, items);
            // The clear button is offered only when the writer already has a note. For example, an
            // empty or null note gives false.
            showEditNoteDialog(params, note, !TextUtils.isEmpty(note));
        });
        Event.observe(vm.showConfirmDeleteEvent, lifecycleOwner, this::showConfirmDeleteDialog);
        Event.observe(vm.moveToSearchEvent, lifecycleOwner, (condition, query) -> delegate.startActivity(InstantSearchNovelActivity.provideIntent(condition, query)));
    }

    private void toolbarCreateOptionsMenu() {
        // The old search view gives up focus before the menu holding it is cleared.
        if(searchView != null) {
            searchView.clearFocus();
        }

        Menu menu = toolbar.getMenu();
        // The toolbar reuses one Menu object, so it is cleared and refilled. The MenuUtil calls
        // after the inflate act on the new items.
        menu.clear();
        if(!vm.isSearchViewShowing()) {
            searchView = null;
            toolbar.inflateMenu(optionsMenuRes);
            toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
            toolbar.setVisibility(View.VISIBLE);
            // In the toolbar, action_update is always hidden, and sort and search are shown as
            // icons when there is room.
            MenuUtil.visible(menu, R.id.action_update, false);
            MenuUtil.showAsAction(menu, R.id.action_sort, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            MenuUtil.showAsAction(menu, R.id.action_search, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        else {
            toolbar.inflateMenu(searchMenuRes);
            setupSearchView(menu);
        }
    }

    private void setupSearchView(@NonNull Menu menu) {
        // The search view comes from the search menu's action view. It opens expanded and is
        // refilled with the view model's query without submitting it.
        this.searchView = (SearchView) menu.findItem(R.id.action_search_view).getActionView();
        searchView.setQueryHint(getString(R.string.writer_favorite_list_search_hint));
        searchView.setIconified(false);
        searchView.setQuery(vm.searchString(), false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is left to default handling; every text change is sent to the view
                // model instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                vm.onQueryTextChange(newText);
                return true;
            }
        });
        searchView.setOnCloseListener(() -> {
            vm.onSearchViewCollapse();
            // Closing tells the view model and drops the reference, so later menu rebuilds don't
            // touch a closed view. Returning false keeps the default close behaviour.
            this.searchView = null;
            return false;
        });
    }

    private void showEditNoteDialog(Bundle params, String note, boolean clearButton) {
        // The request code is the note string resource. The typed text and the params bundle with
        // the writers come back through the EditDialogFragment listener in setupResultListener.
        EditDialogFragment.show(
                this,
                R.string.action_note,
                true,
                getString(R.string.action_note),
                null,
                getString(R.string.edit_note_hint),
                InputType.TYPE_CLASS_TEXT,
                0,
                clearButton,
                note,
                params
        );
    }

    private void showConfirmDeleteDialog(FavoriteWriter[] items) {
        // The bundle is sized for its single entry, the selected writers.
        Bundle params = new Bundle(1);
        params.putSerializable(KEY_ITEMS, items);
        new CommonDialogFragment.Builder(this)
                .title(R.string.action_delete)
                .message(R.string.unset_favorite_writer_confirm_message)
                .requestCode(R.string.unset_favorite_writer_confirm_message)
                .params(params)
                .positive(R.string.ok)
                .negative(R.string.cancel)
                .show();
    }

    /**
     * selection is the index pre-checked in the writer_sort array. Tapping an entry reports its
     * index to the view model and closes the dialog at once. Without a context, nothing is shown.
     */
    private void showSortDialog(int selection) {
        Context context = getContext();
        if (null == context) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.action_sort)
                .setSingleChoiceItems(R.array.writer_sort, selection, (dialog, which) -> {
                    vm.onSortItemClick(which);
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    private void showPopup(Object target, @NonNull FavoriteWriter query) {
        // Only a View can anchor the popup; any other target is ignored. The overflow click in the
        // view holder passes the overflow view.
        if(!(target instanceof View)) {
            return;
        }
        View anchor = (View) target;

        Context context = anchor.getContext();
        PopupMenu popup = new PopupMenu(context, anchor);
        popup.inflate(R.menu.writer_favorite_action);
        Menu menu = popup.getMenu();
        // The popup acts on a single writer, so the two selection items from the shared menu are
        // hidden.
        MenuUtil.visible(menu, R.id.context_menu_select_all, false);
        MenuUtil.visible(menu, R.id.context_menu_select_reverse, false);

        popup.setOnMenuItemClickListener(menuItem -> {
            long itemId = menuItem.getItemId();
            if (itemId == R.id.action_show_writer_page) {
                vm.onActionShowWriterPage(query);
            }
            else if (itemId == R.id.action_note) {
                vm.onActionEdit(query);
            }
            else if (itemId == R.id.action_delete) {
                vm.onActionDelete(query);
            }
            // Every popup item click is consumed, including ids not handled above.
            return true;
        });
        popup.show();
    }

    private ReaderActionMode createActionMode() {
        // The action mode reuses the popup's menu but hides the writer page item. Starting and
        // destroying the mode are both reported to the view model.
        return new ReaderActionMode(getActivity()) {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                super.onCreateActionMode(mode, menu);
                mode.getMenuInflater().inflate(R.menu.writer_favorite_action, menu);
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
                final int itemId = item.getItemId();
                if(itemId == R.id.action_note) {
                    // Passes null instead of one writer, unlike the popup, and finishes the mode.
                    // The select actions below leave the mode open.
                    vm.onActionEdit(null);
                    mode.finish();
                }
                else if (itemId == R.id.action_delete) {
                    vm.onActionDelete(null);
                    mode.finish();
                }
                else if (itemId == R.id.context_menu_select_all) {
                    adapter.selectAllItem();
                }
                else if (itemId == R.id.context_menu_select_reverse) {
                    adapter.selectItemReverse();
                }
                else {
                    return false;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                super.onDestroyActionMode(mode);
                vm.onActionModeDestroyed();
            }
        };
    }

    /**
     * Binds cursor rows to holders. It owns the single accessor shared with every holder it
     * creates.
     */
    private static class WriterListAdapter extends CursorRecyclerViewAdapter<WriterListViewHolder> {
        private final FavoriteWriterListViewModel vm;
        private final FavoriteWriter.Accessor accessor = new FavoriteWriter.Accessor();

        private WriterListAdapter(FavoriteWriterListViewModel vm) {
            this.vm = vm;
        }

        @NonNull
        @Override
        public WriterListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WriterListViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_writer_favorite, parent, false),
                    vm,
                    accessor
            );
        }

        @Override
        public void onBindViewHolder(@NonNull WriterListViewHolder holder, @NonNull Cursor item) {
            holder.bind(item);
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // The accessor is updated from the new cursor before the swap, so rows bound
            // afterwards read the new cursor. A null cursor leaves the accessor as it was.
            if(cursor != null) {
                accessor.update(cursor);
            }
            return super.swapCursor(cursor);
        }

        public void selectAllItem() {
            int i;
            int count = getItemCount();
            // One FavoriteWriter instance is refilled from each row in turn rather than creating
            // one per row.
            FavoriteWriter query = new FavoriteWriter();
            for (i = 0; i < count; i++) {
                query.update(getItem(i), accessor);
                vm.setItemChecked(query);
            }
        }

        public void selectItemReverse() {
            int i;
            int count = getItemCount();
            FavoriteWriter query = new FavoriteWriter();
            for (i = 0; i < count; i++) {
                query.update(getItem(i), accessor);
                vm.toggleItemChecked(query);
            }
            // After toggling every row, a single -1 event tells the fragment to refresh all rows
            // at once.
            vm.checkedStateChanged(-1);
        }
    }

    /**
     * Each holder reuses one FavoriteWriter, refilled on every bind. Its click listeners capture
     * that instance, so a click reports the writer last bound together with the holder's current
     * adapter position.
     */
    public static class WriterListViewHolder extends RecyclerView.ViewHolder {
        private final FavoriteWriterListViewModel vm;
        private final FavoriteWriter data;
        private final View checkable;
        private final TextView writer;
        private final TextView note;
        private final View overflow;
        private final FavoriteWriter.Accessor accessor;

        public WriterListViewHolder(View itemView, FavoriteWriterListViewModel vm, FavoriteWriter.Accessor accessor) {
            super(itemView);

            this.vm = vm;
            this.data = new FavoriteWriter();

            checkable = itemView.findViewById(R.id.checkable);
            writer = itemView.findViewById(R.id.title);
            // The layout's subtitle is hidden for favorite writers.
            itemView.findViewById(R.id.subtitle).setVisibility(View.GONE);
            note = itemView.findViewById(R.id.note);
            View overflowContainer = itemView.findViewById(R.id.overflowContainer);
            overflow = itemView.findViewById(R.id.overflow);

            itemView.setOnClickListener(v -> this.vm.onItemClick(getAbsoluteAdapterPosition(), data));
            itemView.setOnLongClickListener(v -> {
                this.vm.onItemLongClick(getAbsoluteAdapterPosition(), data);
                return true;
            });

            // The whole overflow container takes the click, but the smaller overflow view is
            // passed on as the popup anchor.
            overflowContainer.setOnClickListener(v -> this.vm.onOverflowClick(overflow, data));
            this.accessor = accessor;
        }

        private void bind(Cursor cursor) {
            data.update(cursor, accessor);
            writer.setText(data.writer);
            note.setText(data.note);
            // The overflow button is hidden while the action mode runs. The checked state is read
            // from the view model on every bind, so redrawing a row brings its selection up to
            // date.
            overflow.setVisibility(vm.isActionModeStarted? View.GONE : View.VISIBLE);
            checkable.setSelected(vm.isChecked(data));
        }
    }
}
