/*
 * Saved state for the index page screen: the no-arg constructor marks it invalid and leaves it
 * without a page, while the other constructor holds the page to show.
 */
package com.ralvevo.naroureader.viewmodel;

import com.ralvevo.naroureader.domain.entities.IndexPage;

public class IndexPageState implements VMState {
    public final boolean isInvalid;
    boolean isInitialized;
    IndexPage page;
    public int lastPage;
    boolean isImporting;

    public IndexPageState() {
        isInvalid = true;
    }

    public IndexPageState(IndexPage page) {
        isInvalid = false;
        this.page = page;
    }

    public IndexPage page() {
        return page;
    }
}
