/*
 * Drives the index screen for one novel, shown as a pager in which each page holds 100 episodes.
 * On construction it loads the novel by the ncode kept in the saved IndexPageState. From the
 * result it sets the progress view, empty message, buttons and menus, and on the first result it
 * restores the saved page. Pager swipes, move requests and the bookmark button all go through
 * setPage, which clamps the page to the count derived from allNo, records it in the state and sets
 * the title and host from cached PageInfo. Child pages report their info through notifyPageInfo
 * and the last page number through onNotifyLastPage, which can raise allNo; one-shot actions reach
 * the view as Event LiveData.
 */
package com.ralvevo.naroureader.viewmodel;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.util.Pair;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.NarouReaderApp;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.entities.PageInfo;
import com.ralvevo.naroureader.domain.usecases.GetNovelUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelKeywdUpdFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelStoryUpdFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateTagsOfNovelsUseCase;
import com.ralvevo.naroureader.enums.ProgressState;
import com.ralvevo.naroureader.services.ServiceItem;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.Event;

public class IndexPagerViewModel extends BaseViewModel {
    private static final String TAG = "IndexPagerViewModel";
    private final GS gs;
    /**
     * Builds the model from the saved-state handle, an IndexPageState ensured inside that handle,
     * and the app-wide GS settings.
     */
    public static Factory<IndexPagerViewModel> FACTORY = Factory.newInstance(
            IndexPagerViewModel.class,
            (app, savedState) -> new IndexPagerViewModel((SavedStateHandle) savedState,
                    (IndexPageState) ensureStates((SavedStateHandle) savedState, IndexPageState::new),
                    GS.gs((NarouReaderApp) app)));

    // 小説の更新メッセージ表示
    private final MutableLiveData<Event<Boolean>> _showStoryUpdatedMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showStoryUpdatedMessageEvent = _showStoryUpdatedMessageEvent;

    // キーワードの更新メッセージ表示
    private final MutableLiveData<Event<Boolean>> _showKeywordUpdatedMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showKeywordUpdatedMessageEvent = _showKeywordUpdatedMessageEvent;

    // 小説の詳細情報通知
    private final MutableLiveData<Event<ListBean>> _showNovelInfoEvent = new MutableLiveData<>();
    public final LiveData<Event<ListBean>> showNovelInfoEvent = _showNovelInfoEvent;

    // タグ設定
    private final MutableLiveData<Event<SelectTagState>> _showTagSelectDialogEvent = new MutableLiveData<>();
    public final LiveData<Event<SelectTagState>> showTagSelectDialogEvent = _showTagSelectDialogEvent;

    // 全文検索
    private final MutableLiveData<Event<ListBean>> _showFullTextSearchEvent = new MutableLiveData<>();
    public final LiveData<Event<ListBean>> showFullTextSearchEvent = _showFullTextSearchEvent;

    // 共有
    private final MutableLiveData<Event<ListBean>> _showShareChooserEvent = new MutableLiveData<>();
    public final LiveData<Event<ListBean>> showShareChooserEvent = _showShareChooserEvent;

    // Viewer起動通知
    public final MutableLiveData<Event<ViewerActivityState>> openViewerEvent = new MutableLiveData<>();
    /**
     * Refers to the same object as the public openViewerEvent, so values set from outside and from
     * openViewer share one stream.
     */
    private final MutableLiveData<Event<ViewerActivityState>> _openViewerEvent = openViewerEvent;

    // アーカイブ通知
    private final MutableLiveData<Event<Boolean>> _requestClearIndexPage = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> requestClearIndexPage = _requestClearIndexPage;

    // ダークモードの変更通知
    private final MutableLiveData<Boolean> _isForceDarkModeEnabled = new MutableLiveData<>();
    public final LiveData<Boolean> isForceDarkModeEnabled = _isForceDarkModeEnabled;

    // タイトルバー
    private final MutableLiveData<String> _title = new MutableLiveData<>(null);
    public final LiveData<String> title = _title;

    // 「最初から読む」表示
    private final MutableLiveData<Boolean> _isBtnReadFromTopShown = new MutableLiveData<>(false);
    public final LiveData<Boolean> isBtnReadFromTopShown = _isBtnReadFromTopShown;
    // 「しおりへ移動」「しおりから読む」表示
    private final MutableLiveData<Boolean> _isBtnReadFromBookmarkShown = new MutableLiveData<>(false);
    public final LiveData<Boolean> isBtnReadFromBookmarkShown = _isBtnReadFromBookmarkShown;
    // メッセージ
    private final MutableLiveData<Integer> _emptyMessageResId = new MutableLiveData(0);
    public final LiveData<Integer> emptyMessageResId = _emptyMessageResId;

    // ProgressBar表示
    private final MutableLiveData<ProgressState> _progressState = new MutableLiveData<>(ProgressState.Progress);
    public final LiveData<ProgressState> progressState = _progressState;

    // 上位メニュー表示
    private final MutableLiveData<Boolean> _isActionMenuShown = new MutableLiveData<>(false);
    public final LiveData<Boolean> isActionMenuShown = _isActionMenuShown;
    private final MutableLiveData<Boolean> _isActionImportShown = new MutableLiveData<>(false);
    public final LiveData<Boolean> isActionImportShown = _isActionImportShown;

    // 小説情報
    private final MutableLiveData<ListBean> _novel = new MutableLiveData<>();
    public final LiveData<ListBean> novel = _novel;
    // 現在ページ
    private final MutableLiveData<Integer> _pagePosition = new MutableLiveData<>();
    public final LiveData<Integer> pagePosition = _pagePosition;
    // ホスト名
    private final MutableLiveData<String> _host = new MutableLiveData<>();
    public final LiveData<String> host = _host;
    // 子画面スクロール要求
    private final MutableLiveData<Pair<Integer, Integer>> _childRequestScroll = new MutableLiveData<>();
    public final LiveData<Pair<Integer, Integer>> childRequestScroll = _childRequestScroll;

    // 状態
    private final IndexPageState state;

    // 何回子画面にスクロールを要求したかのカウンタ
    private int cntScroll;
    // 子画面のタイトル情報を保持
    private final SparseArray<PageInfo> pageInfoMap = new SparseArray<>();

    public IndexPagerViewModel(SavedStateHandle handle, IndexPageState state, GS gs){
        super(handle);
        this.state = state;
        this.gs = gs;
        _isForceDarkModeEnabled.setValue(gs.isBrowserForceDarkModeEnabled());
        // Cleared so that the first result of loadNovel restores state.page.page through setPage;
        // any later result leaves the current page alone.
        state.isInitialized = false;
        loadNovel();
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        super.onStart(owner);
        // Re-reads the setting on every start, so a change made while this screen was stopped is
        // applied; setIfChanged avoids re-emitting an equal value.
        CommonUtil.setIfChanged(_isForceDarkModeEnabled, gs.isBrowserForceDarkModeEnabled());
    }

    public boolean isInvalid(){
        return state.isInvalid;
    }

    public void onTagSelectDialogPositiveClosed(SelectTagState state){
        UpdateTagsOfNovelsUseCase.with(state.targetIDs, state.originalIDs, state.resultIDs).once();
    }
    public void onActionImport(){
        final ListBean novel = _novel.getValue();
        if(novel == null)
            return;
        // Keeps the import menu hidden on the next loadNovel result, because that menu needs both
        // a trial novel and isImporting false.
        state.isImporting = true;
        UpdateNovelService.importNovel(novel, "0");
    }

    public void onActionShowInfo(){
        final ListBean novel = _novel.getValue();
        if(novel == null)
            return;
        Event.set(_showNovelInfoEvent, novel);
    }

    public void onActionEditTag(){
        final ListBean novel = _novel.getValue();
        if(novel == null)
            return;

        // The tag dialog targets only this novel's id.
        final long[] ls = new long[]{novel.getId()};
        SelectTagState state = new SelectTagState(novel.getTitle(), novel.getNcode(), ls);
        Event.set(_showTagSelectDialogEvent, state);
    }
    public void onActionFullTextSearch(){
        final ListBean novel = _novel.getValue();
        if(novel == null)
            return;
        Event.set(_showFullTextSearchEvent, novel);
    }
    public void onActionShare(){
        final ListBean novel = _novel.getValue();
        if(novel == null)
            return;
        Event.set(_showShareChooserEvent, novel);
    }

    // 「最初から読む」
    public void onBtnReadFromTopClick(){
        final ListBean novel = _novel.getValue();
        if(novel == null) {
            return;
        }
        openViewer(novel.getNcode(), 1);
    }
    // 「しおりへ移動」
    public void onBtnToBookmarkClick(){
        final ListBean novel = _novel.getValue();
        if(novel == null) {
            return;
        }
        final Integer position = _pagePosition.getValue();
        // Nothing happens until the pager has reported a position.
        if(position == null) {
            return;
        }
        // The bookmark episode is nextNo capped at allNo: with nextNo 251 and allNo 250 it becomes
        // 250, which is page 3, and the child page is then asked to scroll to episode 250.
        final int no = Math.min(novel.getNextNo(), novel.getAllNo());
        setPage(numberToPage(no));
        _childRequestScroll.setValue(new Pair<>(no, ++cntScroll));
    }
    // 「しおりから読む」
    public void onBtnReadFromBookmarkClick(){
        final ListBean novel = _novel.getValue();
        if(novel == null) {
            return;
        }
        // Unlike the bookmark button, nextNo is passed to the viewer without the allNo cap.
        openViewer(novel.getNcode(), novel.getNextNo());
    }

    public void onShowInfoMessageClick(){
        onActionShowInfo();
    }
    /**
     * Clears the stored update flags for this ncode, and only those flags that are currently set.
     */
    public void onShowInfoMessageDismiss(){
        final ListBean novel = _novel.getValue();
        if(novel == null)
            return;
        if(novel.isStoryUpdated()){
            UpdateNovelStoryUpdFlgOffUseCase.with(novel.getNcode()).once();
        }
        if(novel.isKeywordUpdated()){
            UpdateNovelKeywdUpdFlgOffUseCase.with(novel.getNcode()).once();
        }
    }

    // 小説情報読み出し
    private void loadNovel(){
        _progressState.setValue(ProgressState.Progress);
        GetNovelUseCase.with(state.page.nCode)
            .on(this)
            .then(novel -> {
                int msgId = 0;
                boolean showEmpty = false;
                boolean showBookmark = false;
                boolean isShownMainMenu = false;
                boolean isShownImportMenu = false;
                ProgressState progressState;
                // No novel shows the not-found message; an archived novel requests a clear and
                // returns before any other LiveData or setNovel is touched; an excluded one shows
                // its title and the excluded message; otherwise the main list is shown, with the
                // bookmark button only when nowNo is not 0.
                if(novel == null){
                    progressState = ProgressState.Empty;
                    msgId = R.string.chapter_not_found_message;
                } else if (novel.useArchive()) {
                    Event.set(_requestClearIndexPage, true);
                    return;
                } else if (novel.isExecluded()) {
                    _title.setValue(novel.getTitle());
                    progressState = ProgressState.Empty;
                    msgId = R.string.chapter_empty_message_excluded;
                } else {
                    showBookmark = novel.getNowNo() != 0;
                    showEmpty = true;
                    progressState = ProgressState.Main;
                    isShownImportMenu = novel.isTrial() && !state.isImporting;
                    isShownMainMenu = true;
                }
                if(novel != null && novel.isStoryUpdated()){
                    Event.set(_showStoryUpdatedMessageEvent, true);
                }
                if(novel != null && novel.isKeywordUpdated()){
                    Event.set(_showKeywordUpdatedMessageEvent, true);
                }
                _isBtnReadFromTopShown.setValue(showEmpty);
                _isBtnReadFromBookmarkShown.setValue(showBookmark);
                _emptyMessageResId.setValue(msgId);
                _progressState.setValue(progressState);
                _isActionMenuShown.setValue(isShownMainMenu);
                _isActionImportShown.setValue(isShownImportMenu);

                // setNovel must come before setPage, because setPage reads _novel and returns
                // early when it is null; with a null novel, isInitialized is still set but no page
                // is applied.
                setNovel(novel);
                if(!state.isInitialized) {
                    // 初期化済みでないなら
                    state.isInitialized = true;
                    setPage(state.page.page);
                }
            }).subscribe();
    }

    private void openViewer(String ncode, int no){
        final ViewerActivityState target = new ViewerActivityState(ncode, no, null, false);
        Event.set(_openViewerEvent, target);
    }

    // ページ移動要求
    public void onRequestMovePage(int pos){
        setPage(pos);
    }
    // 最大ページ番号
    public void onNotifyLastPage(int lastPage){
        state.lastPage = lastPage;
        ListBean novel = _novel.getValue();
        if(novel == null)
            return;
        setNovel(novel);
    }

    private void setNovel(ListBean novel){
        // The guess is the first episode of the last page: with lastPage 3 it is 201. If the
        // stored allNo is lower, allNo is raised and a FullCheck update with cost 2 is queued.
        // While lastPage is 0 or 1 the guess is at most 1, so nothing changes.
        int guessAllNo = (state.lastPage - 1) * 100 + 1;
        if(novel != null && novel.getAllNo() < guessAllNo){
            // all_noと実際の最大値が一致しない場合がある
            // 実際に画面に表示が可能なことが確認できたのでDBの値を更新しておく
            novel.setAllNo(guessAllNo);
            ServiceItem item = new ServiceItem(novel.getApiType(), novel.getNcode(), ServiceItem.WorkMode.FullCheck);
            item.setCost(2L);
            UpdateNovelService.enqueue(item);
        }
        _novel.setValue(novel);
    }
    // ページ移動
    private void setPage(int page){
        final ListBean novel = _novel.getValue();
        if(novel == null)
            return;
        // Converts a one-based page into a zero-based pager position clamped to the page count:
        // with allNo 250 (3 pages), page 5 gives 2 and page 0 gives 0. state.page keeps the
        // unclamped page.
        final int position = Math.max(0, Math.min(page, numberToPage(novel.getAllNo())) - 1);
        if(state.page.page != page)
            state.page = state.page.newPage(page);
        CommonUtil.setIfChanged(_pagePosition, position);
        // The cache is one-based, hence position + 1.
        final PageInfo info = pageInfoMap.get(position + 1);
        if(info != null)
            updateTitleBar(info);
    }

    /**
     * Always caches the info, but updates the title bar only when it belongs to the page now
     * shown.
     */
    public void notifyPageInfo(PageInfo pageinfo){
        pageInfoMap.put(pageinfo.number, pageinfo);
        final Integer position = _pagePosition.getValue();
        if(position == null)
            return;
        if(position + 1 != pageinfo.number)
            return;
        updateTitleBar(pageinfo);
    }

    public void onPagerPositionChange(int pos){
        // Pager positions are zero-based and setPage takes a one-based page.
        setPage(pos + 1);
    }

    private void updateTitleBar(PageInfo pageinfo){
        if(pageinfo != null){
            _title.setValue(pageinfo.title);
            // The host shown comes from the page URL and is null when the URL is empty.
            String host = !TextUtils.isEmpty(pageinfo.url)
                    ? Uri.parse(pageinfo.url).getHost() : null;
            _host.setValue(host);
        } else {
            _title.setValue(null);
            _host.setValue(null);
        }
    }

    // 1ページあたり100話
    private int numberToPage(int number){
        // Integer division groups episodes by 100: 1 and 100 give page 1, 101 gives page 2, and 0
        // also gives page 1 because -1 / 100 truncates to 0.
        return (number - 1) / 100 + 1;
    }
}
