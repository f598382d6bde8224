/*
 * Shows a list of check boxes built from string resource ids and returns the final checked flags,
 * together with the caller's request code, as a fragment result. The current flags live in
 * mChecked. The list listener updates them, onSaveInstanceState preserves them, and the positive
 * button copies them into the arguments bundle before publishing that bundle as the result.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.utils.NavigationUtil;

public class MultiChoiceDialog extends DialogFragment {

    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_REQUEST_CODE = "KEY_REQUEST_CODE";
    private static final String KEY_ITEMS = "KEY_ITEMS";
    private static final String KEY_CHECKED = "KEY_CHECKED";
    private static final String KEY_RESULT_CHECKED = "KEY_RESULT_CHECKED";

    /**
     * One flag per item; restored from saved state when present, otherwise taken from the
     * arguments.
     */
    private boolean[] mChecked;

    /**
     * ダイアログ結果受付移譲リスナー
     */
    public interface Callback {

        /**
         * 複数選択ダイアログの正常終了を受け付ける．
         *
         * @param requestCode ダイアログを呼び出した時に指定したコードを返す．
         * @param result      選択結果
         */
        void onMultiChoiceDialogPositiveClosed(
                int requestCode, boolean[] result);
    }

    /**
     * 複数項目選択ダイアログ表示
     *
     * @param fragment    呼び出し元フラグメント
     * @param requestCode 呼び出し元指定コード
     * @param titleId     ダイアログタイトルリソースID
     * @param items       選択項目リソースID一覧
     * @param checked     位置に対応する選択状態一覧
     */
    public static void show(@NonNull Fragment fragment, int requestCode, int titleId,
                            @NonNull int[] items, @NonNull boolean[] checked) {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, titleId);
        args.putInt(KEY_REQUEST_CODE, requestCode);
        args.putIntArray(KEY_ITEMS, items);
        // items and checked must be non-empty and the same length, or onCreateDialog shows an
        // error dialog instead; for example, three items with two flags is rejected.
        args.putBooleanArray(KEY_CHECKED, checked);
        NavigationUtil.show(fragment, MultiChoiceDialog.class, args);
    }

    /**
     * ダイアログ結果受付リスナー登録
     *
     * @param fragment 呼び出し元フラグメント
     * @param callback コールバック
     */
    public static void resultListener(@NonNull Fragment fragment,
                                      @NonNull Callback callback) {
        // The result is the arguments bundle, so KEY_REQUEST_CODE comes back exactly as given to
        // show.
        NavigationUtil.setFragmentResultListener(fragment, MultiChoiceDialog.class, (requestKey, result) ->
                callback.onMultiChoiceDialogPositiveClosed(
                        result.getInt(KEY_REQUEST_CODE),
                        result.getBooleanArray(KEY_RESULT_CHECKED)));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = getArguments();
        if (args == null) return NavigationUtil.getInvalidOperationDialog(context);

        int[] items = args.getIntArray(KEY_ITEMS);
        // After re-creation the saved flags take precedence over the arguments, so toggles made
        // before a rotation are kept.
        if (savedInstanceState == null) {
            mChecked = args.getBooleanArray(KEY_CHECKED);
        } else {
            mChecked = savedInstanceState.getBooleanArray(KEY_CHECKED);
        }
        if (null == items || 0 == items.length || null == mChecked || 0 == mChecked.length ||
                items.length != mChecked.length)
            return NavigationUtil.getInvalidOperationDialog(context);

        CharSequence[] cs = createItems(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(args.getInt(KEY_TITLE))
                .setMultiChoiceItems(cs, mChecked,
                        (dialog, which, isChecked) -> mChecked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Only the positive button publishes a result; cancel and outside taps leave
                    // the caller unnotified.
                    args.putBooleanArray(KEY_RESULT_CHECKED, mChecked);
                    NavigationUtil.setFragmentResult(this, args);
                })
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateDialog reads these flags back from KEY_CHECKED when savedInstanceState is
        // present.
        outState.putBooleanArray(KEY_CHECKED, mChecked);
    }

    /**
     * テキストリソースIDを文字列に変換
     *
     * @param ids リソースID一覧
     * @return 文字列一覧
     */
    private CharSequence[] createItems(@NonNull int[] ids) {
        final int l = ids.length;
        CharSequence[] cs = new CharSequence[l];
        for (int i = 0; i < l; i++) {
            // Each id is resolved in order, so every label keeps the position that mChecked
            // indexes.
            cs[i] = getString(ids[i]);
        }
        return cs;
    }
}
