/*
 * Shows a configurable AlertDialog (title, message, list items and up to three buttons) and
 * reports the user's choice back as a fragment result. Builder collects the texts, resolving
 * resource ids through an activity, a fragment or the app context, and flattens them into an
 * argument Bundle that NavigationUtil uses to show this fragment. onCreateDialog reads those
 * arguments back, and its shared click listener adds the clicked row or button to that same Bundle
 * and publishes it. resultListener unpacks the Bundle into the request code, the choice and any
 * extra params for a Callback.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.utils.NavigationUtil;

public final class CommonDialogFragment extends DialogFragment {
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_POSITIVE_LABEL = "KEY_POSITIVE_LABEL";
    private static final String KEY_NEGATIVE_LABEL = "KEY_NEGATIVE_LABEL";
    private static final String KEY_NEUTRAL_LABEL = "KEY_NEUTRAL_LABEL";
    private static final String KEY_CANCELABLE = "KEY_CANCELABLE";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_ITEMS = "KEY_ITEMS";
    private static final String KEY_REQUEST_CODE = "KEY_REQUEST_CODE";
    private static final String KEY_ARGS = "KEY_ARGS";
    private static final String KEY_WHICH = "KEY_WHICH";

    @FunctionalInterface
    public interface Callback {
        /**
         * which is the row index from 0 for list items, or DialogInterface.BUTTON_POSITIVE or
         * BUTTON_NEUTRAL for buttons; params is the Bundle given to Builder.params, or null if
         * none was set.
         */
        void onCommonDialogSucceeded(int requestCode, int which, @Nullable Bundle params);
    }

    /**
     * The two constructors set exactly one of mActivity and mParentFragment, which decides both
     * where string resources are resolved and which host show() uses.
     */
    public static class Builder {
        final AppCompatActivity mActivity;
        final Fragment mParentFragment;
        String mTitle;
        String mMessage;
        @Nullable String[] mItems;
        String mPositiveLabel;
        String mNegativeLabel;
        String mNeutralLabel;
        /**
         * Stays -1 unless requestCode() is called; it travels in the arguments and comes back
         * unchanged in the result.
         */
        int mRequestCode = -1;
        String mTag = "default";
        Bundle mParams;

        public <A extends AppCompatActivity> Builder(@NonNull A activity) {
            mActivity = activity;
            mParentFragment = null;
        }

        public <F extends Fragment> Builder(@NonNull F fragment) {
            mParentFragment = fragment;
            mActivity = null;
        }

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Resource-id variants resolve the text at once through getString(), so the arguments only
         * ever hold plain strings.
         */
        public Builder title(@StringRes int id) {
            return this.title(getString(id));
        }

        public Builder message(String message) {
            mMessage = message;
            return this;
        }

        public Builder message(@StringRes int id) {
            return this.message(getString(id));
        }

        public Builder items(String... items) {
            mItems = items;
            return this;
        }

        public Builder items(@ArrayRes int id) {
            mItems = getContext().getResources().getStringArray(id);
            return this;
        }

        /**
         * The String setters are package-private; callers elsewhere pass resource ids.
         */
        Builder positive(String label) {
            mPositiveLabel = label;
            return this;
        }

        public Builder positive(@StringRes int id) {
            return this.positive(getString(id));
        }

        Builder negative(String label) {
            mNegativeLabel = label;
            return this;
        }

        public Builder negative(@StringRes int id) {
            return this.negative(getString(id));
        }

        Builder neutral(String label) {
            mNeutralLabel = label;
            return this;
        }

        public Builder neutral(@StringRes int id) {
            return this.neutral(getString(id));
        }

        public Builder requestCode(int requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        public Builder tag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder params(Bundle bundle) {
            // Stores a copy, so later puts or removes on the caller's Bundle do not reach the
            // dialog's arguments.
            mParams = new Bundle(bundle);
            return this;
        }

        public Bundle build() {
            final Bundle args = new Bundle();
            args.putString(KEY_TITLE, mTitle);
            args.putString(KEY_MESSAGE, mMessage);
            // A null array is stored as null, and onCreateDialog then shows no list.
            args.putStringArray(KEY_ITEMS, mItems);
            args.putString(KEY_POSITIVE_LABEL, mPositiveLabel);
            args.putString(KEY_NEGATIVE_LABEL, mNegativeLabel);
            args.putString(KEY_NEUTRAL_LABEL, mNeutralLabel);
            args.putInt(KEY_REQUEST_CODE, mRequestCode);
            // KEY_ARGS is present only when params() was called, so the Callback otherwise
            // receives null params.
            if (mParams != null) {
                args.putBundle(KEY_ARGS, mParams);
            }
            return args;
        }

        /**
         * Builds the arguments and hands them to NavigationUtil with whichever host the
         * constructor received.
         */
        public void show() {
            final Bundle args = build();
            if (mActivity != null) {
                NavigationUtil.show(mActivity, CommonDialogFragment.class, args);
            } else if (mParentFragment != null) {
                NavigationUtil.show(mParentFragment, CommonDialogFragment.class, args);
            }
        }

        @Nullable
        private Context getContext() {
            // Lookup order is the activity, then the parent fragment's context (null while that
            // fragment is not attached), then RootModule's context only when neither host was
            // given.
            Context context = mActivity;
            if (context == null) {
                if (mParentFragment != null) {
                    context = mParentFragment.getContext();
                } else {
                    context = RootModule.getContext();
                }
            }
            return context;
        }

        @NonNull
        private String getString(int id) {
            final Context context = getContext();
            // With no context the text becomes empty, and onCreateDialog then leaves out that
            // title, message or button.
            if (context == null) {
                return "";
            }
            return context.getString(id);
        }
    }

    /**
     * The request code carried in each result lets one Callback tell several of these dialogs
     * apart.
     */
    public static void resultListener(@NonNull AppCompatActivity activity, Callback callback) {
        NavigationUtil.setFragmentResultListener(activity, CommonDialogFragment.class, resultListener(callback));
    }

    public static void resultListener(@NonNull Fragment parentFragment, Callback callback) {
        NavigationUtil.setFragmentResultListener(parentFragment, CommonDialogFragment.class, resultListener(callback));
    }

    private static FragmentResultListener resultListener(Callback callback) {
        // The result is the dialog's own argument Bundle, so KEY_REQUEST_CODE and KEY_ARGS come
        // straight from Builder.build() and KEY_WHICH from the click listener.
        return (requestKey, result) -> callback.onCommonDialogSucceeded(
                result.getInt(KEY_REQUEST_CODE),
                result.getInt(KEY_WHICH), result.getBundle(KEY_ARGS));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Context context = requireContext();
        final Bundle args = getArguments();
        // Without arguments there is nothing to show, so a generic invalid-operation dialog is
        // returned instead.
        if (args == null) {
            return NavigationUtil.getInvalidOperationDialog(context);
        }

        final String title = args.getString(KEY_TITLE);
        final String message = args.getString(KEY_MESSAGE);
        final String[] items = args.getStringArray(KEY_ITEMS);
        final String positiveLabel = args.getString(KEY_POSITIVE_LABEL);
        final String negativeLabel = args.getString(KEY_NEGATIVE_LABEL);
        final String neutralLabel = args.getString(KEY_NEUTRAL_LABEL);
        // One listener serves list rows and all buttons; for example the third row gives which = 2
        // and the positive button gives BUTTON_POSITIVE (-1).
        final DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
            // The negative button closes the dialog without delivering a result
            if (DialogInterface.BUTTON_NEGATIVE == which) {
                return;
            }
            // Writes into the arguments Bundle itself, which becomes the result, so the request
            // code and params ride along with the choice.
            args.putInt(KEY_WHICH, which);
            NavigationUtil.setFragmentResult(this, args);
        };

        // The dialog stays cancelable when the arguments hold no KEY_CANCELABLE entry; cancelling
        // calls no listener, so no result is delivered.
        this.setCancelable(args.getBoolean(KEY_CANCELABLE, true));

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        // An empty array counts as no list, just as TextUtils.isEmpty drops empty texts below.
        if (items != null && items.length > 0) {
            builder.setItems(items, onClickListener);
        }
        if (!TextUtils.isEmpty(positiveLabel)) {
            builder.setPositiveButton(positiveLabel, onClickListener);
        }
        if (!TextUtils.isEmpty(negativeLabel)) {
            builder.setNegativeButton(negativeLabel, onClickListener);
        }
        if (!TextUtils.isEmpty(neutralLabel)) {
            builder.setNeutralButton(neutralLabel, onClickListener);
        }
        return builder.create();
    }

    /**
     * Reads the selection that showConfirmDialog stored in params; here KEY_ITEMS names a long
     * array inside params, not the string array in the arguments.
     */
    public static long[] getConfirmedSelection(Bundle params) {
        return params.getLongArray(KEY_ITEMS);
    }

    public static void showConfirmDialog(
            @NonNull Fragment fragment,
            long[] selection,
            @StringRes int titleId,
            @StringRes int messageId) {
        final Bundle params = new Bundle();
        params.putLongArray(KEY_ITEMS, selection);
        // The title resource id doubles as the request code, so the Callback can match this
        // confirmation by comparing requestCode with titleId; OK delivers BUTTON_POSITIVE while
        // Cancel delivers nothing.
        NavigationUtil.show(fragment, CommonDialogFragment.class, new CommonDialogFragment.Builder(fragment)
                .title(titleId)
                .message(messageId)
                .requestCode(titleId)
                .params(params)
                .positive(R.string.ok)
                .negative(R.string.cancel)
                .build());
    }
}
