/*
 * Manages a stack of WebView tabs inside one container view, each wrapped in a ViewHolder that
 * owns its layout, progress bar, error view and a serializable State. WebView client callbacks
 * pass in their WebView, which is looked up in the holders map; they update that tab's State and,
 * only when the tab is current, publish its title, URL and match status through LiveData. New tabs
 * are added on top and become current. Going back first uses WebView history, then a restored URL
 * list, then closes the tab and falls back to the topmost remaining one. Lifecycle callbacks
 * pause, resume and destroy the WebViews, and saveInstanceState and restoreState carry each tab's
 * State and visited URLs through a Bundle.
 */
package com.ralvevo.naroureader.customviews.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.core.util.Supplier;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.utils.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TabContainer implements DefaultLifecycleObserver {

    private static final String TAG = "TabContainer";

    /**
     * Key of the nested Bundle in the caller's outState; prefixed with the class name so it is
     * distinct from the caller's own keys.
     */
    private static final String KEY_CURRENT_SAVED_STATE = TabContainer.class.getCanonicalName() + "_state";
    private static final String KEY_CURRENT_STATE = "current_state";
    /**
     * Maximum automatic reloads per failing URL in reloadUntilLimit; the counter restarts when a
     * different URL fails.
     */
    private static final int RELOAD_LIMIT = 3;

    /**
     * Per-tab data kept apart from the views so it can be serialized and reused when a tab is
     * rebuilt. history holds restored URLs, and internalGoBack pops its last entry once the
     * WebView's own history is used up. currentHistory is filled only in saveInstanceState and
     * merged into history on restore.
     */
    public static class State implements Serializable {
        String url;
        String title;
        boolean isPcMode;
        ArrayList<String> history;
        ArrayList<String> currentHistory;
        boolean progressShown;
        int progress;
        boolean indeterminate;
        public int errorCode;
        public String errorDescription;
        int failedReloadCount;
        String lastFailedUrl;
        MatchStatus matchStatus;
    }

    /**
     * Binds one inflated tab layout to its WebView and State; the setters write the State field
     * first and then the widget, so the State always mirrors what is shown.
     */
    public static class ViewHolder {

        private final View root;
        private final ViewGroup webViewContainer;
        private final WebView view;
        private final ProgressBar progressBar;
        private final View errorView;
        private final TextView errorViewSecondaryText;
        private final State state;
        private final String[] userAgents;

        /**
         * Inflates the tab layout without attaching it; add later attaches root to the container.
         */
        ViewHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @NonNull WebView webView, @NonNull State state, String[] userAgents) {
            this(
                    inflater.inflate(R.layout.view_web_tab_host, parent, false),
                    webView,
                    state,
                    userAgents
            );
        }

        public ViewHolder(@NonNull View root, @NonNull WebView webView, @NonNull State state) {
            // Supplies a default pair of user agent strings: index 0 is used in PC mode and index
            // 1 otherwise.
            this(root, webView, state, new String[] {
                    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/117.0.0.0 Safari/537.36",
                    "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/117.0.0.0 Mobile Safari/537.36",
            });
        }

        private ViewHolder(@NonNull View root, @NonNull WebView webView, @NonNull State state, String[] userAgents) {
            this.root = root;
            this.webViewContainer = root.findViewById(R.id.tabHost);
            // The WebView goes into the tab's own host view, not directly into the outer
            // container.
            this.webViewContainer.addView(webView);
            this.view = webView;
            this.progressBar = root.findViewById(R.id.tabHostProgressBar);
            this.errorView = root.findViewById(R.id.tabHostErrorView);
            TextView errorViewPrimaryText = this.errorView.findViewById(R.id.primaryText);
            this.errorViewSecondaryText = this.errorView.findViewById(R.id.secondaryText);
            Button errorViewAction = this.errorView.findViewById(R.id.action);
            // A tab starts with progress and error hidden; the page callbacks reveal them later.
            this.progressBar.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
            this.errorViewSecondaryText.setVisibility(View.VISIBLE);
            errorViewAction.setText(R.string.viewer_reload_web);
            errorViewAction.setVisibility(View.VISIBLE);
            // Retry hides the error view and reloads after 200 ms; the web view container stays
            // hidden until pageCommitVisible calls showWebView.
            errorViewAction.setOnClickListener(view -> {
                this.errorView.setVisibility(View.GONE);
                this.view.postDelayed(this.view::reload, 200);
            });
            errorViewPrimaryText.setText(R.string.web_view_receive_error);
            this.state = state;
            this.userAgents = userAgents;
        }

        public void visible(boolean visible) {
            this.root.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Records the mode in State so it survives save and restore, then switches the user agent,
         * which only affects the next load; TabContainer.setPcMode reloads afterwards for that
         * reason.
         */
        public void setPcMode(boolean pcMode) {
            state.isPcMode = pcMode;
            this.view.getSettings().setUserAgentString(userAgents[pcMode ? 0 : 1]);
        }

        public void applyForceDarkEnabled(boolean dark) {
            WebViewHelper.applyForceDarkEnabled(this.view, dark);
        }

        public void progressBarShown(boolean shown) {
            state.progressShown = shown;
            progressBar.setVisibility(shown ? View.VISIBLE : View.GONE);
        }

        public void progressBarIndeterminate(boolean indeterminate) {
            state.indeterminate = indeterminate;
            progressBar.setIndeterminate(indeterminate);
        }

        public void progress(int value) {
            state.progress = value;
            progressBar.setProgress(value);
        }

        public void showWebView() {
            errorView.setVisibility(View.GONE);
            webViewContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the description stored by receiveError; pageStarted clears it for the next page.
         */
        public void showErrorView() {
            errorViewSecondaryText.setText(state.errorDescription);
            errorView.setVisibility(View.VISIBLE);
            webViewContainer.setVisibility(View.GONE);
        }

    }

    private final LayoutInflater inflater;
    private final ViewGroup container;
    private final String[] userAgents;
    /**
     * newWebView casts the supplied object to WebView and treats null as a failure to create a
     * tab.
     */
    private final Supplier webViewSupplier;
    /**
     * Optional hook that destroyView runs just before WebView.destroy.
     */
    private final Consumer webViewDestroyer;
    /**
     * Insertion-ordered, so saveInstanceState writes the states in creation order and restoreState
     * re-adds the tabs in that same order.
     */
    private final Map<WebView, ViewHolder> holders;

    /**
     * The mutable backing fields stay private and only read-only LiveData is exposed; title, URL
     * and match status always describe the current tab.
     */
    private final MutableLiveData<String> _currentTitle = new MutableLiveData<String>();
    public final LiveData<String> currentTitle = _currentTitle;
    private final MutableLiveData<String> _currentUrl = new MutableLiveData<String>();
    public final LiveData<String> currentUrl = _currentUrl;
    private final MutableLiveData<Boolean> _canGoBack = new MutableLiveData<Boolean>(false);
    public final LiveData<Boolean> canGoBack = _canGoBack;
    private final MutableLiveData<MatchStatus> _matchStatus = new MutableLiveData<MatchStatus>();
    public final LiveData<MatchStatus> matchStatus = _matchStatus;

    @Nullable
    private ViewHolder currentView;

    /**
     * Last query passed to findFinished; startSearchMode returns it and seeds a new MatchStatus
     * with it.
     */
    @Nullable
    private String query;

    /**
     * Mode used by createWindow(String) for new tabs; setCurrentView copies it from the tab that
     * becomes current.
     */
    private boolean isPcMode;

    /**
     * Tracks the lifecycle so a tab created while the owner is paused starts with its WebView
     * paused.
     */
    private boolean isResumed;

    /**
     * Applied to tabs created in createWindow and internalGoBack, and to the current tab when it
     * changes.
     */
    private boolean isForceDarkModeEnabled;

    public TabContainer(
        @Nullable Bundle savedInstanceState,
        @NonNull LifecycleOwner lifecycleOwner,
        @NonNull LayoutInflater inflater,
        @NonNull ViewGroup container,
        @NonNull Supplier<WebView> webViewSupplier,
        @Nullable Consumer<WebView> webViewDestroyer,
        String[] userAgents
    ) {
        this.inflater = inflater;
        this.container = container;
        this.userAgents = userAgents;
        this.webViewSupplier = webViewSupplier;
        this.webViewDestroyer = webViewDestroyer;

        holders = new LinkedHashMap<>();
        // Restoring runs before isResumed is read and before the observer is registered.
        restoreState(savedInstanceState);
        Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        isResumed = lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        lifecycle.addObserver(this);
    }

    public synchronized boolean isEmpty() {
        return currentView == null;
    }

    @Nullable
    public synchronized String title() {
        return currentView == null ? null : currentView.state.title;
    }

    /**
     * Returns null for a null view and for a view that belongs to no tab.
     */
    @Nullable
    public synchronized String url(@Nullable WebView webView) {
        return webView == null ? null : url(holders.get(webView));
    }

    @Nullable
    public synchronized String url() {
        return url(currentView);
    }

    @Nullable
    private String url(@Nullable ViewHolder holder) {
        return holder == null ? null : holder.state.url;
    }

    public synchronized boolean isPcMode() {
        return currentView != null && currentView.state.isPcMode;
    }

    /**
     * No-op without a tab or when the mode already matches. A tab with no back history switches
     * its user agent in place and reloads; otherwise the mode change happens in a new tab, and the
     * old tab steps back only if that new tab was created.
     */
    public synchronized void setPcMode(boolean pcMode) {
        ViewHolder currentView = this.currentView;
        if (currentView == null) {
            return;
        }
        if (currentView.state.isPcMode == pcMode) {
            return;
        }
        if (currentView.view.canGoBack()) {
            // Open the page in a new tab with the requested mode and step the old tab back
            if (createWindow(currentView.state.url, pcMode)) {
                currentView.view.goBack();
            }
            return;
        }
        currentView.setPcMode(pcMode);
        // Keeps the container-wide mode in step so later createWindow(String) calls use it.
        isPcMode = pcMode;
        currentView.view.reload();
    }

    /**
     * Only the current tab's zoom support changes; other tabs keep their own settings.
     */
    public void setScalable(boolean scalable) {
        if (currentView == null) {
            return;
        }
        WebSettings settings = currentView.view.getSettings();
        settings.setSupportZoom(scalable);
    }

    public void loadUrl(@NonNull String url) {
        loadUrl(currentView, url);
    }

    /**
     * Skips a URL the tab already holds, so a repeated call with the same string does nothing. The
     * bar stays indeterminate until pageStarted switches it to determinate progress.
     */
    private void loadUrl(@Nullable ViewHolder holder, @NonNull String url) {
        if (holder == null) {
            return;
        }
        if (url.equals(holder.state.url)) {
            return;
        }
        holder.state.url = url;
        holder.progressBarShown(true);
        holder.progressBarIndeterminate(true);
        holder.view.loadUrl(url);
        // Recomputed for the current tab even when holder is a different tab.
        _canGoBack.setValue(canGoBack());
    }

    public void loadJS(@NonNull String url) {
        loadJS(currentView, url);
    }

    /**
     * Bypasses the State and progress updates of loadUrl, so the stored URL stays unchanged and
     * repeated calls are not filtered.
     */
    private void loadJS(@Nullable ViewHolder holder, @NonNull String url) {
        if (holder == null) {
            return;
        }
        holder.view.loadUrl(url);
    }

    public void reload() {
        if (currentView == null) {
            return;
        }
        currentView.view.reload();
    }

    /**
     * Returns true when a reload was issued. With RELOAD_LIMIT 3, the first failure on URL A
     * resets the count to 0 and reloads (count 1), counts 2 and 3 also reload, and the fourth
     * failure returns false; a failure on URL B restarts at 0. A successful load does not reset
     * the count.
     */
    public boolean reloadUntilLimit(@NonNull WebView view, @NonNull String url) {
        ViewHolder holder = holders.get(view);
        if (holder == null) {
            return false;
        }
        if (!url.equals(holder.state.lastFailedUrl)) {
            holder.state.failedReloadCount = 0;
            holder.state.lastFailedUrl = url;
        }
        boolean reload = holder.state.failedReloadCount < RELOAD_LIMIT;
        if (reload) {
            holder.state.failedReloadCount++;
            view.reload();
        }
        return reload;
    }

    public ViewGroup container() {
        return container;
    }

    @Nullable
    private WebView newWebView() {
        return (WebView)webViewSupplier.get();
    }

    public void createWindow(@NonNull String url) {
        createWindow(url, isPcMode);
    }

    /**
     * Returns false without touching the current tab when the supplier yields no WebView. The new
     * tab becomes current in add, and its URL is loaded 100 ms later through loadUrl so the
     * progress bar is shown.
     */
    public boolean createWindow(@NonNull String url, boolean pcMode) {
        WebView webView = newWebView();
        if (webView == null) {
            return false;
        }
        if (!isResumed) {
            webView.onPause();
        }
        ViewHolder holder = new ViewHolder(inflater, container, webView, new State(), userAgents);
        // Registered before add so callbacks and findViewHolder can find the tab.
        holders.put(webView, holder);
        holder.setPcMode(pcMode);
        holder.applyForceDarkEnabled(isForceDarkModeEnabled);
        add(holder);
        webView.postDelayed(() -> loadUrl(holder, url), 100);
        return true;
    }

    /**
     * Puts the tab on top of the container and makes it current; canGoBack then also counts the
     * added child.
     */
    private synchronized void add(@NonNull ViewHolder holder) {
        container.addView(holder.root);
        setCurrentView(holder);
        _canGoBack.setValue(canGoBack());
    }

    /**
     * Shows an indeterminate bar; pageFinished ignores indeterminate tabs, so the bar stays up
     * until pageStarted switches it to determinate mode.
     */
    public void locationChanged(@NonNull WebView view) {
        ViewHolder holder = holders.get(view);
        if (holder == null) {
            return;
        }
        holder.progressBarIndeterminate(true);
        holder.progressBarShown(true);
    }

    public synchronized void progress(@NonNull WebView view, int progress) {
        ViewHolder holder = holders.get(view);
        if (holder == null) {
            return;
        }
        holder.progress(progress);
    }

    /**
     * Resets title and error for the new page and makes the bar determinate, which lets
     * pageFinished act on this load.
     */
    public synchronized void pageStarted(@NonNull WebView view, @NonNull String url) {
        ViewHolder holder = holders.get(view);
        if (holder == null) {
            return;
        }
        holder.progressBarShown(true);
        holder.state.title = null;
        holder.state.url = url;
        holder.state.errorCode = 0;
        holder.state.errorDescription = null;
        holder.progressBarIndeterminate(false);

        updateCurrentState(holder);
    }

    /**
     * Skipped while the bar is indeterminate, that is after loadUrl or locationChanged but before
     * pageStarted; the title is read from the WebView here.
     */
    public synchronized void pageFinished(@NonNull WebView view) {
        ViewHolder holder = holders.get(view);
        if (holder == null || holder.state.indeterminate) {
            return;
        }
        holder.progressBarShown(false);
        holder.state.title = view.getTitle();
        updateCurrentState(holder);
        _canGoBack.setValue(canGoBack());
    }

    /**
     * The error stays recorded until the next pageStarted resets errorCode to 0.
     */
    public synchronized void receiveError(@NonNull WebView view, int errorCode, @NonNull String errorDescription) {
        ViewHolder holder = holders.get(view);
        if (holder == null) {
            return;
        }
        holder.state.errorCode = errorCode;
        holder.state.errorDescription = errorDescription;
        updateCurrentState(holder);
        holder.showErrorView();
    }

    /**
     * errorCode 0 means no error was recorded since the page started.
     */
    public synchronized void pageCommitVisible(@NonNull WebView view) {
        ViewHolder holder = holders.get(view);
        if (holder == null) {
            return;
        }
        if (holder.state.errorCode == 0) {
            holder.showWebView();
        } else {
            holder.showErrorView();
        }
    }

    /**
     * May later be overwritten by pageFinished with view.getTitle().
     */
    public void receivedTitle(@NonNull WebView view, @NonNull String title) {
        ViewHolder holder = holders.get(view);
        if (holder == null) {
            return;
        }
        holder.state.title = title;
        updateCurrentState(holder);
    }

    /**
     * Background tabs are skipped; setCurrentView publishes their values when they become current.
     */
    private void updateCurrentState(@NonNull ViewHolder holder) {
        if (holder != this.currentView) {
            return;
        }
        CommonUtil.postIfChanged(_currentTitle, holder.state.title);
        CommonUtil.postIfChanged(_currentUrl, holder.state.url);
        CommonUtil.postIfChanged(_matchStatus, holder.state.matchStatus);
    }

    /**
     * Clears history, stops loading and detaches listeners, then runs the optional destroyer
     * before destroy. Any exception is swallowed so closing and teardown continue.
     */
    private void destroyView(@Nullable ViewHolder holder) {
        if (holder == null) {
            return;
        }
        try {
            WebView webView = holder.view;
            webView.clearHistory();
            webView.stopLoading();
            webView.setOnLongClickListener(null);
            webView.setWebChromeClient(null);
            if (webViewDestroyer != null) {
                webViewDestroyer.accept(webView);
            }
            webView.destroy();
        } catch (Exception e) {
            // ignore
        }
    }

    public void closeTab(@NonNull WebView webView) {
        internalCloseTab(holders.get(webView));
    }

    /**
     * Removes the tab's view and map entry, destroys its WebView and returns the tab that is
     * current afterwards, or null when none is left; a null holder just returns the current tab.
     * When the closed tab was current, the children are scanned from the top down and the first
     * with a holder becomes current. Closing a background tab keeps the current one. Exceptions
     * are swallowed and the current tab is returned.
     */
    @Nullable
    private synchronized ViewHolder internalCloseTab(@Nullable ViewHolder holder) {
        if (holder == null) {
            return currentView;
        }
        try {
            container.removeView(holder.root);
            holders.remove(holder.view);
            destroyView(holder);
            // Read after removal, so n counts only the remaining children.
            int n = container.getChildCount();
            if (n == 0) {
                currentView = null;
                return null;
            }
            if (holder == currentView) {
                // Switch to the topmost remaining tab
                for (int i = n - 1; i >= 0; --i) {
                    ViewHolder view = findViewHolder(container.getChildAt(i));
                    if (view != null) {
                        setCurrentView(view);
                        return view;
                    }
                }
                currentView = null;
            }
        } catch (Exception e) {
            // ignore
        }
        return currentView;
    }

    @Nullable
    private ViewHolder findViewHolder(@Nullable View view) {
        Iterator<Map.Entry<WebView, ViewHolder>> it = holders.entrySet().iterator();
        while (it.hasNext()) {
            ViewHolder holder = it.next().getValue();
            if (holder.root == view) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Pauses and hides the previous tab, then resumes and shows the new one and reapplies its
     * progress bar from State. It also adopts the tab's PC mode as the container default and
     * publishes its title, URL and match status.
     */
    private synchronized void setCurrentView(@NonNull ViewHolder holder) {
        if (holder == currentView) {
            return;
        }
        if (currentView != null) {
            currentView.view.onPause();
            currentView.visible(false);
        }
        holder.view.onResume();
        holder.visible(true);
        holder.progressBar.setProgress(holder.state.progress);
        holder.progressBar.setVisibility(holder.state.progressShown ? View.VISIBLE : View.GONE);
        this.currentView = holder;
        isPcMode = currentView.state.isPcMode;
        updateCurrentState(holder);
    }

    /**
     * Only the current tab's WebView is resumed; background tabs stay paused.
     */
    @Override
    public void onResume(@NonNull LifecycleOwner lifecycleOwner) {
        isResumed = true;
        synchronized (this) {
            if (currentView != null) {
                currentView.view.onResume();
            }
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner lifecycleOwner) {
        isResumed = false;
        synchronized (this) {
            if (currentView != null) {
                currentView.view.onPause();
            }
        }
    }

    /**
     * Always takes child 0 because each removal shifts the rest down; a child with no holder is
     * removed without destroying anything.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner lifecycleOwner) {
        synchronized (this) {
            while (container.getChildCount() > 0) {
                View childAt = container.getChildAt(0);
                container.removeView(childAt);
                destroyView(findViewHolder(childAt));
            }
        }
    }

    /**
     * Writes nothing when no tab exists. For each tab in map order, currentHistory gets the URLs
     * from index 0 up to and including the current index, dropping forward entries; a list of 5
     * with current index 2 saves 3 URLs.
     */
    public void saveInstanceState(@NonNull Bundle outState) {
        if (currentView == null) {
            return;
        }
        int index = 0;
        State[] states = new State[holders.size()];
        for (Map.Entry<WebView, ViewHolder> it : holders.entrySet()) {
            ViewHolder holder = it.getValue();
            states[index++] = holder.state;
            WebBackForwardList history = it.getKey().copyBackForwardList();
            holder.state.currentHistory = new ArrayList<>(history.getSize());
            for (int i = 0, n = history.getCurrentIndex(); i <= n; ++i) {
                WebHistoryItem item = history.getItemAtIndex(i);
                holder.state.currentHistory.add(item.getUrl());
            }
        }
        Bundle state = new Bundle();
        state.putSerializable(KEY_CURRENT_STATE, states);
        outState.putBundle(KEY_CURRENT_SAVED_STATE, state);
    }

    /**
     * Each tab's URL list is its older history followed by the saved WebView history. Tabs with no
     * URLs are skipped, and a null WebView stops restoring the rest. Example: history [A] and
     * currentHistory [B, C] give [A, B, C]; C is loaded and history becomes [A, B].
     */
    private void restoreState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        Bundle savedState = savedInstanceState.getBundle(KEY_CURRENT_SAVED_STATE);
        if (savedState == null) {
            return;
        }
        State[] states = (State[])savedState.getSerializable(KEY_CURRENT_STATE);
        if (states == null) {
            return;
        }
        for (State state : states) {
            ArrayList<String> urls = state.history;
            if (state.currentHistory != null) {
                if (urls == null) {
                    urls = state.currentHistory;
                } else {
                    urls.addAll(state.currentHistory);
                }
                state.currentHistory = null;
            }
            if (urls == null || urls.isEmpty()) {
                continue;
            }
            WebView webView = newWebView();
            if (webView == null) {
                return;
            }
            ViewHolder holder = new ViewHolder(inflater, container, webView, state, userAgents);
            // Cleared here; pageStarted records the URL actually loaded.
            state.url = null;
            state.history = urls;
            holder.setPcMode(state.isPcMode);
            webView.onPause();
            // Load the last visited page; the earlier ones stay in the saved history
            webView.loadUrl(urls.remove(urls.size() - 1));
            holders.put(webView, holder);
            add(holder);
        }
    }

    /**
     * True if the current WebView has history or another tab is open to fall back to; the restored
     * URL list in State is not counted.
     */
    private boolean canGoBack() {
        if (currentView == null) {
            return false;
        }
        return currentView.view.canGoBack() || 1 < container.getChildCount();
    }

    public boolean goBack() {
        boolean goBack = internalGoBack();
        _canGoBack.setValue(canGoBack());
        return goBack;
    }

    /**
     * Tries WebView history first, then the restored URL list, then closing the tab. Returns false
     * only when there is no tab or closing left none.
     */
    private boolean internalGoBack() {
        ViewHolder currentView = this.currentView;
        if (currentView == null) {
            return false;
        }
        if (currentView.view.canGoBack()) {
            try {
                currentView.view.goBack();
            } catch (Exception e) {
                // ignore
            }
            return true;
        }
        if (currentView.state.history == null || currentView.state.history.isEmpty()) {
            // True if another tab remains after closing.
            return internalCloseTab(currentView) != null;
        }
        // Recreate the tab with the previous page from the restored history
        String url = currentView.state.history.remove(currentView.state.history.size() - 1);
        // The old tab is closed and destroyed, and a new WebView reuses the same State with the
        // popped URL; the new tab is added on top as current.
        ViewHolder holder = internalCloseTab(currentView);
        WebView webView = newWebView();
        if (webView == null) {
            // Without a new WebView the tab stays closed; the result says whether another tab is
            // left.
            return holder != null;
        }
        holder = new ViewHolder(inflater, container, webView, currentView.state, userAgents);
        holders.put(webView, holder);
        holder.setPcMode(holder.state.isPcMode);
        holder.applyForceDarkEnabled(isForceDarkModeEnabled);
        // Called before add, so its canGoBack update still sees the previous current tab; goBack
        // recomputes it afterwards.
        loadUrl(holder, url);
        add(holder);
        return true;
    }

    /**
     * Creates the current tab's MatchStatus on first entry, seeded with the last finished query,
     * and publishes it. Returns that query, or null with no tab.
     */
    @Nullable
    public String startSearchMode() {
        if (currentView == null) {
            return null;
        }
        if (currentView.state.matchStatus == null) {
            currentView.state.matchStatus = new MatchStatus(query);
        }
        updateCurrentState(currentView);
        return query;
    }

    /**
     * Results come back through onFindResultReceived.
     */
    public void findAllAsync(@NonNull String query) {
        if (currentView == null) {
            return;
        }
        currentView.view.findAllAsync(query);
    }

    public void findNext(boolean forward) {
        if (currentView == null) {
            return;
        }
        currentView.view.findNext(forward);
    }

    /**
     * The query is kept even when there is no tab, for the next startSearchMode.
     */
    public void findFinished(@NonNull String query) {
        this.query = query;
        if (currentView == null) {
            return;
        }
        currentView.view.clearMatches();
    }

    /**
     * Partial counts are ignored. The result goes to the tab that reported it, and is dropped
     * when startSearchMode has not yet created that tab's matchStatus.
     */
    public void onFindResultReceived(@NonNull WebView view, int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        if (!isDoneCounting) {
            return;
        }
        ViewHolder holder = holders.get(view);
        if (holder == null || holder.state.matchStatus == null) {
            return;
        }
        holder.state.matchStatus.update(activeMatchOrdinal, numberOfMatches);
    }

    /**
     * Stored for tabs created later; only the current tab is updated now, background tabs keep
     * their setting.
     */
    public void setForceDarkEnabled(boolean enabled) {
        isForceDarkModeEnabled = enabled;
        if (currentView == null) {
            return;
        }
        currentView.applyForceDarkEnabled(enabled);
    }
}
