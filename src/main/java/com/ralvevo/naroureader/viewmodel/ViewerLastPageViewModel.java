/*
 * Backs the screen shown after the last page of a novel in the viewer: it holds the current novel,
 * exposes LiveData for button state, and turns button clicks into one-shot Event values for
 * opening URLs, showing points, opening impressions and showing messages. The novel arrives only
 * through onNovelUpdated, and until then every click handler returns early. An update check is
 * enqueued on UpdateNovelService at high priority. While offline, the check is instead reserved in
 * a set and run when the observed network state next reports a connection. isChecking blocks
 * repeat checks until the next onNovelUpdated call clears it.
 */
package com.ralvevo.naroureader.viewmodel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.NarouReaderApp;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.entities.PageInfo;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelShioriUseCase;
import com.ralvevo.naroureader.enums.AutoShioriType;
import com.ralvevo.naroureader.services.ServiceItem;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.NarouApiManager;

import java.util.HashSet;

public class ViewerLastPageViewModel extends BaseViewModel {
    /**
     * Each instance gets its ViewerPageState through ensureStates on the saved-state handle, and
     * also receives the app settings and the app's network-state LiveData.
     */
    public static BaseViewModel.Factory<ViewerLastPageViewModel> FACTORY =
            BaseViewModel.Factory.newInstance(ViewerLastPageViewModel.class,
                    (app, handle) -> new ViewerLastPageViewModel(handle,
                                                                 BaseViewModel.ensureStates(handle, ViewerPageState::new),
                                                                 GS.gs(app),
                                                                 app.networkState()));
    /**
     * Copied from the state at construction. When true, the constructor returns before observing
     * the network or seeding any LiveData, so those values stay unset.
     */
    public final boolean isInvalid;
    private final ViewerPageState state;
    private final GS gs;
    private boolean isNetworkConnected;
    private boolean isChecking;
    private ListBean novel;
    private final MutableLiveData<Event<String>> _requestOpenUrlEvent = new MutableLiveData<>();
    public final LiveData<Event<String>> requestOpenUrlEvent = _requestOpenUrlEvent;
    private final MutableLiveData<Event<String>> _requestShowPointEvent = new MutableLiveData<>();
    public final LiveData<Event<String>> requestShowPointEvent = _requestShowPointEvent;
    private final MutableLiveData<Event<ListBean>> _requestOpenImpressionEvent = new MutableLiveData<>();
    public final LiveData<Event<ListBean>> requestOpenImpressionEvent = _requestOpenImpressionEvent;
    private final MutableLiveData<Event<Boolean>> _requestShowNoNetworkConnectionMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> requestShowNoNetworkConnectionMessageEvent = _requestShowNoNetworkConnectionMessageEvent;
    private final MutableLiveData<Event<Boolean>> _requestShowGetDataFailedMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> requestShowGetDataFailedMessageEvent = _requestShowGetDataFailedMessageEvent;
    private final MutableLiveData<Event<Boolean>> _requestShowSetReadEndMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> requestShowSetReadEndMessageEvent = _requestShowSetReadEndMessageEvent;
    private final MutableLiveData<Boolean> _shioriButtonShown = new MutableLiveData<>();
    public final LiveData<Boolean> shioriButtonShown = _shioriButtonShown;
    private final MutableLiveData<Boolean> _shioriButtonEnabled = new MutableLiveData<>();
    public final LiveData<Boolean> shioriButtonEnabled = _shioriButtonEnabled;
    private final MutableLiveData<Boolean> _isUpdating = new MutableLiveData<>();
    public final LiveData<Boolean> isUpdating = _isUpdating;
    private final MutableLiveData<Boolean> _loadingLastPage = new MutableLiveData<>();
    public final LiveData<Boolean> loadingLastPage = _loadingLastPage;
    private final MutableLiveData<PageInfo> _pageInfo = new MutableLiveData<>();
    public final LiveData<PageInfo> pageInfo = _pageInfo;

    /**
     * Actions deferred until the network reconnects. The adder and the runner both synchronize on
     * this set.
     */
    private final HashSet<Runnable> reservedReloadOnConnect = new HashSet<>();

    public ViewerLastPageViewModel(@NonNull SavedStateHandle handle,
                                   @NonNull ViewerPageState state,
                                   @NonNull GS gs,
                                   @NonNull LiveData networkState) {
        super(handle);
        this.state = state;
        this.gs = gs;

        isInvalid = state.isInvalid;
        if (isInvalid) return;

        // The observer is bound to this view model as lifecycle owner. Every report of a
        // connection drains the reserved actions, not only the first one.
        networkState.observe(this, (connected) -> {
            // The LiveData is raw-typed, so this cast relies on it carrying Boolean values.
            this.isNetworkConnected = (boolean) connected;

            if (isNetworkConnected) {
                reloadOnConnectIfNeed();
            }
        });

        // novel is still null at this point, so this publishes false and the shiori button starts
        // hidden until data arrives.
        updateShioriButtonVisibility(novel);
        _isUpdating.setValue(false);
        _loadingLastPage.setValue(false);
    }

    /**
     * Called with the loaded or updated novel. A null argument keeps the previous title but still
     * republishes pageInfo, re-enables the shiori button and ends any running check, so a later
     * click can enqueue a new one.
     */
    public void onNovelUpdated(@Nullable ListBean updated) {
        isChecking = false;
        novel    = updated;
        if (novel != null) {
            state.pageInfo.title  = novel.getTitle();
        }
        _pageInfo.setValue(state.pageInfo);

        updateShioriButtonVisibility(novel);
        CommonUtil.setIfChanged(_shioriButtonEnabled, true);
        CommonUtil.setIfChanged(_isUpdating, false);
    }

    public int adType() {
        return gs.getAdType();
    }

    /**
     * Shows the button only when an unread chapter exists and the viewer's auto shiori type is
     * Manual. For example, with allNo 10, nextNo 10 gives 10 < 11 and the button is shown, while
     * nextNo 11 gives 11 < 11 and it is hidden. The setting is read through static GS.gs(), not
     * the injected gs.
     */
    private void updateShioriButtonVisibility(ListBean novel) {
        boolean shiori = false;
        if (novel != null) {
            int next = novel.getNextNo();
            int max  = novel.getAllNo();
            final boolean hasUnread = (next < (max + 1));
            final boolean isManual = (AutoShioriType.Manual == GS.gs().getViewerAutoShioriType());
            shiori = hasUnread && isManual;
        }

        CommonUtil.setIfChanged(_shioriButtonShown, shiori);
    }

    public void onButtonInfoClick() {
        if (novel == null) return;
        requestOpenUrl(novel.getInfoUrl());
    }

    public void onButtonWriterPageClick() {
        if (novel == null) return;
        requestOpenUrl(novel.getUserPageUrl());
    }

    public void onButtonImpressionsClick() {
        if (novel == null) return;
        final ListBean arg = novel;
        Event.set(_requestOpenImpressionEvent, arg);
    }

    public void onButtonReviewClick() {
        if (novel == null) return;
        requestOpenUrl(novel.getReviewUrl());
    }

    public void onButtonPointClick() {
        if (novel == null) return;
        // Short works use the novel URL. Serial works use the chapter one before the page number,
        // so a pageInfo.number of 11 passes 10 to getChapterUrl.
        if (novel.isShort()) {
            showPoint(novel.getUrl());
        } else {
            showPoint(NarouApiManager.getChapterUrl(novel, state.pageInfo.number - 1));
        }
    }
    private void showPoint(String url) {
        Event.set(_requestShowPointEvent, url);
    }

    /**
     * Marks the whole novel as read: nowNo jumps to allNo with scroll position 100 and index 0,
     * and the novel is handed to UpdateNovelShioriUseCase. The button is hidden directly, without
     * running updateShioriButtonVisibility. A scroll position of 100 is later reset to 0 by
     * ViewerPageState when that chapter is reopened.
     */
    public void onButtonSetReadEndClick() {
        if (novel == null) return;
        _shioriButtonShown.setValue(false);
        novel.setNowNo(novel.getAllNo());
        novel.setScrollPosition(100);
        novel.setScrollIndex(0);
        UpdateNovelShioriUseCase.with(novel).once();
        Event.set(_requestShowSetReadEndMessageEvent, true);
    }

    /**
     * The shiori button is disabled immediately and is re-enabled only by onNovelUpdated. When
     * offline, the user gets a message and checkUpdate is reserved to run on reconnect.
     */
    public void onButtonCheckUpdateClick() {
        if (novel == null) return;
        _shioriButtonEnabled.setValue(false);
        if (!isNetworkConnected) {
            Event.set(_requestShowNoNetworkConnectionMessageEvent, true);

            synchronized (reservedReloadOnConnect) {
                reservedReloadOnConnect.add(this::checkUpdate);
            }

            return;
        }

        checkUpdate();
    }

    /**
     * Rechecks novel and isChecking because it may run later from the reserved set, after other
     * calls have happened.
     */
    private void checkUpdate() {
        if (novel == null) return;
        if (isChecking) {
            return;
        }

        // isChecking stays true until onNovelUpdated runs, so further clicks do nothing while a
        // check is queued.
        _isUpdating.setValue(true);
        isChecking = true;
        final ServiceItem item = new ServiceItem(novel.getApiType(), novel.getNcode(), ServiceItem.WorkMode.FullCheck);
        item.setCost(2); // 更新チェックは優先で 2
        item.setHighPriority(true, null);
        UpdateNovelService.enqueue(item);
    }

    /**
     * Runs every reserved action while holding the lock, then clears the set, so each reservation
     * runs once per reconnection.
     */
    private void reloadOnConnectIfNeed() {
        synchronized (reservedReloadOnConnect) {
            for (Runnable command : reservedReloadOnConnect) {
                command.run();
            }
            reservedReloadOnConnect.clear();
        }
    }

    private void requestOpenUrl(String url) {
        Event.set(_requestOpenUrlEvent, url);
    }
}
