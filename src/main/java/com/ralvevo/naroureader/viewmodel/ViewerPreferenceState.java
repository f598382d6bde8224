/*
 * Saved viewer preference state: the no-argument constructor marks it invalid, the other records
 * whether web view is shown.
 */
package com.ralvevo.naroureader.viewmodel;

public class ViewerPreferenceState implements VMState {
    final boolean isInvalid;

    boolean isViewingWeb;

    public ViewerPreferenceState() {
        isInvalid = true;
    }

    public ViewerPreferenceState(boolean isViewingWeb) {
        this.isInvalid = false;
        this.isViewingWeb = isViewingWeb;
    }
}
