/*
 * Backs the favorite writer list. The constructor restores sort and search state plus the list,
 * progress and empty-message LiveData from the SavedStateHandle, then shows progress and starts
 * loading. loadWriterList cancels any previous subscription, queries GetFavoriteWriterListUseCase
 * with the chosen sort value and optional search text, and switches the view between list and
 * empty message. Selection is tracked in the checked map keyed by userID, and the loader is paused
 * while action mode is on. Note edits and deletes run through Async on the favorite writer
 * repository, and navigation requests are posted as Event LiveData.
 */
package com.ralvevo.naroureader.viewmodel;

import android.database.Cursor;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;
import com.ralvevo.naroureader.domain.repositories.FavoriteWriterRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.GetFavoriteWriterListUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.SearchCondition;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;

public class FavoriteWriterListViewModel extends BaseViewModel {

	private static final String TAG = "FavoriteListViewModel";

	private final FavoriteWriterRepository writerRepos = RepositoryModule.provideFavoriteWriter();

	public final MutableLiveData<Cursor> data = new MutableLiveData<>();
	public final MutableLiveData<Boolean> listShown;
	public final MutableLiveData<Boolean> progressShown;
	public final MutableLiveData<Integer> emptyMessage;
	public final MutableLiveData<Boolean> goBackEnable;
	/**
	 * Set by onParentActionModeStarted; while true and this screen's own action mode is off, item
	 * clicks do nothing.
	 */
	public boolean isParentActionModeStarted;
	/**
	 * Set and cleared only by onActionModeStarted and onActionModeDestroyed; it also gates
	 * isChecked.
	 */
	public boolean isActionModeStarted;
	public final MutableLiveData<Event<Boolean>> refreshOptionsMenuEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<Pair<Object, FavoriteWriter>>> showPopupEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<Integer>> showSortSelectorEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<String>> showWebViewEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<Pair<FavoriteWriter[], String>>> showEditNoteEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<FavoriteWriter[]>> showConfirmDeleteEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<String>> updateActionModeTitleEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> requestActionModeEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<Integer>> checkStateChangedEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<Pair<SearchCondition, String>>> moveToSearchEvent = new MutableLiveData<>();

	/**
	 * Selected writers keyed by userID, each a clone taken when checked; cleared when action mode
	 * ends.
	 */
	public final HashMap<String, FavoriteWriter> checked = new HashMap<>();
	private final StateHolder state;
	/**
	 * Starts as Async.SubscriptionMock, so cancel, pause and resume have an object to call before
	 * the first real load.
	 */
	private Subscription writerLoader = Async.SubscriptionMock;
	private String[] simpleSortOrder;

	public FavoriteWriterListViewModel(SavedStateHandle savedStateHandle) {
		super(savedStateHandle);

		// Restores the saved StateHolder or creates one whose orderBy comes from GS.
		state = this.ensureStates(StateHolder::new);

		listShown = savedStateHandle.getLiveData("KEY_LIST_SHOWN");
		progressShown = savedStateHandle.getLiveData("KEY_PROGRESS_SHOWN");
		emptyMessage = savedStateHandle.getLiveData("KEY_EMPTY_HINT_SHOWN");
		// Defaults to the restored searchViewShowing flag, so back handling matches a restored
		// search view.
		goBackEnable = savedStateHandle.getLiveData("KEY_GO_BACK_ENABLE", state.searchViewShowing);

		// Progress stays visible until the loader callback picks the list or an empty message.
		showProgress();
		loadWriterList();
	}

	public void onBackPressed() {
		if (state.searchViewShowing) {
			showSearchView(false);
		}
	}

	public void onQueryTextChange(String newText) {
		state.searchString = newText;
		loadWriterList();
	}

	public void onParentActionModeStarted(Boolean started) {
		this.isParentActionModeStarted = started;
	}

	public void onActionSortClick() {
		Event.set(showSortSelectorEvent, state.orderBy);
	}

	public void onActionSearchClick() {
		showSearchView(true);
	}

	public void onSearchViewCollapse() {
		showSearchView(false);
	}

	/**
	 * itemId indexes writer_sort_values and is persisted in GS before the list reloads.
	 */
	public void onSortItemClick(int itemId) {
		state.orderBy = itemId;
		GS.gs().setCurrentWriterFavoriteSortOrder(itemId);
		loadWriterList();
	}

	/**
	 * Pauses the loader during selection; onActionModeDestroyed resumes it. checkedStateChanged
	 * publishes the current count as the title.
	 */
	public void onActionModeStarted() {
		writerLoader.pause();
		isActionModeStarted = true;
		checkedStateChanged(-1);
	}

	/**
	 * The -1 event is posted before checked is cleared, then loading resumes.
	 */
	public void onActionModeDestroyed() {
		isActionModeStarted = false;
		Event.set(checkStateChangedEvent, -1);
		checked.clear();
		writerLoader.resume();
	}

	public void onActionShowWriterPage(FavoriteWriter data) {
		if (data == null) {
			return;
		}
		Event.set(showWebViewEvent, ListBean.getUserPageUrl(data.div, data.userID));
	}

	/**
	 * An explicit writer wins. With one checked writer, its note prefills the editor. With
	 * several, the note is null. With none, nothing is posted.
	 */
	public void onActionEdit(FavoriteWriter fw) {
		if (fw != null) {
			Event.set(showEditNoteEvent, new Pair<>(new FavoriteWriter[]{ fw }, fw.note));

		} else if (1 == checked.size()) {
			for (FavoriteWriter f : checked.values()) {
				Event.set(showEditNoteEvent, new Pair<>(new FavoriteWriter[]{ f }, f.note));
			}

		} else if (1 < checked.size()) {
			FavoriteWriter[] data = new FavoriteWriter[checked.size()];
			checked.values().toArray(data);
			Event.set(showEditNoteEvent, new Pair<>(data, null));
		}
	}

	/**
	 * A null argument deletes the whole selection; nothing is posted when the selection is also
	 * empty.
	 */
	public void onActionDelete(FavoriteWriter data) {
		if (data == null && checked.isEmpty()) {
			return;
		}
		Event.set(showConfirmDeleteEvent, checked(data));
	}

	/**
	 * Outside both action modes, a click opens a search for that writer's userID, sorted
	 * "ncodedesc", with the writer name passed alongside.
	 */
	public void onItemClick(int position, FavoriteWriter entry) {
		if (isActionModeStarted) {
			toggleItemChecked(entry);
			checkedStateChanged(position);

		} else if (!isParentActionModeStarted) {
			SearchCondition sc = new SearchCondition();
			sc.userIDs = Collections.singletonList(entry.userID);
			sc.apiType = ApiUtil.getApiType(entry.div);
			sc.sortOrder = "ncodedesc";
			Event.set(moveToSearchEvent, new Pair<>(sc, entry.writer));
		}
	}

	/**
	 * The writer is checked before action mode is requested, so the first title update shows a
	 * count of 1.
	 */
	public void onItemLongClick(int position, FavoriteWriter entry) {
		if (isActionModeStarted) {
			onItemClick(position, entry);
		} else {
			checked.put(entry.userID, entry.clone());
			Event.set(requestActionModeEvent, true);
		}
	}

	public void onOverflowClick(Object anchor, FavoriteWriter entry) {
		Event.set(showPopupEvent, new Pair<>(anchor, entry));
	}

	/**
	 * The note is set on the given objects and they are saved on the Async worker. From the edit
	 * flow these are the clones stored in checked.
	 */
	public void onNoteEdited(FavoriteWriter[] entry, String note) {
		Async.launch(() -> {
			for (FavoriteWriter fw : entry) {
				fw.note = note;
			}
			writerRepos.update(entry);
			return true;
		}).once();
	}

	public void onConfirmedDelete(FavoriteWriter[] data) {
		Async.launch(() -> {
			writerRepos.delete(data);
			return true;
		}).once();
	}

	/**
	 * Returns false outside action mode, even when checked still holds entries.
	 */
	public boolean isChecked(FavoriteWriter entry) {
		return isActionModeStarted && checked.containsKey(entry.userID);
	}

	public void toggleItemChecked(FavoriteWriter entry) {
		if (isChecked(entry)) {
			checked.remove(entry.userID);
		} else {
			setItemChecked(entry);
		}
	}

	public void setItemChecked(FavoriteWriter entry) {
		checked.put(entry.userID, entry.clone());
	}

	public boolean isSearchViewShowing() {
		return state.searchViewShowing;
	}

	public String searchString() {
		return state.searchString;
	}

	/**
	 * Reloads only when a non-empty search string exists, since toggling the view adds or drops
	 * that text from the query.
	 */
	private void showSearchView(boolean show) {
		state.searchViewShowing = show;
		Event.set(refreshOptionsMenuEvent, true);
		if (state.searchString != null && state.searchString.length() > 0) {
			loadWriterList();
		}
		goBackEnable.setValue(state.searchViewShowing);
	}

	/**
	 * For example, orderBy 1 selects the second writer_sort_values entry. The query is null while
	 * search is hidden. A cursor with rows shows the list, an empty cursor shows the empty
	 * message, and an error shows load_data_error.
	 */
	private void loadWriterList() {
		final String sort = getSimpleSortOrder(state.orderBy);
		final String query = state.searchViewShowing ? state.searchString : null;
		writerLoader.cancel();
		writerLoader = GetFavoriteWriterListUseCase.with(sort, query)
				.on(this)
				.then(cursor -> {
					data.setValue(cursor);
					if (cursor.getCount() > 0) {
						showList();
					} else {
						showEmptyView(R.string.writer_favorite_list_empty_message);
					}
				})
				.error(e -> showEmptyView(R.string.load_data_error))
				.subscribe();
	}

	private String[] simpleSortOrders() {
		if (simpleSortOrder == null) {
			simpleSortOrder = getContext().getResources().getStringArray(R.array.writer_sort_values);
		}
		return simpleSortOrder;
	}

	/**
	 * itemId must be a valid index into writer_sort_values, or the array access throws.
	 */
	private String getSimpleSortOrder(int itemId) {
		return simpleSortOrders()[itemId];
	}

	private FavoriteWriter[] checked(FavoriteWriter entry) {
		FavoriteWriter[] data;
		if (entry == null) {
			data = new FavoriteWriter[checked.size()];
			checked.values().toArray(data);
		} else {
			data = new FavoriteWriter[] { entry };
		}

		return data;
	}

	/**
	 * An empty selection posts false to ask the view to end action mode. The position and the
	 * checked count as text are always posted.
	 */
	public void checkedStateChanged(int position) {
		if (checked.isEmpty()) {
			Event.set(requestActionModeEvent, false);
		}
		Event.set(checkStateChangedEvent, position);
		Event.set(updateActionModeTitleEvent, String.valueOf(checked.size()));
	}

	private void showList() {
		listShown.setValue(true);
		progressShown.setValue(false);
		emptyMessage.setValue(null);
	}

	private void showProgress() {
		listShown.setValue(false);
		progressShown.setValue(true);
		emptyMessage.setValue(null);
	}

	private void showEmptyView(int messageId) {
		listShown.setValue(false);
		progressShown.setValue(false);
		emptyMessage.setValue(messageId);
	}


	/**
	 * Serializable state kept through ensureStates; orderBy is initialised from the saved GS
	 * favorite-writer sort order.
	 */
	private static class StateHolder implements Serializable {

		int orderBy = GS.gs().getCurrentWriterFavoriteSortOrder();
		String searchString;
		boolean searchViewShowing;
	}
}
