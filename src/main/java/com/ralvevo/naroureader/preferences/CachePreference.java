/*
 * Edits several cache options in one dialog. The dialog fragment fills a CacheSettingView from the
 * values held in GS. When OK closes it, the edited CacheSetting goes to the change listener, and
 * if accepted the preference writes each field back into GS. The preference key only lets the
 * fragment find its preference; no value is persisted under it.
 */
package com.ralvevo.naroureader.preferences;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.ralvevo.naroureader.customviews.CacheSettingView;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.settings.GS;

public class CachePreference extends DialogPreference implements PreferenceDialogContainer {
    public static class CachePreferenceDialog extends PreferenceDialogFragmentCompat {

        private static CachePreferenceDialog newInstance(String key) {
            CachePreferenceDialog fragment = new CachePreferenceDialog();
            Bundle bundle = new Bundle(1);
            // PreferenceDialogFragmentCompat reads the "key" argument to look up its preference,
            // which getPreference then returns.
            bundle.putString("key", key);
            fragment.setArguments(bundle);
            return fragment;
        }

        private CacheSettingView mCacheSettingView;

        @Override
        protected View onCreateDialogView(Context context) {
            GS gs = GS.gs(context);

            mCacheSettingView = new CacheSettingView(context);
            // The view starts from the stored GS values each time it is built, so a cancelled edit
            // leaves nothing behind.
            mCacheSettingView.setCacheSetting(new CacheSetting(gs.getCachePreload(), gs.getCacheSize(), gs.isCacheAutoComplete(), gs.isCacheAutoGet(), gs.isCacheAutoDelete()));
            return mCacheSettingView;
        }

        private CachePreference getCachePreference() {
            return (CachePreference) getPreference();
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            //positiveResult is a result from OK button(true) / cancel , back button(false).
            if (positiveResult) {
                CacheSetting cacheSetting = mCacheSettingView.getCacheSetting();
                // The listener receives the whole CacheSetting object; returning false drops the
                // edit.
                if (getCachePreference().callChangeListener(cacheSetting)) {
                    getCachePreference().setCacheSetting(cacheSetting);
                }
            }
        }
    }

    public CachePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public DialogFragment newInstance(String key) {
        return CachePreferenceDialog.newInstance(key);
    }


    private void setCacheSetting(CacheSetting cacheSetting) {
        GS gs = GS.gs(getContext());
        gs.setCachePreload(cacheSetting.getCachePreload());
        gs.setCacheSize(cacheSetting.getCacheSize());
        gs.setCacheAutoComplete(cacheSetting.isAutoComplete());
        // The setting's auto-cache flag goes to GS's auto-get option.
        gs.setCacheAutoGet(cacheSetting.isAutoCache());
        gs.setCacheAutoDelete(cacheSetting.isAutoDelete());
    }
}
