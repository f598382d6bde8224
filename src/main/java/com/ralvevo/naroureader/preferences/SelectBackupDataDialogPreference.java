/*
 * A preference whose dialog lists backup files for restore and reports either the chosen file or a
 * press of the neutral button to a callback registered on the preference. The dialog fragment
 * creates a SelectBackupDataDialogPresenter in onCreate and starts it in onCreateDialog. The
 * presenter then drives the view through onFileListLoaded and the three show methods. When
 * onFileSelected(File) is called, the fragment stores the file, simulates an OK click and
 * dismisses, so onDialogClosed hands that file to onPositiveClose. Because the callback lives on
 * the preference, it must be set before the dialog closes, or neither outcome is reported.
 */
package com.ralvevo.naroureader.preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.adapters.ListAdapter;
import com.ralvevo.naroureader.domain.entities.BackupFile;
import com.ralvevo.naroureader.presenters.SelectBackupDataDialogPresenter;

import java.io.File;
import java.util.List;

/**
 * 復元用バックアップファイル選択ダイアログ設定ビュー
 *
 */
public class SelectBackupDataDialogPreference extends DialogPreference
		implements PreferenceDialogContainer {
	// ダイアログクローズ時のコールバック【外部】
	private Callback mCallback;

	// ***************************************************************/
	// 外部インターフェース
	// ***************************************************************/

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param attrs   属性セット
	 */
	public SelectBackupDataDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コールバックを登録します。
	 *
	 * @param callback コールバック
	 */
	public void setOnPositiveCloseCallback(Callback callback) {
		// Kept on the preference rather than the fragment; onDialogClosed reads it at close time,
		// so a null value here silences both the neutral and the positive result.
		mCallback = callback;
	}

	// ***************************************************************/
	// オーバーライドPreferenceDialogContainer
	// ***************************************************************/

	@Override
	public DialogFragment newInstance(String key) {
		// Gives the preference screen a new dialog fragment bound to this preference's key.
		return SelectBackupDataDialog.newInstance(key);
	}

	// ***************************************************************/
	// 内部インターフェース
	// ***************************************************************/

	/**
	 * ダイアログクローズ時のコールバック
	 */
	public interface Callback {
		/**
		 * ニュートラルボタンクリックハンドル
		 */
		void onNeutralClose();

		/**
		 * OKボタンクリックハンドル
		 *
		 * @param file 選択されたファイル
		 */
		void onPositiveClose(File file);
	}

	// ***************************************************************/
	// 内部クラス
	// ***************************************************************/

	/**
	 * 復元用バックアップファイル選択ダイアログ
	 */
	public static class SelectBackupDataDialog extends PreferenceDialogFragmentCompat
			implements SelectBackupDataDialogPresenter.View {
		private SelectBackupDataDialogPresenter mPresenter;
		private BackupFileListAdapter mAdapter;
		private TextView mEmpty;
		private ProgressBar mProgress;
		private RecyclerView mRecyclerView;
		private ViewGroup mHeader;
		/**
		 * Recomputed on every button click in onClick. Closing with the neutral button yields
		 * positiveResult false, so onDialogClosed needs this flag to tell it apart from a cancel.
		 */
		private boolean mIsNeutralButtonClicked;
		/**
		 * Holds the file picked in the list; it stays null unless onFileSelected has run.
		 */
		private File mFile;

		/**
		 * ファクトリメソッド
		 *
		 * @param key プリファレンスキー
		 * @return ダイアログ
		 */
		public static SelectBackupDataDialog newInstance(String key) {
			final SelectBackupDataDialog dialog = new SelectBackupDataDialog();

			final Bundle args = new Bundle(1);
			// ARG_KEY is the base class's argument, which getPreference uses to find this
			// preference again.
			args.putString(ARG_KEY, key);
			dialog.setArguments(args);

			return dialog;
		}

		// ***************************************************************/
		// オーバーライドPreferenceDialogFragmentCompat
		// ***************************************************************/

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Created here so the presenter already exists when onCreateDialog starts it and when
			// onSaveInstanceState runs.
			mPresenter = new SelectBackupDataDialogPresenter(this);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);

			// The presenter's state is saved next to the base class's and comes back through
			// mPresenter.onCreate(savedInstanceState) in onCreateDialog.
			mPresenter.onSaveInstanceState(outState);
		}

		/**
		 * プリファレンスを取得します。（ショートカット）
		 */
		private SelectBackupDataDialogPreference getSelectBackupDataDialogPreference() {
			return (SelectBackupDataDialogPreference) getPreference();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Dialog dialog = super.onCreateDialog(savedInstanceState);
			// super.onCreateDialog builds and binds the dialog view (onBindDialogView) before
			// returning. The adapter and views therefore exist before the presenter starts and
			// calls back into this view.
			mPresenter.onCreate(savedInstanceState);

			return dialog;
		}

		@Override
		protected void onBindDialogView(View view) {
			final Context context = requireContext();

			// The lambda reads mAdapter only when a row is tapped, after this assignment has
			// completed, and passes the presenter the BackupFile at the tapped position.
			mAdapter = new BackupFileListAdapter(context, position -> mPresenter.onFileSelected(mAdapter.getItem(position)));

			mEmpty = view.findViewById(android.R.id.empty);
			mProgress = view.findViewById(android.R.id.progress);

			mHeader = view.findViewById(R.id.header);
			mRecyclerView = view.findViewById(android.R.id.list);

			final RecyclerView.LayoutManager lm = new LinearLayoutManager(context);
			mRecyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
			mRecyclerView.setLayoutManager(lm);
			mRecyclerView.setAdapter(mAdapter);

			// デフォルトViewの表示の設定
			mEmpty.setText(R.string.backup_file_not_found);
			// The selection message goes into the header container as a plain TextView, and the
			// layout's toolbar is hidden.
			final TextView header = new TextView(context);
			// ヘッダー追加
			mHeader.addView(header);
			header.setText(R.string.backup_file_select_message);
			view.findViewById(R.id.toolbar).setVisibility(View.GONE);
		}

		@Override
		protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
			super.onPrepareDialogBuilder(builder);

			// Removes the positive button, so OK can only be reached by tapping a row, which
			// simulates the positive click.
			builder.setPositiveButton(null, null);
			// The neutral button uses this fragment as its listener, so its click passes through
			// onClick below.
			builder.setNeutralButton(R.string.pref_novel_data_restore_dialog_neutral_button_text, this);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Recorded before super.onClick, which notes the pressed button. For a row tap,
			// onFileSelected passes BUTTON_POSITIVE, which resets this flag to false.
			mIsNeutralButtonClicked = which == DialogInterface.BUTTON_NEUTRAL;

			super.onClick(dialog, which);
		}

		@Override
		public void onDialogClosed(boolean positiveResult) {
			// プリファレンス
			final SelectBackupDataDialogPreference preference = getSelectBackupDataDialogPreference();

			final Callback callback = preference.mCallback;
			// With no callback registered, the dialog closes without reporting anything.
			if (callback == null) {
				return;
			}

			// Neutral is checked first; a cancel or negative click (positiveResult false, flag
			// false) calls nothing.
			if (mIsNeutralButtonClicked) {
				// ニュートラルボタンのコールバックを呼び出し
				callback.onNeutralClose();
			} else if (positiveResult) {
				// [OK]のコールバックを呼び出し
				callback.onPositiveClose(mFile);
			}
		}

		// ***************************************************************/
		//  オーバーライド SelectBackupDataDialogPresenter.View
		// ***************************************************************/

		@Override
		public void onFileListLoaded(List<BackupFile> itemList) {
			// setData sends remove and insert notifications so the RecyclerView redraws the new
			// list.
			mAdapter.setData(itemList);
		}

		@Override
		public void showProgress() {
			// Each view is null until onBindDialogView runs, so a presenter call made before
			// binding changes nothing.
			if (mProgress != null) {
				mProgress.setVisibility(View.VISIBLE);
			}
			if (mRecyclerView != null) {
				mRecyclerView.setVisibility(View.GONE);
			}
			if (mEmpty != null) {
				mEmpty.setVisibility(View.GONE);
			}
			if (mHeader != null) {
				mHeader.setVisibility(View.GONE);
			}
		}

		@Override
		public void showListView() {
			if (mProgress != null) {
				mProgress.setVisibility(View.GONE);
			}
			if (mRecyclerView != null) {
				mRecyclerView.setVisibility(View.VISIBLE);
			}
			if (mEmpty != null) {
				mEmpty.setVisibility(View.GONE);
			}
			if (mHeader != null) {
				mHeader.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void showEmptyView() {
			// The header is hidden along with the list, so the select message appears only when
			// rows are shown.
			if (mProgress != null) {
				mProgress.setVisibility(View.GONE);
			}
			if (mRecyclerView != null) {
				mRecyclerView.setVisibility(View.GONE);
			}
			if (mEmpty != null) {
				mEmpty.setVisibility(View.VISIBLE);
			}
			if (mHeader != null) {
				mHeader.setVisibility(View.GONE);
			}
		}

		@Override
		public void onFileSelected(File file) {
			// Stored before the simulated click so that onDialogClosed sees the file.
			mFile = file;
			final Dialog dialog = getDialog();
			// If no dialog is showing, the file is stored but no close happens and no callback
			// fires.
			if (dialog != null) {
				// 擬似的にOKを押下。
				onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				// ダイアログ閉じます。
				dialog.dismiss();
			}
		}
	}

	/**
	 * バックアップファイルリストアダプター
	 */
	private static class BackupFileListAdapter extends RecyclerView.Adapter<ViewHolder> {
		private final LayoutInflater inflater;
		private final ListAdapter.OnItemClickListener mOnItemClickListener;
		private List<BackupFile> items;

		BackupFileListAdapter(Context context, ListAdapter.OnItemClickListener onItemClickListener) {
			inflater = LayoutInflater.from(context);
			mOnItemClickListener = onItemClickListener;
		}

		public void setData(List<BackupFile> items) {
			// Replaces the whole list. For example, going from 3 old items to 5 new ones notifies
			// removal of range 0..3 and then insertion of range 0..5; an empty or null side sends
			// no notification.
			if (this.items != null && this.items.size() > 0) {
				notifyItemRangeRemoved(0, this.items.size());
			}
			this.items = items;

			if (items != null && items.size() > 0) {
				notifyItemRangeInserted(0, items.size());
			}
		}

		public BackupFile getItem(int position) {
			// Callers pass only positions below getItemCount, so items is non-null here.
			return items.get(position);
		}

		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
			return new ViewHolder(inflater.inflate(R.layout.list_item_backup_data, viewGroup, false), mOnItemClickListener);
		}

		@Override
		public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
			viewHolder.bind(getItem(position));
		}

		@Override
		public int getItemCount() {
			// A null list counts as empty, so nothing is bound before setData is called.
			return items != null ? items.size() : 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * ビューホルダー
	 */
	private static class ViewHolder extends RecyclerView.ViewHolder {
		private final TextView text1;
		private final TextView text2;

		ViewHolder(View itemView, ListAdapter.OnItemClickListener onItemClickListener) {
			super(itemView);

			text1 = itemView.findViewById(android.R.id.text1);
			text2 = itemView.findViewById(android.R.id.text2);
			// The holder's current adapter position is read at click time rather than captured at
			// bind time.
			itemView.setOnClickListener(v -> onItemClickListener.onItemClick(getAbsoluteAdapterPosition()));
		}

		public void bind(BackupFile item) {
			// text1 shows the backup's name field and text2 shows the file's own name.
			text1.setText(item.name);
			text2.setText(item.file.getName());
		}
	}
}
