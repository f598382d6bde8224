/*
 * Keeps a novel code and a packed read-state filter, and asks its view to show the matching list
 * once. setArguments stores the values and builds fresh state. onCreate and onRestoreInstanceState
 * replace that state with the serialized copy when the bundle holds one. Because isNeedSetContent
 * is saved as false after the first display, a restored screen does not show the list again.
 */
package com.ralvevo.naroureader.presenters;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class ChapterListActivityPresenter extends BasePresenter {

    @NonNull
    private final View mView;
    private String mNCode;
    private int mPackedReadStateFilter;

    public ChapterListActivityPresenter(@NonNull View view) {
        mView = view;
    }

    private static class StateHolder implements Serializable {
        private String nCode;
        private int packedReadStateFilter;
        private boolean isNeedSetContent;
    }
    private StateHolder mState;
    /**
     * With a null bundle, or one holding no state, a new holder is built from the current fields
     * with display pending. Otherwise the saved holder is used as it is.
     */
    private void restoreState(Bundle savedInstanceState) {
        mState = restoreStateHolder(savedInstanceState);
        if (mState == null) {
            mState = new StateHolder();
            mState.nCode = mNCode;
            mState.isNeedSetContent = true;
            mState.packedReadStateFilter = mPackedReadStateFilter;
        }

    }

    public void setArguments(String nCode, int packedReadStateFilter) {
        mNCode = nCode;
        mPackedReadStateFilter = packedReadStateFilter;

        restoreState(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mState must already exist, so setArguments or onCreate has to run before the first
        // onResume.
        if (mState.isNeedSetContent) {
            mState.isNeedSetContent = false;
            mView.showList(mState.nCode, mState.packedReadStateFilter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        saveState(savedInstanceState, mState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
    }

    public interface View {
        void showList(String nCode, int packedReadStateFilter);
    }
}
