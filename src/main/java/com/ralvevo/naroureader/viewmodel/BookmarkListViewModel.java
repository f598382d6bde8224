/*
 * Drives a bookmark folder browser: it publishes the current folder's children, keeps the path of
 * folders above it, handles multi-select for edit, cut, paste and delete, and saves reordering
 * done by the user. The current folder lives in a BookmarkListState inside the saved state, and
 * the path is stored under "KEY_ITEMS". If the path is missing, the constructor first asks the
 * repository for it. Each change of folder goes through moveFolder, which saves the displayed
 * order and then reloads. Insert, update and delete are wrapped in one-shot tasks and passed to
 * updatePriority, which writes any pending order change before it starts the task.
 */
package com.ralvevo.naroureader.viewmodel;

import static com.ralvevo.naroureader.domain.usecases.async.Async.SubscriptionMock;
import static com.ralvevo.naroureader.domain.usecases.async.Async.launch;
import static com.ralvevo.naroureader.enums.ProgressState.Empty;
import static com.ralvevo.naroureader.enums.ProgressState.Main;
import static com.ralvevo.naroureader.enums.ProgressState.Progress;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.domain.repositories.BookmarkRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.GetBookmarksUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateBookmarkParentUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.domain.usecases.async.Task;
import com.ralvevo.naroureader.enums.ProgressState;
import com.ralvevo.naroureader.interfaces.ItemCheckMixedIn;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.val;

public class BookmarkListViewModel extends BaseViewModel
        implements ItemCheckMixedIn {
    public final MutableLiveData<Event<BookmarkBean>> showBookmarkEditorEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<BookmarkBean>> showFolderEditorEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<long[]>> confirmDeleteEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> showLoadErrorEvent = new MutableLiveData<>();
    public final MutableLiveData<List<BookmarkBean>> items = new MutableLiveData<>();
    public final MutableLiveData<ProgressState> progressShown = new MutableLiveData<>();
    public final MutableLiveData<Boolean> goBackEnable = new MutableLiveData<>();
    public final MutableLiveData<String> title = new MutableLiveData<>(null);
    public final MutableLiveData<Boolean> actionModeStarted = new MutableLiveData<>();
    public final MutableLiveData<String> actionModeTitle = new MutableLiveData<>();
    public final MutableLiveData<Boolean> actionEditShown = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> actionPasteShown = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> actionCutShown = new MutableLiveData<>(false);

    @Override
    public LongSparseArray getCheckedContainer() { return checked;}
    /**
     * The selection, keyed by bookmark seq, as passed in toggleItemCheck(item.seq, position).
     */
    private final LongSparseArray checked = new LongSparseArray();
    @Override
    public MutableLiveData<Event<Integer>> getNotifyItemChangedEvent() {
        return notifyItemChangedEvent;
    }
    private final MutableLiveData<Event<Integer>> notifyItemChangedEvent = new MutableLiveData<>();
    @Override
    public void onCheckedItemActivated() {
        actionModeStarted.setValue(true);
    }
    @Override
    public void onCheckedItemChanged(int before, int current) {
        actionModeTitle.setValue(String.valueOf(current));
        updateActionShown(current);
    }
    @Override
    public void onCheckedItemInactivated() {
        actionModeStarted.setValue(false);
    }

    private final BookmarkRepository repos = RepositoryModule.provideBookmark();
    /**
     * Starts as SubscriptionMock, so the field is never null when loadBookmark cancels it or
     * action mode pauses and resumes it.
     */
    private Subscription getBookmarksTask = SubscriptionMock;
    private final BookmarkListState state;
    /**
     * A stack of the folders above the current one. Entering a folder pushes the current one, and
     * going back pops it.
     */
    private List<BookmarkBean> tree;
    private long clippedParent;
    /**
     * Seqs of the cut items, with clippedParent holding the folder they came from. A null value
     * means there is nothing to paste.
     */
    private LongSparseArray clipped;

    public BookmarkListViewModel(@NonNull SavedStateHandle handle) {
        super(handle);
        // state is the object held by the handle, so later assignments to state.bookmark change
        // what the handle holds without another setState.
        state = ensureStates(BookmarkListState::new);
        tree = getState("KEY_ITEMS");
        if (null == tree) {
            launch(() -> repos.tree(state.bookmark.seq))
                    .then(beans -> {
                        // The array is copied into an ArrayList because Arrays.asList has a fixed
                        // size, and tree is pushed to and popped from.
                        setState("KEY_ITEMS",
                                tree = new ArrayList<>(Arrays.asList(beans)));
                        moveFolder(state.bookmark);
                    })
                    .error(e -> {
                        progressShown.setValue(Empty);
                        Event.set(showLoadErrorEvent, true);
                    })
                    .once();
        } else
            moveFolder(state.bookmark);
        // Set once the load has started; the load callbacks later switch it to Main or Empty.
        progressShown.setValue(Progress);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        super.onPause(owner);
        // Saves any drag reordering when the screen pauses.
        updatePriority(null);
    }

    public void onBackPressed() {
        if (hasCheckedItem()) {
            clearCheckedItem();
            return;
        }
        // Example: starting at noBookmark and opening A leaves tree [noBookmark]. The first back
        // pops it and returns to noBookmark. Once tree is empty, back reloads noBookmark again.
        if (tree.isEmpty()) {
            moveFolder(BookmarkBean.noBookmark());
            return;
        }
        moveFolder(tree.remove(tree.size() - 1));
    }

    public void swapItems(int from, int to) {
        // Reorders the shown list in place without posting a new value. The new positions reach
        // the repository only through updatePriority.
        CommonUtil.swapItems(items.getValue(), from, to);
    }

    public void onListItemClick(BookmarkBean item, final int position){
        if (hasCheckedItem())
            toggleItemCheck(item.seq, position);
        else {
            // Entering a folder pushes the current one first, so back can return to it. A bookmark
            // opens the editor with a clone, so the listed bean is untouched until a save.
            if (item.isParent) {
                tree.add(state.bookmark);
                moveFolder(item);
            }
            else
                Event.set(showBookmarkEditorEvent, item.clone());
        }
    }

    public void onListItemLongClick(BookmarkBean item, final int position){
        // A long click starts selection when nothing is checked. Otherwise it acts like a normal
        // click and toggles the item.
        if (!hasCheckedItem()) {
            toggleItemCheck(item.seq, position);
            actionModeStarted.setValue(true);
        } else
            onListItemClick(item, position);
    }

    public void onBookmarkEditDialogPositiveClose(BookmarkBean bean) {
        val getTask = launch(() -> {
                    repos.update(bean.seq, bean.name, bean.url, bean.isDirectImport);
                    return true;
                }).toOneShotTask();
        updatePriority(getTask);
    }

    public void onEditDialogPositiveClose(String name, BookmarkBean data) {
        data.name = name;
        // seq -1 marks a new folder, as set by onActionAddFolderClick, so it is inserted. Any
        // other seq is an update.
        val getTask = (-1 == data.seq)
                ? launch(() -> repos.insert(data)).toOneShotTask()
                : launch(() -> {
                    repos.update(data.seq, data.name, data.url, data.isDirectImport);
                    return true;
                }).toOneShotTask();
        updatePriority(getTask);
    }

    public void onDeleteConfirmed(long[] ids){
        val getTask = launch(() -> {
            repos.delete(ids);
            return true;
        }).toOneShotTask();
        updatePriority(getTask);
        // The clipboard is dropped because the deleted items may have been among the cut ones.
        clipped = null;
        updateActionPasteShown();
    }

    public void onStartActionModeSucceeded() {
        Event.set(notifyItemChangedEvent, -1);
        actionModeTitle.setValue(String.valueOf(checkedItemCount()));
    }

    public void onStartActionModeFailed() {
        clearCheckedItem();
        actionModeStarted.setValue(false);
    }

    public void onActionModeCreated() {
        // Loading stays paused while action mode is open and resumes when it ends.
        getBookmarksTask.pause();
    }

    public void onActionModeDestroyed(boolean changingConfigurations) {
        // On a configuration change the selection is kept and loading stays paused.
        if (changingConfigurations) return;
        clearCheckedItem();
        getBookmarksTask.resume();
    }

    public void onActionAddFolderClick() {
        BookmarkBean bean = new BookmarkBean();
        bean.seq = -1;
        bean.parentSeq = state.bookmark.seq;
        bean.isParent = true;
        Event.set(showFolderEditorEvent, bean);
    }

    public void onActionPasteClick() {
        val ids = checkedItemIDs(clipped);
        // The clipboard is cleared before the null check, so a paste can be done only once; ids is
        // null when nothing is clipped.
        clipped = null;
        updateActionPasteShown();
        if (null == ids)
            return;
        // Gives the clipped items the current folder as their new parent.
        UpdateBookmarkParentUseCase.with(state.bookmark.seq, ids).once();
    }

    public void onActionEditClick() {
        long id = firstCheckedItemID();
        // -1 means nothing is checked.
        if (-1 == id)
            return;
        // Reads a fresh bean from the repository; a null result ends the edit without opening an
        // editor.
        launch(() ->
                repos.get(id))
                .on(this)
                .then(bean -> {
                    if (null == bean) return;
                    if (bean.isParent)
                        Event.set(showFolderEditorEvent, bean);
                    else
                        Event.set(showBookmarkEditorEvent, bean);
                })
                .once();
    }

    public void onActionDeleteClick() {
        val ids = checkedItemIDs();
        if (null == ids)
            return;
        Event.set(confirmDeleteEvent, ids);
    }

    public void onActionCutClick() {
        // clippedParent records the source folder so that paste can be hidden there.
        clipped = clipChecked();
        clippedParent = state.bookmark.seq;
        clearCheckedItem();
        updateActionPasteShown();
    }

    private void loadBookmark() {
        // The previous subscription is cancelled, so only the current folder's results update
        // items.
        getBookmarksTask.cancel();
        getBookmarksTask = GetBookmarksUseCase.with(state.bookmark.seq)
                .on(this)
                .then(items -> {
                    this.items.setValue(items);
                    progressShown.setValue(items.isEmpty() ? Empty : Main);
                })
                .error(e -> {
                    progressShown.setValue(Empty);
                    Event.set(showLoadErrorEvent, true);
                })
                .subscribe();
    }

    private void updateActionShown(int current) {
        val isSomethingChecked = current > 0;
        // Edit needs exactly one checked item, and cut needs at least one. Back stays enabled
        // while a selection exists, because back clears it, and also when not at noBookmark.
        actionEditShown.setValue(1 == current);
        actionCutShown.setValue(isSomethingChecked);
        goBackEnable.setValue(isSomethingChecked || !state.bookmark.isNoBookmark());
    }

    private void updateActionPasteShown() {
        if (null != clipped) {
            // Paste is hidden in the source folder and inside any clipped folder. Example: clipped
            // {5}, tree [noBookmark, 5], current 8; 5 is found in tree, so paste is hidden.
            if (clippedParent == state.bookmark.seq) {
                actionPasteShown.setValue(false);
                return;
            }
            if (clipped.containsKey(state.bookmark.seq)) {
                actionPasteShown.setValue(false);
                return;
            }
            // A folder cannot be pasted into one of its own descendants
            for (BookmarkBean b: tree) {
                if (clipped.containsKey(b.seq)) {
                    actionPasteShown.setValue(false);
                    return;
                }
            }
            actionPasteShown.setValue(true);
            return;
        }
        actionPasteShown.setValue(false);
    }

    // Saves the current display order, then runs the given task if any
    private void updatePriority(Task getTask) {
        // Before the first load, nothing is saved and getTask runs at once.
        List<BookmarkBean> list = items.getValue();
        if (null == list) {
            if (null != getTask) getTask.subscribe();
            return;
        }
        val size = list.size();
        val newList = new ArrayList<BookmarkBean>(size);
        // Only items whose stored priority differs from their position are saved. Example:
        // priorities [0,2,1] produce clones for positions 1 and 2 with priorities 1 and 2. The
        // displayed beans stay unchanged.
        for (int i = 0; i < size; ++i) {
            BookmarkBean b = list.get(i);
            if (b.priority != i) {
                val newItem = b.clone();
                newItem.priority = i;
                newList.add(newItem);
            }
        }
        val doGetTaskNow = null != getTask;
        if (newList.size() > 0) {
            launch(() -> {
                repos.updatePriority(newList, !doGetTaskNow);
                return true;
            }).then(b -> {if (doGetTaskNow) getTask.subscribe();}).once();
        }
        else
            if (doGetTaskNow) getTask.subscribe();
    }

    private void moveFolder(@NonNull BookmarkBean bookmark) {
        // The order of the folder being left is saved before its items are replaced.
        updatePriority(null);
        title.setValue(bookmark.name);
        // Assigned before updateActionPasteShown and loadBookmark, because both read
        // state.bookmark.seq.
        state.bookmark = bookmark;
        clearCheckedItem();
        updateActionPasteShown();
        loadBookmark();
    }
}
