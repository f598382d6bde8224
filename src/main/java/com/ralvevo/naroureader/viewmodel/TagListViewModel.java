/*
 * Drives a folder-style tag browser. The constructor restores a TagListState and a stack of parent
 * folders, shows progress, and once DBS reports it is initialized, reads the favorite tag and
 * opens the current folder. Every navigation goes through moveFolder: it saves any reordered
 * priorities, resets the selection, checks and paste visibility, then starts loadTags, which
 * replaces any earlier load. Opening a folder pushes the current tag onto the stack, and back pops
 * it. Cut, paste, edit and delete act on the checked rows, and writes that follow a reorder are
 * chained behind the priority save by updatePriority.
 */
package com.ralvevo.naroureader.viewmodel;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.TagMstRepository;
import com.ralvevo.naroureader.domain.usecases.DeleteTagMasterUseCase;
import com.ralvevo.naroureader.domain.usecases.GetTagMastersUseCase;
import com.ralvevo.naroureader.domain.usecases.GetTagUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateTagParentUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.domain.usecases.async.Task;
import com.ralvevo.naroureader.enums.ProgressState;
import com.ralvevo.naroureader.interfaces.ItemCheckMixedIn;
import com.ralvevo.naroureader.settings.DBS;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagListViewModel extends BaseViewModel implements ItemCheckMixedIn {
  //region RecyclerView.ItemCheckMixedIn 宣言
  private final LongSparseArray checked = new LongSparseArray();

  @Override @NonNull public LongSparseArray getCheckedContainer() { return checked; }

  @NonNull private final MutableLiveData<Event<Integer>> notifyItemChangedEvent = new MutableLiveData<>();
  @NonNull @Override public MutableLiveData<Event<Integer>> getNotifyItemChangedEvent() { return notifyItemChangedEvent; }
  //endregion

  public final MutableLiveData<Event<TagMaster>> tagSelectedEvent = new MutableLiveData<>();
  public final MutableLiveData<Event<TagMaster>> showTagEditorEvent = new MutableLiveData<>();
  public final MutableLiveData<Event<long[]>> confirmDeleteEvent = new MutableLiveData<>();
  public final MutableLiveData<Event<Boolean>> showLoadErrorEvent = new MutableLiveData<>();
  /**
   * Seq of the favorite tag as kept in DBS; onActionSetFavoriteClick stores 0 here when the
   * favorite is cleared.
   */
  public final MutableLiveData<Long> favoriteSeq = new MutableLiveData<>();

  public final MutableLiveData<List<TagMaster>> items  = new MutableLiveData<>();
  public final MutableLiveData<ProgressState> progressShown  = new MutableLiveData<>();
  public final MutableLiveData<Boolean> goBackEnable = new MutableLiveData<>();
  public final MutableLiveData<String> title = new MediatorLiveData<>();
  public final MutableLiveData<String> subtitle = new MediatorLiveData<>();
  public final MutableLiveData<Boolean> actionAddShown = new MutableLiveData<>();
  public final MutableLiveData<Boolean> actionAddFolderShown = new MutableLiveData<>();
  public final MutableLiveData<Boolean> actionPasteShown = new MutableLiveData<>();
  public final MutableLiveData<Boolean> actionSetFavoriteShown = new MutableLiveData<>();
  public final MutableLiveData<Boolean> actionEditShown = new MutableLiveData<>();
  public final MutableLiveData<Boolean> actionCutShown = new MutableLiveData<>();
  public final MutableLiveData<Boolean> actionDeleteShown = new MutableLiveData<>();
  public final boolean isShowToolbar;
  private final TagListState state;
  /**
   * Stack of the folders above the current one, with the last element being where back returns. It
   * is held through getState under KEY_ITEMS, and initialTree supplies the first value.
   */
  private final List<TagMaster> tree;
  /**
   * Last plain tag tapped, or the no-tag placeholder after a folder change or after the selected
   * tag is deleted.
   */
  private TagMaster selection;
  /**
   * Checked rows captured by cut, or null when nothing is waiting to be pasted; nothing is written
   * until paste.
   */
  private LongSparseArray clipped;
  /**
   * Folder the clipped rows were cut from; paste stays hidden while that folder is open.
   */
  private long clippedParent;
  private final TagMstRepository repos = RepositoryModule.provideTagMst();
  /**
   * Starts as SubscriptionMock so loadTags can call cancel before any real load exists.
   */
  private @NonNull Subscription tagMasterTask = Async.SubscriptionMock;

  public TagListViewModel(SavedStateHandle savedState) {
    super(savedState);
    state = ensureStates(TagListState::new);
    isShowToolbar = state.showToolbar;
    tree = getState("KEY_ITEMS", this::initialTree);
    progressShown.setValue(ProgressState.Progress);
    // Loading waits for DBS, because favoriteTag and the folder load are read only inside this
    // callback.
    DBS.onInitialized(this, () -> {
      favoriteSeq.setValue(DBS.favoriteTag());
      moveFolder(state.tag);
    });
  }

  @Override public void onPause(@NonNull LifecycleOwner owner) {
    super.onPause(owner);
    // Persists the drag order when the screen pauses, with no follow-up task.
    updatePriority(null);
  }

  public void onBackPressed() {
    if (hasCheckedItem()) {
      clearCheckedItem();
      return;
    }
    // An empty stack means the browser is at the root, so the no-tag root is reopened and
    // reloaded.
    if (tree.isEmpty()) {
      moveFolder(TagMaster.noTag());
      return;
    }
    // Pops the parent pushed by onListItemClick and opens it.
    moveFolder(tree.remove(tree.size() - 1));
  }

  //region RecyclerView callbacks
  @Override public void onCheckedItemChanged(int index, int count) {
    updateActionShown(count);
  }
  //endregion

  //region RecyclerView.Adapter.clickListener / longClickListener callbacks
  public void onListItemClick(@NonNull TagMaster item, int adapterIndex) {
    // In check mode a tap toggles the row instead of opening or selecting it.
    if (hasCheckedItem()) {
      toggleItemCheck(item.seq, adapterIndex);
      return;
    }
    if (item.isParent) {
      // Pushed before moveFolder, because moveFolder overwrites state.tag with the folder being
      // opened.
      tree.add(state.tag);
      moveFolder(item);
      return;
    }
    updateSelection(item);
  }

  public void onListItemLongClick(@NonNull TagMaster item, int adapterIndex) {
    // In check mode a long click behaves like a tap, which toggles the row.
    if (hasCheckedItem()) {
      onListItemClick(item, adapterIndex);
      return;
    }
    toggleItemCheck(item.seq, adapterIndex);
  }
  //endregion

  public void onActionAddClick() {
    // Opens the editor on a new TagMaster under the current folder; the folder variant below
    // differs only in passing true.
    Event.set(showTagEditorEvent, new TagMaster(state.tag.seq, false));
  }

  public void onActionAddFolderClick() {
    Event.set(showTagEditorEvent, new TagMaster(state.tag.seq, true));
  }

  public void onActionPasteClick() {
    // The clipboard is emptied before the null check, so one cut can be pasted only once.
    final long[] ids = checkedItemIDs(clipped);
    clipped = null;
    updateActionPasteShown();
    if (ids == null) {
      return;
    }
    // Moves the cut tags under the current folder as a single fire-and-forget write.
    UpdateTagParentUseCase.with(state.tag.seq, ids).once();
  }

  public void onActionSetFavoriteClick() {
    // A value of -1 is treated as nothing checked; the checks are cleared either way.
    final long id = firstCheckedItemID();
    clearCheckedItem();
    if (-1L == id) {
      return;
    }
    // Picking the current favorite again clears it. For example, with favorite 5, picking 5 stores
    // 0 and picking 7 stores 7.
    final long seq = DBS.favoriteTag() == id? 0L: id;
    DBS.favoriteTag(seq);
    favoriteSeq.setValue(seq);
  }

  public void onActionEditClick() {
    final long id = firstCheckedItemID();
    clearCheckedItem();
    if (-1L == id) {
      return;
    }
    // The editor receives the tag reloaded by id, not the list row.
    GetTagUseCase
      .with(id)
      .on(this)
      .then(m -> Event.set(showTagEditorEvent, m))
      .once();
  }

  public void onActionCutClick() {
    clipped = clipChecked();
    clippedParent = state.tag.seq;
    clearCheckedItem();
    updateActionPasteShown();
  }

  public void onActionDeleteClick() {
    // Only asks for confirmation; the rows are removed in onDeleteConfirmed.
    long[] ids = checkedItemIDs();
    if (ids == null) {
      return;
    }
    clearCheckedItem();
    Event.set(confirmDeleteEvent, ids);
  }

  @MainThread
  public void onEditDialogPositiveClose(@NonNull String name, @NonNull TagMaster editingItem) {
    editingItem.name = name;
    // A seq of -1 inserts the tag, and any other seq only renames it. The write is handed to
    // updatePriority so it runs after a pending reorder is saved.
    updatePriority(
      -1L == editingItem.seq?
        Async.launch(() -> repos.put(editingItem)).toOneShotTask():
        Async.launch(() -> repos.updateName(editingItem.seq, editingItem.name)).toOneShotTask());
  }

  @MainThread
  public void onDeleteConfirmed(@NonNull long[] ids) {
    // 削除タスクは優先順位の更新後に実行される
    final Task updateTagsTask = DeleteTagMasterUseCase.with(ids).toOneShotTask();
    updatePriority(updateTagsTask);
    // Any delete drops the clipboard and hides paste.
    clipped = null;
    updateActionPasteShown();

    // The selection is reset only when its seq is among the deleted ids.
    if (selection == null || selection.isNoTag()) {
      return;
    }
    for (long id: ids) {
      if (id == selection.seq) {
        updateSelection(TagMaster.noTag());
        break;
      }
    }
  }

  public void swapItems(int from, int to) {
    // Reorders the shown list in place without calling setValue; the new order reaches storage
    // only through updatePriority.
    CommonUtil.swapItems(items.getValue(), from, to);
  }

  //region Implementations
  private List<TagMaster> initialTree() {
    // When starting inside a tag, the stack is seeded with the no-tag root so back can reach it;
    // at the root it starts empty.
    return state.tag.isNoTag()? new ArrayList<>(): new ArrayList<>(Collections.singletonList(TagMaster.noTag()));
  }

  private void loadTags() {
    // Cancels the previous load so only the latest folder's result reaches items.
    tagMasterTask.cancel();
    tagMasterTask =
      GetTagMastersUseCase
        .with(state.tag.seq, false)
        .on(this)
        .then(tm -> {
          items.setValue(new ArrayList<>(tm.values()));
          // A result with no tags shows the empty state rather than an empty list.
          progressShown.setValue(tm.size() > 0? ProgressState.Main: ProgressState.Empty);
        })
        .error(e -> {
          progressShown.setValue(ProgressState.Empty);
          Event.set(showLoadErrorEvent, Boolean.TRUE);
        })
        .subscribe();
  }

  @MainThread
  private void updateSelection(@NonNull TagMaster item) {
    selection = item;
    Event.set(tagSelectedEvent, selection);
    subtitle.setValue(selection.name);
  }

  @MainThread
  private void updateActionShown(int checkedCount) {
    boolean hasChecked = hasCheckedItem();
    actionAddShown.setValue(!hasChecked);
    actionAddFolderShown.setValue(!hasChecked);
    // Favorite needs exactly one checked row, while edit, cut and delete need at least one.
    actionSetFavoriteShown.setValue(1 == checkedCount);
    actionEditShown.setValue(hasChecked);
    actionCutShown.setValue(hasChecked);
    actionDeleteShown.setValue(hasChecked);
    // Back stays enabled while there are checks to clear or the current folder is not the root.
    goBackEnable.setValue(hasChecked || !state.tag.isNoTag());
  }

  @MainThread
  private void updateActionPasteShown() {
    // Paste is hidden with an empty clipboard, in the folder the rows came from, or when the open
    // folder was itself cut.
    if (clipped == null || clippedParent == state.tag.seq || clipped.containsKey(state.tag.seq)) {
      actionPasteShown.setValue(Boolean.FALSE);
      return;
    }

    // Also hidden when any ancestor on the stack was cut, which keeps a folder out of its own
    // descendants. For example, after cutting A and opening A then B, the stack holds A, so paste
    // is hidden.
    for (TagMaster item: tree) {
      if (clipped.containsKey(item.seq)) {
        actionPasteShown.setValue(Boolean.FALSE);
        return;
      }
    }

    actionPasteShown.setValue(Boolean.TRUE);
  }

  @MainThread
  private void updatePriority(@Nullable Task otherTask) {
    final List<TagMaster> list = items.getValue();
    // Nothing has loaded yet, so there is no order to save and the task runs at once.
    if (list == null) {
      if (otherTask != null) otherTask.subscribe();
      return;
    }

    final List<TagMaster> tags = new ArrayList<>(list.size());
    // Only rows whose stored priority differs from their index are written. For example,
    // priorities [0,2,1] produce writes for index 1 with 1 and index 2 with 2.
    for (int p = 0; p < list.size(); ++p) {
      TagMaster tag = list.get(p);
      if (tag.priority == p) {
        continue;
      }
      // The clone carries the new priority, so the rows shown in items are left unchanged.
      tag = tag.clone();
      tag.priority = p;
      tags.add(tag);
    }
    final boolean hasTask = otherTask != null;
    if (tags.size() > 0) {
      // The repository is told whether a follow-up task exists, and that task subscribes only
      // after the write returns.
      Async.launch(() -> { repos.updatePriority(tags, !hasTask); return true; })
        .then(ignore -> { if (hasTask) { otherTask.subscribe(); }})
        .once();
    } else if (hasTask) {
      otherTask.subscribe();
    }
  }

  @MainThread
  private void moveFolder(@NonNull TagMaster item) {
    // Saves the order of the folder being left before loadTags replaces items.
    updatePriority(null);
    title.setValue(item.name);
    // Set before updateActionPasteShown and loadTags, since both read state.tag.
    state.tag = item;
    updateSelection(TagMaster.noTag());
    clearCheckedItem();
    updateActionPasteShown();
    loadTags();
  }
  //endregion
}
