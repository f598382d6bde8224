/*
 * Lists novels that do not yet have the selected tag and adds that tag to the checked ones.
 * Selecting a real tag rebuilds a FilterManager with a NotTag condition on its seq, and loadNovels
 * passes it together with the query text kept in saved state under KEY_QUERY. Each query change or
 * selection cancels the running query and publishes a fresh Cursor. Checked novel ids are kept as
 * a set in a LongSparseArray, and every change toggles the add action.
 */
package com.ralvevo.naroureader.viewmodel;

import android.database.Cursor;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.domain.usecases.GetNovelsUseCase;
import com.ralvevo.naroureader.domain.usecases.PutTagsOfNovelsUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.ProgressState;
import com.ralvevo.naroureader.filters.FilterType;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.FilterManager;

import java.util.ArrayList;

public class TagSearchViewModel extends BaseViewModel {
  public final MutableLiveData<Event<Integer>> notifyItemChangedEvent = new MutableLiveData<>();
  public final MutableLiveData<String> title = new MutableLiveData<>();
  public final MutableLiveData<Boolean> shown = new MutableLiveData<>(Boolean.FALSE);
  /**
   * Starts at Progress, so a spinner shows until the first load finishes.
   */
  public final MutableLiveData<ProgressState> progressShown = new MutableLiveData<>(ProgressState.Progress);
  public final MutableLiveData<Cursor> items = new MutableLiveData<>();
  public final MutableLiveData<Boolean> actionAddShown = new MutableLiveData<>();
  public final boolean isShowToolbar;
  private final TagListState state;
  /**
   * Keys are novel ids; the values are always null.
   */
  private final LongSparseArray<Object> checkedItems = new LongSparseArray<>();
  private @NonNull Subscription getNovelsTask = Async.SubscriptionMock;
  /**
   * Null until a real tag is first selected. Choosing the no-tag placeholder later keeps the
   * previous manager.
   */
  private @Nullable FilterManager filterManager;

  public TagSearchViewModel(SavedStateHandle savedState) {
    super(savedState);
    state = ensureStates(TagListState::new);
    isShowToolbar = state.showToolbar;
    shown.setValue(Boolean.FALSE);
    updateActionShown();
  }

  public String query() {
    return getState("KEY_QUERY");
  }

  public void query(String value) {
    setState("KEY_QUERY", value);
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
    // The placeholder hides the panel and still reloads, using whatever filterManager already
    // exists.
    if (item.isNoTag()) {
      shown.setValue(Boolean.FALSE);
      title.setValue(null);
    } else {
      shown.setValue(Boolean.TRUE);
      title.setValue(item.name);
      // Built before loadNovels so the query uses the new tag's condition.
      createFilterManager();
    }
    loadNovels();
  }

  @MainThread
  private void loadNovels() {
    TagMaster tag = state.tag;
    getNovelsTask.cancel();
    if (tag == null) {
      items.setValue(null);
      return;
    }
    progressShown.setValue(ProgressState.Progress);
    getNovelsTask =
      GetNovelsUseCase.with(filterManager, 0L, null, query(), false)
        .on(this)
        .then(cursor -> {
          items.setValue(cursor);
          progressShown.setValue(cursor.getCount() > 0? ProgressState.Main: ProgressState.Empty);
        })
        .subscribe();
  }

  public void onActionAdd() {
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
    PutTagsOfNovelsUseCase
      .with(ids, new long[]{state.tag.seq})
      .once();
  }

  public void onQueryTextChange(String s) {
    // Each text change stores the query and reloads, cancelling the query still in flight.
    query(s);
    loadNovels();
  }

  @MainThread
  private void createFilterManager() {
    TagMaster tag = state.tag;
    if (tag == null) {
      return;
    }
    // Built again on each call, so the condition follows the selected tag.
    filterManager = new FilterManager(new FilterBean());
    ArrayList<FilterSubBean> sub = new ArrayList<>();
    FilterSubBean fsb = new FilterSubBean();
    // The condition is the seq as decimal text, so seq 12 becomes "12".
    fsb.setCondition(String.valueOf(tag.seq));
    sub.add(fsb);
    filterManager.put(FilterType.NotTag.value(), sub);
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
    // Posts -1 instead of a row index after all checks are dropped.
    Event.set(notifyItemChangedEvent, -1);
  }

  private void updateActionShown() {
    boolean v = !checkedItems.isEmpty();
    actionAddShown.setValue(v);
  }
}
