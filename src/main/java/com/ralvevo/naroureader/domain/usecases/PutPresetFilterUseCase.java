/*
 * Creates preset filter rows in the database within one SqlUtility transaction. The chosen
 * PresetFilter selects which presets are built. All builds the history, not-read-all-yet, trial
 * and excluded presets, in that order. Each preset inserts a FilterBean with a localized name and
 * the next priority, loads the FilterManager for the new id, fills sort and condition lists keyed
 * by FilterType, and saves the manager with repos.update. The boolean that results is false if any
 * selected preset's insert returned a negative id.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.domain.repositories.FilterRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.enums.PresetFilter;
import com.ralvevo.naroureader.filters.FilterDateRangeManager;
import com.ralvevo.naroureader.filters.FilterType;
import com.ralvevo.naroureader.utils.FilterManager;
import com.ralvevo.naroureader.utils.SqlUtility;

import java.util.ArrayList;

/**
 * プリセットフィルタをDBに挿入
 */
public class PutPresetFilterUseCase extends Async<Boolean> {

    private final PresetFilter filter;
    private final FilterRepository repos;

    public static Builder<Boolean> with(PresetFilter filter) {
        return new Builder<>(new PutPresetFilterUseCase(filter));
    }

    private PutPresetFilterUseCase(PresetFilter filter) {
        this.filter = filter;
        this.repos = RepositoryModule.provideFilter();
    }

    @Override
    protected Boolean task() {
        final Context context = RootModule.getContext();
        return insertPresetFilter(context);
    }

    private boolean insertPresetFilter(Context context) {
        // The inserts run as one SqlUtility transaction, and the boolean it yields is returned.
        return SqlUtility.transaction(() -> doInsertPresetFilter(context));
    }

    private boolean doInsertPresetFilter(Context context) {
        boolean result = true;
        boolean insertHistory = false;
        // This local shadows the field and holds All, so each check below reads as "everything was
        // requested, or this particular preset was".
        PresetFilter filter = PresetFilter.All;
        if (filter == this.filter || PresetFilter.History == this.filter) {
            insertHistory = insertHistoryFilter(context);
            // &= lets the remaining presets still run after one fails, while the combined result
            // stays false from that point on.
            result &= insertHistory;
        }
        if (filter == this.filter || PresetFilter.NotReadingAllYet == this.filter) {
            result &= insertNotReadingAllYetFilter(context);
        }
        if (filter == this.filter || PresetFilter.Trial == this.filter) {
            result &= insertTrialFilter(context);
        }
        if (filter == this.filter || PresetFilter.Excluded == this.filter) {
            result &= insertExcludedFilter(context);
        }
        return result;
    }

    private boolean insertHistoryFilter(Context context) {
        FilterBean filterBean = new FilterBean();
        filterBean.setListName(context.getString(R.string.filter_preset_history_name));
        // nextPriority(0) is queried separately for each preset, after any earlier preset in the
        // same run has already been inserted.
        filterBean.setPriority(repos.nextPriority(0));

        long filterId = insertFilter(filterBean);
        // A negative id from the insert aborts this preset before its manager is touched, and the
        // combined result becomes false.
        if (0 > filterId) {
            return false;
        }

        FilterManager manager = repos.getFilterManager(filterId);
        setSortOrder(manager);

        // Builds a DateRange condition on shiori_datetime with offset "-3 months" and
        // isDirectionBefore false, serializes it with toConditionString and stores it under the
        // DateRange key.
        ArrayList<FilterSubBean> dateRangeList = new ArrayList<>(1);
        FilterDateRangeManager dateRangeManager = new FilterDateRangeManager();
        dateRangeManager.columnName = "shiori_datetime";
        dateRangeManager.isDirectionBefore = false;
        dateRangeManager.condition = "-3 months";

        FilterSubBean dateRange = new FilterSubBean();
        dateRange.setFilterType(FilterType.DateRange.value());
        dateRange.setCondition(dateRangeManager.toConditionString());
        dateRangeList.add(dateRange);
        manager.put(FilterType.DateRange.value(), dateRangeList);

        repos.update(manager);

        return true;
    }

    private boolean insertNotReadingAllYetFilter(Context context) {
        FilterBean filterBean = new FilterBean();
        filterBean.setListName(context.getString(R.string.filter_preset_not_reading_all_yet_name));
        filterBean.setPriority(repos.nextPriority(0));
        // Apart from the name and priority, reading state 1 is the only field set on this bean;
        // sorting comes from setSortOrder.
        filterBean.setReadingState(1);

        long filterId = insertFilter(filterBean);
        if (0 > filterId) {
            return false;
        }

        FilterManager manager = repos.getFilterManager(filterId);
        setSortOrder(manager);

        repos.update(manager);

        return true;
    }

    private boolean insertTrialFilter(Context context) {
        FilterBean filterBean = new FilterBean();
        filterBean.setListName(context.getString(R.string.filter_preset_trial_name));
        filterBean.setPriority(repos.nextPriority(0));

        long filterId = insertFilter(filterBean);
        if (0 > filterId) {
            return false;
        }

        FilterManager manager = repos.getFilterManager(filterId);
        // The list setSortOrder handed to the manager gets regist_datetime desc appended after
        // shiori_datetime desc as a second sort key.
        ArrayList<FilterSubBean> sortList = setSortOrder(manager);

        FilterSubBean sort = new FilterSubBean();
        sort.setFilterType(FilterType.Sort.value());
        sort.setCondition("regist_datetime desc");
        sortList.add(sort);

        ArrayList<FilterSubBean> importList = new ArrayList<>(1);
        FilterSubBean importFilter = new FilterSubBean();
        importFilter.setFilterType(FilterType.ImportType.value());
        // This preset uses the ImportType condition "1"; the excluded preset uses "2".
        importFilter.setCondition("1");
        importList.add(importFilter);
        manager.put(FilterType.ImportType.value(), importList);

        repos.update(manager);

        return true;
    }

    private boolean insertExcludedFilter(Context context) {
        FilterBean filterBean = new FilterBean();
        filterBean.setListName(context.getString(R.string.filter_preset_excluded_name));
        filterBean.setPriority(repos.nextPriority(0));

        long filterId = insertFilter(filterBean);
        if (0 > filterId) {
            return false;
        }

        FilterManager manager = repos.getFilterManager(filterId);
        setSortOrder(manager);

        // This new list is put under the same Sort key that setSortOrder just used, with
        // regist_datetime desc as its single entry.
        ArrayList<FilterSubBean> sortList = new ArrayList<>(1);
        FilterSubBean sort = new FilterSubBean();
        sort.setFilterType(FilterType.Sort.value());
        sort.setCondition("regist_datetime desc");
        sortList.add(sort);
        manager.put(FilterType.Sort.value(), sortList);

        ArrayList<FilterSubBean> importList = new ArrayList<>(1);
        FilterSubBean importFilter = new FilterSubBean();
        importFilter.setFilterType(FilterType.ImportType.value());
        importFilter.setCondition("2");
        importList.add(importFilter);
        manager.put(FilterType.ImportType.value(), importList);

        repos.update(manager);

        return true;
    }

    private long insertFilter(FilterBean filterBean) {
        // parseId reads the last path segment of the returned URI as the row id and returns -1
        // when there is no segment; callers treat a negative id as failure.
        Uri uri = repos.put(filterBean);
        return ContentUris.parseId(uri);
    }

    /**
     * Builds a single shiori_datetime desc sort entry, registers it under FilterType.Sort and
     * returns that list, so callers can append further keys to it.
     */
    private ArrayList<FilterSubBean> setSortOrder(FilterManager manager) {
        FilterSubBean sort = new FilterSubBean();
        sort.setFilterType(FilterType.Sort.value());
        sort.setCondition("shiori_datetime desc");

        ArrayList<FilterSubBean> sortList = new ArrayList<>();
        sortList.add(sort);
        manager.put(FilterType.Sort.value(), sortList);

        return sortList;
    }
}
