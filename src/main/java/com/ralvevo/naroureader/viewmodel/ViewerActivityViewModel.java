/*
 * Backs a novel viewer screen with LiveData state and one-shot Event streams that the activity and
 * its child pages observe. The constructor gets a ViewerActivityState through
 * BaseViewModel.ensureStates, picks a session id, prepares TextDrawer and starts loadNovel, whose
 * GetNovelUseCase callback publishes the novel and resyncs the menu and controls. User actions
 * arrive through the onAction, onRequest and onVolumeKey methods, which either change the state
 * object or fire events. Moving between episodes goes through _currentNumber and onPageSelected,
 * which records reading progress via setShiori and UpdateEpisodeStatusUseCase. Child pages report
 * back through onPageInfoChanged and onNotifyNextUrls, which fill state.pageInfoMap and adjust the
 * known episode count.
 */
package com.ralvevo.naroureader.viewmodel;

import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.NarouReaderApp;
import com.ralvevo.naroureader.ViewerActionButtonActions;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.domain.entities.PageInfo;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.WebCacheRepository;
import com.ralvevo.naroureader.domain.usecases.CleanupExpiredCacheUseCase;
import com.ralvevo.naroureader.domain.usecases.GetNovelUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateEpisodeStatusUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateImageCacheUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelKeywdUpdFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelShioriUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelStoryUpdFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.ActionButtonType;
import com.ralvevo.naroureader.enums.AutoShioriType;
import com.ralvevo.naroureader.enums.ScrollOnVolumeKeyMode;
import com.ralvevo.naroureader.enums.ViewMode;
import com.ralvevo.naroureader.services.ServiceItem;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.NarouApiManager;
import com.ralvevo.naroureader.utils.cache.CacheFile;
import com.ralvevo.verticaltextview.TextDrawer;
import com.ralvevo.verticaltextview.VerticalTextLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ViewerActivityViewModel extends BaseViewModel {
    private static final String TAG = "ViewerActivityViewModel";
    /**
     * Both arguments arrive untyped and are cast, so the factory only works when o is a
     * NarouReaderApp and h a SavedStateHandle. The display density is read once here and later
     * passed to TextDrawer.init by updateTextDrawer.
     */
    static public Factory<ViewerActivityViewModel> FACTORY = Factory.newInstance(ViewerActivityViewModel.class, (o, h) -> {
        NarouReaderApp app = (NarouReaderApp) o;
        SavedStateHandle handle = (SavedStateHandle) h;
        return new ViewerActivityViewModel(handle, (ViewerActivityState) BaseViewModel.ensureStates(handle, ViewerActivityState::new), app.getResources().getDisplayMetrics().density, GS.gs(app), RepositoryModule.provideWebCache(app), app.okHttpClientWithCache());
    });
    /**
     * Copied from the restored state. When true the constructor returns right after storing its
     * dependencies, so no session id, novel load or preference LiveData is set up and most
     * LiveData keep no value.
     */
    public final boolean isInvalid;
    private final float density;
    private final ViewerActivityState state;
    private final GS gs;
    private final WebCacheRepository webCacheRepo;
    /**
     * Only used when onReloadImage downloads an image again through UpdateImageCacheUseCase.
     */
    private final OkHttpClient okHttpClientForImage;
    // options menu
    private final MutableLiveData<Event<Boolean>> _refreshOptionsMenuEvent = new MutableLiveData<>();
    /**
     * Fired after a page is selected, after an import is queued, and when a novel load is applied
     * or comes back null, since showOptionsMenu and canImport depend on those values.
     */
    public final LiveData<Event<Boolean>> refreshOptionsMenuEvent = _refreshOptionsMenuEvent;
    private final MutableLiveData<Event<Boolean>> _showDoneImportMessage = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showDoneImportMessage = _showDoneImportMessage;

    // floating submenu
    private final MutableLiveData<Event<Boolean>> _refreshFloatingSubmenu = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> refreshFloatingSubmenu = _refreshFloatingSubmenu;
    private final MutableLiveData<Event<Boolean>> _showReloadImageErrorMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showReloadImageErrorMessageEvent = _showReloadImageErrorMessageEvent;

    private final MutableLiveData<Event<Boolean>> _showNoPreviousPageMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showNoPreviousPageMessageEvent = _showNoPreviousPageMessageEvent;
    private final MutableLiveData<Event<Boolean>> _showNoNextPageMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showNoNextPageMessageEvent = _showNoNextPageMessageEvent;
    /**
     * Carries an empty string when the page itself is shared from onActionShare, or the
     * long-pressed anchor text from onAnchorLongClick.
     */
    private final MutableLiveData<Event<String>> _showChooserEvent = new MutableLiveData<>();
    public final LiveData<Event<String>> showChooserEvent = _showChooserEvent;
    private final MutableLiveData<Event<Boolean>> _showInfoDialogEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showInfoDialogEvent = _showInfoDialogEvent;
    private final MutableLiveData<Event<Boolean>> _showMenuEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showMenuEvent = _showMenuEvent;
    private final MutableLiveData<Event<PageInfo>> _showReadingMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<PageInfo>> showReadingMessageEvent = _showReadingMessageEvent;
    private final MutableLiveData<Event<PageInfo>> _showReadEndMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<PageInfo>> showReadEndMessageEvent = _showReadEndMessageEvent;
    private final MutableLiveData<Event<Boolean>> _requestCloseViewerEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> requestCloseViewerEvent = _requestCloseViewerEvent;
    private final MutableLiveData<Event<Boolean>> _showImpressionPageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showImpressionPageEvent = _showImpressionPageEvent;
    private final MutableLiveData<Event<Boolean>> _childShowEvaluatePageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> childShowEvaluatePageEvent = _childShowEvaluatePageEvent;
    /**
     * The event value is the current isViewingWeb flag, read after the search action mode has been
     * finished.
     */
    private final MutableLiveData<Event<Boolean>> _showViewerPreferenceEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showViewerPreferenceEvent = _showViewerPreferenceEvent;
    private final MutableLiveData<Event<Boolean>> _showCurrentPageInInternalBrowserEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showCurrentPageInInternalBrowserEvent = _showCurrentPageInInternalBrowserEvent;
    private final MutableLiveData<Event<Boolean>> _showCurrentPageInExternalBrowserEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showCurrentPageInExternalBrowserEvent = _showCurrentPageInExternalBrowserEvent;
    private final MutableLiveData<Event<Boolean>> _showReportTypoPageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showReportTypoPageEvent = _showReportTypoPageEvent;
    private final MutableLiveData<Event<Boolean>> _clearStatusBarPaddingEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> clearStatusBarPaddingEvent = _clearStatusBarPaddingEvent;

    // child page
    private final MutableLiveData<Event<Uri>> _shareLocalImageEvent = new MutableLiveData<>();
    public final LiveData<Event<Uri>> shareLocalImageEvent = _shareLocalImageEvent;
    private final MutableLiveData<Event<String>> _showImageLongPressMenuEvent = new MutableLiveData<>();
    public final LiveData<Event<String>> showImageLongPressMenuEvent = _showImageLongPressMenuEvent;
    private final MutableLiveData<Event<Boolean>> _childRequestScrollEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> childRequestScrollEvent = _childRequestScrollEvent;
    private final MutableLiveData<Event<Boolean>> _childRequestReloadEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> childRequestReloadEvent = _childRequestReloadEvent;
    private final MutableLiveData<Event<Boolean>> _childRequestScrollToTopEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> childRequestScrollToTopEvent = _childRequestScrollToTopEvent;
    private final MutableLiveData<Event<Boolean>> _childRequestScrollToBottomEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> childRequestScrollToBottomEvent = _childRequestScrollToBottomEvent;

    private final MutableLiveData<Boolean> _isViewingWeb = new MutableLiveData<>();
    public final LiveData<Boolean> isViewingWeb = _isViewingWeb;
    private final MutableLiveData<ListBean> _currentNovel = new MutableLiveData<>();
    public final LiveData<ListBean> currentNovel = _currentNovel;
    private final MutableLiveData<String> _title = new MutableLiveData<>("");
    public final LiveData<String> title = _title;
    private final MutableLiveData<Integer> _currentNumber = new MutableLiveData<>();
    public final LiveData<Integer> currentNumber = _currentNumber;
    private final MutableLiveData<PageInfo> _currentPageInfo = new MutableLiveData<>();
    public final LiveData<PageInfo> currentPageInfo = _currentPageInfo;
    private final MutableLiveData<Point> _controlPadPosition = new MutableLiveData<>();
    public final LiveData<Point> controlPadPosition = _controlPadPosition;
    private final MutableLiveData<ViewerActionButtonActions> _controlPadActions = new MutableLiveData<>();
    public final LiveData<ViewerActionButtonActions> controlPadActions = _controlPadActions;
    private final MutableLiveData<Integer> _actionButtonAlpha = new MutableLiveData<>();
    public final LiveData<Integer> actionButtonAlpha = _actionButtonAlpha;
    private final MutableLiveData<Boolean> _orientationFixed = new MutableLiveData<>();
    public final LiveData<Boolean> orientationFixed = _orientationFixed;
    private final MutableLiveData<Float> _brightness = new MutableLiveData<>();
    public final LiveData<Float> brightness = _brightness; // -1 for system default
    private final MutableLiveData<Boolean> _actionBarShown = new MutableLiveData<>();
    public final LiveData<Boolean> actionBarShown = _actionBarShown;
    private final MutableLiveData<Boolean> _navigationExcluded = new MutableLiveData<>();
    public final LiveData<Boolean> navigationExcluded = _navigationExcluded;
    private final MutableLiveData<Boolean> _isViewerVertical = new MutableLiveData<>();
    public final LiveData<Boolean> isViewerVertical = _isViewerVertical;
    private final MutableLiveData<String> _floatingSubmenuTitle = new MutableLiveData<>();
    public final LiveData<String> floatingSubmenuTitle = _floatingSubmenuTitle;
    private final MutableLiveData<Boolean> _viewerShown = new MutableLiveData<>();
    public final LiveData<Boolean> viewerShown = _viewerShown;
    private final MutableLiveData<Boolean> _notFoundEmptyMessageShown = new MutableLiveData<>();
    public final LiveData<Boolean> notFoundEmptyMessageShown = _notFoundEmptyMessageShown;
    /**
     * First value is whether the status bar is shown, second whether the navigation bar is shown,
     * both computed in updateSystemBarShowing.
     */
    private final MutableLiveData<Pair<Boolean, Boolean>> _setInsetControllerVisible = new MutableLiveData<>();
    public final LiveData<Pair<Boolean, Boolean>> setInsetControllerVisible = _setInsetControllerVisible;

    // viewer settings
    private final MutableLiveData<Integer> _textColor = new MutableLiveData<>();
    public final LiveData<Integer> textColor = _textColor;
    private final MutableLiveData<Integer> _backgroundColor = new MutableLiveData<>();
    public final LiveData<Integer> backgroundColor = _backgroundColor;
    private final MutableLiveData<Integer> _webTextSize = new MutableLiveData<>();
    public final LiveData<Integer> webTextSize = _webTextSize;
    /**
     * Integer code produced by the switch in applyPreference from the ViewMode; a mode not listed
     * there yields 0.
     */
    private final MutableLiveData<Integer> _verticalViewerMode = new MutableLiveData<>();
    public final LiveData<Integer> verticalViewerMode = _verticalViewerMode;
    private final MutableLiveData<VerticalTextLayout.ScrollOnTouchMode> _scrollOnTouchMode = new MutableLiveData<>();
    public final LiveData<VerticalTextLayout.ScrollOnTouchMode> scrollOnTouchMode = _scrollOnTouchMode;
    /**
     * Integer code mapped from scrollOnTouchMode in applyPreference: -1 when Disabled, 1 to 5 for
     * the listed modes, 0 for any other.
     */
    private final MutableLiveData<Integer> _scrollOnTouchModeForWeb = new MutableLiveData<>();
    public final LiveData<Integer> scrollOnTouchModeForWeb = _scrollOnTouchModeForWeb;
    private final MutableLiveData<Boolean> _isLongPressEnabled = new MutableLiveData<>();
    public final LiveData<Boolean> isLongPressEnabled = _isLongPressEnabled;
    private final MutableLiveData<Boolean> _showImageDefault = new MutableLiveData<>();
    public final LiveData<Boolean> showImageDefault = _showImageDefault;
    private final MutableLiveData<Boolean> _isSmoothScrollEnabled = new MutableLiveData<>();
    public final LiveData<Boolean> isSmoothScrollEnabled = _isSmoothScrollEnabled;
    private final MutableLiveData<Boolean> _isOverScrollEnabled = new MutableLiveData<>();
    public final LiveData<Boolean> isOverScrollEnabled = _isOverScrollEnabled;
    private final MutableLiveData<Boolean> _isWebViewForceDarkModeEnabled = new MutableLiveData<>();
    public final LiveData<Boolean> isWebViewForceDarkModeEnabled = _isWebViewForceDarkModeEnabled;
    private final MutableLiveData<Boolean> _isPagingBarEnabled = new MutableLiveData<>();
    public final LiveData<Boolean> isPagingBarEnabled = _isPagingBarEnabled;
    /**
     * Cache file paths of images being downloaded again; a path is added before the download and
     * removed when it finishes, which keeps a second reload of the same file from starting.
     */
    private final MutableLiveData<Set<String>> _reloadingImageIds = new MutableLiveData<>();
    public final LiveData<Set<String>> reloadImageIds = _reloadingImageIds;
    private final MutableLiveData<Boolean> _useRuby = new MutableLiveData<>();
    public final LiveData<Boolean> useRuby = _useRuby;

    private final MutableLiveData<Boolean> _isSearchActionMode = new MutableLiveData<>();
    public final LiveData<Boolean> isSearchActionMode = _isSearchActionMode;
    private final MutableLiveData<Event<String>> _childFindAllAsyncEvent = new MutableLiveData<>();
    public final LiveData<Event<String>> childFindAllAsyncEvent = _childFindAllAsyncEvent;
    private final MutableLiveData<Event<Boolean>> _childFindNextEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> childFindNextEvent = _childFindNextEvent;

    /**
     * Starts false so observers see hidden controls until setControllerVisibility publishes the
     * real value.
     */
    private final MutableLiveData<Boolean> _controlPadShown = new MutableLiveData<>(false);
    public final LiveData<Boolean> controlPadShown = _controlPadShown;
    private final MutableLiveData<Boolean> _actionButtonShown = new MutableLiveData<>(false);
    public final LiveData<Boolean> actionButtonShown = _actionButtonShown;
    /**
     * Null until GetNovelUseCase delivers a bean, and set back to null when a load returns none.
     * onPageSelected, onActionShowInfoDialog, onActionImport and setShiori read it without a null
     * check, so they must only run once it is set.
     */
    private ListBean novel;
    /**
     * Kept so a later loadNovel call can cancel the previous subscription before starting a new
     * one.
     */
    private Subscription loadNovelSubscription;
    /**
     * Set after the user bookmarks explicitly and closes the viewer, so the setReading(true) run
     * from onPause does not overwrite that choice with the scroll position.
     */
    private boolean skipAutoBookmark;
    /**
     * In multi-window mode the status bar is forced visible by updateSystemBarShowing.
     */
    private boolean isInMultiWindowMode;
    /**
     * While true, loadNovel applies a bean even when its episode count is below the displayed
     * number.
     */
    private boolean isCheckingUpdate;
    /**
     * Boxed so it is null before the first applyPreference and the first comparison always
     * differs. After that, state.isShowActionBar is only reset when the preference itself changes,
     * so a toggle from onActionShowActionBarClick survives later applyPreference calls.
     */
    private Boolean lastShowActionBarPref;

    /**
     * The order matters: the session id must exist before child states are created, TextDrawer
     * must be set before vertical text is drawn, and the web flag must be fixed before loadNovel
     * and setupViewState publish values derived from it.
     */
    public ViewerActivityViewModel(SavedStateHandle savedStateHandle, ViewerActivityState state, float density, GS gs, WebCacheRepository webCacheRepo, OkHttpClient okHttpClientForImage) {
        super(savedStateHandle);
        this.state = state;
        this.density = density;
        this.gs = gs;
        this.webCacheRepo = webCacheRepo;
        this.okHttpClientForImage = okHttpClientForImage;
        isInvalid = state.isInvalid;
        if (isInvalid) {
            return;
        }
        setupSessionID();
        // The preference overrides any restored visibility; applyPreference inside setupViewState
        // sets it again on its first run anyway.
        state.isShowActionBar = gs.isViewerShowActionBar();
        updateTextDrawer();
        // In archive mode the web view is forced off; otherwise the stored flag is re-applied so
        // _isViewingWeb and _isViewerVertical get their first values.
        if (state.useArchive) {
            setViewingWeb(false);
        } else {
            setViewingWeb(isViewingWeb());
        }
        loadNovel();

        setupViewState();
    }

    /**
     * Chooses state.sessionId. A stored timestamp of 0 is replaced by now and used directly. A
     * restored nonzero sessionId is kept. Otherwise the stored timestamp is reused unless it is
     * more than one day old. Example: stored 1000 and now 86,400,001,001 ms later; 1000 is below
     * now minus 86,400,000, so a new session starting at now is stored.
     */
    private void setupSessionID() {
        // setup session id
        final long createdAt = gs.sessionCreatedAt();
        final long now = DateUtil.getNow().getTime();
        if (0 == createdAt) {
            gs.sessionCreatedAt(now);
            state.sessionId = now;
        }
        if (0 == state.sessionId) {
            if (createdAt < now - TimeUnit.DAYS.toMillis(1)) {
                gs.sessionCreatedAt(now);
                state.sessionId = now;
            } else {
                state.sessionId = createdAt;
            }
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        super.onPause(owner);
        // Only the LastPosition mode saves on pause; setReading(true) then also skips pages
        // without PageInfo and fulltext search mode.
        if (AutoShioriType.LastPosition == gs.getViewerAutoShioriType()) {
            setReading(true);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Pairs with the TextDrawer.init calls made from updateTextDrawer.
        TextDrawer.cleanupReference();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus returning can follow changes to the system bars, so their visibility is published
        // again.
        if (hasFocus) {
            updateSystemBarShowing();
        }
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        this.isInMultiWindowMode = isInMultiWindowMode;
        updateSystemBarShowing();
    }

    /**
     * False while no novel is loaded or when the current number is past getAllNo, the page after
     * the final episode. Example: with 10 episodes, number 11 hides the menu while number 10 shows
     * it.
     */
    public boolean showOptionsMenu() {
        return !state.isInvalid && null != novel && !isLastPage(state.number);
    }

    /**
     * Only trial novels not already queued; onActionImport sets state.isQueuedImport and loadNovel
     * clears it once the loaded bean is no longer a trial.
     */
    public boolean canImport() {
        return null != novel && novel.isTrial() && !state.isQueuedImport;
    }

    public boolean isSearchMode() {
        return state.isFulltextSearchMode;
    }

    public boolean isActionSwitchViewEnabled() {
        // Archive mode pins the viewer to non-web display, so switching is offered only without
        // it.
        return null != novel && !state.useArchive;
    }

    public void onActionShowWeb(boolean visible) {
        setViewingWeb(visible);
    }

    public int currentNumber() {
        return state.number;
    }

    public PageInfo pageInfo(int number) {
        // Returns null until a child page has reported that number through onPageInfoChanged.
        return state.pageInfoMap.get(number);
    }

    @Nullable
    public String getCurrentPageUrl() {
        final PageInfo pageInfo = state.pageInfoMap.get(state.number);
        if (null == pageInfo) {
            return null;
        }
        if (TextUtils.isEmpty(pageInfo.url)) {
            return null;
        }
        if (!pageInfo.url.startsWith("http")) {
            return null;
        }
        return pageInfo.url;
    }

    /**
     * The search action mode is finished only when setIfChanged reports a change of the web flag.
     * The vertical flag is true only for non-web display with a viewer mode that is not
     * horizontal.
     */
    private void setViewingWeb(boolean value) {
        gs.setViewerShowWeb(value);
        if (CommonUtil.setIfChanged(_isViewingWeb, value)) {
            finishSearchActionMode();
        }
        CommonUtil.setIfChanged(_isViewerVertical, !value && !gs.getViewerMode().isHorizontal());
    }

    public boolean isViewingWeb() {
        return gs.isViewerShowWeb();
    }

    public boolean useArchive() {
        return state.useArchive;
    }

    public ViewerPageState createChildState(int number) {
        // Snapshot handed to a child page; novel may still be null if the load has not finished.
        return new ViewerPageState(novel, number, pageInfo(number), isViewingWeb(), state.useArchive, state.sessionId);
    }

    /**
     * applyPreference first sets control visibility from the page position, then
     * setControllerVisibility(true) shows the controls whenever the action button type allows. A
     * restored search action mode is published, and a restored fulltext search sends its query to
     * the child again.
     */
    private void setupViewState() {
        applyPreference();
        setControllerVisibility(true);
        updateActionBarShowing();
        updateSystemBarShowing();

        _isSearchActionMode.setValue(state.isSearchActionMode);
        if (state.isFulltextSearchMode) {
            findAllAsync(state.query);
        }
    }

    public String query() {
        return state.query;
    }

    public boolean showGestureHint() {
        // The hint applies only to the Fixed action button type.
        return ActionButtonType.Fixed == gs.getViewerActionButtonType();
    }

    public boolean isTrial() {
        return null != novel && novel.isTrial();
    }

    /**
     * True past the final episode and also while no novel is loaded. With getAllNo 10, number 11
     * gives true and number 10 gives false.
     */
    private boolean isLastPage(int number) {
        return null == novel || novel.getAllNo() < number;
    }

    /**
     * Called with the number a pager settled on. Example: with 10 episodes, a request for 13 is
     * above 11 and becomes 10, while 11 passes and is the page after the final episode.
     */
    public void onPageSelected(int number) {
        if (novel.getAllNo() + 1 < number) {
            // 全話数+1を超えるページは全話数に丸める
            number = novel.getAllNo();
        }
        // setReadEnd uses state.number, which still holds the episode being left, so it must run
        // before state.number is reassigned below.
        if (state.number < number) {
            // 後方移動（次話に進む）の場合
            if (!state.isFulltextSearchMode && AutoShioriType.Manual != gs.getViewerAutoShioriType()) {
                // しおりを更新する
                setReadEnd();
            }
        }
        state.number = number;
        CommonUtil.setIfChanged(_currentNumber, number);
        // Controls are hidden on the page after the final episode and shown elsewhere as the
        // button type allows.
        setControllerVisibility(!isLastPage(number));
        Event.set(_refreshOptionsMenuEvent, true);
        // Marks the newly selected episode through UpdateEpisodeStatusUseCase, with the arguments
        // passed as shown.
        setReadState(number);
        setCurrentPageInfo(state.pageInfoMap.get(number));
    }

    /**
     * A null PageInfo publishes null both as page info and as title.
     */
    private void setCurrentPageInfo(@Nullable PageInfo pageInfo) {
        _currentPageInfo.setValue(pageInfo);
        final String titleText = null == pageInfo ? null : pageInfo.title;
        CommonUtil.setIfChanged(_title, titleText);
    }

    /**
     * Only the state flag flips; the preference is untouched, so applyPreference keeps this choice
     * until the preference itself changes.
     */
    public void onActionShowActionBarClick() {
        state.isShowActionBar = !state.isShowActionBar;
        updateActionBarShowing();
    }

    public void onActionShowPrevious() {
        // Number 1 is the first episode, so only a message is shown there.
        if (1 == state.number) {
            Event.set(_showNoPreviousPageMessageEvent, true);
        } else {
            onRequestMoveNumber(state.number - 1);
        }
    }

    public void onActionShowNext() {
        // Past the final episode there is no next page, so a message is shown instead of moving.
        if (isLastPage(state.number)) {
            Event.set(_showNoNextPageMessageEvent, true);
        } else {
            onRequestMoveNumber(state.number + 1);
        }
    }

    public void onActionShare() {
        // An empty string tells the observer to share the page rather than an anchor.
        Event.set(_showChooserEvent, "");
    }

    public void onActionShowInfoDialog() {
        // あらすじ・キーワードの更新フラグがONの場合は消す
        if (novel.isStoryUpdated()) {
            UpdateNovelStoryUpdFlgOffUseCase.with(novel.getNcode()).once();
        }
        if (novel.isKeywordUpdated()) {
            UpdateNovelKeywdUpdFlgOffUseCase.with(novel.getNcode()).once();
        }
        Event.set(_showInfoDialogEvent, true);
    }

    public void onActionShowMenu() {
        Event.set(_showMenuEvent, true);
    }

    public void onActionShowViewerPreference() {
        // 先に検索モードを終了する。
        finishSearchActionMode();
        Event.set(_showViewerPreferenceEvent, isViewingWeb());
    }

    /**
     * setReading runs before skipAutoBookmark is set, because it returns early once the flag is
     * true; after this, onPause no longer replaces the saved position.
     */
    public void onActionSetReading() {
        // With suspending false the position is saved even without PageInfo, using position 0 and
        // index 0.
        setReading(false);
        skipAutoBookmark = true;
        Event.set(_showReadingMessageEvent, state.pageInfoMap.get(state.number));
        Event.set(_requestCloseViewerEvent, true);
    }

    /**
     * Saves the current episode as read to the end (position 100) and then blocks the automatic
     * save from onPause before closing.
     */
    public void onActionSetReadEnd() {
        setReadEnd();
        skipAutoBookmark = true;
        Event.set(_showReadEndMessageEvent, state.pageInfoMap.get(state.number));
        Event.set(_requestCloseViewerEvent, true);
    }

    public void onActionImpressionClick() {
        Event.set(_showImpressionPageEvent, true);
    }

    public void onActionEvaluate() {
        Event.set(_childShowEvaluatePageEvent, true);
    }

    public void onActionInternalBrowser() {
        Event.set(_showCurrentPageInInternalBrowserEvent, true);
    }

    public void onActionExternalBrowser() {
        Event.set(_showCurrentPageInExternalBrowserEvent, true);
    }

    public void onActionScrollToTop() {
        Event.set(_childRequestScrollToTopEvent, true);
    }

    public void onActionScrollToBottom() {
        Event.set(_childRequestScrollToBottomEvent, true);
    }

    public void onActionImport() {
        // Marking the import as queued makes canImport false until a loaded bean is no longer a
        // trial.
        state.isQueuedImport = true;
        // The novel and the "0" argument are passed to the service as they are.
        UpdateNovelService.importNovel(novel, "0");
        Event.set(_refreshOptionsMenuEvent, true);
    }

    public void onActionReportTypo() {
        Event.set(_showReportTypoPageEvent, true);
    }

    public void onActionSearch() {
        startSearchActionMode();
    }

    public void onActionReload() {
        Event.set(_childRequestReloadEvent, true);
    }

    /**
     * Stores info for any page of the same novel, but only the current page updates the title and
     * may start a pending search. Info for another ncode is dropped.
     */
    public void onPageInfoChanged(@Nullable PageInfo pageInfo) {
        if (null == pageInfo) {
            return;
        }
        if (!state.nCode.equals(pageInfo.ncode)) {
            // not same novel.
            return;
        }
        state.pageInfoMap.put(pageInfo.number, pageInfo);
        if (state.number != pageInfo.number) {
            // not current page.
            return;
        }
        // A search waiting for page info starts only once, when the current page reports in.
        if (state.needStartSearch) {
            state.needStartSearch = false;
            startSearchActionMode();
        }
        setCurrentPageInfo(pageInfo);
    }

    /**
     * Only publishes the requested number; state.number and the reading progress change when
     * onPageSelected is called with it.
     */
    public void onRequestMoveNumber(int number) {
        _currentNumber.setValue(number);
    }

    public boolean isActionMode() {
        return state.isSearchActionMode;
    }

    /**
     * Builds the text drawer from the viewer preferences. The line height adds one to the
     * percentage, so a stored 50 becomes 1.5. Color.parseColor throws IllegalArgumentException
     * when a stored color string cannot be parsed.
     */
    private void updateTextDrawer() {
        final String fontPath = gs.getViewerFontPath();
        final float fontSize = gs.getViewerFontSize();
        final int textColor = Color.parseColor(gs.getViewerTextColor(gs.getTheme()));
        final int backgroundColor = Color.parseColor(gs.getViewerBackgroundColor(gs.getTheme()));
        final float lineHeight = (gs.getViewerLineHeight() / 100.f) + 1;
        final int margin = gs.getViewerMargin();
        final boolean isHorizontal = gs.getViewerMode().isHorizontal();
        final boolean horizontalInVerticalAlphabet = gs.isViewerHorizontalInVerticalAlphabet();
        final boolean horizontalInVerticalNumber = gs.isViewerHorizontalInVerticalNumber();
        final boolean useRuby = gs.isViewerUseRuby();
        TextDrawer.init(density, fontSize, textColor, backgroundColor, lineHeight, margin, fontPath, isHorizontal, horizontalInVerticalAlphabet, horizontalInVerticalNumber, useRuby);
    }

    /**
     * Can run repeatedly, for example after the preference screen closes; each LiveData goes
     * through CommonUtil.setIfChanged, and TextDrawer is rebuilt only for non-web display.
     */
    public void applyPreference() {
        if (!isViewingWeb()) {
            updateTextDrawer();
        }

        setControllerVisibility(!isLastPage(state.number));
        CommonUtil.setIfChanged(_useRuby, gs.isViewerUseRuby());
        CommonUtil.setIfChanged(_isWebViewForceDarkModeEnabled, gs.isBrowserForceDarkModeEnabled());
        final boolean showActionBarPref = gs.isViewerShowActionBar();
        // Only a change of the preference resets the action bar flag, so a manual toggle is not
        // undone by later calls.
        if (!Objects.equals(lastShowActionBarPref, showActionBarPref)) {
            lastShowActionBarPref = showActionBarPref;
            state.isShowActionBar = showActionBarPref;
            updateActionBarShowing();
        }

        final int alpha = gs.getViewerActionButtonAlpha();
        final int x = gs.getViewerControlPadPositionLeft();
        final int y = gs.getViewerControlPadPositionTop();
        final ViewerActionButtonActions actions = new ViewerActionButtonActions(gs.getViewerActionButtonActions());
        CommonUtil.setIfChanged(_controlPadActions, actions);
        CommonUtil.setIfChanged(_controlPadPosition, new Point(x, y));
        CommonUtil.setIfChanged(_actionButtonAlpha, alpha);

        CommonUtil.setIfChanged(_orientationFixed, gs.isViewerOrientationFixed());

        // A custom brightness of 75 becomes 0.75; when custom brightness is off, -1 is published.
        final float brightness = gs.isViewerUseCustomBrightness() ? gs.getViewerCustomBrightness() / 100.0f : -1f;
        CommonUtil.setIfChanged(_brightness, brightness);

        CommonUtil.setIfChanged(_isViewerVertical, !isViewingWeb() && !gs.getViewerMode().isHorizontal());
        CommonUtil.setIfChanged(_navigationExcluded, gs.isViewerExcludeBackNavigation());
        // The stored web font size is an offset from 100, so a stored 20 publishes 120.
        CommonUtil.setIfChanged(_webTextSize, 100 + gs.getViewerWebFontSize());
        final ViewMode viewMode = gs.getViewerMode();

        final int theme = gs.getTheme();
        final int textColor = Color.parseColor(gs.getViewerTextColor(theme));
        final int backgroundColor = Color.parseColor(gs.getViewerBackgroundColor(theme));
        CommonUtil.setIfChanged(_textColor, textColor);
        CommonUtil.setIfChanged(_backgroundColor, backgroundColor);
        // Maps each ViewMode to an integer code; any mode not listed keeps 0.
        int verticalViewerMode = 0;
        switch (viewMode) {
            case HorizontalPaging:
                verticalViewerMode = 3;
                break;
            case HorizontalSpread:
                verticalViewerMode = 4;
                break;
            case HorizontalSpreadV:
                verticalViewerMode = 6;
                break;
            case VerticalSpread:
                verticalViewerMode = 5;
                break;
            case VerticalSpreadH:
                verticalViewerMode = 7;
                break;
            case VerticalPaging:
                verticalViewerMode = 1;
                break;
            case VerticalScroll:
                verticalViewerMode = 2;
                break;
        }
        CommonUtil.setIfChanged(_verticalViewerMode, verticalViewerMode);
        final VerticalTextLayout.ScrollOnTouchMode scrollOnTouchDirection = gs.getViewerScrollOnTouchDirection();
        CommonUtil.setIfChanged(_scrollOnTouchMode, scrollOnTouchDirection);
        // Maps the touch scroll mode to an integer for the web view; Disabled gives -1 and any
        // mode not listed keeps 0.
        int forWeb = 0;
        switch (scrollOnTouchDirection) {
            case Disabled:
                forWeb = -1;
                break;
            case VerticalInverse:
                forWeb = 1;
                break;
            case HorizontalInverse:
                forWeb = 2;
                break;
            case Horizontal:
                forWeb = 3;
                break;
            case Omnidirectional:
                forWeb = 4;
                break;
            case OmnidirectionalInverse:
                forWeb = 5;
                break;
        }
        CommonUtil.setIfChanged(_scrollOnTouchModeForWeb, forWeb);
        CommonUtil.setIfChanged(_isLongPressEnabled, gs.isViewerEnableLongPress());
        CommonUtil.setIfChanged(_showImageDefault, gs.getViewerShowImageDefault());
        CommonUtil.setIfChanged(_isSmoothScrollEnabled, gs.getViewerSmoothScrollEnabled());
        CommonUtil.setIfChanged(_isOverScrollEnabled, gs.getViewerOverScrollEnabled());
        CommonUtil.setIfChanged(_isPagingBarEnabled, gs.getViewerSeekBarEnabled());
    }

    /**
     * Returns true when the key is handled. Enabled scrolls in the key's direction, EnabledInverse
     * in the opposite one, and every other mode leaves the key unhandled.
     */
    public boolean onVolumeKeyDown(boolean isUp) {
        switch (gs.getViewerScrollOnVolumeKeyMode()) {
            case Enabled:
                onRequestScroll(isUp);
                return true;
            case EnabledInverse:
                onRequestScroll(!isUp);
                return true;
            default:
                return false;
        }
    }

    public boolean onVolumeKeyUp() {
        // Reports the key up as handled for every mode except Disabled.
        return ScrollOnVolumeKeyMode.Disabled != gs.getViewerScrollOnVolumeKeyMode();
    }

    public void onRequestScroll(boolean viewUp) {
        Event.set(_childRequestScrollEvent, viewUp);
    }

    /**
     * For web and horizontal modes viewUp moves to the next episode; for vertical modes the
     * directions swap, so viewUp moves to the previous one.
     */
    public void onRequestNextPage(boolean viewUp) {
        if (isViewingWeb()) {
            if (viewUp) {
                onActionShowNext();
            } else {
                onActionShowPrevious();
            }
        } else {
            // 縦書き表示では前後の向きが逆になる
            if (gs.getViewerMode().isHorizontal()) {
                if (viewUp) {
                    onActionShowNext();
                } else {
                    onActionShowPrevious();
                }
            } else {
                if (viewUp) {
                    onActionShowPrevious();
                } else {
                    onActionShowNext();
                }
            }
        }
    }

    public void onImageLongClick(Uri localUri) {
        // A null uri is ignored. Otherwise the preference decides between the long-press menu,
        // which receives the uri as a string, and sharing it directly.
        if (null == localUri) {
            return;
        }
        if (gs.isViewerEnableImageLongPressMenu()) Event.set(_showImageLongPressMenuEvent, localUri.toString());
        else onShareImage(localUri);
    }

    public void onShareImage(Uri localUri) {
        Event.set(_shareLocalImageEvent, localUri);
    }

    public void onAnchorLongClick(String anchor) {
        Event.set(_showChooserEvent, anchor);
    }

    /**
     * The background step resolves imageUrl to a cache file path when CacheFile.tryParse succeeds
     * and the entry is an image, closing the CacheFile through try-with-resources. The follow-up
     * uses that path as the key in _reloadingImageIds: a null path or a key already present ends
     * here. Otherwise the download restarts, an error fires the message event, and finalize
     * removes the key so a later reload is allowed.
     */
    public void onReloadImage(String imageUrl, int imageIndex) {
        Async.<String>launch(() -> {
            try (final CacheFile cache = CacheFile.obtain()) {
                if (CacheFile.tryParse(Uri.parse(imageUrl), cache)) {
                    if (cache.isImage) {
                        return cache.getPhysicalImage();
                    }
                }
                return null;
            }
        }).on(this).then((cacheFilePath/* nullable */) -> {
            if (null == cacheFilePath) {
                return;
            }
            // すでにリロード中なら何もしない
            if (!addReloadingImageId(cacheFilePath)) {
                return;
            }
            // 画像をリロードする（ダウンロードし直す）
            UpdateImageCacheUseCase.with(imageUrl, imageIndex, okHttpClientForImage)
                    .on(this)
                    .error(e -> Event.set(_showReloadImageErrorMessageEvent, true))
                    .finalize(() -> removeReloadingImageId(cacheFilePath))
                    .once();
        }).once();
    }

    /**
     * Returns false when the id is already present, which is how duplicate reloads are refused.
     * The same set instance is changed and published again; LiveData.setValue requires the main
     * thread.
     */
    private boolean addReloadingImageId(String id) {
        synchronized (_reloadingImageIds) {
            final Set<String> set = CommonUtil.nvl(_reloadingImageIds.getValue(), new HashSet<>());
            final boolean added = set.add(id);
            _reloadingImageIds.setValue(set);
            return added;
        }
    }

    /**
     * Falls back to an empty set when none was published, so nothing is removed.
     */
    private void removeReloadingImageId(String id) {
        synchronized (_reloadingImageIds) {
            final Set<String> set = CommonUtil.nvl(_reloadingImageIds.getValue(), Collections.emptySet());
            set.remove(id);
            _reloadingImageIds.setValue(set);
        }
    }

    /**
     * Both controls are hidden when visible is false or the type is Disabled. Otherwise Customized
     * shows the control pad, Fixed shows the action button, and any other type shows neither.
     */
    private void setControllerVisibility(boolean visible) {
        final ActionButtonType type = gs.getViewerActionButtonType();
        if (!visible || ActionButtonType.Disabled == type) {
            CommonUtil.setIfChanged(_controlPadShown, false);
            CommonUtil.setIfChanged(_actionButtonShown, false);
            return;
        }
        CommonUtil.setIfChanged(_controlPadShown, ActionButtonType.Customized == type);
        CommonUtil.setIfChanged(_actionButtonShown, ActionButtonType.Fixed == type);
    }

    /**
     * Saves the current number with its scroll position. With suspending true it returns when
     * PageInfo is missing or fulltext search is on. It never saves past the final episode, and
     * does nothing after skipAutoBookmark is set. Without PageInfo it saves position 0 and index
     * 0.
     */
    private void setReading(boolean suspending) {
        if (skipAutoBookmark) {
            return;
        }

        int scrollPosition = 0;
        int scrollIndex = 0;
        int number = state.number;

        PageInfo pageInfo = state.pageInfoMap.get(number);
        if (null == pageInfo) {
            if (suspending) {
                // 一時停止時はページ情報が無ければ何もしない
                return;
            }
        }
        if (suspending && state.isFulltextSearchMode) {
            // サスペンド時には全文検索モードでは変更しない
            return;
        }
        if (isLastPage(number)) {
            return;
        }
        if (null != pageInfo) {
            scrollIndex = pageInfo.scrollIndex;
            scrollPosition = pageInfo.scrollPosition;
        }
        setShiori(number, scrollPosition, scrollIndex);
    }

    private void setReadEnd() {
        // Position 100 with index 0 records the episode as read to the end.
        setShiori(state.number, 100, 0);
    }

    private void setShiori(int number, int position, int index) {
        // Works on a clone so the bean already published through _currentNovel is not changed;
        // requires novel to be non-null.
        final ListBean newItem = novel.clone();
        newItem.setNowNo(number);
        newItem.setScrollPosition(position);
        newItem.setScrollIndex(index);
        UpdateNovelShioriUseCase.with(newItem).once();
    }

    private void setReadState(int number) {
        // Arguments are passed to the use case as they stand.
        UpdateEpisodeStatusUseCase.with(state.nCode, number, "1", true, false).once();
    }

    private void updateActionBarShowing() {
        _actionBarShown.setValue(state.isShowActionBar);
    }

    /**
     * Does nothing when already active. Saves the action bar flag for findFinished, forces the bar
     * visible and hides the controls; updateSystemBarShowing then shows the navigation bar because
     * the state flag is set.
     */
    private void startSearchActionMode() {
        if (state.isSearchActionMode) {
            return;
        }
        setControllerVisibility(false);
        state.isShowActionBarBeforeSearch = state.isShowActionBar;
        state.isShowActionBar = true;
        state.isSearchActionMode = true;
        updateActionBarShowing();
        updateSystemBarShowing();
        _isSearchActionMode.setValue(true);
    }

    /**
     * Only resets the LiveData and shows the controls again; state.isSearchActionMode and the
     * action bar flag are restored by findFinished.
     */
    private void finishSearchActionMode() {
        CommonUtil.setIfChanged(_isSearchActionMode, false);
        setControllerVisibility(true);
    }

    public void findAllAsync(String query) {
        Event.set(_childFindAllAsyncEvent, query);
    }

    public void findNext(boolean forward) {
        Event.set(_childFindNextEvent, forward);
    }

    /**
     * The query is kept for a later restore. The saved action bar visibility is restored only when
     * the state still records an active search action mode.
     */
    public void findFinished(String query) {
        state.query = query;
        finishSearchActionMode();
        if (!state.isSearchActionMode) {
            return;
        }
        state.isSearchActionMode = false;
        state.isShowActionBar = state.isShowActionBarBeforeSearch;
        updateActionBarShowing();
        updateSystemBarShowing();
    }

    /**
     * The status bar shows when the preference or multi-window mode asks for it, and the
     * navigation bar when the preference or an active search does. When the navigation bar shows
     * only because of search while the status bar is shown, an extra event asks the view to clear
     * the status bar padding.
     */
    private void updateSystemBarShowing() {
        final boolean statusBarShown = gs.isViewerShowStatusBar() || isInMultiWindowMode;
        final boolean navBarShown = gs.isViewerShowNavigationBar() || state.isSearchActionMode;
        if (statusBarShown && !gs.isViewerShowNavigationBar() && state.isSearchActionMode) {
            Event.set(_clearStatusBarPaddingEvent, true);
        }
        _setInsetControllerVisible.setValue(new Pair<>(statusBarShown, navBarShown));
    }

    /**
     * Cancels any earlier subscription first. The callback handles each bean it receives: null
     * means the novel was not found, so the viewer is hidden and the controls turned off.
     */
    private void loadNovel() {
        if (null != loadNovelSubscription) {
            loadNovelSubscription.cancel();
        }
        loadNovelSubscription = GetNovelUseCase.with(state.nCode)
                .on(this)
                .then(bean -> {
                    final ListBean oldBean = novel;
                    if (null == bean) {
                        setCurrentNovel(null);
                        Event.set(_refreshOptionsMenuEvent, true);
                        setControllerVisibility(false);
                        return;
                    }

                    // Uses the previous bean, so the text cache is only cleaned up when the
                    // revision datetime changed.
                    clearTextCacheIfNeed(oldBean, bean);

                    // 表示中の話数が取得した全話数を超える場合は、ユーザーによる更新確認中でなければ反映しない
                    if (isLastPage(state.number) || bean.getAllNo() >= state.number || isCheckingUpdate) {
                        setCurrentNovel(bean);
                        if (null == oldBean) {
                            // On the first load the restored number is requested again so the
                            // selection and progress steps run with a loaded novel.
                            onRequestMoveNumber(state.number);
                        }
                        // インポート待ちの作品が試し読みでなくなっていれば、インポート完了
                        if (state.isQueuedImport && !bean.isTrial()) {
                            state.isQueuedImport = false;
                            Event.set(_showDoneImportMessage, true);
                            Event.set(_refreshFloatingSubmenu, true);
                        }
                        Event.set(_refreshOptionsMenuEvent, true);
                        // Now evaluated against the new novel.
                        setControllerVisibility(!isLastPage(state.number));
                    }
                }).subscribe();
    }

    /**
     * A null bean resets number and maxNumber to 0. A non-null bean seeds maxNumber from its first
     * episode count, and its getAllNo is then replaced through maxNumber(bean); the bean passed in
     * is itself changed.
     */
    private void setCurrentNovel(@Nullable ListBean bean) {
        if (null == bean) {
            state.number = 0;
            state.maxNumber = 0;
        } else {
            _floatingSubmenuTitle.setValue(bean.getTitle());
            if (0 == state.maxNumber) {
                state.maxNumber = bean.getAllNo();
            }

            // Example: lastBatchDate B, maxNumber 12, bean with batch B and 10 episodes ends up
            // with getAllNo 12; with another batch datetime it keeps 10.
            bean.setAllNo(maxNumber(bean));
        }
        novel = bean;
        _currentNovel.setValue(bean);
        _viewerShown.setValue(null != bean);
        _notFoundEmptyMessageShown.setValue(null == bean);
    }

    /**
     * 次の話のURLが検出された場合の通知を処理する。
     *
     * @param nextUrls 検出された次の話のURL
     */
    public void onNotifyNextUrls(String[] nextUrls) {
        // Duplicate URLs are removed first. URLs that do not parse are skipped, but a URL for
        // another ncode ends the whole method without changes.
        if (null == novel) {
            return;
        }

        int nextNumber = 0;
        int maxNumber = maxNumber(novel);
        final Set<String> hashSet = new HashSet<>(Arrays.asList(nextUrls));
        for (final String url : hashSet) {
            final NovelBean nextBean = NarouApiManager.getNovelBeanFromUrl(url);
            if (null == nextBean) {
                continue;
            }
            if (!nextBean.getNcode().equals(state.nCode)) {
                return;
            }
            nextNumber = Math.max(nextNumber, nextBean.getNumber());
        }
        // 検出した話数が表示中の話数より小さく、URL数も少ない場合は、
        // 表示しているページまでを最大話数として扱う。
        if (nextNumber < state.number && hashSet.size() < 3) {
            state.maxNumber = state.number;
        } else if (maxNumber < nextNumber) {
            state.maxNumber = nextNumber;
        } else {
            return;
        }
        // Tying the new maximum to this batch datetime lets maxNumber keep applying until the
        // novel's batch datetime changes.
        state.lastBatchDate = novel.getBatchDatetime();

        // novel.getAllNo may already carry a kept maximum from setCurrentNovel; when it matches,
        // no service work is queued.
        if (state.maxNumber == novel.getAllNo()) {
            // 最大話数が全話数と同じなら更新は不要
            return;
        }

        // 全話チェックの更新をキューに登録する
        ServiceItem item = new ServiceItem(novel.getApiType(), novel.getNcode(), ServiceItem.WorkMode.FullCheck);
        item.setCost(2);
        UpdateNovelService.enqueue(item);
    }

    /**
     * Objects.equals also treats two null datetimes as the same batch, so the kept maximum is used
     * then too.
     */
    private int maxNumber(@NonNull ListBean bean) {
        // バッチ日時が同じ間は、保持している最大話数を使う
        return Objects.equals(state.lastBatchDate, bean.getBatchDatetime()) ? state.maxNumber : bean.getAllNo();
    }

    public void setUpdatingByUser(boolean checkingUpdate) {
        isCheckingUpdate = checkingUpdate;
    }

    /**
     * Cleans up cache entries when the new bean has a revision datetime and it differs from the
     * old bean's, or when there was no old bean; a null new bean or null datetime does nothing.
     * The stored session creation time is passed along.
     */
    private void clearTextCacheIfNeed(@Nullable ListBean oldBean, ListBean newBean) {
        //! 本文更新日時が未設定の場合はキャッシュクリアは不要
        if (null == newBean) {
            return;
        }
        final String revisionDatetime = newBean.getRevisionUpdateDatetime();
        if (null == revisionDatetime) {
            return;
        }

        //! 本文更新日時に変更がなかった場合は、キャッシュクリアは不要
        if (null != oldBean) {
            if (revisionDatetime.equals(oldBean.getRevisionUpdateDatetime())) {
                return;
            }
        }
        CleanupExpiredCacheUseCase.with(gs.sessionCreatedAt(), newBean, webCacheRepo).once();
    }
}
