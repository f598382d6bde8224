/*
 * Runs a novel search screen. The search condition is either fixed by the constructor, for an
 * instant search, or edited through a search dialog. search posts a page request through
 * PutSearchCacheUseCase, which writes a search cache and reports the total hit count. It then
 * marks novelLoader ready, whose runnable calls loadData, and loadData reads the cache back as a
 * cursor and decides whether more pages can be loaded. Paging position, total count, more-items
 * flag and the current condition live in a Serializable StateHolder that is saved and restored
 * with the instance state. Opening, importing, excluding and un-excluding novels follow the same
 * dialog and open-mode rules as the ranking page.
 */
package com.ralvevo.naroureader.presenters;

import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.usecases.DeleteNovelUseCase;
import com.ralvevo.naroureader.domain.usecases.GetNovelUseCase;
import com.ralvevo.naroureader.domain.usecases.GetSearchCacheUseCase;
import com.ralvevo.naroureader.domain.usecases.PutNovelExcludeUseCase;
import com.ralvevo.naroureader.domain.usecases.PutSearchCacheUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.NovelOpenMode;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.ConditionalRunnable;
import com.ralvevo.naroureader.utils.SearchCondition;
import com.ralvevo.naroureader.viewmodel.ViewerActivityState;

import java.io.Serializable;
import java.util.List;

public class SearchNovelPresenter extends BasePresenter {
    public interface View extends BaseView {
        @Override
        Lifecycle getLifecycle();
        void initView();
        void setData(Cursor data, boolean isAdditionalLoading);
        void resetOptionsMenu();
        void clearSelection(ListBean bean);
        void showInfoDialog(ListBean item);
        void showConfirmDialogForReleaseExclude(ListBean item);
        void showSearchDialog(@Nullable SearchCondition manager);
        void showProgressView();
        void showSearchList();
        void showNoSearchResultMessage();
        void showOpenNovelDialog(ListBean item, int defaultValue);
        void toChapterList(ListBean item, int index);
        void toWebView(ViewerActivityState state);
        void showStartImportMessage(int count);
        void showStartExcludeMessage(int count);
        void showConfirmDialogForExclude();
        void clearList();
        void showNotSelectedMessage();
        void showLoadDataErrorMessage();
        void setShowLoadMore(boolean isShowLoadMore);
        void showAccessError();
        void hideAccessError();
        void showConfirmResetOpenModeMessage(NovelOpenMode bookmarkMode, NovelOpenMode positionMode);
        void showAllItemIsHiddenMessage();
        void hideAllItemIsHiddenMessage();
    }

    /**
     * Paging and condition state kept across recreation. currentPosition counts results already
     * requested, in steps of 100, and manager is the condition used for the next request.
     */
    private static class StateHolder implements Serializable {
        int currentPosition;
        int allCount;
        boolean hasMoreItem;
        SearchCondition manager;
    }
    private StateHolder mState;

    private final View mView;

    private static final String TAG = "SearchNovelPresenter";

    /**
     * True whenever a fixed condition was passed to the constructor; it is passed to both cache
     * use cases.
     */
    private final boolean mIsInstant;
    @Nullable
    private final SearchCondition mSearchCondition;
    @Nullable
    private final String mTitle;

    private final int KEY_CACHE_LOADED = 0;
    /**
     * Its runnable reloads the list with the current show-imported setting; search marks
     * KEY_CACHE_LOADED ready on it once the cache has been written.
     */
    private final ConditionalRunnable novelLoader = new ConditionalRunnable(() -> loadData(GS.gs().isShowImported(), false), KEY_CACHE_LOADED);

    /**
     * Both subscriptions start as the mock, so isRunning and cancel can be called before any real
     * request.
     */
    private Subscription mSearchSubscription = Async.SubscriptionMock;
    private Subscription mCacheSubscription = Async.SubscriptionMock;

    public SearchNovelPresenter(@NonNull View view, @Nullable SearchCondition manager, @Nullable String title) {
        this.mView = view;
        this.mSearchCondition = manager;
        this.mTitle = title;
        this.mIsInstant = manager != null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // restoreState must run first because every later path reads mState.
        restoreState(savedInstanceState);
        mView.initView();
        boolean showImported = GS.gs().isShowImported();
        // On a fresh start, screens without a fixed condition open the search dialog, and
        // fixed-condition screens search at once. After recreation, the list is rebuilt from the
        // existing cache with useParam set rather than by searching again.
        if (savedInstanceState == null) {
            if (mSearchCondition == null) {
                mView.showSearchDialog(mState.manager);
            } else {
                search(false);
            }
        } else {
            mView.showProgressView();
            loadData(showImported, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveState(outState, mState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
    }

    public void onListItemClick(@NonNull ListBean bean) {
        mView.showInfoDialog(bean);
    }

    public void onStoryDialogNeutralButtonClick(@NonNull ListBean bean) {
        mView.clearSelection(bean);
        UpdateNovelService.importNovel(bean, "0");
    }

    public void onStoryDialogReleaseExcludeClick(@NonNull ListBean bean) {
        mView.showConfirmDialogForReleaseExclude(bean);
    }

    /**
     * A null result from GetNovelUseCase starts the import and opens the row directly; otherwise
     * the saved bookmark open mode picks the dialog, the chapter list at getNextNo, or the viewer.
     */
    public void onStoryDialogOpenClick(@NonNull ListBean bean) {
        GetNovelUseCase.with(bean.getNcode())
                .on(mView)
                .then(novel -> {
                    if (novel == null) {
                        UpdateNovelService.importNovel(bean, "1");
                        if (bean.isShort()) {
                            toWebView(bean);
                        } else {
                            mView.toChapterList(bean, bean.getNowNo());
                        }
                        return;
                    }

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

    public void onSearchNovelDialogPositiveButtonClick(SearchCondition manager) {
        mState.manager = manager;
        search(false);
    }

    /**
     * Does nothing unless the last loadData found more results within the paging limit.
     */
    public void additionalLoading() {
        if (mState.hasMoreItem) {
            search(true);
        }
    }

    public void onActionSearchClick() {
        mView.showSearchDialog(mState.manager);
    }

    /**
     * Unlike the ranking page, the start message counts every selected row, including duplicates.
     */
    public void onActionImport(@NonNull List<ListBean> items) {
        if (items.isEmpty()) {
            mView.showNotSelectedMessage();
            return;
        }
        mView.clearSelection(null);
        mView.showStartImportMessage(items.size());
        UpdateNovelService.importNovels(items, "0");
    }

    public void onActionExclude(@NonNull List<ListBean> items) {
        if (items.isEmpty()) {
            mView.showNotSelectedMessage();
            return;
        }
        mView.showConfirmDialogForExclude();
    }

    public void onActionShowImported(boolean isShowImported) {
        final GS gs = GS.gs();
        // Returns early when the setting is unchanged, so the list is not reloaded for nothing.
        if (gs.isShowImported() == isShowImported) {
            return;
        }

        gs.setShowImported(isShowImported);
        mView.resetOptionsMenu();
        loadData(isShowImported, false);
    }

    public void onActionResetOpenMode() {
        // The old modes are read before being reset to None so that cancelResetOpenMode can put
        // them back if the user undoes the reset.
        final NovelOpenMode bookmarkMode = GS.gs().getImportedNovelOpenModeBookmark();
        final NovelOpenMode positionMode = GS.gs().getImportedNovelOpenModePosition();

        GS gs = GS.gs();
        gs.setImportedNovelOpenModeBookmark(NovelOpenMode.None);
        gs.setImportedNovelOpenModePosition(NovelOpenMode.None);
        mView.showConfirmResetOpenModeMessage(bookmarkMode, positionMode);
    }

    public void onAccessErrorRetryClick() {
        // A failed extra page is retried as another additional load; otherwise the whole search is
        // rerun with the current condition, and nothing happens when there is none.
        if (mState.hasMoreItem) {
            additionalLoading();
        } else if (mState.manager != null) {
            onSearchNovelDialogPositiveButtonClick(mState.manager);
        }
    }

    public void onOpenNovelPositiveClose(NovelOpenMode selectedMode, ListBean novel, int startIndex) {
        switch (selectedMode) {
        case Index:
            if (startIndex == 0) {
                startIndex = novel.getNextNo();
            }
            mView.toChapterList(novel, startIndex);
            break;
        case Bookmark:
            // Unlike toWebView, this path builds the viewer state without checking that getNextNo
            // lies within 1..getAllNo.
            final ViewerActivityState state = new ViewerActivityState(novel.getNcode(), novel.isShort() ? 1 : novel.getNextNo(), null, novel.useArchive());
            mView.toWebView(state);
            break;
        }
    }

    public void onConfirmedExclude(@NonNull List<ListBean> items, String reason) {
        if (items.isEmpty()) {
            return;
        }
        mView.clearSelection(null);
        mView.showStartExcludeMessage(items.size());
        PutNovelExcludeUseCase.with(items, reason).once();
    }

    /**
     * A null item is ignored; otherwise DeleteNovelUseCase is run for the item to release its
     * exclusion.
     */
    public void onConfirmedUnsetExclude(@Nullable ListBean item) {
        if (item == null) {
            return;
        }

        DeleteNovelUseCase.with(item).once();
    }

    public void onHiddenAllItem(boolean isAllItemIsHidden) {
        if (isAllItemIsHidden) {
            mView.showAllItemIsHiddenMessage();
        } else {
            mView.hideAllItemIsHiddenMessage();
        }
    }

    public void onShowHiddenItemClick() {
        // Turning on show-imported reloads the list so the hidden rows become visible.
        onActionShowImported(true);
    }

    public void cancelResetOpenMode(NovelOpenMode bookmarkMode, NovelOpenMode positionMode) {
        GS gs = GS.gs();
        gs.setImportedNovelOpenModeBookmark(bookmarkMode);
        gs.setImportedNovelOpenModePosition(positionMode);
    }

    public boolean shouldShowActionSearch() {
        return mSearchCondition == null;
    }

    private void search(boolean isAdditionalLoading) {
        // A request already in flight wins; a second call, for example a repeated scroll-to-end,
        // is dropped rather than queued.
        if (mSearchSubscription.isRunning()) {
            return;
        }

        mView.hideAccessError();
        // A fresh search resets paging and clears the list, while an additional load keeps the
        // rows already shown.
        if (!isAdditionalLoading) {
            mState.currentPosition = 0;
            mState.allCount = 0;
            mView.clearList();
            mView.showProgressView();
        }

        // Requests start at currentPosition + 1, so the second page after position 100 starts at
        // result 101.
        String urlString = mState.manager.toApiString(mState.currentPosition + 1);
        String ncode = ApiUtil.isNcode(mState.manager.words) ? mState.manager.words : null;
        // Only conditions entered through the dialog are passed to SearchCondition.update; a fixed
        // condition is never stored.
        if (mSearchCondition == null) {
            SearchCondition.update(mState.manager);
        }
        mSearchSubscription = PutSearchCacheUseCase.with(urlString, mState.manager.apiType, ncode, isAdditionalLoading, mIsInstant)
                .on(mView)
                .then(totalCount -> {
                    mState.allCount = totalCount;
                    // Position advances by one page of 100 only when the total is positive, so an
                    // empty result leaves paging at 0.
                    if (totalCount > 0) {
                        mState.currentPosition += 100;
                    }
                    novelLoader.setReady(KEY_CACHE_LOADED, true);
                })
                .error(e -> {
                    // On failure the load-more control is hidden, and the list stays visible
                    // together with the access error.
                    mView.setShowLoadMore(false);
                    mView.showAccessError();
                    mView.showSearchList();
                })
                .once();
    }

    private void loadData(boolean isShowImported, boolean useParam) {
        // Cancelling first keeps an older cache query, with a different show-imported value, from
        // overwriting the new result.
        mCacheSubscription.cancel();
        mCacheSubscription = GetSearchCacheUseCase.with(isShowImported, mSearchCondition != null, useParam, mIsInstant)
                .on(mView)
                .then(cursorCache -> {
                    final int foundCount = cursorCache.allCount;
                    if (foundCount > 0) {
                        mView.showSearchList();
                    } else {
                        mView.showNoSearchResultMessage();
                    }
                    // More pages remain while fewer results were requested than the total and the
                    // position is at most 2000. For example, with 350 hits, position 300 allows
                    // another page, but position 400 does not.
                    mState.hasMoreItem = mState.currentPosition < mState.allCount && mState.currentPosition <= 2000;
                    mView.setData(cursorCache, mState.hasMoreItem);
                    // The all-hidden message shows when hits exist but the cursor has no visible
                    // rows, e.g. 0 rows out of 40 found.
                    onHiddenAllItem(cursorCache.getCount() == 0 && foundCount > 0);
                })
                .error(e -> {
                    mView.setShowLoadMore(false);
                    mView.showLoadDataErrorMessage();
                })
                .subscribe();
    }

    /**
     * The dialog is shown with default 0 only when getNextNo lies in 1..getAllNo; otherwise the
     * chapter list opens at the last chapter.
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
     * The viewer opens at getNextNo, or at 1 for short works, when it lies in 1..getAllNo; e.g.
     * nextNo 0 with allNo 8 opens the chapter list at 8.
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

    private void restoreState(@Nullable Bundle savedInstanceState) {
        mState = (StateHolder) restoreStateHolder(savedInstanceState);
        // Without a saved holder, a new one is seeded with the constructor's condition, which is
        // null for dialog-driven searches.
        if (mState == null) {
            mState = new StateHolder();
            mState.manager = mSearchCondition;
        }
    }

    @NonNull
    public String title(@Nullable String defaultTitle) {
        // Returns the constructor title when one was given, otherwise defaultTitle.
        return CommonUtil.nvl(mTitle, defaultTitle);
    }

}
