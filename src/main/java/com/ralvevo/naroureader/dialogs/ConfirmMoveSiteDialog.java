/*
 * Asks the user whether to allow moving to a given URL and how widely that answer should apply,
 * then returns the answer as a fragment result. show() puts the URL and pop-window flag into the
 * arguments, and onCreateDialog inflates the confirmation layout and keeps its RadioGroup in
 * mRadioGroup. onClick reads that group, adds the button and chosen ApplyOption to the arguments
 * and publishes them, and resultListener unpacks them for a Callback.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.SerializeUtil;

public class ConfirmMoveSiteDialog extends DialogFragment
        implements DialogInterface.OnClickListener {
    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_IS_FOR_WINDOW = "KEY_IS_FOR_WINDOW";
    private static final String KEY_WHICH = "KEY_WHICH";
    private static final String KEY_RESULT = "KEY_RESULT";
    /**
     * Set in onCreateDialog and read in onClick, so it only reflects the dialog built in the
     * latest onCreateDialog.
     */
    private RadioGroup mRadioGroup;

    @FunctionalInterface
    public interface Callback {
        /**
         * which is BUTTON_POSITIVE for Allow or BUTTON_NEGATIVE for Disallow; url and
         * isForPopWindow are echoed back from show().
         */
        void onConfirmMoveSiteDialogClose(
                int which,
                String url,
                boolean isForPopWindow,
                ApplyOption applyOption);
    }

    public enum ApplyOption {
        ConfirmEveryTime,
        ForThisSite,
        ForAllSite,
    }

    public static void show(@NonNull Fragment caller, String url, boolean isForPopWindow) {
        final Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putBoolean(KEY_IS_FOR_WINDOW, isForPopWindow);
        NavigationUtil.show(caller, ConfirmMoveSiteDialog.class, args);
    }

    public static void resultListener(@NonNull Fragment parentFragment, Callback callback) {
        NavigationUtil.setFragmentResultListener(parentFragment, ConfirmMoveSiteDialog.class, (requestKey, result) -> {
            final String url = result.getString(KEY_URL);
            final boolean isForPopWindow = result.getBoolean(KEY_IS_FOR_WINDOW);
            callback.onConfirmMoveSiteDialogClose(
                    result.getInt(KEY_WHICH), url, isForPopWindow,
                    (ApplyOption) SerializeUtil.get(result, KEY_RESULT));
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Context context = requireContext();
        final Bundle args = getArguments();
        if (args == null) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }
        final String url = args.getString(KEY_URL);
        // A missing or empty URL gives the invalid-operation dialog, since there is nothing to
        // confirm.
        if (TextUtils.isEmpty(url)) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.browser_confirm_move_site_title);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final FrameLayout container = new FrameLayout(context);
        // With attachToRoot true the call returns the container itself, so findViewById searches
        // the inflated layout inside it and the container is what goes to setView.
        final View view = inflater.inflate(R.layout.dialog_confirm_move_site, container, true);
        final TextView urlTextView = view.findViewById(R.id.url);
        mRadioGroup = view.findViewById(R.id.radioGroup);
        urlTextView.setText(url);
        // Both buttons report through onClick, so Disallow also delivers a result; dismissing by
        // cancel does not.
        builder.setPositiveButton(R.string.allow, this);
        builder.setNegativeButton(R.string.disallow, this);

        builder.setView(container);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no radio button checked the id is -1, which falls through to ConfirmEveryTime.
        final int selectedId = mRadioGroup.getCheckedRadioButtonId();
        final ApplyOption applyOption;
        if (selectedId == R.id.radioButtonThis) {
            applyOption = ApplyOption.ForThisSite;
        } else if (selectedId == R.id.radioButtonAll) {
            applyOption = ApplyOption.ForAllSite;
        } else {
            applyOption = ApplyOption.ConfirmEveryTime;
        }

        final Bundle args = getArguments();
        if (args == null) {
            return;
        }

        args.putInt(KEY_WHICH, which);
        // Stored as a Serializable and read back in resultListener through SerializeUtil.get with
        // a cast to ApplyOption.
        args.putSerializable(KEY_RESULT, applyOption);
        NavigationUtil.setFragmentResult(this, args);
    }
}
