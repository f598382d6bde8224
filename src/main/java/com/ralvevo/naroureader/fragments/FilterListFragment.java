/*
 * Shows the filter settings as a list and hands every user action to FilterListViewModel, which
 * decides what happens next. Menu items, clicks, drags and dialog results go to the view model,
 * which answers through LiveData for the title, progress, items, menu visibility and back
 * handling, and through one-shot events that open dialogs, refresh rows, report load errors or
 * pass a selection to the activity-scoped FilterListParentViewModel. The delegate is created in
 * onCreate, before onViewCreated registers the back callback with it. initView builds the adapter
 * and progress manager that the observers registered after it rely on.
 */
package com.ralvevo.naroureader.fragments;

import android.content.Context;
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
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.LifecycleManagedBackPressedCallback;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.adapters.FilterListAdapter;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.delegates.ActionBarDelegate;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.MenuUtil;
import com.ralvevo.naroureader.utils.ProgressVisibilityManager;
import com.ralvevo.naroureader.utils.SerializeUtil;
import com.ralvevo.naroureader.viewmodel.FilterListParentViewModel;
import com.ralvevo.naroureader.viewmodel.FilterListViewModel;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;

/**
 * フィルタ設定リストフラグメント
 *
 */
public class FilterListFragment extends Fragment {
	/**
	 * Created for each new view in onViewCreated and used by the title observer.
	 */
	private ActionBarDelegate actionBar;

	/**
	 * Scoped to this fragment and built from its arguments.
	 */
	private FilterListViewModel vm;
	/**
	 * Scoped to the host activity, so the selection made here reaches other screens through it.
	 */
	private FilterListParentViewModel avm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before onViewCreated, which registers the back-press callback through it.
		delegate = new ReaderActivityDelegate(this);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_toolbar_list, container, false);
	}

	@Override
	public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentActivity activity = getActivity();
		// Without an activity no view models are created, so the options menu is switched off to
		// keep onCreateOptionsMenu from reaching the null vm.
		if (activity == null) {
			setHasOptionsMenu(false);
			return;
		}

		// ビューモデル検出
		vm = StatefulViewModelProvider.get(this, FilterListViewModel.class, getArguments());
		avm = StatefulViewModelProvider.get(activity, FilterListParentViewModel.class);

		// ビュー初期化
		initView(view);
		actionBar = new ActionBarDelegate(activity);

		LifecycleOwner lifecycleOwner = getViewLifecycleOwner();

		// ツールバー
		if (vm.isShowToolbar) {
			// With the in-layout toolbar the menu is inflated there and the options menu is
			// switched off, so the same items never appear twice; otherwise the host's options
			// menu carries them.
			setToolbar();
			setHasOptionsMenu(false);
		} else {
			setHasOptionsMenu(true);
		}

		// 監視対象のライブデータ
		vm.title.observe(lifecycleOwner, title -> {
			// A null title falls back to the fixed filter-editing string resource.
			if (title == null) {
				actionBar.setTitle(R.string.navi_edit_filter);
			} else {
				actionBar.setTitle(title);
			}
		});
		vm.progressShown.observe(lifecycleOwner, progressManager::setState);
		vm.items.observe(lifecycleOwner, adapter::swapItems);
		// The callback only intercepts back presses while goBackEnable is true; each intercepted
		// press goes to vm.onBackPressed.
		vm.goBackEnable.observe(lifecycleOwner, backPressedCallback::setActive);

		// Registered with the view lifecycle, so the callback is dropped together with the view.
		delegate.addBackPressedCallback(lifecycleOwner, backPressedCallback);

		// ダイアログからの結果の待ち受け
		setupResultListener();

		// イベントの監視
		setupEvent(lifecycleOwner, view);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		// The item fields and their visibility observers are rebound on every inflation.
		inflater.inflate(R.menu.filter_list, menu);
		ensureMenuItem(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// Shared by the options menu and the toolbar listener set in setToolbar; unknown ids
		// return false so other handlers may consume them.
		int itemId = item.getItemId();
		if (itemId == R.id.action_add) {
			vm.onActionAddClick();

		} else if (itemId == R.id.action_add_folder) {
			vm.onActionAddFolderClick();

		} else if (itemId == R.id.action_paste) {
			vm.onActionPasteClick();

		} else if (itemId == R.id.action_edit) {
			vm.onActionEditClick();

		} else if (itemId == R.id.action_duplicate) {
			vm.onActionDuplicateClick();

		} else if (itemId == R.id.action_cut) {
			vm.onActionCutClick();

		} else if (itemId == R.id.action_delete) {
			vm.onActionDeleteClick();

		} else {
			return false;
		}

		return true;
	}

	/**
	 * 初期化
	 *
	 * @param view ビュー
	 */
	private void initView(@NonNull View view) {
		// Does nothing when the fragment is not attached to an activity.
		if (!isAdded()) return;

		RecyclerView listView = view.findViewById(android.R.id.list);

		ProgressBar progressView = view.findViewById(android.R.id.progress);
		TextView emptyView = view.findViewById(android.R.id.empty);
		emptyView.setText(R.string.filter_empty);

		// Switches between the list, the progress bar and the empty text according to the state
		// pushed from vm.progressShown.
		progressManager = new ProgressVisibilityManager(listView, progressView, emptyView);

		// Allows only vertical drags and no swipe directions (0); long-press dragging is off, so a
		// drag starts only from the row handle through onHandleTouch.
		final var itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
			@Override
			public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
				final int from = source.getAbsoluteAdapterPosition();
				final int to = target.getAbsoluteAdapterPosition();

				// The adapter moves the row on screen first, then the view model swaps its own
				// data to match; dragging row 2 over row 3 calls swapItems(2, 3).
				adapter.notifyItemMoved(from, to);
				vm.swapItems(from, to);
				return true;
			}

			@Override
			public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
			}

			@Override
			public boolean isLongPressDragEnabled() {
				return false;
			}
		});
		itemTouchHelper.attachToRecyclerView(listView);

		// Row check marks and checkability are read from the view model, so rows become checkable
		// only while at least one item is checked.
		adapter = new FilterListAdapter(true, new FilterListAdapter.Callback() {
			@Override
			public boolean isChecked(@NonNull FilterBean item) {
				return vm.isItemChecked(item.getSeq());
			}

			@Override
			public boolean checkable() {
				return vm.hasCheckedItem();
			}

			@Override
			public void onHandleTouch(@NonNull FilterListAdapter.ViewHolder viewHolder) {
				itemTouchHelper.startDrag(viewHolder);
			}

			@Override
			public void onItemClick(@NonNull FilterListAdapter.ViewHolder viewHolder) {
				// Clicks and long clicks pass the bound item with its current absolute position,
				// which the view model can later send back through the item-changed event.
				vm.onListItemClick(viewHolder.item, viewHolder.getAbsoluteAdapterPosition());
			}

			@Override
			public void onItemLongClick(@NonNull FilterListAdapter.ViewHolder viewHolder) {
				vm.onListItemLongClick(viewHolder.item, viewHolder.getAbsoluteAdapterPosition());
			}
		});

		Context context = view.getContext();
		LinearLayoutManager layout = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
		listView.setLayoutManager(layout);
		// The divider takes the layout's vertical orientation.
		listView.addItemDecoration(new DividerItemDecoration(context, layout.getOrientation()));
		listView.setAdapter(adapter);
	}

	/**
	 * ツールバーの初期化
	 */
	private void setToolbar() {
		View view = getView();
		if (view == null || !isAdded()) return;

		Toolbar toolbar = view.findViewById(R.id.sub_toolbar);
		// Uses the same menu resource as the options menu and routes clicks to
		// onOptionsItemSelected, so both menu paths share one dispatcher.
		toolbar.inflateMenu(R.menu.filter_list);
		ensureMenuItem(toolbar.getMenu());
		toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);

		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle(R.string.filter_list);
	}

	/**
	 * 削除確認ダイアログ
	 *
	 * @param seqList 対象シーケンスリスト
	 */
	private void showConfirmDeleteDialog(long[] seqList) {
		// The sequence numbers ride along as the dialog payload and come back through
		// getConfirmedSelection in setupResultListener.
		CommonDialogFragment.showConfirmDialog(this, seqList,
				R.string.action_delete,
				R.string.delete_confirm_message
		);
	}

	/**
	 * 確認ダイアログからの操作結果の待ち受け準備
	 */
	private void setupResultListener() {
		// A confirm result without a selection is ignored, and only the delete dialog id leads to
		// an action.
		CommonDialogFragment.resultListener(this, (dialogId, which, args) -> {
			long[] seqList = CommonDialogFragment.getConfirmedSelection(args);
			if (seqList == null) return;

			// 削除操作
			if (dialogId == R.string.action_delete) {
				vm.onDeleteConfirmed(seqList);
			}
		});

		// 編集ダイアログからの通知
		EditDialogFragment.resultListener(this, (dialogId, title, args) -> {
			// The filter comes back from the "KEY_ITEM" entry stored by showEditDialog; the copy
			// dialog id goes to the copy handler, while the filter and folder edit dialogs both go
			// to the edit handler.
			FilterBean bean = getFilterCondition(args);
			if (bean == null) return;

			if (dialogId == R.string.action_copy_filter) {
				vm.onEditDialogCopyClick(title, bean);

			} else {
				vm.onEditDialogEditClick(title, bean);
			}
		});
	}

	/**
	 * ViewModel から発行されたイベントの監視
	 *
	 * @param lifecycleOwner {@link LifecycleOwner}
	 * @param view           監視対象
	 */
	private void setupEvent(@NonNull LifecycleOwner lifecycleOwner, View view) {
		// 現在選択しているフィルタの変更
		Event.observe(vm.filterSelectedEvent, lifecycleOwner, avm::onSetSelection);

		// フィルタ削除確認ダイアログ
		Event.observe(vm.showConfirmDeleteEvent, lifecycleOwner, this::showConfirmDeleteDialog);

		// フィルタ編集ダイアログ
		Event.observe(vm.showFilterEditorEvent, lifecycleOwner, item -> showEditDialog(item, R.string.action_edit_filter));

		// フォルダ編集ダイアログ
		Event.observe(vm.showFolderEditorEvent, lifecycleOwner, item -> showEditDialog(item, R.string.action_edit_folder));

		// フィルタ複製ダイアログ
		Event.observe(vm.showCopyEditorEvent, lifecycleOwner, item -> showEditDialog(item, R.string.action_copy_filter));

		// RecyclerView のアイテムを変更
		Event.observe(vm.getNotifyItemChangedEvent(), lifecycleOwner, position -> {
			// A negative position refreshes every row; with 5 items, -1 refreshes positions 0
			// through 4.
			if (position >= 0) {
				adapter.notifyItemChanged(position);
			} else {
				adapter.notifyItemRangeChanged(0, adapter.getItemCount());
			}
		});

		// 読み込みエラー
		Event.observe(vm.showLoadErrorEvent, lifecycleOwner, (v) -> Snackbar.make(view, R.string.load_data_error, Snackbar.LENGTH_SHORT).show());
	}

	/**
	 * 引数のメニューのアイテムを {@link #itemAdd} などに入れて後続の処理でフィールドを使えるように準備する
	 *
	 * @param menu メニュー
	 */
	private void ensureMenuItem(@NonNull Menu menu) {
		// Kept in fields because the visibility observers below read the items when they fire, so
		// they always act on the most recently inflated menu.
		itemAdd = menu.findItem(R.id.action_add);
		itemAddFolder = menu.findItem(R.id.action_add_folder);
		itemPaste = menu.findItem(R.id.action_paste);
		itemEdit = menu.findItem(R.id.action_edit);
		itemDelete = menu.findItem(R.id.action_delete);
		itemDuplicate = menu.findItem(R.id.action_duplicate);
		itemCut = menu.findItem(R.id.action_cut);

		// Observers tied to the view lifecycle stop when the view is destroyed.
		LifecycleOwner lifecycleOwner = getViewLifecycleOwner();

		// Observers from an earlier inflation are removed first, so each item has one observer.
		vm.actionAddShown.removeObservers(lifecycleOwner);
		vm.actionAddFolderShown.removeObservers(lifecycleOwner);
		vm.actionPasteShown.removeObservers(lifecycleOwner);
		vm.actionEditShown.removeObservers(lifecycleOwner);
		vm.actionDeleteShown.removeObservers(lifecycleOwner);
		vm.actionDuplicateShown.removeObservers(lifecycleOwner);
		vm.actionCutShown.removeObservers(lifecycleOwner);
		vm.actionAddShown.observe(lifecycleOwner, show -> MenuUtil.visible(itemAdd, show));
		vm.actionAddFolderShown.observe(lifecycleOwner, show -> MenuUtil.visible(itemAddFolder, show));
		vm.actionPasteShown.observe(lifecycleOwner, show -> MenuUtil.visible(itemPaste, show));
		vm.actionEditShown.observe(lifecycleOwner, show -> MenuUtil.visible(itemEdit, show));
		vm.actionDeleteShown.observe(lifecycleOwner, show -> MenuUtil.visible(itemDelete, show));
		vm.actionDuplicateShown.observe(lifecycleOwner, show -> MenuUtil.visible(itemDuplicate, show));
		vm.actionCutShown.observe(lifecycleOwner, show -> MenuUtil.visible(itemCut, show));
	}

	private void putFilterCondition(Bundle bundle, FilterBean filterCondition) {
		// The key must match the one read in getFilterCondition.
		bundle.putSerializable("KEY_ITEM", filterCondition);
	}

	private FilterBean getFilterCondition(Bundle bundle) {
		return SerializeUtil.get(bundle, "KEY_ITEM");
	}

	/**
	 * フィルタ編集ダイアログの表示
	 *
	 * @param filterCondition フィルタ設定
	 * @param titleId         タイトルのリソース ID
	 */
	private void showEditDialog(@NonNull FilterBean filterCondition, int titleId) {
		long seq = filterCondition.getSeq();
		// When seq is -1 the name field starts as null instead of the item's list name.
		String title = filterCondition.getListName();

		Bundle args = new Bundle();
		putFilterCondition(args, filterCondition);

		// titleId serves as the dialog id returned to the result listener and also supplies the
		// dialog title text.
		EditDialogFragment.show(this,
				titleId,
				false,
				getString(titleId),
				getString(R.string.name),
				-1L == seq ? null : title,
				args
		);
	}

	/**
	 * Created in initView.
	 */
	private FilterListAdapter adapter;
	private ProgressVisibilityManager progressManager;
	private ReaderActivityDelegate delegate;

	private MenuItem itemAdd;
	private MenuItem itemAddFolder;
	private MenuItem itemPaste;
	private MenuItem itemEdit;
	private MenuItem itemDelete;
	private MenuItem itemDuplicate;
	private MenuItem itemCut;

	/**
	 * Starts inactive; vm.goBackEnable switches it on and off.
	 */
	private final LifecycleManagedBackPressedCallback backPressedCallback = new LifecycleManagedBackPressedCallback(false) {
		@Override
		public void handleOnBackPressed() {
			vm.onBackPressed();
		}
	};
}
