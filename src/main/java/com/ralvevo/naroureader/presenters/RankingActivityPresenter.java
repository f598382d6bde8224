/*
 * Keeps the ranking screen's show-imported setting in GS and mirrors it in a LiveData that
 * isShowImported exposes to observers. onActionResetOpenMode sets both imported-novel open modes
 * to None at once and passes the old values to the view, so that cancelResetOpenMode can write
 * them back. The saved-state hooks do nothing, because this state lives in GS.
 */
package com.ralvevo.naroureader.presenters;

import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralvevo.naroureader.enums.NovelOpenMode;
import com.ralvevo.naroureader.settings.GS;

public class RankingActivityPresenter extends BasePresenter {
    private final View mView;
    /**
     * Seeded from the stored setting in the constructor, so observers get a value before any
     * toggle.
     */
    private final MutableLiveData<Boolean> mIsShowImported = new MutableLiveData<>();

    public RankingActivityPresenter(View view) {
        mView = view;
        mIsShowImported.setValue(GS.gs().isShowImported());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mView.initView();
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        // do nothing
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // do nothing
    }

    public void onActionShowImported(boolean checked) {
        // The setting is stored first, then the menu is rebuilt, then observers are notified
        // through the LiveData.
        GS.gs().setShowImported(checked);
        mView.resetOptionsMenu();
        mIsShowImported.setValue(checked);
    }

    public void onActionResetOpenMode() {

        NovelOpenMode bookmarkMode = GS.gs().getImportedNovelOpenModeBookmark();
        NovelOpenMode positionMode = GS.gs().getImportedNovelOpenModePosition();

        // The reset is applied before the confirmation appears; cancelResetOpenMode restores the
        // values captured here.
        GS.gs().setImportedNovelOpenModeBookmark(NovelOpenMode.None);
        GS.gs().setImportedNovelOpenModePosition(NovelOpenMode.None);

        mView.showConfirmResetOpenModeMessage(bookmarkMode, positionMode);
    }

    public LiveData isShowImported() {
        return mIsShowImported;
    }

    public void cancelResetOpenMode(NovelOpenMode bookmarkOpenMode, NovelOpenMode positionOpenMode) {
        GS.gs().setImportedNovelOpenModeBookmark(bookmarkOpenMode);
        GS.gs().setImportedNovelOpenModePosition(positionOpenMode);
    }

    public interface View extends BaseView {
        void resetOptionsMenu();

        void initView();

        void showConfirmResetOpenModeMessage(NovelOpenMode bookmarkMode, NovelOpenMode positionMode);
    }

    public interface Parent {
        void setShowImported();

        LiveData isShowImported();
    }
}
