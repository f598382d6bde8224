/*
 * Drives one episode page that shows either the live web page or a cached text rendering, and
 * publishes its screen mode, page info, cache and one-shot events as LiveData for the view. The
 * constructor restores a ViewerPageState from the SavedStateHandle and observes connectivity; in
 * archive mode it also refreshes the titles through GetDefaultPageInfoUseCase. Cache loading goes
 * through a ConditionalRunnable guarded by three readiness keys, and its result switches the
 * screen to Cache or Error. Reloads that failed for network reasons are queued and run on the next
 * connectivity change. Images are read from archived files first, then over HTTP.
 */
package com.ralvevo.naroureader.viewmodel;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.NarouReaderApp;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.customviews.webview.MatchStatus;
import com.ralvevo.naroureader.dialogs.ConfirmMoveSiteDialog;
import com.ralvevo.naroureader.domain.entities.PageInfo;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.WebCacheRepository;
import com.ralvevo.naroureader.domain.usecases.GetCacheUseCase;
import com.ralvevo.naroureader.domain.usecases.GetDefaultPageInfoUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.BrowserMoveLocationManager;
import com.ralvevo.naroureader.utils.CacheManager;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.ConditionalRunnable;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.NarouApiManager;
import com.ralvevo.naroureader.utils.cache.Cache;
import com.ralvevo.naroureader.utils.cache.CacheFile;
import com.ralvevo.naroureader.utils.cache.CacheState;
import com.ralvevo.verticaltextview.VerticalTextLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Objects;

import lombok.val;
import okhttp3.OkHttpClient;

public class ViewerPageViewModel extends BaseViewModel implements BrowserMoveLocationManager.View {
    private static final String TAG = "ViewerPageViewModel";
    private static final String KEY_URL = "KEY_URL";

    /**
     * Readiness keys for condLoadCache: novel known, this page is the current one, and text (not
     * web) is shown.
     */
    private static final int KEY_COND_LOAD_CACHE_NOVEL_LOADED = 1;
    private static final int KEY_COND_LOAD_CACHE_IS_ACTIVE = 2;
    private static final int KEY_COND_LOAD_CACHE_IS_SHOW_TEXT = 3;

    /**
     * Shared page state that every method reads and writes; setScreen keeps state.screen and
     * _screen in step.
     */
    private final ViewerPageState state;

    private final GS gs;
    private final OkHttpClient okHttpClientForImage;
    private final WebCacheRepository novelCacheRepo;

    /**
     * Copied from the state; when true the constructor returns early, so pageInfo is never
     * published and the screen stays at its initial Loading.
     */
    public final boolean isInvalid;

    /**
     * Read and cleared by the loadCache callback before it shows its result.
     */
    private boolean mIsUserAction;

    private ListBean novel;
    private boolean isNetworkConnected;
    /**
     * Last failed cache result. loadCache clears it, innerShowErrorMessage sets it, and
     * onShowErrorDetailClick reads it.
     */
    private CacheState mCacheErrorState;

    // event

    private final MutableLiveData<Event<Pair<String, Boolean>>> _showConfirmMoveSiteDialogEvent = new MutableLiveData<>();
    /**
     * Destination URL and pass flag, forwarded from BrowserMoveLocationManager through
     * showConfirmMoveSiteDialog.
     */
    public final LiveData<Event<Pair<String, Boolean>>> showConfirmMoveSiteDialogEvent = _showConfirmMoveSiteDialogEvent;

    private final MutableLiveData<Event<Intent>> _throwIntentEvent = new MutableLiveData<>();
    public final LiveData<Event<Intent>> throwIntentEvent = _throwIntentEvent;

    private final MutableLiveData<Event<String>> _showImportViewerEvent = new MutableLiveData<>();
    public final LiveData<Event<String>> showImportViewerEvent = _showImportViewerEvent;

    private final MutableLiveData<Event<CacheState>> _showErrorDetailEvent = new MutableLiveData<>();
    public final LiveData<Event<CacheState>> showErrorDetailEvent = _showErrorDetailEvent;

    private final MutableLiveData<Event<Integer>> _moveNumberEvent = new MutableLiveData<>();
    public final LiveData<Event<Integer>> moveNumberEvent = _moveNumberEvent;

    // state

    private final MutableLiveData<ViewerPageState.Screen> _screen = new MutableLiveData<>(ViewerPageState.Screen.Loading);
    public final LiveData<ViewerPageState.Screen> screen = _screen;

    private final MutableLiveData<Integer> _requestWebViewReload = new MutableLiveData<>();
    /** Web View を リロードするためのトリガー。 value の値は再試行回数。 */
    public final LiveData<Integer> requestWebViewReload = _requestWebViewReload;

    private final MutableLiveData<PageInfo> _pageInfo = new MutableLiveData<>();
    public final LiveData<PageInfo> pageInfo = _pageInfo;

    private final MutableLiveData<Cache> _cache = new MutableLiveData<>();
    public final LiveData<Cache> cache = _cache;

    private final MutableLiveData<Boolean> _isActive = new MutableLiveData<>();
    public final LiveData<Boolean> isActive = _isActive;

    /**
     * Non-null once a cache load has started. setScreenWeb cancels it and sets it to null, the
     * condLoadCache action skips while it is set, and onUseRubyChange reloads only when it is set.
     */
    private Subscription mGetCacheSubscription = null;

    /**
     * connectivityVersion grows on every real change, and lastConnectivityVersion records the
     * version whose queued reloads already ran. Example: start at 0/-1; connecting makes 1 and
     * runs the queue (last=1). A request made while still connected then waits. Disconnecting
     * makes 2 and reconnecting makes 3, which runs it.
     */
    private int connectivityVersion = 0, lastConnectivityVersion = -1;
    private final HashSet<Runnable> reservedReloadOnConnect = new HashSet<>();

    /**
     * Runs loadCache only when no cache subscription exists, so repeated readiness changes do not
     * start a second load.
     */
    private final ConditionalRunnable condLoadCache = new ConditionalRunnable(() -> {
        if (mGetCacheSubscription != null) return;
        loadCache();
    }, KEY_COND_LOAD_CACHE_NOVEL_LOADED, KEY_COND_LOAD_CACHE_IS_ACTIVE, KEY_COND_LOAD_CACHE_IS_SHOW_TEXT);

    private final BrowserMoveLocationManager locationManager;

    /**
     * Saved-state URL keyed by KEY_URL, seeded with the page's own URL.
     */
    public final LiveData<String> url;

    /**
     * Builds the view model from app-wide singletons and the state object kept in the handle.
     */
    private static ViewerPageViewModel create(
            final @NonNull NarouReaderApp app,
            final @NonNull SavedStateHandle handle) {

        return new ViewerPageViewModel(
                handle,
                (ViewerPageState) BaseViewModel.ensureStates(handle, ViewerPageState::new),
                GS.gs(app),
                app.networkState(),
                app.okHttpClientWithCache(),
                RepositoryModule.provideWebCache(app)
        );
    }

    public static Factory<ViewerPageViewModel> FACTORY = Factory.newInstance(ViewerPageViewModel.class,
            (app, handle) -> create((NarouReaderApp) app, (SavedStateHandle) handle));

    public ViewerPageViewModel(
                @NonNull SavedStateHandle handle,
                @NonNull ViewerPageState state,
                @NonNull GS gs,
                @NonNull LiveData<Boolean> networkState,
                @NonNull OkHttpClient okHttpClient,
                @NonNull WebCacheRepository novelCacheRepo) {
        super(handle);
        this.state = state;
        this.gs = gs;
        this.okHttpClientForImage = okHttpClient;
        this.novelCacheRepo = novelCacheRepo;

        // Observes connectivity with this view model as owner; each value goes through
        // onConnectionStateChange.
        networkState.observe(this, isNetworkConnected -> onConnectionStateChange((Boolean) isNetworkConnected));

        locationManager = new BrowserMoveLocationManager(this);

        url = handle.getLiveData(KEY_URL, state.pageInfo.url);

        isInvalid = state.isInvalid;

        if (isInvalid) return;

        _pageInfo.setValue(state.pageInfo);

        // In archive mode only: when the title or chapter title differs from the default page
        // info, it copies both plus cacheExists and republishes. If neither differs, cacheExists
        // is left as it was.
        if (state.useArchive)
            GetDefaultPageInfoUseCase.with(state.pageInfo.ncode, state.pageInfo.number)
                .on(this)
                .activateOnStart(true)
                .then(defaultPageInfo -> {
                    val pageInfo = state.pageInfo;
                    if (!Objects.equals(pageInfo.title, defaultPageInfo.title) || !Objects.equals(pageInfo.chapterTitle, defaultPageInfo.chapterTitle)) {
                        pageInfo.title = defaultPageInfo.title;
                        pageInfo.chapterTitle = defaultPageInfo.chapterTitle;
                        pageInfo.cacheExists = defaultPageInfo.cacheExists;
                        _pageInfo.setValue(pageInfo);
                    }
                }).subscribe();

        // Screen starts at Loading; updateActiveState may then mark the active key ready.
        setScreenLoading();

        updateActiveState();
    }

    /**
     * {@inheritDoc}
     * <p>
     * ページ内検索の状態を破棄
     */
    @Override
    protected void onCleared() {
        state.pageInfo.matchStatus = null;
        super.onCleared();
    }

    /**
     * ネットワークの接続状況の変化を記録し、接続時には予約されたリロードを実行する。
     * @param isNetworkConnected ネットワークの接続状況
     */
    private void onConnectionStateChange(boolean isNetworkConnected) {
        // Ignores repeated values, so the version moves only on a real change and reloads run only
        // on a transition to connected.
        if (this.isNetworkConnected != isNetworkConnected) {
            this.isNetworkConnected = isNetworkConnected;
            connectivityVersion++;
            if (isNetworkConnected)
                reloadOnConnectIfNeed();
        }
    }

    public boolean isViewingWeb() { return state.isViewingWeb; }
    public PageInfo pageInfo() { return state.pageInfo; }
    public String url() { return state.pageInfo.url; }

    public int errorMessage() { return state.errorMessage; }

    /**
     * Every screen change goes through here so the saved state and the LiveData agree.
     */
    private void setScreen(ViewerPageState.Screen screen) {
        state.screen = screen;
        _screen.setValue(screen);
    }

    private void setScreenLoading() {
        setScreen(ViewerPageState.Screen.Loading);
    }

    /**
     * Cancels an in-flight cache load and clears the handle, so showing text later starts a fresh
     * load.
     */
    private void setScreenWeb() {

        if (mGetCacheSubscription != null) {
            mGetCacheSubscription.cancel();
            mGetCacheSubscription = null;
        }

        setScreen(ViewerPageState.Screen.Web);
    }

    /**
     * Publishes the cache before the screen, so observers reacting to Cache already see the new
     * content.
     */
    private void setScreenCache(Cache cache) {
        _cache.setValue(cache);
        setScreen(ViewerPageState.Screen.Cache);
    }

    /**
     * Switches to Cache but keeps whatever cache was last published.
     */
    private void setScreenCache() {
        setScreen(ViewerPageState.Screen.Cache);
    }

    private void setScreenError(int errorMessage) {
        state.errorMessage = errorMessage;
        setScreen(ViewerPageState.Screen.Error);
    }

    public void onCreateWindowFailed() {
        setScreenError(R.string.web_view_not_found_message);
    }

    public void onRenderProcessGone() {
        setScreenError(R.string.web_view_render_process_gone_message);
    }

    /**
     * Web mode resets the retry count to 0 to trigger a WebView reload. Text mode reloads the
     * cache only when all three readiness keys are met.
     */
    public void onReload() {
        if (isViewingWeb())
            _requestWebViewReload.setValue(0);
        else if (condLoadCache.isReady())
            loadCache();
    }

    public void onScrollChanged(int scrollPosition, int scrollY) {

        // A position of exactly 100 is stored as 99; other values pass unchanged. postValue is
        // allowed from any thread.
        if (100 == scrollPosition)
            scrollPosition--;

        val pageInfo = this.state.pageInfo;
        pageInfo.scrollPosition = scrollPosition;
        pageInfo.scrollIndex = scrollY;
        _pageInfo.postValue(pageInfo);
    }

    public void onNotifyEpisodeTitle(String episodeTitle) {
        // Fills the title only when it is empty, but republishes page info either way.
        if (TextUtils.isEmpty(state.pageInfo.title))
            this.state.pageInfo.title = episodeTitle;
        _pageInfo.postValue(this.state.pageInfo);
    }


    public boolean handleReceiveError(int errorCode, Uri uri) {
        // Errors for other URLs (subresources) return true and are otherwise ignored; only the
        // page's own URL is handled below.
        if (!url().equals(uri.toString())) return true;

        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            requestReloadOnConnect(this::onReload);
        }

        // Raises the retry count, capped at 3: none→1, 1→2, 2→3, 3 stays 3. Because setIfChanged
        // is used, the capped value does not republish.
        if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            int _reloadCount = 0;
            Integer reloadCount = _requestWebViewReload.getValue();
            if (reloadCount != null)
                _reloadCount = reloadCount;

            CommonUtil.setIfChanged(_requestWebViewReload, Math.min(_reloadCount + 1, 3));
        }

        return false;
    }

    /**
     * Same-novel links either emit a move to that episode number or, when returning from age
     * authentication for this page, return false. Other http(s) links to the age-auth path also
     * return false. Every other path returns true, handing allowed links to an external intent or
     * the import viewer.
     */
    public boolean handleUri(String currentUrl, Uri uri) {

        val urlString = uri.toString();
        val scheme = uri.getScheme();

        if ("https".equals(scheme) || "http".equals(scheme)) {
            val novel = NarouApiManager.getNovelBeanFromUrl(urlString);
            if (novel != null && state.pageInfo.ncode.equals(novel.getNcode())) {
                if (isBackFromAgeAuth(currentUrl, novel.getNumber())) return false;
                Event.set(_moveNumberEvent, novel.getNumber());
                return true;
            } else {
                if (isToGoAgeAuth(uri)) return false;
            }
        }

        if (locationManager.allowMoveSite(currentUrl, uri, false)) {

            Intent intent = CommonUtil.createIntentFromUri(uri);
            if (null != intent) {
                Event.set(_throwIntentEvent, intent);
            } else {
                Event.set(_showImportViewerEvent, urlString);
            }
        }
        return true;
    }

    /**
     * 戻ってきたアドレスが 年齢認証ページからかどうかを判定します
     * @param url 戻った先のURL
     * @return 年齢認証ページからの場合は true そうでなければ false
     */
    private boolean isBackFromAgeAuth(String url, final int number) {
        // True only when the current URL's path is under /redirect/ageauth/ and the target number
        // is this page's number.
        if (url == null) return false;

        val path = Uri.parse(url).getPath();
        if (path == null) return false;

        if (!path.startsWith("/redirect/ageauth/")) return false;

        return number == state.number();
    }

    /**
     * 移動先が 年齢認証ページかどうかを判定します
     * @param toUri 移動先
     * @return 移動先が 年齢認証ページ の場合は true そうでなければ false
     */
    private boolean isToGoAgeAuth(Uri toUri) {
        if (toUri == null) return false;

        val path = toUri.getPath();
        if (path == null) return false;

        return path.startsWith("/redirect/ageauth/");
    }

    @Override
    public void createWindow(String url) {

    }

    @Override
    public void showConfirmMoveSiteDialog(String url, boolean pass) {
        Event.set(_showConfirmMoveSiteDialogEvent, new Pair<>(url, pass));
    }

    @Override
    public void throwIntent(Intent intent) {
        Event.set(_throwIntentEvent, intent);
    }

    @Override
    public void loadUrl(String url) {
        Event.set(_showImportViewerEvent, url);
    }

    public void onConfirmMoveSiteDialogPositiveClick(String url, boolean pass, ConfirmMoveSiteDialog.ApplyOption ao) {
        locationManager.onConfirmMoveSiteDialogPositiveClick(url, pass, ao);
    }

    public void onConfirmMoveSiteDialogNegativeClick(String url, ConfirmMoveSiteDialog.ApplyOption ao) {
        locationManager.onConfirmMoveSiteDialogNegativeClick(url, ao);
    }

    public void onShowErrorDetailClick() {
        val mCacheErrorState = this.mCacheErrorState;
        // Does nothing until a cache load has failed.
        if (mCacheErrorState == null) return;
        Event.set(_showErrorDetailEvent, mCacheErrorState);
    }

    public void onFindAllAsync(String match) {
        val pageInfo = this.state.pageInfo;
        // Creates MatchStatus only on the first search; later searches keep the existing one and
        // its match text.
        if (pageInfo.matchStatus == null)
            pageInfo.matchStatus = new MatchStatus(match);
    }

    public void onFindResultReceived(int pos, int count) {
        val pageInfo = this.state.pageInfo;
        val matchStatus = pageInfo.matchStatus;
        // Results arriving with no active search are dropped.
        if (matchStatus == null) return;

        matchStatus.position = pos;
        matchStatus.count = count;
        matchStatus.hasMatch = true;

        _pageInfo.setValue(pageInfo);
    }

    public boolean onClearMatches() {
        val pageInfo = this.state.pageInfo;
        val matchStatus = pageInfo.matchStatus;
        // Returns false when no search exists. Otherwise it resets the counts but keeps the
        // MatchStatus object, which only onCleared discards.
        if (matchStatus == null) return false;

        matchStatus.position = 0;
        matchStatus.count = 0;
        matchStatus.hasMatch = false;

        _pageInfo.setValue(pageInfo);

        return true;
    }

    /**
     * Returns a two-element array: the URL unchanged, and the physical cache image path when the
     * URL maps into this page's cache, else null.
     */
    public String[] updatePath(String url) {
        val result = new String[] { url, null };
        try (CacheFile cacheFile = CacheFile.obtain()) {
            if (CacheManager.convertUrlToCache(cacheFile, url, state.pageInfo.ncode, state.pageInfo.number)) {
                result[1] = cacheFile.getPhysicalImage();
            }
        }
        return result;
    }

    public <T> T processBitmapStream(String url, boolean once, @NonNull VerticalTextLayout.BitmapStreamProcessor<T> processor) {

        // Archive mode first tries the archived file; a read failure falls through. Without once,
        // it stops here and returns null rather than going to the network.
        if (state.useArchive) {
            val imageFile = getArchivedImageFile(url);

            if (imageFile != null) {
                try (InputStream input = new FileInputStream(imageFile)) {
                    return processor.process(input);
                } catch (IOException ignored) {}
            }

            if (!once) return null;
        }

        // The network is always hit when images show by default or once is set; otherwise only the
        // HTTP cache is used. Example: setting off and once false gives OnlyIfCached.
        val wrappedProcessor = new StreamProcessorWrapper<>(processor);
        if (loadBitmapFromWeb(url,
                (gs.getViewerShowImageDefault() || once) ? HttpGet.CacheStrategy.None : HttpGet.CacheStrategy.OnlyIfCached,
                wrappedProcessor))
            return wrappedProcessor.getContent();
        else
            return null;
    }

    @Nullable
    private File getArchivedImageFile(String url) {
        try (CacheFile cacheFile = CacheFile.obtain()) {
            if (CacheManager.convertUrlToCache(cacheFile, url, state.pageInfo.ncode, state.pageInfo.number)) {
                return cacheFile.getFileExists();
            }
            return null;
        }
    }

    /**
     * True only when the request completed without exception. An interrupt cancels the request and
     * also yields false.
     */
    private boolean loadBitmapFromWeb(String url, HttpGet.CacheStrategy cacheStrategy, HttpGet.StreamProcessor processor) {
        boolean result = false;
        HttpGet get = new HttpGet(okHttpClientForImage, true);
        try {
            get.get(url, processor, cacheStrategy);
            result = true;
        } catch (IOException ignored) {
        } catch (InterruptedException ex) {
            get.cancel();
        }

        return result;
    }

    /**
     * URLs that map into the cache get a cache URI, flagged only in archive mode when the file
     * exists; other URLs are parsed as given.
     */
    public Uri toUri(String url) {
        try (CacheFile cacheFile = CacheFile.obtain()) {
            if (CacheManager.convertUrlToCache(cacheFile, url, state.pageInfo.ncode, state.pageInfo.number)) {
                return cacheFile.toUri(state.useArchive && cacheFile.exists());
            }
            return Uri.parse(url);
        }
    }

    /**
     * エラーメッセージを表示します。
     * @param errorState エラーメッセージを持つキャッシュデータ
     */
    private void innerShowErrorMessage(CacheState errorState) {
        mCacheErrorState = errorState;
        // Chooses the message from the mode and whether cached data exists: not archive → generic
        // fetch failure; archive with data → load failure; archive without data → not downloaded.
        if (!state.useArchive)
            setScreenError(R.string.get_data_failed);
        else if (errorState.exists)
            setScreenError(R.string.viewer_load_cache_failed);
        else
            setScreenError(R.string.viewer_download_cache_not_exists);

        // インターネットアクセスエラーの場合
        // ネットワークの状態が変化し次第リロードするように設定
        if ('9' == errorState.errorStatus)
            requestReloadOnConnect(this::onReload);
    }

    /**
     * Queues the reload and, if already connected, tries to run it now. It runs only if the
     * current connectivity version has not already been consumed.
     */
    private void requestReloadOnConnect(@NonNull Runnable reload) {
        synchronized (reservedReloadOnConnect) {
            reservedReloadOnConnect.add(reload);
        }
        if (isNetworkConnected)
            reloadOnConnectIfNeed();
    }

    private void reloadOnConnectIfNeed() {
        synchronized (reservedReloadOnConnect) {
            // Runs every queued reload at most once per connectivity version, then empties the
            // queue under the same lock.
            if (lastConnectivityVersion == connectivityVersion) return;
            lastConnectivityVersion = connectivityVersion;
            for (val rule : reservedReloadOnConnect)
                rule.run();
            reservedReloadOnConnect.clear();
        }
    }

    private void loadCache() {
        // Shows Loading even when the novel is unknown, so the page stays on Loading until
        // onNovelUpdated supplies one.
        setScreenLoading();

        val novel = this.novel;
        if (novel == null) {
            return;
        }

        // A load still running is left alone rather than restarted.
        if (mGetCacheSubscription != null && mGetCacheSubscription.isRunning()) return;

        mCacheErrorState = null;

        val sessionTime = gs.sessionCreatedAt();
        mGetCacheSubscription = GetCacheUseCase.with(
                    sessionTime,
                    novel,
                    state.pageInfo.number,
                    state.useArchive,
                    okHttpClientForImage,
                    novelCacheRepo
                ).on(this)
                .activateOnStart(true)
                .then(keep -> {
                    val cache = keep.cache;
                    // Only a formatted cache is shown. A null or unformatted one leads to the
                    // error screen, with the result itself passed as the error state.
                    boolean show = null != cache && cache.isFormatted();

                    if (cache != null) {
                        state.pageInfo.title = cache.subtitle();
                        state.pageInfo.chapterTitle = cache.chapter();
                        _pageInfo.setValue(state.pageInfo);
                    }

                    if (mIsUserAction) {
                        mIsUserAction = false;
                        if (show) {
                            setScreenCache(cache);
                        } else {
                            innerShowErrorMessage(keep);
                        }
                    } else if (show) {
                        setScreenCache(cache);
                    } else {
                        innerShowErrorMessage(keep);
                    }
                })
                .once();
    }

    /**
     * A null novel withdraws the novel key, so condLoadCache cannot run.
     */
    public void onNovelUpdated(ListBean novel) {
        this.novel = novel;
        if (novel == null)
            condLoadCache.setNotReady(KEY_COND_LOAD_CACHE_NOVEL_LOADED);
        else
            condLoadCache.setReady(KEY_COND_LOAD_CACHE_NOVEL_LOADED, true);
    }

    public void onCurrentNumberChanged(int currentNumber) {
        // Equal numbers are ignored, so active state is only recomputed on a real change.
        if (state.currentNumber == currentNumber) return;
        state.currentNumber = currentNumber;
        updateActiveState();
    }

    /**
     * The page is active when the pager's current number equals this page's number. The readiness
     * key is updated only when that flag actually changes.
     */
    private void updateActiveState() {
        boolean isActive = state.currentNumber == state.pageInfo.number;
        if (CommonUtil.setIfChanged(_isActive, isActive)) {
            condLoadCache.setReady(KEY_COND_LOAD_CACHE_IS_ACTIVE, isActive, true);
        }
    }

    public void onIsViewingWebChanged(boolean isViewingWeb) {
        // Records the mode and refreshes the active state first, then switches the screen. The
        // text key is set last, after the Web switch has cancelled any pending load.
        this.state.isViewingWeb = isViewingWeb;
        updateActiveState();

        if (isViewingWeb)
            setScreenWeb();
        else
            setScreenCache();

        condLoadCache.setReady(KEY_COND_LOAD_CACHE_IS_SHOW_TEXT, !isViewingWeb, true);
    }

    public void onUseRubyChange() {
        // Reloads only when a cache load has been started before.
        if (mGetCacheSubscription != null) loadCache();
    }

    /** ダウンロードしたストリームを BitmapStreamProcessor で処理し、その結果を保持します */
    private static class StreamProcessorWrapper<T> implements HttpGet.StreamProcessor {
        T content;
        private final VerticalTextLayout.BitmapStreamProcessor<T> processor;
        public StreamProcessorWrapper(@NonNull VerticalTextLayout.BitmapStreamProcessor<T> processor) {
            this.processor = processor;
        }

        @Override
        public long process(InputStream input) {
            content = processor.process(input);
            return 0;
        }

        public T getContent() { return content; }
    }
}
