/*
 * Shows one ranking page as a passive view for RankingPagePresenter. Menu actions, item taps and
 * dialog results are forwarded to the presenter, which calls back through the View methods to fill
 * the list, switch between list, progress and empty text, and show messages or navigate. The
 * presenter is created in onCreate from the ranking type in the arguments. Its onCreate runs once
 * the view exists; resume, pause and destroy follow the fragment and its view. Selections for
 * import and exclude are always read from the adapter's checked items at the moment they are
 * needed.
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
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.adapters.ImportNovelBaseAdapter;
import com.ralvevo.naroureader.adapters.RankingAdapter;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.customviews.RecyclerViewFastScroller;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.dialogs.NovelInfoDialogFragment;
import com.ralvevo.naroureader.dialogs.OpenNovelDialogFragment;
import com.ralvevo.naroureader.enums.RankingType;
import com.ralvevo.naroureader.presenters.RankingActivityPresenter;
import com.ralvevo.naroureader.presenters.RankingPagePresenter;
import com.ralvevo.naroureader.utils.ProgressVisibilityManager;
import com.ralvevo.naroureader.viewmodel.ViewerActivityState;

import java.util.List;

public class RankingPageFragment extends NarouReaderChild implements RankingPagePresenter.View {

    /**
     * Stores the ranking type in the fragment arguments, which the framework restores when it
     * recreates the fragment, so onCreate can read it back.
     */
    @SuppressWarnings("SameParameterValue")
    public static Fragment newInstance(RankingType rankingType) {
        Fragment fragment = new RankingPageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_RANKING_TYPE, rankingType);
        fragment.setArguments(bundle);
        return fragment;
    }

    private static final String KEY_RANKING_TYPE = "KEY_RANKING_TYPE";

    /**
     * Set only when the host activity implements Parent and null otherwise, so every use checks
     * for null first.
     */
    private RankingActivityPresenter.Parent mParent;
    private RankingPagePresenter mPresenter;

    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private Snackbar mShowImportedView;
    private ProgressVisibilityManager mVisibilityManager;
    private RankingAdapter adapter;

    public RankingPageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Falls back to the daily ranking when the fragment was created without arguments.
        RankingType rankingType;
        Bundle bundle = getArguments();
        if(bundle != null) {
            rankingType = ((RankingType)bundle.getSerializable(KEY_RANKING_TYPE));
        } else {
            rankingType = RankingType.Daily;
        }
        // Built before any view exists; the presenter's own onCreate is deferred to onViewCreated.
        mPresenter = new RankingPagePresenter(this, rankingType);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.ranking, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the import, exclude and refresh items are consumed; any other id returns false so
        // other menu handlers still get it.
        boolean handled = true;
        int itemId = item.getItemId();

        if (R.id.action_import == itemId) {
            // Import and exclude receive the items checked in the adapter right now; an empty list
            // is passed as is and left to the presenter.
            mPresenter.onActionImport(getSelectedListBeans());
        } else if (R.id.action_exclude == itemId) {
            mPresenter.onActionExclude(getSelectedListBeans());
        } else if (R.id.action_refresh == itemId) {
            mPresenter.onActionRefresh();
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof RankingActivityPresenter.Parent) {
            mParent = (RankingActivityPresenter.Parent)context;
        } else {
            mParent = null;
        }
    }

    @Override
    public void onDetach() {
        // Cleared before detaching so the snackbar action and later callbacks cannot reach an
        // activity that is no longer the host.
        mParent = null;
        super.onDetach();
    }

    /**
     * The layout must contain the list, progress and empty views under the android ids, plus the
     * fastScroller view, because initView looks them up.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_import_novel, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog result listeners are registered on every view creation, so results delivered
        // after recreation still reach the presenter.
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
    public void onDestroyView() {
        // The presenter is torn down with the view rather than the fragment, since the views it
        // drives become stale at this point.
        mPresenter.onDestroy();
        super.onDestroyView();
    }

    /**
     * Returning false leaves the back key unconsumed.
     */
    @Override
    public boolean onBackKeyDown() {
        return false;
    }

    @Override
    public void initView() {
        // Returns without building anything when the view or context is missing, so this only has
        // an effect between view creation and detach.
        View view = getView();
        if(view == null) {
            return;
        }

        Context context;
        context = getContext();
        if(context == null) {
            return;
        }

        mRecyclerView = view.findViewById(android.R.id.list);
        ProgressBar mProgressBar = view.findViewById(android.R.id.progress);
        mEmptyView = view.findViewById(android.R.id.empty);
        // Keeps exactly one of the list, progress bar and empty text visible at a time.
        mVisibilityManager = new ProgressVisibilityManager(mRecyclerView, mProgressBar, mEmptyView);
        adapter = new RankingAdapter(
                new ImportNovelBaseAdapter.Callback() {
                    @Override
                    public void onListItemClick(ListBean listBean) {
                        mPresenter.onListItemClick(listBean);
                    }

                    @Override
                    public void onLoadMoreShown() {
                        /* ランキングは追加読み込みはない */
                    }
                }
        );
        adapter.setHasStableIds(true);
        final RecyclerViewFastScroller fastScroller = view.findViewById(R.id.fastScroller);

        // Every layout pass rechecks the adapter's item count so the fast scroller can hide when
        // the list does not need it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context) {
            @Override
            public void onLayoutChildren(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                fastScroller.checkHideFastScroller(this, adapter.getItemCount());
            }
        };
        fastScroller.setRecyclerView(mRecyclerView);
        fastScroller.setViews(R.layout.view_fast_scroller,
                R.id.fast_scroller_thumb,
                R.id.fast_scroller_track);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));
        mRecyclerView.setAdapter(adapter);

        if(mParent != null) {
            LiveData<Boolean> isImported = mParent.isShowImported();
            // The presenter receives each change of the parent's show-imported flag for as long as
            // this fragment's lifecycle is active.
            isImported.observe(this, mPresenter::onShowImportedChange);
        }
    }

    @Override
    public void showFailedToGetRankingMessage() {
        // The failure text is written into the empty view, which is then shown in place of the
        // list.
        mEmptyView.setText(R.string.ranking_failed_to_get);
        mVisibilityManager.showEmptyView();
    }

    @Override
    public void setData(Cursor cursor) {
        adapter.swapCursor(cursor, false);
    }

    @Override
    public void showRankingList() {
        mVisibilityManager.showMainView();
    }

    @Override
    public void hideRankingList() {
        // Hiding the list means showing the progress bar while data loads.
        mVisibilityManager.showProgressView();
    }

    @Override
    public void showAllItemIsHiddenMessage() {
        // Creates a new indefinite snackbar only when none is shown or queued, so repeated calls
        // do not stack messages.
        if(mShowImportedView == null || !mShowImportedView.isShownOrQueued()) {
            mShowImportedView =
                    Snackbar.make(mRecyclerView, R.string.import_all_item_is_hidden_message, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.import_show_hidden_item, view -> {
                                // The action asks the parent activity to turn on showing imported
                                // items.
                                if(mParent != null) {
                                    mParent.setShowImported();
                                }
                            });
            mShowImportedView.show();
        }
    }

    @Override
    public void hideAllItemIsHiddenMessage() {
        if(mShowImportedView != null && mShowImportedView.isShownOrQueued()) {
            // The reference is dropped after dismissal so the next show call builds a fresh
            // snackbar.
            mShowImportedView.dismiss();
            mShowImportedView = null;
        }
    }

    @Override
    public void showInfoDialog(ListBean listBean) {
        // Already imported novels get an open button and leave viewerImport at 0. Other novels get
        // a first-page button and an import button.
        @StringRes int open = 0, close = R.string.close, viewerImport = 0;
        if(listBean.isImported()) {
            open = R.string.action_open;
        } else {
            open = R.string.novel_info_dialog_show_1st_page;
            viewerImport = R.string.action_viewer_import;
        }

        NovelInfoDialogFragment.show(this, listBean,
                open,
                close,
                viewerImport);
    }

    @Override
    public void showOpenNovelDialog(ListBean listBean, int indicatedAt) {
        OpenNovelDialogFragment.show(this, listBean, indicatedAt);
    }

    @Override
    public void showStartImportMessage(int size) {
        View view = getView();
        // Skipped when the fragment is detached or has no view, because a snackbar needs a view to
        // anchor to.
        if(isAdded() && view != null) {
            Snackbar.make(view, getString(R.string.import_count, size), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void showConfirmDialogForExclude() {
        EditDialogFragment.show(this,
                R.string.action_exclude,
                true,
                getString(R.string.action_exclude),
                getString(R.string.set_excluded_confirm_message),
                getString(R.string.edit_note_hint),
                InputType.TYPE_CLASS_TEXT,
                0,
                false,
                null,
                null
        );
    }

    @Override
    public void showStartExcludeMessage(int size) {
        View view = getView();
        if(isAdded() && view != null) {
            Snackbar.make(view, getString(R.string.exclude_count, size), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void showItemNotSelectedMessage() {
        View view = getView();
        if(isAdded() && view != null) {
            Snackbar.make(view, R.string.not_selected, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void clearSelection(ListBean bean) {
        adapter.clearSelection(bean);
    }

    @Override
    public void toChapterList(ListBean bean, int indicatedAt) {
        // Navigation goes through the delegate inherited from the base fragment.
        mDelegate.toChapterList(bean, indicatedAt);
    }

    @Override
    public void toWebView(ViewerActivityState state) {
        mDelegate.toWebView(state);
    }

    private void setupResultListener() {
        NovelInfoDialogFragment.resultListener(this, (result, listBean) -> {
            // Only the positive and neutral buttons reach the presenter; any other result is
            // ignored.
            if(result == DialogInterface.BUTTON_POSITIVE) {
                mPresenter.onStoryDialogPositiveButtonClick(listBean);
            } else if(result == DialogInterface.BUTTON_NEUTRAL) {
                mPresenter.onStoryDialogNeutralButtonClick(listBean);
            }
        });

        // Passes the chosen open mode, the novel and the position straight to the presenter.
        OpenNovelDialogFragment.resultListener(this, (mode, listBean, position) -> mPresenter.onOpenNovelPositiveClose(mode, listBean, position));

        EditDialogFragment.resultListener(this, (which, result, arg)-> {
            if(R.string.action_exclude == which) {
                // The checked items are read when the confirmation returns, so the selection at
                // that moment is excluded, along with the note text typed in the dialog.
                mPresenter.onConfirmedExclude(getSelectedListBeans(), result);
            }
        });
    }

    private List<ListBean> getSelectedListBeans() {
        return adapter.getCheckedItemList();
    }
}
