/*
 * Carries the inputs and outcome of the filter condition picker: the parent seq, the filter type,
 * the items already chosen, two display flags, and the result set when the picker closes with OK.
 * The no-argument constructor lets ensureStates create an empty instance.
 */
package com.ralvevo.naroureader.viewmodel;

import com.ralvevo.naroureader.beans.ConditionItem;
import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.filters.FilterType;

import java.util.ArrayList;

public class SelectFilterConditionState implements VMState {
    public long parentSeq;
    public FilterType filterType;
    /**
     * Items listed here are excluded from the options the picker offers.
     */
    public ArrayList<ConditionItem> items;
    public boolean isSearchable;
    public boolean isShowOkButton;
    /**
     * Set by SelectFilterConditionViewModel.onPositiveClose just before the state is emitted.
     */
    public FilterSubBean result;

    SelectFilterConditionState() {}

    public SelectFilterConditionState(long parentSeq, FilterType filterType, ArrayList<ConditionItem> items, boolean isSearchable, boolean isShowOkButton) {
        this.parentSeq = parentSeq;
        this.filterType = filterType;
        this.items = items;
        this.isSearchable = isSearchable;
        this.isShowOkButton = isShowOkButton;
    }
}
