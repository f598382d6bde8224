/*
 * Drives one ranking page for a single RankingType. It hides the list on creation, loads rows only
 * when onShowImportedChange is called, and shows the list again when a cursor arrives. Item clicks
 * go through an info dialog and then to the chapter list or the web viewer. The choice depends on
 * whether GetNovelUseCase finds a stored novel and on the bookmark open-mode setting. Import and
 * exclude actions are handed to UpdateNovelService and PutNovelExcludeUseCase. The one mutable
 * field is the live ranking subscription, which is replaced on each reload.
 */
package com.ralvevo.naroureader.presenters;

import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.GetNovelUseCase;
import com.ralvevo.naroureader.domain.usecases.GetRankingUseCase;
import com.ralvevo.naroureader.domain.usecases.PutNovelExcludeUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.NovelOpenMode;
import com.ralvevo.naroureader.enums.RankingType;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.viewmodel.ViewerActivityState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RankingPagePresenter extends BasePresenter {

    private final String TAG = RankingPagePresenter.class.getSimpleName();

    public interface View extends BaseView {
        @Override
        Lifecycle getLifecycle();
        void initView();
        void setData(Cursor data);
        void clearSelection(ListBean item);
        void showInfoDialog(ListBean item);
        void showOpenNovelDialog(ListBean item, int defaultValue);
        void toChapterList(ListBean item, int index);
        void toWebView(ViewerActivityState state);
        void showRankingList();
        void hideRankingList();
        void showItemNotSelectedMessage();
        void showStartImportMessage(int count);
        void showStartExcludeMessage(int count);
        void showConfirmDialogForExclude();
        void showAllItemIsHiddenMessage();
        void hideAllItemIsHiddenMessage();
        void showFailedToGetRankingMessage();
    }

    @NonNull
    private final View mView;

    @NonNull
    private final RankingType mRankingType;

    /**
     * Starts as the mock subscription, so the first loadRanking can call cancel without a null
     * check.
     */
    private Subscription mSubscription = Async.SubscriptionMock;

    public RankingPagePresenter(@NonNull View view, @NonNull RankingType rankingType) {
        this.mView = view;
        this.mRankingType = rankingType;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The list stays hidden after setup; nothing is loaded here, and rows appear only once
        // onShowImportedChange triggers loadRanking.
        mView.initView();
        mView.hideRankingList();
    }

    public void onListItemClick(@NonNull ListBean bean) {
        mView.showInfoDialog(bean);
    }

    public void onStoryDialogNeutralButtonClick(@NonNull ListBean bean) {
        // Clears the selection for this item before the background import starts.
        mView.clearSelection(bean);
        UpdateNovelService.importNovel(bean, "0");
    }

    public void onStoryDialogPositiveButtonClick(@NonNull ListBean bean) {
        GetNovelUseCase.with(bean.getNcode())
                .on(mView)
                .then(novel -> {
                    // A null novel sends the ranking row itself on, after starting its import:
                    // short works open in the viewer, others open at the chapter list at getNowNo.
                    if (novel == null) {
                        UpdateNovelService.importNovel(bean, "1");
                        if (bean.isShort()) {
                            toWebView(bean);
                        } else {
                            mView.toChapterList(bean, bean.getNowNo());
                        }
                        return;
                    }

                    // For a novel already found, the saved bookmark open mode decides the target;
                    // None asks the user through the open dialog.
                    final NovelOpenMode mode = GS.gs().getImportedNovelOpenModeBookmark();
                    switch (mode) {
                    case None:
                        showOpenNovelDialog(novel);
                        break;
                    case Index:
                        mView.toChapterList(novel, novel.getNextNo());
                        break;
                    case Bookmark:
                        toWebView(novel);
                        break;
                    }
                })
                .once();
    }

    /**
     * Shows the not-selected message and returns when nothing is picked.
     */
    public void onActionImport(@NonNull List<ListBean> items) {
        if (items.isEmpty()) {
            mView.showItemNotSelectedMessage();
            return;
        }
        // The start message counts distinct ncodes, so three selected rows with two ncodes report
        // 2, while the whole list is still passed to the import.
        Set<String> set = new HashSet<>(items.size());
        for (ListBean item : items) {
            set.add(item.getNcode());
        }
        mView.clearSelection(null);
        mView.showStartImportMessage(set.size());
        UpdateNovelService.importNovels(items, "0");
    }

    public void onActionExclude(@NonNull List<ListBean> items) {
        if (items.isEmpty()) {
            mView.showItemNotSelectedMessage();
            return;
        }
        // Excluding needs confirmation; the actual work runs in onConfirmedExclude once the dialog
        // returns the reason.
        mView.showConfirmDialogForExclude();
    }

    public void onActionRefresh() {
        // Only hides the list and clears the ranking cache off the main thread; it does not call
        // loadRanking, so the list stays hidden until the ranking subscription delivers again.
        mView.hideRankingList();
        Async.launch(() -> {
            RepositoryModule.provideRankingCache().clear();
            return true;
        }).on(mView).once();
    }

    /**
     * An empty list is ignored silently, unlike onActionExclude, which shows a message.
     */
    public void onConfirmedExclude(@NonNull List<ListBean> items, String reason) {
        if (items.isEmpty()) {
            return;
        }
        mView.clearSelection(null);
        mView.showStartExcludeMessage(items.size());
        PutNovelExcludeUseCase.with(items, reason).once();
    }

    public void onShowImportedChange(boolean isShowImported) {
        loadRanking(isShowImported);
    }

    /**
     * A startIndex of 0 means no chapter was picked, so the next unread chapter is used; modes
     * other than Index and Bookmark do nothing.
     */
    public void onOpenNovelPositiveClose(NovelOpenMode selectedMode, ListBean novel, int startIndex) {
        switch (selectedMode) {
        case Index:
            if (startIndex == 0) {
                startIndex = novel.getNextNo();
            }
            mView.toChapterList(novel, startIndex);
            break;
        case Bookmark:
            toWebView(novel);
            break;
        }
    }

    public void onHiddenAllItem(boolean isAllItemIsHidden) {
        if (isAllItemIsHidden) {
            mView.showAllItemIsHiddenMessage();
        } else {
            mView.hideAllItemIsHiddenMessage();
        }
    }

    private void loadRanking(boolean isShowImported) {
        // The previous subscription would otherwise rerun on data changes with the old setting.
        mSubscription.cancel();
        mSubscription = GetRankingUseCase.with(mRankingType, isShowImported)
                .on(mView)
                .then(cursorCache -> {
                    mView.setData(cursorCache);
                    // The all-hidden message appears when the cursor has no rows but allCount is
                    // positive, e.g. 0 visible rows out of 50 ranked ones.
                    onHiddenAllItem(cursorCache.getCount() == 0 && cursorCache.allCount > 0);
                    // The list is shown again only on success; on error it stays hidden and only
                    // the failure message appears.
                    mView.showRankingList();
                })
                .error(e -> {
                    mView.showFailedToGetRankingMessage();
                })
                .subscribe();
    }

    /**
     * A default of 0 is passed when getNextNo lies in 1..getAllNo; otherwise the dialog is skipped
     * and the chapter list opens at the last chapter.
     */
    private void showOpenNovelDialog(@NonNull ListBean novel) {
        final int allNo = novel.getAllNo();
        final int nextNo = novel.getNextNo();
        if (0 < nextNo && nextNo <= allNo) {
            mView.showOpenNovelDialog(novel, 0);
        } else {
            mView.toChapterList(novel, allNo);
        }
    }

    /**
     * Opens the viewer only for a next chapter in 1..getAllNo, with short works always at chapter
     * 1; e.g. nextNo 0 with allNo 12 opens the chapter list at 12 instead.
     */
    private void toWebView(@NonNull ListBean bean) {
        final int allNo = bean.getAllNo();
        int nextNo = bean.getNextNo();
        if (0 < nextNo && nextNo <= allNo) {
            ViewerActivityState state = new ViewerActivityState(bean.getNcode(), bean.isShort() ? 1 : nextNo, null, bean.useArchive());
            mView.toWebView(state);
        } else {
            mView.toChapterList(bean, allNo);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
