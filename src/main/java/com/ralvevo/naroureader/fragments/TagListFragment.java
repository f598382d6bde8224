/*
 * Shows a list of tags and passes each user action on to TagListViewModel. The view model's
 * LiveData in turn drives the title, progress, items, favorite marker, Back handling and menu item
 * visibility. onViewCreated wires everything: it gets a fragment-scoped view model seeded from the
 * arguments and an activity-scoped TagListParentViewModel, builds the views, then registers
 * observers. Menu commands come either from the fragment's own sub toolbar or from the host
 * options menu, and both reach onOptionsItemSelected. Dialog results and one-shot events are
 * relayed back to the view model. A selected tag goes to the parent view model, whose selection
 * TagNovelsFragment observes.
 */
package com.ralvevo.naroureader.fragments;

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
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.LifecycleManagedBackPressedCallback;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.adapters.TagListAdapter;
import com.ralvevo.naroureader.delegates.ActionBarDelegate;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.MenuUtil;
import com.ralvevo.naroureader.utils.ProgressVisibilityManager;
import com.ralvevo.naroureader.utils.SerializeUtil;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.TagListParentViewModel;
import com.ralvevo.naroureader.viewmodel.TagListViewModel;

public class TagListFragment extends Fragment {
    @NonNull
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Both fragments inflate fragment_toolbar_list, whose list, empty text, progress bar and
        // sub toolbar are looked up by id in initView.
        return inflater.inflate(R.layout.fragment_toolbar_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final var activity = getActivity();
        // The parent view model is scoped to the activity, so without one the fragment stops
        // before any wiring and turns its options menu off.
        if (activity == null) {
            setHasOptionsMenu(false);
            return;
        }

        // Scoped to this fragment and seeded from its arguments, unlike the activity-scoped parent
        // view model on the next line.
        vm = StatefulViewModelProvider.get(this, TagListViewModel.class, getArguments());

        avm = StatefulViewModelProvider.get(activity, TagListParentViewModel.class, null);

        // This must run before the observers below, because they call into adapter and
        // progressManager, which initView creates.
        initView(view);

        actionBar = new ActionBarDelegate(activity);
        final var viewLifecycleOwner = getViewLifecycleOwner();

        // With its own toolbar, the menu items live on that toolbar and the host options menu is
        // switched off, so only one menu is built for this fragment. The subtitle is bound only in
        // this mode.
        if (vm.isShowToolbar) {
            setToolbar();
            setHasOptionsMenu(false);

            vm.subtitle.observe(viewLifecycleOwner, actionBar::setSubtitle);
        } else {
            setHasOptionsMenu(true);
        }

        vm.title.observe(viewLifecycleOwner, title -> {
            // A null title falls back to the generic tag-edit string.
            if (title == null) {
                actionBar.setTitle(R.string.navi_tag_edit);
            } else {
                actionBar.setTitle(title);
            }
        });

        vm.progressShown.observe(viewLifecycleOwner, progressManager::setState);

        vm.favoriteSeq.observe(viewLifecycleOwner, adapter::setFavoriteSeq);

        vm.items.observe(viewLifecycleOwner, adapter::swapItems);

        // The callback starts inactive and intercepts Back only while goBackEnable is true;
        // otherwise Back falls through to the normal handling.
        vm.goBackEnable.observe(viewLifecycleOwner, backPressedCallback::setActive);
        ReaderActivityDelegate.addBackPressedCallback(getActivity(), viewLifecycleOwner, backPressedCallback);

        setupResultListener();
        setupEvent(viewLifecycleOwner, view);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        inflater.inflate(R.menu.tag_list, menu);
        // Runs on every menu creation and replaces the visibility observers each time.
        ensureMenuItem(menu);
    }

    /**
     * Also installed as the sub toolbar's click listener, so both menu sources share this
     * dispatch.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        final var itemId = item.getItemId();
        if (itemId == R.id.action_add) {
            vm.onActionAddClick();
        } else if (itemId == R.id.action_add_folder) {
            vm.onActionAddFolderClick();
        } else if (itemId == R.id.action_paste) {
            vm.onActionPasteClick();
        } else if (itemId == R.id.action_set_favorite) {
            vm.onActionSetFavoriteClick();
        } else if (itemId == R.id.action_edit) {
            vm.onActionEditClick();
        } else if (itemId == R.id.action_cut) {
            vm.onActionCutClick();
        } else if (itemId == R.id.action_delete) {
            vm.onActionDeleteClick();
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Every item matched above is reported as handled.
        return true;
    }

    /**
     * Created inactive; vm is read only when Back is handled, by which time onViewCreated has
     * assigned it.
     */
    private final LifecycleManagedBackPressedCallback backPressedCallback = new LifecycleManagedBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            vm.onBackPressed();
        }
    };

    private TagListAdapter adapter;
    private ProgressVisibilityManager progressManager;
    private ActionBarDelegate actionBar;
    private TagListViewModel vm;
    private TagListParentViewModel avm;

    /**
     * Assigned by ensureMenuItem each time a menu is built and read by the visibility observers,
     * so they always act on the latest menu.
     */
    private MenuItem itemAdd;
    private MenuItem itemAddFolder;
    private MenuItem itemPaste;
    private MenuItem itemSetFavorite;
    private MenuItem itemEdit;
    private MenuItem itemCut;
    private MenuItem itemDelete;

    private void initView(@NonNull final View view) {
        final var recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        final var textView = (TextView) view.findViewById(android.R.id.empty);
        final var progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        textView.setText(R.string.tag_empty);

        // The list, progress bar and empty text are handed over together, and vm.progressShown
        // drives their visibility through setState.
        progressManager = new ProgressVisibilityManager(recyclerView, progressBar, textView);
        // Only vertical drag directions are allowed and the swipe flags are 0, so swiping never
        // happens and onSwiped is left empty.
        final var itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder source, @NonNull final RecyclerView.ViewHolder target) {
                final var sourcePosition = source.getAbsoluteAdapterPosition();
                final var targetPosition = target.getAbsoluteAdapterPosition();

                // The adapter is told first so the row animates, then the view model reorders its
                // data with the same positions. Example: dragging row 3 onto row 2 gives
                // notifyItemMoved(3, 2) and vm.swapItems(3, 2). Returning true tells
                // ItemTouchHelper the move took place.
                adapter.notifyItemMoved(sourcePosition, targetPosition);
                vm.swapItems(sourcePosition, targetPosition);

                return true;
            }

            @Override
            public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder, final int direction) {

            }

            // Dragging starts only from the handle
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Checked state is asked of the view model by tag seq, and checkable is true only while at
        // least one item is checked.
        adapter = new TagListAdapter(true, false, new TagListAdapter.Callback() {
            @Override
            public boolean isChecked(@NonNull final TagMaster item) {
                return vm.isItemChecked(item.seq);
            }

            @Override
            public boolean checkable() {
                return vm.hasCheckedItem();
            }

            @Override
            public void onItemClick(@NonNull final TagListAdapter.ViewHolder holder) {
                // The position is read at click time, since drags may have moved the row after it
                // was bound.
                final var position = holder.getAbsoluteAdapterPosition();
                vm.onListItemClick(holder.item, position);
            }

            @Override
            public void onItemLongClick(@NonNull final TagListAdapter.ViewHolder holder) {
                final var position = holder.getAbsoluteAdapterPosition();
                vm.onListItemLongClick(holder.item, position);
            }

            @Override
            public void onHandleTouch(@NonNull final TagListAdapter.ViewHolder holder) {
                // Because long-press drag is off, touching the handle is the only way a drag
                // starts.
                itemTouchHelper.startDrag(holder);
            }
        });

        final var context = view.getContext();
        final var layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));
        recyclerView.setAdapter(adapter);
    }

    private void setToolbar() {
        final var view = getView();
        // Guards against a missing view or a detached fragment, in which case no toolbar menu is
        // set up.
        if (view == null || !isAdded()) {
            return;
        }

        final var toolbar = (Toolbar) view.findViewById(R.id.sub_toolbar);
        // Inflates the same menu resource as the options menu, so the same ids reach
        // onOptionsItemSelected.
        toolbar.inflateMenu(R.menu.tag_list);
        ensureMenuItem(toolbar.getMenu());

        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(R.string.tag_list);
    }

    private void ensureMenuItem(@NonNull final Menu menu) {
        itemAdd = menu.findItem(R.id.action_add);
        itemAddFolder = menu.findItem(R.id.action_add_folder);
        itemPaste = menu.findItem(R.id.action_paste);
        itemSetFavorite = menu.findItem(R.id.action_set_favorite);
        itemEdit = menu.findItem(R.id.action_edit);
        itemCut = menu.findItem(R.id.action_cut);
        itemDelete = menu.findItem(R.id.action_delete);

        // Observers are tied to the view lifecycle, so they end with the view, and removeObservers
        // clears only those of this owner.
        final var viewLifecycleOwner = getViewLifecycleOwner();

        // Observers from an earlier menu are removed first, so each item has one observer.
        vm.actionAddShown.removeObservers(viewLifecycleOwner);
        vm.actionAddFolderShown.removeObservers(viewLifecycleOwner);
        vm.actionPasteShown.removeObservers(viewLifecycleOwner);
        vm.actionSetFavoriteShown.removeObservers(viewLifecycleOwner);
        vm.actionEditShown.removeObservers(viewLifecycleOwner);
        vm.actionCutShown.removeObservers(viewLifecycleOwner);
        vm.actionDeleteShown.removeObservers(viewLifecycleOwner);
        vm.actionAddShown.observe(viewLifecycleOwner, visible -> MenuUtil.visible(itemAdd, visible));
        vm.actionAddFolderShown.observe(viewLifecycleOwner, visible -> MenuUtil.visible(itemAddFolder, visible));
        vm.actionPasteShown.observe(viewLifecycleOwner, visible -> MenuUtil.visible(itemPaste, visible));
        vm.actionSetFavoriteShown.observe(viewLifecycleOwner, visible -> MenuUtil.visible(itemSetFavorite, visible));
        vm.actionEditShown.observe(viewLifecycleOwner, visible -> MenuUtil.visible(itemEdit, visible));
        vm.actionCutShown.observe(viewLifecycleOwner, visible -> MenuUtil.visible(itemCut, visible));
        vm.actionDeleteShown.observe(viewLifecycleOwner, visible -> MenuUtil.visible(itemDelete, visible));
    }

    private void setupResultListener() {
        // The edited tag comes back in the dialog args under "KEY_ITEM", as put there by
        // showEditDialog. Without it the result is ignored.
        EditDialogFragment.resultListener(this, (key, value, args) -> {
            final var item = (TagMaster) SerializeUtil.get(args, "KEY_ITEM");
            if (item == null) {
                return;
            }

            vm.onEditDialogPositiveClose(value, item);
        });

        CommonDialogFragment.resultListener(this, (action, value, args) -> {
            // A null selection means nothing was confirmed. Only the delete action is forwarded to
            // the view model.
            final long[] selection = CommonDialogFragment.getConfirmedSelection(args);
            if (selection == null) {
                return;
            }

            if (action == R.string.action_delete) {
                vm.onDeleteConfirmed(selection);
            }
        });
    }

    private void setupEvent(@NonNull final LifecycleOwner viewLifecycleOwner, @NonNull final View view) {
        Event.observe(vm.tagSelectedEvent, viewLifecycleOwner, avm::onSetSelection);
        Event.observe(vm.showTagEditorEvent, viewLifecycleOwner, item -> {
            // Folders and plain tags get different dialog titles; both use the name hint.
            showEditDialog(item, item.isParent ? R.string.action_edit_folder : R.string.tag_edit, R.string.name);
        });
        Event.observe(vm.confirmDeleteEvent, viewLifecycleOwner, selection -> CommonDialogFragment.showConfirmDialog(this, selection, R.string.action_delete, R.string.delete_confirm_message));
        // A negative position asks for a full refresh. For example, -1 with 12 rows gives
        // notifyItemRangeChanged(0, 12).
        Event.observe(vm.getNotifyItemChangedEvent(), viewLifecycleOwner, position -> {
            if (position >= 0) {
                adapter.notifyItemChanged(position);
            } else {
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        });
        // The event value is not used; the snackbar is anchored to this fragment's root view.
        Event.observe(vm.showLoadErrorEvent, viewLifecycleOwner, loaded -> Snackbar.make(view, R.string.load_data_error, Snackbar.LENGTH_LONG).show());
    }

    private void showEditDialog(@NonNull final TagMaster item, @StringRes final int title, @StringRes final int hint) {
        final var args = new Bundle();
        args.putSerializable("KEY_ITEM", item);
        // The current name is prefilled, and args carries the tag so the result listener can tell
        // which item was edited.
        EditDialogFragment.show(this, 0, false, getString(title), getString(hint), item.name, args);
    }
}
