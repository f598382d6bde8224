/*
 * Shows a list of novels that the user can import, exclude, sort or open, with an
 * ImportNovelPresenter running in one of three modes (Share with a URL, Suggest or WatchList)
 * taken from the fragment arguments. The presenter is built in onCreate and then receives
 * lifecycle, menu, list and dialog events. It calls back through the View methods to build the
 * list (initView), feed it cursors (setData), switch between the progress, list and empty views,
 * and show snackbars and dialogs. The adapter and the visibility manager exist only after initView
 * has run, so the View methods that use them depend on the presenter calling initView first.
 */
package com.ralvevo.naroureader.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.adapters.ImportNovelAdapter;
import com.ralvevo.naroureader.adapters.ImportNovelBaseAdapter;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.customviews.RecyclerViewFastScroller;
import com.ralvevo.naroureader.customviews.StickyHeaderRecyclerView;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.dialogs.NovelInfoDialogFragment;
import com.ralvevo.naroureader.dialogs.OpenNovelDialogFragment;
import com.ralvevo.naroureader.enums.ImportMode;
import com.ralvevo.naroureader.enums.NovelOpenMode;
import com.ralvevo.naroureader.presenters.ImportNovelPresenter;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.MenuUtil;
import com.ralvevo.naroureader.utils.ProgressVisibilityManager;
import com.ralvevo.naroureader.utils.SerializeUtil;
import com.ralvevo.naroureader.viewmodel.ViewerActivityState;

import java.util.List;

public class ImportNovelFragment extends ReaderFragmentBase implements ImportNovelPresenter.View {
    /**
     * Argument keys. KEY_MODE holds an ImportMode, and KEY_URL is set only by
     * newArgumentsForImport.
     */
    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_MODE = "KEY_MODE";
    private ProgressVisibilityManager mVisibilityManager;
    private TextView mEmptyView;
    private RecyclerView mRecyclerView;
    private Snackbar mShowImportedView;
    private Snackbar mErrorView;
    private ImportNovelPresenter mPresenter;
    private ImportNovelAdapter adapter;

    public ImportNovelFragment() {
    }

    /**
     * Share mode is the only mode that carries a URL, so the bundle is sized for two entries.
     */
    public static Bundle newArgumentsForImport(String url) {
        Bundle args = new Bundle(2);
        args.putString(KEY_URL, url);
        args.putSerializable(KEY_MODE, ImportMode.Share);
        return args;
    }

    /**
     * No URL is stored here, so onCreate reads KEY_URL as null and passes null to the presenter.
     */
    public static Bundle newArgumentsForSuggest() {
        Bundle args = new Bundle(1);
        args.putSerializable(KEY_MODE, ImportMode.Suggest);
        return args;
    }

    public static Bundle newArgumentsForWatchList() {
        Bundle args = new Bundle(1);
        args.putSerializable(KEY_MODE, ImportMode.WatchList);
        return args;
    }

    /**
     * The presenter is created only when the arguments exist and carry a mode; otherwise
     * mPresenter stays null, a case that only onPrepareOptionsMenu checks for.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) return;
        ImportMode mode;
        mode = (ImportMode) SerializeUtil.get(args, KEY_MODE);
        if (mode == null) return;
        String url = args.getString(KEY_URL);
        mPresenter = new ImportNovelPresenter(this, mode, url);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.import_novel, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item;
        item = menu.findItem(R.id.action_show_imported);
        // The check mark is read from the global GS setting each time the menu is prepared, not
        // kept in the menu item.
        if (item != null) item.setChecked(GS.gs().isShowImported());
        // The sort item is shown only when a presenter exists and its showActionSort returns true.
        MenuUtil.visible(menu, R.id.action_sort, mPresenter != null && mPresenter.showActionSort());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_import) {
            // Import and Exclude act on the rows currently checked in the adapter.
            mPresenter.onActionImport(getSelectedListBeans());
        } else if (itemId == R.id.action_exclude) {
            mPresenter.onActionExclude(getSelectedListBeans());
        } else if (itemId == R.id.action_show_imported) {
            // The item is not toggled here; the inverted state is passed as the requested value,
            // and the check mark is refreshed from GS the next time the menu is prepared.
            mPresenter.onActionShowImported(!item.isChecked());
        } else if (itemId == R.id.action_sort) {
            mPresenter.onActionSort();
        } else if (itemId == R.id.action_reset_open_mode) {
            mPresenter.onActionResetOpenMode();
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void setActionBar(ActionBar actionBar) {
        // The title comes from the presenter's titleResID field, so the presenter must already
        // exist when the action bar is set.
        actionBar.setTitle(mPresenter.titleResID);
    }

    @Override
    public android.view.View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_import_novel, container, false);
    }

    @Override
    public void onViewCreated(@NonNull android.view.View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter starts only after the view exists, because initView, which it may call,
        // returns early while getView() is null.
        mPresenter.onCreate(savedInstanceState);
        // Dialog result listeners are registered each time the view is created, after the
        // presenter has started.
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
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is torn down with the view, matching its start in onViewCreated rather
        // than the fragment's own lifecycle.
        mPresenter.onDestroy();
    }

    @Override
    public void showInfoDialog(ListBean listBean) {
        int positiveCaption;
        int neutralCaption;
        // An imported novel gets an Open positive button and a neutral caption of 0. A new novel
        // gets "show 1st page" as positive and Import as neutral, and both are handled by the
        // listener in setupResultListener.
        if (listBean.isImported()) {
            neutralCaption = 0;
            positiveCaption = R.string.action_open;
        } else {
            neutralCaption = R.string.action_viewer_import;
            positiveCaption = R.string.novel_info_dialog_show_1st_page;
        }
        NovelInfoDialogFragment.show(this, listBean, positiveCaption, R.string.close, neutralCaption);
    }

    @Override
    public void showConfirmResetOpenModeMessage(NovelOpenMode oldMode, NovelOpenMode newMode) {
        android.view.View view = getView();
        // The snackbar needs an attached fragment with a live view to anchor on.
        if (!isAdded() || view == null) return;
        Snackbar.make(view, R.string.dialog_open_novel_reset_message, getResources().getInteger(R.integer.snack_bar_duration_on_action))
                .setAction(R.string.cancel, v -> mPresenter.cancelResetOpenMode(oldMode, newMode))
                .show();
    }

    private void setupResultListener() {
        NovelInfoDialogFragment.resultListener(this, (which, bean) -> {
            // Only the positive and neutral buttons are forwarded; Close and any other result are
            // ignored.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    mPresenter.onStoryDialogPositiveButtonClick(bean);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    mPresenter.onStoryDialogNeutralButtonClick(bean);
                    break;
                default:
                    break;
            }
        });
        EditDialogFragment.resultListener(this, (which, value, extras) -> {
            // R.string.action_exclude serves as the request id set in showConfirmDialogForExclude.
            // The selection is read again here, so it is whatever is checked when the dialog
            // closes, and it is passed with the dialog's value.
            if (R.string.action_exclude != which) return;
            mPresenter.onConfirmedExclude(getSelectedListBeans(), value);
        });
        OpenNovelDialogFragment.resultListener(this, (result, bean, position) -> mPresenter.onOpenNovelPositiveClose(result, bean, position));
    }

    private List<ListBean> getSelectedListBeans() {
        // Uses the adapter created in initView.
        return adapter.getCheckedItemList();
    }

    /**
     * Builds the list UI. It returns without doing anything when there is no view or context,
     * which leaves adapter and mVisibilityManager null.
     */
    @Override
    public void initView(String url, String author) {
        android.view.View fragmentView = getView();
        if (fragmentView == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        ProgressBar progressView;
        mRecyclerView = fragmentView.findViewById(android.R.id.list);
        progressView = fragmentView.findViewById(android.R.id.progress);
        mEmptyView = fragmentView.findViewById(android.R.id.empty);
        mVisibilityManager = new ProgressVisibilityManager(mRecyclerView, progressView, mEmptyView);
        // A row tap goes to the presenter, and the load-more row becoming visible triggers
        // additionalLoading to fetch more items.
        adapter = new ImportNovelAdapter(url, author, new ImportNovelBaseAdapter.Callback() {
            @Override
            public void onListItemClick(ListBean listBean) {
                mPresenter.onListItemClick(listBean);
            }

            @Override
            public void onLoadMoreShown() {
                mPresenter.additionalLoading();
            }
        });
        // Stable ids let RecyclerView keep item identity across cursor swaps.
        adapter.setHasStableIds(true);
        RecyclerViewFastScroller fastScroller = fragmentView.findViewById(R.id.fastScroller);
        // After every layout pass, the fast scroller re-checks whether it should hide, using the
        // current item count.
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
        // The sticky header decoration reads its headers from the adapter, whose header column is
        // set through setHeaderColumn.
        mRecyclerView.addItemDecoration(new StickyHeaderRecyclerView.StickyHeaderItemDecoration(context, adapter));
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void resetOptionsMenu() {
        mDelegate.supportInvalidateOptionsMenu();
    }

    @Override
    public void setData(Cursor data, boolean showLoadMore) {
        // Replaces the adapter's cursor and states in the same step whether a load-more row
        // follows the data.
        adapter.swapCursor(data, showLoadMore);
    }

    @Override
    public void setShowLoadMore(boolean hasMore) {
        adapter.setHasMore(hasMore);
    }

    @Override
    public void setHeaderColumn(String column) {
        adapter.setHeaderColumnName(column);
    }

    @Override
    public void showProgressView() {
        mVisibilityManager.showProgressView();
    }

    @Override
    public void showMainView(boolean animate) {
        mVisibilityManager.showMainView(animate);
    }

    @Override
    public void showLoadDataErrorMessage() {
        // The one empty view is shared by this error and showNoItemForImport, so its text is set
        // before it is shown.
        mEmptyView.setText(R.string.load_data_error);
        mVisibilityManager.showEmptyView();
    }

    @Override
    public void showAllItemIsHiddenMessage() {
        // An indefinite snackbar that is already shown or queued is not stacked a second time.
        if (mShowImportedView != null && mShowImportedView.isShownOrQueued()) return;
        mShowImportedView = Snackbar.make(mRecyclerView, R.string.import_all_item_is_hidden_message, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.import_show_hidden_item, v -> mPresenter.onShowHiddenItemClick());
        mShowImportedView.show();
    }

    @Override
    public void hideAllItemIsHiddenMessage() {
        if (mShowImportedView != null && mShowImportedView.isShownOrQueued()) {
            mShowImportedView.dismiss();
            // Clearing the reference lets the next show call build a fresh snackbar.
            mShowImportedView = null;
        }
    }

    @Override
    public void showStartImportMessage(int size) {
        android.view.View view = getView();
        if (!isAdded() || view == null) return;
        Snackbar.make(view, getString(R.string.import_count, size), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showConfirmDialogForExclude() {
        // The first argument is the request id that the EditDialogFragment listener filters on, so
        // the two must stay the same.
        EditDialogFragment.show(this, R.string.action_exclude, true,
                getString(R.string.action_exclude),
                getString(R.string.set_excluded_confirm_message),
                getString(R.string.edit_note_hint),
                1, 0, false, null, null
        );
    }

    @Override
    public void showSortDialog(int selected) {
        Context context = getContext();
        if (null == context) return;
        new AlertDialog.Builder(context)
                .setTitle(R.string.action_sort)
                .setSingleChoiceItems(R.array.simple_watch_sort, selected, (dialog, which) -> {
                    mPresenter.onSortItemClick(which);
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    @Override
    public void showStartExcludeMessage(int size) {
        android.view.View view = getView();
        if (!isAdded() || view == null) return;
        Snackbar.make(view, getString(R.string.exclude_count, size), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showNotSelectedMessage() {
        android.view.View view = getView();
        if (!isAdded() || view == null) return;
        Snackbar.make(view, R.string.not_selected, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showAccessError() {
        // Each call builds a new indefinite snackbar and overwrites mErrorView, which stays up
        // until Retry is pressed or hideAccessError dismisses it.
        mErrorView = Snackbar.make(mRecyclerView, R.string.search_access_error, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry, view -> mPresenter.onAccessErrorRetryClick());
        mErrorView.show();
    }

    @Override
    public void hideAccessError() {
        if (mErrorView != null && mErrorView.isShownOrQueued()) {
            // Unlike hideAllItemIsHiddenMessage, the reference is kept after dismissal.
            mErrorView.dismiss();
        }
    }

    @Override
    public void showNoItemForImport() {
        mEmptyView.setText(R.string.no_import);
        mVisibilityManager.showEmptyView();
    }

    @Override
    public void showOpenNovelDialog(ListBean listBean, int longclickType) {
        OpenNovelDialogFragment.show(this, listBean, longclickType);
    }

    @Override
    public void clearSelection(ListBean listBean) {
        adapter.clearSelection(listBean);
    }

    @Override
    public void toChapterList(ListBean listBean, int sourceCode) {
        mDelegate.toChapterList(listBean, sourceCode);
    }

    @Override
    public void toWebView(ViewerActivityState state) {
        mDelegate.toWebView(state);
    }

    @Override
    public boolean onBackKeyDown() {
        // Returning false leaves the back key to default handling.
        return false;
    }
}
