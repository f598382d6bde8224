/*
 * Drives the chapter list screen for one novel. onCreate restores or builds state, prepares the
 * view and loads the novel asynchronously. Once a usable novel arrives, it starts a loader-backed
 * episode query filtered by the packed read-state value and passes the cursor to the view.
 * StateHolder keeps the novel, the bookmark position, the code, the filter and a pending-selection
 * flag across instance-state saves. While the screen is resumed, an observer on the novel's cache
 * URI forwards cache changes to the view. Most menu and toolbar handlers return early until a
 * novel is loaded, then build URLs, dialogs or background updates from it.
 */
package com.ralvevo.naroureader.presenters;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.content.CacheObserver;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.GetEpisodesUseCase;
import com.ralvevo.naroureader.domain.usecases.GetNovelLastPageUrlUseCase;
import com.ralvevo.naroureader.domain.usecases.GetNovelUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateEpisodeStatusUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelKeywdUpdFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelStoryUpdFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateTagsOfNovelsUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.ReloadableTask;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.services.ServiceItem;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.utils.NarouApiManager;
import com.ralvevo.naroureader.viewmodel.SelectTagState;
import com.ralvevo.naroureader.viewmodel.ViewerActivityState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ChapterListPresenter extends BasePresenter {
    /**
     * Loader id for the episode query. Every loadEpisodes call reuses it.
     */
    private static final int ID_LOADER_EPISODE = 102;
    private static final String TAG = ChapterListPresenter.class.getSimpleName();
    /**
     * Request code for the confirmation dialog used when several episodes change read state at
     * once.
     */
    private static final int REQUEST_CODE_READ_STATE = 2;
    private static final String KEY_IS_SET_READ = "KEY_IS_SET_READ";
    @NonNull
    private final View mView;
    @NonNull
    private final LoaderManager mLoaderManager;

    private final String mNcode;
    private final int mPackedReadStateFilter;
    private final Uri mCacheNotifyUri;
    /**
     * Kept so that a new loadNovel call can cancel the previous lookup before starting another.
     */
    private Subscription mLoadNovelSubscription;
    /**
     * Null until the first usable novel arrives. It is reset to null when the novel is missing or
     * excluded, so a later good result starts a fresh query.
     */
    private ReloadableTask mLoadEpisodesSubscription;
    /**
     * Allows only one automatic full update per presenter instance when the episode list is empty.
     * It is not part of StateHolder, so a recreated presenter starts at false again.
     */
    private boolean mHasRetried;
    /**
     * The one-argument callback always refreshes the view. The two-argument callback forwards the
     * state only when the changed code equals this screen's code, so changes for other novels are
     * ignored.
     */
    private final CacheObserver mCacheChangeObserver = new CacheObserver() {
        @Override
        protected void onChange(String ncode) {
            mView.onCacheStateChange();
        }

        @Override
        protected void onChange(String ncode, int state) {
            if (mNcode != null && mNcode.equals(ncode)) {
                mView.onCacheStateChange(state);
            }
        }
    };

    public ChapterListPresenter(@NonNull View view, @NonNull LoaderManager loaderManager, String nCode, int packedReadStateFilter) {
        mView = view;
        mLoaderManager = loaderManager;
        mNcode = nCode;
        mPackedReadStateFilter = packedReadStateFilter;

        // Computed once from the constructor's code. onResume registers on it with descendant URIs
        // included.
        mCacheNotifyUri = Content.Contract.CacheFile.toUri(nCode);
        mHasRetried = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        restoreState(savedInstanceState);

        mView.initView();
        mView.setMenuVisibility(false);
        loadNovel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so cache notifications reach the view only while
        // the screen is resumed. The direct onCacheStateChange call catches changes made while the
        // screen was paused.
        getContext().getContentResolver().registerContentObserver(mCacheNotifyUri, true, mCacheChangeObserver);
        mView.onCacheStateChange();
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().getContentResolver().unregisterContentObserver(mCacheChangeObserver);
    }

    @Override
    public void onDestroy() {
        // The view releases its own observer before super marks the presenter destroyed.
        mView.releaseCacheObserver();
        super.onDestroy();
    }

    /**
     * isNeedSetSelection tells the next non-empty episode result to scroll to nowNumberPosition
     * once, then it is cleared.
     */
    private static class StateHolder implements Serializable {
        private ListBean novel;
        private int nowNumberPosition;
        private String ncode;
        private int packedReadStateFilter;
        private boolean isNeedSetSelection;
    }

    private StateHolder mState;
    /**
     * A null bundle, or one without a saved holder, gives a fresh holder from the constructor's
     * code and filter with a selection pending. Otherwise the saved holder replaces the current
     * one entirely, including the cached novel and position.
     */
    private void restoreState(Bundle savedInstanceState) {
        final StateHolder state = restoreStateHolder(savedInstanceState);
        if (state == null) {
            mState = new StateHolder();
            mState.ncode = mNcode;
            mState.packedReadStateFilter = mPackedReadStateFilter;
            mState.isNeedSetSelection = true;
        } else {
            mState = state;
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

    private void loadNovel() {
        mView.showProgress();
        // Cancelling the earlier lookup means only the latest novel result updates the view.
        if (mLoadNovelSubscription != null) {
            mLoadNovelSubscription.cancel();
        }
        mLoadNovelSubscription = GetNovelUseCase.with(mState.ncode).<View>on(mView)
                .then(novel -> {
                    // Kept to compare next numbers below, so the bookmark position is recomputed
                    // only when it moved.
                    final ListBean oldNovel = mState.novel;
                    mState.novel = novel;
                    // Novel not found: the list is emptied, the FAB and menu are hidden, and any
                    // episode task is cancelled.
                    if (novel == null) {
                        mView.setTitle(null);
                        mView.episodeLoaded(null);
                        mView.showNotFoundMessage();
                        mView.hideFab();
                        mView.setMenuVisibility(false);

                        if (mLoadEpisodesSubscription != null) {
                            mLoadEpisodesSubscription.cancel();
                            mLoadEpisodesSubscription = null;
                        }
                    } else if (!novel.useArchive()) {
                        // A novel that does not use the archive only asks the view to clear its
                        // index page. Title, list and menu are left untouched here.
                        mView.requestClearIndexPage();
                    } else if (novel.isExecluded ()) {
                        mView.setTitle(novel.getTitle());
                        mView.episodeLoaded(null);
                        mView.showExcludedMessage();
                        mView.hideFab();
                        mView.setMenuVisibility(false);
                        if (mLoadEpisodesSubscription != null) {
                            mLoadEpisodesSubscription.cancel();
                            mLoadEpisodesSubscription = null;
                        }
                    } else {
                        final int nextNo = novel.getNextNo();

                        mView.setNowNumber(nextNo);
                        mView.setTitle(novel.getTitle());
                        // The story-updated notice takes priority. The keyword notice is shown
                        // only when the story flag is off.
                        if (mState.novel.isStoryUpdated()) {
                            mView.showStoryUpdated();
                        } else if (mState.novel.isKeywordUpdated()) {
                            mView.showKeywordUpdated();
                        }
                        // An existing task is kept rather than restarted, so a repeated novel
                        // result does not start a second query. Filter changes restart it through
                        // loadEpisodes directly.
                        if (mLoadEpisodesSubscription == null) {
                            loadEpisodes(false);
                        }
                        // Example: a saved novel with next number 5 and a new result with 6
                        // triggers a recompute; 5 and 5 keeps the restored position.
                        if (oldNovel == null || oldNovel.getNextNo() != nextNo) {
                            mState.nowNumberPosition = mView.getPositionByNumber(nextNo);
                        }
                        mView.showFab();
                        mView.setMenuVisibility(true);

                    }
                })
                .subscribe();
    }

    private void loadEpisodes(boolean needSetSelection) {
        // Without a loaded novel there is no query. A filter change before the novel arrives is
        // only stored in mState.
        if (mState.novel == null) {
            return;
        }

        // Only ever sets the flag. Passing false leaves any pending selection from earlier in
        // place.
        if (needSetSelection) mState.isNeedSetSelection = true;
        // Each call replaces the task on the same loader id, with arguments built from the current
        // code and filter, so a filter change reruns the query with the new value.
        mLoadEpisodesSubscription = GetEpisodesUseCase.with()
                .prepare(bundle -> GetEpisodesUseCase.bundle(bundle, mState.ncode, mState.packedReadStateFilter))
                .on(mView, mLoaderManager, ID_LOADER_EPISODE)
                .then(cursor -> {
                    mView.episodeLoaded(cursor);
                    if (cursor != null && mState.novel != null) {
                        // A non-empty result shows the list and recomputes the bookmark position
                        // from the novel's next number. It scrolls there only if a selection is
                        // still pending.
                        if (cursor.getCount() > 0) {
                            mView.showList();
                            mState.nowNumberPosition = mView.getPositionByNumber(mState.novel.getNextNo());
                            if (mState.isNeedSetSelection) {
                                mState.isNeedSetSelection = false;
                                mView.setSelection(mState.nowNumberPosition);
                            }
                        } else {
                            // No episodes yet: request one full update before reporting
                            if (isTrial()) {
                                // Trial novels get their own message after the single retry,
                                // whatever the filter.
                                if (mHasRetried) {
                                    mView.showNotImportedMessageForTrial();
                                } else {
                                    mHasRetried = true;
                                    startUpdateService(mState.novel);
                                }
                                return;
                            }
                            if (mHasRetried) {
                                // After the retry, a filter of 0 or 7 reports that nothing is
                                // imported. Any other filter reports that no episode matches.
                                if (7 == mState.packedReadStateFilter || 0 == mState.packedReadStateFilter) {
                                    mView.showNotImportedMessage();
                                } else {
                                    mView.showMatchDataNotFound();
                                }
                            } else {
                                mHasRetried = true;
                                startUpdateService(mState.novel);
                            }
                        }
                    }
                })
                .subscribe();
    }

    public void onShowInfoClick() {
        if (mState.novel == null) return;

        mView.showNovelInfo(mState.novel);
    }

    public void onActionEditTagClick() {
        if (mState.novel == null) return;

        final ListBean novel = mState.novel;
        // The tag dialog takes an array of ids, so the single novel is wrapped in a one-element
        // array.
        final long[] ids = {novel.getId()};
        final SelectTagState stateHolder = new SelectTagState(novel.getTitle(), novel.getNcode(), ids);
        mView.showTagSelectDialog(stateHolder);
    }

    public void onActionFullTextSearch() {
        if (mState.novel == null) return;

        mView.toFullTextSearch(mNcode, mState.novel.getTitle());
    }

    public void onActionToShiori() {
        mView.setSelection(mState.nowNumberPosition);
    }

    public void onActionImpressionClick(Integer latestNo) {
        if (latestNo == null) return;
        if (mState.novel == null) return;

        // Builds the impression URL from the novel's server and dcode plus the given episode
        // number through a string resource.
        final String url = getString(R.string.url_impression_by_no,
                mState.novel.getServerD(), mState.novel.getDcode(), latestNo);

        mView.showInternalBrowser(url);
    }

    public void onActionShareClick() {
        if (mState.novel == null) return;

        mView.showShareDialog(mState.novel.getTitle(), mState.novel.getUrl());
    }

    /**
     * Looks up the episode off the UI thread. The URL and title come from the novel captured at
     * the click.
     */
    public void onActionShareClick(Integer no) {
        if (no == null) return;
        if (mState.novel == null) return;

        final ListBean novel = mState.novel;
        Async.launch(() -> RepositoryModule.provideEpisode().get(novel.getNcode(), no))
                .then(ep -> {
                    final String url = NarouApiManager.getChapterUrl(novel, no);
                    final String title = novel.getTitle();
                    // With no episode row, only the title and chapter URL are shared. Otherwise
                    // the body combines title, subtitle and URL from a string resource.
                    if (ep == null) {
                        mView.showShareDialog(title, url);
                        return;
                    }
                    final String subtitle = ep.getSubtitle();
                    final String body = getContext().getString(R.string.chapter_share_body_base, title, subtitle, url);
                    mView.showShareDialog(title, body);
                })
                .once();
    }

    public void onActionShowInternalBrowserClick() {
        if (mState.novel == null) return;

        mView.showInternalBrowser(mState.novel.getUrl());
    }

    public void onActionShowExternalBrowserClick() {
        if (mState.novel == null) return;

        mView.showExternalBrowser(mState.novel.getUrl());
    }

    public void onActionShowExternalBrowserWithEpisodeClick(Integer no) {
        if (no == null) return;
        if (mState.novel == null) return;

        final String url = NarouApiManager.getChapterUrl(mState.novel, no);
        mView.showExternalBrowser(url);
    }

    public void onActionImport() {
        if (mState.novel == null) return;

        // The options menu is rebuilt right after queuing the import.
        UpdateNovelService.importNovel(mState.novel, "0");
        mView.resetOptionsMenu();
    }

    public void onActionEditFilter() {
        mView.showEditFilterDialog(mState.packedReadStateFilter);
    }

    public void onCommonDialogSucceeded(int requestCode, Bundle state) {
        // Only the multi-episode read-state dialog is handled. Its bundle is the one built in
        // onActionSetReadState, carrying KEY_ITEMS and KEY_IS_SET_READ.
        if (REQUEST_CODE_READ_STATE == requestCode) {
            ArrayList<Integer> targetNumbers = state.getIntegerArrayList("KEY_ITEMS");
            if (targetNumbers == null) return;

            setEpisodeReadState(targetNumbers, state.getBoolean(KEY_IS_SET_READ));
        }
    }

    public void onTagSelectDialogPositiveClosed(@NonNull SelectTagState stateHolder) {
        UpdateTagsOfNovelsUseCase
                .with(stateHolder.targetIDs, stateHolder.originalIDs, stateHolder.resultIDs)
                .once();
    }

    public void setEpisodeReadState(int targetNo, boolean isRead, boolean afterUpdate, boolean needRefresh) {
        if (mState.novel == null) return;

        // The read flag is passed to the use case as the string "1" or "0".
        final String state = isRead ? "1" : "0";
        UpdateEpisodeStatusUseCase.with(mState.novel.getNcode(), targetNo, state, afterUpdate, needRefresh).once();
    }

    private void setEpisodeReadState(List<Integer> targets, boolean isRead) {
        for (int no : targets) {
            // Every episode in a batch is updated with afterUpdate true and needRefresh false.
            setEpisodeReadState(no, isRead, true, false);
        }
    }

    public void onActionSetReadState(Set<Integer> targetNumbers, boolean isRead) {

        // Does nothing without a novel or when the set is null or empty.
        if (mState.novel == null || targetNumbers == null || targetNumbers.isEmpty()) return;
        int titleResId, textResId;
        if (isRead) {
            titleResId = R.string.action_chapter_read;
            textResId = R.string.chapter_set_read_message;
        } else {
            titleResId = R.string.action_chapter_unread;
            textResId = R.string.chapter_set_unread_message;
        }

        // A single number goes to the dedicated dialog; min of a one-element set is that element.
        // Two or more go to the common confirmation dialog, whose bundle returns through
        // onCommonDialogSucceeded.
        if (1 == targetNumbers.size()) {
            final int targetNo = Collections.min(targetNumbers);
            mView.showSetReadStateDialog(titleResId, targetNo, isRead);
        } else {
            final Bundle extra = new Bundle();
            final ArrayList<Integer> targets = new ArrayList<>(targetNumbers);
            extra.putIntegerArrayList("KEY_ITEMS", targets);
            extra.putBoolean(KEY_IS_SET_READ, isRead);
            mView.showCommonDialog(REQUEST_CODE_READ_STATE, titleResId, textResId, extra);

        }
    }

    public void onToolBarInfoClick() {
        if (mState.novel == null) return;

        mView.showInternalBrowser(mState.novel.getInfoUrl());
    }

    public void onToolBarWriterPageClick() {
        if (mState.novel == null) return;

        mView.showInternalBrowser(mState.novel.getUserPageUrl());
    }

    public void onToolBarImpressionsClick() {
        if (mState.novel == null) return;

        final String url = getString(R.string.url_impression, mState.novel.getServerD(), mState.novel.getDcode());
        mView.showInternalBrowser(url);
    }

    public void onToolBarReviewClick() {
        if (mState.novel == null) return;

        mView.showInternalBrowser(mState.novel.getReviewUrl());
    }

    public void onToolBarPointClick() {
        if (mState.novel == null) return;

        // Short novels use their own URL. Others first look up the last page URL behind a progress
        // dialog; a null URL only dismisses the dialog.
        if (mState.novel.isShort()) {
            showPoint(mState.novel.getUrl());
        } else {
            mView.showProgressDialog();
            GetNovelLastPageUrlUseCase.with(mState.novel)
                    .<View>on(mView)
                    .then(url -> {
                        mView.dismissProgressDialog();
                        if (url != null) {
                            showPoint(url);
                        }
                    })
                    .error(throwable -> {
                        mView.dismissProgressDialog();
                        mView.showGetDataFaultMessage();
                    })
                    .subscribe();
        }
    }

    public void onSetPackedReadStateFilter(int packedReadStateFilter) {
        // Returns without effect while mState is still null, that is, before onCreate or
        // onRestoreInstanceState has run.
        if (mState == null) return;
        setPackedReadStateFilter(packedReadStateFilter);
    }

    private void setPackedReadStateFilter(int packedReadStateFilter) {
        mState.packedReadStateFilter = packedReadStateFilter;
        // Passing true reruns the episode query and asks it to scroll back to the bookmark
        // position.
        loadEpisodes(true);
    }

    private void showPoint(@NonNull String url) {
        // The point page URL is the given page URL with a resource suffix appended.
        final String pointUrl = url + getString(R.string.url_point);
        mView.showInternalBrowser(pointUrl);
    }

    public void onShowInfoDismiss() {
        if (mState.novel == null) return;

        // Each update flag is cleared through its own use case, and only when that flag is set on
        // the loaded novel.
        if (mState.novel.isStoryUpdated()) {
            UpdateNovelStoryUpdFlgOffUseCase.with(mState.novel.getNcode()).once();
        }
        if (mState.novel.isKeywordUpdated()) {
            UpdateNovelKeywdUpdFlgOffUseCase.with(mState.novel.getNcode()).once();
        }
    }

    public void onListItemClick(NovelBean novel) {
        if (mState.novel == null) return;
        // The viewer state takes its code and number from the clicked item and its archive flag
        // from the loaded novel.
        final ViewerActivityState state = new ViewerActivityState(novel.getNcode(), novel.getNumber(), null, mState.novel.useArchive());
        mView.toWebView(state);
    }

    public void onReadStateFilterDialogPositiveClosed(int filterValue) {
        setPackedReadStateFilter(filterValue);
    }

    public boolean isTrial() {
        // False while no novel is loaded.
        return mState.novel != null && mState.novel.isTrial();
    }

    private void startUpdateService(ListBean novel) {
        // With no novel, a general update is queued. Otherwise a full-check job for this novel is
        // queued with a cost of 2.
        if (novel == null) {
            UpdateNovelService.enqueue(true);
        } else {
            final ServiceItem item = new ServiceItem(novel.getApiType(), novel.getNcode(), ServiceItem.WorkMode.FullCheck);
            item.setCost(2);
            UpdateNovelService.enqueue(item);
        }
    }

    /**
     * Implemented by the screen. It extends BaseView so the use cases can be bound to its
     * lifecycle.
     */
    public interface View extends BaseView {
        void setNowNumber(int nextNo);

        void setTitle(String title);

        void showCommonDialog(int requestCode, int titleResId, int textResId, Bundle state);

        int getPositionByNumber(int nextNo);

        void onCacheStateChange();

        void resetOptionsMenu();

        void initView();

        void episodeLoaded(Cursor cursor);

        void showList();

        void showNotFoundMessage();

        void showMatchDataNotFound();

        void setMenuVisibility(boolean b);

        void hideFab();

        void showNovelInfo(ListBean novel);

        void showTagSelectDialog(SelectTagState stateHolder);

        void showInternalBrowser(String url);

        void showShareDialog(String title, String url);

        void showExternalBrowser(String url);

        void showEditFilterDialog(int packedReadStateFilter);

        void showFab();

        void showGetDataFaultMessage();

        void showSetReadStateDialog(int titleResId, int targetNo, boolean isRead);

        void showStoryUpdated();

        void showKeywordUpdated();

        void toWebView(ViewerActivityState state);

        void toFullTextSearch(String ncode, String title);

        void setSelection(int index);

        void showProgressDialog();

        void dismissProgressDialog();

        void showNotImportedMessageForTrial();

        void showNotImportedMessage();

        void onCacheStateChange(int state);

        void showExcludedMessage();

        void showProgress();

        void releaseCacheObserver();

        void requestClearIndexPage();
    }
}
