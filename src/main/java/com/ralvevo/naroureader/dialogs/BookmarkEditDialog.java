/*
 * Edits a bookmark's name, URL and direct-import flag in a dialog and reports the edited bookmark
 * back. show stores the bookmark as a serializable argument, and onCreateDialog fills the form
 * from it. The OK button writes the fields back into that object, stores it under KEY_RESULT in
 * the same argument bundle and posts the bundle as the fragment result. resultListener then
 * unpacks the result for Callback.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.SerializeUtil;

public class BookmarkEditDialog extends DialogFragment {
    private static final String KEY_ITEM = "KEY_ITEM";
    private static final String KEY_RESULT = "KEY_RESULT";

    public static void show(Fragment fragment, BookmarkBean item) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_ITEM, item);

        NavigationUtil.show(fragment, BookmarkEditDialog.class, bundle);
    }

    public static void resultListener(Fragment f, Callback callback) {
        NavigationUtil.setFragmentResultListener(f, BookmarkEditDialog.class, (key, bundle) -> {
            // The cast relies on the result bundle coming from the OK handler, which stores a
            // BookmarkBean under KEY_RESULT.
            callback.onBookmarkEditDialogPositiveClose((BookmarkBean) SerializeUtil.get(bundle, KEY_RESULT));
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = getArguments();
        // Missing arguments and a missing bookmark both fall back to the invalid-operation dialog.
        if (args == null) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }

        BookmarkBean item = (BookmarkBean)args.getSerializable(KEY_ITEM);
        if (item == null) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.bookmark_list_edit);

        LayoutInflater inflater = LayoutInflater.from(context);
        FrameLayout frameLayout = new FrameLayout(context);
        View inflate = inflater.inflate(R.layout.dialog_bookmark_edit, frameLayout, true);
        EditText editTextName = inflate.findViewById(R.id.editTextName);
        EditText editTextUrl = inflate.findViewById(R.id.editTextUrl);
        CheckBox checkBoxDiFlg = inflate.findViewById(R.id.checkBoxDiFlg);

        editTextName.setText(item.name);
        editTextUrl.setText(item.url);
        checkBoxDiFlg.setChecked(item.isDirectImport);

        // The checkbox updates the bookmark object at once, while the text fields are copied into
        // it only when OK is pressed.
        checkBoxDiFlg.setOnCheckedChangeListener((buttonView, isChecked) -> item.isDirectImport = isChecked);

        builder.setView(frameLayout);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            item.name = editTextName.getText().toString();
            item.url = editTextUrl.getText().toString();
            // The result reuses the argument bundle, so it still holds KEY_ITEM next to
            // KEY_RESULT.
            args.putSerializable(KEY_RESULT, item);

            NavigationUtil.setFragmentResult(this, args);
        });
        // Cancel has no listener, so no result is posted.
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();

        return dialog;
    }

    public interface Callback {
        void onBookmarkEditDialogPositiveClose(BookmarkBean item);
    }
}
