/*
 * Holds the tag selected in a tag list and kept in the SavedStateHandle under "KEY_ITEM", with the
 * initial value taken from TagListState.tag. Selecting a non-parent tag also fires a one-shot
 * event.
 */
package com.ralvevo.naroureader.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.utils.Event;

public class TagListParentViewModel extends BaseViewModel {
    public final MutableLiveData<TagMaster> selection;
    public final MutableLiveData<Event<TagMaster>> tagSelectedEvent = new MutableLiveData<>();

    public TagListParentViewModel(SavedStateHandle handle) {
        super(handle);
        TagListState state = (TagListState) ensureStates(TagListState::new);
        // The state's tag is used only when the handle has no saved value for the key.
        selection = handle.getLiveData("KEY_ITEM", state.tag);
    }

    public void onSetSelection(TagMaster t) {
        selection.setValue(t);
        // A parent tag only updates selection, while a leaf also fires tagSelectedEvent. t must be
        // non-null.
        if (!t.isParent) Event.set(tagSelectedEvent, t);
    }
}
