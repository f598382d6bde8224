/*
 * Edits cache settings either for one list entry or for several entries selected by id, and
 * returns the chosen setting together with the ids. show stores the entry and the id array in the
 * arguments. onCreateDialog builds a CacheSettingView seeded from the entry, or with defaults when
 * only ids are given, and the OK button posts the argument bundle with the view's setting added
 * under KEY_ITEM. Across recreation, onSaveInstanceState stores the view's current setting,
 * onCreateDialog reads it back into mCS, and onStart applies it to the view.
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
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.customviews.CacheSettingView;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.SerializeUtil;

public class CacheSettingDialog extends DialogFragment {
    private static final String KEY_ITEM = "KEY_ITEM";
    private static final String KEY_LIST_BEAN = "KEY_LIST_BEAN";
    private static final String KEY_IDS = "KEY_IDS";

    private CacheSettingView mCacheSettingView;
    private boolean needInit;
    private CacheSetting mCS;

    public static void show(Fragment fragment, ListBean bean, long[] ids) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_LIST_BEAN, bean);
        bundle.putLongArray(KEY_IDS, ids);
        NavigationUtil.show(fragment, CacheSettingDialog.class, bundle);
    }

    public static void resultListener(Fragment f, Callback callback) {
        // A null callback means no listener is registered at all.
        if (callback == null) {
            return;
        }

        NavigationUtil.setFragmentResultListener(f, CacheSettingDialog.class, (key, bundle) -> {
            callback.onCacheSettingDialogPositiveClosed(
                    bundle.getLongArray(KEY_IDS),
                    (CacheSetting) SerializeUtil.get(bundle, KEY_ITEM));
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context c = requireContext();
        Bundle args = getArguments();
        if (args == null) {
            return NavigationUtil.getInvalidOperationDialog(c);
        }
        ListBean item = (ListBean) SerializeUtil.get(args, KEY_LIST_BEAN);
        long[] ids = args.getLongArray(KEY_IDS);
        // At least one of the entry or the ids is required; when the entry is null, the ids alone
        // drive the multi-select title.
        if (item == null && ids == null) {
            return NavigationUtil.getInvalidOperationDialog(getContext());
        }

        if (savedInstanceState != null) {
            // The restored setting is applied in onStart rather than here, and needInit marks that
            // it is still pending.
            needInit = true;
            mCS = (CacheSetting) SerializeUtil.get(savedInstanceState, KEY_ITEM);
        }

        mCacheSettingView = new CacheSettingView(c);
        CacheSetting cs;
        String title;
        if (item != null) {
            cs = new CacheSetting(item);
            title = item.getTitle();
        } else {
            cs = new CacheSetting();
            // With no entry, the title shows the selection count; for example, three ids fill the
            // format string with 3.
            title = getString(R.string.list_context_menu_multi_select_title_format, ids.length);
        }
        // When a saved setting was restored, the default from cs is skipped and onStart applies
        // the saved one instead.
        if (mCS == null) {
            mCacheSettingView.setCacheSetting(cs);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            // The result carries the original KEY_IDS array back to the listener together with the
            // new setting.
            args.putSerializable(KEY_ITEM, mCacheSettingView.getCacheSetting());

            NavigationUtil.setFragmentResult(this, args);
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(mCacheSettingView);

        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(true);

        return d;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (needInit) {
            mCacheSettingView.setCacheSetting(mCS);
            // Cleared so that a later onStart does not overwrite edits made since the restore.
            needInit = false;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_ITEM, mCacheSettingView.getCacheSetting());
    }

    public interface Callback {
        /**
         * @param ids リストアイテムのid。
         * @param cs キャッシュの新設定。
         */
        void onCacheSettingDialogPositiveClosed(long[] ids, CacheSetting cs);
    }
}
