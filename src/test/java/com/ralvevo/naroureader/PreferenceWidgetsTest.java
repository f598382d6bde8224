package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.ralvevo.naroureader.customviews.NumberPickerView;
import com.ralvevo.naroureader.settings.Colors;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PreferenceWidgetsTest {
    static void tapItem(Activity settings, ListView list, int position) throws Exception {
        shadowOf(list).performItemClick(position);
        AppHost.waitFor(() -> DrawerTest.dialog(((FragmentActivity) settings).getSupportFragmentManager()) == null);
    }

    static void ok(Activity settings, AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> DrawerTest.dialog(((FragmentActivity) settings).getSupportFragmentManager()) == null);
    }

    @Test
    public void widgetsSaveStorageCacheFontColoursActionsAndAdType() throws Exception {
        // A root kept from before (the internal files dir): the storage list offers the external dir.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("private_preferences", 0).edit()
                .putString(app.getString(R.string.pref_key_cache_dir), app.getFilesDir().getPath()).commit();
        AppHost host = new AppHost();
        Activity settings = SettingsTest.settings(host, false);
        GS gs = GS.gs();
        File external = gs.getAvailableDirs()[0];
        assertEquals(app.getFilesDir(), gs.getRootDir());
        tapItem(settings, SettingsTest.open(settings, R.string.pref_key_cache_dir).getListView(), 0);
        assertEquals(external, gs.getRootDir());

        // Preload above the cache size raises the size with it.
        AlertDialog cache = SettingsTest.open(settings, R.string.pref_key_cache_setting);
        ((NumberPickerView) cache.findViewById(R.id.dialog_cache_setting_size)).setValue(5);
        ((NumberPickerView) cache.findViewById(R.id.dialog_cache_setting_preload)).setValue(8);
        ok(settings, cache);
        assertEquals(8, gs.getCacheSize());
        assertEquals(8, gs.getCachePreload());

        // Fonts come from the new root's fonts folder; other files are not offered.
        File font = new File(gs.getFontDir(), "a.ttf");
        Files.write(font.toPath(), "OTTO".getBytes());
        new File(gs.getFontDir(), "notes.txt").createNewFile();
        AlertDialog fonts = SettingsTest.open(settings, R.string.pref_key_viewer_font_path);
        ListView list = fonts.findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getAdapter().getCount() > 1);
        assertEquals(2, list.getAdapter().getCount());
        tapItem(settings, list, 1);
        assertEquals(font.getPath(), gs.getViewerFontPath());

        Preference custom = SettingsTest.pref(settings, R.string.pref_key_viewer_use_custom_color);
        if (!gs.getViewerUseCustomColor()) custom.performClick();
        int theme = gs.getTheme();
        tapItem(settings, SettingsTest.open(settings, R.string.pref_key_viewer_bg_light_color).getListView(), Colors.Viewer.Linen.ordinal() + 1);
        assertEquals(Colors.Viewer.Linen.getColor(), gs.getViewerBackgroundColor(theme));
        // The custom entry opens the colour editor; its OK saves the edited colour as the text colour.
        shadowOf(SettingsTest.open(settings, R.string.pref_key_viewer_text_light_color).getListView()).performItemClick(0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPickerView) edit.findViewById(R.id.npRed)).setValue(255);
        ok(settings, edit);
        assertEquals("#FFCCCC", gs.getViewerTextColor(theme));

        AlertDialog actions = SettingsTest.open(settings, R.string.pref_key_viewer_action_button_actions);
        ((Spinner) actions.findViewById(R.id.spinnerUp)).setSelection(8);
        ((Spinner) actions.findViewById(R.id.spinnerDoubleTap)).setSelection(0);
        ok(settings, actions);
        assertEquals("85120", gs.getViewerActionButtonActions());

        tapItem(settings, SettingsTest.open(settings, R.string.pref_key_ad_type).getListView(), 1);
        assertEquals(GS.AD_TYPE_INTERSTITIAL, gs.getAdType());
    }
}
