/*
 * Shows a single-field text dialog and hands the entered string back to the calling fragment as a
 * fragment result. The static show methods pack every setting into the arguments bundle, and
 * onCreateDialog reads those settings back to build the views. onStart then attaches its own
 * positive-button handler so that onClick can validate the text before closing. On success,
 * onClick stores the text in that same arguments bundle and publishes the whole bundle as the
 * result, which lets resultListener read the request code and the caller's bundle alongside the
 * value. In view mode the text is first shown read-only, and a toolbar menu item switches to
 * editing.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.NavigationUtil;

public class EditDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Key for the caller-supplied Bundle, which travels through the arguments and comes back to
     * the Callback.
     */
    private static final String KEY_BUNDLE = "KEY_BUNDLE";

    private static final String KEY_ALLOW_EMPTY = "KEY_ALLOW_EMPTY";

    private static final String KEY_DEFAULT_VALUE = "KEY_DEFAULT_VALUE";

    private static final String KEY_HINT = "KEY_HINT";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_MIN_LINES = "KEY_MIN_LINES";

    private static final String KEY_MAX_LINES = "KEY_MAX_LINES";

    private static final String KEY_IS_VIEW_MODE = "KEY_IS_VIEW_MODE";
    /**
     * Key under which onClick writes the accepted text; it is absent from the arguments until the
     * positive button passes validation.
     */
    private static final String KEY_VALUE = "KEY_VALUE";

    /**
     * Wrapper that shows the error text when onClick rejects an empty value; assigned in
     * onCreateDialog.
     */
    private TextInputLayout textInput;
    private EditText edit;

    /**
     * Kept from the arguments so onClick can name the field in the empty-value error message.
     */
    private String hint;

    /**
     * ダイアログ結果受付移譲リスナー
     */
    public interface Callback {

        /**
         * 編集ダイアログの正常終了を受け付ける．
         *
         * @param requestCode ダイアログを呼び出した時に指定したコードを返す．
         * @param data        編集結果
         */
        void onEditDialogPositiveClose(int requestCode, String data, Bundle bundle);
    }

    /**
     * ダイアログ表示
     *
     * @param fragment     呼び出し元フラグメント
     * @param requestCode  結果返却時に区別するためのコード
     * @param allowEmpty   空欄を許可するか
     * @param title        タイトル
     * @param hint         ヒント
     * @param defaultValue デフォルト値
     * @param bundle       呼び出し元指定データ
     */
    public static void show(@NonNull Fragment fragment, int requestCode, boolean allowEmpty,
                            String title, String hint,
                            String defaultValue,
                            @Nullable Bundle bundle) {
        // Plain single-line editing: no message, one line minimum and maximum, and view mode off.
        show(fragment, requestCode, allowEmpty, title, null, hint, 1, 1, false, defaultValue, bundle);
    }

    public static void show(@NonNull Fragment fragment, int requestCode,
                            boolean allowEmpty,
                            String title, String message, String hint,
                            int minLines, int maxLines, boolean viewMode,
                            String defaultValue,
                            @Nullable Bundle bundle) {
        Bundle args = new Bundle();
        // The request code and title use literal keys, and resultListener reads "KEY_REQUEST_CODE"
        // back with the same literal, so the two spellings must stay in step.
        args.putInt("KEY_REQUEST_CODE", requestCode);
        args.putBoolean(KEY_ALLOW_EMPTY, allowEmpty);
        args.putString("KEY_TITLE", title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_HINT, hint);
        args.putInt(KEY_MIN_LINES, minLines);
        args.putInt(KEY_MAX_LINES, maxLines);
        args.putBoolean(KEY_IS_VIEW_MODE, viewMode);
        args.putString(KEY_DEFAULT_VALUE, defaultValue);
        args.putBundle(KEY_BUNDLE, bundle);
        NavigationUtil.show(fragment, EditDialogFragment.class, args);
    }

    /**
     * ダイアログ結果受付リスナー登録
     *
     * @param fragment 呼び出し元フラグメント
     * @param callback コールバック
     */
    public static void resultListener(@NonNull Fragment fragment,
                                      @NonNull Callback callback) {
        // The result bundle is the dialog's own arguments with KEY_VALUE added, so the request
        // code and caller bundle given to show come back here as they were passed.
        NavigationUtil.setFragmentResultListener(fragment, EditDialogFragment.class, (requestKey, result) -> {
            Bundle bundle = result.getBundle(KEY_BUNDLE);
            callback.onEditDialogPositiveClose(result.getInt("KEY_REQUEST_CODE"),
                    result.getString(KEY_VALUE), bundle);
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = getArguments();
        // Without arguments there is nothing to build, so a generic error dialog is returned
        // instead.
        if (args == null) return NavigationUtil.getInvalidOperationDialog(context);

        String title = args.getString("KEY_TITLE");
        hint = args.getString(KEY_HINT);
        String message = args.getString(KEY_MESSAGE);
        // The default serves three purposes: the initial editable text, the read-only view-mode
        // text, and the reference for the outside-touch rule in the watcher below.
        String defaultValue = CommonUtil.nvl(args.getString(KEY_DEFAULT_VALUE), "");
        int minLines = args.getInt(KEY_MIN_LINES);
        int maxLines = args.getInt(KEY_MAX_LINES);
        boolean isViewMode = args.getBoolean(KEY_IS_VIEW_MODE);

        FrameLayout parent = new FrameLayout(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dialog_edit, parent, true);
        Toolbar toolbar = parent.findViewById(R.id.toolbar);
        TextView messageView = parent.findViewById(R.id.message);
        textInput = parent.findViewById(R.id.text);
        TextView viewText = parent.findViewById(R.id.viewText);

        toolbar.setTitle(title);

        if (message != null) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }

        textInput.setHint(hint);
        edit = textInput.getEditText();
        // If the inflated TextInputLayout has no inner EditText the dialog cannot work, so the
        // error dialog is returned instead.
        if (edit == null) return NavigationUtil.getInvalidOperationDialog(context);

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                AlertDialog dialog = (AlertDialog) getDialog();
                if (dialog != null) {
                    // Touching outside closes the dialog only while the text still equals the
                    // default, so edits are not lost to a stray tap. For example, typing one
                    // character disables it, and deleting that character enables it again.
                    dialog.setCanceledOnTouchOutside(CommonUtil.equals(text, defaultValue));
                }
            }
        });
        edit.setMinLines(minLines);
        edit.setMaxLines(maxLines);
        // Any maxLines other than 1 adds the multi-line flag to the existing input type, so the
        // field accepts line breaks.
        if (1 != maxLines) {
            int inputType = edit.getInputType();
            edit.setInputType(inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

        edit.setText(defaultValue);
        CommonUtil.setLink(viewText, defaultValue);

        // Each time the field gains focus, including the requestFocus made by the view-mode edit
        // item, the dialog window is told to keep the soft keyboard visible.
        edit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                Dialog dialog = getDialog();
                if (dialog == null) return;
                Window window = dialog.getWindow();
                if (window == null) return;
                window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        // View mode starts with the read-only text and an edit menu item. Tapping that item
        // reveals the field, focuses it, and hides the item so it cannot be used twice.
        if (isViewMode) {
            viewText.setVisibility(View.VISIBLE);
            textInput.setVisibility(View.GONE);
            toolbar.inflateMenu(R.menu.edit);
            toolbar.setOnMenuItemClickListener(item -> {
                if (R.id.action_edit == item.getItemId()) {
                    textInput.setVisibility(View.VISIBLE);
                    textInput.requestFocus();
                    viewText.setVisibility(View.GONE);
                    item.setVisible(false);
                }
                return true;
            });
        } else {
            viewText.setVisibility(View.GONE);
            textInput.setVisibility(View.VISIBLE);
            // In plain edit mode the whole default is selected, so typing replaces it.
            edit.selectAll();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(parent);
        // Both listeners are null here; onStart replaces the positive one once the buttons exist,
        // so the dialog does not close on every click.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Buttons are only available once the dialog is shown, which is why the positive handler
        // is attached here rather than in onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) return;

        Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // Setting the button's own listener replaces AlertDialog's handler, so the dialog stays
        // open unless onClick dismisses it.
        if (positive != null) positive.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Bundle args = getArguments();
        if (args == null) return;

        boolean allowEmpty = args.getBoolean(KEY_ALLOW_EMPTY);

        Editable editable = edit.getText();
        String text = editable.toString();

        // A value is accepted when empty input is allowed or the text has at least one character;
        // whitespace-only text counts as non-empty.
        if (allowEmpty || !TextUtils.isEmpty(text)) {
            // Writing into the arguments bundle means the result carries every original argument
            // plus the value.
            args.putString(KEY_VALUE, text);
            NavigationUtil.setFragmentResult(this, args);
            Dialog dialog = getDialog();
            if (dialog != null) dialog.dismiss();
        } else {
            // The dialog stays open and shows an error built from the hint, so the user can
            // correct the value.
            textInput.setError(getString(R.string.dialog_edit_empty_error_message, hint));
        }
    }
}
