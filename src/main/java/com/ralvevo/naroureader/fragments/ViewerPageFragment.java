/*
 * Shows one reader page in one of two views. A WebView loads the live page, and a vertical text
 * layout renders cached content. The page view model `vm` picks between them, or a progress or
 * error state, through its `screen` value, and this fragment only switches visibility. The
 * activity view model `pvm` supplies display settings and forwards scroll, reload and search
 * events, and `vm` receives scroll positions, titles and next-page links. The WebView is built
 * lazily and can be destroyed and rebuilt. An injected `ralvevo` script object restores and
 * reports the scroll position through `WebAppInterface`. Observers are grouped under lifecycle
 * owners that are switched on and off as each view is shown or hidden.
 */
package com.ralvevo.naroureader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.WebViewClientWrapper;
import com.ralvevo.naroureader.customviews.webview.TabContainer;
import com.ralvevo.naroureader.customviews.webview.WebViewHelper;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.ConfirmMoveSiteDialog;
import com.ralvevo.naroureader.domain.entities.PageInfo;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.LiveDataLifecycleOwner;
import com.ralvevo.naroureader.utils.SerializeUtil;
import com.ralvevo.naroureader.utils.cache.Cache;
import com.ralvevo.naroureader.utils.cache.CacheState;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.ViewerActivityViewModel;
import com.ralvevo.naroureader.viewmodel.ViewerPageState;
import com.ralvevo.naroureader.viewmodel.ViewerPageViewModel;
import com.ralvevo.verticaltextview.VerticalTextLayout;

import java.util.Set;

/**
 * Views are looked up in `onViewCreated`, but the WebView and the vertical view are wired up only
 * the first time their screen is shown.
 */
public class ViewerPageFragment extends Fragment {
    private static final String TAG = "ViewerPageFragment";
    /**
     * Used both when the interface is added in `initWebView` and when it is removed in
     * `destroyWebView`.
     */
    private static final String JS_INTERFACE_NAME = "ralvevoInterface";
    /**
     * Bundle key that carries the `CacheState` into the error-detail dialog's params, so the
     * result listener can read it back for a report.
     */
    private static final String KEY_CACHE_STATE = "KEY_CACHE_STATE";
    private View root;
    private ProgressBar mProgressBar;
    private ViewGroup mWebViewContainer;
    private View mEmptyView;
    private TextView mEmptyMessage;
    private TextView mShowErrorDetail;
    private Button btnShowWeb;
    private Button btnReload;
    private VerticalTextLayout mVerticalView;
    /**
     * Owner for the vertical view's observers. It is active only while the vertical view is shown.
     */
    private LiveDataLifecycleOwner verticalViewLifeCycleOwner;
    /**
     * Once set, `initVerticalView` does nothing. The listeners and observers on the vertical view
     * are therefore registered once per fragment instance.
     */
    private boolean isVerticaViewInitialized;
    /**
     * Owner for the `url` and `requestWebViewReload` observers. It is active only while the
     * WebView container is shown.
     */
    private LiveDataLifecycleOwner webViewLifeCycleOwner;
    private ViewerActivityViewModel pvm;
    private ViewerPageViewModel vm;

    /**
     * Forwards load progress to the holder's progress bar. `mWebViewHolder` is built in
     * `initWebView` before this client is attached, and `destroyWebView` detaches the client
     * before the holder is cleared.
     */
    private final WebChromeClient chrome = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // `newProgress` is the WebView's 0–100 load percentage.
            mWebViewHolder.progress(newProgress);
        }
    };

    private WebView mWebView;
    private TabContainer.ViewHolder mWebViewHolder;
    /**
     * Created once in `onViewCreated` and shared with the holder. `client` writes the last error
     * into it, and `onPageCommitVisible` reads that error to choose between the page and the error
     * view.
     */
    private TabContainer.State mWebState;

    /**
     * Touch tracking: once the WebView scrolls during a touch, the container is asked not to
     * intercept touches until the finger is lifted. Without this, a parent could steal the scroll
     * gesture.
     */
    private boolean isWebViewTouching;
    private boolean isWebViewInterceptingTouch;

    /**
     * Handles the WebView's navigation, page lifecycle and errors. All of its callbacks write to
     * the shared `mWebState` or report to `vm`.
     */
    private final WebViewClient client = new WebViewClientWrapper() {
        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                return false;
            }
            // Returning true tells the WebView the app has handled the renderer loss. The dead
            // WebView is then torn down and `vm` is notified, which leads toward the
            // render-process-gone message in `setErrorMessage`.
            if (null != view) {
                destroyWebView();
                vm.onRenderProcessGone();
            }
            return true;
        }

        @Override
        public boolean handleUri(WebView view, Uri uri) {
            // The "host" passed on is the view's full current URL, or null when there is no view.
            String host = (null != view) ? view.getUrl() : null;
            return vm.handleUri(host, uri);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Clears the previous page's error, so the view shows the page unless a new error
            // arrives before the commit.
            mWebState.errorCode = 0;
            mWebState.errorDescription = null;
            mWebViewHolder.progressBarShown(true);

            // 指定行へスクロール
            int sp = 0;
            // In search mode the saved position is not restored and 0 is passed, so `init` skips
            // the jump to a saved line.
            if (!pvm.isSearchMode()) {
                sp = vm.pageInfo().scrollPosition;
            }
            // The script is injected as soon as loading starts. It tries to initialise at once and
            // again on DOMContentLoaded.
            injectScrollJS(sp);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Page scripts lose their globals on every navigation. Observing here delivers the
            // current values at once when the owner is active, which pushes `countMax` and
            // `scrollMode` into the freshly injected `ralvevo` object.
            LifecycleOwner owner = getViewLifecycleOwner();
            LiveData<Boolean> isSmoothScrollEnabled = pvm.isSmoothScrollEnabled;
            // Clearing before observing keeps one observer per LiveData no matter how many pages
            // finish loading. Each new observer delivers the current value into the new page.
            isSmoothScrollEnabled.removeObservers(owner);
            isSmoothScrollEnabled.observe(owner, enabled -> setWebSmoothScrollEnabled(enabled));
            LiveData<Integer> scrollOnTouchModeForWeb = pvm.scrollOnTouchModeForWeb;
            scrollOnTouchModeForWeb.removeObservers(owner);
            scrollOnTouchModeForWeb.observe(owner, mode -> setWebViewScrollOnTouchScript(mode));
            mWebViewHolder.progressBarShown(false);
        }

        @Override
        public void handleReceiveError(WebView view, int errorCode, String description, Uri uri) {
            if (null != view) {
                view.getUrl();
            }
            // When `vm` takes over the error, `mWebState` keeps errorCode 0, so the page view is
            // still shown on commit.
            if (vm.handleReceiveError(errorCode, uri)) {
                return;
            }
            // A nonzero code here makes `onPageCommitVisible` show the error view instead of the
            // page.
            mWebState.errorCode = errorCode;
            mWebState.errorDescription = description;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // 0 means no error was recorded since `onPageStarted` reset it.
            if (0 == mWebState.errorCode) {
                mWebViewHolder.showWebView();
            } else {
                mWebViewHolder.showErrorView();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the options menu.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // No-op until a WebView exists. `showWebView` resumes a WebView created after this point.
        resumeWebView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // No-op when no WebView exists.
        pauseWebView();
    }

    @Override
    public void onDestroy() {
        // Releases the vertical view's references before the WebView is torn down and the button
        // listeners are cleared.
        if (null != mVerticalView) {
            mVerticalView.cleanupReference();
            mVerticalView = null;
        }
        destroyWebView();
        if (btnShowWeb != null) {
            btnShowWeb.setOnClickListener(null);
        }
        if (btnReload != null) {
            btnReload.setOnClickListener(null);
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain every id looked up in `onViewCreated`.
        return inflater.inflate(R.layout.fragment_viewer_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        // `pvm` is scoped to the hosting activity, so every page fragment shares it. It is null
        // when there is no activity.
        pvm = (null != activity) ? StatefulViewModelProvider.get(activity, ViewerActivityViewModel.FACTORY, null) : null;
        // `vm` is scoped to this fragment and built from its arguments.
        vm = StatefulViewModelProvider.get(this, ViewerPageViewModel.FACTORY, getArguments());
        mProgressBar = view.findViewById(R.id.progressBar);
        mWebViewContainer = view.findViewById(R.id.webViewContainer);
        mEmptyView = view.findViewById(R.id.emptyContainer);
        mEmptyMessage = view.findViewById(R.id.emptyMessage);
        mShowErrorDetail = view.findViewById(R.id.errorMessage);
        btnShowWeb = view.findViewById(R.id.btnShowWeb);
        btnReload = view.findViewById(R.id.btnReload);
        mVerticalView = view.findViewById(R.id.vTextLayout);
        root = view.findViewById(R.id.root);

        // With no activity model or an invalid page, the fragment stops here. No observers,
        // listeners or `mWebState` are set up, and the inflated layout stays as it is.
        if ((null == pvm) || vm.isInvalid) {
            return;
        }
        // `mWebState` must exist before `initWebView`, because both the holder and `client` use
        // it.
        mWebState = new TabContainer.State();
        btnShowWeb.setOnClickListener(v -> pvm.onActionShowWeb(true));
        btnReload.setOnClickListener(v -> vm.onReload());
        mShowErrorDetail.setOnClickListener(v -> vm.onShowErrorDetailClick());
        setupObserver();
        setupResultListener();
    }

    /**
     * Wires the activity model, the page model and this fragment together. Call it after `pvm`,
     * `vm` and all views are set. The activity's one-shot events go through a RESUMED-gated owner,
     * and state uses the view lifecycle.
     */
    public void setupObserver() {
        // ライフサイクルを作成
        LifecycleOwner fragmentLifecycle = getViewLifecycleOwner();
        // アクティビティからのイベントはRESUMEDでしか取らないようにする
        LiveDataLifecycleOwner lifeCycleOnResumedOwner = new LiveDataLifecycleOwner(fragmentLifecycle,
                Lifecycle.State.RESUMED, true);
        // This owner is turned on and off by `vm.isActive`. Both child owners below hang from it,
        // so a child view's observers deliver only while this page is active and that view is
        // shown.
        LiveDataLifecycleOwner lifeCycleStarted = new LiveDataLifecycleOwner(fragmentLifecycle,
                Lifecycle.State.STARTED, false);
        // 子Viewごとのライフサイクルを設定
        webViewLifeCycleOwner = new LiveDataLifecycleOwner(lifeCycleStarted,
                Lifecycle.State.STARTED, false);
        verticalViewLifeCycleOwner = new LiveDataLifecycleOwner(lifeCycleStarted,
                Lifecycle.State.STARTED, false);
        // ActivityのLiveDataを監視
        pvm.currentNovel.observe(fragmentLifecycle, vm::onNovelUpdated);
        pvm.currentNumber.observe(fragmentLifecycle, vm::onCurrentNumberChanged);
        pvm.isViewingWeb.observe(fragmentLifecycle, vm::onIsViewingWebChanged);
        pvm.backgroundColor.observe(fragmentLifecycle, root::setBackgroundColor);
        // Activityのイベントを監視
        Event.observe(pvm.childRequestScrollToTopEvent, lifeCycleOnResumedOwner, (Boolean b) -> scrollToTop());
        Event.observe(pvm.childRequestScrollToBottomEvent, lifeCycleOnResumedOwner, (Boolean b) -> scrollToBottom());
        Event.observe(pvm.childRequestScrollEvent, lifeCycleOnResumedOwner, this::scroll);
        // On the web screen, the page scrolls to the evaluation form. Otherwise the page URL with
        // the `url_point` string appended is opened in the import web viewer. A null page URL
        // means nothing happens.
        Event.observe(pvm.childShowEvaluatePageEvent, lifeCycleOnResumedOwner, (Boolean b) -> {
            if (vm.isViewingWeb()) {
                webViewScrollToEvaluate();
            } else { // 評価ページヘジャンプ
                String url = vm.pageInfo().url;
                if (null == url) {
                    return;
                }
                url += getString(R.string.url_point);
                ReaderActivityDelegate.toWebViewForImport(requireContext(), url);
            }
        });
        Event.observe(pvm.childRequestReloadEvent, lifeCycleOnResumedOwner, (Boolean b) -> vm.onReload());
        // ViewModelのLiveDataを監視
        vm.screen.observe(fragmentLifecycle, this::setScreen);
        // Page info changes are passed up, so the activity tracks the current page's state.
        vm.pageInfo.observe(fragmentLifecycle, pvm::onPageInfoChanged);
        vm.isActive.observe(fragmentLifecycle, lifeCycleStarted::setActive);
        Event.observe(vm.showImportViewerEvent, fragmentLifecycle, (String url) -> ReaderActivityDelegate.toWebViewForImport(requireContext(), url, true, false, false));
        Event.observe(vm.throwIntentEvent, fragmentLifecycle, this::throwIntent);
        Event.observe(vm.showErrorDetailEvent, fragmentLifecycle, this::showErrorDetail);
        Event.observe(vm.moveNumberEvent, fragmentLifecycle, pvm::onRequestMoveNumber);
        Event.observe(vm.showConfirmMoveSiteDialogEvent, fragmentLifecycle, (String url, Boolean keep) ->
                ConfirmMoveSiteDialog.show(this, url, keep));
        // Matches are cleared only when search mode ends and `vm.onClearMatches` reports that
        // clearing is needed. They are cleared in whichever view is current.
        pvm.isSearchActionMode.observe(fragmentLifecycle, (Boolean searchMode) -> {
            if (!searchMode) {
                if (vm.onClearMatches()) {
                    if (vm.isViewingWeb()) {
                        if (null != mWebView) {
                            mWebView.clearMatches();
                        }
                    } else {
                        mVerticalView.clearMatches();
                    }
                }
            }
        });
        // Find requests use the RESUMED owner, so only the page the user is looking at runs a
        // search.
        Event.observe(pvm.childFindAllAsyncEvent, lifeCycleOnResumedOwner, this::findAllAsync);
        Event.observe(pvm.childFindNextEvent, lifeCycleOnResumedOwner, this::findNext);
    }

    /**
     * Wires the vertical text layout to the models. Every observer here uses
     * `verticalViewLifeCycleOwner`, so none delivers until `showVerticalView` activates that
     * owner.
     */
    private void initVerticalView() {
        if (isVerticaViewInitialized) {
            return;
        }
        isVerticaViewInitialized = true;
        // 縦書きテキスト用
        mVerticalView.setOnScrollChangedListener((int v, int h) -> {
            // Negative vertical offsets are dropped before they reach the model.
            if (v < 0) { // 負の値のスクロールは除外
                return;
            }
            vm.onScrollChanged(v, h);
        });
        // Image path rewriting and bitmap loading for the layout are left to `vm`.
        mVerticalView.setLoadImageDelegate(new VerticalTextLayout.LoadImageDelegate() {
            @Override
            public String[] updatePath(String path) {
                return vm.updatePath(path);
            }

            @Override
            public <T> T loadBitmap(String src, boolean withDefaultHeight, VerticalTextLayout.BitmapStreamProcessor<T> processor) {
                return vm.processBitmapStream(src, withDefaultHeight, processor);
            }
        });
        mVerticalView.setFocusableInTouchMode(true);
        // A positive direction moves to the next page. Zero or a negative direction moves to the
        // previous page.
        mVerticalView.setOnScrollOnEndOfPage((int direction) -> {
            if (0 < direction) {
                pvm.onActionShowNext();
            } else {
                pvm.onActionShowPrevious();
            }
        });
        mVerticalView.setFindListener(this::onFindResultReceived);
        LiveDataLifecycleOwner owner = verticalViewLifeCycleOwner;
        pvm.reloadImageIds.observe(owner, this::updateReloadImageIds);
        pvm.useRuby.observe(owner, (Boolean u) -> vm.onUseRubyChange());
        pvm.verticalViewerMode.observe(owner, mVerticalView::setViewMode);
        pvm.textColor.observe(owner, mVerticalView::setTextColor);
        pvm.backgroundColor.observe(owner, mVerticalView::setBackgroundColor);
        pvm.isLongPressEnabled.observe(owner, (Boolean enabled) -> {
            mVerticalView.setLongClickEnabled(enabled);
            if (enabled) {
                // Image paths from the layout are turned into URIs by `vm` before `pvm` handles
                // the long press.
                mVerticalView.setOnImageLongClickListener((String path) ->
                        pvm.onImageLongClick(vm.toUri(path)));
            } else {
                mVerticalView.setOnImageLongClickListener(null);
            }
        });
        pvm.scrollOnTouchMode.observe(owner, mVerticalView::setScrollOnTouchMode);
        pvm.showImageDefault.observe(owner, mVerticalView::setShowImageDefault);
        pvm.isSmoothScrollEnabled.observe(owner, mVerticalView::setSmoothScrollEnabled);
        pvm.isOverScrollEnabled.observe(owner, mVerticalView::setOverScrollEnabled);
        pvm.isPagingBarEnabled.observe(owner, mVerticalView::setPagingBarEnabled);
        // Each new cache value re-initialises the layout's content at the saved scroll position.
        vm.cache.observe(owner, this::initVerticalViewContent);
    }

    /**
     * Builds and configures the WebView. Readiness is judged by the holder, so after
     * `destroyWebView` the next web screen builds a fresh WebView.
     */
    private void initWebView() {
        if (isWebViewReady()) {
            return;
        }
        try {
            // Construction can throw, for example when no WebView provider is available. In that
            // case `vm` is told, and the holder stays null, so a later call tries again.
            mWebView = new WebView(mWebViewContainer.getContext());
        } catch (Exception e) {
            vm.onCreateWindowFailed();
            return;
        }
        // The holder places the WebView in the container and shares `mWebState` with it.
        mWebViewHolder = new TabContainer.ViewHolder(mWebViewContainer, mWebView, mWebState);
        mWebView.setWebViewClient(client);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Returning false leaves the WebView's own touch handling intact. On ACTION_UP, parent
        // interception is allowed again and both flags reset.
        mWebView.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isWebViewTouching = true;
                    break;
                case MotionEvent.ACTION_UP:
                    mWebViewContainer.requestDisallowInterceptTouchEvent(false);
                    isWebViewTouching = false;
                    isWebViewInterceptingTouch = false;
                    break;
            }
            return false;
        });
        // Blocks the parent only on the first scroll of a touch, using the flags to avoid
        // repeating the request.
        mWebView.setOnScrollChangeListener((view, x, y, ox, oy) -> {
            if (isWebViewTouching && !isWebViewInterceptingTouch) {
                mWebViewContainer.requestDisallowInterceptTouchEvent(true);
                isWebViewInterceptingTouch = true;
            }
        });
        WebSettings settings = mWebView.getSettings();
        // The interface is registered before JavaScript is enabled and before any URL loads, so
        // pages can call `ralvevoInterface`.
        mWebView.addJavascriptInterface(new WebAppInterface(pvm, vm, mWebView), JS_INTERFACE_NAME);
        setJsEnabled(settings);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true); // Local Storageを有効にする
        mWebView.setWebChromeClient(chrome);
        mWebView.setFindListener(this::onFindResultReceived);
        // These observers use the view lifecycle, not the WebView owner, so `destroyWebView`
        // removes them explicitly. A rebuilt WebView then gets one fresh set.
        LifecycleOwner owner = getViewLifecycleOwner();
        // Text zoom takes a percentage, where 100 is normal size.
        pvm.webTextSize.observe(owner, settings::setTextZoom);
        pvm.isLongPressEnabled.observe(owner, (Boolean enabled) -> {
            if (enabled) {
                // A link long-press passes its href to `pvm`. A press on an image inside a link
                // passes the image URI. An empty extra or any other hit type returns false, so the
                // WebView's default handling applies.
                mWebView.setOnLongClickListener((View view) -> {
                    WebView.HitTestResult result = ((WebView) view).getHitTestResult();
                    String extra = result.getExtra();
                    if (TextUtils.isEmpty(extra)) {
                        return false;
                    }
                    switch (result.getType()) {
                        case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                            pvm.onAnchorLongClick(extra);
                            return true;
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                            pvm.onImageLongClick(Uri.parse(extra));
                            return true;
                    }
                    return false;
                });
            } else {
                // When disabled, long presses are switched off, and any that still arrive are
                // consumed by a listener that returns true.
                mWebView.setLongClickable(false);
                mWebView.setOnLongClickListener(view -> true);
            }
        });
        pvm.isOverScrollEnabled.observe(owner, (Boolean enabled) -> mWebView.setOverScrollMode(enabled
                ? View.OVER_SCROLL_ALWAYS
                : View.OVER_SCROLL_NEVER));
        pvm.isWebViewForceDarkModeEnabled.observe(owner, (Boolean darkModeEnabled) ->
                WebViewHelper.applyForceDarkEnabled(mWebView, darkModeEnabled));

        // URL changes reach the WebView only while its owner is active.
        vm.url.observe(webViewLifeCycleOwner, this::loadUrl);
        // A reload request always loads `vm.url()`, even when it equals the current URL. `loadUrl`
        // would skip that case.
        vm.requestWebViewReload.observe(webViewLifeCycleOwner, unused -> reloadWeb(vm.url()));
    }

    /**
     * On Error, the empty panel is shown first, then the message id chooses which buttons appear.
     */
    private void setScreen(ViewerPageState.Screen screen) {
        switch (screen) {
            case Loading:
                showProgress();
                break;
            case Web:
                showWebView();
                break;
            case Cache:
                showVerticalView();
                break;
            case Error:
                showEmptyView();
                setErrorMessage(vm.errorMessage());
                break;
        }
    }

    /**
     * The `isAdded` guard in each show method keeps view changes from running after the fragment
     * is detached.
     */
    private void showProgress() {
        if (!isAdded()) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mWebViewContainer.setVisibility(View.GONE);
        mVerticalView.setVisibility(View.GONE);
    }

    private void showVerticalView() {
        if (!isAdded()) {
            return;
        }
        // Initialisation comes before the owner is activated, so the observers already exist. On
        // activation they receive the current values, including the cache that fills the layout.
        initVerticalView();
        mProgressBar.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        // Hiding the web view also deactivates its owner and pauses the WebView.
        hideWebView();
        verticalViewLifeCycleOwner.setActive(true);
        mVerticalView.setVisibility(View.VISIBLE);
    }

    private void initVerticalViewContent(Cache cache) {
        // Page info is read when the cache arrives, so the latest saved position and index are
        // used.
        PageInfo pageInfo = vm.pageInfo();
        mVerticalView.initContent(cache.formattedResource(), pageInfo.scrollPosition, pageInfo.scrollIndex);
    }

    private void hideVerticalView() {
        mVerticalView.setVisibility(View.GONE);
        // Deactivation stops settings and cache updates from reaching the hidden layout.
        verticalViewLifeCycleOwner.setActive(false);
    }

    private void showWebView() {
        if (!isAdded()) {
            return;
        }
        // Builds the WebView on first use. This does nothing if it is already ready.
        initWebView();
        // A WebView created or paused after `onResume` would otherwise stay paused.
        if (isResumed()) {
            resumeWebView();
        }
        mProgressBar.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        // Hiding the vertical view deactivates its owner before the web owner is activated.
        hideVerticalView();
        webViewLifeCycleOwner.setActive(true);
        mWebViewContainer.setVisibility(View.VISIBLE);
    }

    private void resumeWebView() {
        if (null == mWebView) {
            return;
        }
        mWebView.onResume();
    }

    private void pauseWebView() {
        if (null == mWebView) {
            return;
        }
        mWebView.onPause();
    }

    private void hideWebView() {
        mWebViewContainer.setVisibility(View.GONE);
        webViewLifeCycleOwner.setActive(false);
        // When not resumed, `onPause` has already paused the WebView.
        if (isResumed()) {
            pauseWebView();
        }
    }

    private void showEmptyView() {
        if (!isAdded()) {
            return;
        }
        mProgressBar.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mWebViewContainer.setVisibility(View.GONE);
        mVerticalView.setVisibility(View.GONE);
    }

    /**
     * Sets the message text from the resource and `formatArgs`. Each flag shows or hides one of
     * the three controls, and then the empty panel is shown.
     */
    private void setEmptyMessage(@StringRes int message, boolean showShowWebButton, boolean showReloadButton,
                                 boolean showShowErrorDetail, Object... formatArgs) {
        if (!isAdded()) {
            return;
        }
        String text = getString(message, formatArgs);
        mEmptyMessage.setText(text);
        btnShowWeb.setVisibility(showShowWebButton ? View.VISIBLE : View.GONE);
        btnReload.setVisibility(showReloadButton ? View.VISIBLE : View.GONE);
        mShowErrorDetail.setVisibility(showShowErrorDetail ? View.VISIBLE : View.GONE);
        showEmptyView();
    }

    /**
     * The request code is the title's string id, which the result listener matches. The state
     * rides in the dialog params, so the neutral "send" button, shown only when `shouldReport` is
     * true, can report it.
     */
    private void showErrorDetail(CacheState state) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_CACHE_STATE, state);
        String message = state.toString(getContext());
        CommonDialogFragment.Builder builder = new CommonDialogFragment.Builder(this).title(R.string.viewer_error_detail_title).message(message)
                .requestCode(R.string.viewer_error_detail_title).params(args).positive(R.string.close);
        if (state.shouldReport()) {
            builder.neutral(R.string.viewer_error_detail_button_send);
        }
        builder.show();
    }

    /**
     * Maps each known message to its buttons. `get_data_failed` shows show-web, reload and detail.
     * `viewer_load_cache_failed` shows only detail. `web_view_receive_error` shows only reload.
     * The other three show none. Any other id leaves the text and buttons unchanged.
     */
    public void setErrorMessage(@StringRes int message) {
        if (R.string.web_view_not_found_message == message) {
            setEmptyMessage(message, false, false, false);
        } else if (R.string.web_view_render_process_gone_message == message) {
            setEmptyMessage(message, false, false, false);
        } else if (R.string.get_data_failed == message) {
            setEmptyMessage(message, true, true, true);
        } else if (R.string.viewer_download_cache_not_exists == message) {
            setEmptyMessage(message, false, false, false);
        } else if (R.string.viewer_load_cache_failed == message) {
            setEmptyMessage(message, false, false, true);
        } else if (R.string.web_view_receive_error == message) {
            setEmptyMessage(message, false, true, false);
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private static class WebAppInterface {
        private final ViewerActivityViewModel pvm;
        private final ViewerPageViewModel vm;
        private final WebView webView;

        private WebAppInterface(ViewerActivityViewModel pvm, ViewerPageViewModel vm, WebView webView) {
            this.pvm = pvm;
            this.vm = vm;
            this.webView = webView;
        }

        @JavascriptInterface
        public void notifyScrollPosition(int scrollPosition) {
            // The script sends a 0–100 percentage, clamped before the call. The horizontal
            // component is always 0.
            vm.onScrollChanged(scrollPosition, 0);
        }

        @JavascriptInterface
        public void notifyNextUrls(String[] nextUrls) {
            // Receives the absolute hrefs of the `.novel_bn` links found by the script.
            pvm.onNotifyNextUrls(nextUrls);
        }

        @JavascriptInterface
        public void notifyBookmarkPosId(String posId) {
            if (null != posId) {
                // Posts to the WebView's thread because this runs off the main thread. It reloads
                // the page URL with `#posId` so the WebView jumps to that element. A null id does
                // nothing.
                webView.post(() -> webView.loadUrl(vm.url() + "#" + posId));
            }
        }

        @JavascriptInterface
        public void notifyEpisodeTitle(String title) {
            // The title is the subtitle element's last text node with trailing whitespace trimmed.
            vm.onNotifyEpisodeTitle(title);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setJsEnabled(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
    }

    /**
     * Injects the `ralvevo` scroll helper as a `javascript:` URL. Every method reaches Java
     * through `ralvevoInterface`, so that name must stay equal to `JS_INTERFACE_NAME`.
     * `scrollPosition` is a percentage from 0 to 100.
     */
    private void injectScrollJS(int scrollPosition) {
        // スクロール制御用のオブジェクトtscsoftを定義し、
        // 即時とDOMContentLoadedのタイミングで初期化する（初期化は一度だけ行われる）
        String script =
                "javascript:var ralvevo = {"
                        + "scrollMode: -1," // タッチ位置からスクロール方向を決めるモード
                        + "count: 0,"       // アニメーションスクロールのステップ数 0:アニメ中ではない
                        + "countMax: 1,"    // アニメーションスクロールの分割数 1:アニメ使用しない
                        + "initialized: false,"     // 初期化済みかどうかのフラグ   false:初期化していない、 true:初期化済み
                        + "scrollEndTime: null,"    // スクロール終了判定用のタイマー
                        + "honbun: null,"           // 本文表示領域の要素
                        + "firstElem: null,"        // 先頭の要素
                        + "lastElem: null,"         // 末尾の要素
                        + "scrollPosition: 0,"      // スクロール位置（百分率） 0～100
                        + "scrollPositionCalcTarget: null," // スクロール位置算出対象のノードリスト
                        + "init: function (sp) {"
                        + "if (ralvevo.initialized) return;"
                        + "ralvevo.honbun = document.querySelector('#novel_honbun');"
                        + "if (!ralvevo.honbun) {return;};"                         // 本文表示領域がなければ何もしない
                        + "ralvevo.firstElem = document.querySelector('#novel_no') || document.querySelector('.novel_subtitle') || document.querySelector('#novel_subtitle') || document.querySelector('#novel_p') || ralvevo.honbun;"
                        + "ralvevo.lastElem = document.querySelector('#novel_a') || ralvevo.honbun;"
                        + "document.addEventListener('scroll', function (evt) {"    // スクロール終了時に位置を通知
                        + "clearTimeout(ralvevo.scrollEndTime);"
                        + "ralvevo.scrollEndTime = setTimeout(ralvevo.notifyScrollPosition, 200);"
                        + "});"
                        // タッチアクション用のイベントリスナー登録
                        + "ralvevo.addScrollEvent(document.querySelector('#novel_p'));"
                        + "ralvevo.addScrollEvent(ralvevo.honbun);"                         // 本文領域
                        + "ralvevo.addScrollEvent(document.querySelector('#novel_a'));"
                        + "ralvevo.scrollPositionCalcTarget = ralvevo.getScrollPositionCalcTarget();"
                        // スクロール位置の復帰
                        + "if (0 < sp && 0 == window.scrollY) {"
                        + "ralvevo.notifyIdByPos(sp);"
                        + "};"
                        + "ralvevo.notifyNextUrls();"
                        + "ralvevo.notifyEpisodeTitle();"
                        + "ralvevo.initialized = true;"
                        + "},"

                        + "pageScroll: function (d) {"                                                      // 画面タッチ時のスクロール処理
                        + "if (0 < ralvevo.count) return;"                                                  // アニメーション中は抑制
                        + "var q = d * document.documentElement.clientHeight * 0.95;"                       // スクロール量は画面の95%
                        + "ralvevo.scroll(window.scrollY + q, Math.floor(q / ralvevo.countMax));"
                        + "},"

                        + "scroll: function (sp, q) {"                                                      // アニメーションスクロール
                        + "var p = sp - window.scrollY;"                                                  // 目標位置までの残り距離
                        + "if (0 == p || ralvevo.countMax + 1 < ralvevo.count) {"
                        + "ralvevo.initialized = true;"
                        + "ralvevo.count = 0;"
                        + "return;"
                        + "};"
                        + "if (Math.abs(p) < Math.abs(q)) {"
                        + "q = p;"
                        + "};"
                        + "window.scrollBy(0, q);"
                        + "ralvevo.count++;"
                        + "window.setTimeout(function () {ralvevo.scroll(sp, q)}, 10);"
                        + "},"

                        + "setScrollTop: function (st, smooth) {"                                           // 指定位置へアニメーションスクロール
                        + "var q = Math.floor((st - window.scrollY) / (smooth ? ralvevo.countMax : 1));"
                        + "ralvevo.scroll(st, q);"
                        + "},"

                        + "scrollToElement: function (elem) {"                                              // 指定要素へスクロール
                        + "if (!elem) return;"
                        + "ralvevo.setScrollTop(elem.getBoundingClientRect().top + window.scrollY, false);"
                        + "},"

                        + "addScrollEvent: function (elem) {"                                               // タッチアクション用のイベントリスナー登録
                        + "if (!elem) return;"
                        + "elem.addEventListener('click', function (evt) {"                                             // タッチした座標を取得
                        + "var y1 = 0;"
                        + "var y2 = 0;"
                        + "var x1 = 0;"
                        + "var x2 = 0;"
                        + "try {"
                        + "y1 = evt.clientY;"
                        + "x1 = evt.clientX;"
                        + "} catch (e) {};"
                        + "try {"
                        + "y2 = event.clientY;"
                        + "x2 = event.clientX;"
                        + "} catch (e) {};"
                        + "var cy = Math.max(y1, y2);"                                                   // 取得できた方（大きい方）を使う
                        + "var cx = Math.max(x1, x2);"
                        + "var ch = window.innerHeight;"
                        + "var cw = window.innerWidth;"
                        + "var d = 0;"
                        + "if (0 == ralvevo.scrollMode) {"
                        + "d = ch * 0.5 < cy ? 1 : -1;"                                         // DOWN/UP 1/-1
                        + "} else if (1 == ralvevo.scrollMode) {"
                        + "d = ch * 0.5 < cy ? -1 : 1;"
                        + "} else if (2 == ralvevo.scrollMode) {"
                        + "d = cw * 0.5 < cx ? 1 : -1;"                                         // RIGHT/LEFT 1/-1
                        + "} else if (3 == ralvevo.scrollMode) {"
                        + "d = cw * 0.5 < cx ? -1 : 1;"
                        + "} else if (4 == ralvevo.scrollMode) {"
                        + "d = 1;"
                        + "} else if (5 == ralvevo.scrollMode) {"
                        + "d = -1;"
                        + "};"
                        + "ralvevo.pageScroll(d);"
                        + "});"
                        + "},"                                                                              // addScrollEvent 終わり

                        // スクロール位置の復帰
                        + "setInitialScrollPosition: function (sp) {"
                        + "if (0 < window.scrollY) {"
                        + "return;"
                        + "};"
                        + "var ch = document.documentElement.clientHeight;"                       // 表示部分の高さ
                        + "var sY = window.scrollY;"
                        + "var lastRect = ralvevo.lastElem.getBoundingClientRect();"
                        + "var calcTarget = ralvevo.scrollPositionCalcTarget;"
                        + "var pos = Math.min(Math.round(sp / 100 * calcTarget.length), calcTarget.length - 1);"    // インデックスとして使うので0～length-1の範囲にする
                        + "var target = calcTarget[pos];"
                        + "var st = target.getBoundingClientRect().top + sY;"
                        + "if (st < ralvevo.honbun.getBoundingClientRect().top + sY) {"           // 本文領域より前が対象の場合は復帰処理を行わない
                        + "return;"
                        + "};"
                        + "target.scrollIntoView(st + ch < lastRect.bottom + sY);"
                        + "},"

                        // 指定位置の要素のIDをアプリに通知する
                        + "notifyIdByPos: function (sp) {"
                        + "if (0 < window.scrollY) {"
                        + "return null;"
                        + "};"
                        + "var ch = document.documentElement.clientHeight;"                       // 表示部分の高さ
                        + "var lastRect = ralvevo.lastElem.getBoundingClientRect();"
                        + "var calcTarget = ralvevo.scrollPositionCalcTarget;"
                        + "var pos = Math.min(Math.round(sp / 100 * calcTarget.length), calcTarget.length - 1);"    // インデックスとして使うので0～length-1の範囲にする
                        + "var target = calcTarget[pos];"
                        + "var st = target.getBoundingClientRect().top;"
                        + "if (st < ralvevo.honbun.getBoundingClientRect().top) {"                // 本文領域より前が対象の場合は復帰処理を行わない
                        + "return null;"
                        + "};"
                        + "var i = pos;"
                        + "var lineId = null;"
                        + "if (st + ch < lastRect.bottom) {"
                        + "while (0 < i && !calcTarget[i].hasAttribute('id')) {"  // id属性を持つ要素まで遡る
                        + "i--;"
                        + "};"
                        + "lineId = calcTarget[i].getAttribute('id');"
                        + "} else {"
                        + "while (0 < i) {"
                        + "if (calcTarget[i].hasAttribute('id') && calcTarget[i - 1].getBoundingClientRect().top + ch < lastRect.bottom) {"
                        + "break;"
                        + "};"
                        + "i--;"
                        + "};"
                        + "lineId = calcTarget[i].getAttribute('id');"
                        + "};"
                        + "ralvevoInterface.notifyBookmarkPosId(lineId);"
                        + "},"

                        // 指定したスクロール位置へスクロール
                        + "setScrollPosition: function (sp, smooth) {"
                        + "if (sp == ralvevo.scrollPosition) {"
                        + "return;"
                        + "};"
                        + "if (sp == 0) {"
                        + "ralvevo.setScrollTop(0, smooth);"
                        + "return;"
                        + "};"
                        + "var ch = document.documentElement.clientHeight;"                       // 表示部分の高さ
                        + "var sY = window.scrollY;"
                        + "var firstRect = ralvevo.firstElem.getBoundingClientRect();"
                        + "var lastRect = ralvevo.lastElem.getBoundingClientRect();"
                        + "var st = sY + firstRect.top + (lastRect.bottom - firstRect.top) * (sp / 100);" // 最初の始まりに対して、最後の終わりの位置をスクロール位置(%)分移動した絶対座標
                        + "if (st < ralvevo.honbun.getBoundingClientRect().top + sY) {"           // 本文範囲外ならページの先頭へ
                        + "st = 0;"
                        + "} else if (lastRect.bottom + sY < st + ch) {"                               // 本文範囲外なら本文最終行の最下部へ
                        + "st = sY + lastRect.bottom - ch;"
                        + "};"
                        + "ralvevo.setScrollTop(st, smooth);"
                        + "},"

                        + "getScrollPosition: function () {"
                        + "if (0 < ralvevo.honbun.getBoundingClientRect().top) {"                 // 本文が画面の最上部に達していないなら、スクロール位置が先頭なので0
                        + "return 0;"
                        + "};"                                                                      // それ以外は、スクロール位置算出対象のノード位置にする
                        + "var lastRect = ralvevo.lastElem.getBoundingClientRect();"
                        + "if (lastRect.bottom < document.documentElement.clientHeight) {"          // 本文の最下部が画面の最下部まで到達しているなら、スクロール位置が終わりなので100
                        + "return 100;"
                        + "};"
                        + "var calcTarget = ralvevo.scrollPositionCalcTarget;"
                        + "var pos = ralvevo.findFirstVisiblePosition(calcTarget, 0, calcTarget.length - 1);"
                        + "if (pos < 0) return 0;"                                                  // 見つからない場合は先頭を対象とする
                        + "return Math.round(pos / calcTarget.length * 100);"
                        + "},"

                        // スクロール位置の算出対象ノードリストを取得
                        + "getScrollPositionCalcTarget: function () {"
                        + "var target = [];"                                                       // 相対位置を算出するターゲットはタイトル系の要素と各領域内のp
                        + "document.querySelectorAll('#novel_no').forEach((e) => target.push(e));"
                        + "document.querySelectorAll('.novel_subtitle').forEach((e) => target.push(e));"
                        + "document.querySelectorAll('#novel_subtitle').forEach((e) => target.push(e));"
                        + "document.querySelectorAll('#novel_p p').forEach((e) => target.push(e));"
                        + "document.querySelectorAll('#novel_honbun p').forEach((e) => target.push(e));"                // 本文領域
                        + "document.querySelectorAll('#novel_a p').forEach((e) => target.push(e));"
                        + "return target;"
                        + "},"

                        // スクロール位置をアプリに通知
                        + "notifyScrollPosition: function () {"
                        + "if (!ralvevo.initialized) return;"                                      // 未初期化の場合は通知しない
                        + "var pos = ralvevo.getScrollPosition();"
                        + "if (pos < 0) {"
                        + "pos = 0;"
                        + "};"
                        + "if (100 < pos) {"
                        + "pos = 100;"
                        + "};"
                        + "ralvevo.scrollPosition = pos;"
                        + "ralvevoInterface.notifyScrollPosition(pos);"
                        + "},"

                        // 画面上端にかかっている要素の位置を二分探索で求める
                        + "findFirstVisiblePosition: function (ary, imin, imax) {"
                        + "if (imax < imin) return -1;"
                        + "var imid = Math.floor(imin + (imax - imin) / 2);"
                        + "var rect = ary[imid].getBoundingClientRect();"
                        + "if (0 < rect.top) {"                                                 // 画面内でない場合は再帰（中央値未満）
                        + "return ralvevo.findFirstVisiblePosition(ary, imin, imid - 1);"
                        + "} else if (rect.bottom < 0) {"                                       // 画面内でない場合は再帰（中央値より大きい方）
                        + "return ralvevo.findFirstVisiblePosition(ary, imid + 1, imax);"
                        + "};"                                                                  // 再帰せず返す場合は、上記条件を超えているので画面内に今一部がある状態
                        + "return imid;"
                        + "},absolutePath: function (path) {"
                        + "var baseUrl = location.href;"
                        + "var url = new URL(path, baseUrl);"
                        + "return url.href;"
                        + "},"

                        // 次ページのURLを通知する
                        + "notifyNextUrls: function () {"
                        + "var urls = [];"
                        + "document.querySelectorAll('.novel_bn a').forEach((a) => urls.push(ralvevo.absolutePath(a.href)));"
                        + "ralvevoInterface.notifyNextUrls(urls);"
                        + "},"

                        // エピソードタイトルを通知する
                        + "notifyEpisodeTitle: function () {"
                        + "var subtitle = document.querySelector('.novel_subtitle');"
                        + "if (!subtitle || !subtitle.lastChild || !subtitle.lastChild.data) {"
                        + "return;"
                        + "};"
                        + "ralvevoInterface.notifyEpisodeTitle(subtitle.lastChild.data.trimEnd());"
                        + "},"

                        + "};"
                        + "if (document) {"
                        + "ralvevo.init("
                        + scrollPosition
                        + ");"
                        + "};"
                        + "window.addEventListener('DOMContentLoaded', function () { ralvevo.init("
                        + scrollPosition
                        + "); });"
                ;
        // `init` runs at once and again on DOMContentLoaded. If `#novel_honbun` is not there yet,
        // the first call returns before setting `initialized`, and the second one retries. For
        // example, with sp 50 and 40 target nodes, `notifyIdByPos` picks index
        // min(round(50/100×40), 39) = 20 and walks back to an element with an id.
        loadJs(script);
    }

    private void setWebSmoothScrollEnabled(boolean enabled) {
        // `countMax` sets how many steps an animated page scroll is split into. With smooth
        // scrolling on and a client height of 800, `pageScroll` moves 800×0.95 = 760 px in steps
        // of floor(760/20) = 38 px every 10 ms. With 1, it jumps in one step.
        loadJs("javascript:ralvevo.countMax=" + (enabled ? 20 : 1) + ";");
    }

    private void setWebViewScrollOnTouchScript(int mode) {
        // In the script, modes 0 and 1 choose direction by the tapped vertical half, normal or
        // reversed. Modes 2 and 3 do the same with the horizontal half. 4 always goes forward and
        // 5 always back. The initial −1 gives direction 0, so a tap scrolls by 0.
        loadJs("javascript:ralvevo.scrollMode=" + mode + ";");
    }

    private void webViewScrollToEvaluate() {
        // `scrollToElement` returns early when the page has no `.p-novelgood-form` element.
        loadJs("javascript:ralvevo.scrollToElement(document.querySelector('.p-novelgood-form'));");
    }

    /**
     * Any exception from starting the intent is caught and dropped, so a failed launch leaves the
     * page as it is.
     */
    private void throwIntent(Intent intent) {
        try {
            ReaderActivityDelegate.startActivity(requireContext(), intent);
        } catch (Exception e) {
            // 一応捕まえておく
        }
    }

    private void loadUrl(String url) {
        String currentUrl = mWebView.getUrl();
        // Empty URLs and the URL already shown are skipped, so a repeated delivery of the same
        // value does not reload the page.
        if (!TextUtils.isEmpty(url) && !url.equals(currentUrl)) {
            mWebView.loadUrl(url);
            // Focus moves to the WebView after a new load.
            mWebView.requestFocus();
        }
    }

    private void reloadWeb(String url) {
        // No comparison with the current URL, so this always reloads.
        mWebView.loadUrl(url);
    }

    public void scrollVerticalViewToTop() {
        // Page index 0 is the first page.
        mVerticalView.setPage(0);
    }

    public void scrollWebViewToTop() {
        // Does nothing while there is no WebView holder.
        if (!isWebViewReady()) {
            return;
        }
        // A smooth scroll to the top. `setScrollPosition` returns early when 0 was already the
        // last reported position.
        loadJs("javascript:ralvevo.setScrollPosition(0,true);");
    }

    public void scrollVerticalViewToBottom() {
        // Passes the total page count to `setPage`.
        mVerticalView.setPage(mVerticalView.getTotalPage());
    }

    public void scrollWebViewToBottom() {
        if (!isWebViewReady()) {
            return;
        }
        // For 100, the target is clamped so the bottom of the last element sits at the bottom of
        // the screen (st = scrollY + lastRect.bottom − clientHeight). The call is a no-op when 100
        // was the last reported position.
        loadJs("javascript:ralvevo.setScrollPosition(100,true);");
    }
    private void scrollToTop() {
        if (pvm.isViewingWeb()) {
            scrollWebViewToTop();
        } else {
            scrollVerticalViewToTop();
        }
    }

    private void scrollToBottom() {
        if (pvm.isViewingWeb()) {
            scrollWebViewToBottom();
        } else {
            scrollVerticalViewToBottom();
        }
    }

    /**
     * The web page scrolls only when the activity is in web mode and this page's screen is Web. A
     * Cache screen scrolls the layout. Any other screen, such as Loading or Error, moves to the
     * next or previous page instead.
     */
    private void scroll(boolean isShowNext) {
        ViewerPageState.Screen screen = vm.screen.getValue();
        if (pvm.isViewingWeb() && (ViewerPageState.Screen.Web == screen)) {
            String script = "javascript:";
            boolean isShowNextForDpad = isShowNext;
            // 1 scrolls down and −1 scrolls up by 95% of the visible height, ignored while an
            // animated scroll is running.
            script += "ralvevo.pageScroll(" + (isShowNextForDpad ? 1 : -1) + ");";
            mWebView.loadUrl(script);
        } else if (ViewerPageState.Screen.Cache == screen) {
            mVerticalView.scroll(isShowNext);
        } else {
            if (isShowNext) {
                pvm.onActionShowNext();
            } else {
                pvm.onActionShowPrevious();
            }
        }
    }

    private void findAllAsync(String query) {
        // `vm` records the query before the search starts in the current view. Results come back
        // through `onFindResultReceived`.
        vm.onFindAllAsync(query);
        if (vm.isViewingWeb()) {
            if (null != mWebView) {
                mWebView.findAllAsync(query);
            }
        } else {
            mVerticalView.findAllAsync(query);
        }
    }

    private void findNext(boolean isShowNext) {
        if (vm.isViewingWeb()) {
            if (null != mWebView) {
                mWebView.findNext(isShowNext);
            }
        } else {
            mVerticalView.findNext(isShowNext);
        }
    }

    private void updateReloadImageIds(Set<String> imageIds) {
        // Image state changes are passed on only once the layout has a page.
        if (mVerticalView.isPageInitialized()) {
            mVerticalView.imageLoadingStateChanged(imageIds);
        }
    }

    /**
     * Registers the handlers for the results of both dialogs this fragment shows.
     */
    private void setupResultListener() {
        CommonDialogFragment.resultListener(this, (requestCode, which, b) -> {
            // Only the neutral button of the error-detail dialog sends a report. A missing state
            // or context skips it.
            if ((requestCode == R.string.viewer_error_detail_title) && (DialogInterface.BUTTON_NEUTRAL == which)) {
                CacheState state = (CacheState) SerializeUtil.get(b, KEY_CACHE_STATE);
                if (null == state) {
                    return;
                }
                Context context = getContext();
                if (null == context) {
                    return;
                }
                CommonUtil.report(context, TAG, state.log(context), state.error);
            }
        });
        ConfirmMoveSiteDialog.resultListener(this, (which, url, keep, view) -> {
            // Negative and positive answers from the move-site dialog go to `vm` with the dialog's
            // URL, keep flag and view. Other buttons are ignored.
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    vm.onConfirmMoveSiteDialogNegativeClick(url, view);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    vm.onConfirmMoveSiteDialogPositiveClick(url, keep, view);
                    break;
                default:
            }
        });
    }

    private void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        // Interim counts are dropped, and only the final ordinal and total reach `vm`.
        if (isDoneCounting) {
            vm.onFindResultReceived(activeMatchOrdinal, numberOfMatches);
        }
    }

    private boolean isWebViewReady() {
        // The holder is null before the first build, after a failed build and after
        // `destroyWebView`.
        return null != mWebViewHolder;
    }

    private void loadJs(String js) {
        // `javascript:` URLs run in the current page, so these calls assume `mWebView` exists.
        mWebView.loadUrl(js);
    }

    /**
     * The view is detached before it is torn down. Failures during teardown are ignored so
     * `mWebView` is still cleared. `mWebViewHolder` and the WebView observers are dropped too.
     */
    private void destroyWebView() {
        if (null == mWebView) {
            return;
        }
        // The WebView sits in the tab host inside the container, so it is removed from its parent.
        ViewParent parent = mWebView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mWebView);
        }
        try {
            mWebView.stopLoading();
            mWebView.removeJavascriptInterface(JS_INTERFACE_NAME);
            mWebView.setFindListener(null);
            mWebView.setOnLongClickListener(null);
            mWebView.setWebChromeClient(null);
            mWebView.destroy();
        } catch (Exception e) {
        }
        mWebView = null;
        mWebViewHolder = null;
        // Reads the owner from the LiveData because `getViewLifecycleOwner` throws when there is
        // no view, as in `onDestroy`. A null owner skips removal.
        LifecycleOwner owner = getViewLifecycleOwnerLiveData().getValue();
        if (null != owner) {
            pvm.webTextSize.removeObservers(owner);
            pvm.isLongPressEnabled.removeObservers(owner);
            pvm.isOverScrollEnabled.removeObservers(owner);
            pvm.isWebViewForceDarkModeEnabled.removeObservers(owner);
            // These two observers are added in `onPageFinished`, not in `initWebView`.
            pvm.isSmoothScrollEnabled.removeObservers(owner);
            pvm.scrollOnTouchModeForWeb.removeObservers(owner);
        }
        // Dropping these lets a rebuilt WebView register fresh URL and reload observers, so the
        // old ones do not stay attached alongside them.
        vm.url.removeObservers(webViewLifeCycleOwner);
        vm.requestWebViewReload.removeObservers(webViewLifeCycleOwner);
    }
}
