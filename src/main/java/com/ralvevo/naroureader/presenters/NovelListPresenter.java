/*
 * Shows a list of novels in a View and turns its menu, context-menu and dialog events into
 * use-case calls or update-service jobs. Loading goes through loadNovelList, which runs only after
 * the ConditionalRunnable's filter and tag conditions have both been marked ready by
 * onFilterChanged and onTagChanged (or, for a temporary list, by the constructor). State that must
 * survive recreation sits in a Serializable StateHolder: onCreate restores or initialises it, so
 * onCreate must run before any other handler, and onSaveInstanceState writes it back. Each new
 * load cancels the previous subscription, and action mode pauses and resumes the running one.
 */
package com.ralvevo.naroureader.presenters;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.adapters.NovelListAdapter;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.DeleteArchiveUseCase;
import com.ralvevo.naroureader.domain.usecases.DeleteNovelUseCase;
import com.ralvevo.naroureader.domain.usecases.DeleteTagsOfNovelsUseCase;
import com.ralvevo.naroureader.domain.usecases.GetNovelsProblematicUseCase;
import com.ralvevo.naroureader.domain.usecases.GetNovelsUseCase;
import com.ralvevo.naroureader.domain.usecases.GetShareUrlUseCase;
import com.ralvevo.naroureader.domain.usecases.PutNovelExcludeUseCase;
import com.ralvevo.naroureader.domain.usecases.PutTagsOfNovelsUseCase;
import com.ralvevo.naroureader.domain.usecases.SetUseArchiveOffUseCase;
import com.ralvevo.naroureader.domain.usecases.SetUseArchiveOnUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelCacheSettingUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelFavoriteTagUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelKeywdUpdFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelStoryUpdFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelsStatusFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateNovelsUpdateFlgOffUseCase;
import com.ralvevo.naroureader.domain.usecases.UpdateTagsOfNovelsUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.ListType;
import com.ralvevo.naroureader.filters.ReadState;
import com.ralvevo.naroureader.services.ServiceItem;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.settings.DBS;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.ConditionalRunnable;
import com.ralvevo.naroureader.utils.FilterManager;
import com.ralvevo.naroureader.viewmodel.SelectTagState;

import java.io.Serializable;
import java.util.List;

public class NovelListPresenter extends BasePresenter {
    private static final String TAG = NovelListPresenter.class.getSimpleName();

    /**
     * Keys of the two readiness conditions that loadNovel waits for: a filter has been set, and a
     * tag has been set.
     */
    private final int KEY_FILTER_SET = 0;
    private final int KEY_TAG_SET = 1;
    private final View mView;
    /**
     * Wraps loadNovelList and holds whether each of the two keys has been marked ready.
     */
    private final ConditionalRunnable loadNovel;
    /**
     * Starts as a mock subscription, so cancel, pause and resume can be called before the first
     * load without a null check.
     */
    private Subscription loadNovelsTask = Async.SubscriptionMock;

    /**
     * Null until onCreate calls restoreState.
     */
    private StateHolder mState;
    /**
     * Null means no filter, and then filterSeq is kept at 0.
     */
    private FilterManager mFilterManager;

    /**
     * Title used when there is neither a filter nor a tag.
     */
    private final int mDefaultTitleResId;
    /**
     * True when the constructor received a filter: the list is temporary and skips tag handling,
     * the problematic-novel check and the update-flag reset.
     */
    private final boolean mTmpMode;
    /**
     * A negative value means the sort order stored in settings is used (see initState).
     */
    private final Integer mTmpSort;
    private final ListType mListType;

    /**
     * Sort values loaded lazily from resources and indexed by orderBy.
     */
    private String[] mSimpleSortOrder;

    public NovelListPresenter(View view, FilterManager tmpFilter, int tmpSort) {
        mView = view;
        mTmpMode = tmpFilter != null;
        mTmpSort = tmpSort;

        // A temporary list is always the Novel type; otherwise the last navigation selection from
        // settings decides.
        mListType = mTmpMode ? ListType.Novel : GS.gs().getLastNaviSelection();

        // Only ByWriter gets its own default title; every other list type uses the novel list
        // title.
        switch (mListType) {
            case ByWriter:
                mDefaultTitleResId = R.string.by_writer_list;
                break;
            default:
                mDefaultTitleResId = R.string.novel_list;
        }

        // loadNovelList stays blocked until both KEY_FILTER_SET and KEY_TAG_SET are marked ready.
        loadNovel = new ConditionalRunnable(this::loadNovelList, KEY_FILTER_SET, KEY_TAG_SET);
        // a temporary list ignores tag changes, so the tag condition is met from the start
        if (tmpFilter != null)
            loadNovel.setReady(KEY_TAG_SET);
    }

    public void onCreate(Bundle savedInstanceState) {
        // Must come first, because every later step reads mState.
        restoreState(savedInstanceState);

        mView.initView(ListType.ByWriter == mListType);
        mView.setItemSelected(mState.selectedItemID);
        mView.showProgress();

        // A temporary list tries to load at once, but loadNovelList still returns early unless the
        // filter condition is ready. A normal list runs the problematic-novel check and waits for
        // the filter and tag callbacks.
        if (mTmpMode) loadNovelList();
        else loadProblematicNovels();
    }

    public void onResume() {
        super.onResume();

        // On each resume a normal list clears the update flags through the use case.
        if (!mTmpMode) UpdateNovelsUpdateFlgOffUseCase.with().once();
    }

    public void onSaveInstanceState(Bundle outState) {
        saveState(outState, mState);
    }

    /**
     * State comes back in onCreate through restoreState, so this hook has nothing to restore.
     */
    @Override
    public void onRestoreInstanceState(Bundle inState) {
        // do nothing
    }

    public void onBackPressed() {
        // Back only closes an open search view; otherwise this does nothing.
        if (mState.searchViewShowing) {
            showSearchView(false);
        }
    }

    public void onFilterChanged(FilterManager manager) {
        // Repeated calls with the same manager instance (compared by reference) are ignored once
        // the filter condition is ready. The first call always gets through, even with null.
        if (loadNovel.isReady(KEY_FILTER_SET) && mFilterManager == manager) return;
        mFilterManager = manager;

        // A null manager maps to filterSeq 0, which selects the plain sorted list in
        // loadNovelList, shouldShowSort and needShowEmptyHint.
        mState.filterSeq = mFilterManager != null ? mFilterManager.getFilterSeq() : 0;
        mState.needResetPosition = true;
        loadNovel.setReady(KEY_FILTER_SET);

        // The menu and the title are rebuilt because both depend on whether a filter is present.
        mView.resetOptionsMenu();
        setTitle();
    }

    public void onTagChanged(long tagSeq) {
        // A temporary list ignores tags; its tag condition is already ready from the constructor.
        if (mTmpMode) return;

        if (loadNovel.isReady(KEY_TAG_SET) && mState.tagSeq == tagSeq) return;

        // Any action mode is ended before the list switches to the new tag.
        mView.finishActionMode();
        mState.tagSeq = tagSeq;
        mState.needResetPosition = true;
        loadNovel.setReady(KEY_TAG_SET);
    }

    public void onTagNameLoaded(String name) {
        // setTitle uses this name only while tagSeq is non-zero.
        mState.tagName = name;
        setTitle();
    }

    public void onActionUpdateClick() {
        UpdateNovelService.enqueue(true);
    }

    public void onActionEditFilterClick() {
        // The filter action is offered only when shouldShowFilter holds, and that needs a non-zero
        // filterSeq, which is set only while mFilterManager is non-null.
        mView.showFilterEdit(mFilterManager.filterBean);
    }

    public void onActionSortClick() {
        mView.showSortDialog(mState.orderBy);
    }

    public void onActionSearchClick() {
        showSearchView(true);
    }

    public void onSortItemClick(int which) {
        mState.orderBy = which;
        // The choice is saved per list type: Novel goes to the novel sort setting, and every other
        // type goes to the by-writer setting.
        if (ListType.Novel == mListType)
            GS.gs().setCurrentNovelSortOrder(which);
        else
            GS.gs().setCurrentByWriterSortOrder(which);
        // The new order takes effect only while filterSeq is 0; with a filter, loadNovelList
        // passes no order string.
        loadNovelList();
    }

    public void onOverflowClick(ListBean item, NovelListAdapter.CheckedState checkedState) {
        // The favourite tag id lets the menu show the item's favourite state.
        mView.showContextMenu(item, checkedState, DBS.favoriteTag());
    }

    public void onContextMenuCheckUpdateClick(long[] targetIDs) {
        if (targetIDs == null || targetIDs.length == 0) return;
        // Queues a full check of the selected novels.
        UpdateNovelService.enqueue(targetIDs, ServiceItem.WorkMode.FullCheck, null);
    }

    public void onQueryTextChange(String query) {
        // The text is stored even while the search view is hidden, but loadNovelList applies it
        // only while the view is shown.
        mState.searchString = query;
        loadNovelList();
    }

    public void onConfirmedExclude(String title, long[] targetIDs, String note) {
        if (targetIDs == null || targetIDs.length == 0) return;
        PutNovelExcludeUseCase.with(targetIDs, note).once();
        mView.showNovelExcludeMessage(title);
    }

    public void onConfirmedDelete(String title, long[] targetIDs) {
        if (targetIDs == null || targetIDs.length == 0) return;
        DeleteNovelUseCase.with(targetIDs).once();
        mView.showNovelDeleteMessage(title);
    }

    public void onConfirmedUseArchiveOn(long[] targetIDs) {
        if (targetIDs == null || targetIDs.length == 0) return;
        SetUseArchiveOnUseCase.with(targetIDs).once();
    }

    public void onConfirmedUseArchiveOff(long[] targetIDs) {
        if (targetIDs == null || targetIDs.length == 0) return;
        // The full-check update is queued only after archive use has been switched off
        // successfully.
        SetUseArchiveOffUseCase.with(targetIDs).then(isSuccess -> {
            if (!isSuccess) return;
            UpdateNovelService.enqueue(
                    targetIDs, ServiceItem.WorkMode.FullCheck, null);
        }).once();
    }

    public void onConfirmedDeleteArchive(long[] targetIDs) {
        if (targetIDs == null || targetIDs.length == 0) return;
        DeleteArchiveUseCase.with(targetIDs).once();
    }

    public void onContextMenuSetExcludedNovel(ListBean item, long[] targetIDs) {
        // With no single item there is no stored note to show, so confirmation opens at once with
        // null.
        if (item == null) {
            mView.showConfirmSetExcluded(null, targetIDs, null);
            return;
        }

        // The existing note is read through Async.launch, and the confirm dialog opens in the then
        // callback, bound to mView.
        Async.launch(() -> {
            String oldNote = RepositoryModule.provideNovelDetail().getNote(item.getNcode());
            return oldNote;
        }).on(mView).then(oldNote -> {
            mView.showConfirmSetExcluded(item, targetIDs, oldNote);
        }).once();
    }

    public void onEditTagClick(ListBean item, long[] targetIDs, boolean isAdd) {
        // Nothing to edit when neither a single item nor any target id is given.
        if (item == null &&
                (targetIDs == null || targetIDs.length == 0)) {
            return;
        }

        // Adding from a single item skips the dialog and sets its favourite tag directly.
        if (item != null && isAdd) {
            UpdateNovelFavoriteTagUseCase.with(item.getNcode()).once();
            return;
        }

        SelectTagState tagState;
        if (item != null) {
            tagState = new SelectTagState(
                    item.getTitle(), item.getNcode(), targetIDs);
        } else {
            // For a multi-selection the dialog title is the format string filled with the count,
            // e.g. 3 selected ids give the format applied to 3.
            String title = RootModule.s(R.string.list_context_menu_multi_select_title_format, targetIDs.length);
            tagState = new SelectTagState(title, null, targetIDs);
        }
        mView.showTagSelectDialog(tagState);
    }

    public void onShareTitleEdited(String title, long[] targetIDs) {
        // Builds the share URL from the resource base. Each query parameter is appended only when
        // its part is non-empty, so an empty second part yields a URL with only "t".
        GetShareUrlUseCase.with(title, targetIDs).on(mView).then(pathPair -> {
            Uri.Builder uri = Uri.parse(getString(R.string.url_narou_share))
                    .buildUpon();
            if (!TextUtils.isEmpty(pathPair.first))
                uri.appendQueryParameter("t", pathPair.first);
            if (!TextUtils.isEmpty(pathPair.second))
                uri.appendQueryParameter("n", pathPair.second);
            mView.showChooser(pathPair.first, uri.build().toString());
        }).once();
    }

    public void onCacheSettingChanged(long[] targetIDs, CacheSetting cacheSetting) {
        // Ignored without targets or without a setting.
        if (targetIDs == null || targetIDs.length == 0 || cacheSetting == null) return;

        UpdateNovelCacheSettingUseCase
                .with(targetIDs, cacheSetting).once();
    }

    public void onContextMenuImportClick(long[] targetIDs) {
        if (targetIDs == null || targetIDs.length == 0) return;
        UpdateNovelService.importNovels(targetIDs, "0");
    }

    public boolean shouldShowFilter() {
        // The filter and sort options are mutually exclusive: filter is shown when filterSeq is
        // non-zero and sort when it is 0. Neither is shown while searching or before the filter
        // condition is ready.
        return !mState.searchViewShowing && loadNovel.isReady(KEY_FILTER_SET) && 0 != mState.filterSeq;
    }

    public boolean shouldShowSort() {
        return !mState.searchViewShowing && loadNovel.isReady(KEY_FILTER_SET) && 0 == mState.filterSeq;
    }

    public boolean shouldShowUpdate() {
        return !isSearchViewShowing();
    }

    public boolean isSearchViewShowing() {
        return mState.searchViewShowing;
    }

    public String searchString() {
        return mState.searchString;
    }

    public void onActionModeStarted() {
        // Pauses the running load until onActionModeDestroyed resumes it.
        loadNovelsTask.pause();
    }

    public void onActionModeDestroyed() {
        loadNovelsTask.resume();
    }

    public void onActionOpenArchive(ListBean item) {
        if (item == null) return;

        // The selection is kept in mState, so it is saved and restored with the state.
        mState.selectedItemID = item.getId();
        mView.setItemSelected(mState.selectedItemID);

        // The read-state part of the current filter is packed into an int for the archive reader.
        int filterState = ReadState.packReadStateFilter(mFilterManager);
        mView.requestOpenArchivedNovel(item, filterState);
    }

    public void onAlertDialogPositiveClosed(List<ListBean> list) {
        // Clears the status flags of the novels in the alert list.
        UpdateNovelsStatusFlgOffUseCase.with(list).once();
    }

    public void onShowDialogClick(List<ListBean> list) {
        mView.showAlertDialog(list);
    }

    public void onSearchViewCollapse() {
        showSearchView(false);
    }

    public void onContextMenuShowInfoDialogClick(ListBean item) {
        if (item == null) return;

        // The story and keyword update flags are cleared before the info dialog is shown.
        if (item.isStoryUpdated()) {
            UpdateNovelStoryUpdFlgOffUseCase.with(item.getNcode()).once();
        }
        if (item.isKeywordUpdated()) {
            UpdateNovelKeywdUpdFlgOffUseCase.with(item.getNcode()).once();
        }
        mView.showInfoDialog(item);
    }

    public void onContextMenuShowIndexPage(ListBean item) {
        if (item == null) return;

        // Marks the item in the view only; mState.selectedItemID is left unchanged.
        mView.setItemSelected(item.getId());
        if (item.useArchive()) {
            int filterState = ReadState.packReadStateFilter(mFilterManager);
            mView.requestOpenArchivedIndex(item, filterState);
        } else {
            mView.requestOpenIndex(item);
        }
    }

    public void onListItemClick(ListBean item) {
        if (item == null) return;

        // Archived items go through onActionOpenArchive, which records the selection and passes
        // the read-state filter.
        if (item.useArchive()) {
            onActionOpenArchive(item);
        } else {
            mState.selectedItemID = item.getId();

            mView.setItemSelected(mState.selectedItemID);
            mView.requestOpenNovel(item);
        }
    }

    public void onTagSelectDialogPositiveClosed(SelectTagState state) {
        long[] targetIDs = state.targetIDs;
        long[] oldTagIDs = state.originalIDs;
        long[] selected = state.resultIDs;
        boolean isAdd = state.isAddMode;

        // A single novel's tags are replaced: old ids go to the use case along with the new
        // selection. Multiple novels get the selected tags added or removed, depending on isAdd.
        if (state.isSingle)
            updateTagForSingle(targetIDs, oldTagIDs, selected);
        else
            updateTagForMultiple(targetIDs, selected, isAdd);
    }

    private void showSearchView(boolean show) {
        mState.searchViewShowing = show;
        mView.goBackEnable(show);
        mView.resetOptionsMenu();
        // Reloads only when search text exists, because showing or hiding the view decides whether
        // that text is applied.
        if (mState.searchString != null && mState.searchString.length() > 0)
            loadNovelList();
    }

    private void loadNovelList() {
        // Returns unless both the filter and tag conditions are ready.
        if (!loadNovel.isReady()) return;

        long filterSeq = mState.filterSeq;
        // A sort string is passed only when there is no filter (filterSeq 0); otherwise null is
        // passed.
        String orderByStr = 0 == filterSeq ? getSimpleSortOrder(mState.orderBy) : null;
        // Search text is applied only while the search view is shown.
        String searchStr = mState.searchViewShowing ? mState.searchString : null;
        boolean byWriter = ListType.ByWriter == mListType;

        // Cancels the previous load before starting a new one, so an earlier query's callback does
        // not replace the newer list.
        loadNovelsTask.cancel();

        loadNovelsTask = GetNovelsUseCase.with(
                mFilterManager, mState.tagSeq, orderByStr, searchStr, byWriter)
                .on(mView)
                .then(cursor -> {
                    // needResetPosition is passed once and then cleared, so only the first load
                    // after a filter or tag change resets the position.
                    mView.novelListLoaded(cursor, mState.needResetPosition);
                    mState.needResetPosition = false;

                    // A null cursor is still handed to the view, but the empty, hint or list
                    // display is left unchanged.
                    if (cursor == null) return;

                    if (cursor.getCount() == 0) {
                        // Empty result: a plain main list shows the hint, and any narrowed list
                        // shows the empty view.
                        if (needShowEmptyHint())
                            mView.showEmptyHint();
                        else
                            mView.showEmptyView();
                    } else {
                        mView.showListView();
                    }
                }).subscribe();
    }

    /**
     * The hint is only for a plain main list: no filter, not temporary, no tag and no search text in a shown search view.
     */
    private boolean needShowEmptyHint() {
        // Example: a Novel list with no filter, no tag and the search view open with text "abc"
        // gives false, so an empty result shows the empty view.
        return 0 == mState.filterSeq && !mTmpMode &&
                0 == mState.tagSeq && (!mState.searchViewShowing || TextUtils.isEmpty(mState.searchString)) &&
                (ListType.Novel == mListType || ListType.ByWriter == mListType);
    }

    /**
     * orderType must be a valid index into simple_sort_values; e.g. orderBy 2 returns the third
     * entry.
     */
    private String getSimpleSortOrder(int orderType) {
        if (mSimpleSortOrder == null) {
            mSimpleSortOrder = getContext().getResources().getStringArray(R.array.simple_sort_values);
        }
        return mSimpleSortOrder[orderType];
    }

    private void loadProblematicNovels() {
        GetNovelsProblematicUseCase.with().on(mView).then(list -> {
            // Nothing is shown when there are no problematic novels.
            if (list == null || list.isEmpty()) return;

            mView.showAlertMessage(list);
            // Unless settings ask for repeated notices, the status flags are cleared right after
            // the alert is shown.
            if (!GS.gs().needReNotifyProblematic())
                UpdateNovelsStatusFlgOffUseCase.with(list).once();
        }).subscribe();
    }

    /**
     * Title precedence: with a filter, the filter name is the title and the tag name the subtitle;
     * otherwise a tag name alone becomes the title; otherwise the default title. Example: no
     * filter and tagSeq 0 give the default title with no subtitle.
     */
    private void setTitle() {
        long tagSeq = mState.tagSeq;
        String tagName = 0 != tagSeq ? mState.tagName : null;
        String title = null, subTitle = null;
        if (mFilterManager != null) {
            title = mFilterManager.getFilterName();
            subTitle = tagName;
        } else if (tagName != null) {
            title = tagName;
        } else {
            title = getString(mDefaultTitleResId);
        }

        mView.setTitle(title, subTitle);
    }

    private void updateTagForMultiple(long[] targetIDs, long[] selected, boolean isAdd) {
        // Null targets are ignored.
        if (targetIDs == null) return;
        if (isAdd) PutTagsOfNovelsUseCase.with(targetIDs, selected).once();
        else DeleteTagsOfNovelsUseCase.with(targetIDs, selected).once();
    }

    private void updateTagForSingle(long[] targetIDs, long[] oldTagIDs, long[] selected) {
        UpdateTagsOfNovelsUseCase.with(targetIDs, oldTagIDs, selected).once();
    }

    private void restoreState(Bundle restored) {
        // restoreStateHolder returns null when nothing was saved, and then fresh defaults are
        // built.
        mState = (StateHolder) restoreStateHolder(restored);
        if (mState == null) {
            mState = new StateHolder();
            initState();
        }
    }

    private void initState() {
        GS gs = GS.gs();
        // -1 means no selected item; tagSeq and filterSeq 0 mean no tag and no filter. Other
        // fields keep Java defaults: null strings and false flags.
        mState.selectedItemID = -1;
        mState.tagSeq = 0;
        mState.filterSeq = 0;

        // Example: tmpSort -1 on a ByWriter list uses the stored by-writer order, while tmpSort 3
        // uses 3 for any list type.
        switch (mListType) {
            case ByWriter:
                mState.orderBy = mTmpSort < 0 ? gs.getCurrentByWriterSortOrder() : mTmpSort; break;
            default:
                mState.orderBy = mTmpSort < 0 ? gs.getCurrentNovelSortOrder() : mTmpSort; break;
        }
    }

    /**
     * Serializable so that saveState can store it in the Bundle.
     */
    private static class StateHolder implements Serializable {
        long selectedItemID;
        long tagSeq;
        long filterSeq;
        String tagName;
        String searchString;
        int orderBy;
        boolean searchViewShowing;
        boolean needResetPosition;
    }

    /**
     * Callbacks the presenter drives; every call happens from the handlers and load callbacks
     * above.
     */
    public interface View extends BaseView {
        void resetOptionsMenu();

        void initView(boolean isByWriterMode);

        void setItemSelected(long itemID);

        void showProgress();

        /**
         * resetPosition is true for the first load after a filter or tag change.
         */
        void novelListLoaded(Cursor cursor, boolean resetPosition);

        void showSortDialog(int orderType);

        void showFilterEdit(FilterBean filter);

        void setTitle(String titleStr, String tagName);

        void goBackEnable(boolean goBackEnable);

        void showEmptyView();

        void showEmptyHint();

        void showListView();

        void showAlertMessage(List<ListBean> list);

        void showAlertDialog(List<ListBean> list);

        void showContextMenu(ListBean item,
                             NovelListAdapter.CheckedState selected, long favTagId);

        void showNovelDeleteMessage(String title);

        void showNovelExcludeMessage(String title);

        void showConfirmSetExcluded(ListBean item, long[] targetIDs, String oldNote);

        void showChooser(String name, String url);

        void showTagSelectDialog(SelectTagState state);

        void requestOpenNovel(ListBean item);

        void requestOpenIndex(ListBean item);

        void requestOpenArchivedNovel(ListBean item, int readStateFilter);

        void requestOpenArchivedIndex(ListBean item, int readStateFilter);

        void finishActionMode();

        void showInfoDialog(ListBean item);
    }
}
