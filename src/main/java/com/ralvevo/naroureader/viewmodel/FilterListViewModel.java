/*
 * Drives a filter list that browses folders of filters, reports a picked filter, and lets the user
 * add, rename, copy, cut, paste, reorder and delete entries. moveFolder is the single path into a
 * folder: it saves pending order, resets selection and checks, refreshes the paste action and
 * reloads that folder's items. The current folder lives in the saved FilterListState and its
 * ancestors in the saved tree list, so back navigation pops that list. The checked-item count from
 * ItemCheckMixedIn decides which actions show. Writes that change rows run only after
 * updatePriority has stored reordered positions.
 */
package com.ralvevo.naroureader.viewmodel;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.domain.repositories.FilterRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.GetFiltersUseCase;
import com.ralvevo.naroureader.domain.usecases.PutFilterUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateFilterParentUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.domain.usecases.async.Task;
import com.ralvevo.naroureader.enums.ProgressState;
import com.ralvevo.naroureader.interfaces.ItemCheckMixedIn;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilterListViewModel extends BaseViewModel implements ItemCheckMixedIn {
    public final MutableLiveData<Event<FilterBean>> filterSelectedEvent = new MutableLiveData<>();

    public final MutableLiveData<Event<long[]>> showConfirmDeleteEvent = new MutableLiveData<>();

    public final MutableLiveData<Event<FilterBean>> showFilterEditorEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<FilterBean>> showFolderEditorEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<FilterBean>> showCopyEditorEvent = new MutableLiveData<>();

    public final MutableLiveData<Event<Boolean>> showLoadErrorEvent = new MutableLiveData<>();

    public final MutableLiveData<List<FilterBean>> items = new MutableLiveData<>();
    public final MutableLiveData<ProgressState> progressShown = new MutableLiveData<>();
    public final MutableLiveData<Boolean> goBackEnable = new MutableLiveData<>();
    public final MediatorLiveData<String> title = new MediatorLiveData<>();

    // actions
    public final MutableLiveData<Boolean> actionAddShown = new MutableLiveData<>();
    public final MutableLiveData<Boolean> actionAddFolderShown = new MutableLiveData<>();
    public final MutableLiveData<Boolean> actionPasteShown = new MutableLiveData<>();
    public final MutableLiveData<Boolean> actionEditShown = new MutableLiveData<>();
    public final MutableLiveData<Boolean> actionDeleteShown = new MutableLiveData<>();
    public final MutableLiveData<Boolean> actionDuplicateShown = new MutableLiveData<>();
    public final MutableLiveData<Boolean> actionCutShown = new MutableLiveData<>();
    // end actions

    private final MutableLiveData<Event<Integer>> notifyItemChangedEvent = new MutableLiveData<>();
    /**
     * Checked items keyed by seq; updateActionShown reads the first value as a Boolean and offers
     * duplicate only when it is FALSE.
     */
    private final LongSparseArray checked = new LongSparseArray();

    /**
     * Flag whether showing ActionBar
     */
    public final boolean isShowToolbar;

    private final FilterRepository repos;

    /**
     * Starts as the mock subscription so the first loadFilters can cancel it without a null check.
     */
    private Subscription getFiltersTask;

    /**
     * store information since when activity destroyed by system
     */
    private final FilterListState state;

    /**
     * parent folders of the current folder, kept in the saved state
     */
    private final List<FilterBean> tree;

    /**
     * The last filter reported through filterSelectedEvent; onDeleteConfirmed uses it to reset a
     * deleted pick.
     */
    private FilterBean selection;
    /**
     * Snapshot of the checked items taken by cut, with the folder they came from; null means
     * nothing to paste.
     */
    private LongSparseArray clipped;
    private long clippedParent;

    public FilterListViewModel(SavedStateHandle states) {
        super(states);

        repos = RepositoryModule.provideFilter();
        getFiltersTask = Async.SubscriptionMock;

        state = (FilterListState) ensureStates(FilterListState::new);
        isShowToolbar = state.showToolbar;
        // Restored from the saved state under KEY_ITEMS, or built by initialTree the first time.
        tree = (List<FilterBean>) getState("KEY_ITEMS", this::initialTree);

        progressShown.setValue(ProgressState.Progress);
        // Reopens the saved folder; with no list loaded yet, its updatePriority call only returns.
        this.moveFolder(state.filter);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        super.onPause(owner);
        // Stores any drag reordering when the screen pauses, with no task to run after it.
        updatePriority(null);
    }

    public void onBackPressed() {
        // Back first leaves check mode, then walks up folders.
        if (hasCheckedItem()) {
            clearCheckedItem();
            return;
        }
        // With no ancestors left, back shows the no-filter list again, which reloads it even if
        // already there.
        if (tree.isEmpty()) {
            this.moveFolder(FilterBean.noFilter());
            return;
        }
        // Pops the nearest parent; moveFolder does not push, so each back climbs exactly one
        // level.
        this.moveFolder(tree.remove(tree.size() - 1));
    }

    // work for item check
    @Override
    public LongSparseArray getCheckedContainer() {
        return checked;
    }

    @Override
    public MutableLiveData<Event<Integer>> getNotifyItemChangedEvent() {
        return notifyItemChangedEvent;
    }

    @Override
    public void onCheckedItemChanged(int position, int count) {
        updateActionShown(count);
    }
    // end work for item check

    public void onListItemClick(FilterBean item, int position) {
        // While any item is checked, a click toggles its check instead of opening it.
        if (this.hasCheckedItem()) {
            this.toggleItemCheck(item.seq, position, item.isParent);
            return;
        }
        if (item.isParent) {
            // The folder being left is pushed so onBackPressed can return to it.
            tree.add(state.filter);
            this.moveFolder(item);
        } else {
            this.updateSelection(item);
        }
    }

    public void onListItemLongClick(FilterBean item, int position) {
        // A long click starts check mode; once started it acts like a plain click.
        if (!this.hasCheckedItem()) {
            this.toggleItemCheck(item.seq, position, item.isParent);
        } else {
            this.onListItemClick(item, position);
        }
    }

    public void onEditDialogEditClick(String input, FilterBean target) {
        Task task = null;
        // Seq -1 marks a bean made by the add actions, so it is inserted with the typed name; an
        // existing row is only renamed by id.
        if (-1 == target.seq) {
            target.setListName(input);
            task = PutFilterUseCase.with(target).toOneShotTask();
        } else {
            task = Async.launch(() -> {
                final var id = target.seq;
                final var name = input;
                repos.update(id, name);
                return true;
            }).toOneShotTask();
        }
        // The insert or rename waits until the list's reordered positions are saved.
        updatePriority(task);
    }

    public void onEditDialogCopyClick(String input, FilterBean target) {
        final var filter = target.clone();
        filter.setListName(input);
        // The clone with the new name is inserted; the original bean is left unchanged.
        final var task = PutFilterUseCase.with(filter).toOneShotTask();
        updatePriority(task);
    }

    public void onActionAddClick() {
        final var filterBean = new FilterBean();
        filterBean.setSeq(-1);
        // Seq -1 makes onEditDialogEditClick insert the bean, under the folder now shown.
        filterBean.parentSeq = state.filter.seq;
        Event.set(showFilterEditorEvent, filterBean);
    }

    public void onActionAddFolderClick() {
        final var filterBean = new FilterBean();
        filterBean.setSeq(-1);
        filterBean.parentSeq = state.filter.seq;
        filterBean.isParent = true;
        Event.set(showFolderEditorEvent, filterBean);
    }

    public void onActionPasteClick() {
        final long[] ids = checkedItemIDs(clipped);
        // The clipboard is emptied before pasting, so one cut gives one paste.
        clipped = null;
        updateActionPasteShown();
        if (null == ids) return;

        // Moves the clipped items under the folder now shown.
        final var task = UpdateFilterParentUseCase.with(state.filter.seq, ids);
        task.once();
    }

    public void onActionEditClick() {
        final var id = firstCheckedItemID();
        clearCheckedItem();
        // -1 means no item was checked.
        if (-1 == id) return;

        // Loads the stored row by id and opens the folder or filter editor by its isParent flag; a
        // missing row opens nothing.
        Async.launch(() -> repos.get(id))
                .on(this)
                .then(filter -> {
                    if (null == filter) return;

                    if (filter.isParent)
                        Event.set(showFolderEditorEvent, filter);
                    else
                        Event.set(showFilterEditorEvent, filter);
                })
                .once();
    }

    public void onActionDuplicateClick() {
        final var id = firstCheckedItemID();
        clearCheckedItem();
        if (-1 == id) return;

        Async.launch(() -> repos.get(id))
                .on(this)
                .then(filter -> {
                    if (null == filter) return;

                    Event.set(showCopyEditorEvent, filter);
                })
                .once();
    }

    public void onActionCutClick() {
        // Only the snapshot and source folder are kept; paste becomes available after moving to
        // another folder.
        this.clipped = clipChecked();
        this.clippedParent = state.filter.seq;
        clearCheckedItem();
        updateActionPasteShown();
    }

    public void onActionDeleteClick() {
        long[] ids = checkedItemIDs();
        clearCheckedItem();
        if (null == ids) return;
        // Nothing is deleted yet; the dialog's answer comes back through onDeleteConfirmed.
        Event.set(showConfirmDeleteEvent, ids);
    }

    public void onDeleteConfirmed(long[] ids) {
        Task task = Async.launch(() -> {
            RepositoryModule.provideFilter().delete(ids);
            return true;
        }).toOneShotTask();
        // Deletion runs after the reordered positions are saved.
        updatePriority(task);

        // The clipboard may hold deleted items, so it is dropped.
        clipped = null;
        updateActionPasteShown();

        if (null == ids) return;

        // If the reported filter is among the deleted ids, the pick resets to no filter and that
        // is reported.
        if (selection != null && !selection.isNoFilter())
            for (long id : ids)
                if (id == selection.seq) {
                    updateSelection(FilterBean.noFilter());
                    return;
                }
    }

    public void swapItems(int fromPosition, int toPosition) {
        // Swaps in place without posting a new list; the new positions reach the repository later
        // through updatePriority.
        CommonUtil.swapItems(items.getValue(), fromPosition, toPosition);
    }

    private List<FilterBean> initialTree() {
        final var tree = new ArrayList<FilterBean>();
        // Opening at the root gives no ancestors; opening in any other folder gives the no-filter
        // root as the only ancestor, so back returns there.
        if (state.filter.isNoFilter()) return tree;

        return new ArrayList<>(Collections.singletonList(FilterBean.noFilter()));
    }

    private void loadFilters() {
        // Cancelling the previous load keeps a slow earlier folder from overwriting the new one.
        getFiltersTask.cancel();
        getFiltersTask = GetFiltersUseCase.with(state.filter.seq)
                .on(this)
                .then((items) -> {
                    this.items.setValue(items);
                    // An empty result shows the Empty state; a failed load also shows Empty and
                    // sends the error event.
                    progressShown.setValue(items.isEmpty() ? ProgressState.Empty : ProgressState.Main);
                })
                .error((err) -> {
                    progressShown.setValue(ProgressState.Empty);
                    Event.set(showLoadErrorEvent, true);
                })
                .subscribe();
    }

    private void updateSelection(FilterBean result) {
        selection = result;
        Event.set(filterSelectedEvent, result);
    }

    private void updateActionShown(int count) {
        // Example: count 0 shows add and add-folder only; count 1 shows delete, cut, edit and
        // maybe duplicate; count 2 shows delete and cut.
        final boolean hasChecked = count > 0;
        this.actionDeleteShown.setValue(hasChecked);
        this.actionCutShown.setValue(hasChecked);
        // Back stays enabled while checks exist or when not at the root.
        this.goBackEnable.setValue(hasChecked || !state.filter.isNoFilter());
        this.actionAddShown.setValue(!hasChecked);
        this.actionAddFolderShown.setValue(!hasChecked);

        final boolean justHasOneChecked = 1 == count;
        this.actionEditShown.setValue(justHasOneChecked);
        this.actionDuplicateShown.setValue(justHasOneChecked && Boolean.FALSE.equals(getCheckedContainer().valueAt(0)));
    }

    private void updateActionPasteShown() {
        // Paste needs a clipboard, a folder other than the cut source and not itself clipped, and
        // no clipped ancestor; so folder A can't be pasted into A or into any folder below A.
        if (null != this.clipped
                && clippedParent != state.filter.seq
                && !this.clipped.containsKey(state.filter.seq)) {
            for (FilterBean item : tree) {
                if (this.clipped.containsKey(item.seq)) {
                    actionPasteShown.setValue(false);
                    return;
                }
            }
            actionPasteShown.setValue(true);
        } else {
            actionPasteShown.setValue(false);
        }
    }

    private void updatePriority(Task task) {
        final var list = items.getValue();
        // Before any list has loaded, nothing is saved and the given task runs at once.
        if (null == list) {
            if (task != null) task.subscribe();
            return;
        }

        // Example: priorities [0, 2, 1] give clones of the items at positions 1 and 2 with
        // priorities 1 and 2; the list's own beans stay unchanged.
        final var target = new ArrayList<FilterBean>();
        for (int i = 0; i < list.size(); i++) {
            FilterBean item = list.get(i);
            if (item.getPriority() != i) {
                item = item.clone();
                item.setPriority(i);
                target.add(item);
            }
        }
        if (target.size() > 0) {
            // Tells repos.updatePriority whether a task follows, and the task subscribes only
            // after the new order is stored.
            final var times = task != null;
            Async.launch(() -> {
                repos.updatePriority(target, !times);
                return true;
            }).then(flag -> {
                if (times) task.subscribe();
            }).once();
        } else {
            // Nothing to reorder, so the task runs at once.
            if (task != null) task.subscribe();
        }
    }

    private void moveFolder(FilterBean filter) {
        // The order of the folder being left is saved before its items are replaced.
        updatePriority(null);
        title.setValue(filter.getListName());
        // Set before updateActionPasteShown and loadFilters, which both read the current folder.
        state.filter = filter;
        // Every folder change reports no filter as the pick.
        updateSelection(FilterBean.noFilter());
        clearCheckedItem();
        updateActionPasteShown();
        loadFilters();
    }
}
