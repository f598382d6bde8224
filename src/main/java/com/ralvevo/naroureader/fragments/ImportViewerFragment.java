/*
 * Shows web pages in a tabbed WebView container and lets the user import, bookmark, search, reload
 * or open the current page in another browser. onViewCreated builds the view model from the
 * fragment arguments, then a TabContainer whose WebViews come from getNewWebView; when the view
 * model reports the arguments invalid, no observers or dialog listeners are attached. Callbacks
 * from the two WebView client objects are forwarded to the TabContainer or the view model. The
 * view model answers through one-shot events that this fragment turns into new tabs, URL loads,
 * dialogs, intents or activity starts. Menu clicks and dialog results go back to the view model,
 * and the current tab's title and URL drive the action bar.
 */
package com.ralvevo.naroureader.fragments;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.SearchActionMode;
import com.ralvevo.naroureader.WebViewClientWrapper;
import com.ralvevo.naroureader.activities.UpdateNovelActivity;
import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.customviews.webview.MatchStatus;
import com.ralvevo.naroureader.customviews.webview.TabContainer;
import com.ralvevo.naroureader.dialogs.BookmarkEditDialog;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.ConfirmMoveSiteDialog;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.viewmodel.ImportViewerState;
import com.ralvevo.naroureader.viewmodel.ImportViewerViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;

public class ImportViewerFragment extends NarouReaderChild implements SearchActionMode.SearchActionDelegate {
    private TabContainer tabs;
    private SearchActionMode mSearchActionMode;
    private ImportViewerViewModel vm;

    private static final String TAG = "ImportViewerFragment";

    /**
     * Packs the four launch values into an ImportViewerState bundle, which onViewCreated later
     * passes to the view-model provider as the fragment arguments.
     */
    public static Bundle newArguments(
            @NonNull String url,
            boolean importable,
            boolean scalable,
            boolean forceDarkEnabled
    ) {
        return new ImportViewerState(url, importable, scalable, forceDarkEnabled).toBundle();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_import_viewer, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // tabs is only assigned in onViewCreated, so this expects the view to exist when state is
        // saved; the tab state goes into the same bundle that onViewCreated later hands back to
        // the TabContainer constructor.
        tabs.saveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // vm is assigned before the TabContainer is built because getNewWebView, passed to it as
        // the WebView factory, reports construction failures to vm.
        vm = StatefulViewModelProvider.get(this, ImportViewerViewModel.FACTORY, getArguments());
        var editContainer = (ViewGroup) view.findViewById(R.id.wvContainer);
        tabs = new TabContainer(savedInstanceState, getViewLifecycleOwner(), getLayoutInflater(), editContainer, this::getNewWebView, null, getUserAgents());

        // Clears the title until tabs.currentTitle supplies one.
        setTitle(null);
        if (vm.isInvalid()) {
            // If the parameter is strange, do nothing.
            return;
        }
        setupObserver();
        setupResultListener();
    }

    private void setupObserver() {
        var lifecycleOwner = getViewLifecycleOwner();
        // Binds each one-shot view-model event to the method that performs its UI effect;
        // openViewerEvent goes to the host delegate rather than to this fragment.
        Event.observe(vm.createWindowEvent, lifecycleOwner, this::createWindow);
        Event.observe(vm.showConfirmMoveSiteDialogEvent, lifecycleOwner, this::showConfirmMoveSiteDialog);
        Event.observe(vm.throwIntentEvent, lifecycleOwner, this::throwIntent);
        Event.observe(vm.loadUrlEvent, lifecycleOwner, this::loadUrl);
        Event.observe(vm.showCreateWebViewFailedMessageEvent, lifecycleOwner, it -> showCreateWebViewFailedMessage());
        Event.observe(vm.showWebViewRenderProcessGoneMessageEvent, lifecycleOwner, it -> showWebViewRenderProcessGoneErrorMessage());
        Event.observe(vm.openViewerEvent, lifecycleOwner, mDelegate::toWebView);
        Event.observe(vm.openImportViewEvent, lifecycleOwner, this::showImportView);

        // A true value opens the find bar, which only happens when at least one tab exists; false
        // closes it.
        vm.actionSearchStarted.observe(lifecycleOwner, isStarted -> {
            if (isStarted) startSearchActionMode();
            else finishSearchActionMode();
        });
        vm.isScalable.observe(lifecycleOwner, tabs::setScalable);
        vm.isForceDarkModeEnabled.observe(lifecycleOwner, tabs::setForceDarkEnabled);

        // The action bar title and subtitle follow whichever tab is current.
        tabs.currentTitle.observe(lifecycleOwner, this::setTitle);
        tabs.currentUrl.observe(lifecycleOwner, this::setUrl);
    }

    private void showImportView(String url) {
        // A null or empty URL starts nothing.
        if (TextUtils.isEmpty(url)) return;

        var intent = UpdateNovelActivity.provideIntent(url);
        mDelegate.startActivity(intent);
    }

    private void showCreateWebViewFailedMessage() {
        // The request code is the message resource id so that setupResultListener can recognise
        // this dialog's result and close the screen.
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
     * With no tabs there is nothing to search. The SearchActionMode and its matchStatus observer
     * are created once, on the first start; later starts reuse them and only fetch a fresh search
     * word.
     */
    private void startSearchActionMode() {
        if (tabs.isEmpty()) return;
        if (mSearchActionMode == null) {
            mSearchActionMode = new SearchActionMode(getActivity(), tabs.container(), this);
            this.tabs.matchStatus.observe(getViewLifecycleOwner(), this::updateMatchStatus);
        }
        var searchWord = tabs.startSearchMode();
        mSearchActionMode.startActionMode(searchWord);
    }

    private void updateMatchStatus(MatchStatus status) {
        // Match updates that arrive before search mode was ever started are dropped.
        if (mSearchActionMode == null) return;
        mSearchActionMode.updateMatchStatus(status);
    }

    private void finishSearchActionMode() {
        // Nothing to close if search mode was never started.
        if (mSearchActionMode == null) return;
        mSearchActionMode.finishActionMode();
        tabs.matchStatus.removeObserver(this::updateMatchStatus);
    }


    /**
     * Any failure to launch, such as no activity able to handle the intent, is swallowed, so the
     * current page simply stays as it is.
     */
    private void throwIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception ignore) {
        }
    }

    protected void createWindow(String url) {
        tabs.createWindow(url);
    }

    private void loadUrl(String url) {
        tabs.loadUrl(url);
    }

    /**
     * isAfterTabOpen is passed through the dialog and comes back unchanged in the positive-click
     * result handled in setupResultListener.
     */
    private void showConfirmMoveSiteDialog(String url, boolean isAfterTabOpen) {
        ConfirmMoveSiteDialog.show(this, url, isAfterTabOpen);
    }

    @VisibleForTesting
    void setTitle(@Nullable String title) {
        actionBar.setTitle(title);
    }

    /**
     * Derives the subtitle from the URL: null, a scheme-less URL or a non-http scheme such as file
     * clears it; an http or https URL shows its host. A host of android_asset leaves the previous
     * subtitle untouched rather than clearing it.
     */
    protected void setUrl(@Nullable String urlString) {
        if (urlString == null) {
            actionBar.setSubtitle(null);
            return;
        }
        var url = Uri.parse(urlString);
        var scheme = url.getScheme();
        if (TextUtils.isEmpty(scheme) || !scheme.startsWith("http")) {
            actionBar.setSubtitle(null);
            return;
        }

        var host = url.getHost();
        if (!"android_asset".equals(host)) {
            actionBar.setSubtitle(host);
        }
    }

    /**
     * Two user-agent strings, a desktop Linux one first and an Android mobile one second, handed
     * to the TabContainer, which also owns the PC-mode switch.
     */
    protected String[] getUserAgents() {
        return new String[]{
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/117.0.0.0 Safari/537.36",
                "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/117.0.0.0 Mobile Safari/537.36"
        };
    }

    /**
     * Returns null when the fragment has no context or when the WebView constructor throws; only
     * the throwing case notifies the view model. The download listener and the settings below are
     * applied to each WebView this creates.
     */
    protected WebView getNewWebView() {
        WebView wv;
        try {
            var context = getContext();
            if (context == null) return null;
            wv = new WebView(context);
        } catch (Exception ignored) {
            vm.onCreateWindowFailed();
            return null;
        }

        // Text zoom is a percentage, so the stored font size is an offset from normal size: a
        // stored 0 gives 100 percent and 20 gives 120 percent.
        final var startingFontSize = GS.gs().getViewerWebFontSize() + 100;
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.setWebViewClient(getWebViewClient());
        wv.setWebChromeClient(mWebChromeClient);
        // Find results carry their WebView so the container can attribute them to the right tab.
        wv.setFindListener((activeMatchOrdinal, numberOfMatches, isDoneCounting) ->
                this.tabs.onFindResultReceived(wv, activeMatchOrdinal, numberOfMatches, isDoneCounting));
        // Downloads are handed to DownloadManager only for http or https URLs; the file goes into
        // the public Downloads directory under a name guessed from the URL, content disposition
        // and MIME type, with a notification shown while running and after completion.
        wv.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            var context = getContext();
            if (context == null) return;
            if (!URLUtil.isNetworkUrl(url)) return;
            var message = getString(R.string.web_view_downloading);

            var request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
            request.setDescription(message);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimeType));
            var manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The enqueue id is captured by the receiver below so it can recognise its own
            // completion broadcast.
            var downloadId = manager.enqueue(request);
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

            var appContext = context.getApplicationContext();
            // One receiver per download shows a toast when DownloadManager reports that download
            // finished, and then unregisters itself.
            var download = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Completion broadcasts for other downloads are ignored, so only this
                    // download's completion unregisters this receiver.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
                    appContext.unregisterReceiver(this);
                    Toast.makeText(context.getApplicationContext(), R.string.web_view_download_completed, Toast.LENGTH_SHORT).show();
                }
            };
            // Registered on the application context, the same context that later unregisters it.
            appContext.registerReceiver(download, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        });
        var settings = wv.getSettings();
        setJsEnabled(settings);
        settings.setTextZoom(startingFontSize);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // These two settings let window.open and target-blank links reach onCreateWindow in
        // mWebChromeClient instead of loading in the same tab.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setDomStorageEnabled(true);

        // Refreshes the options menu so the PC-site check mark is re-read from the tabs.
        mDelegate.supportInvalidateOptionsMenu();

        return wv;
    }

    protected WebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    private final WebViewClient mWebViewClient = new WebViewClientWrapper() {
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Below API 26 this returns false, leaving the platform's default handling of a dead
            // renderer, which ends the app process; from O on, the view model is told and true
            // reports the loss as handled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return false;
            }
            vm.onRenderProcessGone();
            return true;
        }

        @Override
        public boolean handleUri(WebView view, Uri uri) {
            // The view model decides from the current page URL and the requested URI; when it does
            // not take the link, the tab records the location change and the result is returned to
            // the wrapper.
            var pageUrl = view != null ? view.getUrl() : null;
            var handled = vm.handleUri(pageUrl, uri);

            if (!handled) {
                tabs.locationChanged(view);
            }
            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageStarted(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageFinished(view);
        }

        @Override
        public void handleReceiveError(WebView view, int errorCode, String description, Uri failingUri) {
            ImportViewerFragment.this.handleReceiveError(view, errorCode, description, failingUri);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            pageCommitVisible(view);
        }
    };

    private final WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            tabs.progress(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning false leaves alert handling to the WebView's default behaviour.
            return false;
        }

        /**
         * Open a new window.
         *
         * @param view          The Webview.
         * @param isDialog      Whether a new dialog should be opened.
         * @param isUserGesture Whether the user is pressing this.
         * @param resultMsg     The message should be sent.
         * @return Whether the window is created. If returned value is false, This page never opens.
         */
        @Override
        public boolean onCreateWindow(
                final WebView view,
                boolean isDialog,
                boolean isUserGesture,
                Message resultMsg
        ) {
            // Returns false without a context, so the popup is refused.
            var context = getContext();
            if (context == null) return false;
            var url = view != null ? view.getUrl() : null;

            // Gets pseudo url from WebView.
            var newView = new WebView(context);
            // At this point, we use only pseudo url.
            newView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView v, String newUrl, Bitmap favicon) {
                    // Hands the opener page URL and the popup's target URL to the view model,
                    // which then decides what to do through its events.
                    vm.onCreateWindow(url, newUrl);

                    // The temporary view is stopped and destroyed after its first navigation, so
                    // it never becomes a visible tab.
                    v.stopLoading();
                    v.setWebChromeClient(null);
                    v.destroy();
                }
            });
            // Per the WebView contract resultMsg carries a WebViewTransport; attaching newView and
            // sending the message is what makes the popup load into it.
            var transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newView);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(WebView view) {
            // A page's window.close closes the tab that holds it.
            closeWindow(view);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            tabs.receivedTitle(view, title);
        }
    };

    /**
     * JavaScript is always switched on for every WebView built by getNewWebView.
     */
    private void setJsEnabled(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
    }

    @Override
    public void setActionBar(ActionBar bar) {
        bar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onBackKeyDown() {
        // The result of tabs.goBack is returned to the host as the back-key result.
        return tabs.goBack();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The menu is only inflated in import mode, so in other modes the items handled in
        // onOptionsItemSelected are never shown.
        if (vm.isImport()) {
            inflater.inflate(R.menu.import_viewer, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when the menu was not inflated.
        var item = menu.findItem(R.id.action_request_pc_site);
        if (item != null) {
            item.setChecked(this.tabs.isPcMode());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_import) {
            vm.onActionImport(tabs.url());
        } else if (id == R.id.action_search) {
            vm.onActionSearch();
        } else if (id == R.id.action_external_browser) {
            showInExternalBrowser(tabs.url());
        } else if (id == R.id.action_add_bookmark) {
            addBookmark();
        } else if (id == R.id.action_reload) {
            tabs.reload();
        } else if (id == R.id.action_request_pc_site) {
            // The new PC mode is the inverse of the item's current check; onPrepareOptionsMenu
            // later sets the check from tabs.isPcMode.
            tabs.setPcMode(!item.isChecked());
        } else {
            return false;
        }
        return true;
    }

    private void addBookmark() {
        var title = tabs.title();
        var url = tabs.url();
        var bean = new BookmarkBean();
        // The bean is built from the current tab's title and URL with seq set to -1; the edited
        // bean comes back through onBookmarkEditDialogPositiveClose in setupResultListener.
        bean.seq = -1;
        bean.name = title;
        bean.url = url;
        BookmarkEditDialog.show(this, bean);
    }

    @Override
    public void findAllAsync(String searchWord) {
        tabs.findAllAsync(searchWord);
    }

    @Override
    public void findNext(boolean isNext) {
        tabs.findNext(isNext);
    }

    @Override
    public void findFinished(String searchWord) {
        tabs.findFinished(searchWord);
    }

    void pageStarted(WebView view, String url) {
        tabs.pageStarted(view, url);
    }

    void pageFinished(WebView view) {
        tabs.pageFinished(view);
    }

    /**
     * Only errors for the tab's own page are reported: if the tab's URL is a page URL and the
     * failing URI is an image it loads, the two differ and the error is ignored. A null tab URL
     * counts as a main-page error.
     */
    void handleReceiveError(WebView view, int errorCode, String description, Uri failingUri) {
        if (view == null) return;
        var viewUrl = tabs.url(view);
        var failingUrl = failingUri.toString();
        if (viewUrl != null && !viewUrl.equals(failingUrl)) {
            // This error was caused by sub resource loading.
            // We don't need to handle it.
            return;
        }
        // An SSL handshake failure is first retried through reloadUntilLimit; while that returns
        // true a reload is in progress and no error is shown.
        if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE && tabs.reloadUntilLimit(view, failingUrl)) {
            return;
        }
        // The page is marked finished before the error is recorded, so the tab leaves its loading
        // state.
        tabs.pageFinished(view);
        tabs.receiveError(view, errorCode, description);
    }

    void pageCommitVisible(WebView view) {
        tabs.pageCommitVisible(view);
    }

    void closeWindow(WebView view) {
        tabs.closeTab(view);
    }

    private void setupResultListener() {
        CommonDialogFragment.resultListener(this, (requestCode, which, extras) -> {
            // Either error dialog closes the whole screen on any button, because the tabs cannot
            // be used after those failures.
            if (requestCode == R.string.web_view_not_found_message ||
                    requestCode == R.string.web_view_render_process_gone_message) {
                mDelegate.finish();
            }
        });
        ConfirmMoveSiteDialog.resultListener(this, (which, url, isAfterTabOpen, selectedId) -> {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    vm.onConfirmMoveSiteDialogPositiveClick(url, isAfterTabOpen, selectedId);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    vm.onConfirmMoveSiteDialogNegativeClick(url, selectedId);
                    break;
                // Any other button, such as neutral, changes nothing.
                default:
                // Do nothing
            }
        });
        BookmarkEditDialog.resultListener(this, bean -> vm.onBookmarkEditDialogPositiveClose(bean));
    }
}
