/*
 * Backs a screen that shows one novel's index page in a WebView and keeps navigation inside that
 * novel. handleUri sorts each link: another index page of the same ncode becomes a page-move
 * request, age-auth redirects are left to the WebView, and an episode of the same novel opens the
 * viewer. Anything else goes through BrowserMoveLocationManager and leaves as an intent or the
 * import viewer. The ListBean given to onNovelUpdated drives the visited-link list and the
 * bookmark number. Together with a scroll request for the current page, it also arms a
 * ConditionalRunnable that posts the bookmark scroll. Title and URL are kept in a PageInfo that is
 * copied on every change.
 */
package com.ralvevo.naroureader.viewmodel;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.NarouReaderApp;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.dialogs.ConfirmMoveSiteDialog;
import com.ralvevo.naroureader.domain.entities.IndexPage;
import com.ralvevo.naroureader.domain.entities.PageInfo;
import com.ralvevo.naroureader.domain.usecases.UpdateTagsOfNovelsUseCase;
import com.ralvevo.naroureader.utils.BrowserMoveLocationManager;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.ConditionalRunnable;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.NarouApiManager;
import com.ralvevo.naroureader.utils.NetworkUtil;
import com.ralvevo.naroureader.utils.StringUtil;

public class IndexPageViewModel extends BaseViewModel implements BrowserMoveLocationManager.View {
    private static final String TAG = IndexPageViewModel.class.getSimpleName();

    public static BaseViewModel.Factory<IndexPageViewModel> FACTORY =
            BaseViewModel.Factory.newInstance(IndexPageViewModel.class,
                    (appObj, handleObj) -> createViewModel(
                            (NarouReaderApp) appObj, (SavedStateHandle) handleObj));
    /**
     * Builds the view model with the IndexPageState restored from the handle through ensureStates
     * and the app's network state.
     */
    private static IndexPageViewModel createViewModel(NarouReaderApp app, SavedStateHandle handle) {
        return new IndexPageViewModel(handle,
                BaseViewModel.ensureStates(handle, IndexPageState::new),
                NetworkUtil.networkState(app));
    }

    private final IndexPageState state;
    private final BrowserMoveLocationManager locationManager;
    /**
     * Current title and URL. Each change replaces it with a new copy, so the object already handed
     * to pageInfo observers is not changed afterwards.
     */
    private PageInfo info;

    private final MutableLiveData<Event<Pair<String, Boolean>>> _showConfirmMoveSiteDialogEvent = new MutableLiveData<>();
    public final LiveData<Event<Pair<String, Boolean>>> showConfirmMoveSiteDialogEvent =
            _showConfirmMoveSiteDialogEvent;

    private final MutableLiveData<Event<Boolean>> _showWebViewRenderProcessGoneMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showWebViewRenderProcessGoneMessageEvent = _showWebViewRenderProcessGoneMessageEvent;

    private final MutableLiveData<Event<ViewerActivityState>> _openViewerEvent = new MutableLiveData<>();
    public final LiveData<Event<ViewerActivityState>> openViewerEvent = _openViewerEvent;

    private final MutableLiveData<Event<String>> _showImportViewerEvent = new MutableLiveData<>();
    public final LiveData<Event<String>> showImportViewerEvent = _showImportViewerEvent;

    private final MutableLiveData<Event<Intent>> _throwIntentEvent = new MutableLiveData<>();
    public final LiveData<Event<Intent>> throwIntentEvent = _throwIntentEvent;

    private final MutableLiveData<Event<Boolean>> _showCreateWebViewFailedMessageEvent
            = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showCreateWebViewFailedMessageEvent =
            _showCreateWebViewFailedMessageEvent;

    private final MutableLiveData<Event<Integer>> _requestMovePageEvent = new MutableLiveData<>();
    public final LiveData<Event<Integer>> requestMovePageEvent = _requestMovePageEvent;

    private final MutableLiveData<Event<Integer>> _requestScrollToBookmarkEvent = new MutableLiveData<>();
    public final LiveData<Event<Integer>> requestScrollToBookmarkEvent = _requestScrollToBookmarkEvent;

    private final MutableLiveData<Event<Integer>> _notifyLastPage = new MutableLiveData<>();
    public final LiveData<Event<Integer>> notifyLastPage = _notifyLastPage;

    /**
     * The two keys that condRunToBookmark waits on: a loaded novel and a pending scroll request
     * for this page.
     */
    private final static int COND_RUN_KEY_NOVEL_LOADED = 1;
    private final static int COND_RUN_KEY_SCROLL_REQUESTED = 2;
    private final ConditionalRunnable condRunToBookmark;

    private final MutableLiveData<Boolean> _isActionMenuShown = new MutableLiveData<>(false);
    public final LiveData<Boolean> isActionMenuShown = _isActionMenuShown;

    private final MutableLiveData<String[]> _visitedHistory = new MutableLiveData<String[]>();
    public final LiveData<String[]> visitedHistory = _visitedHistory;

    private final MutableLiveData<IndexPage> _page = new MutableLiveData<>();
    public final LiveData<IndexPage> page = _page;

    private final MutableLiveData<PageInfo> _pageInfo = new MutableLiveData<>();
    public final LiveData<PageInfo> pageInfo = _pageInfo;

    private final MutableLiveData<Boolean> _isWebViewActive = new MutableLiveData<>();
    public final LiveData<Boolean> isWebViewActive = _isWebViewActive;

    private ListBean novel;

    /**
     * The last accepted scroll request; the stored version lets a repeat with the same version be
     * ignored.
     */
    private int requestedScrollNumber;
    private int requestedScrollVersion;

    public IndexPageViewModel(SavedStateHandle handle, IndexPageState pageState,
                              LiveData<Boolean> networkState) {
        super(handle);
        this.state = pageState;

        locationManager = new BrowserMoveLocationManager(this);

        // The page number comes from the restored page; a state with no page leaves PageInfo at
        // its default.
        info = new PageInfo();
        if (pageState.page != null)
            info.number = pageState.page.page;

        _page.setValue(pageState.page);

        // requestScrollToBookmark is bound to the two keys; each of them is set from a separate
        // call, onNovelUpdated and onRequestScrollToBookmark.
        condRunToBookmark = new ConditionalRunnable(this::requestScrollToBookmark,
                COND_RUN_KEY_NOVEL_LOADED, COND_RUN_KEY_SCROLL_REQUESTED);
    }

    public boolean isInvalid() {
        return state.isInvalid;
    }

    public IndexPage page() {
        return state.page;
    }

    /**
     * Unlike in the import viewer, every allowed new window leaves this screen through
     * openInOtherView.
     */
    public void onCreateWindow(String senderUrl, String url) {
        if (TextUtils.isEmpty(url))
            return;

        if (!locationManager.allowMoveSite(senderUrl, url, false))
            return;

        openInOtherView(Uri.parse(url));
    }

    public void onCreateWindowFailed() {
        Event.set(_showCreateWebViewFailedMessageEvent, true);
    }

    public void onConfirmMoveSiteDialogPositiveClick(String url, boolean isOuter, ConfirmMoveSiteDialog.ApplyOption applyOption) {
        locationManager.onConfirmMoveSiteDialogPositiveClick(url, isOuter, applyOption);
    }

    public void onConfirmMoveSiteDialogNegativeClick(String url, ConfirmMoveSiteDialog.ApplyOption applyOption) {
        locationManager.onConfirmMoveSiteDialogNegativeClick(url, applyOption);
    }

    public void onTagSelectDialogPositiveClosed(SelectTagState state) {
        // The parameter shadows the state field; only the dialog's ID lists are used.
        UpdateTagsOfNovelsUseCase.with(state.targetIDs, state.originalIDs, state.resultIDs).once();
    }

    public void onRenderProcessGone() {
        Event.set(_showWebViewRenderProcessGoneMessageEvent, true);
    }

    /**
     * @return true if uri was processed
     */
    public boolean handleUri(String senderUrl, Uri uri) {
        IndexPage page = NarouApiManager.getIndexPageFromUri(uri);
        // A link to another page of the same novel's index becomes a page-move request, and the
        // WebView does not load it.
        if (page != null && state.page.nCode.equals(page.nCode)) {
            if (isBackFromAgeAuth(senderUrl, page)) {
                // 年齢認証ページからの戻りはWebViewにそのまま処理させる
                return false;
            }

            Event.set(_requestMovePageEvent, page.page);
            return true;
        }

        // Links into the age-auth redirect path are loaded by the WebView itself.
        if (isToGoAgeAuth(uri)) {
            return false;
        }

        NovelBean novelBean = NarouApiManager.getNovelBeanFromUrl(uri.toString());
        // Only episodes of this novel open in the viewer; episodes of other novels fall through to
        // the location manager.
        if (novelBean != null && state.page.nCode.equals(novelBean.getNcode())) {
            openViewer(novelBean);
            return true;
        }

        // Returns true even when the move is refused, so the WebView never leaves the index on its
        // own.
        if (locationManager.allowMoveSite(senderUrl, uri, false)) {
            openInOtherView(uri);
        }
        return true;
    }

    /**
     * True only when the sender's path lies under /redirect/ageauth/ and the target equals the
     * page already in state. This is the case where the age check sends the user back to the page
     * being shown.
     */
    private boolean isBackFromAgeAuth(String senderUrl, IndexPage backPage) {
        if (senderUrl == null)
            return false;

        if (backPage == null)
            return false;

        String path = Uri.parse(senderUrl).getPath();
        if (path == null)
            return false;

        if (!path.startsWith("/redirect/ageauth/"))
            return false;

        return backPage.equals(state.page);
    }

    private boolean isToGoAgeAuth(Uri uri) {
        if (uri == null)
            return false;

        String path = uri.getPath();
        if (path == null)
            return false;

        return path.startsWith("/redirect/ageauth/");
    }

    @Override
    public void showConfirmMoveSiteDialog(String url, boolean isOuter) {
        Event.set(_showConfirmMoveSiteDialogEvent, new Pair(url, isOuter));
    }

    @Override
    public void throwIntent(Intent intent) {
        Event.set(_throwIntentEvent, intent);
    }

    /**
     * Both URL loads and new windows asked for by the location manager leave this screen, as an
     * intent or as the import viewer.
     */
    @Override
    public void loadUrl(String url) {
        openInOtherView(Uri.parse(url));
    }

    @Override
    public void createWindow(String url) {
        openInOtherView(Uri.parse(url));
    }

    private void openViewer(NovelBean novelBean) {
        // No search query exists on this screen, so null is passed.
        final ViewerActivityState extra = new ViewerActivityState(
                novelBean.getNcode(), novelBean.getNumber(),
                null, false /* この画面では情報がないのでfalse固定 */);

        Event.set(_openViewerEvent, extra);
    }

    private void openInOtherView(Uri uri) {
        // If CommonUtil can build an intent for the URI, it is used; otherwise the full URI string
        // opens in the import viewer.
        Intent intent = CommonUtil.createIntentFromUri(uri);
        if (intent != null)
            Event.set(_throwIntentEvent, intent);
        else
            Event.set(_showImportViewerEvent, uri.toString());
    }

    public void updateVisitedHistory(ListBean novel) {
        if (novel == null)
            return;

        // Each index page holds 100 episodes, so page 3 covers 201 to 300. With nextNo 250,
        // visited is 49 and marks 201 through 249. A nextNo of 150 gives 0, while 301 or 350 gives
        // the full 100.
        int nextNo = novel.getNextNo();
        int pageStartNo = (state.page.page - 1) * 100 + 1;
        int pageEndNo = pageStartNo + 100 - 1;
        int visited = nextNo <= pageEndNo
                ? (nextNo >= pageStartNo ? nextNo - pageStartNo : 0)
                : 100;

        String url = novel.getUrl();
        // Each entry is the novel URL followed by the episode number and a slash, for example url
        // + "201/". When visited is 0, an empty array is posted.
        String[] dummy = new String[visited];
        for (int i = 0; i < dummy.length; i++) {
            dummy[i] = url + (pageStartNo + i) + '/';
        }

        _visitedHistory.setValue(dummy);
    }

    public void onPageCommitVisible(String url) {
        // When the WebView commits another page of the same novel, the state follows it, so the
        // visited list and the scroll page check use the new page.
        IndexPage page = NarouApiManager.getIndexPageFromUri(Uri.parse(url));
        if (page != null && state.page.nCode.equals(page.nCode)) {
            state.page = page;
            updateVisitedHistory(novel);
        }
    }

    public void onNovelUpdated(ListBean novel) {
        // A null novel hides the action menu and clears the novel-loaded key. updateVisitedHistory
        // ignores null, so the last visited list stays in place.
        this.novel = novel;

        updateVisitedHistory(novel);

        _isActionMenuShown.setValue(novel != null);

        condRunToBookmark.setReady(COND_RUN_KEY_NOVEL_LOADED, novel != null, false);
    }

    public void currentUrl(String url) {
        // Copy, change and replace, as described for the info field.
        PageInfo newInfo = info.copy();
        newInfo.url = url;
        _pageInfo.setValue(newInfo);
        info = newInfo;
    }

    public void currentTitle(String title) {
        PageInfo newInfo = info.copy();
        newInfo.title = title;
        _pageInfo.setValue(newInfo);
        info = newInfo;
    }

    public int bookmarkNumber() {
        // 0 when no novel is known yet.
        return novel == null ? 0 : novel.getNextNo();
    }

    public void onRequestScrollToBookmark(int number, int version) {
        // Requests for another index page are dropped: number 250 maps to (249 / 100) + 1 = 3.
        // Number 0 maps to page 1 because integer division truncates toward zero.
        int page = (number - 1) / 100 + 1;
        if (state.page.page != page)
            return;

        // A request whose version was already taken does not re-arm the scroll.
        if (requestedScrollVersion == version)
            return;

        requestedScrollNumber = number;
        requestedScrollVersion = version;

        condRunToBookmark.setReady(COND_RUN_KEY_SCROLL_REQUESTED);
    }

    private void requestScrollToBookmark() {
        // Clears the request key before posting, so this request is not run again until a new
        // request sets the key.
        condRunToBookmark.setNotReady(COND_RUN_KEY_SCROLL_REQUESTED);
        Event.set(_requestScrollToBookmarkEvent, requestedScrollNumber);
    }

    public void onWebViewInitialized(String url) {
        // The active flag is set before the null check, so it is set even when url is null.
        _isWebViewActive.setValue(true);

        if (url == null)
            return;

        Uri uri = Uri.parse(url);
        String p = uri.getQueryParameter("p");
        // A digits-only p parameter is reported as the last page; for example, ?p=5 posts 5. A
        // missing or non-numeric p posts nothing.
        if (StringUtil.isDigitOnly(p)) {
            Event.set(_notifyLastPage, Integer.parseInt(p));
        }
    }
}
