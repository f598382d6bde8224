/*
 * Shows the bundled LICENSE asset as scrollable text inside a preference dialog. The preference
 * only creates the dialog fragment with its key. The fragment reads the whole asset into a string
 * when it builds its view, and the dialog has no cancel button and stores nothing when closed.
 */
package com.ralvevo.naroureader.preferences;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.ralvevo.naroureader.utils.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LicensePreference extends DialogPreference implements PreferenceDialogContainer {
    private static final String TAG = "LicensePreference";
    private static final String FILE_NAME = "LICENSE";

    public LicensePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public DialogFragment newInstance(String key) {
        return LicensePreferenceDialog.newInstance(key);
    }

    public static class LicensePreferenceDialog extends PreferenceDialogFragmentCompat {
        public LicensePreferenceDialog() {
        }

        /**
         * Nothing is persisted because the dialog only displays text.
         */
        @Override
        public void onDialogClosed(boolean positiveResult) {
        }

        @Override
        protected View onCreateDialogView(Context context) {
            final ScrollView scrollView = new ScrollView(context);
            final TextView textView = new TextView(context);
            scrollView.addView(textView);
            final AssetManager assets = context.getAssets();
            InputStream stream = null;
            // If the asset is missing or reading fails, the exception is swallowed and the text
            // view stays empty; the stream is closed in either case.
            try {
                stream = assets.open(FILE_NAME);
                textView.setText(getText(stream));
            } catch (IOException ignored) {
            } finally {
                CommonUtil.close(stream);
            }
            return scrollView;
        }

        private static LicensePreferenceDialog newInstance(String key) {
            final LicensePreferenceDialog fragment = new LicensePreferenceDialog();
            final Bundle args = new Bundle(1);
            args.putString(ARG_KEY, key);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);
            // A null label removes the cancel button, leaving only the positive button set by the
            // base class.
            builder.setNegativeButton(null, null);
        }

        /**
         * Reads the stream in 4 KiB chunks into a byte buffer until read returns 0 or -1. It then
         * decodes all the bytes at once with the platform default charset, so a multi-byte
         * character split across chunks is still decoded whole.
         */
        private String getText(InputStream stream) throws IOException {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final byte[] buff = new byte[1024 * 4];

            while (true) {
                final int read = stream.read(buff);
                if (read <= 0) {
                    return new String(os.toByteArray());
                }
                os.write(buff, 0, read);
            }
        }
    }
}
