/*
 * Shows one novel index page in WebView tabs managed by a TabContainer, and links those tabs to a
 * per-page view model (vm) and the parent fragment's pager view model (pvm). onViewCreated obtains
 * both view models, builds the TabContainer with a WebView factory and a destroyer, and then wires
 * LiveData and one-shot events among vm, pvm and tabs. Each WebView reports navigation, errors,
 * progress and titles through the shared mWebViewClient and mWebChromeClient, which forward to
 * tabs and vm. Every page start injects a JavaScript object that reports back through
 * WebAppInterface, and later bookmark scroll requests call into that object. Most other callbacks
 * read vm and tabs, which onViewCreated assigns only when both an activity and a parent fragment
 * are present.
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
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.WebViewClientWrapper;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.customviews.webview.TabContainer;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.ConfirmMoveSiteDialog;
import com.ralvevo.naroureader.dialogs.SelectTagDialogFragment;
import com.ralvevo.naroureader.domain.entities.IndexPage;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.LiveDataLifecycleOwner;
import com.ralvevo.naroureader.viewmodel.IndexPageState;
import com.ralvevo.naroureader.viewmodel.IndexPageViewModel;
import com.ralvevo.naroureader.viewmodel.IndexPagerViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;

public class IndexPageFragment extends Fragment {
    private static final String TAG = "IndexFragment";
    /**
     * Name under which WebAppInterface is exposed to page scripts and removed again in
     * destroyWebView; the script built in injectScrollJS calls the bridge by this literal name.
     */
    private static final String JS_INTERFACE_NAME = "ralvevoInterface";

    private IndexPageViewModel vm;
    private IndexPagerViewModel pvm;
    private ReaderActivityDelegate appDelegate;

    private MenuItem menuItemReload;
    private MenuItem menuItemInternalBrowser;
    private MenuItem menuItemExternalBrowser;

    /**
     * Callback from the most recent getVisitedHistory call; updateVisitedHistory hands
     * vm.visitedHistory values to it, and it is stored before the observer is registered, so it is
     * set whenever that observer fires.
     */
    private ValueCallback<String[]> visitedHistoryCallback;

    /**
     * Kept as fields so the same observer instance can be removed and registered again, which
     * avoids stacking duplicate observers when onPrepareOptionsMenu or getVisitedHistory runs more
     * than once.
     */
    private final Observer<Boolean> actionMenuShownObserver = this::actionMenuShown;
    private final Observer<String[]> visitedHistoryObserver = this::updateVisitedHistory;

    private TabContainer tabs;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public IndexPageFragment() {
        super();
    }

    /**
     * Builds the state for one index page from the novel's server and ncode and the given page
     * number.
     */
    public static IndexPageState newArguments(ListBean novel, int pageNo) {
        return new IndexPageState(new IndexPage(novel.getServer(), novel.getNcode(), pageNo));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The delegate is created here so it exists before the observers set up in onViewCreated
        // forward viewer and browser events to it.
        this.setHasOptionsMenu(true);
        this.appDelegate = new ReaderActivityDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must contain R.id.wvContainer, which onViewCreated uses as the parent for the
        // tab WebViews.
        return inflater.inflate(R.layout.fragment_index_page, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tab state goes into the same bundle that onViewCreated later passes to the
        // TabContainer constructor.
        tabs.saveInstanceState(outState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        Fragment parent = getParentFragment();
        // The pager view model is scoped to the parent fragment, so without one, or without an
        // activity, nothing is set up and the options menu is switched off.
        if (activity == null || parent == null) {
            setHasOptionsMenu(false);
            return;
        }
        // vm is scoped to this fragment and pvm to the parent fragment; both are built from this
        // fragment's arguments.
        vm = StatefulViewModelProvider.get(this, IndexPageViewModel.FACTORY, getArguments());
        pvm = StatefulViewModelProvider.get(parent, IndexPagerViewModel.FACTORY, getArguments());

        ViewGroup container = view.findViewById(R.id.wvContainer);
        // The container creates WebViews through getNewWebView, releases them through
        // destroyWebView, and receives two user agent strings, one for a desktop Linux browser and
        // one for a mobile Android browser.
        tabs = new TabContainer(savedInstanceState, getViewLifecycleOwner(), getLayoutInflater(), container,
                this::getNewWebView,
                (WebView webView) -> this.destroyWebView((WebView)webView),
                new String[] {"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/117.0.0.0 Safari/537.36",
                                "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/117.0.0.0 Mobile Safari/537.36"});

        setupObserver(getViewLifecycleOwner());
        setupResultListener();
    }

    private void setupObserver(@NonNull LifecycleOwner viewLifecycleOwner) {

        // Two wrapper owners on the view lifecycle, one tied to RESUMED and one to STARTED; the
        // started one is also switched on and off by vm.isWebViewActive further down, which gates
        // the parent's scroll requests.
        LiveDataLifecycleOwner resumedLifecycleOwner = new LiveDataLifecycleOwner(viewLifecycleOwner, Lifecycle.State.RESUMED, true);
        LiveDataLifecycleOwner startedLifecycleOwner = new LiveDataLifecycleOwner(viewLifecycleOwner, Lifecycle.State.STARTED, false);

        Event.observe(vm.showConfirmMoveSiteDialogEvent, viewLifecycleOwner, this::showConfirmMoveSiteDialog);
        Event.observe(vm.throwIntentEvent, viewLifecycleOwner, (Intent intent) -> throwIntent(intent));

        Event.observe(vm.showCreateWebViewFailedMessageEvent, viewLifecycleOwner, obj -> showCreateWebViewFailedMessage());
        Event.observe(vm.showWebViewRenderProcessGoneMessageEvent, resumedLifecycleOwner, obj -> showWebViewRenderProcessGoneErrorMessage());

        // Viewer requests from vm are carried out by the activity delegate.
        Event.observe(vm.openViewerEvent, viewLifecycleOwner, appDelegate::toWebView);
        Event.observe(vm.showImportViewerEvent, viewLifecycleOwner, appDelegate::toWebViewForImport);
        // Page-move requests and last-page notices go up to the pager view model, which spans all
        // pages.
        Event.observe(vm.requestMovePageEvent, viewLifecycleOwner, pvm::onRequestMovePage);
        Event.observe(vm.requestScrollToBookmarkEvent, resumedLifecycleOwner, this::scrollToBookmark);
        Event.observe(vm.notifyLastPage, viewLifecycleOwner, pvm::onNotifyLastPage);

        // Values from the parent flow down into tabs and vm, so a change in the pager reaches this
        // page without a reload here.
        pvm.isForceDarkModeEnabled.observe(viewLifecycleOwner, tabs::setForceDarkEnabled);
        pvm.novel.observe(viewLifecycleOwner, vm::onNovelUpdated);

        // The parent's scroll request is a pair whose first and second values are passed to
        // vm.onRequestScrollToBookmark.
        pvm.childRequestScroll.observe(startedLifecycleOwner, (Pair<Integer,Integer> scrollInfo)
                -> vm.onRequestScrollToBookmark(scrollInfo.first, scrollInfo.second));

        // Page updates arrive only while resumed; initialLoadPage opens the first tab only when
        // none exist yet.
        vm.page.observe(resumedLifecycleOwner, this::initialLoadPage);
        vm.pageInfo.observe(viewLifecycleOwner, pvm::notifyPageInfo);
        vm.isWebViewActive.observe(viewLifecycleOwner, startedLifecycleOwner::setActive);

        // The current tab's URL and title are reported back to vm.
        tabs.currentUrl.observe(resumedLifecycleOwner, vm::currentUrl);
        tabs.currentTitle.observe(resumedLifecycleOwner, vm::currentTitle);

    }

    /**
     * The request code equals the message resource id, which setupResultListener matches in order
     * to finish the activity once the dialog is confirmed.
     */
    private void showCreateWebViewFailedMessage() {
        new CommonDialogFragment.Builder(this)
                .title(R.string.error)
                .message(R.string.web_view_not_found_message)
                .requestCode(R.string.web_view_not_found_message)
                .positive(R.string.ok)
                .show();
    }

    protected void showWebViewRenderProcessGoneErrorMessage() {
        new CommonDialogFragment.Builder(this)
                .title(R.string.error)
                .message(R.string.web_view_render_process_gone_message)
                .requestCode(R.string.web_view_render_process_gone_message)
                .positive(R.string.ok)
                .show();
    }

    /**
     * Failures from startActivity, for example when no app can handle the intent, are swallowed,
     * so the event has no visible effect.
     */
    private void throwIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception ignore) {
            // ignore
        }
    }

    private void showConfirmMoveSiteDialog(String url, boolean isExternal) {
        ConfirmMoveSiteDialog.show(this, url, isExternal);
    }

    /**
     * Returns null when the fragment has no context, or after reporting to vm when WebView
     * construction throws, as it can when no WebView implementation is available.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    protected WebView getNewWebView() {

        WebView wv;
        try {
            Context ctxt = getContext();
            if (ctxt == null) return null;
            wv = new WebView(ctxt);
        } catch (Exception e) {
            vm.onCreateWindowFailed();
            return null;
        }

        // Text zoom is a percentage: a stored size of 0 gives 100 percent and a stored size of 20
        // gives 120 percent.
        int fontSize = GS.gs().getViewerWebFontSize() + 100;

        // Each WebView gets its own bridge bound to it, so callbacks from its page are posted back
        // through that same view.
        wv.addJavascriptInterface(new WebAppInterface(wv, vm), JS_INTERFACE_NAME);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.setWebViewClient(getWebViewClient());
        wv.setWebChromeClient(mWebChromeClient);
        // The WebView is passed along so tabs can tell which tab the find result belongs to.
        wv.setFindListener((activeMatchOrdinal, numberOfMatches, isDoneCounting) -> {
            this.tabs.onFindResultReceived(wv, activeMatchOrdinal, numberOfMatches, isDoneCounting);
        });

        WebSettings settings = wv.getSettings();
        setJsEnabled(settings);
        settings.setTextZoom(fontSize); // 拡大率設定
        settings.setBuiltInZoomControls(true); // ズーム操作を有効にする
        settings.setDisplayZoomControls(false); // +-ズームボタンを非表示にする
        // Multiple windows make window.open go through mWebChromeClient.onCreateWindow instead of
        // replacing the current page.
        settings.setSupportMultipleWindows(true); // javascriptでのwindow.openで開けるようにする
        settings.setJavaScriptCanOpenWindowsAutomatically(true); // javascriptでのwindow.openで開けるようにする
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // httpsページ内にhttp上の画像などを表示
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        return wv;
    }

    /**
     * Only the JavaScript bridge is removed here, so a discarded WebView no longer calls into vm.
     */
    protected void destroyWebView(WebView wv) {
        wv.removeJavascriptInterface(JS_INTERFACE_NAME);
    }

    /**
     * Every WebView from getNewWebView uses this single shared client, so its callbacks must tell
     * tabs apart by their WebView argument.
     */
    @NonNull
    protected WebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    private void setJsEnabled(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.index_page, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Removing before observing keeps exactly one registration across repeated menu
        // preparation, and the new registration delivers the current value to the freshly found
        // items.
        vm.isActionMenuShown.removeObserver(actionMenuShownObserver);

        menuItemReload = menu.findItem(R.id.action_reload);
        menuItemInternalBrowser = menu.findItem(R.id.action_internal_browser);
        menuItemExternalBrowser = menu.findItem(R.id.action_external_browser);

        vm.isActionMenuShown.observe(this.getViewLifecycleOwner(), actionMenuShownObserver);
    }

    private void actionMenuShown(boolean isActionMenuShown) {
        menuItemShown(menuItemReload, isActionMenuShown);
        menuItemShown(menuItemInternalBrowser, isActionMenuShown);
        menuItemShown(menuItemExternalBrowser, isActionMenuShown);
    }

    /**
     * findItem returns null for ids missing from the menu, and actionMenuShown can run before any
     * menu has been prepared.
     */
    private void menuItemShown(MenuItem item, boolean isShown) {
        if (item != null) {
            item.setVisible(isShown);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_reload) {
            tabs.reload();
        } else if (id == R.id.action_internal_browser) {
            String url = tabs.url();
            appDelegate.toWebViewForImport(url);
        } else if (id == R.id.action_external_browser) {
            String url = tabs.url();
            appDelegate.showInExternalBrowser(url);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The wrapper's handleUri and handleReceiveError hooks are overridden here together with plain
     * WebViewClient callbacks.
     */
    private final WebViewClient mWebViewClient = new WebViewClientWrapper() {

        @Override
        public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            // SDK 26 以上が前提のメソッドがあるので
            if (Build.VERSION.SDK_INT < 26) return false;
            vm.onRenderProcessGone();
            return true;
        }

        @Override
        public boolean handleUri(WebView webView, Uri uri) {
            // baseUrl stays null when no WebView is given; vm receives it together with the
            // requested URI.
            String baseUrl = null;
            if (webView != null) {
                baseUrl = webView.getUrl();
            }
            // When vm does not take the URI, tabs is told the location changed, and returning
            // false lets the WebView load it itself.
            boolean handled = vm.handleUri(baseUrl, uri);
            if (handled) return true;
            tabs.locationChanged(webView);
            return false;
        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap favicon) {
            pageStarted(webView, s);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            pageFinished(webView);
        }

        @Override
        public void handleReceiveError(WebView webView, int errorCode, String description, Uri uri) {
            // Errors for a URL other than the tab's current one, such as a failed subresource, are
            // ignored; when tabs has no URL for the view, the error is still handled.
            if (webView == null) return;
            String current = tabs.url(webView);
            String target = uri.toString();
            if (current != null && !current.equals(target)) {
                return;
            }

            // SSLハンドシェイク失敗時は上限まで再読み込みする
            if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
                // SSL handshake failures are retried until tabs reports the limit has been
                // reached; only then does the error fall through to the steps below.
                boolean willReload = tabs.reloadUntilLimit(webView, target);
                if (willReload) return;
            }
            // The load is marked finished before the error is recorded.
            tabs.pageFinished(webView);
            tabs.receiveError(webView, errorCode, description);
        }

        @Override
        public void onPageCommitVisible(WebView webView, String url) {
            super.onPageCommitVisible(webView, url);
            // Visibility is passed to tabs first and then the committed URL goes to vm.
            tabs.pageCommitVisible(webView);
            vm.onPageCommitVisible(url);
        }

    };

    /**
     * The bookmark number and ncode are read from vm at the moment each page starts loading.
     */
    void pageStarted(WebView webView, String url) {
        tabs.pageStarted(webView, url);
        // Runs on every page start, so each newly loaded document gets a fresh ralvevo object
        // before scrollToBookmark is called on it.
        injectScrollJS(vm.page().nCode, vm.bookmarkNumber());
    }

    void pageFinished(WebView webView) {
        tabs.pageFinished(webView);
    }

    private final WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            tabs.progress(webView, newProgress);
        }

        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Context ctxt = getContext();
            // Returning false declines the new window when the fragment is detached.
            if (ctxt == null) return false;
            String oldUrl = null;
            if (webView != null) {
                oldUrl = webView.getUrl();
            }
            String baseUrl = oldUrl;

            WebView newWebView = new WebView(ctxt);

            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String newUrl, Bitmap favicon) {
                    vm.onCreateWindow(baseUrl, newUrl);

                    // Loading is stopped and the chrome client detached before destroy, so the
                    // throwaway view runs no further callbacks.
                    view.stopLoading();
                    view.setWebChromeClient(null);
                    view.destroy();
                }
            };

            newWebView.setWebViewClient(webViewClient);
            ((WebView.WebViewTransport)resultMsg.obj).setWebView(newWebView);
            // Sending the message hands the throwaway WebView to the opener; returning true tells
            // WebView that a window was supplied.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            closeWindow(window);
        }

        // アラートはWebView標準の処理に任せる
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return false;
        }

        @Override
        public void getVisitedHistory(ValueCallback<String[]> callback) {
            super.getVisitedHistory(callback);
            visitedHistoryCallback = callback;
            vm.visitedHistory.removeObserver(visitedHistoryObserver);
            vm.visitedHistory
                    .observe(getViewLifecycleOwner(), visitedHistoryObserver);

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            tabs.receivedTitle(view, title);
        }

    };

    void closeWindow(WebView window) {
        tabs.closeTab(window);
    }

    /**
     * Both error dialogs finish the activity when closed; other request codes are ignored.
     */
    private void setupResultListener() {
        CommonDialogFragment.resultListener(this, (requestCode, value, args) -> {
            if (requestCode == R.string.web_view_not_found_message) {
                appDelegate.finish();
                return;
            }
            if (requestCode == R.string.web_view_render_process_gone_message) {
                appDelegate.finish();
                return;
            }
        });

        ConfirmMoveSiteDialog.resultListener(this, (button, url, isExternal, option) -> {
            // Only the negative and positive buttons are forwarded to vm, along with the URL, the
            // external flag and the dialog option.
            switch (button) {
                case DialogInterface.BUTTON_NEGATIVE: {
                    vm.onConfirmMoveSiteDialogNegativeClick(url, option);
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                    vm.onConfirmMoveSiteDialogPositiveClick(url, isExternal, option);
                    break;
                }
            }
        });

        // Tag selection results go straight to vm.
        SelectTagDialogFragment.resultListener(this, vm::onTagSelectDialogPositiveClosed);
    }

    /**
     * Delivers the observed URL list to the callback saved in getVisitedHistory.
     */
    private void updateVisitedHistory(String[] url) {
        visitedHistoryCallback.onReceiveValue(url);
    }

    /**
     * A restored or existing tab is kept as it is, so repeated page values do not open extra
     * windows.
     */
    private void initialLoadPage(IndexPage page) {
        if (tabs.isEmpty()) {
            tabs.createWindow(page.toUrl());
        }
    }

    private void injectScrollJS(String nCode, int bookmarkNo) {
        // Defines a page-level ralvevo object through a javascript: URL. init reports once per
        // page, guarded by the initialized flag, and only when #novel_header exists. It passes the
        // last pager link's href, or null, to the JS_INTERFACE_NAME bridge, so the name in the
        // script must stay equal to that constant.
        String template = "javascript:var ralvevo = {" +
                "initialized: false," +
                "bookmark: null," +
                "nCode: '" + nCode + "'," +
                "tryScrollCount: 0," +
                "tryScrollMax: 50," +
                "init: function (href) {" +
                " if (ralvevo.initialized) return;" +
                " if (!document.querySelector('#novel_header')) return;" +
                " ralvevo.initialized = true;" +
                " var lastPage = document.querySelector('.novelview_pager-last');" +
                " ralvevoInterface.onInitialized(lastPage ? lastPage.href : null);" +
                " }," +
                "scrollToBookmark: function (n) {" +
                " var bookmark = document.querySelector(`a[href='/${ralvevo.nCode}/${n}/']`) || document.querySelector(`a[href='/${ralvevo.nCode}/${n}']`);" +
                " if (!bookmark) {" +
                " if (ralvevo.tryScrollCount < ralvevo.tryScrollMax) {" +
                " ralvevo.tryScrollCount++;" +
                " setTimeout(()=>ralvevo.scrollToBookmark(n), 200);" +
                " };" +
                " return;" +
                " };" +
                " var targetDOMRect = bookmark.getBoundingClientRect();" +
                " var targetTop = targetDOMRect.top + window.pageYOffset;" +
                " document.documentElement.scrollTop = targetTop - 20;" +
                " ralvevo.tryScrollCount = 0;" +
                " }," +
                "};" +
                // 最初に一回だけ実行
                "if (document) {" +
                " ralvevo.init("+bookmarkNo+");" +
                " };" +
                // ページのロード完了時に実行
                " window.addEventListener('DOMContentLoaded', function () {" +
                " ralvevo.init("+bookmarkNo+");" +
                " });";
        // The script is loaded as a javascript: URL through tabs.loadJS, which defines ralvevo in
        // the page and runs init at once and again on DOMContentLoaded.
        tabs.loadJS(template);
    }

    private void scrollToBookmark(int bookmark) {
        // Relies on ralvevo having been injected into the current page by injectScrollJS. A
        // missing bookmark link is retried every 200 ms up to 50 times, about 10 seconds, before
        // giving up. The page is then scrolled to 20 px above the link.
        String template = "javascript:ralvevo.scrollToBookmark("+bookmark+");";
        tabs.loadJS(template);
    }

    private static class WebAppInterface {
        private final WebView view;
        private final IndexPageViewModel vm;

        private WebAppInterface(WebView wv, IndexPageViewModel vm) {
            this.view = wv;
            this.vm = vm;
        }

        @JavascriptInterface
        public void onInitialized(String lastPageUrl) {
            // UIスレッドで通知する
            view.post(() ->{
                vm.onWebViewInitialized(lastPageUrl);
            });
        }
    }
}
