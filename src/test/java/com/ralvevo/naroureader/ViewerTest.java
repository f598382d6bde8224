/*
 * A viewer test class that also serves as the shared helper the other viewer test classes create.
 * `open` launches the app with AppHost and passes the first-run dialog. It stores a novel record
 * shaped by `made`, sets text or web mode and horizontal scrolling, then starts ViewerActivity on
 * one episode. The other helpers read the `viewer` and `ncode` that `open` sets: page lookup, menu
 * and key dispatch, reading the last started URL, and searching the view tree. Its own tests cover
 * switching from web to vertical text, volume-key scrolling and the bookmark, the floating
 * button's submenu, the last page, a missing episode and a refused font import.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvevo.naroureader.activities.ViewerActivity;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.enums.ViewMode;
import com.ralvevo.naroureader.fragments.ViewerLastPageFragment;
import com.ralvevo.naroureader.fragments.ViewerPageFragment;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.viewmodel.ViewerActivityState;
import com.ralvevo.verticaltextview.VerticalTextLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.Consumer;

/** The viewer's own jobs (reading, paging, position, menus, settings, last page, errors), from the app's start on novels that the site stand-in serves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewerTest {
    /**
     * Mixed text with ruby markup, Japanese punctuation, Latin letters and digits. 世界 appears
     * exactly once, a count ViewerMenuTest relies on.
     */
    static final String BODY = "「こんにちは、世界。」と彼は言った。\n｜漢字《かんじ》ですね……ABC123！？\nぱぴぷ、ヴァイオリン――ー〜（括弧）『二重』\n";

    @Rule
    public final StandIns site = new StandIns();
    private AppHost host;
    ViewerActivity viewer;
    String ncode;
    /**
     * Does nothing by default; a test sets it before `open` to change the stored record.
     */
    Consumer<ListBean> made = novel -> {};

    /** Past the first run, with the site's novel in the library (allNo episodes, then what made sets), the viewer opens on episode number. */
    void open(int allNo, int number, boolean text) throws Exception {
        // Takes the first name the site lists, so a test should serve only one novel before
        // calling `open`.
        ncode = site.data.list()[0];
        host = new AppHost();
        // `button1` is the positive button of the first-run dialog, present only when that dialog
        // is showing.
        View close = host.launch().findViewById(android.R.id.button1);
        if (close != null) close.performClick(); // the first run (the app's settings stay in memory between tests)
        ListBean novel = new ListBean(ncode, "0");
        novel.setTitle("題名");
        novel.setAllNo(allNo);
        // This default can be overridden by `made`, which runs after it.
        novel.setDelFlg("0");
        made.accept(novel);
        RepositoryModule.provideNovel().put(novel);
        // `text` false starts the episode in the web page view.
        GS.gs().setViewerShowWeb(!text);
        // The mode is reset on every open because settings carry over between tests.
        GS.gs().setViewerMode(ViewMode.HorizontalScroll);
        viewer = (ViewerActivity) host.start(ViewerActivity.provideIntent(host.follow(), new ViewerActivityState(ncode, number, null, false)));
        // Helpers that read the viewer's title or page are only meaningful once this wait has
        // passed.
        AppHost.waitFor(() -> viewer.getTitle() != null && page() != null);
    }

    Fragment page() {
        // The current pager page is taken to be the fragment whose menu is visible and whose view
        // exists. The result is null until such a page appears.
        for (Fragment f : viewer.getSupportFragmentManager().getFragments()) if (f.isMenuVisible() && f.getView() != null) return f;
        return null;
    }

    VerticalTextLayout shownText() throws InterruptedException {
        // The wait needs a text page whose layout is visible and has been paged, so `getTotalPage`
        // is above zero.
        AppHost.waitFor(() -> page() instanceof ViewerPageFragment && page().getView().findViewById(R.id.vTextLayout).isShown()
                && ((VerticalTextLayout) page().getView().findViewById(R.id.vTextLayout)).getTotalPage() > 0);
        return page().getView().findViewById(R.id.vTextLayout);
    }

    void menu(int id) {
        // Invalidating and idling rebuilds the menu, so item visibility reflects the current page.
        viewer.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The assertion fails when the item cannot be performed, for example when it is hidden or
        // absent.
        assertTrue(((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        // Idling runs the work the item's handler posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    void key(int code) {
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Idling runs whatever the key press posted before the caller checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The URL of the import viewer (the app's web page screen) that was started last. */
    String opened() throws Exception {
        Intent next = shadowOf(viewer).getNextStartedActivity();
        // A start made through the application context is recorded on the application rather than
        // the activity, so both are checked.
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        // Each call consumes one started intent.
        return next.getStringExtra("KEY_URL");
    }

    static View find(View root, CharSequence text) {
        // A depth-first search for the first TextView whose text equals `text` exactly; it returns
        // null if there is none.
        if (root instanceof TextView && text.toString().equals(String.valueOf(((TextView) root).getText()))) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static View shown(View root, int id) {
        // `isShown` is true only if every ancestor is visible too, so copies of the id in hidden
        // pages are skipped.
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    ListBean stored() {
        // The record is fetched again on each call, so polling sees changes made in the
        // background.
        return RepositoryModule.provideNovel().get(ncode);
    }

    @Test
    public void anEpisodeIsFetchedAndDrawnAsTextHorizontallyThenVertically() throws Exception {
        site.novel("n1111aa", "title=題名", "一話\n本文", "二話\n" + BODY.repeat(8));
        open(2, 2, false);
        // `open` was called with `text` false, so the episode starts in the web view.
        assertTrue(page().getView().findViewById(R.id.webViewContainer).isShown());
        menu(R.id.action_viewer_switch);
        VerticalTextLayout text = shownText();
        // The screenshot is written to the target folder; nothing asserts on it.
        AppHost.screenshot(viewer, new File("target/viewer-horizontal.png"));
        assertEquals("二話", String.valueOf(viewer.getSupportActionBar().getTitle()));

        menu(R.id.action_show_viewer_preference);
        Dialog settings = ShadowDialog.getLatestDialog();
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(2, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        settings.findViewById(R.id.viewer_mode).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        settings.dismiss();
        AppHost.waitFor(() -> ViewMode.VerticalPaging == GS.gs().getViewerMode());
        VerticalTextLayout vertical = shownText();
        // Eight copies of BODY spread over more than one vertical page.
        AppHost.waitFor(() -> vertical.getTotalPage() > 1);
        AppHost.screenshot(viewer, new File("target/viewer-vertical.png"));
    }

    static void setPref(int key, String value) {
        // `commit` writes synchronously, so the value is in place before the viewer reads it.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(key), value).commit();
    }

    @Test
    public void keysScrollAndPageAndTheBookmarkFollowsTheReader() throws Exception {
        site.novel("n2222bb", "title=題名", "一話\n" + BODY.repeat(20), "二話\n本文", "三話\n本文");
        // With volume-key scrolling on, the viewer consumes volume keys, as the two assertions
        // that follow require.
        setPref(R.string.pref_key_viewer_scroll_on_volume_key_mode, "Enabled");
        open(3, 1, true);
        VerticalTextLayout text = shownText();
        assertTrue(viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        AppHost.waitFor(() -> text.getScrollPosition() > 0);

        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // Moving back from episode 1 only shows the no-previous message.
        assertNotNull(find(viewer.getWindow().getDecorView(), viewer.getString(R.string.viewer_no_prev)));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.waitFor(() -> "二話".equals(String.valueOf(viewer.getSupportActionBar().getTitle())));
        // After paging on, the stored bookmark holds episode 1 read to position 100.
        AppHost.waitFor(() -> stored().getNowNo() == 1 && stored().getScrollPosition() == 100);

        // The reading item closes the viewer, and the bookmark then moves to episode 2.
        menu(R.id.action_reading);
        assertTrue(viewer.isFinishing());
        AppHost.waitFor(() -> stored().getNowNo() == 2);
    }

    @Test
    public void theFloatingButtonsSubmenuOpensTheEvaluationFormAndMarksTheEpisodeRead() throws Exception {
        site.novel("n3333cc", "title=題名", "一話\n本文", "二話\n本文");
        open(2, 2, true);
        shownText();
        for (int item : new int[]{R.string.viewer_fab_menu_evaluate, R.string.viewer_fab_menu_set_shiori_read_end}) {
            viewer.findViewById(R.id.imageButton1).performClick();
            Dialog submenu = ShadowDialog.getLatestDialog();
            RecyclerView list = submenu.findViewById(R.id.recyclerView);
            // The submenu list is measured and laid out by hand at 800 by 5000 px, so its rows are
            // bound before the text search runs.
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 5000);
            // `findContainingItemView` maps the found text to its row, and the click goes to that
            // row.
            list.findContainingItemView(find(list, viewer.getString(item))).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(submenu.isShowing());
        }
        // The evaluate row opened the episode's page with the point form suffix.
        assertEquals("https://ncode.syosetu.com/" + ncode + "/2" + viewer.getString(R.string.url_point), opened());
        // The mark-as-read row closes the viewer and stores the episode as read to the end,
        // position 100.
        assertTrue(viewer.isFinishing());
        AppHost.waitFor(() -> stored().getNowNo() == 2 && stored().getScrollPosition() == 100);
    }

    @Test
    public void theLastPageOpensTheNovelsPagesAndLeavesTheAdSlotEmpty() throws Exception {
        site.novel("n4444dd", "title=題名", "一話\n本文", "二話\n本文");
        open(2, 2, true);
        shownText();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.waitFor(() -> page() instanceof ViewerLastPageFragment);
        View last = page().getView();
        // On the last page the share item is hidden.
        assertFalse(((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share).isVisible());
        assertEquals(View.GONE, last.findViewById(R.id.btnSetReadEnd).getVisibility());
        // The ad slot's child has zero height, which shows that no ad was placed.
        assertEquals(0, ((ViewGroup) last.findViewById(R.id.adContainerInStream)).getChildAt(0).getHeight());

        Thread.sleep(510); // the app's 500 ms navigation throttle
        last.findViewById(R.id.btnPoint).performClick();
        assertEquals("https://ncode.syosetu.com/" + ncode + "/2" + viewer.getString(R.string.url_point), opened());
        last.findViewById(R.id.btnUpdate).performClick();
        // After the update tap, the update label shows the update menu text.
        AppHost.waitFor(() -> viewer.getString(R.string.viewer_last_page_menu_update).contentEquals(((TextView) last.findViewById(R.id.tvUpdate)).getText()));
    }

    @Test
    public void aMissingEpisodeShowsTheErrorWhoseDetailOffersNoReport() throws Exception {
        site.novel("n5555ee", "title=題名", "一話\n本文");
        // The record claims two episodes, but the site serves only one, so fetching episode 2
        // fails.
        open(2, 2, true);
        AppHost.waitFor(() -> shown(viewer.getWindow().getDecorView(), R.id.emptyContainer) != null);
        View error = shown(viewer.getWindow().getDecorView(), R.id.emptyContainer);
        assertEquals(viewer.getString(R.string.get_data_failed), ((TextView) error.findViewById(R.id.emptyMessage)).getText().toString());
        error.findViewById(R.id.errorMessage).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        // A page that the site does not have is no fault to report.
        assertFalse(detail.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        // Choosing to show the web page replaces the error with the web view.
        error.findViewById(R.id.btnShowWeb).performClick();
        AppHost.waitFor(() -> shown(viewer.getWindow().getDecorView(), R.id.webViewContainer) != null);
    }

    /** A document that a system picker hands back. */
    /** The settings dialog's font import, answered by the picker with a file of the app's cache folder (FullBackupEntryTest.Picked); the settings dialog. */
    Dialog importFont(String name) {
        Robolectric.setupContentProvider(FullBackupEntryTest.Picked.class, "picked");
        menu(R.id.action_show_viewer_preference);
        Dialog settings = ShadowDialog.getLatestDialog();
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(1, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        settings.findViewById(R.id.importFont).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent picker = shadowOf(viewer).getNextStartedActivityForResult().intent;
        // The picker is asked for with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The named cache file is handed back as the picked document, as if the user had chosen
        // it. The caller then waits for the outcome of the import.
        shadowOf(viewer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FullBackupEntryTest.Picked.uri(name)));
        return settings;
    }

    @Test
    public void aFontImportOfAnotherFileTypeIsRefused() throws Exception {
        site.novel("n6666ff", "title=題名", "一話\n本文");
        open(1, 1, true);
        shownText();
        importFont("notes.txt");
        // A text file is refused, and the only sign of this is the toast.
        AppHost.waitFor(() -> viewer.getString(R.string.import_font_wrong_file_type_message).equals(ShadowToast.getTextOfLatestToast()));
    }
}
