/*
 * Holds the arguments, the mode and the result of the tag dialog, and is restored through the view
 * model's saved state.
 */
package com.ralvevo.naroureader.viewmodel;

import com.ralvevo.naroureader.filters.FilterType;

public class SelectTagState implements VMState {
    public String title;
    public String nCode;
    public long[] targetIDs;

    public long seq;
    public FilterType filterType;
    public String group;

    public long[] originalIDs;
    public boolean isSingle;
    public boolean isAnd;
    public boolean isAddMode = true;

    public long[] resultIDs;

    /**
     * Used through SelectTagState::new as the default supplier in SelectTagDialogViewModel.
     */
    SelectTagState() {}
    public SelectTagState(String title, String nCode, long[] targetIDs) {
        this.title = title;
        this.nCode = nCode;
        this.targetIDs = targetIDs;

        // Single mode only when a novel code is given. A null nCode selects multi mode.
        this.isSingle = (nCode != null);
    }
    public SelectTagState(String title, long seq, FilterType filterType, String group, long[] originalIDs) {
        this.title = title;
        this.seq = seq;
        this.filterType = filterType;
        this.group = group;
        this.originalIDs = originalIDs;

        // This filter-origin form is always single mode and defaults to AND.
        this.isSingle = true;
        this.isAnd = true;
    }
}
