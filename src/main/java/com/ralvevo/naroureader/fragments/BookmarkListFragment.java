/*
 * Shows the bookmark list and its toolbar, forwarding each user action to BookmarkListViewModel
 * and mirroring that view model's LiveData onto the screen. onViewCreated first obtains the view
 * model, then initView builds the adapter, progress manager and action mode, and only then are
 * observers attached, because those observers call into those objects. Clicks, drags, menu items
 * and action-mode items go to view-model methods. The view model answers with LiveData state and
 * one-shot events, which open dialogs; dialog results return through fragment result listeners and
 * go back to the view model.
 */
package com.ralvevo.naroureader.fragments;

import android.content.Context;
import android.os.Bundle;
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
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.LifecycleManagedBackPressedCallback;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.ReaderActionMode;
import com.ralvevo.naroureader.adapters.BookmarkListAdapter;
import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.delegates.ActionBarDelegate;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.dialogs.BookmarkEditDialog;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.MenuUtil;
import com.ralvevo.naroureader.utils.ProgressVisibilityManager;
import com.ralvevo.naroureader.utils.SerializeUtil;
import com.ralvevo.naroureader.viewmodel.BookmarkListViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;

public class BookmarkListFragment extends Fragment {
    /**
     * Obtained in onViewCreated; every listener and callback below dereferences it, so none may
     * fire before that point.
     */
    private BookmarkListViewModel vm;

    private ActionBarDelegate actionBar;
    private ProgressVisibilityManager progressManager;

    /**
     * Created in initView; the actionModeTitle and actionModeStarted observers depend on it
     * existing by then.
     */
    private ReaderActionMode actionMode;
    /**
     * Kept in fields so visibility observers always touch the item from the most recently inflated
     * menu.
     */
    private MenuItem itemPaste;
    private MenuItem actionEdit;

    private BookmarkListAdapter adapter;
    /**
     * Starts inactive, so the system's default back handling applies until the view model sets
     * goBackEnable to true; while active, every back press goes to the view model instead.
     */
    private final LifecycleManagedBackPressedCallback backPressedCallback = new LifecycleManagedBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            vm.onBackPressed();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called and the add-folder and paste items
        // never appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_toolbar_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before initView, because the adapter and drag callbacks built there call into
        // vm.
        vm = StatefulViewModelProvider.get(this, BookmarkListViewModel.class, null);
        initView(view);
        actionBar = new ActionBarDelegate(getActivity());

        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        // A null title falls back to the fixed bookmark-editing string, so the toolbar never shows
        // an empty title.
        vm.title.observe(viewLifecycleOwner, s -> {
            if (s == null) {
                actionBar.setTitle(R.string.navi_edit_bookmark);
            } else {
                actionBar.setTitle(s);
            }
        });
        vm.items.observe(viewLifecycleOwner, adapter::swapItems);
        vm.goBackEnable.observe(viewLifecycleOwner, backPressedCallback::setActive);
        vm.actionModeTitle.observe(viewLifecycleOwner, actionMode::setTitle);
        vm.progressShown.observe(viewLifecycleOwner, progressManager::setState);
        // When started is true and the mode is already running, the short-circuit skips
        // startActionMode and reports success; the view model hears of failure only when a fresh
        // start is attempted and refused.
        vm.actionModeStarted.observe(viewLifecycleOwner, started -> {
            if (!started) {
                actionMode.finishActionMode();
                return;
            }
            if (!actionMode.isStarted() && !actionMode.startActionMode()) {
                vm.onStartActionModeFailed();
            } else {
                vm.onStartActionModeSucceeded();
            }
        });
        ReaderActivityDelegate.addBackPressedCallback(getActivity(), viewLifecycleOwner, backPressedCallback);

        setupFragmentResultListener();
        setupEvent(viewLifecycleOwner, view);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.bookmark_list, menu);
        itemPaste = menu.findItem(R.id.action_paste);
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        // The menu can be inflated more than once during the same view lifecycle, so old observers
        // are removed first to avoid piling up duplicate visibility updates.
        vm.actionPasteShown.removeObservers(viewLifecycleOwner);
        vm.actionPasteShown.observe(viewLifecycleOwner,
                visible -> MenuUtil.visible(itemPaste, visible));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (R.id.action_add_folder == itemId) {
            vm.onActionAddFolderClick();
            return true;
        }
        if (R.id.action_paste == itemId) {
            vm.onActionPasteClick();
            return true;
        }
        // Returns false from the superclass for other ids, so the activity or other fragments can
        // handle them.
        return super.onOptionsItemSelected(item);
    }

    private void initView(View view) {
        if (!isAdded()) return;

        RecyclerView list = view.findViewById(android.R.id.list);
        TextView empty = view.findViewById(android.R.id.empty);
        ProgressBar progress = view.findViewById(android.R.id.progress);

        empty.setText(R.string.bookmark_list_empty);
        progressManager = new ProgressVisibilityManager(list, progress, empty);

        // Only vertical drags are allowed and the swipe direction is 0, so onSwiped is never
        // triggered and rows cannot be swiped away.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv,
                                  @NonNull RecyclerView.ViewHolder source,
                                  @NonNull RecyclerView.ViewHolder target) {
                // onMove fires once per step while the user drags across rows, so dragging from
                // row 0 to row 2 calls it for 0→1 and then 1→2.
                int sourcePos = source.getAbsoluteAdapterPosition();
                int targetPos = target.getAbsoluteAdapterPosition();
                // The adapter is told about the move before vm.swapItems reorders the data, so the
                // row animates immediately during the drag.
                adapter.notifyItemMoved(sourcePos, targetPos);
                vm.swapItems(sourcePos, targetPos);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        });
        itemTouchHelper.attachToRecyclerView(list);

        adapter = new BookmarkListAdapter(true, new BookmarkListAdapter.Callback() {
            @Override
            public boolean isChecked(@NonNull BookmarkBean item) {
                // Checked state is looked up by the bookmark's seq, not by its row position, so it
                // survives reordering.
                return vm.isItemChecked(item.seq);
            }

            @Override
            public boolean checkable() {
                return vm.hasCheckedItem();
            }

            @Override
            public void onHandleTouch(@NonNull BookmarkListAdapter.ViewHolder viewHolder) {
                itemTouchHelper.startDrag(viewHolder);
            }

            @Override
            public void onItemClick(@NonNull BookmarkListAdapter.ViewHolder viewHolder) {
                vm.onListItemClick(viewHolder.item, viewHolder.getAbsoluteAdapterPosition());
            }

            @Override
            public void onItemLongClick(@NonNull BookmarkListAdapter.ViewHolder viewHolder) {
                vm.onListItemLongClick(viewHolder.item, viewHolder.getAbsoluteAdapterPosition());
            }
        });
        Context context = view.getContext();
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(llm);
        list.addItemDecoration(new DividerItemDecoration(context, llm.getOrientation()));
        list.setAdapter(adapter);

        actionMode = createActionMode();
    }


    private void setupFragmentResultListener() {
        // Both result listeners are registered in onViewCreated, so results delivered after a
        // configuration change still reach the new view model observers.
        BookmarkEditDialog.resultListener(this, bean -> vm.onBookmarkEditDialogPositiveClose(bean));
        CommonDialogFragment.resultListener(this, (cmd, which, extras) -> {
            long[] selection = CommonDialogFragment.getConfirmedSelection(extras);
            // A null selection means nothing was confirmed, and only the delete command is
            // handled; other commands are ignored.
            if (selection == null) return;
            if (cmd == R.string.action_delete) {
                vm.onDeleteConfirmed(selection);
                return;
            }
        });
        EditDialogFragment.resultListener(this, ((cmd, userInput, extras) -> {
            // The bean is read back under the same "KEY_ITEM" key that showFolderEditorEvent
            // stored in the dialog arguments; a missing bean drops the result.
            BookmarkBean bean = (BookmarkBean) SerializeUtil.get(extras, "KEY_ITEM");
            if (bean == null) return;
            vm.onEditDialogPositiveClose(userInput, bean);
        }));
    }

    private void setupEvent(LifecycleOwner lifecycleOwner, View view) {
        Event.observe(vm.showBookmarkEditorEvent, lifecycleOwner,
                v -> BookmarkEditDialog.show(this, v));
        Event.observe(vm.showFolderEditorEvent, lifecycleOwner,
                bean -> {
                    Bundle args = new Bundle();
                    // The folder bean travels with the dialog so its result can be matched to the
                    // folder being edited.
                    args.putSerializable("KEY_ITEM", bean);
                    EditDialogFragment.show(this,
                            0,
                            false,
                            getString(R.string.action_add_folder),
                            getString(R.string.name),
                            bean.name,
                            args);
                });
        Event.observe(vm.confirmDeleteEvent, lifecycleOwner, selection ->
                CommonDialogFragment.showConfirmDialog(this, selection, R.string.action_delete, R.string.delete_confirm_message)
        );
        Event.observe(vm.getNotifyItemChangedEvent(), lifecycleOwner,
                position -> {
                    // A negative position means refresh every row; for example, -1 with 5 items
                    // rebinds rows 0 through 4.
                    if (position >= 0) {
                        adapter.notifyItemChanged(position);
                    } else {
                        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    }
                });
        // Load failures appear as a long Snackbar on the fragment's root view.
        Event.observe(vm.showLoadErrorEvent, lifecycleOwner, o -> {
            Snackbar.make(view, R.string.load_data_error, Snackbar.LENGTH_LONG).show();
        });
    }

    private ReaderActionMode createActionMode() {
        // Created with the view lifecycle owner, so the mode is tied to the current view rather
        // than the fragment's longer lifetime.
        return new ReaderActionMode(getActivity(), getViewLifecycleOwner()) {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                super.onCreateActionMode(mode, menu);
                mode.getMenuInflater().inflate(R.menu.bookmark_list_action, menu);
                actionEdit = menu.findItem(R.id.action_edit);
                // Same remove-then-observe pattern as the options menu, since the action mode is
                // created anew each time it starts.
                vm.actionEditShown.removeObservers(getViewLifecycleOwner());
                vm.actionEditShown.observe(getViewLifecycleOwner(),
                        visible -> MenuUtil.visible(actionEdit, visible));
                // Called only after the menu and its observer are ready, so the view model's first
                // visibility update reaches actionEdit.
                vm.onActionModeCreated();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int id = item.getItemId();
                if (R.id.action_edit == id) {
                    vm.onActionEditClick();
                } else if (R.id.action_cut == id) {
                    vm.onActionCutClick();
                } else if (R.id.action_delete == id) {
                    vm.onActionDeleteClick();
                } else {
                    // Unknown ids return false and leave the action mode open.
                    return false;
                }
                // Each handled action ends the action mode right after the view model is notified.
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                super.onDestroyActionMode(mode);
                // The inherited viewDestroyed flag tells the view model whether the mode ended
                // because the view went away rather than through the user.
                vm.onActionModeDestroyed(viewDestroyed);
            }
        };
    }
}
