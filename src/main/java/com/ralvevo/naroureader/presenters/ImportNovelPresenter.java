/*
 * Presenter for a screen that lists novels in one of three modes: watch list, suggestions, or
 * novels found from a shared URL. It tells its View what to show and holds little state of its
 * own. Outside watch-list mode, a fresh start fetches novel data from the URL through
 * PutImportCacheUseCase. When that succeeds, it stores the next-page URL in State and marks the
 * cache-loaded key ready on novelLoader, whose runnable queries the cached rows and passes the
 * cursor to the View. Watch-list mode reads its cursor straight from GetWatchListCacheUseCase,
 * sorted by the saved sort order. State survives recreation through the bundle, so a restored
 * screen rereads the cache instead of refetching.
 */
package com.ralvevo.naroureader.presenters;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.domain.usecases.GetImportCacheUseCase;
import com.ralvevo.naroureader.domain.usecases.GetNovelUseCase;
import com.ralvevo.naroureader.domain.usecases.GetWatchListCacheUseCase;
import com.ralvevo.naroureader.domain.usecases.PutImportCacheUseCase;
import com.ralvevo.naroureader.domain.usecases.PutNovelExcludeUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateWatchListNewFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.ImportMode;
import com.ralvevo.naroureader.enums.NovelOpenMode;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.ConditionalRunnable;
import com.ralvevo.naroureader.utils.NarouApiManager;
import com.ralvevo.naroureader.utils.NarouShareUtil;
import com.ralvevo.naroureader.viewmodel.ViewerActivityState;

import java.io.Serializable;
import java.util.List;

/**
 * 取り込み小説一覧画面のPresenter
 *
 */
public class ImportNovelPresenter extends BasePresenter {
    private static final String TAG = "ImportNovelPresenter";
    public interface View extends BasePresenter.BaseView {
        Lifecycle getLifecycle();
        void resetOptionsMenu();
        void initView(String ncode, String headerColumn);
        void showProgressView();
        void showMainView(boolean animate);
        void clearSelection(ListBean info);
        void hideAccessError();
        void showAccessError();
        void setShowLoadMore(boolean showLoadMore);

        void toChapterList(ListBean info, int nextNo);
        void toWebView(ViewerActivityState state);

        void showInfoDialog(ListBean info);
        void showStartImportMessage(int count);
        void showNotSelectedMessage();
        void showStartExcludeMessage(int count);
        void showConfirmDialogForExclude();
        void showConfirmResetOpenModeMessage(NovelOpenMode positionOpenMode, NovelOpenMode indexOpenMode);
        void showOpenNovelDialog(ListBean info, int nextNo);
        void showAllItemIsHiddenMessage();
        void hideAllItemIsHiddenMessage();

        void showSortDialog(int currentSortOrder);
        void setHeaderColumn(String simpleKeyName);

        void setData(Cursor oldCursor, boolean updateCache);
        void showNoItemForImport();
        void showLoadDataErrorMessage();
    }
    /**
     * Readiness key that loadNovelData sets on novelLoader after a successful fetch.
     */
    private final int KEY_CACHE_LOADED = 0;
    /**
     * Its runnable reads the show-imported flag each time it runs, so it uses the setting current
     * at that moment.
     */
    private final ConditionalRunnable novelLoader = new ConditionalRunnable(() -> {
        loadData(GS.gs().isShowImported(), false);
    }, KEY_CACHE_LOADED);

    private final View mView;
    private final ImportMode mImportMode;
    private final String mUrl;
    private final String mNCodes;
    private final String mNCodeFromUrl;
    private final boolean mIsMixedApi;
    private final GS gs;

    private State state;
    /**
     * Starts as the mock subscription so the isRunning check in loadNovelData can be made before
     * any real fetch exists.
     */
    private Subscription mGetNovelDataSubscription = Async.SubscriptionMock;
    /**
     * Replaced by each cache query; loadData and loadWatchListData cancel the previous one first,
     * so only the latest query reaches the View.
     */
    private Subscription mCacheSubscription = Async.SubscriptionMock;
    /**
     * Loaded lazily by getSimpleSortOrder; indexed by the saved watch sort order.
     */
    private String[] mSimpleSortOrder;
    private String mHeaderColumnName = null;

    /**
     * Assigned in every branch of the constructor's switch, so it is always set once.
     */
    public final int titleResID;

    public ImportNovelPresenter(View mView, ImportMode importMode, String url) {
        this.mView = mView;
        this.mImportMode = importMode;
        this.mUrl = url;

        // The ncode list is only extracted from a non-empty URL; mixed-API mode follows from
        // getting a non-empty list back.
        this.mNCodes = TextUtils.isEmpty(url) ? null : NarouShareUtil.getNcodes(url);
        this.mIsMixedApi = !TextUtils.isEmpty(mNCodes);

        // Only the ncode of the parsed bean is kept, for the View's initial setup.
        ListBean importInfo = NarouApiManager.getListBeanFromUrl(url);
        this.mNCodeFromUrl = importInfo != null ? importInfo.getNcode() : null;

        this.gs = GS.gs(getContext());

        switch (importMode) {
            case WatchList:
                titleResID = R.string.navi_watch_list;
                // Only watch-list mode needs a header column, taken from the saved sort order.
                mHeaderColumnName = getHeaderColumn(gs.getCurrentWatchSortOrder());
                break;
            case Suggest:
                titleResID = R.string.navi_suggest_novel;
                break;

            default:
                titleResID = R.string.import_novel;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // State must be restored before any load, because the load callbacks write and read
        // state.nextUrl.
        restoreState(savedInstanceState);
        mView.initView(mNCodeFromUrl, mHeaderColumnName);
        mView.showProgressView();
        boolean isShowImported = gs.isShowImported();
        if (ImportMode.WatchList == mImportMode) {
            loadWatchListData(isShowImported);
        } else {
            // A null bundle means a fresh start, so data is fetched from the network; after
            // recreation the cache already holds it and is read as an additional load.
            if (savedInstanceState == null) {
                loadNovelData();
            } else {
                loadData(isShowImported, true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveState(outState, this.state);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 新着を更新
        if (ImportMode.WatchList == mImportMode) {
            // Each time a watch-list screen resumes, the new-arrival flags are turned off.
            UpdateWatchListNewFlgOffUseCase.with()
                    .once();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
    }

    public void onListItemClick(ListBean info) {
        mView.showInfoDialog(info);
    }

    /**
     * 取り込み
     *
     * @param selected 選択リスト
     */
    public void onActionImport(List<ListBean> selected) {
        // An empty selection only shows a message; nothing is imported.
        if (selected.isEmpty()) {
            mView.showNotSelectedMessage();
            return;
        }

        mView.clearSelection(null);
        mView.showStartImportMessage(selected.size());
        // The "0" argument is also passed when importing from the story dialog's neutral button.
        UpdateNovelService.importNovels(selected, "0");
    }

    /**
     * 除外
     *
     * @param selected 選択リスト
     */
    public void onActionExclude(List<ListBean> selected) {
        // Exclusion is not done here; it waits for the confirm dialog, which leads to
        // onConfirmedExclude.
        if (selected.isEmpty()) {
            mView.showNotSelectedMessage();
            return;
        }

        mView.showConfirmDialogForExclude();
    }

    /**
     * ブックマークでの自動オープン設定の解除
     */
    public void onActionResetOpenMode() {
        // The local named positionOpenMode holds the bookmark setting and indexOpenMode holds the
        // position setting. cancelResetOpenMode writes them back in the same order, so a cancel
        // restores both values.
        NovelOpenMode positionOpenMode = gs.getImportedNovelOpenModeBookmark();
        NovelOpenMode indexOpenMode = gs.getImportedNovelOpenModePosition();

        gs.setImportedNovelOpenModeBookmark(NovelOpenMode.None);
        gs.setImportedNovelOpenModePosition(NovelOpenMode.None);

        mView.showConfirmResetOpenModeMessage(positionOpenMode, indexOpenMode);
    }

    public void onStoryDialogNeutralButtonClick(ListBean info) {
        mView.clearSelection(info);
        UpdateNovelService.importNovel(info, "0");
    }

    /**
     * Opens the tapped novel. If it is not stored locally, it is imported and opened from the list
     * data. Otherwise the open mode comes from settings: the bookmark setting when the screen's
     * URL names no episode, or the position setting plus that episode number when it does. For
     * example, a URL for episode 5 in Position mode opens the viewer at 5.
     */
    public void onStoryDialogPositiveButtonClick(ListBean info) {
        final String ncode = info.getNcode();
        GetNovelUseCase.with(ncode)
                .on(mView)
                .then(novelInfo -> {
                    int openNo = 0;

                    if (novelInfo == null) {
                        //内部にない場合は、内部に取り込み、URLから開く
                        UpdateNovelService.importNovel(info, "1");
                        // A short novel has a single page, so it goes straight to the viewer at 1;
                        // a serial opens its chapter list at getNowNo.
                        if (info.isShort()) {
                            final ViewerActivityState state = new ViewerActivityState(ncode, 1, null, false);
                            mView.toWebView(state);
                        } else {
                            mView.toChapterList(info, info.getNowNo());
                        }
                    } else {
                        final NovelBean novelFromUrl = NarouApiManager.getNovelBeanFromUrl(mUrl);
                        NovelOpenMode openMode;
                        if (novelFromUrl == null) {
                            openMode = this.gs.getImportedNovelOpenModeBookmark();
                        } else {
                            openMode = this.gs.getImportedNovelOpenModePosition();
                            openNo = novelFromUrl.getNumber();
                        }

                        //内部にある場合、設定されたモードで開く
                        int nextNo;
                        switch (openMode) {
                            case Bookmark:
                                // A short novel always opens at 1; a serial opens at its stored
                                // next episode.
                                if (novelInfo.isShort()) {
                                    nextNo = 1;
                                } else {
                                    nextNo = novelInfo.getNextNo();
                                }
                                final ViewerActivityState state = new ViewerActivityState(ncode, nextNo, null, novelInfo.useArchive());
                                mView.toWebView(state);
                                break;

                            case Position:
                                final ViewerActivityState state2 = new ViewerActivityState(ncode, openNo, null, novelInfo.useArchive());
                                mView.toWebView(state2);
                                break;

                            case Index:
                                mView.toChapterList(novelInfo, openNo);
                                break;

                            // With no mode set, the user chooses in a dialog; the choice comes
                            // back through onOpenNovelPositiveClose with the same openNo.
                            case None:
                                mView.showOpenNovelDialog(novelInfo, openNo);
                                break;

                            default:
                                break;
                        }
                    }

                })
                .once();
    }

    /**
     * Reloads only when the flag really changes, so repeated clicks with the same value do
     * nothing. The check uses the GS.gs() instance, not the field.
     */
    public void onActionShowImported(boolean isChecked) {
        GS gs = GS.gs();
        boolean alreadyChecked = gs.isShowImported();
        if (alreadyChecked != isChecked) {
            gs.setShowImported(isChecked);
            mView.resetOptionsMenu();

            if (ImportMode.WatchList == mImportMode) {
                loadWatchListData(isChecked);
            } else {
                loadData(isChecked, false);
            }
        }
    }

    public boolean showActionSort() {
        return ImportMode.WatchList == mImportMode;
    }

    public void onActionSort() {
        int currentWatchSortOrder = gs.getCurrentWatchSortOrder();
        mView.showSortDialog(currentWatchSortOrder);
    }

    /**
     * The new order is saved before the reload, because loadWatchListData reads it back from gs.
     */
    public void onSortItemClick(int sortOrder) {
        gs.setCurrentWatchSortOrder(sortOrder);

        String headerColumnName = getHeaderColumn(sortOrder);
        this.mHeaderColumnName = headerColumnName;
        mView.setHeaderColumn(headerColumnName);

        loadWatchListData(gs.isShowImported());
    }

    /**
     * Second half of the open-novel dialog. Bookmark and Position open the viewer; Index opens the
     * chapter list; None does nothing.
     */
    public void onOpenNovelPositiveClose(NovelOpenMode openMode, ListBean info, int openNo) {
        //目次表示で0の場合は次回話数に置き換える
        int nextNo;
        ViewerActivityState state;
        switch (openMode) {
            case Bookmark:
                if (info.isShort()) {
                    nextNo = 1;
                } else {
                    nextNo = info.getNextNo();
                }
                state = new ViewerActivityState(info.getNcode(), nextNo, null, info.useArchive());
                mView.toWebView(state);
                break;

            case Position:
                state = new ViewerActivityState(info.getNcode(), openNo, null, info.useArchive());
                mView.toWebView(state);
                break;

            case Index:
                // An openNo of 0 means no episode came from the URL. For example, with openNo 0
                // and getNextNo 12, the list opens at 12. Position mode passes 0 through
                // unchanged.
                if (openNo == 0) openNo = info.getNextNo();
                mView.toChapterList(info, openNo);
                break;

            default: //None
                break;
        }
    }

    public void onConfirmedExclude(List<ListBean> selected, String rowId) {
        // Empty selections are ignored silently here, unlike onActionExclude, which shows a
        // message.
        if (selected.isEmpty()) {
            return;
        }

        mView.clearSelection(null);
        mView.showStartExcludeMessage(selected.size());
        PutNovelExcludeUseCase.with(selected, rowId)
                .once();
    }

    private void onHiddenAllItem(boolean hiddenAllItem) {
        if (hiddenAllItem) {
            mView.showAllItemIsHiddenMessage();
        } else {
            mView.hideAllItemIsHiddenMessage();
        }
    }

    /**
     * Showing hidden items means switching show-imported on; if it is already on,
     * onActionShowImported does nothing.
     */
    public void onShowHiddenItemClick() {
        onActionShowImported(true);
    }

    public void onAccessErrorRetryClick() {
        // A stored next URL means an earlier page loaded, so only the failed follow-up page is
        // retried; otherwise the whole first load is repeated.
        if (!TextUtils.isEmpty(state.nextUrl)) {
            // 続きの読み込みなら追加読み込みから
            additionalLoading();

        } else {
            loadNovelData();
        }
    }

    public void additionalLoading() {
        // When no next URL is stored, there is no further page and the call is ignored.
        if (!TextUtils.isEmpty(state.nextUrl)) {
            loadNovelData(state.nextUrl, null, false, true);
        }
    }

    public void cancelResetOpenMode(NovelOpenMode positionOpenMode, NovelOpenMode indexOpenMode) {
        GS gs = GS.gs();
        gs.setImportedNovelOpenModeBookmark(positionOpenMode);
        gs.setImportedNovelOpenModePosition(indexOpenMode);
    }

    private void restoreState(Bundle savedInstanceState) {
        // A missing or empty bundle yields a fresh State with a null nextUrl.
        this.state = (State) restoreStateHolder(savedInstanceState);
        if (this.state == null) {
            this.state = new State();
        }
    }


    private void loadNovelData() {
        loadNovelData(mUrl, mNCodes, mIsMixedApi, false);
    }

    private void loadNovelData(String url, String ncodes, boolean isMixedApi, boolean isAdditionalLoad) {
        // Prevents overlapping fetches: a call made while one is running is dropped, not queued.
        if (mGetNovelDataSubscription.isRunning()) {
            // 既に読み込み中
            return;
        }

        mView.hideAccessError();
        // Additional loads keep the current list on screen instead of swapping it for the progress
        // view.
        if (!isAdditionalLoad) {
            mView.showProgressView();
        }

        mGetNovelDataSubscription = PutImportCacheUseCase.with(url, ncodes, isMixedApi, isAdditionalLoad)
                .on(mView)
                .then(nextUrl -> {
                    // A null nextUrl from the use case ends paging: additionalLoading and the
                    // retry both treat an empty value as "no more pages".
                    state.nextUrl = nextUrl;
                    novelLoader.setReady(KEY_CACHE_LOADED, true);
                })
                .error(e -> {
                    // On failure, load-more is hidden and the main view is shown together with the
                    // access error, so a retry is offered.
                    mView.setShowLoadMore(false);
                    mView.showAccessError();
                    mView.showMainView(true);
                })
                .once();
    }

    private void loadData(boolean isShowImported, boolean isAdditionalLoad) {
        mCacheSubscription.cancel();
        mCacheSubscription = GetImportCacheUseCase.with(isShowImported, isAdditionalLoad)
                .on(mView)
                .then(newCursor -> {
                    int allCount = newCursor.allCount;
                    int count = newCursor.getCount();

                    // Reports "all hidden" only when the filtered cursor is empty but allCount
                    // shows rows exist. For example, count 0 with allCount 3 shows the
                    // hidden-items message, while count 0 with allCount 0 hides it.
                    onHiddenAllItem(count == 0 && allCount > 0);
                    // The second argument, updateCache, is true whenever a next-page URL has been
                    // stored.
                    mView.setData(newCursor, state.nextUrl != null);
                    if (count > 0) {
                        mView.showMainView(true);
                    } else {
                        mView.showNoItemForImport();
                    }
                })
                .error(e -> {
                    mView.setShowLoadMore(false);
                    mView.showLoadDataErrorMessage();
                })
                .subscribe();
    }

    private void loadWatchListData(boolean isShowImported) {
        mCacheSubscription.cancel();
        mCacheSubscription = GetWatchListCacheUseCase.with(isShowImported, getSimpleSortOrder(gs.getCurrentWatchSortOrder()))
                .on(mView)
                .then(newCursor -> {
                    int allCount = newCursor.allCount;
                    int count = newCursor.getCount();
                    // Unlike loadData, the hidden-items message is only updated in the empty
                    // branch; when rows exist it keeps its previous state.
                    if (count > 0) {
                        mView.showMainView(true);
                    } else {
                        mView.showNoItemForImport();
                        onHiddenAllItem(count == 0 && allCount > 0);
                    }
                    mView.setData(newCursor, state.nextUrl != null);
                })
                .error(e -> {
                    mView.setShowLoadMore(false);
                    mView.showLoadDataErrorMessage();
                })
                .subscribe();
    }

    private String getSimpleSortOrder(int curSortOrderId) {
        if (mSimpleSortOrder == null) {
            mSimpleSortOrder = getContext().getResources().getStringArray(R.array.simple_watch_sort_values);
        }
        // The sort order id is used directly as an array index, so it must be within the range of
        // simple_watch_sort_values.
        return mSimpleSortOrder[curSortOrderId];
    }

    private String getHeaderColumn(int curSortOrderId) {
        // Keeps the text before the first space. For example, an entry "col DESC" gives the header
        // column "col".
        return getSimpleSortOrder(curSortOrderId).split(" ")[0];
    }

    /**
     * Kept in the saved-instance bundle, so it must stay Serializable; nextUrl is the URL of the
     * next page to fetch.
     */
    static class State implements Serializable {
        String nextUrl;
    }
}
