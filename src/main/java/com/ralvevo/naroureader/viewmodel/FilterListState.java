/*
 * Saved-state holder for a filter list: whether the toolbar shows and which folder or filter is
 * current, defaulting to no toolbar and the no-filter bean.
 */
package com.ralvevo.naroureader.viewmodel;

import com.ralvevo.naroureader.beans.FilterBean;

public class FilterListState implements VMState {
    public boolean showToolbar;
    public FilterBean filter;

    FilterListState() {
        this(false);
    }

    public FilterListState(boolean showToolbar) {
        this(showToolbar, FilterBean.noFilter());
    }

    public FilterListState(boolean showToolbar, FilterBean filter) {
        this.showToolbar = showToolbar;
        this.filter = filter;
    }
}
