/*
 * Shows a confirmation dialog for a preference and reports the outcome to a registered Callback
 * instead of storing a value. The fragment adds a neutral button when the styled attribute gives
 * it a label and notes in onClick whether that button was pressed. onDialogClosed then calls
 * onNeutralClose for it or onPositiveClose for OK; cancel or back calls neither.
 */
package com.ralvevo.naroureader.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.ralvevo.naroureader.R;

public class ConfirmDialogPreference extends DialogPreference implements PreferenceDialogContainer {
    public ConfirmDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.ConfirmDialogPreference, 0, 0);
        try {
            // Index 0 is the first attribute of the ConfirmDialogPreference styleable; when it is
            // absent the label is null and no neutral button is added.
            mNeutralButtonText = a.getString(0);
        } finally {
            a.recycle();
        }
    }

    public interface Callback {
        /**
         * The default does nothing, so Callback keeps a single abstract method and can be written
         * as a lambda for the positive case.
         */
        default void onNeutralClose() {
        }

        void onPositiveClose();
    }

    private final String mNeutralButtonText;
    private Callback mCallback;

    public void setOnPositiveCloseCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public DialogFragment newInstance(String key) {
        return ConfirmDialogPreferenceDialog.newInstance(key);
    }

    public static class ConfirmDialogPreferenceDialog extends PreferenceDialogFragmentCompat {
        private static ConfirmDialogPreferenceDialog newInstance(String key) {
            ConfirmDialogPreferenceDialog dialogFragment = new ConfirmDialogPreferenceDialog();
            Bundle bundle = new Bundle(1);
            bundle.putString("key", key);
            dialogFragment.setArguments(bundle);
            return dialogFragment;
        }

        private ConfirmDialogPreference getConfirmDialogPreference() {
            return (ConfirmDialogPreference) getPreference();
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);

            String neutralButtonText = getConfirmDialogPreference().mNeutralButtonText;

            if (null != neutralButtonText) {
                // Passing this fragment as the listener routes the neutral press through onClick
                // below.
                builder.setNeutralButton(neutralButtonText, this);
            }
        }

        private boolean mIsNeutralButtonClicked;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The library reports a neutral press to onDialogClosed only as a non-positive result,
            // so this flag keeps it apart from cancel.
            mIsNeutralButtonClicked = DialogInterface.BUTTON_NEUTRAL == which;

            super.onClick(dialog, which);
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            final Callback callback = getConfirmDialogPreference().mCallback;

            // Without a callback, closing has no effect.
            if (null == callback) {
                return;
            }

            if (mIsNeutralButtonClicked) {
                callback.onNeutralClose();
            } else if (positiveResult) {
                callback.onPositiveClose();
            }
        }
    }
}
