/*
 * Shows the novels that carry one tag and removes that tag from the checked novels. onSetSelection
 * receives the chosen tag, resets the checks, updates the title and visibility, and calls
 * loadNovels, which cancels any earlier query and publishes a Cursor. Checked novel ids sit in a
 * LongSparseArray used as a set, and every change refreshes the delete action. clearChecked posts
 * -1 in notifyItemChangedEvent instead of a row index.
 */
package com.ralvevo.naroureader.viewmodel;

import android.database.Cursor;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.domain.usecases.DeleteTagsOfNovelsUseCase;
import com.ralvevo.naroureader.domain.usecases.GetNovelsUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.ProgressState;
import com.ralvevo.naroureader.utils.Event;

public class TagNovelsViewModel extends BaseViewModel {
  public final MutableLiveData<Event<Integer>> notifyItemChangedEvent = new MutableLiveData<>();
  public final MutableLiveData<String> title = new MutableLiveData<>();
  public final MutableLiveData<Boolean> shown = new MutableLiveData<>(Boolean.FALSE);
  public final MutableLiveData<Cursor> items = new MutableLiveData<>();
  public final MutableLiveData<ProgressState> progressShown = new MutableLiveData<>();
  public final MutableLiveData<Boolean> actionDeleteShown = new MutableLiveData<>();
  public final boolean isShowToolbar;
  private final TagListState state;
  /**
   * Keys are novel ids from ListBean.getId; the values are always null.
   */
  private final LongSparseArray<Object> checkedItems = new LongSparseArray<>();
  /**
   * Starts as SubscriptionMock so the first loadNovels can cancel it.
   */
  private Subscription getNovelsTask = Async.SubscriptionMock;


  public TagNovelsViewModel(SavedStateHandle savedState) {
    super(savedState);
    state = ensureStates(TagListState::new);
    isShowToolbar = state.showToolbar;
    shown.setValue(Boolean.FALSE);
    updateActionShown();
  }

  public boolean isChecked(@NonNull ListBean item) {
    return checkedItems.containsKey(item.getId());
  }

  public void onListItemClick(@NonNull ListBean item, int index) {
    toggleItemCheck(item.getId());
    Event.set(notifyItemChangedEvent, index);
  }

  @MainThread
  public void onSetSelection(@NonNull TagMaster item) {
    // Reselecting the same seq keeps the checks and skips the reload.
    if (state.tag.seq == item.seq) {
      return;
    }
    clearChecked();
    this.state.tag = item;
    // The no-tag placeholder hides the panel and clears the title, but the novels are still
    // reloaded for its seq.
    if (item.isNoTag()) {
      this.title.setValue(null);
      this.shown.setValue(Boolean.FALSE);
    } else {
      this.shown.setValue(Boolean.TRUE);
      this.title.setValue(item.name);
    }
    loadNovels();
  }

  public void onActionDelete() {
    int size = checkedItems.size();
    if (size == 0) {
      return;
    }
    // The ids are copied out before clearChecked empties the array.
    long[] ids = new long[size];
    for (int i = 0; i < size; ++i) {
      ids[i] = checkedItems.keyAt(i);
    }
    clearChecked();
    if (state.tag == null) {
      return;
    }
    DeleteTagsOfNovelsUseCase
      .with(ids, new long[]{state.tag.seq})
      .once();
  }

  @MainThread
  private void loadNovels() {
    TagMaster tag = state.tag;
    getNovelsTask.cancel();
    // With no tag, the cursor is cleared and no query runs.
    if (tag == null) {
      items.setValue(null);
      return;
    }
    progressShown.setValue(ProgressState.Progress);
    getNovelsTask =
      GetNovelsUseCase.with(null, tag.seq, null, null, false)
        .on(this)
        .then(cursor -> {
          items.setValue(cursor);
          progressShown.setValue(cursor.getCount() > 0? ProgressState.Main: ProgressState.Empty);
        })
        .subscribe();
  }

  private void toggleItemCheck(long itemId) {
    if (checkedItems.containsKey(itemId)) {
      checkedItems.remove(itemId);
    } else {
      checkedItems.put(itemId, null);
    }
    updateActionShown();
  }

  private void clearChecked() {
    checkedItems.clear();
    updateActionShown();
    Event.set(notifyItemChangedEvent, -1);
  }

  private void updateActionShown() {
    boolean v = !checkedItems.isEmpty();
    actionDeleteShown.setValue(v);
  }
}
