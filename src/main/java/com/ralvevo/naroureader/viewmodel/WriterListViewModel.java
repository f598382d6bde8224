/*
 * Loads a cursor of writers matching the current filter, tag, sort order and search text, and
 * publishes it with a progress state through LiveData, while user actions become one-shot Event
 * values the view observes to open dialogs, popups, a web page or a novel list. The first load
 * goes through the ConditionalRunnable loadWriter, built with both ready keys; onFilterChanged and
 * onTagChanged each mark one of them. Later changes to sort, search or a reload call
 * loadWriterList directly, cancelling the running load first. Screen state is kept in a
 * serializable StateHolder obtained through ensureStates, and action-mode selection lives in three
 * collections keyed by user ID. Confirmed actions map the chosen writers to favorite or excluded
 * entities and write them in the background through repositories or use cases.
 */
package com.ralvevo.naroureader.viewmodel;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.core.util.Pair;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.entities.Excluded;
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;
import com.ralvevo.naroureader.domain.entities.WriterInfo;
import com.ralvevo.naroureader.domain.repositories.ExcludedRepository;
import com.ralvevo.naroureader.domain.repositories.FavoriteWriterRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.DeleteNovelUseCase;
import com.ralvevo.naroureader.domain.usecases.GetNovelsProblematicUseCase;
import com.ralvevo.naroureader.domain.usecases.GetWriterListUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelsStatusFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelsUpdateFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.ExcludedType;
import com.ralvevo.naroureader.enums.ProgressState;
import com.ralvevo.naroureader.filters.FilterType;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.ConditionalRunnable;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.FilterManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class WriterListViewModel extends BaseViewModel {

    private static final String TAG = "WriterListViewModel";

    /**
     * Keys for loadWriter's conditions: onFilterChanged marks KEY_FILTER_SET and onTagChanged
     * marks KEY_TAG_SET, and isReady on each decides whether a repeated call with the same value
     * is ignored.
     */
    private final int KEY_FILTER_SET = 0;
    private final int KEY_TAG_SET = 1;
    private final ConditionalRunnable loadWriter;

    /**
     * True from onActionModeCreated until onActionModeDestroyed; while set, item clicks toggle
     * selection instead of opening a novel list.
     */
    public boolean isActionModeStarted;
    /**
     * Set by the host through onParentActionModeStarted; while true, a normal item click does
     * nothing.
     */
    private boolean isParentActionModeStarted;

    public final MutableLiveData<Cursor> data = new MutableLiveData<Cursor>();
    public final MutableLiveData<Boolean> menuVisibility = new MutableLiveData<Boolean>();
    public final MutableLiveData<Event<Boolean>> refreshOptionsMenuEvent = new MutableLiveData<>();
    /**
     * Second value is an optional string resource id for the message shown with the state; the
     * constructor starts it as Progress with no message.
     */
    public final MutableLiveData<Pair<ProgressState, Integer>> progressShown = new MutableLiveData<Pair<ProgressState, Integer>>();
    /**
     * Set to false by setItemChecked and unsetItemChecked on every selection change.
     */
    public final MutableLiveData<Boolean> checkedStateChanged = new MutableLiveData<Boolean>(false);
    public final MutableLiveData<Boolean> actionFilterEditShown = new MutableLiveData<Boolean>();
    public final MutableLiveData<Boolean> actionSortShown = new MutableLiveData<Boolean>();
    public final MutableLiveData<Event<Boolean>> requestShowFirstPage = new MutableLiveData<>();
    /**
     * Mirrors state.searchViewShowing; built in the constructor after state so a restored search
     * view starts with the right value.
     */
    public final MutableLiveData<Boolean> goBackEnable;

    public final MutableLiveData<Event<List<ListBean>>> showAlertMessageEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Pair<Object, WriterInfo>>> showPopupEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Integer>> showSortSelectorEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<String>> showWebViewEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<FilterBean>> showFilterEditEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<WriterInfo[]>> showSetFavoriteDialogEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<WriterInfo[]>> showSetExcludeDialogEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<WriterInfo[]>> showConfirmUnsetFavoriteEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<WriterInfo[]>> showConfirmUnsetExcludedEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<WriterInfo[]>> showConfirmDeleteEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<WriterInfo[]>> showConfirmNoticeExcludeEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Pair<String, String>>> updateTitleEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<String>> updateActionModeTitleEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> requestActionModeEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Integer>> checkStateChangedEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Pair<FilterManager, Integer>>> moveToNovelListEvent = new MutableLiveData<>();

    /**
     * Selected writers keyed by userID, stored as info.clone() copies; a second writer with the
     * same userID replaces the first rather than adding to the count.
     */
    private final HashMap<String, WriterInfo> checked = new HashMap<>();
    /**
     * User IDs among the selection whose writer was a favorite when selected; checkedExcluded does
     * the same for excluded writers, and isFavoriteChecked and isExcludedChecked test these sets.
     */
    private final HashSet<String> checkedFavorite = new HashSet<>();
    private final HashSet<String> checkedExcluded = new HashSet<>();

    private final FavoriteWriterRepository writerRepos = RepositoryModule.provideFavoriteWriter();
    private final ExcludedRepository excludedRepos = RepositoryModule.provideExcluded();
    private final StateHolder state;

    private FilterManager filterManager;
    private String[] simpleSortOrder;

    /**
     * Starts as Async.SubscriptionMock so cancel, pause and resume have a target before the first
     * real load exists.
     */
    private Subscription writerLoader = Async.SubscriptionMock;

    /**
     * state must be set before goBackEnable reads it; the problematic-novel check starts here,
     * once per view model.
     */
    public WriterListViewModel(@NonNull SavedStateHandle states) {
        super(states);
        state = ensureStates(StateHolder::new);
        goBackEnable = new MutableLiveData<Boolean>(state.searchViewShowing);
        loadWriter = new ConditionalRunnable(WriterListViewModel.this::loadWriterList, KEY_FILTER_SET, KEY_TAG_SET);
        progressShown.setValue(Pair.create(ProgressState.Progress, null));
        loadProblematicNovels();
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
    }

    public boolean setFavoriteEnabled(WriterInfo info) {
        return !info.isFavorite;
    }

    public boolean unsetFavoriteEnabled(WriterInfo info) {
        return info.isFavorite;
    }

    /**
     * Also false for writers where ApiUtil.isNovel18ByDiv holds, matching the filter applied later
     * in onEditedSetExcludedNote.
     */
    public boolean setExcludedEnabled(WriterInfo info) {
        return !info.isExcluded && !ApiUtil.isNovel18ByDiv(info.div);
    }

    public boolean unsetExcludedEnabled(WriterInfo info) {
        return info.isExcluded;
    }

    public boolean isFavoriteChecked() {
        return checkedFavorite.size() > 0;
    }

    public boolean isExcludedChecked() {
        return checkedExcluded.size() > 0;
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        super.onResume(owner);
        // Runs UpdateNovelsUpdateFlgOffUseCase once on every resume, not only the first.
        UpdateNovelsUpdateFlgOffUseCase.with().once();
    }

    public void onBackPressed() {
        if (state.searchViewShowing) {
            showSearchView(false);
        }
    }

    /**
     * Ignored only when the filter key is already ready and the same FilterManager instance is
     * passed again (reference comparison). A null manager stores filterSeq 0, which
     * updateActionShown and needShowEmptyHint treat as no filter. No load is started here
     * directly.
     */
    public void onFilterChanged(FilterManager filterManager) {
        if (loadWriter.isReady(KEY_FILTER_SET) && this.filterManager == filterManager) {
            return;
        }
        this.filterManager = filterManager;
        state.filterSeq = filterManager != null ? filterManager.getFilterSeq() : 0L;
        loadWriter.setReady(KEY_FILTER_SET);
        setTitle();
        Event.set(refreshOptionsMenuEvent, true);
        updateActionShown();
    }

    /**
     * Same guard as onFilterChanged, but compares the tag sequence by value; tagSeq 0 means no
     * tag.
     */
    public void onTagChanged(long tagSeq) {
        if (loadWriter.isReady(KEY_TAG_SET) && state.tagSeq == tagSeq) {
            return;
        }
        state.tagSeq = tagSeq;
        loadWriter.setReady(KEY_TAG_SET);
    }

    public void onTagNameLoaded(String tagName) {
        state.tagName = tagName;
        setTitle();
    }

    public void onParentActionModeStarted(Boolean isStarted) {
        isParentActionModeStarted = isStarted;
    }

    /**
     * Reloads on every text change; the text only reaches the query while the search view is
     * showing.
     */
    public void onQueryTextChange(String newText) {
        state.searchString = newText;
        loadWriterList();
    }

    public void onActionUpdateClick() {
        UpdateNovelService.enqueue(true);
    }

    /**
     * The filter-edit action is shown only when filterSeq is non-zero (see updateActionShown),
     * which implies filterManager was set from a non-null manager.
     */
    public void onActionEditFilterClick() {
        Event.set(showFilterEditEvent, this.filterManager.getFilterBean());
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
     * The order is also saved in GS and only reaches the query when no filterManager is set.
     */
    public void onSortItemClick(int orderBy) {
        state.orderBy = orderBy;
        GS.gs().setCurrentWriterSortOrder(orderBy);
        loadWriterList();
    }

    public void onAlertDialogPositiveClosed(List<ListBean> problems) {
        UpdateNovelsStatusFlgOffUseCase.with(problems).once();
    }

    /**
     * The loader is paused here and resumed in onActionModeDestroyed, so the list is not reloaded
     * while items are being selected.
     */
    public void onActionModeCreated() {
        writerLoader.pause();
        isActionModeStarted = true;
        menuVisibility.setValue(false);
    }

    public void onStartActionModeSucceeded() {
        checkStateChanged(-1);
    }

    /**
     * onItemLongClick checks the item before asking for action mode, so a failed start must drop
     * that selection again.
     */
    public void onStartActionModeFailed() {
        checked.clear();
        checkedFavorite.clear();
        checkedExcluded.clear();
    }

    public void onActionModeDestroyed() {
        isActionModeStarted = false;
        checked.clear();
        checkedFavorite.clear();
        checkedExcluded.clear();
        // -1 tells the view that the checked state of the whole list changed, not one row.
        Event.set(checkStateChangedEvent, -1);
        writerLoader.resume();
        menuVisibility.setValue(true);
    }

    public void onActionShowWriterPage(WriterInfo clickedItem) {
        if (clickedItem == null) {
            return;
        }
        Event.set(showWebViewEvent, ListBean.getUserPageUrl(clickedItem.div, clickedItem.userID));
    }

    /**
     * Each onAction handler below works on clickedItem when given, otherwise on the whole
     * selection, and returns early when both are absent.
     */
    public void onActionSetFavorite(WriterInfo clickedItem) {
        if (clickedItem == null && checked.isEmpty()) {
            return;
        }
        Event.set(showSetFavoriteDialogEvent, checkedOr(clickedItem));
    }

    public void onActionUnsetFavorite(WriterInfo clickedItem) {
        if (clickedItem == null && checked.isEmpty()) {
            return;
        }
        Event.set(showConfirmUnsetFavoriteEvent, checkedOr(clickedItem));
    }

    /**
     * If any chosen writer satisfies isNovel18ByDiv, a notice is shown first with the full array
     * and onConfirmedNoticeExclude then opens the exclude dialog. Example: for writers A (normal)
     * and B (matching), the notice shows both, the dialog gets both, and mapToExcluded keeps only
     * A.
     */
    public void onActionSetExclude(WriterInfo clickedItem) {
        if (clickedItem == null && checked.isEmpty()) {
            return;
        }
        WriterInfo[] infos = checkedOr(clickedItem);
        for (WriterInfo info: infos) {
            if (ApiUtil.isNovel18ByDiv(info.div)) {
                Event.set(showConfirmNoticeExcludeEvent, infos);
                return;
            }
        }
        Event.set(showSetExcludeDialogEvent, checkedOr(clickedItem));
    }

    public void onActionUnsetExclude(WriterInfo clickedItem) {
        if (clickedItem == null && checked.isEmpty()) {
            return;
        }
        Event.set(showConfirmUnsetExcludedEvent, checkedOr(clickedItem));
    }

    public void onActionDelete(WriterInfo clickedItem) {
        if (clickedItem == null && checked.isEmpty()) {
            return;
        }
        Event.set(showConfirmDeleteEvent, checkedOr(clickedItem));
    }

    /**
     * In action mode, unchecking the last selected item asks the view to end action mode instead
     * of reporting a row change.
     */
    public void onItemClick(int position, WriterInfo clickedItem) {
        if (isActionModeStarted) {
            toggleItemChecked(clickedItem);
            if (!checked.isEmpty()) {
                checkStateChanged(position);
                return;
            }
            Event.set(requestActionModeEvent, false);
            return;
        }
        if (isParentActionModeStarted) {
            return;
        }

        // The new filter selects by user ID, falling back to a Writer filter on the name when
        // userID is empty, and the list is titled with the writer's name.
        FilterManager newFilterManager = new FilterManager(new FilterBean());
        newFilterManager.getFilterBean().setListName(clickedItem.writer);
        ArrayList<FilterSubBean> list = new ArrayList<>(1);
        int filterId = FilterType.UserID.value();
        String token = clickedItem.userID;
        if (TextUtils.isEmpty(token)) {
            filterId = FilterType.Writer.value();
            token = clickedItem.writer;
        }
        list.add(new FilterSubBean(0, filterId, token));
        newFilterManager.put(filterId, list);

        // Index of the filter's sort condition in the simple sort orders, -1 if not found
        int sortId;
        // Without a filter the screen's own orderBy index is passed on. With a filter, the
        // condition of the first Sort sub-filter is looked up in simple_sort_values: a match at
        // element 2 gives sortId 2, while no Sort entry or no match leaves -1.
        if (filterManager == null) {
            sortId = state.orderBy;
        } else {
            List sorts = filterManager.get(FilterType.Sort.value());
            FilterSubBean sort = sorts != null && !sorts.isEmpty() ? (FilterSubBean) sorts.get(0) : null;
            sortId = -1;
            if (sort != null) {
                String[] sortConds = simpleSortOrders();
                for (int i = 0; i < sortConds.length; i++) {
                    if (sortConds[i].equals(sort.getCondition())) {
                        sortId = i;
                        break;
                    }
                }
            }
        }

        Event.set(moveToNovelListEvent, new Pair<>(newFilterManager, sortId));
    }

    /**
     * A long click during action mode behaves like a normal click; otherwise it selects the item
     * and then requests action mode, whose failure is handled in onStartActionModeFailed.
     */
    public void onItemLongClick(int position, WriterInfo clickedItem) {
        if (isActionModeStarted) {
            onItemClick(position, clickedItem);
            return;
        }
        setItemChecked(clickedItem);
        Event.set(requestActionModeEvent, true);
    }

    public void onOverflowClick(Object anchor, WriterInfo writerInfo) {
        Event.set(showPopupEvent, Pair.create(anchor, writerInfo));
    }

    /**
     * Writers already marked favorite are skipped, so only new favorites are written, each with
     * the same note.
     */
    public void onEditedSetFavoriteNote(WriterInfo[] infos, String note) {
        FavoriteWriter[] writers = mapToFavorite(infos, i -> !i.isFavorite, note);
        Async.launch(() -> {
            writerRepos.put(writers);
            return true;
        }).once();
    }

    public void onEditedSetExcludedNote(WriterInfo[] infos, String note) {
        Excluded[] excluded = mapToExcluded(infos, i -> !ApiUtil.isNovel18ByDiv(i.div) && !i.isExcluded, note);
        Async.launch(() -> {
            excludedRepos.put(excluded);
            return true;
        }).once();
    }

    /**
     * Only writers currently marked favorite are removed; the repository call runs in the
     * background through Async.launch.
     */
    public void onConfirmedUnsetFavoriteWriter(WriterInfo[] infos) {
        FavoriteWriter[] writers = mapToFavorite(infos, i -> i.isFavorite, null);
        Async.launch(() -> {
            writerRepos.delete(writers);
            return true;
        }).once();
    }

    public void onConfirmedUnsetExcludedWriter(WriterInfo[] infos) {
        Excluded[] excluded = mapToExcluded(infos, i -> i.isExcluded, null);
        Async.launch(() -> {
            excludedRepos.delete(excluded);
            return true;
        }).once();
    }

    /**
     * Every chosen writer is passed on, mapped to FavoriteWriter, whatever its favorite flag.
     */
    public void onConfirmedDelete(WriterInfo[] infos) {
        FavoriteWriter[] writers = mapToFavorite(infos, i -> true, null);
        DeleteNovelUseCase.with(writers).once();
    }

    public void onConfirmedNoticeExclude(WriterInfo[] infos) {
        Event.set(showSetExcludeDialogEvent, infos);
    }

    /**
     * Membership is decided by userID alone.
     */
    public boolean isChecked(WriterInfo info) {
        return checked.containsKey(info.userID);
    }

    public void toggleItemChecked(WriterInfo info) {
        if (isChecked(info)) {
            unsetItemChecked(info);
            return;
        }
        setItemChecked(info);
    }

    /**
     * The favorite and excluded flags are read from the item at selection time, so
     * unsetItemChecked must see the same flags to remove it from the right sets.
     */
    public void setItemChecked(WriterInfo info) {
        checked.put(info.userID, info.clone());
        if (info.isFavorite) {
            checkedFavorite.add(info.userID);
        }
        if (info.isExcluded) {
            checkedExcluded.add(info.userID);
        }
        checkedStateChanged.setValue(false);
    }

    public void unsetItemChecked(WriterInfo info) {
        checked.remove(info.userID);
        if (info.isFavorite) {
            checkedFavorite.remove(info.userID);
        }
        if (info.isExcluded) {
            checkedExcluded.remove(info.userID);
        }
        checkedStateChanged.setValue(false);
    }

    /**
     * state.init resets filterSeq, tagSeq and orderBy but keeps the search view state and text;
     * filterManager is not touched.
     */
    public void reloadData() {
        if (isActionModeStarted) {
            Event.set(requestActionModeEvent, false);
        }
        state.init();
        loadWriterList();
    }

    /**
     * Example: search hidden, filter ready, filterSeq 5 shows filter edit and hides sort;
     * filterSeq 0 shows sort and hides filter edit; an open search view hides both.
     */
    public void updateActionShown() {
        boolean actionShown = !isSearchViewShowing() && loadWriter.isReady(KEY_FILTER_SET);
        boolean noFilter = 0L == this.state.filterSeq;
        actionFilterEditShown.setValue(actionShown && !noFilter);
        actionSortShown.setValue(actionShown && noFilter);
    }

    public boolean isSearchViewShowing() {
        return state.searchViewShowing;
    }

    public String searchString() {
        return this.state.searchString;
    }

    /**
     * A reload is needed only when search text exists, since otherwise the query is the same with
     * the view open or closed.
     */
    private void showSearchView(boolean searchViewShowing) {
        state.searchViewShowing = searchViewShowing;
        Event.set(refreshOptionsMenuEvent, true);
        if (state.searchString != null && state.searchString.length() > 0) {
            loadWriterList();
        }
        goBackEnable.setValue(state.searchViewShowing);
        updateActionShown();
    }

    /**
     * The simple sort applies only without a filterManager. Cancelling the previous subscription
     * keeps an older, slower result from overwriting a newer one. An empty result shows a bare
     * empty state when no filter, no tag and no active search narrow the list, and the empty-list
     * message otherwise; any error shows the load-error message.
     */
    private void loadWriterList() {
        String simpleSort = filterManager == null ? getSimpleSortOrder(state.orderBy) : null;
        String searchString = state.searchViewShowing ? state.searchString : null;
        writerLoader.cancel();
        writerLoader = GetWriterListUseCase.with(filterManager, state.tagSeq, simpleSort, searchString)
                .on(this)
                .then(cursor -> {
                    data.setValue(cursor);
                    if (cursor.getCount() > 0) {
                        progressShown.setValue(Pair.create(ProgressState.Main, null));
                        return;
                    }
                    if (needShowEmptyHint()) {
                        progressShown.setValue(Pair.create(ProgressState.Empty, null));
                        return;
                    }
                    progressShown.setValue(Pair.create(ProgressState.Empty, R.string.novel_list_empty_message));
                })
                .error(e -> {
                    progressShown.setValue(Pair.create(ProgressState.Empty, R.string.load_data_error));
                })
                .subscribe();
    }

    /**
     * When there are problems the alert is always shown; if GS asks to notify again, the flags are
     * left set so the alert returns next time, otherwise they are cleared at once.
     * onAlertDialogPositiveClosed also clears them.
     */
    private void loadProblematicNovels() {
        GetNovelsProblematicUseCase.with().on(this).then((list) -> {
            if (list == null || list.isEmpty()) {
                return;
            }
            Event.set(showAlertMessageEvent, list);
            if (GS.gs().needReNotifyProblematic()) {
                return;
            }
            UpdateNovelsStatusFlgOffUseCase.with(list).once();
        }).subscribe();
    }

    /**
     * The resource array is read once and cached for later lookups.
     */
    private String[] simpleSortOrders() {
        if (simpleSortOrder == null) {
            simpleSortOrder = getContext().getResources().getStringArray(R.array.simple_sort_values);
        }
        return simpleSortOrder;
    }

    /**
     * The argument must be a valid index into simple_sort_values; it comes from state.orderBy.
     */
    private String getSimpleSortOrder(int simpleSortOrder) {
        return simpleSortOrders()[simpleSortOrder];
    }

    /**
     * A clicked item takes precedence over the selection; the selection array is built from the
     * cloned values in checked, in map order.
     */
    private WriterInfo[] checkedOr(WriterInfo clickedItem) {
        WriterInfo[] infos;
        if (clickedItem == null) {
            infos = new WriterInfo[checked.size()];
            checked.values().toArray(infos);
        } else {
            infos = new WriterInfo[]{clickedItem};
        }
        return infos;
    }

    /**
     * Also updates the action-mode title with the selection count as text.
     */
    private void checkStateChanged(int position) {
        Event.set(checkStateChangedEvent, position);
        Event.set(updateActionModeTitleEvent, String.valueOf(checked.size()));
    }

    /**
     * Example: no filter, tagSeq 7 named X gives (X, null); a filter with non-zero filterSeq plus
     * that tag gives (filter name, X); neither gives the imported-tab name on tablets and (null,
     * null) elsewhere.
     */
    private void setTitle() {
        String tagName = 0L != state.tagSeq ? state.tagName : null;
        String novelListName = null;
        if (filterManager != null && 0L != filterManager.getFilterSeq()) {
            novelListName = filterManager.getFilterName();
        } else if (tagName != null) {
            novelListName = tagName;
            tagName = null;
        } else if (RootModule.isTablet()) {
            novelListName = RootModule.s(R.string.writer_pager_tab_name_imported);
        }
        Event.set(updateTitleEvent, new Pair<>(novelListName, tagName));
    }

    /**
     * True only when nothing narrows the list: no filter, no tag, and no search text in effect.
     */
    private boolean needShowEmptyHint() {
        return 0L == state.filterSeq && 0L == state.tagSeq
                && (!state.searchViewShowing || TextUtils.isEmpty(state.searchString));
    }

    /**
     * The predicate decides which writers are kept; the note is set on each kept entry, null for
     * removals.
     */
    private FavoriteWriter[] mapToFavorite(WriterInfo[] infos, Function<WriterInfo, Boolean> predicate, String note) {
        List<FavoriteWriter> collect = new ArrayList<>(infos.length);
        for (WriterInfo info : infos) {
            if (predicate.apply(info)) {
                FavoriteWriter favoriteWriter = FavoriteWriter.from(info);
                favoriteWriter.note = note;
                collect.add(favoriteWriter);
            }
        }
        FavoriteWriter[] writers = new FavoriteWriter[collect.size()];
        collect.toArray(writers);
        return writers;
    }

    /**
     * Each kept writer becomes a UserID-type exclusion with condition set to the user ID, aux set
     * to the writer name and div mapped through ApiUtil.mapDiv.
     */
    private Excluded[] mapToExcluded(WriterInfo[] infos, Function<WriterInfo, Boolean> predicate, String note) {
        List<Excluded> collect = new ArrayList<>(infos.length);
        for (WriterInfo info : infos) {
            if (predicate.apply(info)) {
                Excluded excluded = new Excluded();
                excluded.excludedType = ExcludedType.UserID;
                excluded.condition = info.userID;
                excluded.aux = info.writer;
                excluded.div = ApiUtil.mapDiv(info.div);
                excluded.note = note;
                collect.add(excluded);
            }
        }
        Excluded[] writers = new Excluded[collect.size()];
        collect.toArray(writers);
        return writers;
    }

    /**
     * Saved screen state; being Serializable lets it be kept through the SavedStateHandle given to
     * the constructor.
     */
    private static class StateHolder implements Serializable {
        long filterSeq;
        long tagSeq;
        int orderBy;
        boolean searchViewShowing;
        String searchString;
        String tagName;

        StateHolder() {
            init();
        }

        /**
         * Resets only filterSeq, tagSeq and orderBy; orderBy comes from the order last saved in
         * GS, and the search and tag name fields keep their values.
         */
        void init() {
            GS gs = GS.gs();
            this.filterSeq = 0L;
            this.tagSeq = 0L;
            this.orderBy = gs.getCurrentWriterSortOrder();
        }
    }

}
