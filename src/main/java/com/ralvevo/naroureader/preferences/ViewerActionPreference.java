/*
 * A preference whose dialog edits five viewer gestures (up, down, left and right slides, and
 * double tap), each chosen with a spinner. On bind, the fragment builds a
 * ViewerActionButtonActions from the current global setting and selects each spinner from it. On a
 * positive close, it writes each spinner's position back into that object and persists its
 * toString() under the preference key. Stored action values are used directly as spinner indexes,
 * so the order of the spinner entries must follow the action values.
 */
package com.ralvevo.naroureader.preferences;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.ViewerActionButtonActions;
import com.ralvevo.naroureader.settings.GS;

/**
 * ビューアーアクション設定
 *
 */
public class ViewerActionPreference extends DialogPreference implements PreferenceDialogContainer {
	/**
	 * コンストラクタ
	 *
	 * @param context 　コンテキスト
	 * @param attrs    　属性セット
	 */
	public ViewerActionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ***************************************************************/
	//  オーバーライド PreferenceDialogContainer
	// ***************************************************************/

	@Override
	public DialogFragment newInstance(String key) {
		// Returns a new dialog fragment tied to this preference's key.
		return ViewerActionPreferenceDialog.newInstance(key);
	}

	/**
	* 設定画面ダイアログ。
	*
	 */
	public static class ViewerActionPreferenceDialog extends PreferenceDialogFragmentCompat {
		// ビューの操作対象タッチアクション
		private ViewerActionButtonActions mActions;
		// 上スライドアクションスピナー
		private Spinner mSpinnerUp;
		// 下スライドアクションスピナー
		private Spinner mSpinnerDown;
		// 左スライドアクションスピナー
		private Spinner mSpinnerLeft;
		// 右スライドアクションスピナー
		private Spinner mSpinnerRight;
		// ダブルタップアクションスピナー
		private Spinner mSpinnerDoubleTap;

		/**
		 * ファクトリーメソッド
		 *
		 * @param key プリファレンスキー
		 * @return ダイアログ
		 */
		private static ViewerActionPreferenceDialog newInstance(String key) {
			final ViewerActionPreferenceDialog dialog = new ViewerActionPreferenceDialog();

			final Bundle args = new Bundle(1);
			// ARG_KEY lets getPreference look this preference up again from the fragment.
			args.putString(ARG_KEY, key);
			dialog.setArguments(args);

			return dialog;
		}

		// ***************************************************************/
		// オーバーライドPreferenceDialogFragmentCompat
		// ***************************************************************/

		@Override
		protected View onCreateDialogView(Context context) {
			// The inflated layout is attached inside a ScrollView, and the ScrollView itself
			// becomes the dialog content, so the five rows can scroll.
			final ScrollView view = new ScrollView(getContext());

			LayoutInflater.from(getContext())
					.inflate(R.layout.dialog_viewer_action_edit, view, true);

			return view;
		}

		@Override
		protected void onBindDialogView(View view) {
			super.onBindDialogView(view);

			mSpinnerUp = view.findViewById(R.id.spinnerUp);
			mSpinnerDown = view.findViewById(R.id.spinnerDown);
			mSpinnerLeft = view.findViewById(R.id.spinnerLeft);
			mSpinnerRight = view.findViewById(R.id.spinnerRight);
			mSpinnerDoubleTap = view.findViewById(R.id.spinnerDoubleTap);

			// A new object built from the global settings, and it is the one edited; cancelling
			// simply drops it.
			mActions = new ViewerActionButtonActions(GS.gs().getViewerActionButtonActions());

			// Each value is used as a spinner index; for example, an up value of 2 selects the
			// third entry.
			mSpinnerUp.setSelection(mActions.getUp());
			mSpinnerDown.setSelection(mActions.getDown());
			mSpinnerLeft.setSelection(mActions.getLeft());
			mSpinnerRight.setSelection(mActions.getRight());
			mSpinnerDoubleTap.setSelection(mActions.getDoubleTap());
		}

		/**
		 * プリファレンスを取得します。（ショートカット）
		 */
		private  ViewerActionPreference getViewerActionPreference() {
			return (ViewerActionPreference) getPreference();
		}

		@Override
		public void onDialogClosed(boolean positiveResult) {
			// Only OK saves; a cancel or negative click leaves the stored string untouched.
			if (positiveResult) {
				// プリファレンス
				final  ViewerActionPreference target = getViewerActionPreference();

				mActions.setUp(mSpinnerUp.getSelectedItemPosition());
				mActions.setDown(mSpinnerDown.getSelectedItemPosition());
				mActions.setLeft(mSpinnerLeft.getSelectedItemPosition());
				mActions.setRight(mSpinnerRight.getSelectedItemPosition());
				mActions.setDoubleTap(mSpinnerDoubleTap.getSelectedItemPosition());

				// The serialized actions are saved as one string under this preference's key.
				target.persistString(mActions.toString());
			}
		}
	}
}
