/*
 * Runs a tag-picking dialog. It keeps a set of checked tag IDs, loads the tag master list into
 * items, and on positive close writes the checked IDs into the shared SelectTagState and emits
 * that state. The constructor picks the start path from the state. In single mode with no
 * originalIDs, it first fetches the novel's tags by nCode, seeds the check set and then loads the
 * masters. In single mode with originalIDs, it seeds from them directly. In multi mode it starts
 * empty. Load failures set progressShown to Empty and fire showLoadErrorEvent.
 */
package com.ralvevo.naroureader.viewmodel;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.domain.usecases.GetTagMastersUseCase;
import com.ralvevo.naroureader.domain.usecases.GetTagsOfNovelUseCase;
import com.ralvevo.naroureader.enums.ProgressState;
import com.ralvevo.naroureader.interfaces.ItemCheckMixedIn;
import com.ralvevo.naroureader.utils.Event;

import java.util.ArrayList;
import java.util.List;

public class SelectTagDialogViewModel extends BaseViewModel implements ItemCheckMixedIn {
    public final MutableLiveData<Event<SelectTagState>> positiveCloseEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> showLoadErrorEvent = new MutableLiveData<>();
    public final MutableLiveData<ProgressState> progressShown = new MutableLiveData<>();
    public final MutableLiveData<Boolean> radioAndRemoveShown = new MutableLiveData<>();
    public final MutableLiveData<List<TagMaster>> items = new MutableLiveData<>();
    /**
     * Used as a set of tag seq values. Only the keys matter and every value is null. The
     * ItemCheckMixedIn methods read and change it through getCheckedContainer.
     */
    private final LongSparseArray<Void> checked = new LongSparseArray<>();
    private final MutableLiveData<Event<Integer>> notifyItemChangedEvent = new MutableLiveData<>();
    //保存状態
    private final SelectTagState state;

    public final boolean andOrShown;
    public final String title;

    public SelectTagDialogViewModel(SavedStateHandle handle) {
        super(handle);
        state = (SelectTagState) ensureStates(SelectTagState::new);

        // Computed before any branch below assigns originalIDs, so it reflects only whether the
        // state arrived with them. The empty array set for multi mode does not turn it on.
        andOrShown = state.originalIDs != null;
        if (state.isSingle) {
            // If nCode is also null, loadCheckedTagList returns at once, so no list is loaded in
            // that case.
            if (state.originalIDs == null) loadCheckedTagList();
            else {
                initOriginalChecked();
                loadTagMst();
            }
        } else {
            // Multi mode begins with nothing pre-checked, as an empty array rather than null.
            state.originalIDs = new long[0];
            loadTagMst();
        }
        title = state.title;

        progressShown.setValue(ProgressState.Progress);
        radioAndRemoveShown.setValue(false);
    }

    //正常終了処理
    public void onPositiveClose() {
        state.resultIDs = checkedItemIDs();
        // A null result is replaced by an empty array, so the receiver of the close event always
        // gets a non-null resultIDs.
        if (state.resultIDs == null) state.resultIDs = new long[0];
        // Cleared only after the IDs have been copied into state.
        clearCheckedItem();
        // Emits the same state object, which now carries resultIDs together with the isAddMode and
        // isAnd choices from the radios.
        Event.set(positiveCloseEvent, state);
    }

    public void onRadioAddCheckedChanged(boolean newValue) {
        state.isAddMode = newValue;
    }
    public void onRadioAndCheckedChanged(boolean newValue) {
        state.isAnd = newValue;
    }
    public boolean isAddMode() { return state.isAddMode; }

    @Override
    public LongSparseArray<Void> getCheckedContainer() { return checked; }
    @Override
    public MutableLiveData<Event<Integer>> getNotifyItemChangedEvent() { return notifyItemChangedEvent; }
    public boolean isChecked(TagMaster t) {
        return isItemChecked(t.seq);
    }
    public void onListItemClick(TagMaster t, int pos) {
        toggleItemCheck(t.seq, pos);
    }

    @Override
    public boolean notifyAllWhenEmptyStateChanged() { return false; }

    private void loadTagMst() {
        GetTagMastersUseCase.with(0L, true)
                .on(this)
                .then(data -> {
                    // Items follow the iteration order of data.values().
                    items.setValue(new ArrayList<>(data.values()));
                    progressShown.setValue(data.isEmpty() ? ProgressState.Empty : ProgressState.Main);
                    // The radio and remove controls appear only in multi mode, and only after a
                    // successful load.
                    radioAndRemoveShown.setValue(!state.isSingle);

                })
                .error(error -> {
                    progressShown.setValue(ProgressState.Empty);
                    Event.set(showLoadErrorEvent, true);
                })
                .subscribe();
    }
    private void loadCheckedTagList() {
        if (state.nCode == null) return;
        GetTagsOfNovelUseCase.with(state.nCode).on(this)
                .then((data) -> {
                    // originalIDs must be set before initOriginalChecked, which iterates it. The
                    // masters are requested only after the check set is seeded, so the list shows
                    // the novel's tags checked.
                    state.originalIDs = data;
                    initOriginalChecked();
                    loadTagMst();
                })
                .error(error -> {
                    progressShown.setValue(ProgressState.Empty);
                    Event.set(showLoadErrorEvent, true);
                })
                .subscribe();
    }
    private void initOriginalChecked() {
        // Duplicate IDs collapse into one key. The array must be non-null here.
        for (long i : state.originalIDs) getCheckedContainer().put(i, null);
    }
}
