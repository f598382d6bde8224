/*
 * Hosts the novel list screen's content and chooses its layout from the device type and the list
 * type. It connects that content to a NovelListParentViewModel built from the fragment arguments
 * and to the activity-scoped NovelListActivityViewModel. onCreateView picks the layout and the
 * target container, and onViewCreated observes the title and the back-enable state. setupChildren
 * then adds the child fragments or the writer pager, and setupEvent turns one-shot view-model
 * events into fragment moves or activity starts. On tablets, chapter lists and index pages replace
 * the fragment in R.id.fragmentContainer, while on phones they open as separate activities.
 */
package com.ralvevo.naroureader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.activities.ChapterListActivity;
import com.ralvevo.naroureader.activities.IndexPageActivity;
import com.ralvevo.naroureader.activities.ViewerActivity;
import com.ralvevo.naroureader.delegates.ActionBarDelegate;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.enums.ListType;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.viewmodel.NovelListActivityViewModel;
import com.ralvevo.naroureader.viewmodel.NovelListParentViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;

public class NovelListParentFragment extends Fragment {

	private NovelListParentViewModel vm;
	private NovelListActivityViewModel avm;

	private ViewPager2 viewPager;
	/**
	 * The container that receives NovelListFragment: leftPanel on tablets, fragmentContainer on
	 * phones. It is not assigned in phone writer mode, which uses the pager instead.
	 */
	private int mainContainerID;

	@SuppressLint("SwitchIntDef")
	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState
	) {
		// The view model is obtained before a layout is chosen, because on phones the layout
		// depends on its list type.
		vm = StatefulViewModelProvider.get(this, NovelListParentViewModel.class, getArguments());

		// Tablets use the same two-panel layout for every list type, so this check has to come
		// before the writer check.
		if (RootModule.isTablet()) {
			mainContainerID = R.id.leftPanel;
			return inflater.inflate(R.layout.fragment_list_parent_tablet_layout, container, false);
		}

		// 作家モード
		if (ListType.Writer == vm.listType()) {
			return inflater.inflate(R.layout.fragment_writer_pager, container, false);
		}

		mainContainerID = R.id.fragmentContainer;
		return inflater.inflate(R.layout.fragment_list_parent_layout, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FragmentActivity activity = getActivity();
		if (activity == null) return;

		// Actionbar Delegate
		ActionBarDelegate actionBarDelegate = new ActionBarDelegate(activity);
		ReaderActivityDelegate readerActivityDelegate = new ReaderActivityDelegate(this);

		// Scoped to the activity, so the same instance is shared with the activity and its other
		// fragments.
		avm = StatefulViewModelProvider.get(activity, NovelListActivityViewModel.FACTORY, null);

		final LifecycleOwner owner = getViewLifecycleOwner();

		vm.title.observe(owner, pair -> {
			// A null title falls back to the writer list title string.
			actionBarDelegate.setTitle(pair.first == null ? getString(R.string.writer_list) : pair.first);
			actionBarDelegate.setSubtitle(pair.second);
		});

		// The callback starts disabled and handles back only while the view model enables it;
		// otherwise back presses pass to the next handler.
		vm.goBackEnable.observe(owner, backPressedCallback::setEnabled);

		readerActivityDelegate.addBackPressedCallback(owner, backPressedCallback);

		setupChildren();
		setupEvent(owner);
	}

	/**
	 * Kept as a field so that the instance enabled by the observer is the same one registered with
	 * the dispatcher.
	 */
	private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(false) {
		@Override
		public void handleOnBackPressed() {
			vm.onBackPressed();
		}
	};

	private void setupEvent(LifecycleOwner owner) {
		Event.observe(vm.showFirstPageEvent, owner, unused -> showFirstPage());

		Event.observe(vm.sendBackMoveListEvent, owner, avm::moveToNovelList);

		// Tablets show the chapter list in the detail container; phones open it as an activity.
		Event.observe(vm.showArchivedEpisodeEvent, owner, (nCode, page) -> {
			if (RootModule.isTablet()) {
				NavigationUtil.moveFragment(this, ChapterListFragment.class, ChapterListFragment.newArguments(nCode, page), R.id.fragmentContainer, false);
			} else {
				NavigationUtil.startActivity(requireContext(), ChapterListActivity.provideIntent(nCode, page));
			}
		});

		Event.observe(vm.showArchivedViewerEvent, owner, (state, page) -> {
			Context context = getContext();
			if (context == null) return;

			Intent viewerIntent = ViewerActivity.provideIntent(context, state);
			if (RootModule.isTablet()) {
				NavigationUtil.startActivity(context, viewerIntent);
			} else {
				// On tablets only the viewer opens. On phones, the chapter-list intent for the
				// same nCode and page is passed to NavigationUtil along with the viewer intent.
				NavigationUtil.startActivity(context,
						ChapterListActivity.provideIntent(state.nCode, page),
						viewerIntent);
			}
		});

		Event.observe(vm.showIndexPageEvent, owner, listBean -> {
			if (RootModule.isTablet()) {
				NavigationUtil.moveFragment(this, IndexPagerFragment.class, IndexPagerFragment.newArguments(listBean, listBean.getNextNo()).toBundle(), R.id.fragmentContainer, false);
			} else {
				Context context = getContext();
				if (context == null) return;
				NavigationUtil.startActivity(context, IndexPageActivity.provideIntent(context, listBean, listBean.getNextNo()));
			}
		});

		Event.observe(vm.showViewerEvent, owner, viewerActivityState -> {
			Context context = getContext();
			if (context == null) return;

			NavigationUtil.startActivity(context, ViewerActivity.provideIntent(context, viewerActivityState));
		});

		// Clears any chapter list or index pager from the detail container.
		Event.observe(vm.requestClearIndexPageEvent, owner, unused -> {
			NavigationUtil.removeFragment(this, ChapterListFragment.class, R.id.fragmentContainer);
			NavigationUtil.removeFragment(this, IndexPagerFragment.class, R.id.fragmentContainer);
		});

		// 一覧でのlistTypeリセット確認
		Event.observe(avm.interceptMoveListEvent, owner, vm::interceptMove);
	}

	private void setupChildren() {
		ListType listType = vm.listType();

		// Without a list type there is nothing to show, so the hosting activity is finished.
		if (listType == null) {
			ReaderActivityDelegate.finishActivity(getActivity());
			return;
		}

		switch (listType) {
			case Writer:
				if (RootModule.isTablet()) {
					// The find checks stop child fragments from being added a second time when the
					// view is recreated, because the fragment manager restores the fragments that
					// are already there.
					if (!NavigationUtil.find(this, WriterListFragment.class)) {
						setupWriterMultiPane();
					}
				} else {
					View view = getView();
					if (view == null) return;

					setupWriterSinglePane(view);
				}
				break;
			case Novel:
			case ByWriter:
				if (!NavigationUtil.find(this, NovelListFragment.class)) {
					NavigationUtil.moveFragment(this, NovelListFragment.class, NovelListFragment.newArguments(vm.tmpFilter(), vm.tmpSort()), mainContainerID, false);
				}
				break;
		}
	}

	/**
	 * Setup writer tab pager for Phone
	 */
	private void setupWriterSinglePane(View v) {
		TabLayout tabLayout = v.findViewById(R.id.tabs);

		viewPager = v.findViewById(R.id.pager);
		// Keeps the other page alive, so switching between the two tabs does not recreate it.
		viewPager.setOffscreenPageLimit(1);

		WriterPagerAdapter pagerAdapter = new WriterPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);

		// Tab titles are taken from writerPagerTabs by position, so the array's order has to match
		// the adapter's page order.
		new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(writerPagerTabs[position])).attach();
	}

	/**
	 * Setup writer child-list for Tablet
	 */
	private void setupWriterMultiPane() {
		NavigationUtil.moveFragment(this, WriterListFragment.class, null, R.id.leftPanel, false);
		NavigationUtil.moveFragment(this, FavoriteWriterListFragment.class, null, R.id.fragmentContainer, false);
	}

	private void showFirstPage() {
		// Tablets have no pager, so there is nothing to reset. On phones, the pager scrolls back
		// to the first tab with animation unless it is already there or was never set up.
		if (RootModule.isTablet()) return;
		if (viewPager != null && viewPager.getCurrentItem() != 0) {
			viewPager.setCurrentItem(0, true);
		}
	}

	/**
	 * Has two pages: position 0 is WriterListFragment and any other position is
	 * FavoriteWriterListFragment.
	 */
	private static class WriterPagerAdapter extends FragmentStateAdapter {
		public WriterPagerAdapter(Fragment fragment) {
			super(fragment);
		}

		@NonNull
		@Override
		public Fragment createFragment(int position) {
			return position == 0 ? new WriterListFragment() : new FavoriteWriterListFragment();
		}

		@Override
		public int getItemCount() {
			return 2;
		}
	}

	/**
	 * Indexed by pager position, so its length and order must match getItemCount and
	 * createFragment in WriterPagerAdapter.
	 */
	private final int[] writerPagerTabs = {R.string.writer_pager_tab_name_imported, R.string.writer_pager_tab_name_favorite};
}
