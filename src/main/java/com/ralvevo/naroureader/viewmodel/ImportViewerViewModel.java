/*
 * Backs an in-app browser screen by turning WebView callbacks into Event values on LiveData that
 * the screen observes. Its restorable fields live in an ImportViewerState taken from the
 * SavedStateHandle. Navigation from the page first goes through BrowserMoveLocationManager, which
 * calls back into this class's View methods to ask for a confirm dialog, an intent, a URL load or
 * a new window. When openWithReader is set, a URL that NarouApiManager maps to a novel is looked
 * up with GetNovelUseCase: if it is found it opens in the viewer, otherwise it stays in the
 * browser. A search query taken from an r parameter is kept in state and passed on to the viewer.
 */
package com.ralvevo.naroureader.viewmodel;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.NarouReaderApp;
import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.dialogs.ConfirmMoveSiteDialog;
import com.ralvevo.naroureader.domain.repositories.BookmarkRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.GetNovelUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.BrowserMoveLocationManager;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.NarouApiManager;

public class ImportViewerViewModel extends BaseViewModel implements BrowserMoveLocationManager.View {
    private static final String TAG = "ImportViewerViewModel";

    public static BaseViewModel.Factory<ImportViewerViewModel> FACTORY =
            BaseViewModel.Factory.newInstance(ImportViewerViewModel.class,
                    (appObj, handleObj) -> createViewModel(
                            (NarouReaderApp) appObj, (SavedStateHandle) handleObj));
    /**
     * Wires the bookmark repository, the GS settings for the app and the state obtained from the
     * handle through ensureStates, with ImportViewerState::new as its constructor.
     */
    private static ImportViewerViewModel createViewModel(NarouReaderApp app, SavedStateHandle handle) {
        return new ImportViewerViewModel(handle,
                RepositoryModule.provideBookmark(),
                BaseViewModel.ensureStates(handle, ImportViewerState::new),
                GS.gs(app));
    }

    private final GS gs;
    private final BookmarkRepository bookmarkRepo;
    private final ImportViewerState state;
    private final BrowserMoveLocationManager locationManager;

    /**
     * Each private MutableLiveData below is paired with a public field that the screen observes;
     * the one-off commands are wrapped in Event and posted through Event.set.
     */
    private final MutableLiveData<Event<String>> _createWindowEvent = new MutableLiveData<>();
    public final LiveData<Event<String>> createWindowEvent = _createWindowEvent;

    private final MutableLiveData<Event<Pair<String, Boolean>>> _showConfirmMoveSiteDialogEvent = new MutableLiveData<>();
    public final LiveData<Event<Pair<String, Boolean>>> showConfirmMoveSiteDialogEvent =
            _showConfirmMoveSiteDialogEvent;

    private final MutableLiveData<Event<Intent>> _throwIntentEvent = new MutableLiveData<>();
    public final LiveData<Event<Intent>> throwIntentEvent = _throwIntentEvent;

    private final MutableLiveData<Event<String>> _loadUrlEvent = new MutableLiveData<>();
    public final LiveData<Event<String>> loadUrlEvent = _loadUrlEvent;

    private final MutableLiveData<Event<Boolean>> _showCreateWebViewFailedMessageEvent
            = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showCreateWebViewFailedMessageEvent =
            _showCreateWebViewFailedMessageEvent;

    private final MutableLiveData<Event<Boolean>> _showWebViewRenderProcessGoneMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showWebViewRenderProcessGoneMessageEvent = _showWebViewRenderProcessGoneMessageEvent;

    private final MutableLiveData<Event<ViewerActivityState>> _openViewerEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<ViewerActivityState>> openViewerEvent = _openViewerEvent;

    private final MutableLiveData<Event<String>> _openImportViewEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<String>> openImportViewEvent = _openImportViewEvent;

    private final MutableLiveData<Boolean> _actionSearchStarted = new MutableLiveData<>();
    public final LiveData<Boolean> actionSearchStarted = _actionSearchStarted;

    private final MutableLiveData<Boolean> _isScalable = new MutableLiveData<>();
    public final LiveData<Boolean> isScalable = _isScalable;

    private final MutableLiveData<Boolean> _isForceDarkModeEnabled = new MutableLiveData<>();
    public LiveData<Boolean> isForceDarkModeEnabled = _isForceDarkModeEnabled;

    public ImportViewerViewModel(SavedStateHandle handle, BookmarkRepository bookmarkRepo, ImportViewerState state, GS gs) {
        super(handle);
        this.bookmarkRepo = bookmarkRepo;
        this.state = state;
        this.gs = gs;

        locationManager = new BrowserMoveLocationManager(this);

        // isInitialized is kept in the saved state, so the first window for state.url is requested
        // once and not again when the view model is rebuilt from the same handle.
        if (!state.isInitialized) {
            state.isInitialized = true;
            createWindow(state.url);
        }

        // Copies the restored flags into LiveData so observers see them at once; force dark mode
        // comes from the settings, not from saved state.
        _isScalable.setValue(state.isScalable);
        _actionSearchStarted.setValue(state.isActionSearchStarted);
        _isForceDarkModeEnabled.setValue(gs.isBrowserForceDarkModeEnabled());
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        super.onStart(owner);
        // The setting can change while the screen is stopped, so it is read again on every start
        // and pushed only through setIfChanged.
        CommonUtil.setIfChanged(_isForceDarkModeEnabled, gs.isBrowserForceDarkModeEnabled());
    }

    public boolean isInvalid() {
        return state.isInvalid;
    }

    public boolean isImport() {
        return state.isImport;
    }

    public void onBookmarkEditDialogPositiveClose(final BookmarkBean bookmark) {
        // The insert is launched through Async and run once; nothing here waits on it or reports
        // its result.
        Async.launch(() -> bookmarkRepo.insert(bookmark))
                .once();
    }

    /**
     * Drops empty URLs, stops when the location manager refuses the move, and sends non-http URIs
     * out as intents. With openWithReader set, it checks novel URLs before falling back to
     * createWindow.
     */
    public void onCreateWindow(String senderUrl, String url) {
        if (TextUtils.isEmpty(url))
            return;

        if (!locationManager.allowMoveSite(senderUrl, url, true))
            return;

        Uri uri = Uri.parse(url);

        if (!CommonUtil.isHttpScheme(uri)) {
            // Non-http URIs never reach createWindow; if no intent can be built, handleIntent
            // posts nothing and the request ends here.
            handleIntent(uri);
            return;
        }

        if (state.openWithReader) {
            NovelBean novelBean = NarouApiManager.getNovelBeanFromUrl(url);
            if (novelBean != null) {
                String ncode = novelBean.getNcode();
                // If the lookup finds the novel, the viewer opens at the URL's episode number with
                // the saved query and archive flag; if info is null, the URL opens in a new window
                // instead.
                GetNovelUseCase.with(ncode).on(this)
                        .then(info -> {
                            if (info != null) {
                                Event.set(_openViewerEvent, new ViewerActivityState(
                                        ncode, novelBean.getNumber(), state.query, info.useArchive()));
                            } else {
                                createWindow(url);
                            }
                        }).once();

                // Returns before the lookup finishes; the callback alone chooses between the
                // viewer and the window.
                return;
            }
        }

        createWindow(url);
    }

    public void onCreateWindowFailed() {
        Event.set(_showCreateWebViewFailedMessageEvent, true);
    }

    public void onConfirmMoveSiteDialogPositiveClick(String url, boolean doLoad, ConfirmMoveSiteDialog.ApplyOption applyOption) {
        locationManager.onConfirmMoveSiteDialogPositiveClick(url, doLoad, applyOption);
    }

    public void onConfirmMoveSiteDialogNegativeClick(String url, ConfirmMoveSiteDialog.ApplyOption applyOption) {
        locationManager.onConfirmMoveSiteDialogNegativeClick(url, applyOption);
    }

    public void onRenderProcessGone() {
        Event.set(_showWebViewRenderProcessGoneMessageEvent, true);
    }

    /**
     * @return true if uri was processed
     */
    public boolean handleUri(String senderUrl, Uri uri) {
        // Uri.getQueryParameter throws on opaque URIs such as mailto:, so these are left to the
        // WebView before any parsing.
        if (uri.isOpaque())
            return false;

        // The first space-separated token of r becomes the query: for r = "abc  def", split(" +")
        // gives [abc, def] and the query is abc. A leading space makes q[0] empty, and an empty
        // query is stored.
        String r = uri.getQueryParameter("r");
        if (r != null && r.length() > 0) {
            String[] q = r.split(" +");
            if (q.length > 0)
                state.query = q[0];
        }

        // A refused move still returns true, so the WebView does not navigate.
        if (!locationManager.allowMoveSite(senderUrl, uri, false))
            return true;

        // A URI that maps to an intent is sent out and never loaded.
        if (handleIntent(uri))
            return true;

        String url = uri.toString();

        if (state.openWithReader) {
            NovelBean novelBean = NarouApiManager.getNovelBeanFromUrl(url);
            if (novelBean != null) {
                String ncode = novelBean.getNcode();

                // Reports the URI as handled right away. If the novel is not found, the URL is
                // loaded through loadUrlEvent rather than in a new window.
                GetNovelUseCase.with(ncode).on(this)
                        .then(info -> {
                            if (info != null) {
                                Event.set(_openViewerEvent, new ViewerActivityState(
                                        ncode, novelBean.getNumber(), state.query, info.useArchive()));
                            } else {
                                Event.set(_loadUrlEvent, url);
                            }
                        }).once();

                return true;
            }
        }

        // Ordinary pages, and novel URLs when openWithReader is off, are loaded by the WebView
        // itself.
        return false;
    }

    public void onActionImport(String url) {
        Event.set(_openImportViewEvent, url);
    }

    public void onActionSearch() {
        // Stored in state so the flag survives recreation, then pushed to observers.
        state.isActionSearchStarted = true;
        _actionSearchStarted.setValue(true);
    }

    /**
     * Returns true only when CommonUtil builds an intent for the URI and that intent has been
     * posted.
     */
    private boolean handleIntent(Uri uri) {
        Intent intent = CommonUtil.createIntentFromUri(uri);
        if (intent != null) {
            Event.set(_throwIntentEvent, intent);
            return true;
        }
        return false;
    }

    /**
     * The four overrides below are the callbacks from BrowserMoveLocationManager. Each only posts
     * the matching event; the dialog's answers return through the two onConfirmMoveSiteDialog
     * methods above.
     */
    @Override
    public void showConfirmMoveSiteDialog(String url, boolean isOuter) {
        Event.set(_showConfirmMoveSiteDialogEvent, new Pair(url, isOuter));
    }

    @Override
    public void throwIntent(Intent intent) {
        Event.set(_throwIntentEvent, intent);
    }

    @Override
    public void loadUrl(String url) {
        Event.set(_loadUrlEvent, url);
    }

    @Override
    public void createWindow(String url) {
        Event.set(_createWindowEvent, url);
    }
}
