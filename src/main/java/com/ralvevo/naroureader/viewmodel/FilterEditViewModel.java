/*
 * Edits the conditions of one saved filter: it loads the filter's FilterManager and the tag master
 * table asynchronously, publishes each condition group as LiveData for the view, and writes user
 * edits back into the loaded manager. Loading goes through a ConditionalRunnable keyed on two
 * readiness flags, one marked when a real filter is set and one when the tag masters arrive.
 * Requests to open dialogs go out as Event values, and the dialog positive-close methods change
 * the manager and then rebuild only the affected list. While loaded conditions are being pushed
 * into LiveData, the conditionUpdating flag makes the user-change handlers return early, so values
 * echoed back by the view are not written again. Switching to another filter or pausing hands the
 * current manager to the repository to be saved.
 */
package com.ralvevo.naroureader.viewmodel;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;
import androidx.core.util.Pair;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ConditionItem;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.domain.repositories.FilterRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.GetFilterUseCase;
import com.ralvevo.naroureader.domain.usecases.GetTagMastersUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.ProgressState;
import com.ralvevo.naroureader.filters.FilterDateRangeManager;
import com.ralvevo.naroureader.filters.FilterType;
import com.ralvevo.naroureader.filters.GroupedFilterSub;
import com.ralvevo.naroureader.filters.ReadState;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.ConditionalRunnable;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.FilterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterEditViewModel extends BaseViewModel {
    // region LiveData
    public final MutableLiveData<Event<Pair<FilterSubBean, FilterType>>> confirmDeleteEvent = new MutableLiveData<>();
    /**
     * Requests to open the condition picker for list-style types; DateRange requests go to
     * showFilterDateRangeEvent instead, and both carry a SelectFilterConditionState built in
     * onAddRemovableConditionClick.
     */
    public final MutableLiveData<Event<SelectFilterConditionState>> selectFilterConditionEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<SelectFilterConditionState>> showFilterDateRangeEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<SelectTagState>> showSelectTagEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<SelectKeywordState>> showSelectKeywordEvent = new MutableLiveData<>();
    /**
     * Raised with true when GetFilterUseCase yields a null manager or fails; progressShown
     * switches to Empty at the same time.
     */
    public final MutableLiveData<Event<Boolean>> showFilterLoadErrorMessageEvent = new MutableLiveData<>();

    /**
     * True only while a real filter (not isNoFilter) is set; loadTagMst also reads it to decide
     * whether to refresh the tag labels.
     */
    public final MutableLiveData<Boolean> shown = new MutableLiveData<>(false);
    public final MutableLiveData<String> subtitle = new MutableLiveData<>();
    /**
     * Set to Progress in the constructor, to Main after the conditions are published and to Empty
     * when loading fails.
     */
    public final MutableLiveData<ProgressState> progressShown = new MutableLiveData<>();
    public final MutableLiveData<FilterBean> conditionGeneral = new MutableLiveData<>();
    /**
     * Pair of ReadState views built from the manager's ReadState and NotReadState lists.
     */
    public final MutableLiveData<Pair<ReadState, ReadState>> conditionReadState = new MutableLiveData<>();
    /**
     * Rows for the plain removable types; a list here is null when the manager has no list for
     * that type, because getRemovableCondition returns null then.
     */
    public final MutableLiveData<List<RemovableListItem>> conditionSort = new MutableLiveData<>();
    public final MutableLiveData<List<RemovableListItem>> conditionWriter = new MutableLiveData<>();
    public final MutableLiveData<List<RemovableListItem>> conditionNotWriter = new MutableLiveData<>();
    public final MutableLiveData<List<RemovableListItem>> conditionDateRange = new MutableLiveData<>();
    public final MutableLiveData<List<RemovableListItem>> conditionGenre = new MutableLiveData<>();
    public final MutableLiveData<List<RemovableListItem>> conditionNotGenre = new MutableLiveData<>();
    public final MutableLiveData<List<RemovableListItem>> conditionTag = new MutableLiveData<>();
    public final MutableLiveData<List<RemovableListItem>> conditionNotTag = new MutableLiveData<>();
    public final MutableLiveData<List<RemovableListItem>> conditionKeyword = new MutableLiveData<>();
    public final MutableLiveData<List<RemovableListItem>> conditionNotKeyword = new MutableLiveData<>();
    /**
     * These four carry the manager's own lists for the checkbox conditions, whose entries
     * updateMapSub swaps for the shared instances from mapSub.
     */
    public final MutableLiveData<List<FilterSubBean>> conditionNovelReadStateIndex = new MutableLiveData<>();
    public final MutableLiveData<List<FilterSubBean>> conditionSite = new MutableLiveData<>();
    public final MutableLiveData<List<FilterSubBean>> conditionLockState = new MutableLiveData<>();
    public final MutableLiveData<List<FilterSubBean>> conditionImportType = new MutableLiveData<>();
    // endregion

    // region models 等
    private boolean conditionUpdating;
    /**
     * state.filter is the current FilterBean; its seq is used for loading, for the dialog states
     * and for grouping the tag and keyword conditions.
     */
    private final FilterListState state;
    /**
     * Readiness keys of loadFilter: KEY_FILTER_SET follows onSetFilter, and KEY_TAG_MST_LOADED is
     * marked once loadTagMst gets its result.
     */
    private final int KEY_FILTER_SET = 0;
    private final int KEY_TAG_MST_LOADED = 1;
    private final ConditionalRunnable loadFilter;
    /**
     * Lookup tables from a stored value to its display label, filled once by initConditionMap from
     * string-array resources.
     */
    private HashMap<String, String> sortOrderMap;
    private HashMap<String, String> dateRangeMap;
    private HashMap<String, String> dateRangeUnitMap;
    /**
     * Cache keyed by type and condition, so each checkbox condition has a single FilterSubBean
     * instance; it is not cleared when the filter changes, and its entries carry only the type and
     * the condition.
     */
    private final Map<String, FilterSubBean> mapSub = new HashMap<>();
    /**
     * Null until loadTagMst completes; while it is null, updateConditions publishes nothing and
     * tag labels stay null.
     */
    private Map<Long, TagMaster> tagMasters;
    /**
     * Loaded conditions of the current filter; null before the first load finishes and after
     * switching to no filter, and the event handlers return early while it is null.
     */
    private FilterManager manager;
    /**
     * Starts as a mock so that onSetFilter and loadFilter can call cancel before any real load has
     * been started.
     */
    private Subscription filterManagerTask = Async.SubscriptionMock;
    // endregion

    public FilterEditViewModel(@NonNull SavedStateHandle savedStateHandle) {
        super(savedStateHandle);

        state = (FilterListState) ensureStates(FilterListState::new);
        // The label maps must exist before any condition text is built, so they are filled first.
        initConditionMap();
        // Wraps loadFilter together with the two readiness keys that onSetFilter and loadTagMst
        // mark.
        loadFilter = new ConditionalRunnable(this::loadFilter, KEY_FILTER_SET, KEY_TAG_MST_LOADED);

        // Progress shows until a filter is loaded; the tag master request starts at once,
        // whichever filter is set.
        progressShown.setValue(ProgressState.Progress);
        loadTagMst();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        super.onPause(owner);
        // Pausing hands the current manager to saveFilter, so edits are written when the screen is
        // left.
        saveConditions();
    }

    public void onSetFilter(FilterBean filterBean) {
        // Before switching to a different filter, the loaded conditions of the previous one are
        // saved; setting the same seq again does not trigger a save.
        if (manager != null && state.filter.getSeq() != filterBean.getSeq()) saveConditions();
        state.filter = filterBean;
        subtitle.setValue(filterBean.getListName());

        // No filter: drop the manager, clear the filter readiness key, hide the editor and cancel
        // the pending load.
        if (filterBean.isNoFilter()) {
            manager = null;
            loadFilter.setNotReady(KEY_FILTER_SET);
            shown.setValue(false);
            filterManagerTask.cancel();
        }
        else {
            // For a real filter only the readiness key is marked here; the loading itself happens
            // in loadFilter, and the previous manager stays in place until that load replaces it.
            loadFilter.setReady(KEY_FILTER_SET);
            shown.setValue(true);
        }
    }

    /**
     * Writes straight into the manager's FilterBean; ignored while conditions are being published
     * or when nothing is loaded. The two handlers below follow the same pattern.
     */
    public void onReadingStateChange(int readingState) {
        if (conditionUpdating) return;
        if (manager == null) return;
        var bean = manager.filterBean;
        if (bean == null) return;

        bean.setReadingState(readingState);
    }

    public void onNovelStateChange(int novelState) {
        if (conditionUpdating) return;
        if (manager == null) return;
        var bean = manager.filterBean;
        if (bean == null) return;

        bean.setNovelState(novelState);
    }

    public void onNovelTypeChange(int novelType) {
        if (conditionUpdating) return;
        if (manager == null) return;
        var bean = manager.filterBean;
        if (bean == null) return;

        bean.setNovelType(novelType);
    }

    /**
     * Returns the manager's list for the type, creating and storing an empty one when it is
     * absent, so callers can add to it directly.
     */
    private ArrayList<FilterSubBean> ensureConditions(FilterManager manager,
                                                      FilterType filterType) {
        var conditions = manager.get(filterType.value());

        if (conditions == null) {
            conditions = new ArrayList<>();
            manager.put(filterType.value(), conditions);
        }

        return conditions;
    }

    /**
     * Hands out one FilterSubBean per type and condition, keyed by the type's string form plus "/"
     * plus the condition. Because the same type and condition always yield the same object,
     * contains and remove in setCondition find the entry that updateMapSub put into the manager's
     * list.
     */
    private FilterSubBean ensureSub(FilterType type, String condition) {
        String key = type + "/" + condition;
        FilterSubBean sub = mapSub.get(key);

        if (sub == null) {
            sub = new FilterSubBean();

            sub.setFilterType(type.value());
            sub.setCondition(condition);
            mapSub.put(key, sub);
        }

        return sub;
    }

    /**
     * Replaces each checkbox-type list of a freshly loaded manager with the cached instances from
     * ensureSub and drops duplicates; for example, a loaded list with two entries of condition 1
     * becomes one entry. Empty or missing lists are left as they are.
     */
    private void updateMapSub() {
        FilterType[] types = {
                FilterType.ReadStateIndex, FilterType.Site,
                FilterType.LockState, FilterType.ImportType,
        };

        for (FilterType type : types) {
            int key = type.value();
            var oldList = manager.get(key);

            if (oldList == null || oldList.isEmpty()) continue;

            var newList = new ArrayList<FilterSubBean>(oldList.size());
            for (var sub : oldList) {
                sub = ensureSub(type, sub.getCondition());
                if (!newList.contains(sub)) newList.add(sub);
            }
            manager.put(key, newList);
        }
    }

    /**
     * Adds or removes one checkbox condition; adding twice keeps a single entry, and removing an
     * absent one changes nothing.
     */
    public void setCondition(FilterType type, String condition, boolean active) {
        if (conditionUpdating) return;
        if (manager == null) return;

        var list = ensureConditions(manager, type);
        var sub = ensureSub(type, condition);

        if (active) {
            if (!list.contains(sub)) list.add(sub);
        }
        else {
            list.remove(sub);
        }
    }

    public void onReadStateForIndexChange(boolean checked) {
        // The read-state-for-index checkbox has the single condition value 1.
        setCondition(FilterType.ReadStateIndex, "1", checked);
    }

    public void onSiteChange(String site, boolean checked) {
        setCondition(FilterType.Site, site, checked);
    }

    public void onLockChange(String lockState, boolean checked) {
        setCondition(FilterType.LockState, lockState, checked);
    }

    public void onImportTypeChange(String importType, boolean checked) {
        setCondition(FilterType.ImportType, importType, checked);
    }

    /**
     * Publishes a picker request for the list-style types. Sort and the Genre types pass false,
     * false; the Writer types pass true, false; both include the current conditions. DateRange
     * passes no current list and true, true on its own event, and any other type is ignored.
     */
    public void onAddRemovableConditionClick(FilterType type) {
        if (conditionUpdating) return;
        if (manager == null) return;
        var conditions = manager.get(type.value());
        SelectFilterConditionState state;

        switch (type) {
            case Sort:
            case Genre:
            case NotGenre:
                state = new SelectFilterConditionState(
                        this.state.filter.getSeq(), type,
                        getCurrentConditions(conditions),
                        false, false);
                Event.set(selectFilterConditionEvent, state);
                break;
            case Writer:
            case NotWriter:
                state = new SelectFilterConditionState(
                        this.state.filter.getSeq(), type,
                        getCurrentConditions(conditions),
                        true, false);
                Event.set(selectFilterConditionEvent, state);
                break;
            case DateRange:
                state = new SelectFilterConditionState(
                        this.state.filter.getSeq(), type,
                        null, true, true);
                Event.set(showFilterDateRangeEvent, state);
                break;
            default:
                break;
        }
    }

    /**
     * Only asks the view to confirm; the actual removal happens in onConfirmedDelete.
     */
    public void onRemoveRemovableConditionClick(FilterSubBean sub) {
        if (conditionUpdating) return;
        if (sub == null) return;
        if (manager == null) return;

        var filterType = FilterType.valueOf(sub.getFilterType());
        Event.set(confirmDeleteEvent, Pair.create(sub, filterType));
    }

    /**
     * Reopens the tag or keyword dialog for the group holding sub. The manager's list is grouped
     * by subKey, and the group of sub supplies the values that are preselected; a missing group
     * ends the call.
     */
    public void onEditRemovableConditionClick(FilterSubBean sub) {
        if (conditionUpdating) return;
        if (sub == null) return;
        if (manager == null) return;

        var filter = manager.filterBean;
        var type = sub.getFilterType();
        var allSubs = GroupedFilterSub.Tag.fromList(type, filter.getSeq(), manager);
        var subs = allSubs.getGroups().get(sub.getSubKey());

        if (subs == null) return;

        var filterType = FilterType.valueOf(type);
        SelectTagState tagState;
        SelectKeywordState keywordState;
        long[] tags;
        String[] keywords;

        switch (FilterType.valueOf(type)) {
            case Tag:
            case NotTag:
                tags = new long[subs.size()];
                for (int i = 0; i < subs.size(); ++i) {
                    // These conditions hold numeric ids as strings, which are parsed back to long
                    // here.
                    tags[i] = Long.parseLong(subs.get(i).getCondition());
                }
                tagState = new SelectTagState(
                        RootModule.s(filterType.text()),
                        state.filter.getSeq(),
                        FilterType.valueOf(type),
                        sub.getSubKey(), tags);
                Event.set(showSelectTagEvent, tagState);
                break;
            case Keyword:
            case NotKeyword:
                keywords = new String[subs.size()];
                for (int i = 0; i < subs.size(); ++i) {
                    keywords[i] = subs.get(i).getCondition();
                }
                keywordState = new SelectKeywordState(
                        RootModule.s(filterType.text()),
                        state.filter.getSeq(),
                        FilterType.valueOf(type),
                        sub.getSubKey(), keywords);
                Event.set(showSelectKeywordEvent, keywordState);
                break;
            default:
                return;
        }
    }

    /**
     * Opens the tag or keyword dialog with no group and no preselected values.
     */
    public void onAddTagConditionClick(FilterType type) {
        if (conditionUpdating) return;
        if (manager == null) return;

        SelectTagState tagState;
        SelectKeywordState keywordState;

        switch (type) {
            case Tag:
            case NotTag:
                tagState = new SelectTagState(
                        RootModule.s(type.text()),
                        state.filter.getSeq(),
                        type, null, new long[0]);
                Event.set(showSelectTagEvent, tagState);
                break;
            case Keyword:
            case NotKeyword:
                keywordState = new SelectKeywordState(
                        RootModule.s(type.text()),
                        state.filter.getSeq(), type, null, new String[0]);
                Event.set(showSelectKeywordEvent, keywordState);
                break;
            default:
                break;
        }
    }

    /**
     * Each read state is kept in two lists, read and not-read; addCondition is called on each of
     * them with its own flag, so one change updates both lists.
     */
    public void onReadStateChange(String readState, boolean hasRead, boolean hasUnread) {
        if (conditionUpdating) return;
        if (manager == null) return;

        var readStates = ReadState.fromManager(manager, FilterType.ReadState);
        var unreadStates = ReadState.fromManager(manager, FilterType.NotReadState);

        readStates.addCondition(readState, hasRead);
        unreadStates.addCondition(readState, hasUnread);
    }

    /**
     * Lists that are a GroupedFilterSub drop the whole group of the sub's subKey; other lists
     * remove the stored entry with the same subSeq. In both cases the matching LiveData list is
     * then rebuilt.
     */
    public void onConfirmedDelete(FilterSubBean sub) {
        if (manager == null) return;
        if (sub == null) return;

        var filterType = FilterType.valueOf(sub.getFilterType());
        var conditions = manager.get(sub.getFilterType());

        if (conditions == null) return;

        if (conditions instanceof GroupedFilterSub) {
            var tag = (GroupedFilterSub) conditions;
            tag.removeGroup(sub.getSubKey());
            updateTagConditions(filterType);
        }
        else {
            // The sub from the view may not be the stored object, so the stored entry with the
            // same subSeq is removed; without a match, the given object is passed to remove.
            for (var cond : conditions) {
                if (cond.getSubSeq() == sub.getSubSeq()) {
                    sub = cond;
                    break;
                }
            }
            conditions.remove(sub);
            updateRemovableConditions(filterType);
        }
    }

    /**
     * Stores the picker's result under the current filter's seq with a new subSeq, then rebuilds
     * that type's list.
     */
    public void onSelectConditionDialogPositiveClose(SelectFilterConditionState state) {
        if (manager == null) return;
        int type = state.filterType.value();
        var sub = state.result;
        sub.setFilterType(type);
        sub.setSeq(this.state.filter.getSeq());

        var subs = manager.get(type);

        if (subs == null) {
            subs = new ArrayList<>();
            manager.put(type, subs);
        }

        // The new subSeq differs from every existing one: it is 0 when the list is empty or holds
        // only positive values, otherwise one below the smallest. For example, existing values 5,
        // -1, -3 move it from 0 to -2 and then to -4.
        long subSeq = 0L;

        for (var eSub : subs) {
            if (eSub.getSubSeq() <= subSeq) {
                subSeq = eSub.getSubSeq() - 1L;
            }
        }

        sub.setSubSeq(subSeq);
        subs.add(sub);
        updateRemovableConditions(FilterType.valueOf(type));
    }

    public void onTagSelectDialogPositiveClosed(@NonNull SelectTagState selectTagDialogState) {
        if (manager == null) return;

        int type = selectTagDialogState.filterType.value();
        long seq = selectTagDialogState.seq;
        String subKey = selectTagDialogState.group;
        long[] selectedTagIds = selectTagDialogState.resultIDs;
        boolean isAnd = selectTagDialogState.isAnd;

        // A value of -1 marks a state with no type or no filter seq; such results are dropped.
        if (-1 == type) return;
        if (-1L == seq) return;

        // An empty selection for an existing group is treated as a delete request and routed to
        // the confirmation event; with no group there is nothing to do.
        if (selectedTagIds == null || selectedTagIds.length == 0) {
            if (TextUtils.isEmpty(subKey)) return;
            var tag = GroupedFilterSub.Tag.fromList(type, state.filter.getSeq(), manager);
            var group = tag.getGroups().get(subKey);
            if (group == null || group.isEmpty()) return;
            onRemoveRemovableConditionClick(group.get(0));
            return;
        }

        var tag = GroupedFilterSub.Tag.fromList(type, seq, manager);

        // With isAnd, all selected ids go into the one group under subKey; otherwise they are
        // handed to setGroups.
        if (isAnd) {
            tag.setGroup(subKey, selectedTagIds);
        }
        else {
            tag.setGroups(subKey, selectedTagIds);
        }

        // Rebuilds the list for the type through getTagCondition.
        updateTagConditions(FilterType.valueOf(type));
    }

    /**
     * Follows the same flow as the tag dialog, with keyword strings in place of tag ids.
     */
    public void onSelectKeywordDialogPositiveClosed(SelectKeywordState keywordState) {
        if (manager == null) return;

        int type = keywordState.filterType.value();
        long seq = keywordState.seq;
        String subKey = keywordState.group;
        String[] keywords = keywordState.results;
        boolean isAnd = keywordState.isAnd;

        if (-1 == type) return;
        if (-1L == seq) return;

        if (keywords == null || keywords.length == 0) {
            if (TextUtils.isEmpty(subKey)) return;
            var tag = GroupedFilterSub.Tag.fromList(type, state.filter.getSeq(), manager);
            var group = tag.getGroups().get(subKey);
            if (group == null || group.isEmpty()) return;
            onRemoveRemovableConditionClick(group.get(0));
            return;
        }

        var tag = GroupedFilterSub.Tag.fromList(type, seq, manager);

        if (isAnd) {
            tag.setGroup(subKey, keywords);
        }
        else {
            tag.setGroups(subKey, keywords);
        }

        updateTagConditions(FilterType.valueOf(type));
    }

    /**
     * Keeps the tag masters for label lookup and marks their readiness key. If a filter is already
     * loaded and shown, the Tag and NotTag lists are rebuilt so their labels pick up the names.
     */
    private void loadTagMst() {
        GetTagMastersUseCase.with(0L, true)
                .on(this)
                .<Map<Long, TagMaster>>then(map -> {
                    tagMasters = map;
                    loadFilter.setReady(KEY_TAG_MST_LOADED, true);

                    if (manager != null && Boolean.TRUE.equals(shown.getValue())) {
                        setTagCondition();
                    }
                })
                .subscribe();
    }

    private void loadFilter() {
        // Any earlier load is cancelled before a new one starts for the seq of state.filter.
        filterManagerTask.cancel();
        filterManagerTask = GetFilterUseCase.with(state.filter.getSeq())
                .on(this)
                .<FilterManager>then(manager -> {
                    // A null manager is reported in the same way as a failure.
                    if (manager == null) {
                        Event.set(showFilterLoadErrorMessageEvent, true);
                        progressShown.setValue(ProgressState.Empty);
                        return;
                    }

                    this.manager = manager;
                    // The checkbox lists are swapped for cached instances before publishing, so
                    // the checkbox handlers work on the same objects the view receives.
                    updateMapSub();
                    // conditionUpdating stays true while the LiveData values are set, so handlers
                    // that the view calls back during that time return without writing.
                    conditionUpdating = true;
                    updateConditions();
                    conditionUpdating = false;
                    progressShown.setValue(ProgressState.Main);
                })
                .error(t -> {
                    Event.set(showFilterLoadErrorMessageEvent, true);
                    progressShown.setValue(ProgressState.Empty);
                })
                .subscribe();
    }

    /**
     * Each map takes a stored value to its label: sort values, date-range column names and
     * date-range units.
     */
    private void initConditionMap() {
        sortOrderMap = new HashMap<>();
        createMap(sortOrderMap, R.array.sort, R.array.sort_values);
        dateRangeMap = new HashMap<>();
        createMap(dateRangeMap, R.array.filter_date_range, R.array.filter_date_range_value);
        dateRangeUnitMap = new HashMap<>();
        createMap(dateRangeUnitMap, R.array.filter_date_range_unit, R.array.filter_date_range_unit_value);
    }

    /**
     * Pairs the entries by index, with the values array as key and the labels array as value, so
     * v[0] maps to k[0]. The values array must be at least as long as the labels array.
     */
    private void createMap(HashMap<String, String> map, int keys, int values) {
        Resources res = getContext().getResources();
        String[] k = res.getStringArray(keys);
        String[] v = res.getStringArray(values);

        for (int i = 0; i < k.length; i++) {
            map.put(v[i], k[i]);
        }
    }

    /**
     * Publishes every condition group of the loaded manager; it does nothing until both the tag
     * masters and the manager are present.
     */
    private void updateConditions() {
        var manager = this.manager;
        if (tagMasters == null || manager == null) return;
        setRemovableConditions();

        conditionGeneral.setValue(manager.filterBean);
        conditionNovelReadStateIndex.setValue(manager.get(FilterType.ReadStateIndex.value()));
        conditionSite.setValue(manager.get(FilterType.Site.value()));
        conditionLockState.setValue(manager.get(FilterType.LockState.value()));
        conditionImportType.setValue(manager.get(FilterType.ImportType.value()));
        var readStates = ReadState.fromManager(manager, FilterType.ReadState);
        var unreadStates = ReadState.fromManager(manager, FilterType.NotReadState);
        conditionReadState.setValue(Pair.create(readStates, unreadStates));
    }

    /**
     * Plain types get their rows from getRemovableCondition; tag and keyword types get grouped
     * rows from getTagCondition.
     */
    private void setRemovableConditions() {
        conditionSort.setValue(getRemovableCondition(FilterType.Sort));
        conditionWriter.setValue(getRemovableCondition(FilterType.Writer));
        conditionNotWriter.setValue(getRemovableCondition(FilterType.NotWriter));
        conditionDateRange.setValue(getRemovableCondition(FilterType.DateRange));
        setTagCondition();
        conditionKeyword.setValue(getTagCondition(FilterType.Keyword));
        conditionNotKeyword.setValue(getTagCondition(FilterType.NotKeyword));
        conditionGenre.setValue(getRemovableCondition(FilterType.Genre));
        conditionNotGenre.setValue(getRemovableCondition(FilterType.NotGenre));
    }

    private void setTagCondition() {
        conditionTag.setValue(getTagCondition(FilterType.Tag));
        conditionNotTag.setValue(getTagCondition(FilterType.NotTag));
    }

    @Nullable
    private MutableLiveData conditionFrom(@NonNull FilterType type) {
        switch (type) {
            case Sort:
                return conditionSort;
            case Genre:
                return conditionGenre;
            case NotGenre:
                return conditionNotGenre;
            case Writer:
                return conditionWriter;
            case NotWriter:
                return conditionNotWriter;
            case DateRange:
                return conditionDateRange;
            case Tag:
                return conditionTag;
            case NotTag:
                return conditionNotTag;
            case Keyword:
                return conditionKeyword;
            case NotKeyword:
                return conditionNotKeyword;
            default:
                return null;
        }
    }

    private void updateTagConditions(@NonNull FilterType type) {
        updateRemovableConditions(type, t -> getTagCondition((FilterType) t));
    }

    /**
     * Builds one row per group, joining the labels of the group's entries with single spaces. For
     * example, tags named A and B give " A B", cut to "A B" by substring(1). filterSub is the
     * group's first entry, whose subKey the edit and delete handlers use to find the group again;
     * text1 is null for an empty group.
     */
    private List<RemovableListItem> getTagCondition(@NonNull FilterType type) {
        var groups = GroupedFilterSub.Tag.fromList(type.value(), state.filter.getSeq(), manager);
        var list = new ArrayList<RemovableListItem>(groups.size());
        var builder = new StringBuilder();

        for (var group : groups.getGroups().values()) {
            var item = new RemovableListItem();
            builder.setLength(0);
            FilterSubBean firstSub = null;

            for (var sub : group) {
                builder.append(" ").append(getConditionString(sub));
                if (firstSub == null) firstSub = sub;
            }

            if (builder.length() > 0) {
                item.text1 = builder.substring(1);
            }
            else {
                item.text1 = null;
            }

            item.text2 = null;
            item.filterSub = firstSub;
            list.add(item);
        }

        return list;
    }

    private void updateRemovableConditions(@NonNull FilterType type) {
        updateRemovableConditions(type, t -> getRemovableCondition((FilterType) t));
    }

    private void updateRemovableConditions(@NonNull FilterType type,
                                           @NonNull Function getter) {
        var data = conditionFrom(type);
        if (data == null) return;

        data.setValue(getter.apply(type));
    }

    /**
     * One row per stored entry, with its label and, for date ranges, a second line; returns null
     * when the manager has no list for the type.
     */
    private List<RemovableListItem> getRemovableCondition(@NonNull FilterType type) {
        var conditions = manager.get(type.value());
        if (conditions == null) return null;

        var list = new ArrayList<RemovableListItem>(conditions.size());

        for (var condition : conditions) {
            var item = new RemovableListItem();
            item.text1 = getConditionString(condition);
            item.text2 = getConditionSubString(condition);
            item.filterSub = condition;
            list.add(item);
        }

        return list;
    }

    /**
     * Returns the label of one entry, or null when no label is found.
     */
    private String getConditionString(@NonNull FilterSubBean sub) {
        String text = null;

        switch (FilterType.valueOf(sub.getFilterType())) {
            case Sort:
                text = sortOrderMap.get(sub.getCondition());
                break;
            case Genre:
            case NotGenre:
                int genre = Integer.parseInt(sub.getCondition());
                // subKey "0" selects the NormalGenre table and any other value the NocGenre table;
                // the condition holds the genre number.
                text = ("0".equals(sub.getSubKey()) ? ApiUtil.Genre.NormalGenre : ApiUtil.Genre.NocGenre).get(genre);
                break;
            case Writer:
            case NotWriter:
            case Keyword:
            case NotKeyword:
                text = sub.getCondition();
                break;
            case DateRange:
                // Date ranges show the label of their column name; when newInstance gives null,
                // the text stays null.
                FilterDateRangeManager manager = FilterDateRangeManager.newInstance(sub);
                if (manager != null) text = dateRangeMap.get(manager.columnName);
                break;
            case Tag:
            case NotTag:
                // Tag labels need the tag masters and a numeric condition; otherwise, or for an
                // unknown id, the text stays null.
                if (tagMasters == null || !TextUtils.isDigitsOnly(sub.getCondition())) break;

                var id = Long.parseLong(sub.getCondition());
                var tag = tagMasters.get(id);

                if (tag != null) text = tag.name;
                break;
            default:
                break;
        }

        return text;
    }

    /**
     * Only date ranges have a second line: the value, the unit label and before or after, combined
     * by the filter_date_range_format string.
     */
    private String getConditionSubString(@NonNull FilterSubBean sub) {
        if (FilterType.valueOf(sub.getFilterType()) == FilterType.DateRange) {
            FilterDateRangeManager manager = FilterDateRangeManager.newInstance(sub);
            if (manager != null) {
                var conditionValue = manager.conditionValue;
                var unit = dateRangeUnitMap.get(manager.conditionUnit);
                var direction = RootModule.s(manager.isDirectionBefore ? R.string.filter_date_range_before : R.string.filter_date_range_after);
                return RootModule.s(R.string.filter_date_range_format, conditionValue, unit, direction);
            }
        }

        return null;
    }

    /**
     * Copies the value and subKey of each entry so the picker sees what is already chosen; a null
     * list gives an empty result.
     */
    private ArrayList<ConditionItem> getCurrentConditions(ArrayList<FilterSubBean> subBeans) {
        var conditions = new ArrayList<ConditionItem>();

        if (subBeans != null) {
            for (FilterSubBean sub : subBeans) {
                var item = new ConditionItem();
                item.value = sub.getCondition();
                item.subKey = sub.getSubKey();
                conditions.add(item);
            }
        }

        return conditions;
    }

    private void saveConditions() {
        if (manager == null) return;
        saveFilter();
    }

    private void saveFilter() {
        if (manager == null) return;
        // The repository is obtained on the calling thread; only the update runs in the launched
        // task.
        FilterRepository repository = RepositoryModule.provideFilter();
        var current = manager;
        Async.launch(() -> {
            // A clone of the manager held when saving was requested is handed to the repository
            // off the calling thread. once() keeps the task from being repeated.
            repository.update(current.clone());
            return true;
        }).once();
    }

    /**
     * One row of a removable list: text1 is the label, text2 an optional second line, and
     * filterSub the entry the row stands for, which is passed back to the edit and delete
     * handlers.
     */
    public static class RemovableListItem {
        public String text1, text2;
        public FilterSubBean filterSub;
    }
}
