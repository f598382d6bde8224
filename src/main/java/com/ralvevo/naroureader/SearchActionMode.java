/*
 * Find-in-page action mode built on ReaderActionMode. startActionMode(String) stores the query.
 * onCreateActionMode then inflates the menu and a custom view, and either searches that query
 * through the delegate or focuses the empty field and opens the keyboard. Each edit replaces the
 * query and calls findAllAsync, and the previous/next buttons call findNext. The view fields exist
 * only while the mode runs, so updateMatchStatus does nothing outside it.
 */
package com.ralvevo.naroureader;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;

import com.ralvevo.naroureader.customviews.webview.MatchStatus;

/**
 * Find-in-page action mode: a query field, the match position and previous/next buttons. Typing
 * searches at once. Closing the mode hands the last query to findFinished.
 */
public class SearchActionMode extends ReaderActionMode {

    /**
     * Calls from the mode to the searched content; the two default hooks run after the custom view
     * is set and after findFinished.
     */
    public interface SearchActionDelegate {
        void findAllAsync(String query);

        void findNext(boolean forward);

        void findFinished(String query);

        default void onActionModeCreated() {}

        default void onActionModeDestroyed() {}
    }

    /**
     * The searched content; focus returns to it when the mode closes.
     */
    private final ViewGroup container;
    private final SearchActionDelegate delegate;
    /**
     * Kept after the mode closes, so findFinished receives the last text in the field.
     */
    private String query;
    private EditText searchText;
    private TextView matchStatus;

    public SearchActionMode(FragmentActivity activity, ViewGroup container, SearchActionDelegate delegate) {
        super(activity);
        this.container = container;
        this.delegate = delegate;
    }

    /**
     * A non-empty query is searched at once; otherwise the keyboard opens for input.
     */
    public void startActionMode(String query) {
        // Null becomes "" so the isEmpty test in onCreateActionMode can choose between searching
        // and opening the keyboard.
        this.query = null == query ? "" : query;
        startActionMode();
    }

    public void updateMatchStatus(MatchStatus status) {
        if (null == matchStatus) return;
        // A null status or one without a match clears the text.
        if (null == status || !status.hasMatch) {
            matchStatus.setText(null);
        } else {
            // Position is zero-based: position 2 of 5 shows "3/5", and a count of 0 shows "0/0".
            matchStatus.setText(0 == status.count ? "0/0" : (status.position + 1) + "/" + status.count);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The base call stores the mode and notifies the activity before the view is built.
        super.onCreateActionMode(mode, menu);
        mode.getMenuInflater().inflate(R.menu.search_action_mode, menu);
        View view = LayoutInflater.from(activity).inflate(R.layout.action_mode_search, null);
        searchText = view.findViewById(R.id.searchText);
        matchStatus = view.findViewById(R.id.matchStatus);
        // The text is set before the watcher is added, so the starting query does not fire
        // afterTextChanged; it is searched once at the end of this method.
        searchText.setText(query);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                query = s.toString();
                delegate.findAllAsync(query);
            }
        });
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search key is consumed; it just closes the keyboard, since
            // typing has already searched.
            if (EditorInfo.IME_ACTION_SEARCH != actionId) return false;
            hideKeyboard();
            return true;
        });
        mode.setCustomView(view);
        delegate.onActionModeCreated();
        if (query.isEmpty()) {
            searchText.requestFocus();
            getInputMethodManager().showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            delegate.findAllAsync(query);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu does not change after inflation, so there is nothing to refresh.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        if (R.id.action_find_prev == id) {
            delegate.findNext(false);
        } else if (R.id.action_find_next == id) {
            delegate.findNext(true);
        } else {
            // Items not handled here are reported as unhandled.
            return false;
        }
        hideKeyboard();
        return true;
    }

    /**
     * The base method runs first, so a finishActionMode call coming back from the delegate finds
     * the mode already closed.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        hideKeyboard();
        // Cleared so that match results arriving after the mode closes are ignored by
        // updateMatchStatus.
        searchText = null;
        matchStatus = null;
        // Focus leaves the dropped search field and returns to the searched content.
        container.requestFocus();
        delegate.findFinished(query);
        delegate.onActionModeDestroyed();
    }

    private void hideKeyboard() {
        // Uses the container's window token, which stays valid after searchText has been cleared.
        getInputMethodManager().hideSoftInputFromWindow(container.getWindowToken(), 0);
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
