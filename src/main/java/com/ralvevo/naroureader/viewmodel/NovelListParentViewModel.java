/*
 * Holds the state of the novel list host screen and turns user actions into one-shot navigation
 * events. That state is the active filter, the current tag and its name, whether going back within
 * the screen is allowed, and the title. Values kept in SavedStateHandle survive recreation. On
 * construction, a temporary filter from the arguments wins; otherwise, once DBS is initialized,
 * the last filter for the last navigation type and the current tag load asynchronously. Opening a
 * novel picks the viewer or the index page, and interceptMove decides whether a list move can be
 * served by reloading the filter or tag in place.
 */
package com.ralvevo.naroureader.viewmodel;

import android.os.Bundle;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.usecases.GetFilterUseCase;
import com.ralvevo.naroureader.domain.usecases.GetTagUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.ListType;
import com.ralvevo.naroureader.settings.DBS;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.FilterManager;

public class NovelListParentViewModel extends BaseViewModel {
    private static final String KEY_FILTER = "KEY_FILTER";
    private static final String KEY_FILTER_SEQ = "KEY_FILTER_SEQ";
    private static final String KEY_LIST_TYPE = "KEY_LIST_TYPE";
    private static final String KEY_TMP_FILTER = "KEY_TMP_FILTER";
    private static final String KEY_SORT = "KEY_SORT";
    private static final String KEY_TAG_SEQ = "KEY_TAG_SEQ";
    private static final String KEY_INDEX_PAGE = "KEY_INDEX_PAGE";
    private static final String KEY_TAG_NAME = "KEY_TAG_NAME";

    public final MutableLiveData<Event<Boolean>> requestReloadEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> showFirstPageEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Pair<String, Integer>>> showArchivedEpisodeEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Pair<ViewerActivityState, Integer>>> showArchivedViewerEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<ListBean>> showIndexPageEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<ViewerActivityState>> showViewerEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<ListType>> sendBackMoveListEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> requestClearIndexPageEvent = new MutableLiveData<>();

    /**
     * Runs updateBlockGoBack when it gains its first active observer and again when it loses its
     * last one, so goBackEnable follows whether anything currently intercepts back.
     */
    public final LiveData<Boolean> goBackInterceptor = new GoBackBlockLiveData(this::updateBlockGoBack);

    public final MutableLiveData<FilterManager> filterManager;
    public final MutableLiveData<Pair<String, String>> title = new MutableLiveData<>(new Pair<>(null, null));
    public final MutableLiveData<Long> tagSeq;
    public final MutableLiveData<String> tagName;

    private final GS gs;
    private final SavedStateHandle savedStateHandle;
    public final MutableLiveData<Boolean> goBackEnable;

    /**
     * Both start as a mock subscription, so cancel can be called before the first real load.
     */
    private Subscription filterManagerSubscription = Async.SubscriptionMock, getTagTask = Async.SubscriptionMock;

    public NovelListParentViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);

        this.savedStateHandle = savedStateHandle;
        gs = GS.gs();
        // A temporary filter from newArguments takes priority; when present, the saved-filter and
        // tag loading below is skipped entirely.
        FilterManager tmpFilter = getState(KEY_TMP_FILTER);
        filterManager = savedStateHandle.getLiveData(KEY_FILTER);
        tagSeq = savedStateHandle.getLiveData(KEY_TAG_SEQ);
        tagName = savedStateHandle.getLiveData(KEY_TAG_NAME);
        goBackEnable = savedStateHandle.getLiveData("KEY_GO_BACK_ENABLE", false);
        if (tmpFilter != null) {
            filterManager.setValue(tmpFilter);
            return;
        }

        // Read outside the callback, so the filter chosen matches the navigation selection at
        // construction time even if DBS initializes later.
        final ListType type = gs.getLastNaviSelection();
        DBS.onInitialized(this, () -> {
            // The null checks keep a filter or tag restored from the saved state from being loaded
            // again.
            if (filterManager.getValue() == null) {
                final long lastFilter = DBS.lastFilter(type);
                // The seq is stored before the load; loadFilter sets it back to 0 if no filter
                // comes back.
                filterSeq(lastFilter);
                loadFilter(lastFilter);
            }
            if (tagSeq.getValue() == null) {
                final long tag = DBS.currentTag();
                goBackEnable.setValue(0L != tag);
                loadTagMst(tag);
            }
        });
    }

    /**
     * Keys match those read by listType, tmpFilter and tmpSort; a null filter or sort is simply
     * left out of the bundle.
     */
    public static Bundle newArguments(ListType listType, FilterManager filterManager, Integer sort) {
        Bundle bundle = new Bundle(3);
        bundle.putSerializable(NovelListParentViewModel.KEY_LIST_TYPE, listType);
        if (filterManager != null) {
            bundle.putParcelable(NovelListParentViewModel.KEY_TMP_FILTER, filterManager);
        }
        if (sort != null) {
            bundle.putInt(NovelListParentViewModel.KEY_SORT, sort);
        }
        return bundle;
    }

    public ListType listType() { return getState(KEY_LIST_TYPE); }
    public FilterManager tmpFilter() { return getState(KEY_TMP_FILTER); }
    public Integer tmpSort() { return getState(KEY_SORT); }

    private long filterSeq() { return getState(KEY_FILTER_SEQ, 0L); }
    private void filterSeq(long seq) { setState(KEY_FILTER_SEQ, seq); }

    /**
     * Cancels any pending load so only the latest result is applied. A null result stores seq 0,
     * e.g. loadFilter(5) returning null leaves filterSeq at 0, which interceptMove then compares
     * against DBS.
     */
    private void loadFilter(long seq) {
        filterManagerSubscription.cancel();
        filterManagerSubscription = GetFilterUseCase.with(seq)
                .on(this)
                .then(filterManager -> {
                    this.filterManager.setValue(filterManager);
                    this.filterSeq(null == filterManager ? 0L : seq);
                })
                .subscribe();
    }

    private void resetTag() {
        DBS.currentTag(0L);
        loadTagMst(0L);
    }

    /**
     * Seq 0 means no tag: back is disabled, the name is cleared and nothing is fetched. For a
     * non-zero seq, back is enabled and tagSeq is set at once, then the name is fetched. A parent
     * tag or a failed lookup falls back to resetTag, which saves 0 in DBS and calls this again
     * with 0.
     */
    private void loadTagMst(long seq) {
        getTagTask.cancel();
        boolean goBackEnable = 0L == seq;
        this.goBackEnable.setValue(!goBackEnable);
        tagSeq.setValue(seq);
        if (goBackEnable) {
            tagName.setValue(null);
            return;
        }
        getTagTask = GetTagUseCase.with(seq)
                .on(this)
                .then(tagMaster -> {
                    if (tagMaster.isParent) resetTag(); else tagName.setValue(tagMaster.name);
                })
                .error(throwable -> {
                    resetTag();
                })
                .subscribe();
    }

    /**
     * Remembers which novel's index page is shown, so clearIndexPageIfNeed can tell when a viewer
     * opens a different novel.
     */
    public void requestMoveArchivedChapter(ListBean bean, int position) {
        savedStateHandle.set(NovelListParentViewModel.KEY_INDEX_PAGE, bean.getNcode());

        Event.set(showArchivedEpisodeEvent, new Pair<>(bean.getNcode(), position));
    }

    /**
     * With index skipping on and a next episode present, the viewer event fires first, and the
     * chapter move follows in every case. For example, nextNo 4 with allNo 3 skips the viewer.
     * Short novels open at episode 1.
     */
    public void requestOpenArchivedNovel(ListBean bean, int position) {
        if (gs.needToSkipIndex() && bean.getNextNo() <= bean.getAllNo()) {
            ViewerActivityState state = new ViewerActivityState(bean.getNcode(), bean.isShort() ? 1 : bean.getNextNo(), null, true);
            Event.set(showArchivedViewerEvent, new Pair<>(state, position));
        }
        requestMoveArchivedChapter(bean, position);
    }

    public void requestMoveChapter(ListBean bean) {
        if (bean == null) { return; }

        savedStateHandle.set(NovelListParentViewModel.KEY_INDEX_PAGE, bean.getNcode());

        Event.set(showIndexPageEvent, bean);
    }

    /**
     * Short novels always open the viewer at episode 1. Other novels open at nextNo only when
     * index skipping is on; otherwise their index page is shown.
     */
    public void requestOpenNovel(ListBean bean) {
        if (bean.isShort() || gs.needToSkipIndex()) {
            ViewerActivityState state = new ViewerActivityState(bean.getNcode(), bean.isShort() ? 1 : bean.getNextNo(), null, false);

            // Asks to clear an index page left open for a different novel before the viewer is
            // shown.
            clearIndexPageIfNeed(bean);

            Event.set(showViewerEvent, state);
        }
        else {
            requestMoveChapter(bean);
        }
    }

    private void clearIndexPageIfNeed(ListBean bean) {
        String indexPage = savedStateHandle.get(KEY_INDEX_PAGE);
        if (!bean.getNcode().equals(indexPage)) {
            requestClearIndexPage();
        }
    }

    public void requestClearIndexPage() {
        Event.set(requestClearIndexPageEvent, true);
    }

    /**
     * A different list type is sent back. For the same type, the filter seq saved in DBS and the
     * current tag are compared with what is loaded. If both differ, the move is sent back; if only
     * one differs, just that part reloads in place; if neither differs, nothing happens.
     */
    public void interceptMove(ListType type) {
        if (listType() != type) {
            Event.set(sendBackMoveListEvent, type);
            return;
        }
        final long filterSeq = DBS.lastFilter(type);
        final long tagSeq = DBS.currentTag();
        final boolean changedFilter = !CommonUtil.equals(filterSeq(), filterSeq);
        final boolean changedTag = !CommonUtil.equals(this.tagSeq.getValue(), tagSeq);
        if (changedFilter && changedTag) {
            Event.set(sendBackMoveListEvent, type);
        }
        else if (changedFilter) {
            loadFilter(filterSeq);
        }
        else if (changedTag) {
            loadTagMst(tagSeq);
        }
    }

    public void title(Pair<String, String> pair) { title.setValue(pair); }

    public void showFirstPage() {
        Event.set(showFirstPageEvent, true);
    }

    /**
     * Back within the screen leaves the current tag, clearing it in DBS as well.
     */
    public void onBackPressed() {
        resetTag();
    }

    /**
     * Back is enabled only when a tag is set and nothing actively observes goBackInterceptor; a
     * null tagSeq counts as 0. For example, tag 7 with an active observer gives false.
     */
    public void updateBlockGoBack() {
        long tagSeq = this.tagSeq.getValue() == null ? 0 : this.tagSeq.getValue();
        goBackEnable.setValue(!goBackInterceptor.hasActiveObservers() && 0L != tagSeq);
    }

    // region GoBack
    private static class GoBackBlockLiveData extends LiveData {
        private final Runnable updater;

        private GoBackBlockLiveData(Runnable updater) {
            this.updater = updater;
        }

        @Override
        protected void onActive() {
            super.onActive();
            updater.run();
        }

        @Override
        protected void onInactive() {
            super.onInactive();
            updater.run();
        }
    }
    // endregion
}
