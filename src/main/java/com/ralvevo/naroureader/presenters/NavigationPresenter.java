/*
 * Runs the navigation drawer. A presenter turns item clicks and tree-selector results into
 * navigation callbacks. One process-wide NavigationList holds the seven drawer groups and their
 * child items for every presenter at once. Each presenter creates a NavObj that follows its view's
 * lifecycle: it joins the shared list on creation, gets data on resume and leaves on destroy. The
 * shared list is itself a LifecycleOwner whose state follows how many views are attached and
 * resumed; the use cases that load filters, bookmarks, tags and novel info are bound to it and
 * replace whole group lists when they deliver.
 */
package com.ralvevo.naroureader.presenters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.beans.NavigationItem;
import com.ralvevo.naroureader.domain.entities.NovelsInfo;
import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.domain.usecases.GetBookmarksUseCase;
import com.ralvevo.naroureader.domain.usecases.GetFiltersUseCase;
import com.ralvevo.naroureader.domain.usecases.GetNovelsInfoUseCase;
import com.ralvevo.naroureader.domain.usecases.GetTagMastersUseCase;
import com.ralvevo.naroureader.enums.ListType;
import com.ralvevo.naroureader.settings.DBS;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.viewmodel.BookmarkListState;
import com.ralvevo.naroureader.viewmodel.FilterListState;
import com.ralvevo.naroureader.viewmodel.TagListState;
import com.ralvevo.naroureader.viewmodel.VMState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Presenter for one drawer view. It owns no drawer data itself: data arrives through the three
 * listener methods below, and clicks are passed on to the callback stored on each NavigationItem.
 */
public class NavigationPresenter extends BasePresenter {

    private static final String TAG = "NavigationPresenter";
    /**
     * Shared by every presenter. getNavigationList builds it lazily, and destroy resets it to null
     * when the last view is removed, so the next presenter gets a freshly built and freshly loaded
     * list.
     */
    private static NavigationList sNavigationList = null;
    private final View mView;

    public interface View extends BaseView {
        void initView();

        void setListItem(final List<String> groupData, final List<List<NavigationItem>> childData);

        void setChildData(int groupPosition, final List<NavigationItem> child);

        void setNovelsInfo(NovelsInfo novelsInfo);

        void navigateToUpdateNovel(String ncode);

        void navigateToNovelList();

        void navigateToWebViewForImport(String openPage);

        void showRateReviewDialog();

        void navigateToRanking();

        void navigateToSearch();

        void navigateToSuggestNovel();

        void navigateToWatchList();

        void navigateToTagList();

        void navigateToBookmarkList();

        void navigateToFilterList();

        void navigateToExcludedList();

        void navigateToSetting();

        void navigateToHelp();

        void restartApp();

        void closeDrawer();

        void showTreeListSelector(VMState vmState);

        Lifecycle getLifecycle();
    }

    public NavigationPresenter(View v) {
        mView = v;
        // Registering here ties a NavObj to the view's lifecycle as soon as the presenter exists.
        // The three method references capture this presenter, which is why NavObj.onDestroy clears
        // them again.
        NavObj.create(mView, this::onDataSetChanged, this::onChildChanged, this::onNovelsInfoChanged);
    }

    @Override
    public void onCreate(final Bundle savedState) {
        mView.initView();
    }

    @Override
    public void onDestroy() {
        // Passing nulls lets the view drop the group and child lists it was given, which belong to
        // the shared NavigationList and outlive this presenter.
        mView.setListItem(null, null);
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onChildItemClick(NavigationItem item) {
        // Items that report themselves as not clickable are ignored entirely, with no drawer
        // change and no callback.
        if (!item.isClickable()) {
            return;
        }
        // Parent items open a tree selector through their callback, so the drawer stays open for
        // them; every other item closes it before its callback runs.
        if (!item.isParent) {
            mView.closeDrawer();
        }
        item.navigate(mView);
    }

    /**
     * Turns the entry picked in the tree selector into a throwaway item with the entity's seq as
     * id, the entity as tag and the matching leaf callback. That item goes through
     * onChildItemClick, so the clickable check and drawer closing work as for a drawer tap. Any
     * other VMState type is ignored.
     */
    public void onTreeListPositiveClose(VMState item) {
        if (item instanceof BookmarkListState) {
            BookmarkBean bookmark = ((BookmarkListState) item).bookmark;
            onChildItemClick(NavigationItem.make(bookmark.seq, null, null, -1)
                    .setTag(bookmark).setNavigationCallback(bookmarkCallback));
        } else if (item instanceof FilterListState) {
            FilterBean filter = ((FilterListState) item).filter;
            onChildItemClick(NavigationItem.make(filter.getSeq(), null, null, -1)
                    .setTag(filter).setNavigationCallback(filterCallback));
        } else if (item instanceof TagListState) {
            TagMaster tag = ((TagListState) item).tag;
            onChildItemClick(NavigationItem.make(tag.seq, null, null, -1)
                    .setTag(tag).setNavigationCallback(tagCallback));
        }
    }

    /**
     * Stores the chosen filter id under the list type last picked in the drawer, then opens the
     * novel list. The 'no filter' entry built in loadNavigationItem has id 0.
     */
    private static final NavigationItem.NavigationCallback filterCallback = (NavigationItem item, NavigationPresenter.View v) -> {
        if (v == null) {
            return;
        }
        DBS.lastFilter(GS.gs().getLastNaviSelection(), item.id);
        v.navigateToNovelList();
    };

    /**
     * Used only for folder filters: it opens a selector rooted at the folder instead of
     * navigating. A tag that is not a FilterBean makes it do nothing.
     */
    private static final NavigationItem.NavigationCallback filterParentCallback = (NavigationItem item, NavigationPresenter.View v) -> {
        Object tag = item.getTag();
        if (!(tag instanceof FilterBean)) {
            return;
        }
        v.showTreeListSelector(new FilterListState(true, (FilterBean) tag));
    };

    private static final NavigationItem.NavigationCallback bookmarkCallback = (NavigationItem item, NavigationPresenter.View v) -> {
        // The tag is cast without a check, so every item using this callback must carry a
        // BookmarkBean, as createBookmarkItem and onTreeListPositiveClose both do.
        BookmarkBean b = (BookmarkBean) item.getTag();
        // Direct-import bookmarks pass their url to the update screen; all others open the import
        // web view at that url.
        if (b.isDirectImport) {
            if (v != null) {
                v.navigateToUpdateNovel(b.url);
            }
        } else {
            if (v != null) {
                v.navigateToWebViewForImport(b.url);
            }
        }
    };

    /**
     * Folder bookmarks open a bookmark selector rooted at the folder; a tag of another type is
     * ignored.
     */
    private static final NavigationItem.NavigationCallback bookmarkParentCallback = (NavigationItem item, NavigationPresenter.View v) -> {
        Object tag = item.getTag();
        if (!(tag instanceof BookmarkBean)) {
            return;
        }
        v.showTreeListSelector(new BookmarkListState((BookmarkBean) tag));
    };

    /**
     * Makes the item id the current tag and opens the novel list. The 'all tags' entry has id 0.
     */
    private static final NavigationItem.NavigationCallback tagCallback = (NavigationItem item, NavigationPresenter.View v) -> {
        if (v == null) {
            return;
        }
        DBS.currentTag(item.id);
        v.navigateToNovelList();
    };

    /**
     * Folder tags open a tag selector rooted at the folder; a tag of another type is ignored.
     */
    private static final NavigationItem.NavigationCallback tagParentCallback = (NavigationItem item, NavigationPresenter.View v) -> {
        Object tag = item.getTag();
        if (!(tag instanceof TagMaster)) {
            return;
        }
        v.showTreeListSelector(new TagListState(true, (TagMaster) tag));
    };

    /**
     * Called by the shared list through NavObj with the full group titles and child lists when a
     * view first receives data.
     */
    private void onDataSetChanged(List<String> groupData, List<List<NavigationItem>> childData) {
        mView.setListItem(groupData, childData);
    }

    /**
     * Called with only the group index whose child list reference changed since this view was last
     * updated.
     */
    private void onChildChanged(final int groupPosition, List<NavigationItem> child) {
        mView.setChildData(groupPosition, child);
    }

    /**
     * Called once per new NovelsInfo version.
     */
    private void onNovelsInfoChanged(NovelsInfo info) {
        mView.setNovelsInfo(info);
    }

    /**
     * Lazily creates the shared list. The constructor starts loading, so a new list also reloads
     * filters, bookmarks, tags and novel info.
     */
    private static NavigationList getNavigationList() {
        if (sNavigationList == null) {
            sNavigationList = new NavigationList();
        }
        return sNavigationList;
    }

    /**
     * Per-presenter link between a view's lifecycle and the shared list. childData records the
     * list reference last sent for each group, and infoVersion records the version of the last
     * novel info sent. updateNavigation uses both to send this view only what changed.
     */
    private static class NavObj implements DefaultLifecycleObserver {
        private DataSetListener dataListener;
        private ChildListener childListener;
        private NovelsInfoListener infoListener;
        private Lifecycle lifecycle;
        private Object[] childData;
        private long infoVersion;

        private NavObj() {

        }

        private static void create(View mView, DataSetListener dataListener, ChildListener childListener, NovelsInfoListener infoListener) {
            NavObj obj = new NavObj();
            obj.dataListener = dataListener;
            obj.childListener = childListener;
            obj.infoListener = infoListener;
            obj.lifecycle = mView.getLifecycle();
            // With androidx lifecycles, adding an observer to an owner that has already started
            // replays the missed events. A view that is already resumed therefore triggers
            // onResume, and so the first data push, right away.
            obj.lifecycle.addObserver(obj);
            getNavigationList().addView(obj);
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            getNavigationList().resume(this);
        }

        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
            getNavigationList().pause(this);
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            // Leaving the list stops further updates. Clearing the listeners then drops the
            // references to the presenter, which the static list could otherwise reach.
            getNavigationList().removeView(this);
            dataListener = null;
            childListener = null;
            infoListener = null;
            lifecycle.removeObserver(this);
            lifecycle = null;
            childData = null;
        }
    }

    private interface DataSetListener {
        void onDataSetChanged(List<String> groupData, List<List<NavigationItem>> childData);
    }

    private interface ChildListener {
        void onChildChanged(int groupPosition, List<NavigationItem> child);
    }

    private interface NovelsInfoListener {
        void onNovelsInfoChanged(NovelsInfo i);
    }

    /**
     * Holds group titles and child lists in a fixed order: type 0, filter 1, suggest 2, open site
     * 3, bookmark 4, tag 5, other 6. allList tracks every attached NavObj and activeList the
     * resumed ones. Lifecycle events fire as these lists become empty or non-empty, so the use
     * cases bound to this owner run only while views exist. Copy-on-write lists let notify loops
     * iterate while views join or leave.
     */
    private static class NavigationList implements LifecycleOwner {
        private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
        private final List<NavObj> allList = new CopyOnWriteArrayList<>();
        private final List<NavObj> activeList = new CopyOnWriteArrayList<>();

        private final List<String> groupData = new ArrayList<>();
        private final List<List<NavigationItem>> childData = new ArrayList<>();

        /**
         * Positions of the three groups filled by loaded data. They are set once in the
         * constructor and used to replace those slots.
         */
        private final int mFilterIndex;
        private final int mBookmarkIndex;
        private final int mTagIndex;

        /**
         * Latest novel info. It stays null until GetNovelsInfoUseCase first delivers, and nothing
         * is forwarded while it is null.
         */
        private NovelsInfo mNovelsInfo;

        private NavigationList() {
            // The list starts at CREATED and reaches STARTED and RESUMED only as views join and
            // resume.
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
            groupData.add(getString(R.string.navi_type));
            childData.add(getListTypeChildren());
            groupData.add(getString(R.string.navi_filter));
            mFilterIndex = childData.size();
            // Filter, bookmark and tag groups start as empty lists and are replaced when their
            // loaders deliver. The other groups are built once here, so settings they read, such
            // as the age checks in getSiteChildren, take effect only when the list is built again.
            childData.add(Collections.emptyList());
            groupData.add(getString(R.string.navi_suggest));
            childData.add(getSuggestChildren());
            groupData.add(getString(R.string.navi_open_site));
            childData.add(getSiteChildren());
            groupData.add(getString(R.string.navi_bookmark));
            mBookmarkIndex = childData.size();
            childData.add(Collections.emptyList());
            groupData.add(getString(R.string.navi_tag));
            mTagIndex = childData.size();
            childData.add(Collections.emptyList());
            groupData.add(getString(R.string.navi_other));
            childData.add(getOtherChildren());
            notifyDataSetChanged();
            // loadNavigationItem is handed to DBS.onInitialized together with this owner instead
            // of being called directly.
            DBS.onInitialized(this, this::loadNavigationItem);
        }

        public void addView(NavObj obj) {
            // Emptiness is judged by activeList, not allList, so ON_START fires whenever no view
            // is currently resumed.
            boolean isEmpty = activeList.isEmpty();
            if (!allList.contains(obj)) {
                allList.add(obj);
            }
            if (isEmpty) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            }
        }

        void removeView(NavObj v) {
            allList.remove(v);
            // When the last view leaves, the registry steps through ON_STOP to ON_DESTROY and the
            // static reference is cleared. This ends the use cases bound to this owner and makes
            // the next presenter build a new list.
            if (allList.isEmpty()) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                destroy();
            }
        }

        private void resume(NavObj obj) {
            // Each resume pushes current data to that view, even if it was already active.
            // ON_RESUME fires only when the first view becomes active.
            boolean isEmpty = activeList.isEmpty();
            if (!activeList.contains(obj)) {
                activeList.add(obj);
            }
            updateNavigation(obj);
            if (isEmpty) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            }
        }

        private void pause(NavObj obj) {
            activeList.remove(obj);
            // Once no view is resumed, the registry drops back to STARTED; attached but paused
            // views keep it from stopping.
            if (activeList.isEmpty()) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
            }
        }

        private void destroy() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
            sNavigationList = null;
        }

        /**
         * Called after each loader replaces data. Only resumed views are updated; paused ones
         * catch up through resume.
         */
        private void notifyDataSetChanged() {
            for (NavObj v : activeList) {
                updateNavigation(v);
            }
        }

        /**
         * The first call for a view sends everything and records each group's list reference.
         * Later calls compare references group by group and send only the changed groups. This
         * works because loaders swap in new lists with set and never mutate them. Example: when
         * filters load, slot 1 holds a new list that differs from the recorded empty one, so only
         * onChildChanged(1, list) fires.
         */
        private void updateNavigation(NavObj v) {
            if (v.childData == null) {
                int len = childData.size();
                v.childData = new Object[len];
                for (int i = 0; i < v.childData.length; ++i) {
                    v.childData[i] = childData.get(i);
                }
                v.dataListener.onDataSetChanged(groupData, childData);
            } else {
                // The group count never changes after construction, so the recorded array always
                // matches childData in length.
                for (int i = 0; i < v.childData.length; ++i) {
                    List<NavigationItem> lst = childData.get(i);
                    if (v.childData[i] != lst) {
                        v.childData[i] = lst;
                        v.childListener.onChildChanged(i, lst);
                    }
                }
            }
            if (mNovelsInfo != null) {
                final long infoVersion = mNovelsInfo.getVersion();
                // Info goes to each view once per version change. A new NavObj starts at version
                // 0, and a null listener means its view has been destroyed.
                if (v.infoVersion != infoVersion && v.infoListener != null) {
                    v.infoListener.onNovelsInfoChanged(mNovelsInfo);
                    v.infoVersion = infoVersion;
                }
            }
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return lifecycleRegistry;
        }

        /**
         * Starts four independent loads bound to this owner. They may finish in any order, and
         * each one replaces only its own slot before notifying active views.
         */
        private void loadNavigationItem() {
            GetFiltersUseCase.with(0L).on(this).then(s -> {
                // One extra slot for the leading 'no filter' entry, which has id 0 and icon -1.
                ArrayList<NavigationItem> lst = new ArrayList<>(s.size() + 1);
                lst.add(NavigationItem.make(0L, getString(R.string.no_filter), null, -1)
                        .setNavigationCallback(filterCallback));
                for (FilterBean f : s) {
                    // Folder filters become selector items carrying the bean as tag; plain filters
                    // navigate directly, with their seq as the id that filterCallback stores.
                    if (f.isParent) {
                        lst.add(createSelectDialogItem(filterParentCallback, f.getSeq(), f.getListName()).setTag(f));
                    } else {
                        lst.add(NavigationItem.make(f.getSeq(), f.getListName(), null, R.drawable.ic_filter_list_24dp)
                                .setNavigationCallback(filterCallback));
                    }
                }
                childData.set(mFilterIndex, lst);
                notifyDataSetChanged();
            }).subscribe();
            GetBookmarksUseCase.with(0L).on(this).then(s -> {
                // Bookmarks have no leading entry, so the list holds exactly one item per bean.
                ArrayList<NavigationItem> lst = new ArrayList<>(s.size());
                for (BookmarkBean b : s) {
                    lst.add(createBookmarkItem(b));
                }
                childData.set(mBookmarkIndex, lst);
                notifyDataSetChanged();
            }).subscribe();
            // Tags arrive as a map and are listed in its values order, after an 'all tags' entry
            // with id 0.
            GetTagMastersUseCase.with(0L, false).on(this).then(tags -> {
                ArrayList<NavigationItem> lst = new ArrayList<>(tags.size() + 1);
                lst.add(NavigationItem.make(0L, RootModule.s(R.string.tag_all), null, R.drawable.ic_local_offer_light_24dp)
                        .setNavigationCallback(tagCallback));
                for (TagMaster t : tags.values()) {
                    if (t.isParent) {
                        lst.add(createSelectDialogItem(tagParentCallback, t.seq, t.name).setTag(t));
                    } else {
                        lst.add(NavigationItem.make(t.seq, t.name, null, R.drawable.ic_local_offer_light_24dp)
                                .setNavigationCallback(tagCallback));
                    }
                }
                childData.set(mTagIndex, lst);
                notifyDataSetChanged();
            }).subscribe();
            GetNovelsInfoUseCase.with().on(this)
                    .then(info -> {
                // Kept so views that resume later still get it; active views get it right away.
                mNovelsInfo = info;
                notifyDataSetChanged();
            }).subscribe();
        }

        private NavigationItem createBookmarkItem(BookmarkBean bookmark) {
            // Folders open a bookmark selector. Leaves carry the url as the item's third argument
            // and get an icon based on direct import. Both kinds keep the bean as tag, which
            // bookmarkCallback and bookmarkParentCallback read.
            String name = bookmark.name;
            if (bookmark.isParent) {
                return createSelectDialogItem(bookmarkParentCallback, bookmark.seq, name).setTag(bookmark);
            }
            String url = bookmark.url;
            int drawable = bookmark.isDirectImport ? R.drawable.ic_input_light_24dp : R.drawable.ic_public_light_24dp;
            return NavigationItem.make(bookmark.seq, name, url, drawable)
                    .setNavigationCallback(bookmarkCallback).setTag(bookmark);
        }

        private NavigationItem createSelectDialogItem(NavigationItem.NavigationCallback callback, long seq, String name) {
            // Builds a folder item whose callback opens a selector. Callers attach the entity as
            // tag, which the parent callbacks check before acting.
            return NavigationItem.makeFolder(seq, name).setNavigationCallback(callback);
        }

        private List<NavigationItem> getListTypeChildren() {
            // The three list types, ids 0 to 2. Each one records the choice in settings, and
            // filterCallback later reads that choice to store the selected filter per list type.
            List<NavigationItem> list = new ArrayList<>();
            list.add(NavigationItem.make(0L, getString(R.string.novel_list), null, R.drawable.ic_list_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                GS.gs().setLastNaviSelection(ListType.Novel);
                if (v != null) {
                    v.navigateToNovelList();
                }
            }));
            list.add(NavigationItem.make(1L, getString(R.string.by_writer_list), null, R.drawable.ic_list_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                GS.gs().setLastNaviSelection(ListType.ByWriter);
                if (v != null) {
                    v.navigateToNovelList();
                }
            }));
            list.add(NavigationItem.make(2L, getString(R.string.writer_list), null, R.drawable.ic_list_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                GS.gs().setLastNaviSelection(ListType.Writer);
                if (v != null) {
                    v.navigateToNovelList();
                }
            }));
            return list;
        }

        private List<NavigationItem> getSuggestChildren() {
            // Fixed entries with ids 0 to 4. Apart from ranking, search, suggestion and watch
            // list, one entry opens the search site in the import web view.
            List<NavigationItem> list = new ArrayList<>();
            list.add(NavigationItem.make(0L, getString(R.string.navi_suggest_ranking), null, R.drawable.ic_format_list_numbered_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    v.navigateToRanking();
                }
            }));
            list.add(NavigationItem.make(1L, getString(R.string.navi_suggest_search), null, R.drawable.ic_search_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    v.navigateToSearch();
                }
            }));
            list.add(NavigationItem.make(2L, getString(R.string.site_yomou_search), null, R.drawable.ic_public_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    v.navigateToWebViewForImport(getString(R.string.site_yomou_search_url));
                }
            }));
            list.add(NavigationItem.make(3L, getString(R.string.navi_suggest_novel), null, R.drawable.ic_thumb_up_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    v.navigateToSuggestNovel();
                }
            }));
            list.add(NavigationItem.make(4L, getString(R.string.navi_watch_list), null, R.drawable.ic_info_outline_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    v.navigateToWatchList();
                }
            }));
            return list;
        }

        private List<NavigationItem> getSiteChildren() {
            List<NavigationItem> list = new ArrayList<>();
            // Ids count only the sites that are shown. With Nocturne hidden and Moonlight shown,
            // Moonlight gets id 1. The three extra sites need both the over-18 check and their own
            // show setting.
            long s = 0;
            list.add(NavigationItem.make(s++, getString(R.string.site_yomou), getString(R.string.site_yomou_url), R.drawable.ic_public_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    v.navigateToWebViewForImport(getString(R.string.site_yomou_url));
                }
            }));
            GS gs = GS.gs();
            final boolean isAgeOver18 = gs.isAgeVerificationOver18();
            if (isAgeOver18 && gs.isAgeVerificationShowNocturne()) {
                list.add(NavigationItem.make(s++, getString(R.string.site_nocturne), getString(R.string.site_nocturne_url), R.drawable.ic_public_light_24dp)
                        .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                    if (v != null) {
                        v.navigateToWebViewForImport(getString(R.string.site_nocturne_url));
                    }
                }));
            }
            if (isAgeOver18 && gs.isAgeVerificationShowMoonlight()) {
                list.add(NavigationItem.make(s++, getString(R.string.site_moonlight), getString(R.string.site_moonlight_url), R.drawable.ic_public_light_24dp)
                        .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                    if (v != null) {
                        v.navigateToWebViewForImport(getString(R.string.site_moonlight_url));
                    }
                }));
            }
            if (isAgeOver18 && gs.isAgeVerificationShowMidnight()) {
                // This is the last possible entry, so s is not advanced.
                list.add(NavigationItem.make(s, getString(R.string.site_midnight), getString(R.string.site_midnight_url), R.drawable.ic_public_light_24dp)
                        .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                    if (v != null) {
                        v.navigateToWebViewForImport(getString(R.string.site_midnight_url));
                    }
                }));
            }
            return list;
        }

        private List<NavigationItem> getOtherChildren() {
            // Fixed entries with ids 0 to 7. Each one checks the view for null before acting, so a
            // click with no view does nothing.
            List<NavigationItem> list = new ArrayList<>();
            list.add(NavigationItem.make(0L, getString(R.string.navi_tag_edit), null, R.drawable.ic_local_offer_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    v.navigateToTagList();
                }
            }));
            list.add(NavigationItem.make(1L, getString(R.string.navi_edit_bookmark), null, R.drawable.ic_bookmark_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    v.navigateToBookmarkList();
                }
            }));
            list.add(NavigationItem.make(2L, getString(R.string.navi_edit_filter), null, R.drawable.ic_filter_list_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    v.navigateToFilterList();
                }
            }));
            list.add(NavigationItem.make(3L, getString(R.string.navi_edit_excluded), null, R.drawable.ic_baseline_not_interested_24)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    v.navigateToExcludedList();
                }
            }));
            list.add(NavigationItem.make(4L, getString(R.string.navi_help), null, R.drawable.ic_help_outline_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    v.navigateToHelp();
                }
            }));
            list.add(NavigationItem.make(5L, getString(R.string.navi_rate_review), null, R.drawable.ic_rate_review_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    v.showRateReviewDialog();
                }
            }));
            list.add(NavigationItem.make(6L, getString(R.string.navi_switch_theme), null, R.drawable.ic_brightness_4_black_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    // The theme is switched before the app restarts, so the restarted app comes up
                    // in the new theme.
                    GS.gs().switchTheme();
                    v.restartApp();
                }
            }));
            list.add(NavigationItem.make(7L, getString(R.string.action_settings), null, R.drawable.ic_settings_light_24dp)
                    .setNavigationCallback((NavigationItem item, NavigationPresenter.View v) -> {
                if (v != null) {
                    v.navigateToSetting();
                }
            }));
            return list;
        }

        private static String getString(int resId) {
            // Resources are resolved through the context from RootModule, which lets this static
            // helper run from the constructor and from item builders.
            return RootModule.getContext().getString(resId);
        }
    }
}
