/*
 * Backs a novel's info screen, built around the writer's user ID. The constructor reads a ListBean
 * saved under KEY_LIST_BEAN, and each value later put in userIDLiveData passes through
 * setWriterState, which toggles the writer menu, sync icon and user page link and, for a non-empty
 * ID, loads the favorite and excluded records in the background. The *Enabled methods gate menu
 * items on that ID and the loaded records, with exclusion disabled for R18 divisions. Actions emit
 * Events that ask the view for dialogs, copies or a writer search; the view's answers come back
 * through the onEdited and onConfirmed methods, which write the repositories through Async. With
 * no bean in the handle the constructor returns early, leaving listBean null and no observer.
 */
package com.ralvevo.naroureader.viewmodel;

import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.entities.Excluded;
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;
import com.ralvevo.naroureader.domain.repositories.ExcludedRepository;
import com.ralvevo.naroureader.domain.repositories.FavoriteWriterRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.GetExcludedUseCase;
import com.ralvevo.naroureader.domain.usecases.GetFavoriteWriterUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateUserIDUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.enums.ExcludedType;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.SearchCondition;
import com.ralvevo.naroureader.utils.StringUtil;

import java.util.Collections;

public class NovelInfoViewModel extends BaseViewModel {
    private static final String TAG = "NovelInfoViewModel";
    private final FavoriteWriterRepository favoriteRepos;
    public FavoriteWriter favoriteWriter;
    private final ExcludedRepository excludedRepos;
    public Excluded excludedUser;

    /**
     * Set from the bean's div in the constructor; it stays false when no bean was saved.
     */
    private boolean isR18;

    // ユーザIDの変更を通知する
    public final MutableLiveData<String> userIDLiveData = new MutableLiveData<>();

    // お気に入り小説者の表示を駆動する
    public final MutableLiveData<Boolean> writerFavoriteShown = new MutableLiveData<>(false);
    // 除外小説者の表示を駆動する
    public final MutableLiveData<Boolean> userExcludedShown = new MutableLiveData<>(false);
    // 小説者のメニュー表示を駆動する
    public final MutableLiveData<Boolean> writerOverflowShown = new MutableLiveData<>(false);

    // ActionBar周辺 ここから
    // 同期アイコンを駆動する
    public final MutableLiveData<Boolean> userSyncShown = new MutableLiveData<>(false);
    // インフォーマティブのプログレスを駆動する
    public final MutableLiveData<Boolean> userProgressShown = new MutableLiveData<>(false);

    // ユーザページが操作可能かを通知する
    public final MutableLiveData<Boolean> userClickable = new MutableLiveData<>(false);
    // ユーザページのURLを通知する
    public final MutableLiveData<String> userPageUrl = new MutableLiveData<>();
    // IDの取得に失敗したことを通知する
    public final MutableLiveData<Event<Boolean>> showGetUserIDError = new MutableLiveData<>();
    // ActionBar周辺 ここまで

    // ダイアログ駆動 ここから
    // 小説者お気に入り登録ダイアログを表示する
    public final MutableLiveData<Event<FavoriteWriter>> showSetFavoriteDialogEvent = new MutableLiveData<>();
    // 小説者除外登録ダイアログを表示する
    public final MutableLiveData<Event<Excluded>> showSetExcludeDialogEvent = new MutableLiveData<>();
    // 小説者お気に入り解除ダイアログを表示する
    public final MutableLiveData<Event<FavoriteWriter>> showConfirmUnsetFavoriteEvent = new MutableLiveData<>();
    // 小説者除外解除ダイアログを表示する
    public final MutableLiveData<Event<Excluded>> showConfirmUnsetExcludedEvent = new MutableLiveData<>();
    // 小説者のお気に入りまたは除外に登録した名前を更新する
    public final MutableLiveData<Event<String>> showConfirmUpdateWriterNameEvent = new MutableLiveData<>();
    // ダイアログ駆動 ここまで

    // コピー
    public final MutableLiveData<Event<String[]>> copyEvent = new MutableLiveData<>();

    // 小説者検索契機
    public final MutableLiveData<Event<Pair<SearchCondition, String>>> moveToSearchEvent = new MutableLiveData<>();

    private final ListBean listBean;

    public NovelInfoViewModel(SavedStateHandle handle){
        super(handle);
        this.favoriteRepos = RepositoryModule.provideFavoriteWriter();
        this.excludedRepos = RepositoryModule.provideExcluded();

        ListBean bean = handle.get("KEY_LIST_BEAN");
        listBean = bean;
        if(listBean == null)
            return;

        this.isR18 = ApiUtil.isNovel18ByDiv(bean.getDiv());
        // Each ID set later, whether from the bean, a successful sync or a failed sync (null),
        // reaches setWriterState through this observer.
        userIDLiveData.observe(this, this::setWriterState);
        userIDLiveData.setValue(bean.getUserId());
    }

    public boolean setFavoriteEnabled(){
        final String value = userIDLiveData.getValue();
        return value != null && favoriteWriter == null;
    }
    public boolean unsetFavoriteEnabled(){
        final String value = userIDLiveData.getValue();
        return value != null && favoriteWriter != null;
    }
    public boolean setExcludedEnabled(){
        final String value = userIDLiveData.getValue();
        return !isR18 && value != null && excludedUser == null;
    }
    public boolean unsetExcludedEnabled(){
        final String value = userIDLiveData.getValue();
        return !isR18 && value != null && excludedUser != null;
    }
    /**
     * True when either stored record holds a writer name that differs from the bean's current
     * writer name.
     */
    public boolean updateWriterNameEnabled(){
        final String name = listBean.getWriter();
        if(favoriteWriter != null && !name.equals(favoriteWriter.writer)){
            return true;
        }
        if(excludedUser != null && !name.equals(excludedUser.aux)){
            return true;
        }
        return false;
    }

    // IDの存在により変化する項目
    private void setWriterState(String userID){
        // A non-empty ID enables the writer menu and user link and hides the sync icon. The ID is
        // written into the bean before the page URL is read from it. An empty or null ID leaves
        // the URL null and shows the sync icon.
        final boolean favShown = !TextUtils.isEmpty(userID);
        writerOverflowShown.setValue(favShown);
        userSyncShown.setValue(!favShown);
        String url = null;
        if(favShown) {
            listBean.setUserId(userID);
            loadWriterFavorite(userID);
            url = listBean.getUserPageUrl();
        }
        userClickable.setValue(favShown);
        userPageUrl.setValue(url);
    }

    // お気に入り・除外の登録状態を読み出す
    private void loadWriterFavorite(String userID){
        final String div = listBean.getDiv();
        // The two lookups run independently; each stores its record and shows its mark. On error
        // only the mark is hidden, and the record field keeps its previous value.
        GetFavoriteWriterUseCase.with(userID, div).on(this)
                .then(fav -> {
                    favoriteWriter = fav;
                    writerFavoriteShown.setValue(fav != null);
                }).error(t -> {
                    writerFavoriteShown.setValue(false);
                }).subscribe();
        GetExcludedUseCase.with(userID, div).on(this)
                .then(excl -> {
                    excludedUser = excl;
                    userExcludedShown.setValue(excl != null);
                }).error(t -> {
                    userExcludedShown.setValue(false);
                }).subscribe();
    }

    public void onWriterClick() {
        final String userID = userIDLiveData.getValue();
        // ユーザIDが取得できていれば
        if(TextUtils.isEmpty(userID))
            return;
        // Searches for works by this single user, in the API type mapped from the div, sorted by
        // "ncodedesc", and passes the writer name along for display.
        final SearchCondition condition = new SearchCondition();
        condition.userIDs = Collections.singletonList(userID);
        condition.apiType = ApiUtil.getApiType(listBean.getDiv());
        condition.sortOrder = "ncodedesc";
        Event.set(moveToSearchEvent, new Pair<>(condition, listBean.getWriter()));
    }
    public void onUserSyncClick(){
        // Swaps the sync icon for a progress indicator while the ID is fetched. On error the ID is
        // set to null, so setWriterState shows the sync icon again, and an error event fires.
        userSyncShown.setValue(false);
        userProgressShown.setValue(true);
        UpdateUserIDUseCase.with(listBean).on(this)
                .then(userID -> {
                    userIDLiveData.setValue(userID);
                    userProgressShown.setValue(false);
                }).error(t -> {
                    // IDが取れなかった場合は
                    userIDLiveData.setValue(null);
                    userProgressShown.setValue(false);
                    Event.set(showGetUserIDError, true);
                }).once();
    }
    public void onActionCopyTitle(){
        Event.set(copyEvent, StringUtil.arrayOf(listBean.getTitle()));
    }
    public void onActionCopyURL(){
        Event.set(copyEvent, StringUtil.arrayOf(listBean.getUrl()));
    }
    public void onActionCopyTitleAndURL(){
        Event.set(copyEvent, StringUtil.arrayOf(listBean.getTitle(), listBean.getUrl()));
    }
    public void onActionSetFavorite(){
        final FavoriteWriter fav = new FavoriteWriter();
        fav.writer = listBean.getWriter();
        fav.userID = userIDLiveData.getValue();
        // The favorite stores the div mapped by ApiUtil.mapDiv, while the exclusion below stores
        // the raw div.
        fav.div = ApiUtil.mapDiv(listBean.getDiv());
        Event.set(showSetFavoriteDialogEvent, fav);
    }
    public void onActionUnsetFavorite(){
        Event.set(showConfirmUnsetFavoriteEvent, favoriteWriter);
    }
    public void onActionSetExclude(){
        final Excluded ex = new Excluded();
        ex.excludedType = ExcludedType.UserID;
        ex.condition = userIDLiveData.getValue();
        ex.aux = listBean.getWriter();
        ex.div = listBean.getDiv();
        Event.set(showSetExcludeDialogEvent, ex);
    }
    public void onActionUnsetExclude(){
        Event.set(showConfirmUnsetExcludedEvent, excludedUser);
    }
    public void onActionUpdateWriterName(){
        Event.set(showConfirmUpdateWriterNameEvent, listBean.getWriter());
    }

    /**
     * Sets the note and stores the record in the background; no result is sent back to the view.
     */
    public void onEditedSetFavoriteNote(FavoriteWriter fav, String note){
        Async.launch(() -> {
            fav.note = note;
            favoriteRepos.put(fav);
            return true;
        }).once();
    }
    public void onEditedSetExcludedNote(Excluded ex, String note){
        Async.launch(() -> {
            ex.note = note;
            excludedRepos.put(ex);
            return true;
        }).once();
    }
    /**
     * Deletes in the background and does not clear favoriteWriter or the shown mark here.
     */
    public void onConfirmedUnsetFavoriteWriter(FavoriteWriter fav){
        Async.launch(() -> {
            favoriteRepos.delete(fav);
            return true;
        }).once();
    }
    public void onConfirmedUnsetExcludedWriter(Excluded excluded){
        Async.launch(() -> {
            excludedRepos.delete(excluded);
            return true;
        }).once();
    }
    /**
     * Each record is renamed only if its stored name differs, so one call can update both; the
     * lambdas change the shared field objects before writing them.
     */
    public void onConfirmedUpdateWriterName(){
        // おそらく変更ありきでこのメソッドが呼び出されるとは思うが一応チェックしておく
        final String name = listBean.getWriter();
        if(favoriteWriter != null && !name.equals(favoriteWriter.writer)){
            Async.launch(() -> {
                favoriteWriter.writer = name;
                favoriteRepos.update(favoriteWriter);
                return true;
            }).once();
        }
        if(excludedUser != null && !name.equals(excludedUser.aux)){
            Async.launch(() -> {
                excludedUser.aux = name;
                excludedRepos.update(excludedUser);
                return true;
            }).once();
        }
    }
}
