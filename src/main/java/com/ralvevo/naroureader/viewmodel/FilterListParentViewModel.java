/*
 * Holds the filter picked in a filter list for a parent screen, keeping it in the saved state
 * handle and sending a one-shot event when the pick is a filter rather than a folder.
 */
package com.ralvevo.naroureader.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.utils.Event;

public class FilterListParentViewModel extends BaseViewModel {
    public final MutableLiveData<Event<FilterBean>> filterSelectedEvent = new MutableLiveData<>();

    public final MutableLiveData<FilterBean> selection;

    public FilterListParentViewModel(SavedStateHandle states) {
        super(states);
        final var state = (FilterListState) ensureStates(FilterListState::new);
        // The saved state's filter is only the first value; once a selection is stored under this
        // key, the stored one wins.
        selection = states.getLiveData("KEY_ITEM", state.filter);
    }

    public void onSetSelection(FilterBean item) {
        selection.setValue(item);
        // Folders only move the selection; only leaf filters are reported as chosen.
        if (!item.isParent)
            Event.set(filterSelectedEvent, item);
    }
}
