/*
 * Saved-state holder for an import viewer: the page url and its options, the search query, and an
 * init flag; the no-argument form marks the state invalid, while the full form leaves it valid.
 */
package com.ralvevo.naroureader.viewmodel;

public class ImportViewerState implements VMState {
    String query; // for search function
    boolean isActionSearchStarted;

    boolean isInitialized;

    String url;
    boolean isImport;
    boolean isScalable;
    boolean openWithReader;
    boolean isInvalid;

    public ImportViewerState() {
        this.isInvalid = true;
    }

    public ImportViewerState(String url, boolean isImport, boolean isScalable, boolean openWithReader) {
        this.url = url;
        this.isImport = isImport;
        this.isScalable = isScalable;
        this.openWithReader = openWithReader;
    }
}
