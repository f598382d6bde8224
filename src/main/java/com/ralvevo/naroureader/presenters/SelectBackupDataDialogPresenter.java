/*
 * Loads the list of backup files for a selection dialog. It shows a progress view when created,
 * fetches the files once through GetBackupDataUseCase, and then switches the view to the list or
 * to the empty view. A chosen BackupFile is passed back to the view as its underlying File.
 */
package com.ralvevo.naroureader.presenters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.ralvevo.naroureader.domain.entities.BackupFile;
import com.ralvevo.naroureader.domain.usecases.GetBackupDataUseCase;

import java.io.File;
import java.util.List;

public class SelectBackupDataDialogPresenter extends BasePresenter {
    public interface View extends BaseView {
        @Override
        Lifecycle getLifecycle();
        void showProgress();
        void showListView();
        void showEmptyView();
        void onFileListLoaded(@NonNull List<BackupFile> selectedItems);
        void onFileSelected(@NonNull File file);
    }

    private final View mView;

    public SelectBackupDataDialogPresenter(@NonNull View view) {
        this.mView = view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The progress view must be shown before the load starts, because only the load result
        // replaces it.
        initView();
        loadFileList();
    }

    public void onFileSelected(@NonNull BackupFile item) {
        mView.onFileSelected(item.file);
    }

    private void initView() {
        mView.showProgress();
    }

    private void loadFileList() {
        GetBackupDataUseCase.with().on(mView).then(items -> {
            // The result goes to the view even when it is null or empty, before the empty or list
            // view is chosen.
            mView.onFileListLoaded(items);
            if (items == null || items.isEmpty()) {
                mView.showEmptyView();
            } else {
                mView.showListView();
            }
        }).once();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
