/*
 * Carries the keyword picker's inputs and its outputs. The inputs are the title, seq, filter type,
 * group and the originally selected keywords. The outputs are the chosen keywords and whether they
 * combine with AND. The full constructor defaults isAnd to true.
 */
package com.ralvevo.naroureader.viewmodel;

import com.ralvevo.naroureader.filters.FilterType;

public class SelectKeywordState implements VMState {
    public String title;
    public long seq;
    public FilterType filterType;
    public String group;
    public boolean isAnd;
    /**
     * results is filled only when the picker closes with OK.
     */
    public String[] originals, results;

    public SelectKeywordState() {}

    public SelectKeywordState(String title, long seq, FilterType filterType, String group, String[] originals) {
        this.title = title;
        this.seq = seq;
        this.filterType = filterType;
        this.group = group;
        this.originals = originals;
        this.isAnd = true;
    }
}
