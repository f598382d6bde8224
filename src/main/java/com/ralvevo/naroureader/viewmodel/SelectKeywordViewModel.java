/*
 * Runs a keyword picker. Keywords matching a saved query load asynchronously into a cursor, while
 * the chosen keywords live in an ordered set shown as space-joined inputText. The typed text in
 * _inputText is parsed back into that set before every check change and on OK, so manual edits
 * win. On OK the set is copied into state.results and the state is emitted.
 */
package com.ralvevo.naroureader.viewmodel;

import android.database.Cursor;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.domain.usecases.GetKeywordsUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.ProgressState;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.StringUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class SelectKeywordViewModel extends BaseViewModel {
    public final MutableLiveData<Event<SelectKeywordState>> positiveCloseEvent = new MutableLiveData<>();
    public final MutableLiveData<Cursor> items = new MutableLiveData<>();
    public final MutableLiveData<ProgressState> progressShown = new MutableLiveData<>();
    /**
     * inputText is written from the set by this view model; _inputText receives the user's edits
     * through onInputTextChanged.
     */
    public final MutableLiveData<String> _inputText = new MutableLiveData<>(), inputText = new MutableLiveData<>();
    public final MutableLiveData<String> query;
    public final String title;

    private final SelectKeywordState state;
    private final LinkedHashSet<String> checked;

    private Subscription getKeywordsTask = Async.SubscriptionMock;

    public SelectKeywordViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);

        state = ensureStates(SelectKeywordState::new);
        title = state.title;

        query = savedStateHandle.getLiveData("KEY_QUERY");

        // Every query change cancels and reruns the keyword load.
        query.observe(this, this::loadKeywords);

        progressShown.setValue(ProgressState.Progress);

        LinkedHashSet<String> checked = getState("KEY_CHECKED");
        // Restores a set saved under KEY_CHECKED; otherwise it starts from the original keywords
        // in their given order.
        this.checked = null == checked ? new LinkedHashSet<>(Arrays.asList(state.originals)) : checked;

        updateInputText();
        loadKeywords(query.getValue());
    }

    private void updateInputText() {
        inputText.setValue(StringUtil.join(" ", checked));
    }

    public void onPositiveButtonClick() {
        // The set is rebuilt from the typed text so the results match what the user sees, in typed
        // order.
        removeRedundant(_inputText.getValue(), checked);

        state.results = new String[checked.size()];
        checked.toArray(state.results);
        Event.set(positiveCloseEvent, state);
    }

    public void onItemChecked(String keyword, boolean checked) {
        // Rebuilds from the typed text first, then applies the toggle. For example, text "a b"
        // followed by checking "c" gives "a b c".
        removeRedundant(_inputText.getValue(), this.checked);
        if (checked) {
            this.checked.add(keyword);
        }
        else {
            this.checked.remove(keyword);
        }
        this.updateInputText();
    }

    public void onRadioAndCheckedChanged(boolean checked) {
        state.isAnd = checked;
    }

    public void setFilterQuery(String text) {
        query.setValue(text);
    }

    public boolean containsKeyword(String keyword) {
        return checked.contains(keyword);
    }

    /**
     * Replaces the set with the space-separated words of the text and drops empty pieces left by
     * repeated spaces; null text empties the set.
     */
    private void removeRedundant(String inputText, LinkedHashSet<String> checked) {
        if (null == inputText) {
            checked.clear();
            return;
        }
        checked.clear();
        for (String item: inputText.split(" ")) {
            if (null == item || 0 == item.length()) { continue; }
            checked.add(item);
        }
    }

    private void loadKeywords(String query) {
        // Cancelling the earlier load keeps a slower result for an old query from replacing the
        // newer cursor.
        getKeywordsTask.cancel();
        getKeywordsTask = GetKeywordsUseCase.with(query)
                .on(this)
                .then(cursor -> {
                    items.setValue(cursor);
                    progressShown.setValue(ProgressState.Main);
                })
                .error(throwable -> {
                    progressShown.setValue(ProgressState.Empty);
                })
                .subscribe();
    }

    public void onInputTextChanged(String text) {
        _inputText.setValue(text);
    }
}
