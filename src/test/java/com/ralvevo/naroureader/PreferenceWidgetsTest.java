/*
 * Drives the settings screens' dialog widgets and checks what each saves through GS: storage root,
 * cache size and preload, viewer font, colours, action buttons, ad type and theme accent, plus the
 * font download from help and restores from a picked backup file. Every test first builds an
 * AppHost and opens settings through SettingsTest, which resets the app's data, then works dialogs
 * with SettingsTest.open and the helpers below. tapItem and ok return only once no dialog fragment
 * is left, so the next step never sees a closing dialog. Screen changes are preceded by a pause
 * over 500 ms, because the app refuses a second screen change within that time.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.ralvevo.naroureader.activities.NovelListActivity;
import com.ralvevo.naroureader.customviews.NumberPickerView;
import com.ralvevo.naroureader.delegates.ThemeDelegate;
import com.ralvevo.naroureader.settings.Colors;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PreferenceWidgetsTest {
    /**
     * JUnit rule instance of StandIns, created anew for each test; the tests here call nothing on
     * it, so it serves only through its rule behaviour.
     */
    @Rule
    public StandIns standIns = new StandIns();

    /**
     * Clicks a row of a single-choice list dialog, then blocks until DrawerTest.dialog finds no
     * dialog fragment on the settings' fragment manager, meaning the choice was applied and the
     * dialog closed.
     */
    static void tapItem(Activity settings, ListView list, int position) throws Exception {
        shadowOf(list).performItemClick(position);
        AppHost.waitFor(() -> DrawerTest.dialog(((FragmentActivity) settings).getSupportFragmentManager()) == null);
    }

    static void ok(Activity settings, AlertDialog dialog) throws Exception {
        ok(settings, dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Clicks the given button of a fragment-hosted dialog and waits for the fragment to go, like
     * tapItem; a dialog shown outside the fragment manager would return at once.
     */
    static void ok(Activity settings, AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        AppHost.waitFor(() -> DrawerTest.dialog(((FragmentActivity) settings).getSupportFragmentManager()) == null);
    }

    @Test
    public void widgetsSaveStorageCacheFontViewerColoursActionsAndAdType() throws Exception {
        // A root kept from before (the internal files dir): the storage list offers the external dir.
        Context app = RuntimeEnvironment.getApplication();
        // Stores the internal files dir as the saved root before settings opens; commit writes
        // synchronously so GS reads it on startup.
        app.getSharedPreferences("private_preferences", 0).edit()
                .putString(app.getString(R.string.pref_key_cache_dir), app.getFilesDir().getPath()).commit();
        AppHost host = new AppHost();
        // Passing false shows every preference on one page, so keys from different categories can
        // be opened without going through the category list.
        Activity settings = SettingsTest.settings(host, false);
        GS gs = GS.gs();
        assertEquals(app.getFilesDir(), gs.getRootDir());
        tapItem(settings, SettingsTest.open(settings, R.string.pref_key_cache_dir).getListView(), 0);
        // Row 0 of the storage list is expected to be the first entry of getAvailableDirs, so the
        // root moves off the internal files dir.
        assertEquals(gs.getAvailableDirs()[0], gs.getRootDir());

        // Preload above the cache size raises the size with it.
        AlertDialog cache = SettingsTest.open(settings, R.string.pref_key_cache_setting);
        ((NumberPickerView) cache.findViewById(R.id.dialog_cache_setting_size)).setValue(5);
        ((NumberPickerView) cache.findViewById(R.id.dialog_cache_setting_preload)).setValue(8);
        // Size 5 with preload 8 is saved as 8 and 8: the size is raised to the preload rather than
        // the preload cut down to 5.
        ok(settings, cache);
        assertEquals(8, gs.getCacheSize());
        assertEquals(8, gs.getCachePreload());

        // Fonts come from the new root's fonts folder; other files are not offered.
        File font = new File(gs.getFontDir(), "a.ttf");
        // Writes the bytes OTTO, the OpenType tag, so the file counts as a font, while notes.txt
        // next to it must not be listed.
        Files.write(font.toPath(), "OTTO".getBytes());
        new File(gs.getFontDir(), "notes.txt").createNewFile();
        AlertDialog fonts = SettingsTest.open(settings, R.string.pref_key_viewer_font_path);
        ListView list = fonts.findViewById(android.R.id.list);
        // The list fills asynchronously, so waiting for more than one row avoids reading the count
        // too early.
        AppHost.waitFor(() -> list.getAdapter().getCount() > 1);
        // Two rows with one font file: row 0 is some other entry and row 1 is a.ttf, which is why
        // row 1 is tapped below.
        assertEquals(2, list.getAdapter().getCount());
        tapItem(settings, list, 1);
        assertEquals(font.getPath(), gs.getViewerFontPath());
        // The delete list offers the user's fonts; its confirmation deletes the checked ones.
        AlertDialog delete = SettingsTest.open(settings, R.string.pref_key_viewer_font_delete);
        ListView deletable = delete.findViewById(android.R.id.list);
        AppHost.waitFor(() -> deletable.getAdapter().getCount() == 1);
        // A plain item click only checks the row in this multi-choice list; nothing is deleted
        // yet.
        shadowOf(deletable).performItemClick(0);
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens a separate confirmation dialog; waiting until the latest
        // dialog differs from delete makes the next line press OK on that confirmation.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != delete);
        ok(settings, (AlertDialog) ShadowDialog.getLatestDialog());
        assertFalse(font.exists());
        // Deleting the selected font also clears the saved font path, so the viewer no longer
        // points at a missing file.
        assertNull(gs.getViewerFontPath());
        AlertDialog size = SettingsTest.open(settings, R.string.pref_key_viewer_font_size);
        ((NumberPickerView) size.findViewById(R.id.numberPickerView)).setValue(20);
        ok(settings, size);
        assertEquals(20, gs.getViewerFontSize());

        Preference custom = SettingsTest.pref(settings, R.string.pref_key_viewer_use_custom_color);
        // Custom colours must be on for the colour lists to take effect; clicking only when off
        // keeps the switch on whatever state earlier runs left.
        if (!gs.getViewerUseCustomColor()) custom.performClick();
        int theme = gs.getTheme();
        // The row is the ordinal plus one because row 0 of the colour list is the custom entry
        // that opens the editor, as the text colour step shows.
        tapItem(settings, SettingsTest.open(settings, R.string.pref_key_viewer_bg_light_color).getListView(), Colors.Viewer.Linen.ordinal() + 1);
        assertEquals(Colors.Viewer.Linen.getColor(), gs.getViewerBackgroundColor(theme));
        // The custom entry opens the colour editor; its OK saves the edited colour as the text colour.
        shadowOf(SettingsTest.open(settings, R.string.pref_key_viewer_text_light_color).getListView()).performItemClick(0);
        // The editor is shown as a plain dialog, so it is taken from ShadowDialog rather than the
        // fragment manager.
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPickerView) edit.findViewById(R.id.npRed)).setValue(255);
        ok(settings, edit);
        // Only red is changed to 255, so the expected colour keeps the green and blue the editor
        // opened with.
        assertEquals("#FFCCCC", gs.getViewerTextColor(theme));

        AlertDialog actions = SettingsTest.open(settings, R.string.pref_key_viewer_action_button_actions);
        ((Spinner) actions.findViewById(R.id.spinnerUp)).setSelection(8);
        ((Spinner) actions.findViewById(R.id.spinnerDoubleTap)).setSelection(0);
        ok(settings, actions);
        // The spinners' selections are saved together as one string; here up is set to item 8 and
        // double tap to item 0 while the others keep their values.
        assertEquals("85120", gs.getViewerActionButtonActions());

        tapItem(settings, SettingsTest.open(settings, R.string.pref_key_ad_type).getListView(), 1);
        assertEquals(GS.AD_TYPE_INTERSTITIAL, gs.getAdType());

        // A theme colour restarts the screen in it.
        Thread.sleep(510);
        // Unlike the viewer colour lists, the theme accent list is indexed by ordinal with no
        // offset, so it has no custom row first.
        tapItem(settings, SettingsTest.open(settings, R.string.pref_key_general_theme_light_color_accent).getListView(), Colors.Theme.Red.ordinal());
        // follow returns the activity started by the restart; the new instance must differ from
        // the finished one.
        Activity restarted = host.follow();
        assertTrue(restarted != settings);
        // Reads the accent from the restarted activity's theme, showing the colour reached the
        // theme and not only the stored setting.
        assertEquals(Colors.Theme.Red.getColor(restarted, null), ThemeDelegate.getThemeColorAccent(restarted, restarted.getTheme()));
    }

    /** The font picker's "other fonts" opens help, whose page downloads a font into the fonts folder. */
    @Test
    public void helpDownloadsAFontFromTheFontPicker() throws Exception {
        AppHost host = new AppHost();
        Activity settings = SettingsTest.settings(host, R.string.pref_category_viewer);
        Robolectric.setupContentProvider(FullBackupEntryTest.Picked.class, "picked");
        Files.write(new File(settings.getCacheDir(), "good.ttf").toPath(), "OTTO".getBytes());
        Thread.sleep(510);
        // The font picker's neutral button is the way into help; the sleep before it clears the
        // screen-change window.
        SettingsTest.open(settings, R.string.pref_key_viewer_font_path).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Activity help = host.follow();
        WebView web = HelpTest.webView(help.getWindow().getDecorView());
        // Help must open straight at the font download page named by help_font_dl_uri.
        assertEquals(help.getString(R.string.help_font_dl_uri), shadowOf(web).getLastLoadedUrl());

        // A download that is not a font (the site's image) is refused.
        for (String url : new String[]{"https://1.mitemin.net/a.ttf", "content://picked/good.ttf"}) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "naroureader://util.download.file?dir=fonts&url=" + Uri.encode(url));
            String message = help.getString(url.startsWith("https") ? R.string.import_font_failed : R.string.import_font_succeed);
            AppHost.waitFor(() -> ViewerTest.find(help.getWindow().getDecorView(), message) != null);
            // Lets three seconds pass on the main looper so the shown message can go before the
            // next iteration looks for its own.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // Only good.ttf is in the fonts folder, so the refused download left no file behind.
        assertEquals(List.of("good.ttf"), List.of(GS.gs().getFontDir().list()));
    }

    /** The restore dialog's "pick a file" restores the picked backup after its confirmation. */
    @Test
    public void restoreFromAPickedFile() throws Exception {
        AppHost host = new AppHost();
        // The int overload opens settings in category mode and enters the novel data category,
        // where the backup and restore buttons are.
        Activity settings = SettingsTest.settings(host, R.string.pref_category_novel_data);
        Robolectric.setupContentProvider(FullBackupEntryTest.Picked.class, "picked");
        IndexPageTest.putNovel("n0001aa", 1, 1, false);
        SettingsTest.toastAfter(() -> SettingsTest.press(settings, R.string.pref_key_button_novel_data_backup, DialogInterface.BUTTON_POSITIVE));
        // Keeps a copy of the one-novel backup under the cache dir, where uri("old.bak") is
        // expected to find it, before a second novel is added.
        Files.copy(new File(GS.gs().getRootDir(), "reader.bak").toPath(), new File(settings.getCacheDir(), "old.bak").toPath());
        IndexPageTest.putNovel("n0002aa", 1, 1, false);

        // Each call goes through the restore dialog's neutral button and the picker again and
        // returns a new confirmation, because a confirmation is used up once pressed.
        Callable<AlertDialog> pickOld = () -> {
            SettingsTest.press(settings, R.string.pref_key_button_novel_data_restore, DialogInterface.BUTTON_NEUTRAL);
            FullBackupEntryTest.pick(settings, FullBackupEntryTest.Picked.uri("old.bak"));
            return FullBackupEntryTest.dialog(settings);
        };
        // Cancelling the confirmation restores nothing.
        ok(settings, pickOld.call(), DialogInterface.BUTTON_NEGATIVE);
        // Two novels left after cancelling, so the negative button restores nothing.
        assertEquals(2, SettingsTest.novels().size());
        assertEquals(settings.getString(R.string.restore_success),
                SettingsTest.toastAfter(() -> pickOld.call().getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        // The restore replaces the database: n0002aa, added after the backup, is gone.
        assertEquals(List.of("n0001aa"), SettingsTest.novels());
        // After a restore the app restarts at the novel list.
        assertTrue(host.follow() instanceof NovelListActivity);
    }

    /** A backup made by the database's second version is upgraded to the current one as it is restored. */
    @Test
    public void restoreUpgradesABackupOfTheSecondVersion() throws Exception {
        AppHost host = new AppHost();
        Activity settings = SettingsTest.settings(host, R.string.pref_category_novel_data);
        Robolectric.setupContentProvider(FullBackupEntryTest.Picked.class, "picked");
        File old = new File(settings.getCacheDir(), "v2.db");
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null)) {
            // Builds the version-2 layout: list_table and novel_table with that version's columns,
            // and one novel row in list_table.
            db.execSQL("create table list_table(ncode Char(16),dcode Char(16),title Varchar(256),writer Varchar(256),div Char(1),all_no integer,now_no integer,scroll_position integer,cache_mode Char(1),cache_size integer,cache_preload integer,end_flg Char(1),update_datetime Char(19),regist_datetime Char(19),primary key(ncode));");
            db.execSQL("create table novel_table(ncode Char(16),number integer,subtitle Varchar(64),status_flg Char(1),regist_date Char(10),update_date Char(10),primary key(ncode,number));");
            db.execSQL("insert into list_table values('n0001aa','','Alpha','Writer','0',3,1,0,'0',5,3,'1','2024-01-02 03:04:05','2024-01-02 03:04:05');");
            // Sets the SQLite user_version to 2, which the restore reads as the backup's schema
            // version and upgrades from.
            db.setVersion(2);
        }
        // Gzips the raw database file into v2.bak, the form a restore expects to read a picked
        // backup in.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(new File(settings.getCacheDir(), "v2.bak").toPath()))) {
            Files.copy(old.toPath(), out);
        }
        SettingsTest.press(settings, R.string.pref_key_button_novel_data_restore, DialogInterface.BUTTON_NEUTRAL);
        FullBackupEntryTest.pick(settings, FullBackupEntryTest.Picked.uri("v2.bak"));
        AlertDialog confirm = FullBackupEntryTest.dialog(settings);
        assertEquals(settings.getString(R.string.restore_success),
                SettingsTest.toastAfter(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        // The upgraded backup still yields the one novel that was inserted into the version-2
        // table.
        assertEquals(List.of("n0001aa"), SettingsTest.novels());
    }
}
