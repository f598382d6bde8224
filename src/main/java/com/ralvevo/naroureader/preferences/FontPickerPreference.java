/*
 * Lets the user pick a font file for a string preference or, in delete mode, check several font
 * files and delete them after confirming. The preference reads two boolean flags from its XML
 * attributes and creates a nested dialog fragment. That fragment builds a list view, starts an
 * asynchronous font-list load and fills the adapter when the load returns. In select mode a tap
 * stores the item's path and reports a positive click, so onDialogClosed persists it. In delete
 * mode the positive button opens a confirmation dialog; its result deletes the files, notifies the
 * font content URI and dismisses the picker.
 */
package com.ralvevo.naroureader.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.activities.HelpActivity;
import com.ralvevo.naroureader.beans.FontItem;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.domain.usecases.GetFontListUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.SerializeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FontPickerPreference extends DialogPreference implements PreferenceDialogContainer {
    /**
     * When true the list is multiple choice with a delete button instead of single choice; read
     * from attribute index 0, default false.
     */
    private final boolean forDelete;
    /**
     * Passed to the font-list use case; read from attribute index 1, default true.
     */
    private final boolean showSystemFont;

    public FontPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.FontPickerPreference, 0, 0);
        // The finally block recycles the TypedArray even if reading an attribute throws.
        try {
            forDelete = a.getBoolean(0, false);
            showSystemFont = a.getBoolean(1, true);
        } finally {
            a.recycle();
        }
    }

    @Override
    public DialogFragment newInstance(String key) {
        // The dialog resolves this preference again from the key and reads both flags back from
        // this object.
        return FontPickerPreferenceDialog.newInstance(key, showSystemFont, forDelete);
    }

    public static class FontPickerPreferenceDialog extends PreferenceDialogFragmentCompat {
        private static final String KEY_SHOW_SYSTEM_FONT = "KEY_SHOW_SYSTEM_FONT";
        private static final String KEY_FOR_DELETE = "KEY_SHOW_SYSTEM_FONT";
        /**
         * Path chosen by a tap; it stays null until an item is tapped, and onDialogClosed persists
         * it.
         */
        private String mValue;
        /**
         * Holds the running font-list load so the cancel button can stop it; it starts as
         * Async.SubscriptionMock so it is never null.
         */
        private Subscription getFontListTask = Async.SubscriptionMock;
        private ListView mListView;
        private ProgressBar mProgressBar;
        /**
         * Backing list shared with mAdapter; it is cleared and refilled in place, then
         * notifyDataSetChanged makes the adapter show the new data.
         */
        private List<FontItem> mItems;
        private ArrayAdapter<FontItem> mAdapter;

        public FontPickerPreferenceDialog() {
        }

        /**
         * ARG_KEY is what the base class uses to find the preference again.
         */
        private static FontPickerPreferenceDialog newInstance(
                String key, boolean showSystemFont, boolean forDelete) {
            final FontPickerPreferenceDialog fragment = new FontPickerPreferenceDialog();
            final Bundle b = new Bundle(3);
            b.putString(ARG_KEY, key);
            b.putBoolean(KEY_SHOW_SYSTEM_FONT, showSystemFont);
            b.putBoolean(KEY_SHOW_SYSTEM_FONT, forDelete);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);
            final FontPickerPreference preference = getFontPickerPreference();
            final Context context = builder.getContext();
            final LayoutInflater inflater = LayoutInflater.from(context);
            final FrameLayout frame = new FrameLayout(context);

            // Inflating into a plain FrameLayout lets the list and progress views be looked up
            // before the dialog exists.
            inflater.inflate(R.layout.simple_list_layout, frame);
            mListView = frame.findViewById(android.R.id.list);
            mProgressBar = frame.findViewById(android.R.id.progress);
            mItems = new ArrayList<>();
            if (preference.forDelete) {
                mAdapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_list_item_multiple_choice, mItems);
                mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            } else {
                mAdapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_list_item_single_choice, mItems);
                mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }

            mListView.setAdapter(mAdapter);
            // In select mode a tap stores the path, reports a positive click so onDialogClosed
            // persists it, and closes the dialog; in delete mode a tap only toggles the check.
            mListView.setOnItemClickListener((parent, v, position, id) -> {
                if (preference.forDelete) return;
                AppCompatDialog dialog = (AlertDialog) getDialog();
                if (dialog == null) return;
                final FontItem item = mAdapter.getItem(position);
                if (item != null) {
                    mValue = item.path;
                }
                onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            });

            // Cancel stops the pending font-list load before reporting a negative click.
            builder.setNegativeButton(R.string.cancel, (dlg, w) -> {
                getFontListTask.cancel();
                onClick(dlg, DialogInterface.BUTTON_NEGATIVE);
            });

            // In delete mode the positive button gets a null listener here; onStart replaces its
            // click handler so that pressing it opens the confirmation without closing this
            // dialog.
            if (preference.forDelete) {
                // 削除ボタン
                builder.setPositiveButton(R.string.action_delete, null);
            } else {
                // Select mode has no positive button because a tap commits the choice; the neutral
                // button's handler is set in onStart.
                builder.setPositiveButton(null, null);
                // フォントを探すボタン
                builder.setNeutralButton(R.string.import_font_other, null);
            }

            builder.setView(frame);

            // When the list arrives, the progress bar is hidden, the list contents are replaced,
            // and the list view is made visible.
            getFontListTask = GetFontListUseCase.with(preference.showSystemFont, !preference.forDelete)
                    .on(this)
                    .then(list -> {
                        mProgressBar.setVisibility(View.GONE);
                        mItems.clear();
                        mItems.addAll(list);
                        mAdapter.notifyDataSetChanged();
                        // In select mode the persisted path (empty when unset) is normalised by
                        // adjustPath so it can be matched against the loaded entries.
                        if (!preference.forDelete) {
                            // 現在選択中のエントリーを選択状態にする
                            final String currentPath = adjustPath(
                                    CommonUtil.nvl(
                                            getFontPickerPreference().getPersistedString(null),
                                            ""));
                            // indexOf returns -1 when nothing matches, and Math.max turns that
                            // into 0, so the first entry is checked instead.
                            final int index = Math.max(0, list.indexOf(new FontItem("", currentPath, false)));
                            mListView.setItemChecked(index, true);
                            mListView.setSelection(index);
                        }
                        mListView.setVisibility(View.VISIBLE);
                    })
                    .subscribe();
            // Registered on every build so the confirmation dialog's result reaches this fragment.
            setupResultListener();
        }

        /**
         * If the result carries no KEY_ITEMS array nothing happens; otherwise each listed file is
         * deleted, failures are ignored, font observers are notified and the picker closes.
         */
        private void setupResultListener() {
            CommonDialogFragment.resultListener(this, (requestCode, resultCode, result) -> {
                final FontItem[] items = (FontItem[]) SerializeUtil.get(result, "KEY_ITEMS");
                if (items == null) return;

                for (FontItem item : items) {
                    //noinspection ResultOfMethodCallIgnored
                    new File(item.path).delete();
                }
                // フォント一覧の変更を通知する
                Context context = getContext();
                if (context != null) {
                    context.getContentResolver().notifyChange(Content.Contract.Font.toUri(), null);
                }
                // dismissAllowingStateLoss does not throw if the fragment state has already been
                // saved.
                dismissAllowingStateLoss();
            });
        }

        @SuppressWarnings("SameParameterValue")
        private void showConfirmDialog(final FontItem... items) {
            final Bundle args = new Bundle();
            args.putSerializable("KEY_ITEMS", items);
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.delete_confirm_message));
            message.append('\n');
            for (final FontItem item : items) {
                message.append(item.name);
                message.append('\n');
            }

            new CommonDialogFragment.Builder(this)
                    .title(R.string.action_delete)
                    .message(message.toString())
                    .requestCode(1)
                    .params(args)
                    .positive(R.string.ok)
                    .negative(R.string.cancel)
                    .show();
        }

        /**
         * An empty path stays empty, and a path starting with the system fonts directory name is
         * kept. Any other path becomes the same file name inside GS.gs().getFontDir(); for example
         * /a/b/Foo.ttf becomes that directory plus /Foo.ttf.
         */
        private String adjustPath(String path) {
            if (path.length() == 0) return path;
            final String emptyPath;
            if (path.startsWith(getString(R.string.directory_name_system_fonts))) {
                emptyPath = path;
            } else {
                emptyPath = new File(GS.gs().getFontDir(), new File(path).getName()).getAbsolutePath();
            }
            return emptyPath;
        }

        private FontPickerPreference getFontPickerPreference() {
            return (FontPickerPreference) getPreference();
        }

        /**
         * A positive result comes only from an item tap, which sets mValue first; the value is
         * saved only if the change listener accepts it.
         */
        @Override
        public void onDialogClosed(boolean positiveResult) {
            FontPickerPreference preference = getFontPickerPreference();
            if (positiveResult) {
                if (preference.callChangeListener(mValue)) {
                    preference.persistString(mValue);
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            final AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog == null) return;
            final FontPickerPreference preference = getFontPickerPreference();
            if (preference.forDelete) {
                final View view = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (view != null) {
                    view.setOnClickListener(v -> {
                        // Positions that were checked and then unchecked stay in the array as
                        // false. For example, checking 0 and 2 and then unchecking 2 leaves
                        // {0:true, 2:false}, so only item 0 is collected.
                        final SparseBooleanArray items = mListView.getCheckedItemPositions();
                        final List<FontItem> list = new ArrayList<>(items.size());
                        for (int i = 0; i < items.size(); i++) {
                            final int p = items.keyAt(i);
                            if (items.get(p)) {
                                list.add(mItems.get(p));
                            }
                        }
                        final FontItem[] array = new FontItem[list.size()];
                        list.toArray(array);
                        showConfirmDialog(array);
                    });
                }
            } else {
                final View view = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (view != null) {
                    // Opens the help page at help_font_dl_uri while the picker stays open.
                    view.setOnClickListener(v -> {
                        Context context = v.getContext();
                        ReaderActivityDelegate.startActivity(context,
                                HelpActivity.newIntent(context,
                                        context.getString(R.string.help_font_dl_uri)));
                    });
                }
            }
        }
    }
}
