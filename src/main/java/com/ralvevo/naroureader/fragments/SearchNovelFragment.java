/*
 * Shows novel search results as the passive view of a SearchNovelPresenter. It forwards menu
 * actions, list clicks, lifecycle events and dialog results to the presenter, and draws whatever
 * the presenter asks for. The arguments carry a SearchCondition and a title string, and onCreate
 * builds the presenter from them. onViewCreated starts the presenter and then registers the dialog
 * result listeners. The adapter, RecyclerView and ProgressVisibilityManager are assigned only in
 * initView, so setData, clearList and the show/hide view methods depend on initView having run
 * first.
 */
package com.ralvevo.naroureader.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.adapters.ImportNovelBaseAdapter;
import com.ralvevo.naroureader.adapters.SearchNovelAdapter;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.customviews.RecyclerViewFastScroller;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.dialogs.NovelInfoDialogFragment;
import com.ralvevo.naroureader.dialogs.OpenNovelDialogFragment;
import com.ralvevo.naroureader.dialogs.SearchNovelDialogFragment;
import com.ralvevo.naroureader.enums.NovelOpenMode;
import com.ralvevo.naroureader.presenters.SearchNovelPresenter;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.MenuUtil;
import com.ralvevo.naroureader.utils.ProgressVisibilityManager;
import com.ralvevo.naroureader.utils.SearchCondition;
import com.ralvevo.naroureader.utils.SerializeUtil;
import com.ralvevo.naroureader.viewmodel.ViewerActivityState;

import java.util.List;

public class SearchNovelFragment extends NarouReaderChild implements SearchNovelPresenter.View {
    private SearchNovelPresenter mPresenter;
    private SearchNovelAdapter adapter;
    
    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private Snackbar mShowImportedView;
    private Snackbar mErrorView;
    private ProgressVisibilityManager mVisibilityManager;
    
    /**
     * Returns null instead of a bundle when no search condition is given. onCreate then finds no
     * arguments and builds the presenter with a null condition and a null search word.
     */
    public static Bundle newArguments(SearchCondition item, String searchWord) {
        if (item == null) {
            return null;
        }
        Bundle bundle = new Bundle(1);
        bundle.putSerializable("KEY_ITEM", item);
        bundle.putString("KEY_TITLE", searchWord);
        return bundle;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SearchCondition item = null;
        String searchWord = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The key must match the one written by newArguments. A missing or different key
            // yields no condition for the presenter.
            item = (SearchCondition) SerializeUtil.get(bundle, "KEY_ITEM");
            searchWord = bundle.getString("KEY_TITLE");
        }
        
        mPresenter = new SearchNovelPresenter(this, item, searchWord);
    }
    
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.search_novel, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // The search action's visibility is decided by the presenter. The show-imported check mark
        // is copied from the global setting each time the menu is prepared, so it always reflects
        // GS and not the last tap.
        MenuUtil.visible(menu, R.id.action_search, mPresenter.shouldShowActionSearch());
        MenuItem item = menu.findItem(R.id.action_show_imported);
        if (item != null) {
            item.setChecked(GS.gs().isShowImported());
        }
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_search) {
            mPresenter.onActionSearchClick();
            return true;
        } else if (id == R.id.action_import) {
            mPresenter.onActionImport(getSelectedListBeans());
            return true;
        } else if (id == R.id.action_exclude) {
            mPresenter.onActionExclude(getSelectedListBeans());
            return true;
        } else if (id == R.id.action_show_imported) {
            // isChecked() still holds the value set in onPrepareOptionsMenu, so its negation is
            // the state the user is switching to. The item is not re-checked here; it picks up the
            // new value from GS when the menu is next prepared.
            mPresenter.onActionShowImported(!item.isChecked());
            return true;
        } else if (id == R.id.action_reset_open_mode) {
            mPresenter.onActionResetOpenMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void setActionBar(ActionBar actionBar) {
        // The localized default string is handed to the presenter, which returns the text actually
        // shown as the title.
        actionBar.setTitle(mPresenter.title(getString(R.string.navi_suggest_search)));
    }
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_import_novel, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter starts only after the view is inflated, because initView returns early
        // while getView() is null.
        mPresenter.onCreate(savedInstanceState);
        setupResultListener();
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
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mPresenter.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Presenter teardown follows the view's lifetime. The presenter object created in onCreate
        // stays with the fragment across view recreation.
        mPresenter.onDestroy();
    }
    
    @Override
    public void initView() {
        // Without a view or a context this returns silently and leaves every view field
        // unassigned.
        final View v = getView();
        if (v == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        
        mRecyclerView = v.findViewById(android.R.id.list);
        ProgressBar progressBar = v.findViewById(android.R.id.progress);
        mEmptyView = v.findViewById(android.R.id.empty);
        mVisibilityManager = new ProgressVisibilityManager(mRecyclerView, progressBar, mEmptyView);
        // The list starts in the "not searched" empty state until the presenter delivers a cursor.
        showEmptyView(R.string.search_is_not_searched);
        
        // Row clicks go to the presenter, and when the adapter shows its load-more row, the
        // presenter fetches the next page. That row only appears after setShowLoadMore(true).
        adapter = new SearchNovelAdapter(new ImportNovelBaseAdapter.Callback() {
            @Override
            public void onListItemClick(ListBean item) {
                mPresenter.onListItemClick(item);
            }
            
            @Override
            public void onLoadMoreShown() {
                mPresenter.additionalLoading();
            }
        });
        // SearchNovelAdapter must return a consistent id for each row, so RecyclerView can keep
        // item views across cursor swaps.
        adapter.setHasStableIds(true);
        
        RecyclerViewFastScroller fastScroller = v.findViewById(R.id.fastScroller);
        // After every layout pass, the fast scroller decides whether to hide itself from the
        // adapter's current item count. The override therefore depends on the adapter field
        // already being set, as it is by the lines above.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                fastScroller.checkHideFastScroller(this, adapter.getItemCount());
            }
        };
        fastScroller.setRecyclerView(mRecyclerView);
        fastScroller.setViews(R.layout.view_fast_scroller, R.id.fast_scroller_thumb, R.id.fast_scroller_track);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));
        mRecyclerView.setAdapter(adapter);
    }
    
    @Override
    public void resetOptionsMenu() {
        mDelegate.supportInvalidateOptionsMenu();
    }
    
    @Override
    public void setData(Cursor cursor, boolean clearSearchTitle) {
        adapter.swapCursor(cursor, clearSearchTitle);
    }
    
    @Override
    public void setShowLoadMore(boolean show) {
        adapter.setHasMore(show);
    }
    
    @Override
    public void showProgressView() {
        mVisibilityManager.showProgressView();
    }
    
    @Override
    public void showSearchList() {
        mVisibilityManager.showMainView();
    }
    
    @Override
    public void showAllItemIsHiddenMessage() {
        // Skips the call while the message is still shown or queued, so repeated calls do not
        // stack duplicate indefinite Snackbars.
        if (mShowImportedView != null && mShowImportedView.isShownOrQueued()) {
            return;
        }
        mShowImportedView =
                Snackbar.make(mRecyclerView, R.string.import_all_item_is_hidden_message, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.import_show_hidden_item, v -> mPresenter.onShowHiddenItemClick());
        mShowImportedView.show();
    }
    
    @Override
    public void hideAllItemIsHiddenMessage() {
        // The reference is cleared only when a visible message was dismissed. The next
        // showAllItemIsHiddenMessage call then creates a fresh one.
        if (mShowImportedView != null && mShowImportedView.isShownOrQueued()) {
            mShowImportedView.dismiss();
            mShowImportedView = null;
        }
    }
    
    @Override
    public void showNoSearchResultMessage() {
        showEmptyView(R.string.search_no_result);
    }
    
    @Override
    public void showLoadDataErrorMessage() {
        showEmptyView(R.string.load_data_error);
    }
    
    @Override
    public void showAccessError() {
        // Each call builds a new indefinite Snackbar and keeps only the latest in mErrorView.
        // hideAccessError dismisses that one through this field.
        mErrorView =
                Snackbar.make(mRecyclerView, R.string.search_access_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, v -> mPresenter.onAccessErrorRetryClick());
        mErrorView.show();
    }
    
    @Override
    public void hideAccessError() {
        if (mErrorView != null && mErrorView.isShownOrQueued()) {
            mErrorView.dismiss();
        }
    }
    
    @Override
    public void showSearchDialog(SearchCondition object) {
        SearchNovelDialogFragment.show(this, object);
    }
    
    @Override
    public void showInfoDialog(ListBean item) {
        // Holds a string resource for the negative button and stays 0 for imported or excluded
        // items. For example, an imported item gets "open" only, an excluded item gets "unset
        // excluded", and any other item gets "show first page" plus an import button.
        int negativeListener = 0;
        int positiveBtnRes;
        if (item.isImported()) {
            positiveBtnRes = R.string.action_open;
        } else if (item.isExecluded()) {
            positiveBtnRes = R.string.unset_excluded;
        } else {
            negativeListener = R.string.action_viewer_import;
            positiveBtnRes = R.string.novel_info_dialog_show_1st_page;
        }
        
        NovelInfoDialogFragment.show(this, item, positiveBtnRes, R.string.close, negativeListener);
    }
    
    @Override
    public void showConfirmResetOpenModeMessage(NovelOpenMode oldMode, NovelOpenMode newMode) {
        final View v = getView();
        if (!isAdded() || v == null) {
            return;
        }
        // The Snackbar length comes from an integer resource, so the time the user has to cancel
        // can be tuned without code changes.
        final int duration = getResources().getInteger(R.integer.snack_bar_duration_on_action);
        Snackbar.make(v, R.string.dialog_open_novel_reset_message, duration)
                .setAction(R.string.cancel, view -> mPresenter.cancelResetOpenMode(oldMode, newMode))
                .show();
    }
    
    @Override
    public void showOpenNovelDialog(ListBean item, int initSelection) {
        OpenNovelDialogFragment.show(this, item, initSelection);
    }
    
    @Override
    public void showStartImportMessage(int memo) {
        final View v = getView();
        if (!isAdded() || v == null) {
            return;
        }
        // memo is the count formatted into the import_count string.
        Snackbar.make(v, getString(R.string.import_count, memo), Snackbar.LENGTH_LONG).show();
    }
    
    @Override
    public void showConfirmDialogForExclude() {
        // The request code R.string.action_exclude is the one matched in setupResultListener. The
        // text the user enters there reaches the presenter as resultText.
        EditDialogFragment
                .show(this, R.string.action_exclude, true, getString(R.string.action_exclude),
                        getString(R.string.set_excluded_confirm_message), getString(R.string.edit_note_hint),
                        InputType.TYPE_CLASS_TEXT, 0, false, null, null);
    }
    
    @Override
    public void showConfirmDialogForReleaseExclude(ListBean item) {
        // The item travels through the dialog's params under "KEY_ITEM", and the
        // CommonDialogFragment listener reads it back from there.
        Bundle bundle = new Bundle(1);
        bundle.putSerializable("KEY_ITEM", item);
        new CommonDialogFragment.Builder(this)
                .title(R.string.unset_excluded)
                .message(R.string.novel_info_dialog_unset_excluded_confirm_message)
                .requestCode(R.string.unset_excluded)
                .params(bundle)
                .positive(R.string.ok)
                .negative(R.string.cancel)
                .show();
    }
    
    @Override
    public void showStartExcludeMessage(int memo) {
        final View v = getView();
        if (!isAdded() || v == null) {
            return;
        }
        Snackbar.make(v, getString(R.string.exclude_count, memo), Snackbar.LENGTH_LONG).show();
    }
    
    @Override
    public void showNotSelectedMessage() {
        final View v = getView();
        if (!isAdded() || v == null) {
            return;
        }
        Snackbar.make(v, R.string.not_selected, Snackbar.LENGTH_LONG).show();
    }
    
    @Override
    public void clearSelection(ListBean exclude) {
        adapter.clearSelection(exclude);
    }
    
    @Override
    public void clearList() {
        // A null cursor empties the adapter, and a null exclude clears every selection.
        // Re-attaching the same adapter makes RecyclerView drop its current item views and start
        // again from the top.
        setData(null, false);
        clearSelection(null);
        mRecyclerView.setAdapter(adapter);
    }
    
    @Override
    public void toChapterList(ListBean item, int zeroBasedPageToLoad) {
        mDelegate.toChapterList(item, zeroBasedPageToLoad);
    }
    
    @Override
    public void toWebView(ViewerActivityState state) {
        mDelegate.toWebView(state);
    }
    
    @Override
    public boolean onBackKeyDown() {
        // Returning false leaves the back key unconsumed, so whatever handles it after this
        // fragment runs as usual.
        return false;
    }
    
    private void setupResultListener() {
        // The positive button means "unset excluded" for excluded items and "open" for all others,
        // matching the labels chosen in showInfoDialog. Any other result falls to the default
        // branch with no action.
        NovelInfoDialogFragment.resultListener(this, (ret, item) -> {
            switch (ret) {
                case DialogInterface.BUTTON_NEUTRAL:
                    mPresenter.onStoryDialogNeutralButtonClick(item);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    if (item.isExecluded()) {
                        mPresenter.onStoryDialogReleaseExcludeClick(item);
                        break;
                    }
                    mPresenter.onStoryDialogOpenClick(item);
                    break;
                default:
                    break;
            }
        });
        OpenNovelDialogFragment.resultListener(this, (newMode, item, zeroBasedPageToLoad)
                -> mPresenter.onOpenNovelPositiveClose(newMode, item, zeroBasedPageToLoad));
        // Only results carrying the unset-excluded request code are handled; the item comes back
        // from the params bundle stored by showConfirmDialogForReleaseExclude.
        CommonDialogFragment.resultListener(this, (requestCode, resultCode, params) -> {
            if (R.string.unset_excluded == requestCode) {
                ListBean item = (ListBean) SerializeUtil.get(params, "KEY_ITEM");
                mPresenter.onConfirmedUnsetExclude(item);
            }
        });
        SearchNovelDialogFragment.resultListener(this, mPresenter::onSearchNovelDialogPositiveButtonClick);
        // The checked items are read when the dialog is confirmed, not when it was opened, so
        // selection changes made in between are included.
        EditDialogFragment.resultListener(this, (requestCode, resultText, params) -> {
            if (R.string.action_exclude == requestCode) {
                mPresenter.onConfirmedExclude(getSelectedListBeans(), resultText);
            }
        });
    }
    
    /**
     * Returns the rows currently checked in the adapter; import, exclude and the exclude
     * confirmation all act on this list.
     */
    private List<ListBean> getSelectedListBeans() {
        return adapter.getCheckedItemList();
    }
    
    /**
     * Sets the message before switching visibility, so the empty view never appears with stale
     * text.
     */
    private void showEmptyView(@StringRes int message) {
        mEmptyView.setText(message);
        mVisibilityManager.showEmptyView();
    }
}
