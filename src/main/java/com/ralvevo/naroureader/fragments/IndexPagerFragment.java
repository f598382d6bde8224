/*
 * Shows a novel's table of contents as swipeable tabbed pages and wires the layout's buttons,
 * menu, snackbars and dialogs to an IndexPagerViewModel built from the fragment arguments. User
 * actions go to view-model methods, and the view model answers through LiveData values and
 * one-shot Events that this fragment observes for the view's lifetime. The nested adapter turns
 * the observed novel's episode count into a page count and maps retained child fragments back to
 * positions when that count changes. The view model must exist before any observer, click listener
 * or menu callback runs, so it is created first in onViewCreated.
 */
package com.ralvevo.naroureader.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.ralvevo.naroureader.NarouReaderApp;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.adapters.FragmentLimitedStatePagerAdapter;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.customviews.EmptyView;
import com.ralvevo.naroureader.customviews.ViewPager;
import com.ralvevo.naroureader.delegates.ActionBarDelegate;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.dialogs.NovelInfoDialogFragment;
import com.ralvevo.naroureader.dialogs.SelectTagDialogFragment;
import com.ralvevo.naroureader.domain.entities.IndexPage;
import com.ralvevo.naroureader.enums.MimeType;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.viewmodel.IndexPageState;
import com.ralvevo.naroureader.viewmodel.IndexPagerViewModel;
import com.ralvevo.naroureader.viewmodel.NovelListParentViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;
import com.ralvevo.naroureader.viewmodel.VMState;

public class IndexPagerFragment extends Fragment {
	/**
	 * Stays null if onViewCreated returned early; the options menu is switched off in that case so
	 * menu callbacks do not reach it.
	 */
	private IndexPagerViewModel vm;

	private IndexPagerAdapter adapter;

	private ViewPager viewPager;

	private Button btnReadFromTop;
	private Button btnToBookmark;
	private Button btnReadFromBookmark;

	private EmptyView emptyView;
	private ProgressBar mainProgressBar;

	private CoordinatorLayout coordinatorLayout;

	private ReaderActivityDelegate appDelegate;
	private ActionBarDelegate actionBar;

	private TabLayout tabs;

	private MenuItem menuItemActionImport;

	/**
	 * Kept as one instance so that onPrepareOptionsMenu can remove exactly the observer it added
	 * before adding it again.
	 */
	private final Observer<Boolean> importMenuObserver = this::setImportMenuShown;

	/**
	 * The page is the integer quotient by 100 plus one: number 250 gives page 3, number 99 gives
	 * page 1 and number 0 gives page 1.
	 */
	public static IndexPageState newArguments(ListBean novel, int number) {
		return new IndexPageState(new IndexPage(
				novel.getServer(),
				novel.getNcode(),
				(number / 100) + 1));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		appDelegate = new ReaderActivityDelegate(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_index_pager, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentActivity context = getActivity();
		NarouReaderApp app = NarouReaderApp.getInstance(context);
		// Without an activity or application the view model, listeners and observers are never set
		// up.
		if ((context == null) || (app == null)) {
			setHasOptionsMenu(false);
			return;
		}
		vm = StatefulViewModelProvider.get(this, IndexPagerViewModel.FACTORY, getArguments());
		actionBar = new ActionBarDelegate(context);
		tabs = view.findViewById(R.id.tabs);

		viewPager = view.findViewById(R.id.pager);
		coordinatorLayout = view.findViewById(R.id.coordinatorLayout);

		// Keeps at most one page on each side of the current page attached.
		viewPager.setOffscreenPageLimit(1);
		// Swipes and tab taps are reported to the view model, which can in turn move the pager
		// through pagePosition.
		viewPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				vm.onPagerPositionChange(position);
			}
		});
		adapter = new IndexPagerAdapter(this);
		viewPager.setAdapter(adapter);
		tabs.setupWithViewPager(viewPager);

		btnReadFromTop = view.findViewById(R.id.btnReadFromTop);
		btnToBookmark = view.findViewById(R.id.btnToBookmark);
		btnReadFromBookmark = view.findViewById(R.id.btnReadFromBookmark);
		emptyView = view.findViewById(android.R.id.empty);
		mainProgressBar = view.findViewById(R.id.mainProgressBar);

		btnReadFromTop.setOnClickListener(v -> vm.onBtnReadFromTopClick());
		btnToBookmark.setOnClickListener(v -> vm.onBtnToBookmarkClick());
		btnReadFromBookmark.setOnClickListener(v -> vm.onBtnReadFromBookmarkClick());

		setupObserver(getViewLifecycleOwner());
		setupResultListener();
	}

	/**
	 * Every registration is tied to the view lifecycle, so callbacks stop when the view is
	 * destroyed and are added again if it is rebuilt.
	 */
	private void setupObserver(LifecycleOwner lifecycleOwner) {
		Event.observe(vm.showStoryUpdatedMessageEvent, lifecycleOwner,
				unit -> showInfoUpdated(R.string.chapter_story_updated));

		Event.observe(vm.showKeywordUpdatedMessageEvent, lifecycleOwner,
				unit -> showInfoUpdated(R.string.chapter_keyword_updated));

		Event.observe(vm.showNovelInfoEvent, lifecycleOwner,
				v -> NovelInfoDialogFragment.show(this, v, R.string.close, 0, 0));

		Event.observe(vm.showTagSelectDialogEvent, lifecycleOwner,
				v -> SelectTagDialogFragment.show(this, v));

		Event.observe(vm.showFullTextSearchEvent, lifecycleOwner,
				novel -> {
					String keyword = getString(R.string.url_full_text_search, novel.getNcode(), novel.getTitle());
					appDelegate.toFullTextSearch(keyword);
				});

		Event.observe(vm.showShareChooserEvent, lifecycleOwner,
				novel -> {
					FragmentActivity context = getActivity();
					if (context == null) return;
					new ShareCompat.IntentBuilder(context)
							.setChooserTitle(R.string.novel_list_share_chooser_title)
							.setSubject(novel.getTitle())
							.setText(novel.getUrl())
							.setType(MimeType.TextPlain.value)
							.startChooser();
				});

		Event.observe(vm.openViewerEvent, lifecycleOwner,
				appDelegate::toWebView);

		Event.observe(vm.requestClearIndexPage, lifecycleOwner,
				unit -> {
					// The request is passed on only on tablets, and only when this fragment is
					// nested in a parent whose view model can act on it.
					if (!appDelegate.isTablet()) return;
					Fragment parent = getParentFragment();
					if (parent == null) return;
					StatefulViewModelProvider.get(parent, NovelListParentViewModel.class, null)
							.requestClearIndexPage();
				});

		vm.title.observe(lifecycleOwner, this::setTitle);
		vm.host.observe(lifecycleOwner, this::setHost);

		vm.isBtnReadFromTopShown.observe(lifecycleOwner, value ->
				btnReadFromTop.setVisibility((value ? View.VISIBLE : View.INVISIBLE)));
		vm.isBtnReadFromBookmarkShown.observe(lifecycleOwner, value -> {
			int visibility = (value ? View.VISIBLE : View.INVISIBLE);
			btnReadFromBookmark.setVisibility(visibility);
			btnToBookmark.setVisibility(visibility);
		});
		vm.emptyMessageResId.observe(lifecycleOwner, messageId -> {
			// A resource id of 0 means no message, so the text is cleared instead of being looked
			// up.
			if (messageId == 0) {
				emptyView.setText(null);
			} else {
				emptyView.setText(messageId);
			}
		});

		vm.progressState.observe(lifecycleOwner, state -> {
			// Each known state shows exactly one of the pager, the empty view or the progress bar,
			// and hides the other two.
			switch (state) {
				case Main:
					viewPager.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					mainProgressBar.setVisibility(View.GONE);
					break;
				case Progress:
					viewPager.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					mainProgressBar.setVisibility(View.VISIBLE);
					break;
				case Empty:
					viewPager.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					mainProgressBar.setVisibility(View.GONE);
					break;
				default:
					break;

			}
		});
		vm.isActionMenuShown.observe(lifecycleOwner, this::setMenuVisibility);
		vm.novel.observe(lifecycleOwner, novel -> {
			// When the page count changed, the tab at the current selected position is selected
			// again after the adapter has been notified.
			if (adapter.setNovel(novel)) {
				tabs.selectTab(tabs.getTabAt(tabs.getSelectedTabPosition()));
			}
			// The tab strip appears only with two or more pages, for example from 101 episodes up.
			if (1 < adapter.getCount()) {
				tabs.setVisibility(View.VISIBLE);
			} else {
				tabs.setVisibility(View.GONE);
			}
		});
		vm.pagePosition.observe(lifecycleOwner,
				(pos) -> viewPager.setCurrentItem(pos, true));

	}

	/**
	 * The snackbar's action and its dismissal are both reported to the view model; onDismissed
	 * also fires after the action is tapped or on timeout.
	 */
	private void showInfoUpdated(int messageId) {

		Resources resources = getResources();
		int duration = resources.getInteger(R.integer.snack_bar_duration_on_action);

		Snackbar snackbar = Snackbar.make(coordinatorLayout, messageId, duration);

		snackbar.setAction(R.string.chapter_show_info, v ->
				vm.onShowInfoMessageClick());

		snackbar.addCallback(new Snackbar.Callback() {
			@Override
			public void onDismissed(Snackbar snackbar, int event) {
				vm.onShowInfoMessageDismiss();
			}
		});
		snackbar.show();
	}

	void setTitle(String title) {
		// On tablets the action bar title is left unchanged.
		if (!appDelegate.isTablet()) {
			actionBar.setTitle(title);
		}
	}

	private void setHost(String host) {
		actionBar.setSubtitle(host);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.index_pager, menu);
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu can be prepared many times, so the observer is removed first to avoid piling up
		// registrations. The new menu item is stored before observing because LiveData delivers
		// the current value to the new observer and that value must reach this item.
		vm.isActionImportShown.removeObserver(importMenuObserver);
		menuItemActionImport = menu.findItem(R.id.action_import);
		vm.isActionImportShown.observe(getViewLifecycleOwner(), importMenuObserver);
	}

	private void setImportMenuShown(boolean shown) {
		// The import visibility can arrive before any menu is prepared; it is then applied on the
		// next onPrepareOptionsMenu.
		if (menuItemActionImport != null) {
			menuItemActionImport.setVisible(shown);
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_import) {
			vm.onActionImport();
			return true;
		} else if (id == R.id.action_info) {
			vm.onActionShowInfo();
			return true;
		} else if (id == R.id.action_edit_tag) {
			vm.onActionEditTag();
			return true;
		} else if (id == R.id.action_full_text_search) {
			vm.onActionFullTextSearch();
			return true;
		} else if (id == R.id.action_share) {
			vm.onActionShare();
			return true;
		}
		return false;
	}

	private void setupResultListener() {
		SelectTagDialogFragment.resultListener(this, vm::onTagSelectDialogPositiveClosed);
	}

	/**
	 * 目次ページ毎のFragmentAdapter。1ページにつき100話。
	 */
	private static class IndexPagerAdapter extends FragmentLimitedStatePagerAdapter {

		/**
		 * Last novel handed over by the view model; getItem passes it into each new page's
		 * arguments.
		 */
		private ListBean novel;
		/**
		 * Number of 100-episode pages, 0 while there is no novel.
		 */
		private int pageCount;

		IndexPagerAdapter(@NonNull Fragment fragment) {
			super(fragment.getChildFragmentManager());
		}

		// ページ数が変わった場合にtrueを返す
		boolean setNovel(ListBean newNovel) {
			// The novel is replaced even when the method returns false, so later pages get the
			// newest data.
			ListBean oldNovel = this.novel;
			this.novel = newNovel;
			if ((oldNovel == null) && (newNovel == null)) {
				return false;
			}
			int newPageCount ;
			if (newNovel != null) {
				// Rounds up to whole pages: 250 episodes give (249 / 100) + 1 = 3 pages, 100 give
				// 1 and 101 give 2.
				newPageCount = ((newNovel.getAllNo()-1) / 100) + 1;
			} else {
				newPageCount = 0;
			}
			// An unchanged count skips notifyDataSetChanged so existing pages are not rebuilt.
			if (pageCount == newPageCount) {
				return false;
			}

			pageCount = newPageCount;
			notifyDataSetChanged();
			return true;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = new IndexPageFragment();
			f.setArguments(IndexPageFragment.newArguments(novel, position + 1).toBundle());
			return f;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public int getFragmentPosition(@NonNull Fragment fragment) {
			// pageCountが変更された場合、既存のFragmentの引数に記されているpage数を見て
			// 新しいpageCountに応じた位置を返す。
			// 存在しない位置になる場合は破棄通知(-2)を返す。
			if (fragment.getClass() != IndexPageFragment.class)
				return -2;

			Bundle arguments = fragment.getArguments();
			if (arguments == null)
				return -2;

			// The page number comes from the state saved in the fragment's own arguments, not from
			// where the fragment currently sits.
			IndexPageState state = (IndexPageState) VMState.fromBundle(arguments);
			if ((state == null) || (state.isInvalid))
				return -2;

			// Page 3 maps to position 2; if the count shrinks to 2 that position is out of range
			// and the fragment is dropped with -2.
			int position = state.page().page - 1;
			return (position < pageCount) ? position : -2;
		}

		/**
		 * 各ページのタイトル
		 * @param position 0ベースの階数
		 * @return 階数の先頭の話数をタイトルにセット
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			// Position 2 gives the title "201 -".
			return (position * 100 + 1) + " -";
		}

	}

}
