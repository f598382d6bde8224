/*
 * Backs a screen listing excluded entries whose kind (Novel, UserID or All) comes from the
 * KEY_MODE argument. The constructor uses that kind to pick sort, hint and title resources. It
 * restores the list, progress and empty-message LiveData from the SavedStateHandle, shows progress
 * and starts the first load. Every load goes through loadWriterList, which cancels the previous
 * subscription and publishes the new cursor plus a list, empty or error view. Selection lives in
 * the checked map, and the loader is paused while action mode is on. User actions are published as
 * Event LiveData for the view, while note edits and deletes run through Async or use cases chosen
 * by the kind.
 */
package com.ralvevo.naroureader.viewmodel;

import android.database.Cursor;
import android.os.Bundle;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.entities.Excluded;
import com.ralvevo.naroureader.domain.repositories.ExcludedRepository;
import com.ralvevo.naroureader.domain.repositories.NovelDetailRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.DeleteNovelUseCase;
import com.ralvevo.naroureader.domain.usecases.GetExcludedListUseCase;
import com.ralvevo.naroureader.domain.usecases.GetNovelUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.ExcludedType;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.SearchCondition;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;

public class ExcludedListViewModel extends BaseViewModel {

	private static final String TAG = "FavoriteListViewModel";

	private final ExcludedRepository excludedRepos = RepositoryModule.provideExcluded();
	private final NovelDetailRepository detailRepos = RepositoryModule.provideNovelDetail();

	public final MutableLiveData<Cursor> data = new MutableLiveData<>();
	public final MutableLiveData<Boolean> listShown;
	public final MutableLiveData<Boolean> progressShown;
	public final MutableLiveData<Integer> emptyMessage;
	public final MutableLiveData<Boolean> goBackEnable;
	public final MutableLiveData<Boolean> menuVisibility = new MutableLiveData<>();
	/**
	 * Set and cleared only by onActionModeStarted and onActionModeDestroyed; while true, item
	 * clicks toggle selection instead of opening the entry.
	 */
	public boolean isActionModeStarted;
	public final MutableLiveData<Event<Boolean>> refreshOptionsMenuEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<Pair<Object, Excluded>>> showPopupEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<Integer>> showSortSelectorEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<String>> showWebViewEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<Pair<Excluded[], String>>> showEditNoteEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<Excluded[]>> showConfirmDeleteEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<ListBean>> showNovelInfoEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<String>> updateActionModeTitleEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<Boolean>> startActionModeEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<Integer>> checkStateChangedEvent = new MutableLiveData<>();
	public final MutableLiveData<Event<Pair<SearchCondition, String>>> moveToSearchEvent = new MutableLiveData<>();

	private final ExcludedType excludedType;
	/**
	 * Selected entries keyed by Excluded.id, each stored as a clone taken when it was checked;
	 * emptied when action mode ends.
	 */
	private final HashMap<Long, Excluded> checked = new HashMap<>();
	private final StateHolder state;
	/**
	 * Starts as Async.SubscriptionMock, so the first cancel in loadWriterList and pause/resume in
	 * action mode have an object to call.
	 */
	private Subscription writerLoader = Async.SubscriptionMock;
	/**
	 * Sort value strings read lazily from sortValueResID by simpleSortOrders and kept for later
	 * loads.
	 */
	private String[] simpleSortOrder;

	public final int title;
	public final int sortResID;
	public final int sortValueResID;
	public final int searchHintResID;

	/**
	 * Builds the arguments the constructor reads back through getState("KEY_MODE").
	 */
	public static Bundle defaultArgs(ExcludedType mode) {
		Bundle args = new Bundle(1);
		args.putSerializable("KEY_MODE", mode);
		return args;
	}

	public ExcludedListViewModel(SavedStateHandle savedStateHandle) {
		super(savedStateHandle);

		// Must be read before ensureStates, because a fresh StateHolder takes its initial sort
		// order from this kind.
		this.excludedType = getState("KEY_MODE");
		this.state = ensureStates(() -> new StateHolder(excludedType));

		this.title = excludedType.text();
		// Novel gets its own sort arrays and search hint; UserID, All and any other kind share the
		// writer sort labels with the excluded sort values.
		switch (excludedType) {
			case Novel:
				this.sortResID = R.array.simple_excluded_sort;
				this.sortValueResID = R.array.simple_excluded_sort_values;
				this.searchHintResID = R.string.exclude_list_search_hint_novel;
				break;
			case All:
			case UserID:
			default:
				this.sortResID = R.array.writer_sort;
				this.sortValueResID = R.array.excluded_sort_values;
				this.searchHintResID = R.string.writer_favorite_list_search_hint;
				break;
		}

		listShown = savedStateHandle.getLiveData("KEY_LIST_SHOWN");
		progressShown = savedStateHandle.getLiveData("KEY_PROGRESS_SHOWN");
		emptyMessage = savedStateHandle.getLiveData("KEY_EMPTY_HINT_SHOWN");
		// Defaults to the restored searchViewShowing flag, so back handling matches a search view
		// that survived recreation.
		goBackEnable = savedStateHandle.getLiveData("KEY_GO_BACK_ENABLE", state.searchViewShowing);

		// Progress is shown first and stays until the loader callback switches to the list or an
		// empty message.
		showProgress();
		loadWriterList();
	}

	/**
	 * Back only closes an open search view; otherwise nothing changes here.
	 */
	public void onBackPressed() {
		if (state.searchViewShowing) {
			showSearchView(false);
		}
	}

	/**
	 * The text is stored even when the search view is hidden, but loadWriterList applies it only
	 * while the view shows.
	 */
	public void onQueryTextChange(String newText) {
		state.searchString = newText;
		loadWriterList();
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
	 * itemId is an index into the sort values array; only Novel and UserID persist it in GS, while
	 * All keeps it in state for this screen only.
	 */
	public void onSortItemClick(int itemId) {
		state.orderBy = itemId;

		switch (excludedType) {
			case Novel:
				GS.gs().setCurrentExcludedNovelSortOrder(itemId);
				break;
			case UserID:
				GS.gs().setCurrentWriterExcludedSortOrder(itemId);
				break;
			case All:
			default:
				break;
		}

		loadWriterList();
	}

	/**
	 * Pauses the loader for the selection; onActionModeDestroyed resumes it. The -1 passed to
	 * checkedStateChanged is forwarded as the position and also publishes the current checked
	 * count as the title.
	 */
	public void onActionModeStarted() {
		writerLoader.pause();
		isActionModeStarted = true;
		checkedStateChanged(-1);
		menuVisibility.setValue(false);
	}

	/**
	 * The -1 event is posted before the map is cleared, and the loader resumes only after
	 * selection is gone.
	 */
	public void onActionModeDestroyed() {
		isActionModeStarted = false;
		Event.set(checkStateChangedEvent, -1);
		checked.clear();
		writerLoader.resume();
		menuVisibility.setValue(true);
	}

	/**
	 * For Novel, the novel is looked up asynchronously by its condition and a URL is posted only
	 * if one is found. For UserID, the URL is built directly from div and condition. All posts
	 * nothing.
	 */
	public void onActionShowWriterPage(Excluded data) {
		if (data == null) {
			return;
		}

		switch (excludedType) {
			case Novel:
				Async.launch(() -> RepositoryModule.provideNovel().get(data.condition))
						.then(novel -> {
							if (novel != null) {
								Event.set(showWebViewEvent, novel.getUserPageUrl());
							}
						})
						.once();
				break;

			case UserID:
				Event.set(showWebViewEvent, ListBean.getUserPageUrl(data.div, data.condition));
				break;

			case All:
			default:
				break;
		}
	}

	/**
	 * An explicit entry wins. With exactly one checked entry, its note prefills the editor. With
	 * several, the editor gets a null note. With none, nothing is posted.
	 */
	public void onActionEditNote(Excluded excluded) {
		if (excluded != null) {
			Event.set(showEditNoteEvent, new Pair<>(new Excluded[]{ excluded }, excluded.note));

		} else if (1 == checked.size()) {
			for (Excluded fw : checked.values()) {
				Event.set(showEditNoteEvent, new Pair<>(new Excluded[]{ fw }, fw.note));
			}

		} else if (1 < checked.size()) {
			Excluded[] data = new Excluded[checked.size()];
			checked.values().toArray(data);
			Event.set(showEditNoteEvent, new Pair<>(data, null));
		}
	}

	/**
	 * A null entry means "delete the current selection"; nothing is posted when there is neither
	 * an entry nor a selection.
	 */
	public void onActionDelete(Excluded data) {
		if (data == null && checked.isEmpty()) {
			return;
		}
		Event.set(showConfirmDeleteEvent, checked(data));
	}

	/**
	 * Outside action mode, Novel opens the novel info loaded by condition. UserID opens a search
	 * for that single user ID, sorted "ncodedesc", with aux passed alongside the condition.
	 */
	public void onItemClick(int position, Excluded entry) {
		if (isActionModeStarted) {
			toggleItemChecked(entry);
			checkedStateChanged(position);
			return;
		}

		switch (excludedType) {
			case Novel:
				GetNovelUseCase.with(entry.condition)
						.on(this)
						.then(it -> Event.set(showNovelInfoEvent, it))
						.once();
				break;

			case UserID:
				SearchCondition sc = new SearchCondition();
				sc.userIDs = Collections.singletonList(entry.condition);
				sc.apiType = ApiUtil.getApiType(entry.div);
				sc.sortOrder = "ncodedesc";
				Event.set(moveToSearchEvent, new Pair<>(sc, entry.aux));
				break;

			case All:
			default:
				break;
		}
	}

	/**
	 * In action mode a long press acts like a click. Otherwise the entry is checked before action
	 * mode is requested, so the selection holds one entry when onActionModeStarted publishes the
	 * count.
	 */
	public void onItemLongClick(int position, Excluded entry) {
		if (isActionModeStarted) {
			onItemClick(position, entry);
			return;
		}

		checked.put(entry.id, entry.clone());
		Event.set(startActionModeEvent, true);
	}

	public void onOverflowClick(Object anchor, Excluded entry) {
		Event.set(showPopupEvent, new Pair<>(anchor, entry));
	}

	/**
	 * For Novel, the note is written through the detail repository keyed by each entry's
	 * condition. For UserID, the note is set on the given entries and they are updated in the
	 * excluded repository. All does nothing.
	 */
	public void onNoteEdited(String text, Excluded... entry) {
		switch (excludedType) {
			case Novel:
				String[] ncodes = new String[entry.length];
				for (int i = 0; i < entry.length; i++) {
					ncodes[i] = entry[i].condition;
				}
				Async.launch(() -> {
					detailRepos.insertNote(ncodes, text);
					return true;
				}).once();
				break;

			case UserID:
				Async.launch(() -> {
					for (Excluded fw : entry) {
						fw.note = text;
					}
					excludedRepos.update(entry);
					return true;
				}).once();
				break;

			case All:
			default:
				break;
		}
	}

	/**
	 * Novel deletes through DeleteNovelUseCase using entry ids; UserID deletes the entries through
	 * the excluded repository; All does nothing.
	 */
	public void onConfirmedDelete(Excluded[] data) {
		switch (excludedType) {
			case Novel:
				long[] ids = new long[data.length];
				for (int i = 0; i < data.length; i++) {
					ids[i] = data[i].id;
				}
				DeleteNovelUseCase.with(ids).once();
				break;

			case UserID:
				Async.launch(() -> {
					excludedRepos.delete(data);
					return true;
				}).once();
				break;

			case All:
			default:
				break;
		}
	}

	public boolean isChecked(Excluded entry) {
		return checked.containsKey(entry.id);
	}

	public void toggleItemChecked(Excluded entry) {
		if (isChecked(entry)) {
			checked.remove(entry.id);
		} else {
			setItemChecked(entry);
		}
	}

	public void setItemChecked(Excluded entry) {
		checked.put(entry.id, entry.clone());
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
	 * For example, orderBy 2 selects the third entry of the sort values array. The query is null
	 * whenever the search view is hidden. A cursor with rows shows the list, an empty cursor shows
	 * the empty message, and an error shows load_data_error.
	 */
	private void loadWriterList() {
		final String sort = getSimpleSortOrder(state.orderBy);
		final String query = state.searchViewShowing ? state.searchString : null;
		writerLoader.cancel();
		writerLoader = GetExcludedListUseCase.with(excludedType, sort, query)
				.on(this)
				.then(cursor -> {
					data.setValue(cursor);
					if (cursor.getCount() > 0) {
						showList();
					} else {
						showEmptyView(R.string.exclude_list_empty_message);
					}
				})
				.error(e -> showEmptyView(R.string.load_data_error))
				.subscribe();
	}

	private String[] simpleSortOrders() {
		if (simpleSortOrder == null) {
			simpleSortOrder = getContext().getResources().getStringArray(sortValueResID);
		}
		return simpleSortOrder;
	}

	/**
	 * itemId must be a valid index into the array; for All the stored orderBy stays at its default
	 * of 0.
	 */
	private String getSimpleSortOrder(int itemId) {
		return simpleSortOrders()[itemId];
	}

	/**
	 * Returns just the given entry, or all checked clones when entry is null (an empty array if
	 * nothing is checked).
	 */
	private Excluded[] checked(Excluded entry) {
		Excluded[] data;
		if (entry == null) {
			data = new Excluded[checked.size()];
			checked.values().toArray(data);
		} else {
			data = new Excluded[] { entry };
		}

		return data;
	}

	/**
	 * An empty selection posts false to ask the view to end action mode. The position and the
	 * checked count as text are posted in every case.
	 */
	public void checkedStateChanged(int position) {
		if (checked.isEmpty()) {
			Event.set(startActionModeEvent, false);
		}
		Event.set(checkStateChangedEvent, position);
		Event.set(updateActionModeTitleEvent, String.valueOf(checked.size()));
	}

	/**
	 * showList, showProgress and showEmptyView each leave exactly one of list, progress or empty
	 * message visible.
	 */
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
	 * Serializable screen state kept through ensureStates; orderBy starts from the GS setting for
	 * Novel or UserID and stays 0 for All.
	 */
	private static class StateHolder implements Serializable {

		int orderBy;
		String searchString;
		boolean searchViewShowing;

		StateHolder(ExcludedType type) {
			GS gs = GS.gs();
			switch (type) {
				case Novel:
					orderBy = gs.getCurrentExcludedNovelSortOrder();
					break;
				case UserID:
					orderBy = gs.getCurrentWriterExcludedSortOrder();
					break;
				case All:
				default:
					break;
			}
		}

	}

}
