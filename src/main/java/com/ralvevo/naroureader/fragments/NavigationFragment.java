/*
 * Shows the navigation list as collapsible groups followed by a one-row footer, and implements the
 * presenter's View interface so a NavigationPresenter can fill it and trigger navigation.
 * Lifecycle callbacks are forwarded to the presenter, and the navigate methods open screens
 * through NavigationUtil, startActivity or a ReaderActivityDelegate. Each group's expanded flag is
 * stored in GS as one separator-joined string and is read back when the adapters are first built.
 * Choices from the rate-review dialog and picks from the tree list come back through a dialog
 * result listener and an activity result launcher, both registered in onViewCreated.
 */
package com.ralvevo.naroureader.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.activities.BookmarkListActivity;
import com.ralvevo.naroureader.activities.ExcludedListActivity;
import com.ralvevo.naroureader.activities.FilterListActivity;
import com.ralvevo.naroureader.activities.GeneralPreferenceActivity;
import com.ralvevo.naroureader.activities.HelpActivity;
import com.ralvevo.naroureader.activities.NovelListActivity;
import com.ralvevo.naroureader.activities.TagListActivity;
import com.ralvevo.naroureader.activities.TreeListActivity;
import com.ralvevo.naroureader.activities.UpdateNovelActivity;
import com.ralvevo.naroureader.adapters.ExpandableItemAdapter;
import com.ralvevo.naroureader.beans.NavigationItem;
import com.ralvevo.naroureader.customviews.RecyclerViewFastScroller;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.domain.entities.NovelsInfo;
import com.ralvevo.naroureader.presenters.NavigationPresenter;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.viewmodel.VMState;

import java.util.ArrayList;
import java.util.List;

public class NavigationFragment extends Fragment implements NavigationPresenter.View {
	private static final String TAG = "NavigationFragment";
	/**
	 * Joins and splits the per-group expanded flags. saveExpandState appends it after every flag,
	 * so two groups give "true;false;", and split drops the trailing empty piece.
	 */
	private static final String EXPAND_STATE_SEPARATOR = ";";

	private NavigationPresenter mPresenter;
	private RecyclerView mListView;
	private ConcatAdapter mAdapter;
	private FooterItemAdapter mFooter;
	/**
	 * Set in setupLauncher during onViewCreated, so showTreeListSelector must not run before the
	 * view has been created.
	 */
	private ActivityResultLauncher pickItemLauncher;

	/**
	 * Holds one adapter per parent group, in the order of the parent list, so an index here is
	 * both a group position for setChildData and the position of that group's saved expand flag.
	 */
	private List<ExpandableItemAdapter> mAdapters;

	private ReaderActivityDelegate mDelegate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The presenter and delegate are created before any view exists, because every later
		// callback uses them.
		mPresenter = new NavigationPresenter(this);
		mDelegate = new ReaderActivityDelegate(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_navigation, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The presenter is started only once the view exists, since initView needs getView() to
		// find the list and fast scroller.
		mPresenter.onCreate(savedInstanceState);
		// registerForActivityResult must be called before the fragment reaches STARTED, so the
		// launcher is registered here rather than when it is first used.
		setupResultListener();
		setupLauncher();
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
		mPresenter.onDestroy();
		super.onDestroy();
	}

	// region View Implements
	@Override
	public void initView() {
		View rootView = getView();
		Context context = getContext();

		// Returns quietly when detached or when there is no view or context, because the view
		// lookups below need all three.
		if (!isAdded() || rootView == null || context == null) return;

		mListView = rootView.findViewById(android.R.id.list);

		RecyclerViewFastScroller fastScroller = rootView.findViewById(R.id.fastScroller);
		fastScroller.setRecyclerView(mListView);
		fastScroller.setViews(R.layout.view_fast_scroller, R.id.fast_scroller_thumb, R.id.fast_scroller_track);

		// The layout manager is subclassed so that after every layout pass the fast scroller can
		// decide from the item count whether to hide itself.
		LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
			@Override
			public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
				super.onLayoutChildren(recycler, state);
				fastScroller.checkHideFastScroller(this, getItemCount());
			}
		};
		DividerItemDecoration decoration = new DividerItemDecoration(context, layoutManager.getOrientation());

		mListView.setLayoutManager(layoutManager);
		mListView.addItemDecoration(decoration);
	}

	@Override
	public void setListItem(@Nullable List<String> parentValues, @Nullable List<List<NavigationItem>> childValues) {
		// When either list is missing, mAdapter is cleared so that a later call with both lists
		// builds the adapters again; the RecyclerView keeps whatever adapter it already had.
		if ((parentValues == null || childValues == null)) {
			mAdapter = null;
			return;
		}

		// Adapters are built only once
		if (mAdapter != null) return;

		String[] expandStates;
		{
			// Restore the saved expand state of each group
			String strState = GS.gs().getNaviExpandState();
			expandStates = strState != null ? strState.split(EXPAND_STATE_SEPARATOR) : null;
		}

		mAdapters = new ArrayList<>(parentValues.size());
		for (int index = 0; index < parentValues.size(); index++) {
			// A group starts expanded only when a saved flag exists at its index and parses as
			// true. For example, a saved "true;false;" with three groups expands only the first
			// group, and a missing string leaves every group collapsed.
			boolean expand = expandStates != null && index < expandStates.length && Boolean.parseBoolean(expandStates[index]);
			// Child clicks go to the presenter, and saveExpandState is passed as the adapter's
			// second callback, so the adapter decides when the flags are written.
			ExpandableItemAdapter adapterItem = new ExpandableItemAdapter(parentValues.get(index), expand, mPresenter::onChildItemClick, this::saveExpandState);
			// childValues must have at least as many entries as parentValues, or get(index)
			// throws.
			adapterItem.setData(childValues.get(index));
			mAdapters.add(adapterItem);
		}

		List<RecyclerView.Adapter<?>> adapterList = new ArrayList<>(mAdapters.size() + 1);
		adapterList.addAll(mAdapters);

		// The footer is always the last row of the concatenated list, after every group.
		// setNovelsInfo writes into it, so it must exist by then.
		mFooter = new FooterItemAdapter();
		adapterList.add(mFooter);

		mAdapter = new ConcatAdapter(adapterList);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void setChildData(int position, List<NavigationItem> values) {
		// position indexes mAdapters, which follows the group order given to setListItem, so the
		// adapters must already be built when this is called.
		mAdapters.get(position).setData(values);
	}

	/**
	 * Writes every group's current expanded flag in adapter order, each followed by the separator;
	 * two groups give "true;false;". Nothing is written when there are no adapters or the fragment
	 * is detached.
	 */
	private void saveExpandState() {
		if (mAdapters == null) return;
		if (!isAdded()) return;

		StringBuilder stateBuilder = new StringBuilder();
		for (int i = 0; i < mAdapters.size(); i++) {
			stateBuilder.append(mAdapters.get(i).expanded).append(EXPAND_STATE_SEPARATOR);
		}
		GS.gs().setNaviExpandState(stateBuilder.toString());
	}

	@Override
	public void navigateToNovelList() {
		mDelegate.toNovelList();
	}

	@Override
	public void navigateToWebViewForImport(String url) {
		mDelegate.toWebViewForImport(url);
	}

	@Override
	public void navigateToRanking() {
		mDelegate.toRanking();
	}

	@Override
	public void navigateToSearch() {
		mDelegate.toSearch();
	}

	@Override
	public void navigateToSuggestNovel() {
		mDelegate.toSuggestNovel();
	}

	@Override
	public void navigateToWatchList() {
		mDelegate.toWatchList();
	}

	@Override
	public void showRateReviewDialog() {
		// The title's string id doubles as the request code, which setupResultListener matches to
		// send the chosen item to handleRateReview.
		new CommonDialogFragment.Builder(this)
				.title(R.string.navi_rate_review)
				.items(R.array.navi_rate_review)
				.requestCode(R.string.navi_rate_review)
				.negative(R.string.close)
				.show();
	}

	@Override
	public void navigateToSetting() {
		NavigationUtil.startActivity(getContext(), GeneralPreferenceActivity.newIntent(getContext()));
	}

	@Override
	public void navigateToHelp() {
		NavigationUtil.startActivity(getContext(), HelpActivity.class);
	}

	@Override
	public void navigateToFilterList() {
		NavigationUtil.startActivity(getContext(), FilterListActivity.class);
	}

	@Override
	public void navigateToExcludedList() {
		NavigationUtil.startActivity(getContext(), ExcludedListActivity.class);
	}

	@Override
	public void navigateToUpdateNovel(String title) {
		startActivity(UpdateNovelActivity.provideIntent(title));
	}

	@Override
	public void navigateToBookmarkList() {
		startActivity(BookmarkListActivity.provideIntent());
	}

	@Override
	public void navigateToTagList() {
		NavigationUtil.startActivity(getContext(), TagListActivity.class);
	}

	@Override
	public void showTreeListSelector(VMState vmState) {
		// Does nothing when NavigationUtil reports that navigation is not allowed. Otherwise the
		// launched list's result goes to the presenter's onTreeListPositiveClose.
		if (!NavigationUtil.canNavigate(false)) return;

		pickItemLauncher.launch(vmState);
	}

	@Override
	public void setNovelsInfo(@Nullable NovelsInfo novelsInfo) {
		// A null value or a detached fragment is ignored, so the footer keeps its previous text.
		if (isAdded() && novelsInfo != null) {
			mFooter.setData(novelsInfo);
		}
	}

	@Override
	public void restartApp() {
		NavigationUtil.startActivity(getContext(), NovelListActivity.provideIntent());
	}

	// endregion

	private void setupResultListener() {
		CommonDialogFragment.resultListener(this, (requestCode, which, extra) -> {
			if (requestCode == R.string.navi_rate_review) {
				handleRateReview(which);
			}
		});
	}

	private void setupLauncher() {
		TreeListActivity.PickItemContract contract = new TreeListActivity.PickItemContract();
		// The picked result is handed straight to the presenter.
		pickItemLauncher = registerForActivityResult(contract, mPresenter::onTreeListPositiveClose);
	}

	private void handleRateReview(int which) {
		Context context = getContext();
		if (context == null) return;

		// which is the index of the chosen entry in R.array.navi_rate_review; any other index does
		// nothing.
		switch (which) {
			case 0: // Open the store page
				try {
					// A market: link opens the store listing for this app's own package. When no
					// installed app can handle it, the exception is swallowed and nothing happens.
					NavigationUtil.startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
				} catch (ActivityNotFoundException ignored) {
				}
				break;
			case 1: // Open the contact help page
				NavigationUtil.startActivity(context, HelpActivity.newIntent(context, getString(R.string.url_help_contact)));
				break;
		}
	}

	@Override
	public void closeDrawer() {
		mDelegate.closeDrawer();
	}

	/**
	 * A single-row adapter that shows the last update time and the novel count. The row stays
	 * blank until setData supplies info.
	 */
	private static class FooterItemAdapter extends RecyclerView.Adapter<FooterViewHolder> {
		private NovelsInfo info;

		FooterItemAdapter() {
		}

		@NonNull
		@Override
		public FooterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_navi_last_update, parent, false);
			return new FooterViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull FooterViewHolder holder, int position) {
			if (info == null) return;

			holder.lastUpdate.setText(info.getUpdatedAt());
			holder.count.setText(String.valueOf(info.getCount()));
		}

		@Override
		public int getItemCount() {
			return 1;
		}

		public void setData(NovelsInfo novelsInfo) {
			info = novelsInfo;
			// Only row 0 exists, so rebinding that row is enough to show the new values.
			notifyItemChanged(0);
		}
	}

	private static class FooterViewHolder extends RecyclerView.ViewHolder {
		private final TextView lastUpdate;
		private final TextView count;

		public FooterViewHolder(View itemView) {
			super(itemView);
			lastUpdate = itemView.findViewById(R.id.updatedAt);
			// Both texts are cleared when the holder is created, so a row bound before any data
			// arrives shows nothing.
			lastUpdate.setText(null);
			count = itemView.findViewById(R.id.count);
			count.setText(null);
		}
	}
}
