/*
 * Reads and upgrades the app's default shared preferences and moves selected keys into another
 * preferences store. The three overrides give the base provider the store to open, a stepwise
 * upgrade and the version it should reach. `upgrade` reads old values from `prefs` but writes only
 * through `editor`, so reads inside one upgrade see the values as stored before it began.
 * `migrate` copies each listed key, keeping its type, into a destination store and deletes it from
 * the source.
 */
package com.ralvevo.naroureader.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.enums.ActionButtonType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class PublicPreferences extends GS.PreferenceProvider {

    /**
     * Schema version returned by `currentVersion`; the highest step in `upgrade` is case 17, one
     * below this value.
     */
    private static final int VERSION = 18;

    @Override
    SharedPreferences create(Context context) {
        // Uses the default store for the context, the same file that androidx preference screens
        // read and write.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    void upgrade(SharedPreferences prefs, SharedPreferences.Editor editor, int oldVersion) {
        // Stores from versions 1 to 12 get no stepwise migration: every key is cleared and none of
        // the cases below run.
        if (oldVersion > 0 && oldVersion < 13) {
            editor.clear();
            return;
        }
        //noinspection fallthrough
        switch (oldVersion) {
            // Version 0 takes this path; `break` keeps the later upgrade steps from writing
            // defaults over a fresh store.
            case 0:
                // 初回起動
                GS.sIsPublicFirstRun.set(true);
                break;
            // Each case falls through to every later one, so an old version of 13 runs steps 13 to
            // 17 in order, while 15 runs only 15, 16 and 17.
            case 13:
                // 不要になった設定を一旦移送
                String colorPrimary = prefs.getString("color_primary", null);
                // A missing or empty legacy value is not copied, so the light and dark keys keep
                // whatever they already hold.
                if (!TextUtils.isEmpty(colorPrimary)) {
                    editor.putString(RootModule.k(R.string.pref_key_general_theme_light_color_primary), colorPrimary);
                    editor.putString(RootModule.k(R.string.pref_key_general_theme_dark_color_primary), colorPrimary);
                }
                // The legacy key is removed even when its value was empty, so this step leaves no
                // legacy colour keys behind.
                editor.remove("color_primary");
                String colorAccent = prefs.getString("color_accent", null);
                if (!TextUtils.isEmpty(colorAccent)) {
                    editor.putString(RootModule.k(R.string.pref_key_general_theme_light_color_accent), colorAccent);
                    editor.putString(RootModule.k(R.string.pref_key_general_theme_dark_color_accent), colorAccent);
                }
                editor.remove("color_accent");

                String viewerTextColor = prefs.getString("viewer_text_color", null);
                if (!TextUtils.isEmpty(viewerTextColor)) {
                    editor.putString(RootModule.k(R.string.pref_key_viewer_text_light_color), viewerTextColor);
                    editor.putString(RootModule.k(R.string.pref_key_viewer_text_dark_color), viewerTextColor);
                }
                editor.remove("viewer_text_color");
                String viewerTextCustomColor = prefs.getString("viewer_text_custom_color", null);
                if (!TextUtils.isEmpty(viewerTextCustomColor)) {
                    editor.putString(RootModule.k(R.string.pref_key_viewer_text_light_custom_color), viewerTextCustomColor);
                    editor.putString(RootModule.k(R.string.pref_key_viewer_text_dark_custom_color), viewerTextCustomColor);
                }
                editor.remove("viewer_text_custom_color");
                String viewerBgColor = prefs.getString("viewer_bg_color", null);
                if (!TextUtils.isEmpty(viewerBgColor)) {
                    editor.putString(RootModule.k(R.string.pref_key_viewer_bg_light_color), viewerBgColor);
                    editor.putString(RootModule.k(R.string.pref_key_viewer_bg_dark_color), viewerBgColor);
                }
                editor.remove("viewer_bg_color");
                String viewerBgCustomColor = prefs.getString("viewer_bg_custom_color", null);
                if (!TextUtils.isEmpty(viewerBgCustomColor)) {
                    editor.putString(RootModule.k(R.string.pref_key_viewer_bg_light_custom_color), viewerBgCustomColor);
                    editor.putString(RootModule.k(R.string.pref_key_viewer_bg_dark_custom_color), viewerBgCustomColor);
                }
                editor.remove("viewer_bg_custom_color");

                final boolean useController = prefs.getBoolean("viewer_use_controler", false);
                // The legacy boolean becomes an enum name string: true gives "Customized", and
                // false or absent gives "Fixed".
                editor.putString(RootModule.k(R.string.pref_key_viewer_action_button_type), (useController ? ActionButtonType.Customized : ActionButtonType.Fixed).name());
                editor.remove("viewer_use_controler");

                //noinspection fallthrough
            case 14:
                // Stores that already existed before version 15 get automatic backup switched off
                // explicitly.
                editor.putBoolean(RootModule.k(R.string.pref_key_novel_data_auto_backup), false);
                //noinspection fallthrough;
            case 15:
                final String prefKey = RootModule.k(R.string.pref_key_viewer_line_height);
                int lineHeight = prefs.getInt(prefKey, 0);
                // Line height is reduced by 50 and floored at 0: a stored 80 becomes 30, while 40
                // or a missing value becomes 0.
                editor.putInt(prefKey, Math.max(0, lineHeight - 50));
                //noinspection fallthrough
            case 16:
                // The new enable flag takes the negation of the old disable flag, so an absent old
                // flag leaves long press enabled.
                final boolean disableLongPress = !prefs.getBoolean("viewer_disable_long_press", false);
                editor.remove("viewer_disable_long_press");
                editor.putBoolean(RootModule.k(R.string.pref_key_viewer_enable_long_press), disableLongPress);
                editor.putBoolean(RootModule.k(R.string.pref_key_viewer_enable_image_long_press_menu), false);
                //noinspection fallthrough
            case 17:
                // Last step: switches the web display setting off for every upgraded store of
                // version 17 or earlier.
                editor.putBoolean(RootModule.k(R.string.pref_key_viewer_show_web), false);
        }
    }


    /**
     * Moves each key named in `migrationKeys` from `source` to `destination` and leaves all other
     * keys of `source` untouched.
     */
    void migrate(SharedPreferences destination, SharedPreferences source) {
        SharedPreferences.Editor sourceEditor = source.edit();
        SharedPreferences.Editor destEditor = destination.edit();

        Set<String> migrationKeys = new HashSet<>();
        migrationKeys.add(RootModule.k(R.string.pref_key_general_weekly_batch_date));
        migrationKeys.add(RootModule.k(R.string.pref_key_general_last_update));
        migrationKeys.add(RootModule.k(R.string.pref_key_general_last_navi_selection));
        migrationKeys.add(RootModule.k(R.string.pref_key_cache_dir));
        migrationKeys.add(RootModule.k(R.string.pref_key_viewer_cookie));
        migrationKeys.add(RootModule.k(R.string.pref_key_viewer_ctrl_pad_x));
        migrationKeys.add(RootModule.k(R.string.pref_key_viewer_ctrl_pad_y));
        migrationKeys.add(RootModule.k(R.string.pref_key_novel_list_current_tag_seq));
        migrationKeys.add(RootModule.k(R.string.pref_key_tag_list_favorite_tag_seq));
        migrationKeys.add(RootModule.k(R.string.pref_key_ad_last_in_stream_click_time));
        migrationKeys.add(RootModule.k(R.string.pref_key_ad_last_interstitial_show_time));
        migrationKeys.add(RootModule.k(R.string.pref_key_general_need_restructure_cache_directory));
        migrationKeys.add(RootModule.k(R.string.pref_key_api_not_found_id));

        // `getAll` returns a map that the editors do not change before `apply`, so removing keys
        // while the loop runs does not disturb it.
        for (Map.Entry<String, ?> entry : source.getAll().entrySet()) {
            Object v = entry.getValue();
            String key = entry.getKey();
            if (migrationKeys.contains(key)) {
                if (v instanceof Boolean) {
                    destEditor.putBoolean(key, (Boolean) v);
                } else if (v instanceof Float) {
                    destEditor.putFloat(key, (Float) v);
                } else if (v instanceof Integer) {
                    destEditor.putInt(key, (Integer) v);
                } else if (v instanceof Long) {
                    destEditor.putLong(key, (Long) v);
                } else if (v instanceof String) {
                    // Values of any other type, such as string sets, are not copied, but the key
                    // is still removed from the source below.
                    destEditor.putString(key, ((String) v));
                }
                // Removal does not depend on a successful copy, so a listed key never remains in
                // both stores.
                sourceEditor.remove(key);
            }
        }

        // Both editors use `apply`, so the writes are queued asynchronously and no result is
        // checked.
        sourceEditor.apply();
        destEditor.apply();
    }

    @Override
    int currentVersion() {
        return VERSION;
    }
}
