/*
 * Shows the user's novels in a RecyclerView and passes every user action to a NovelListPresenter,
 * which calls back through the NovelListPresenter.View methods to load cursors, switch between
 * progress, empty, hint and list states, and open dialogs. The presenter is built in onCreate from
 * the filter and sort in the arguments. Once the view exists, onViewCreated gets the parent
 * fragment's NovelListParentViewModel, feeds its filter, tag and tag-name data to the presenter,
 * and registers the dialog result listeners. Long-press starts a multi-select action mode, and the
 * overflow actions build a context menu from flags of the checked items. Each menu choice returns
 * to the presenter, sometimes after a confirmation dialog that carries the IDs and novel in a
 * Bundle.
 */
package com.ralvevo.naroureader.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.ReaderActionMode;
import com.ralvevo.naroureader.activities.NovelListActivity;
import com.ralvevo.naroureader.adapters.ContextMenuAdapter;
import com.ralvevo.naroureader.adapters.NovelListAdapter;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.customviews.EmptyView;
import com.ralvevo.naroureader.customviews.StickyHeaderRecyclerView;
import com.ralvevo.naroureader.dialogs.AlertDialogFragment;
import com.ralvevo.naroureader.dialogs.CacheSettingDialog;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.ContextMenuDialogFragment;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.dialogs.NovelInfoDialogFragment;
import com.ralvevo.naroureader.dialogs.SelectTagDialogFragment;
import com.ralvevo.naroureader.presenters.NovelListPresenter;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.FilterManager;
import com.ralvevo.naroureader.utils.SerializeUtil;
import com.ralvevo.naroureader.viewmodel.NovelListParentViewModel;
import com.ralvevo.naroureader.viewmodel.SelectTagState;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;

import java.util.ArrayList;
import java.util.List;

public class NovelListFragment extends NarouReaderChild implements NovelListPresenter.View {

    private static final String TAG = "NovelListFragment";
    /**
     * Key for the sort value in the arguments Bundle; the filter uses the literal key "KEY_ITEM",
     * which newArguments and onCreate must keep in step.
     */
    private static final String KEY_SORT = "KEY_SORT";

    private EmptyView mEmpty;
    private View mEmptyHint;
    private RecyclerView mListView;
    private NovelListAdapter mAdapter;
    private ProgressBar mProgressbar;
    private Snackbar mAlert;
    private ReaderActionMode mActionMode;
    private NovelListPresenter mPresenter;
    private NovelListParentViewModel pvm;
    private SearchView mSearchView;

    /**
     * Its callback ignores every value. Observing with it only gives pvm.goBackInterceptor an
     * active observer while back handling is enabled, and the same instance must be kept so
     * removeObserver in goBackEnable can detach it.
     */
    private final NullObserver<Boolean> nullObserver = new NullObserver<>();



    /**
     * Created disabled; goBackEnable turns it on and off, and while it is enabled back presses go
     * to the presenter instead of the default back handling.
     */
    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            mPresenter.onBackPressed();
        }
    };

    /**
     * Returns null when either value is missing, so the fragment gets no arguments and onCreate
     * falls back to a null filter and sort -1.
     */
    public static Bundle newArguments(FilterManager filter, Integer sort) {
        if(filter == null || sort == null) {
            return null;
        }
        Bundle bundle = new Bundle(2);
        bundle.putParcelable("KEY_ITEM", filter);
        bundle.putInt(KEY_SORT, sort);
        return bundle;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FilterManager filter = null;
        // Defaults used when no arguments were set; getInt's -1 default also covers a Bundle
        // without KEY_SORT.
        int sort = -1;
        Bundle arg = getArguments();
        if(arg!=null){
            filter = arg.getParcelable("KEY_ITEM");
            sort = arg.getInt(KEY_SORT, -1);
        }
        mPresenter = new NovelListPresenter(this, filter, sort);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_novel_list, container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The presenter decides which of two menus is built: the search menu with an expanded
        // SearchView, or the normal menu with filter, sort and update actions.
        if(mPresenter.isSearchViewShowing()) {
            // True when a SearchView survives from an earlier menu build. Focus is then cleared
            // again after setIconified(false), so rebuilding the menu does not re-focus the query
            // field, while the first build keeps the focus.
            boolean initialized = false;
            if(mSearchView != null) {
                initialized = true;
                mSearchView.clearFocus();
            }
            inflater.inflate(R.menu.novel_list_search, menu);
            MenuItem m = menu.findItem(R.id.action_search_view);
            mSearchView = (SearchView) m.getActionView();
            // The menu item may have no action view; the search setup is skipped then.
            if(mSearchView == null) {
                return;
            }
            mSearchView.setQueryHint(getString(R.string.tag_edit_search_hint));
            mSearchView.setIconified(false);
            if(initialized) {
                mSearchView.clearFocus();
            }
            // The presenter's current text is restored before the listener is attached, so
            // restoring the query does not fire onQueryTextChange back into the presenter; false
            // means it is not submitted.
            mSearchView.setQuery(mPresenter.searchString(), false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling;
                    // filtering happens on each text change instead.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    mPresenter.onQueryTextChange(newText);
                    return true;
                }
            });
            // Clearing mSearchView makes the next menu build treat the SearchView as new
            // (initialized stays false). Returning false lets the SearchView's own close behaviour
            // run.
            mSearchView.setOnCloseListener(() -> {
                mPresenter.onSearchViewCollapse();
                mSearchView = null;
                return false;
            });
        } else {

            inflater.inflate(R.menu.novel_list, menu);
            // The presenter controls the visibility of each action, so resetOptionsMenu must be
            // called after its state changes.
            menu.findItem(R.id.action_filter_edit).setVisible(mPresenter.shouldShowFilter());
            menu.findItem(R.id.action_sort).setVisible(mPresenter.shouldShowSort());
            menu.findItem(R.id.action_update).setVisible(mPresenter.shouldShowUpdate());
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_update) {
            mPresenter.onActionUpdateClick();
            return true;
        } else if (id == R.id.action_filter_edit) {
            mPresenter.onActionEditFilterClick();
            return true;
        } else if (id == R.id.action_sort) {
            mPresenter.onActionSortClick();
            return true;
        } else if (id == R.id.action_search) {
            mPresenter.onActionSearchClick();
            return true;
        }
        // Unhandled items return false so other menu handlers can still process them.
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter's onCreate runs before the checks below. The back callback, live-data
        // observers and result listeners are wired only when both the activity and the parent
        // fragment exist.
        mPresenter.onCreate(savedInstanceState);

        FragmentActivity a = getActivity();
        Fragment p = getParentFragment();
        if(a == null) {
            return;
        }
        if(p == null) {
            return;
        }
        // The view model is scoped to the parent fragment p, not to this fragment.
        pvm = StatefulViewModelProvider.get(p, NovelListParentViewModel.class, null);
        // Observers bound to the view lifecycle are removed when the view is destroyed and
        // registered again on the next onViewCreated.
        LifecycleOwner owner = getViewLifecycleOwner();
        mDelegate.addBackPressedCallback(owner, mBackPressedCallback);
        pvm.filterManager.observe(owner, mPresenter::onFilterChanged);
        pvm.tagSeq.observe(owner, mPresenter::onTagChanged);
        pvm.tagName.observe(owner, mPresenter::onTagNameLoaded);
        setupResultListener();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mPresenter.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.onPause();
    }

    @Override
    public void onDestroy() {
        // The presenter is torn down before the base class finishes destroying the fragment.
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActionMode.finishActionMode();
    }

    @Override
    public void resetOptionsMenu() {
        // 全メニューの更新
        mDelegate.supportInvalidateOptionsMenu();
    }

    @Override
    public void initView(boolean choiceModeSingle) {
        // Runs only while a view exists; without one no view fields or adapter are set up.
        View rootView = getView();
        if(rootView == null) {
            return;
        }
        mProgressbar = rootView.findViewById(R.id.progressBar);
        mEmpty = rootView.findViewById(android.R.id.empty);
        mEmptyHint = rootView.findViewById(R.id.emptyHint);
        mEmpty.setText(R.string.novel_list_empty_message);

        rootView.findViewById(R.id.cvFromRanking).setOnClickListener(v -> mDelegate.toRanking());
        rootView.findViewById(R.id.cvFromSearch).setOnClickListener(v -> mDelegate.toSearch());
        rootView.findViewById(R.id.cvFromWeb).setOnClickListener(v -> mDelegate.toWebViewForImport(getString(R.string.site_yomou_url)));

        Context context = getContext();
        // During action mode a tap toggles the row's check and updates the title or ends the mode;
        // otherwise the tap goes to the presenter.
        NovelListAdapter.OnItemClickListener onItemClickListener = bean -> {
            if(mActionMode.isStarted()) {
                boolean checked = !mAdapter.isItemChecked(bean.getId());
                setItemChecked(bean, checked);
                updateActionModeSelection();
            } else {
                mPresenter.onListItemClick(bean);
            }
        };
        // The row is checked only if startActionMode reports that the mode actually started.
        NovelListAdapter.OnItemLongClickListener onItemLongClickListener = bean -> {
            boolean started = mActionMode.startActionMode();
            if(started) {
                setItemChecked(bean, true);
                updateActionModeSelection();
            }
        };
        // Ignored during action mode. Otherwise the presenter gets the tapped novel and the
        // adapter's selection state for it, which later feeds showContextMenu.
        NovelListAdapter.OnOverflowClickListener onOverflowClickListener = (view, bean) -> {
            if(!mActionMode.isStarted()) {
                NovelListAdapter.CheckedState checked = mAdapter.toSelectedState(bean);
                mPresenter.onOverflowClick(bean, checked);
            }
        };
        // choiceModeSingle is passed to the adapter, but setDefaultChoiceMode right after sets
        // single-choice mode from isTablet().
        mAdapter = new NovelListAdapter(context, onItemClickListener, onItemLongClickListener, onOverflowClickListener, choiceModeSingle);
        setDefaultChoiceMode();

        mListView = rootView.findViewById(android.R.id.list);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        mListView.setLayoutManager(llm);
        // The sticky header decoration draws its headers from the same adapter that supplies the
        // rows.
        mListView.addItemDecoration( new StickyHeaderRecyclerView.StickyHeaderItemDecoration(context, mAdapter));
        mListView.setAdapter(mAdapter);
        // Created last; the click listeners above only read mActionMode when a click arrives.
        mActionMode = createActionMode();
    }

    @Override
    public void goBackEnable(boolean enabled) {
        mBackPressedCallback.setEnabled(enabled);
        if(enabled) {
            // While back handling is enabled the do-nothing observer keeps goBackInterceptor
            // observed; disabling removes that same instance.
            pvm.goBackInterceptor.observe(this.getViewLifecycleOwner(), nullObserver);
        } else {

            pvm.goBackInterceptor.removeObserver(nullObserver);
        }
    }

    @Override
    public void novelListLoaded(Cursor cursor, boolean goTop) {
        // A goTop load also jumps to the first row, for example after a filter or sort change.
        mAdapter.swapCursor(cursor);
        if(goTop) {
            mListView.scrollToPosition(0);
        }
    }

    @Override
    public void setTitle(String mainTitle, String mTagName) {
        pvm.title(Pair.create(mainTitle, mTagName));
    }

    @Override
    public void setItemSelected(long id) {
        // setSelected returns the previously selected ID. Both rows are refreshed so the old
        // highlight clears and the new one shows; rows off screen are skipped by
        // notifyItemChangedByID.
        long old = mAdapter.setSelected(id);
        notifyItemChangedByID(id);
        notifyItemChangedByID(old);
    }

    /**
     * The four show methods are mutually exclusive states: exactly one of list, progress, empty
     * text or empty hint is visible. The list is INVISIBLE rather than GONE, so it keeps its
     * layout space.
     */
    @Override
    public final void showListView() {
        mProgressbar.setVisibility(View.GONE);
        mEmpty.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mEmptyHint.setVisibility(View.GONE);
    }

    @Override
    public final void showProgress() {
        mProgressbar.setVisibility(View.VISIBLE);
        mEmpty.setVisibility(View.GONE);
        mListView.setVisibility(View.INVISIBLE);
        mEmptyHint.setVisibility(View.GONE);
    }

    @Override
    public final void showEmptyView() {
        mProgressbar.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.INVISIBLE);
        mEmptyHint.setVisibility(View.GONE);
    }

    @Override
    public final void showEmptyHint() {
        mProgressbar.setVisibility(View.GONE);
        mEmpty.setVisibility(View.GONE);
        mListView.setVisibility(View.INVISIBLE);
        mEmptyHint.setVisibility(View.VISIBLE);
    }

    @Override
    public void showFilterEdit(FilterBean filter) {
        // The host activity must be a NovelListActivity for this cast; filter editing is delegated
        // to it.
        NovelListActivity a = (NovelListActivity) getActivity();
        if(a != null) {
            a.showFilterEdit(filter);
        }
    }

    @Override
    public void showSortDialog(int checked) {
        Context context = getContext();
        if(context == null) {
            return;
        }
        // Single-choice list with the current sort preselected. Tapping an entry sends its index
        // to the presenter and dismisses the dialog at once, so there is no OK button.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.action_sort)
                .setSingleChoiceItems(R.array.simple_sort, checked, (dialog1, which) -> {
                    mPresenter.onSortItemClick(which);
                    dialog1.dismiss();
                })
                .create();
        dialog.show();
    }

    @Override
    public void showAlertDialog(List<ListBean> items) {
        AlertDialogFragment.show(this, items);
    }

    @Override
    public void showAlertMessage(@NonNull List<ListBean> items) {
        View rootView = getView();
        if(!isAdded() || rootView == null){
            return;
        }
        // One Snackbar is reused; its dismiss callback clears the field so the next call builds a
        // new one.
        if(mAlert == null) {
            mAlert = Snackbar
                    .make(rootView, R.string.novel_list_alert,
                            getResources().getInteger(R.integer.snack_bar_duration_on_action))
                    .addCallback(new Snackbar.Callback(){
                        @Override
                        public void onDismissed(final Snackbar sb, final int event){
                            mAlert = null;
                        }
                    });
        }
        // The action is rebound on every call so it always shows the latest items list, and show
        // is skipped when the bar is already visible, so repeated calls update it without
        // restarting it.
        mAlert.setAction(R.string.novel_list_alert_show, v -> mPresenter.onShowDialogClick(items));
        if(!mAlert.isShown()) {
            mAlert.show();
        }
    }

    @Override
    public void showNovelExcludeMessage(@NonNull String title) {
        View rootView = getView();
        if(isAdded() && rootView != null){
            Snackbar.make(rootView, rootView.getContext().getString(R.string.novel_list_exclude, title), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void showNovelDeleteMessage(@NonNull String title) {
        View rootView = getView();
        if(isAdded() && rootView != null){
            Snackbar.make(rootView, rootView.getContext().getString(R.string.novel_list_delete, title), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void showInfoDialog(ListBean bean) {
        NovelInfoDialogFragment.show(this, bean, R.string.close, 0, 0);
    }

    @Override
    public void showTagSelectDialog(SelectTagState selectTagState) {
        SelectTagDialogFragment.show(this, selectTagState);
    }

    @Override
    public void showChooser(String title, String url) {
        // The share text wraps the title and URL in a formatted string before the base chooser is
        // shown.
        super.showChooser(title, getString(R.string.novel_share_body_base, title, url));
    }

    @Override
    public void showContextMenu(ListBean novel, NovelListAdapter.CheckedState state, long fav) {
        Context context = getContext();
        if(context == null) {
            return;
        }
        // The selection state is reduced to the ID array, packed delete flags and the counts of
        // items with an archive and items using one; buildContextMenuItems picks the entries from
        // these.
        long[] ids = state.toIdArray();
        int selected = state.toPackedDelFlg();
        int arch = state.hasArchive.size();
        int useArch = state.useArchive.size();
        ContextMenuAdapter.ContextMenuItem[] contextMenuItems = buildContextMenuItems(novel, ids.length, selected, arch, useArch, fav);
        ContextMenuDialogFragment.show(this, novel, ids, contextMenuItems);
    }

    @Override
    public void showConfirmSetExcluded(ListBean novel, long[] ids, String note) {
        // The IDs and novel travel in this Bundle and come back as extra in the EditDialogFragment
        // result listener, where the exclude action calls onConfirmedExclude with the entered
        // note.
        Bundle b = new Bundle();
        putIDs(b, ids);
        putNovel(b, novel);
        EditDialogFragment.show(this, R.string.list_context_menu_exclude, true,
                getMultiSelectTitle(novel, ids),
                getString(R.string.list_context_menu_exclude_description),
                getString(R.string.edit_note_hint), InputType.TYPE_CLASS_TEXT, 0, false,
                note, b);
    }

    @Override
    public void finishActionMode() {
        // Null-checked because the presenter may call this before initView has created the action
        // mode.
        if(mActionMode != null) {
            mActionMode.finishActionMode();
        }
    }

    @Override
    public void requestOpenArchivedNovel(ListBean bean, int archiveNo) {
        // All open requests go up to the parent view model; this fragment does no navigation
        // itself.
        pvm.requestOpenArchivedNovel(bean, archiveNo);
    }

    @Override
    public void requestOpenArchivedIndex(ListBean bean, int archiveNo) {
        pvm.requestMoveArchivedChapter(bean, archiveNo);
    }

    @Override
    public void requestOpenIndex(ListBean bean) {
        pvm.requestMoveChapter(bean);
    }

    @Override
    public void requestOpenNovel(ListBean bean) {
        pvm.requestOpenNovel(bean);
    }

    private void setupResultListener() {
        // Listeners are registered again on each onViewCreated, so results delivered after a view
        // rebuild still reach the presenter.
        AlertDialogFragment.resultListener(this, items-> mPresenter.onAlertDialogPositiveClosed(items));
        SelectTagDialogFragment.resultListener(this, mPresenter::onTagSelectDialogPositiveClosed);
        // Each menu result is dispatched by the string resource ID of the chosen entry, the same
        // IDs buildContextMenuItems used to create it.
        ContextMenuDialogFragment.resultListener(this, (bean, ids, action, idx)-> {
            if(action == R.string.action_viewer_import) {
                mPresenter.onContextMenuImportClick(ids);
            } else if(action == R.string.list_context_menu_show_novel_info) {
                mPresenter.onContextMenuShowInfoDialogClick(bean);
            } else if(action == R.string.list_context_menu_show_writer_page) {
                // The writer page opens only when the novel has a non-empty user ID.
                if(!TextUtils.isEmpty(bean.getUserId())) {
                    mDelegate.toWebViewForImport(bean.getUserPageUrl(), true, false);
                }
            } else if(action == R.string.list_context_menu_show_index) {
                mPresenter.onContextMenuShowIndexPage(bean);
            } else if(action == R.string.list_context_menu_use_archive_on) {
                // Archive changes need confirmation. The action ID becomes the dialog's request
                // code, so the CommonDialogFragment listener below can route the answer.
                showCommonDialog(bean, ids, R.string.list_context_menu_use_archive_on_alert, R.string.list_context_menu_use_archive_on);
            } else if(action == R.string.list_context_menu_use_archive_off) {
                showCommonDialog(bean, ids, R.string.list_context_menu_use_archive_off_alert, R.string.list_context_menu_use_archive_off);
            } else if(action == R.string.list_context_menu_delete_archive) {
                showCommonDialog(bean, ids, R.string.list_context_menu_delete_archive_alert, R.string.list_context_menu_delete_archive);
            } else if(action == R.string.list_context_menu_confirm_update) {
                mPresenter.onContextMenuCheckUpdateClick(ids);
            } else if(action == R.string.list_context_menu_set_tag) {
                // idx is passed on only as a flag: true for any row index other than 0.
                mPresenter.onEditTagClick(bean, ids, idx != 0);
            } else if(action == R.string.list_context_menu_share) {
                showShareDialog(bean, ids);
            } else if(action == R.string.list_context_menu_show_in_internal_browser) {
                showInInternalBrowser(bean.getUrl());
            } else if(action == R.string.list_context_menu_show_in_external_browser) {
                showInExternalBrowser(bean.getUrl());
            } else if(action == R.string.list_context_menu_exclude) {
                mPresenter.onContextMenuSetExcludedNovel(bean, ids);
            } else if(action == R.string.list_context_menu_delete) {
                deleteNovel(bean, ids);
            }
        });
        CacheSettingDialog.resultListener(this, (ids, setting) -> mPresenter.onCacheSettingChanged(ids, setting));
        // Results without an ID array are ignored.
        EditDialogFragment.resultListener(this, (action, text, extra) -> {
            long[] ids = getIDs(extra);
            if(ids == null) {
                return;
            }
            // The share title result comes from the edit dialog opened by showShareDialog for
            // multiple selections.
            if(action == R.string.novel_list_share_title_edit_title) {
                mPresenter.onShareTitleEdited(text, ids);
            } else if(action == R.string.list_context_menu_exclude) {
                String title = getMultiSelectTitle(getNovel(extra), ids);
                mPresenter.onConfirmedExclude(title, ids, text);
            }
        });
        CommonDialogFragment.resultListener(this, (action, ret, extra) -> {
            long[] ids = getIDs(extra);
            ListBean bean = getNovel(extra);
            // Dropped only when there is neither a novel nor any ID, so a single novel or a
            // non-empty selection is enough.
            if(bean == null && (ids == null || ids.length == 0)) {
                return;
            }
            if(action == R.string.list_context_menu_delete) {
                String title = getMultiSelectTitle(bean, ids);
                mPresenter.onConfirmedDelete(title, ids);
            } else if(action == R.string.list_context_menu_use_archive_on) {
                mPresenter.onConfirmedUseArchiveOn(ids);
            } else if(action == R.string.list_context_menu_use_archive_off) {
                mPresenter.onConfirmedUseArchiveOff(ids);
            } else if(action == R.string.list_context_menu_delete_archive) {
                mPresenter.onConfirmedDeleteArchive(ids);
            }
        });
    }

    /**
     * A null item is ignored; otherwise the adapter's check state changes and only that row is
     * redrawn.
     */
    private void setItemChecked(ListBean item, boolean checked) {
        if(item == null) {
            return;
        }
        mAdapter.setItemChecked(item, checked);
        notifyItemChangedByID(item.getId());
    }

    private void notifyItemChangedByID(long id) {
        // Only rows currently laid out have a ViewHolder. Rows off screen are skipped and get
        // their state when they are bound again.
        RecyclerView.ViewHolder vh = mListView.findViewHolderForItemId(id);
        if(vh == null) {
            return;
        }
        int position = vh.getAbsoluteAdapterPosition();
        // A negative position means the holder is no longer tied to an adapter position, so there
        // is nothing to notify.
        if(position < 0) {
            return;
        }
        mAdapter.notifyItemChanged(position);
    }

    private void setDefaultChoiceMode() {
        // Single-choice highlighting is used only on tablets; action mode turns it off and
        // onDestroyActionMode calls this method again.
        mAdapter.setSingleChoiceMode(isTablet());
    }

    private void updateActionModeSelection() {
        // Unchecking the last item ends action mode; otherwise the title shows how many rows are
        // checked.
        if(mAdapter.getSelectedCount() == 0) {
            mActionMode.finishActionMode();
        } else {
            mActionMode.setTitle(mAdapter.getSelectedCount());
        }
    }

    private ReaderActionMode createActionMode() {
        return new ReaderActionMode(getActivity()) {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Entering action mode puts the adapter in multi-check mode and turns off single
                // choice so several rows can be checked.
                super.onCreateActionMode(mode, menu);
                mode.getMenuInflater().inflate(R.menu.novel_list_action, menu);
                mAdapter.setActionMode(true);
                mAdapter.setSingleChoiceMode(false);
                mPresenter.onActionModeStarted();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.context_menu_overflow) {
                    // Without checked items the overflow does nothing. Otherwise the presenter
                    // receives a null novel plus the checked state, and the mode is finished,
                    // which runs onDestroyActionMode.
                    if(!mAdapter.hasCheckedItem()) {
                        return true;
                    }
                    NovelListAdapter.CheckedState checkedItemIds = mAdapter.getCheckedItemIds();
                    mPresenter.onOverflowClick(null, checkedItemIds);
                    mode.finish();
                    return true;
                } else if(id == R.id.context_menu_select_all) {
                    // false selects every item and true inverts the current selection; both then
                    // update the title or end the mode.
                    mAdapter.selectAllItem(false);
                    updateActionModeSelection();
                    return true;
                } else if(id == R.id.context_menu_select_reverse) {
                    mAdapter.selectAllItem(true);
                    updateActionModeSelection();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                super.onDestroyActionMode(mode);
                // Leaving action mode restores the adapter's normal mode and the tablet-dependent
                // single choice, then tells the presenter.
                mAdapter.setActionMode(false);
                setDefaultChoiceMode();
                mPresenter.onActionModeDestroyed();
            }
        };
    }

    private ContextMenuAdapter.ContextMenuItem[] buildContextMenuItems(ListBean novel, int num, int selected, int arch, int useArch, long fav) {
        // The set-tag entry gets a star icon only when fav is non-zero.
        int favIcon = 0L != fav ? R.drawable.ic_grade_light_24dp : 0;
        // A null novel means the menu is for an action-mode selection, so the entries that need a
        // single novel (info, writer page, index, browsers) are left out.
        boolean favAsDropdown = (novel == null);
        ArrayList<ContextMenuAdapter.ContextMenuItem> items = new ArrayList<>(64);
        // Import is offered only when the packed flags equal exactly 4.
        boolean add = selected == 4;
        // selected holds packed delete flags: bit 4 and bit 8
        boolean del = CommonUtil.getBit(selected, 4);
        boolean exclude = CommonUtil.getBit(selected, 8);
        // Archive entries appear only when every selected item has an archive. Example: num 2,
        // arch 2, useArch 0 gives archAll true and useArchAll false, so "use archive on" and
        // "delete archive" are offered; useArch 2 offers only "use archive off".
        boolean archAll = num == arch;
        boolean useArchAll = num == useArch;
        boolean archEx = useArch > 0;
        if(add) {
            items.add(new ContextMenuAdapter.ContextMenuItem(R.string.action_viewer_import));
        }
        if(!favAsDropdown) {
            items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_show_novel_info));
            items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_show_writer_page));
            // For a single novel, the index is shown unless the novel is short, but a short novel
            // that uses an archive (useArch above 0) still gets it.
            if(!novel.isShort() || archEx) {
                items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_show_index));
            }
        }
        if(archAll) {
            if(useArchAll) {
                items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_use_archive_off));
            } else {
                items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_use_archive_on));
                items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_delete_archive));
            }
        }
        if(!del) {
            if(favAsDropdown) {
                items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_set_tag));
            } else {
                items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_set_tag, favIcon));
            }
        }
        if(!exclude) {
            items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_confirm_update));
        }
        // Share and delete are added in every case; the other entries depend on the flags above.
        items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_share));
        if(!favAsDropdown) {
            items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_show_in_internal_browser));
            items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_show_in_external_browser));
        }
        if(!exclude) {
            items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_exclude));
        }
        items.add(new ContextMenuAdapter.ContextMenuItem(R.string.list_context_menu_delete));
        // The list is copied into an array of exactly its size for the dialog.
        ContextMenuAdapter.ContextMenuItem[] arr = new ContextMenuAdapter.ContextMenuItem[items.size()];
        items.toArray(arr);
        return arr;
    }

    private void putIDs(Bundle bundle, long[] ids) {
        // The same key is read by getIDs, so both sides of a dialog round trip must use these
        // helpers.
        bundle.putLongArray("KEY_IDS", ids);
    }

    private long[] getIDs(Bundle bundle) {
        return bundle.getLongArray("KEY_IDS");
    }

    private void putNovel(Bundle bundle, ListBean novel) {
        bundle.putSerializable("KEY_LIST_BEAN", novel);
    }

    private ListBean getNovel(Bundle bundle) {
        // Read through SerializeUtil and cast back to ListBean; returns whatever is stored under
        // the key written by putNovel.
        return (ListBean) SerializeUtil.get(bundle, "KEY_LIST_BEAN");
    }

    private void showShareDialog(ListBean item, long[] ids) {
        // One novel is shared at once with its title and URL. For a selection an edit dialog asks
        // for a share title first, and its result returns with the IDs through the
        // novel_list_share_title_edit_title action.
        if(item != null) {
            showChooser(item.getTitle(), item.getUrl());
        } else {
            Bundle b = new Bundle();
            putIDs(b, ids);
            EditDialogFragment.show(this, R.string.novel_list_share_title_edit_title, true,
                    getString(R.string.novel_list_share_title_edit_title),
                    getString(R.string.novel_list_share_title_edit_hint), null, b);
        }
    }

    private void deleteNovel(ListBean novel, long[] ids) {
        // Deletion always goes through the common confirmation dialog, with the delete action as
        // its request code.
        showCommonDialog(novel, ids, R.string.list_context_menu_delete_description, R.string.list_context_menu_delete);
    }

    /**
     * The action becomes the request code and the Bundle the params, so the CommonDialogFragment
     * result listener gets both back to route the answer.
     */
    private void showCommonDialog(ListBean novel, long[] ids, int body, int action) {
        Bundle b = new Bundle();
        putIDs(b, ids);
        putNovel(b, novel);
        String title = getMultiSelectTitle(novel, ids);
        new CommonDialogFragment.Builder(this)
                .title(title)
                .message(body)
                .requestCode(action)
                .params(b)
                .positive(R.string.ok)
                .negative(R.string.cancel)
                .show();
    }

    private String getMultiSelectTitle(ListBean bean, long[] ids) {
        // The title is built from the novel's title and the number of selected IDs.
        return CommonUtil.selectedTitle(bean, ListBean::getTitle, ids.length);
    }

    @Override
    public boolean onBackKeyDown() {
        // Always returns false; back handling here goes through mBackPressedCallback instead.
        return false;
    }

    private static class NullObserver<T> implements Observer<T> {
        @Override
        public void onChanged(T data) {

        }
    }

}
