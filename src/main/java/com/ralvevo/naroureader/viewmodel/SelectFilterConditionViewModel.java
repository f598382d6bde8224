/*
 * Builds the option list for a filter condition picker as a three-column cursor (entry, value,
 * subKey) and publishes it along with a progress state. The filter type in the saved state selects
 * the source. Writers load asynchronously with the current query, while genres and sorts come from
 * static tables and string resources. Each source leaves out items already in state.items. Every
 * change to the saved query rebuilds the list, and each new cursor replaces the old one. Closing
 * with OK stores the result in the state and emits it.
 */
package com.ralvevo.naroureader.viewmodel;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.SparseArray;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.ConditionItem;
import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.domain.usecases.GetWritersUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.ProgressState;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.SqlUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectFilterConditionViewModel extends BaseViewModel {
    private static final String[] COLUMNS = { "entry", "value", "subKey" };

    public final MutableLiveData<Event<SelectFilterConditionState>> positiveCloseEvent = new MutableLiveData<>();
    public final MutableLiveData<Cursor> items = new MutableLiveData<>();
    public final MutableLiveData<ProgressState> progressShown = new MutableLiveData<>();
    public final MutableLiveData<String> query;

    private final SelectFilterConditionState state;

    public final int title;
    public final boolean isSearchable, isShowOkButton;

    private Subscription getWritersTask = Async.SubscriptionMock;

    public SelectFilterConditionViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);

        // filterType must be set in the restored state, since its text() is read right here for
        // the title.
        state = ensureStates(SelectFilterConditionState::new);

        title = state.filterType.text();
        isSearchable = state.isSearchable;
        isShowOkButton = state.isShowOkButton;

        query = savedStateHandle.getLiveData("KEY_QUERY");
        // Rebuilds on every query change, including for genre and sort lists, which do not use the
        // query.
        query.observe(this, query -> createCondition());
        createCondition();
    }

    public void onQueryTextChange(String query) {
        this.query.setValue(query);
    }

    private void createCondition() {
        progressShown.setValue(ProgressState.Progress);
        switch (state.filterType) {
            case Writer:
            case NotWriter: loadWriter(); break;
            case Genre:
            case NotGenre: createGenreCondition(); break;
            case Sort: createSortCondition(); break;
        }
    }

    /**
     * The new cursor is published before the old one is closed, so observers switch away from it
     * first; only a MatrixCursor is closed here.
     */
    private void setCondition(Cursor condition) {
        Cursor current = items.getValue();
        items.setValue(condition);
        progressShown.setValue(ProgressState.Main);
        // 古いCursorを破棄する
        if (current instanceof MatrixCursor) {
            SqlUtility.close(current);
        }
    }

    /** 作者名で絞り込み */
    private void loadWriter() {
        // Cancelling the earlier load keeps results for an outdated query from overwriting the
        // latest list.
        getWritersTask.cancel();
        getWritersTask = GetWritersUseCase.with(query.getValue(), state.items)
                .on(this)
                .then(this::setCondition)
                .error(throwable -> {
                    progressShown.setValue(ProgressState.Empty);
                })
                .subscribe();
    }

    /** ジャンルで絞り込み */
    private void createGenreCondition() {
        SparseArray<String> normalGenres = ApiUtil.Genre.NormalGenre.clone();
        SparseArray<String> nocGenres = ApiUtil.Genre.NocGenre.clone();
        for (ConditionItem item: state.items) {
            // subKey "0" removes the value from the normal table; any other subKey removes it from
            // the second table. Values are parsed as integers.
            if ("0".equals(item.subKey)) {
                normalGenres.delete(Integer.parseInt(item.value));
            }
            else {
                nocGenres.delete(Integer.parseInt(item.value));
            }
        }
        MatrixCursor genreCursor = new MatrixCursor(COLUMNS, normalGenres.size() + nocGenres.size());
        for (int i = 0, cnt = normalGenres.size(); i < cnt; i++) {
            int value = normalGenres.keyAt(i);
            // Key 0 is skipped in both tables.
            if (0 == value) { continue; }
            String genre = normalGenres.valueAt(i);
            genreCursor.addRow(conditionCursorRow(genre, String.valueOf(value), "0"));
        }
        for (int i = 0, cnt = nocGenres.size(); i < cnt; i++) {
            int value = nocGenres.keyAt(i);
            if (0 == value) { continue; }
            // The row's subKey depends on the genre key: key 1 gives "1", key 4 gives "3", and any
            // other key gives "2".
            String key = "2";
            if (1 == value) { key = "1"; }
            else if (4 == value) { key = "3"; }
            String genre = nocGenres.valueAt(i);
            genreCursor.addRow(conditionCursorRow(genre, String.valueOf(value), key));
        }
        setCondition(genreCursor);
    }

    /** ソートで絞り込み */
    private void createSortCondition() {
        // Chosen values are collected so they can be excluded. The two resource arrays are read in
        // parallel, label at i with value at i, so they must share order, and the value array must
        // be at least as long as the label array.
        Set<String> sorts = new HashSet<>();
        for (ConditionItem item: state.items) {
            sorts.add(item.value);
        }
        Context context = this.getContext();
        final String[] sortValue = context.getResources().getStringArray(R.array.sort);
        final String[] sortArray = context.getResources().getStringArray(R.array.sort_values);
        List<Object[]> sortRows = new ArrayList<>(sortValue.length);
        for (int i = 0; i < sortValue.length; i++) {
            if (sorts.contains(sortArray[i])) { continue; }
            sortRows.add(conditionCursorRow(sortValue[i], sortArray[i], null));
        }
        MatrixCursor sortCursor = new MatrixCursor(COLUMNS, sortRows.size());
        for (Object[] sortRow: sortRows) {
            sortCursor.addRow(sortRow);
        }
        setCondition(sortCursor);
    }

    /**
     * The same state object is reused, so the event carries the original inputs together with the
     * result.
     */
    public void onPositiveClose(FilterSubBean result) {
        state.result = result;
        Event.set(positiveCloseEvent, state);
    }

    private Object[] conditionCursorRow(String entry, String value, String key) {
        return new Object[] {entry, value, key};
    }
}
