/*
 * Shows one novel's chapter list as the Android View half of a presenter pair. The presenter is
 * built in onCreate from the ncode and read-state filter in the arguments. It drives loading and
 * calls back here to swap the cursor, switch between progress, list and empty states, and open
 * dialogs, snackbars and browsers. Fields such as the adapter, layout manager, sticky header
 * decoration and action mode are assigned only in initView, and most callbacks use them without
 * null checks, so initView has to run first. A long press starts multi-select mode, and dialog
 * results come back through listeners registered in onViewCreated.
 */
package com.ralvevo.naroureader.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.ReaderActionMode;
import com.ralvevo.naroureader.adapters.ChapterListAdapter;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.customviews.EmptyView;
import com.ralvevo.naroureader.customviews.FloatingSubmenuManager;
import com.ralvevo.naroureader.customviews.RecyclerViewFastScroller;
import com.ralvevo.naroureader.customviews.StickyHeaderRecyclerView;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.MultiChoiceDialog;
import com.ralvevo.naroureader.dialogs.NovelInfoDialogFragment;
import com.ralvevo.naroureader.dialogs.SelectTagDialogFragment;
import com.ralvevo.naroureader.filters.ReadState;
import com.ralvevo.naroureader.presenters.ChapterListPresenter;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.viewmodel.NovelListParentViewModel;
import com.ralvevo.naroureader.viewmodel.SelectTagState;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.ViewerActivityState;

import java.util.Collections;
import java.util.Set;

import ralvevo.util.IntList;

public class ChapterListFragment extends NarouReaderChild implements ChapterListPresenter.View {
    /**
     * Bundle keys written by newArguments and read back once in onCreate.
     */
    private static final String KEY_NCODE = "KEY_NCODE";
    private static final String KEY_FILTER_READ_STATE = "KEY_FILTER_READ_STATE";
    public static final String TAG = "ChapterListFragment";

    /**
     * Receives the choice from the single-choice read-state dialog; showItemSelectionDialog maps
     * the tapped row to the two flags.
     */
    private interface ItemSelectionDialogOnClickListener {
        void onClick(boolean isSetRead, boolean isSetMod);
    }

    /**
     * The filter value is a packed read-state int that onCreate passes unchanged to the presenter.
     */
    public static Bundle newArguments(String ncode, int filteringReadState) {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_NCODE, ncode);
        arguments.putInt(KEY_FILTER_READ_STATE, filteringReadState);
        return arguments;
    }

    private RecyclerView mListView;
    private ChapterListAdapter mAdapter;
    private EmptyView mEmptyView;
    private ProgressBar mProgressbar;
    private FloatingActionButton mFab;
    private TextView mTitleView;
    private ChapterListPresenter mPresenter;
    private LinearLayoutManager mLinearLayoutManager;
    private View mCoordinatorLayout;
    private ReaderActionMode mActionMode;
    private StickyHeaderRecyclerView.StickyHeaderItemDecoration mStickyHeaderItemDecoration;
    private Dialog mProgressDialog;
    /**
     * Extra pixel space read from a dimension resource in onCreate and handed to the sticky header
     * decoration.
     */
    private int mFabSpace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();

        final String ncode;
        final int filteringReadState;
        // Without arguments the presenter is still built, with a null ncode and a filter of 0.
        if (arguments != null) {
            ncode = arguments.getString(KEY_NCODE);
            filteringReadState = arguments.getInt(KEY_FILTER_READ_STATE);
        } else {
            ncode = null;
            filteringReadState = 0;
        }
        // Built once per fragment instance, so it outlives view recreation. The LoaderManager is
        // scoped to this fragment, and onViewCreated calls mPresenter.onCreate again for each new
        // view.
        mPresenter = new ChapterListPresenter(this, LoaderManager.getInstance(this), ncode, filteringReadState);
        mFabSpace = getResources().getDimensionPixelSize(R.dimen.fab_space);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chapter_list, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The presenter restores its own state from the bundle it wrote in onSaveInstanceState.
        mPresenter.onCreate(savedInstanceState);

        // Only a nested fragment gets filter updates. The parent's shared view model is observed
        // with the view lifecycle owner, so observation stops when this view is destroyed, and
        // each change is packed into an int for the presenter.
        final Fragment parent = getParentFragment();
        if (parent != null) {
            final NovelListParentViewModel viewModel = StatefulViewModelProvider.get(parent, NovelListParentViewModel.class, null);
            viewModel.filterManager.observe(getViewLifecycleOwner(), filterManager -> {
                final int packedReadState = ReadState.packReadStateFilter(filterManager);
                mPresenter.onSetPackedReadStateFilter(packedReadState);
            });
        }

        // Registered on every view creation so dialog results reach the current presenter.
        setupResultListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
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
    public void onDestroyView() {
        // The presenter is torn down first, then the progress dialog is dismissed and dropped so
        // the next showProgressDialog builds one for a live context.
        mPresenter.onDestroy();
        dismissProgressDialog();
        mProgressDialog = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chapter_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Both jump actions scroll only when the list has items; the method returns true for every
        // handled id and false so other handlers can take unknown ones.
        if (itemId == R.id.action_to_bottom) {
            final int count = mAdapter.getItemCount();
            if (count > 0) {
                setSelection(count - 1);
            }
        } else if (itemId == R.id.action_to_top) {
            final int count = mAdapter.getItemCount();
            if (count > 0) {
                setSelection(0);
            }
        } else if (itemId == R.id.action_edit_read_state_filter) {
            mPresenter.onActionEditFilter();
        } else if (itemId == R.id.action_to_shiori) {
            mPresenter.onActionToShiori();
        }else if (itemId == R.id.action_info) {
            mPresenter.onShowInfoClick();
        } else if (itemId == R.id.action_edit_tag) {
            mPresenter.onActionEditTagClick();
        } else if (itemId == R.id.action_full_text_search) {
            mPresenter.onActionFullTextSearch();
        } else if (itemId == R.id.action_share) {
            mPresenter.onActionShareClick();
        } else if (itemId == R.id.action_internal_browser) {
            mPresenter.onActionShowInternalBrowserClick();
        } else if (itemId == R.id.action_external_browser) {
            mPresenter.onActionShowExternalBrowserClick();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // When this fragment's menu becomes visible, the options menu is invalidated so it is
        // rebuilt for this fragment.
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            resetOptionsMenu();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void initView() {
        final Context context = getContext();
        final View content = getView();
        // Returns before any field is assigned if the fragment is detached or has no view or
        // context; later callbacks that use those fields would then fail.
        if (!isAdded() || content == null || context == null) {
            return;
        }

        mListView = content.findViewById(android.R.id.list);
        mProgressbar = content.findViewById(R.id.progressBar);
        mEmptyView = content.findViewById(android.R.id.empty);
        mFab = content.findViewById(R.id.fab);
        mTitleView = content.findViewById(R.id.title);
        final RecyclerViewFastScroller fastScroller = content.findViewById(R.id.fastScroller);
        mCoordinatorLayout = content.findViewById(R.id.coordinatorLayout);

        // The view starts in the loading state until the presenter calls showList or one of the
        // empty messages.
        mProgressbar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);

        // While selection mode is active a tap toggles the row's check instead of opening the
        // chapter. When the last check is removed the mode finishes, and onDestroyActionMode
        // clears the adapter's checks. Otherwise the title shows the new count.
        ChapterListAdapter.OnItemClickListener itemClickListener = clicked -> {
            if (mActionMode.isStarted()) {
                setItemChecked(clicked, !mAdapter.isItemChecked(clicked));
                int checkedCount = mAdapter.getCheckedCount();
                if (checkedCount == 0) {
                    mActionMode.finishActionMode();
                } else {
                    mActionMode.setTitle(checkedCount);
                }
            } else {
                mPresenter.onListItemClick(clicked);
            }
        };
        // The first row is checked and the title set to 1 only when startActionMode reports
        // success.
        ChapterListAdapter.OnItemLongClickListener longClickListener = clicked -> {
            if (mActionMode.startActionMode()) {
                mActionMode.setTitle(1);
                setItemChecked(clicked, true);
            }
        };
        mAdapter = new ChapterListAdapter(itemClickListener, longClickListener);

        fastScroller.setRecyclerView(mListView);
        fastScroller.setViews(R.layout.view_fast_scroller, R.id.fast_scroller_thumb, R.id.fast_scroller_track);

        // The layout manager is subclassed so that after every layout pass the fast scroller can
        // hide itself depending on the adapter's item count.
        mLinearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
            @Override
            public void onLayoutChildren(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                fastScroller.checkHideFastScroller(this, mAdapter.getItemCount());
            }
        };

        mListView.setLayoutManager(mLinearLayoutManager);
        // The decoration draws sticky headers from the adapter and reserves mFabSpace.
        // setSelection later asks it for header height so scroll targets are not hidden.
        mStickyHeaderItemDecoration = new StickyHeaderRecyclerView.StickyHeaderItemDecoration(context, mAdapter, mFabSpace);
        mListView.addItemDecoration(mStickyHeaderItemDecoration);
        mListView.setAdapter(mAdapter);

        // The FAB opens a floating submenu. Each item's id is the string resource id used as its
        // label, which is why onItemClick compares against R.string values.
        FloatingSubmenuManager menuManager = new FloatingSubmenuManager(new FloatingSubmenuManager.SubmenuHandler() {
            @Override
            public void onCreateSubmenu(FloatingSubmenuManager.Menu menu) {
                menu.addItem(R.string.viewer_last_page_menu_info_page, R.drawable.ic_public_light_24dp);
                menu.addItem(R.string.viewer_last_page_menu_writer_page, R.drawable.ic_account_circle_white_24dp);
                menu.addItem(R.string.viewer_last_page_menu_impression, R.drawable.ic_comment_black_24dp);
                menu.addItem(R.string.viewer_last_page_menu_review, R.drawable.ic_rate_review_light_24dp);
                menu.addItem(R.string.viewer_last_page_menu_point, R.drawable.ic_star_half_black_24dp);
            }

            @Override
            public void onItemClick(FloatingSubmenuManager menuManager, FloatingSubmenuManager.MenuItem item) {
                final int itemId = item.getId();
                if (itemId == R.string.viewer_last_page_menu_info_page) {
                    mPresenter.onToolBarInfoClick();
                } else if (itemId == R.string.viewer_last_page_menu_writer_page) {
                    mPresenter.onToolBarWriterPageClick();
                } else if (itemId == R.string.viewer_last_page_menu_review) {
                    mPresenter.onToolBarReviewClick();
                } else if (itemId == R.string.viewer_last_page_menu_impression) {
                    mPresenter.onToolBarImpressionsClick();
                } else if (itemId == R.string.viewer_last_page_menu_point) {
                    mPresenter.onToolBarPointClick();
                }
            }

            @Override
            public void onSubmenuShowing() {

            }

            @Override
            public void onDismiss() {

            }
        });
        menuManager.setShowAsDialog(false, null);
        menuManager.attach(mFab);

        // Created last; the click listeners above capture mActionMode and dereference it on every
        // tap.
        mActionMode = createActionMode();
    }

    @Override
    public void releaseCacheObserver() {
        // Finishing the mode also clears checked rows through onDestroyActionMode.
        mActionMode.finishActionMode();
    }

    @Override
    public void episodeLoaded(Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void setSelection(int position) {
        // The position is clamped to the last item. For example, with 10 items a request for 15
        // scrolls to 9. On an empty list end is -1 and nothing happens. The offset keeps the
        // target row below the sticky header.
        final int end = mAdapter.getItemCount() - 1;
        position = Math.min(position, end);
        if (position >= 0) {
            final int offset = mStickyHeaderItemDecoration.getHeaderHeightForScrollAt(position, mListView);
            mLinearLayoutManager.scrollToPositionWithOffset(position, offset);
        }
    }

    @Override
    public void resetOptionsMenu() {
        mDelegate.supportInvalidateOptionsMenu();
    }

    /**
     * The empty-state methods all go through setEmptyText, which hides the list and progress bar.
     * They differ in main text and whether the hint line is shown.
     */
    @Override
    public void showNotFoundMessage() {
        setEmptyText(R.string.chapter_not_found_message);
        mEmptyView.setSecondaryText(null);
        mEmptyView.showSecondaryText(false);
    }

    @Override
    public void showNotImportedMessage() {
        setEmptyText(R.string.chapter_empty_message);
        mEmptyView.setSecondaryText(R.string.chapter_empty_message_hint);
        mEmptyView.showSecondaryText(true);
    }

    @Override
    public void showMatchDataNotFound() {
        setEmptyText(R.string.chapter_match_data_not_found);
        mEmptyView.setSecondaryText(null);
        mEmptyView.showSecondaryText(false);
    }

    @Override
    public void showNotImportedMessageForTrial() {
        setEmptyText(R.string.chapter_empty_message_loading);
        mEmptyView.setSecondaryText(R.string.chapter_empty_message_hint);
        mEmptyView.showSecondaryText(true);
    }

    @Override
    public void showExcludedMessage() {
        // Unlike its siblings, this leaves any previous secondary text in place and only hides it.
        setEmptyText(R.string.chapter_empty_message_excluded);
        mEmptyView.showSecondaryText(false);
    }

    @Override
    public void showProgressDialog() {
        // The dialog is built lazily and reused; onDestroyView nulls it so a new view gets a fresh
        // one.
        if (mProgressDialog == null) {
            mProgressDialog = NavigationUtil.getProgressDialog(getContext(), R.string.data_loading);
        }
        mProgressDialog.show();
    }

    @Override
    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void showGetDataFaultMessage() {
        // Skipped when initView has not assigned the coordinator layout.
        if (mCoordinatorLayout == null) {
            return;
        }
        Snackbar
                .make(mCoordinatorLayout, R.string.chapter_empty_message_loading, Snackbar.LENGTH_LONG)
                .show();
    }

    @Override
    public void toWebView(ViewerActivityState state) {
        mDelegate.toWebView(state);
    }

    @Override
    public void toFullTextSearch(String ncode, String keyword) {
        // The search URL comes from a format string resource filled with ncode and keyword.
        String url = getString(R.string.url_full_text_search, ncode, keyword);

        mDelegate.toFullTextSearch(url);
    }

    @Override
    public int getPositionByNumber(int number) {
        // Returns 0 before initView has created the adapter.
        return mAdapter != null ? mAdapter.getPositionByNumber(number) : 0;
    }

    @Override
    public void requestClearIndexPage() {
        // Only on tablets, and only when nested in a parent fragment, is the parent's view model
        // asked to clear its index page.
        if (!mDelegate.isTablet()) {
            return;
        }
        final Fragment parent = getParentFragment();
        if (parent == null) {
            return;
        }
        StatefulViewModelProvider.get(parent, NovelListParentViewModel.class, null)
                .requestClearIndexPage();
    }

    @Override
    public void showProgress() {
        mProgressbar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        // Unlike showList, this also hides the FAB; the presenter shows it again separately
        // through showFab.
        mFab.hide();
    }

    @Override
    public void showList() {
        mProgressbar.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void showFab() {
        mFab.show();
    }

    @Override
    public void hideFab() {
        mFab.hide();
    }

    @Override
    public void showStoryUpdated() {
        showInfoUpdated(R.string.chapter_story_updated);
    }

    @Override
    public void showKeywordUpdated() {
        showInfoUpdated(R.string.chapter_keyword_updated);
    }

    @Override
    public void showNovelInfo(ListBean listBean) {
        NovelInfoDialogFragment.show(this, listBean, R.string.close, 0, 0);
    }

    @Override
    public void showShareDialog(String subject, String body) {
        showChooser(subject, body);
    }

    @Override
    public void showSetReadStateDialog(int titleResId, int number, boolean currentReadState) {
        // The chapter number and its current read state are captured so the presenter gets them
        // with the user's choice.
        showItemSelectionDialog(titleResId, (isSetRead, isSetMod) -> {
            mPresenter.setEpisodeReadState(number, currentReadState, isSetRead, isSetMod);
        });
    }

    @Override
    public void showCommonDialog(int requestCode, int titleResourceId, int messageResourceId, Bundle params) {
        new CommonDialogFragment.Builder(this)
                .title(titleResourceId)
                .message(messageResourceId)
                .requestCode(requestCode)
                .params(params)
                .positive(R.string.ok)
                .negative(R.string.cancel)
                .show();
    }

    @Override
    public void showInternalBrowser(String uriString) {
        showInInternalBrowser(uriString);
    }

    @Override
    public void showExternalBrowser(String uriString) {
        showInExternalBrowser(uriString);
    }

    /**
     * Declaration order fixes the order of rows in the filter dialog, and ordinal() indexes both
     * the checked array sent to the dialog and the array it returns.
     */
    private enum FilterReadState {
        New(R.string.chapter_read_state_new),
        Read(R.string.chapter_read_state_read),
        Mod(R.string.chapter_read_state_mod);

        private final int mResId;
        FilterReadState(int id) {
            mResId = id;
        }

        /**
         * Built lazily on first use and then cached; every caller receives the same array
         * instance.
         */
        private static int[] sResourceIds;

        static int[] getResourceIds() {
            if (sResourceIds == null) {
                FilterReadState[] values = values();
                IntList list = new IntList(values.length);
                for (FilterReadState value : values) {
                    list.add(value.mResId);
                }
                sResourceIds = list.toArray();
            }
            return sResourceIds;
        }
    }

    @Override
    public void showEditFilterDialog(int packedReadState) {
        // Each checkbox starts from the matching condition in the current packed filter.
        final boolean[] isChecked = new boolean[FilterReadState.values().length];
        isChecked[FilterReadState.New.ordinal()] = ReadState.hasConditionNew(packedReadState);
        isChecked[FilterReadState.Read.ordinal()] = ReadState.hasConditionRead(packedReadState);
        isChecked[FilterReadState.Mod.ordinal()] = ReadState.hasConditionMod(packedReadState);
        MultiChoiceDialog.show(this, 0,
                R.string.filter_type_read_state, FilterReadState.getResourceIds(), isChecked);
    }

    @Override
    public void showTagSelectDialog(SelectTagState selectTagState) {
        SelectTagDialogFragment.show(this, selectTagState);
    }

    @Override
    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    @Override
    public void setNowNumber(int number) {
        mAdapter.swapNowNumber(number);
    }

    @Override
    public void onCacheStateChange(int number) {
        // Rows use the chapter number as their stable item id. The holder is null when the row is
        // off screen and is passed to the adapter anyway.
        final RecyclerView.ViewHolder viewHolder = mListView.findViewHolderForItemId(number);
        mAdapter.onCacheStateChange(viewHolder);
    }

    @Override
    public void onCacheStateChange() {
        mAdapter.onCacheStateChange();
    }

    @Override
    public boolean onBackKeyDown() {
        // The back key is never consumed here.
        return false;
    }

    public void setPackedReadStateFilter(int packedReadStateFilter) {
        // Guarded because callers may reach this before onCreate has built the presenter.
        if (mPresenter != null) {
            mPresenter.onSetPackedReadStateFilter(packedReadStateFilter);
        }
    }

    private void setupResultListener() {
        CommonDialogFragment.resultListener(this, (requestCode, which, params) -> {
            mPresenter.onCommonDialogSucceeded(requestCode, params);
        });
        MultiChoiceDialog.resultListener(this, (requestCode, isCheckedList) -> {
            // Starting from the fixed value 7, each setCondition call replaces one condition with
            // its checkbox state. The result goes to the presenter as the new filter.
            int packedReadState = 7;
            packedReadState = ReadState.setConditionNew(packedReadState, isCheckedList[FilterReadState.New.ordinal()]);
            packedReadState = ReadState.setConditionRead(packedReadState, isCheckedList[FilterReadState.Read.ordinal()]);
            packedReadState = ReadState.setConditionMod(packedReadState, isCheckedList[FilterReadState.Mod.ordinal()]);
            mPresenter.onReadStateFilterDialogPositiveClosed(packedReadState);
        });
        // Tag dialog results go straight to the presenter.
        SelectTagDialogFragment.resultListener(this, mPresenter::onTagSelectDialogPositiveClosed);
    }

    private void showItemSelectionDialog(int titleResId, ItemSelectionDialogOnClickListener listener) {
        Context context = getContext();
        // With no context the dialog is silently skipped and the listener is never called.
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
            .setTitle(titleResId)
            .setSingleChoiceItems(R.array.chapter_list_status_dialog_menu, -1, (dialog, which) -> {
                // Row 0 means read, not modified. Row 2 means modified, not read. Any other row
                // (in practice 1) clears both. No row starts selected, and the dialog closes after
                // one tap.
                boolean isSetRead = true;
                boolean isSetMod = false;
                if (0 != which) {
                    if (2 == which) {
                        isSetRead = false;
                        isSetMod = true;
                    } else {
                        isSetRead = false;
                        isSetMod = false;
                    }
                }
                if (listener != null) {
                    listener.onClick(isSetRead, isSetMod);
                }
                dialog.dismiss();
            })
            .create().show();
    }

    private void showInfoUpdated(int textResId) {
        if (mCoordinatorLayout == null) {
            return;
        }
        // Duration comes from an integer resource rather than a Snackbar constant. The action
        // opens the novel info, and every dismissal, including one after the action, notifies the
        // presenter.
        int duration = getResources().getInteger(R.integer.snack_bar_duration_on_action);

        Snackbar
            .make(mCoordinatorLayout, textResId, duration)
            .setAction(R.string.chapter_show_info, (view) -> mPresenter.onShowInfoClick())
            .addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    mPresenter.onShowInfoDismiss();
                }
            })
            .show();
    }

    /**
     * Shows the empty view and hides the list and progress bar.
     */
    private void setEmptyText(int textResId) {
        mEmptyView.setText(textResId);
        mEmptyView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
    }

    private void setItemChecked(NovelBean bean, boolean checked) {
        // A null bean is ignored. The adapter's checked set is updated first; only a visible row
        // with a valid position is refreshed, and an off-screen row picks up the state when it is
        // next bound.
        if (bean == null) {
            return;
        }
        mAdapter.setItemChecked(bean, checked);
        RecyclerView.ViewHolder viewHolder = mListView.findViewHolderForItemId(bean.getNumber());
        if (viewHolder == null) {
            return;
        }
        final int adapterPosition = viewHolder.getAbsoluteAdapterPosition();

        if (adapterPosition < 0) {
            return;
        }

        mAdapter.notifyItemChanged(adapterPosition);
    }

    /**
     * Returns the adapter's checked item keys; the single-item actions below use the smallest of
     * them.
     */
    private Set<Integer> getSelection() {
        return mAdapter.getCheckedItems();
    }

    private ReaderActionMode createActionMode() {
        // Supplies the callbacks for the multi-select mode. Inflating the menu in
        // onCreateActionMode happens after the base class setup.
        return new ReaderActionMode(getActivity()) {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                super.onCreateActionMode(mode, menu);
                mode.getMenuInflater().inflate(R.menu.chapter_list_action, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false prevents the menu update when there is no presenter. In trial
                // mode the read and unread actions are hidden, so a selection cannot change read
                // state.
                if (mPresenter == null) {
                    return false;
                }
                if (mPresenter.isTrial()) {
                    final int[] hideIds = {
                            R.id.action_unread,
                            R.id.action_read
                    };
                    for (int id : hideIds) {
                        MenuItem item = menu.findItem(id);
                        if (item != null) {
                            item.setVisible(false);
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // With an empty selection the click is rejected and the mode stays open. Otherwise
                // the mode finishes even for an unknown id, which then returns false.
                final Set<Integer> selection = getSelection();
                if (selection == null || selection.isEmpty()) {
                    return false;
                }

                boolean result = true;
                final int id = item.getItemId();
                if (id == R.id.action_read) {
                    mPresenter.onActionSetReadState(selection, true);
                } else if (id == R.id.action_unread) {
                    mPresenter.onActionSetReadState(selection, false);
                } else if (id == R.id.action_impression) {
                    // Impression, share and external-browser actions act on one item only: the
                    // smallest value in the selection.
                    Integer value = Collections.min(selection);
                    mPresenter.onActionImpressionClick(value);
                } else if (id == R.id.action_share) {
                    Integer value = Collections.min(selection);
                    mPresenter.onActionShareClick(value);
                } else if (id == R.id.action_external_browser) {
                    Integer value = Collections.min(selection);
                    mPresenter.onActionShowExternalBrowserWithEpisodeClick(value);
                }
                else {
                    result = false;
                }

                mode.finish();

                return result;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                super.onDestroyActionMode(mode);
                // Clearing checks here covers every exit path: an action, the back button, or
                // unchecking the last row.
                mAdapter.clearCheckedItems();
            }
        };
    }
}
