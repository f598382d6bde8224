/*
 * Opens the settings screen from the library drawer and tests its page-level behaviour: the
 * category switch, update check and auto-backup scheduling through WorkManager, the theme restart,
 * backup and restore, resets with toasts, licences, the notification shortcut and the shortcut
 * screen. Its static helpers are shared with other tests: settings opens the screen, page and pref
 * find preferences on the fragment shown, open and press work the dialog a preference opens,
 * toastAfter captures the toast an action raises, and novels and work read the database and work
 * state. Dialog helpers wait on the fragment manager, so each returns only after the dialog is
 * shown or gone. Each settings call resets app data first, so a test starts without earlier novels
 * or settings.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.ralvevo.naroureader.activities.GeneralPreferenceActivity;
import com.ralvevo.naroureader.activities.NovelListActivity;
import com.ralvevo.naroureader.activities.ShortcutActivity;
import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** From the app's start through the drawer's settings entry. */
    static Activity settings(AppHost host) throws Exception {
        // Category mode is the default, so the caller gets the category list first.
        return settings(host, true);
    }

    /**
     * Resets app data, sets the display mode and drawer group state before the library opens, taps
     * the drawer's settings entry by its text and returns the started settings activity.
     */
    static Activity settings(AppHost host, boolean byCategory) throws Exception {
        IndexPageTest.reset();
        GS.gs().setShowPreferenceByCategory(byCategory);
        // The expand state has seven flags, all false except the last.
        GS.gs().setNaviExpandState("false;false;false;false;false;false;true;");
        Activity library = DrawerTest.library(host);
        DrawerTest.tap(library, library.getString(R.string.action_settings), false);
        return host.follow();
    }

    /** Settings at one category (in category mode, through the category list). */
    static Activity settings(AppHost host, int category) throws Exception {
        // Always opens in category mode, since a category is entered by clicking its preference on
        // the list.
        Activity settings = settings(host);
        pref(settings, category).performClick();
        // The condition is true at once; the call lets waitFor's own handling run before the
        // category page's preferences are looked up.
        AppHost.waitFor(() -> true);
        return settings;
    }

    static PreferenceFragmentCompat page(Activity settings) {
        // Casts whatever fragment sits in fragmentContainer, so it must be called only when a
        // preference page is shown there.
        return (PreferenceFragmentCompat) ((FragmentActivity) settings).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Resolves the key's string resource and finds it on the current page; findPreference returns
     * null when that page lacks the key, which tests use to show a preference is absent.
     */
    static <T extends Preference> T pref(Activity settings, int key) {
        return page(settings).findPreference(settings.getString(key));
    }

    /** Taps the preference and returns the dialog it opened. */
    static AlertDialog open(Activity settings, int key) throws Exception {
        // The dialog appears as a fragment after the click is processed, so this waits for the
        // fragment before taking its AlertDialog.
        pref(settings, key).performClick();
        AppHost.waitFor(() -> DrawerTest.dialog(((FragmentActivity) settings).getSupportFragmentManager()) != null);
        return (AlertDialog) DrawerTest.dialog(((FragmentActivity) settings).getSupportFragmentManager()).getDialog();
    }

    /**
     * Opens the key's dialog, presses the given button and waits until the dialog fragment is
     * gone, so the button's effect is applied on return.
     */
    static void press(Activity settings, int key, int button) throws Exception {
        open(settings, key).getButton(button).performClick();
        AppHost.waitFor(() -> DrawerTest.dialog(((FragmentActivity) settings).getSupportFragmentManager()) == null);
    }

    /**
     * Like Runnable but allowed to throw, so test steps that throw checked exceptions can be
     * passed to toastAfter.
     */
    interface Action {
        void run() throws Exception;
    }

    static String toastAfter(Action action) throws Exception {
        // Clears earlier toasts first, so a toast shown before the action is not taken for its
        // result.
        ShadowToast.reset();
        action.run();
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Returns the stored ncodes in ascending order, so assertions can compare against a fixed
     * list; an empty table gives an empty list.
     */
    static List<String> novels() {
        List<String> ncodes = new ArrayList<>();
        try (Cursor c = DbOpenHelper.getInstance().getReadableDatabase().rawQuery("select ncode from list_table order by ncode", null)) {
            while (c.moveToNext()) ncodes.add(c.getString(0));
        }
        return ncodes;
    }

    /**
     * get blocks on the work query. With several runs of the unique work the last WorkInfo is
     * taken; no work under that name gives null.
     */
    static WorkInfo.State work(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    @Test
    public void categorySwitchUpdateCheckAndThemeRestart() throws Exception {
        AppHost host = new AppHost();
        Activity settings = settings(host);
        // Without a fixed mode the screen is GeneralPreferenceActivity, whichever mode is saved.
        assertTrue(settings instanceof GeneralPreferenceActivity);
        boolean byCategory = GS.gs().isShowPreferenceByCategory();

        // The menu's switch shows the other mode after a restart.
        Thread.sleep(510);
        // The menu's switch toggles the stored mode and finishes the screen to restart in the
        // other mode; the sleep before clears the 500 ms screen-change window.
        settings.onOptionsItemSelected(((Toolbar) settings.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_switch));
        assertTrue(settings.isFinishing());
        settings = host.follow();
        assertEquals(!byCategory, GS.gs().isShowPreferenceByCategory());
        // Starting in list mode means the restarted screen is in category mode, where the theme
        // preference is not on the top page, so the basic category is entered first.
        if (!byCategory) {
            assertNull(pref(settings, R.string.pref_key_general_theme));
            pref(settings, R.string.pref_category_basic).performClick();
            AppHost.waitFor(() -> true);
        }

        // The update check by timer schedules AlarmWorker; "never" cancels it.
        ListPreference how = pref(settings, R.string.pref_key_general_how_to_check_update);
        // Setting the value directly runs the preference's change handling, so the WorkManager
        // state can be read straight after: 1 enqueues AlarmWorker and 2 cancels it.
        how.setValue("1");
        assertEquals(WorkInfo.State.ENQUEUED, work("AlarmWorker"));
        how.setValue("2");
        assertEquals(WorkInfo.State.CANCELLED, work("AlarmWorker"));

        // A theme change restarts the screen at once, then the app.
        Thread.sleep(510);
        ListPreference theme = pref(settings, R.string.pref_key_general_theme);
        boolean dark = GS.gs().isDarkTheme();
        // Switches between values 0 and 2, whichever is not current, so the dark flag must flip
        // from its earlier value.
        theme.setValue("0".equals(theme.getValue()) ? "2" : "0");
        assertEquals(!dark, GS.gs().isDarkTheme());
        assertTrue(settings.isFinishing());
        settings = host.follow();
        assertTrue(settings instanceof GeneralPreferenceActivity);
        Thread.sleep(510);
        // The toolbar's home item after the theme change restarts the app at the novel list rather
        // than just closing settings.
        settings.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(host.follow() instanceof NovelListActivity);
    }

    @Test
    public void databaseBackupThenRestoreFromTheList() throws Exception {
        AppHost host = new AppHost();
        // Enters the novel data category, so the backup and restore buttons are on the page.
        Activity settings = settings(host, R.string.pref_category_novel_data);
        IndexPageTest.putNovel("n0001aa", 1, 1, false);
        File bak = new File(GS.gs().getRootDir(), "reader.bak");

        // Cancel writes nothing.
        press(settings, R.string.pref_key_button_novel_data_backup, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the backup dialog creates no reader.bak in the root dir.
        assertFalse(bak.exists());
        assertEquals(settings.getString(R.string.backup_success),
                toastAfter(() -> press(settings, R.string.pref_key_button_novel_data_backup, DialogInterface.BUTTON_POSITIVE)));
        assertTrue(bak.length() > 0);

        IndexPageTest.putNovel("n0002aa", 1, 1, false);
        assertEquals(2, novels().size());
        open(settings, R.string.pref_key_button_novel_data_restore);
        // The restore dialog lists backups in a RecyclerView; it is taken from the dialog fragment
        // because open returns an AlertDialog cast that the list is not reached through.
        RecyclerView list = DrawerTest.dialog(((FragmentActivity) settings).getSupportFragmentManager()).getDialog().findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Without a measure and layout the RecyclerView has no child views, so getChildAt would
        // return null; 800 by 2000 pixels is room enough for the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        Thread.sleep(510);
        // Clicking the first row restores that backup directly, with no confirmation, and shows
        // the success toast.
        assertEquals(settings.getString(R.string.restore_success), toastAfter(() -> list.getChildAt(0).performClick()));
        assertEquals(List.of("n0001aa"), novels());
        assertTrue(host.follow() instanceof NovelListActivity);
    }

    @Test
    public void viewerResetsAndBrowserDataClearsShowTheirToasts() throws Exception {
        AppHost host = new AppHost();
        // List mode puts the viewer and browser buttons on one page.
        Activity settings = settings(host, false);
        GS.gs().setViewerControlPadPositionLeft(120);
        GS.gs().setViewerControlPadPositionTop(300);
        GS.gs().setViewerCustomBrightness(5);
        // A cookie set beforehand lets the cookie clear be checked by the cookie being gone.
        CookieManager.getInstance().setCookie("https://ncode.syosetu.com/", "ses=1");

        // Cancel keeps the position.
        press(settings, R.string.pref_key_button_reset_contoroler_position, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(120, GS.gs().getViewerControlPadPositionLeft());
        assertEquals(settings.getString(R.string.pref_viewer_reset_controler_position_success),
                toastAfter(() -> press(settings, R.string.pref_key_button_reset_contoroler_position, DialogInterface.BUTTON_POSITIVE)));
        // Reset puts both positions to zero; their sum is checked as one value.
        assertEquals(0, GS.gs().getViewerControlPadPositionLeft() + GS.gs().getViewerControlPadPositionTop());
        assertEquals(settings.getString(R.string.pref_viewer_reset_viewer_brightness_success),
                toastAfter(() -> press(settings, R.string.pref_key_button_reset_viewer_brightness, DialogInterface.BUTTON_POSITIVE)));
        // Brightness goes back to the integer resource default, not to zero.
        assertEquals(settings.getResources().getInteger(R.integer.pref_viewer_custom_brightness_default), GS.gs().getViewerCustomBrightness());

        assertEquals(settings.getString(R.string.pref_browser_clear_browser_cache_success),
                toastAfter(() -> press(settings, R.string.pref_key_button_clear_browser_cache, DialogInterface.BUTTON_POSITIVE)));
        assertEquals(settings.getString(R.string.pref_browser_clear_browser_form_success),
                toastAfter(() -> press(settings, R.string.pref_key_button_clear_browser_form, DialogInterface.BUTTON_POSITIVE)));
        assertEquals(settings.getString(R.string.pref_browser_clear_browser_cookie_success),
                toastAfter(() -> press(settings, R.string.pref_key_button_clear_browser_cookie, DialogInterface.BUTTON_POSITIVE)));
        assertNull(CookieManager.getInstance().getCookie("https://ncode.syosetu.com/"));
    }

    @Test
    public void autoBackupSwitchSchedulesAndCancelsItsWork() throws Exception {
        AppHost host = new AppHost();
        Activity settings = settings(host, R.string.pref_category_novel_data);
        SwitchPreferenceCompat auto = pref(settings, R.string.pref_key_novel_data_auto_backup);
        // Turns the switch off first if needed, so the next click always turns it on whatever
        // state earlier runs left.
        if (auto.isChecked()) auto.performClick();
        auto.performClick();
        assertTrue(GS.gs().isAutoBackupEnabled());
        // Turning auto backup on enqueues the unique AutoBackupWorker, and turning it off cancels
        // it.
        assertEquals(WorkInfo.State.ENQUEUED, work("AutoBackupWorker"));
        auto.performClick();
        assertFalse(GS.gs().isAutoBackupEnabled());
        assertEquals(WorkInfo.State.CANCELLED, work("AutoBackupWorker"));
    }

    @Test
    public void licencesAndVersion() throws Exception {
        AppHost host = new AppHost();
        Activity settings = settings(host, R.string.pref_category_other);
        assertEquals("1.36.9", pref(settings, R.string.pref_key_general_app_version).getSummary());
        Thread.sleep(510);
        pref(settings, R.string.pref_key_license).performClick();
        // The open-source licence list is a separate activity, checked here by the intent the
        // settings activity started.
        assertEquals(OssLicensesMenuActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // This app's own licence: the dialog shows the LICENSE asset.
        Thread.sleep(510);
        pref(settings, R.string.pref_key_license_app).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ArrayList<View> text = new ArrayList<>();
        // The app's own licence is shown in a plain dialog; exactly one view holding the text
        // shows the asset was loaded once.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(text, "All rights reserved.", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, text.size());
    }

    @Test
    public void notificationShortcutOpensTheSystemSettings() throws Exception {
        AppHost host = new AppHost();
        Activity settings = settings(host, R.string.pref_category_basic);
        Preference grant = pref(settings, R.string.pref_key_general_grant_permission_notification);
        assertTrue(grant.isVisible());
        grant.performClick();
        // Read from the application's shadow, which records the activity start here.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, open.getAction());
        // The intent must name this app's package, or the system screen would not know which app's
        // notification settings to show.
        assertEquals(settings.getPackageName(), open.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void shortcutScreenShowsOnlyToCreateAShortcut() {
        IndexPageTest.reset();
        // With KEY_MODE set to Backup the activity finishes at once instead of showing anything.
        assertTrue(Robolectric.buildActivity(ShortcutActivity.class, new Intent().putExtra("KEY_MODE", "Backup")).setup().get().isFinishing());
        Activity create = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        assertFalse(create.isFinishing());
        // Without that extra the screen stays open and its content view holds one child, the
        // shortcut creation UI.
        assertEquals(1, ((android.view.ViewGroup) create.findViewById(android.R.id.content)).getChildCount());
    }
}
