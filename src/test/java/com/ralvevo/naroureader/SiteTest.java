/*
 * Runs the app against a novel site served by the StandIns rule: searching by word and scope,
 * importing a result, reading an episode from the index, and the update check with its
 * notification. Each test sets up novels and episodes on the rule, then walks the app from the
 * first run's library like a user through tap, which waits past the screen-change window and
 * follows the activity started. waitForNovel and AppHost.waitFor poll for asynchronous results
 * such as stored details or status flags. Results and cached pages are checked in the novel
 * repository and the web cache database.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.activities.IndexPageActivity;
import com.ralvevo.naroureader.activities.SearchNovelActivity;
import com.ralvevo.naroureader.activities.ViewerActivity;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.WebCacheDbHelper;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.cache.Cache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

/** The jobs that meet the novel site (its stand-in): search, import, reading an episode, the update check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SiteTest {
    /**
     * Serves the novels and episodes that each test registers with novel and episode.
     */
    @Rule public final StandIns site = new StandIns();

    /**
     * JUnit builds a new instance per test, so each test gets its own host after a reset of app
     * data.
     */
    private final AppHost host;

    public SiteTest() throws Exception {
        IndexPageTest.reset();
        host = new AppHost();
    }

    /** Clicks as a user does: the app refuses a second screen change within 500 ms (NavigationUtil). */
    private Activity tap(View view) throws Exception {
        // 600 ms clears the 500 ms window even when the previous change was just made.
        Thread.sleep(600);
        view.performClick();
        return host.follow();
    }

    /** Enters a word in the search dialog that shows and searches. */
    private void submit(String word) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etWords)).setText(word);
        // The positive button starts the search; tap also follows any screen it opens.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** From the first run's library, its search card, a word: the result list once it fills. */
    private RecyclerView search(String word) throws Exception {
        // The first run's button1 leads to the library, whose search card opens the search screen.
        Activity search = tap(tap(host.launch().findViewById(android.R.id.button1)).findViewById(R.id.cvFromSearch));
        assertTrue(search instanceof SearchNovelActivity);
        submit(word);
        RecyclerView list = search.findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Measures with zero specs, meaning unspecified size, then lays out at 720 by 1280 pixels,
        // which is the 360 by 640 dp config at xhdpi's factor of two.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        return list;
    }

    /** Taps the first result and a button of its info dialog. */
    private Activity tapFirst(RecyclerView list, int button) throws Exception {
        tap(list.getChildAt(0));
        return tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    /**
     * A one-element array holds the result because the polled lambda cannot assign a local;
     * polling ends once the novel exists and passes done.
     */
    private static ListBean waitForNovel(String ncode, Predicate<ListBean> done) throws Exception {
        ListBean[] novel = new ListBean[1];
        AppHost.waitFor(() -> (novel[0] = RepositoryModule.provideNovel().get(ncode)) != null && done.test(novel[0]));
        return novel[0];
    }

    private static boolean shown(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Only a visible view counts, so a hidden message view with the same text does not pass.
        return found.stream().anyMatch(View::isShown);
    }

    private static Set<String> titles(RecyclerView list) {
        Set<String> titles = new TreeSet<>();
        // Reads only the children laid out, so the list must have been laid out since its last
        // change; the TreeSet makes order and duplicates irrelevant.
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    @Test
    public void searchByWordListsTheNovelsThatHoldItWithinTheScopeChosen() throws Exception {
        site.novel("n1234ab", "title=竜の旅\nwriter=山田", "一\n本文");
        site.novel("n2345cd", "title=海の歌\nwriter=田中\nstory=竜のいない海", "一\n本文");
        site.novel("n3456ef", "title=空の城", "一\n本文");
        RecyclerView list = search("竜");
        // 海の歌 holds the word only in its story, yet is listed, so the default scope covers more
        // than titles.
        assertEquals(Set.of("竜の旅", "海の歌"), titles(list));

        Activity search = (Activity) list.getContext();
        shadowOf(search).clickMenuItem(R.id.action_search);
        host.follow();
        // Clicking the title scope box narrows the next search to titles, leaving only 竜の旅.
        ShadowDialog.getLatestDialog().findViewById(R.id.cbScopeTitle).performClick();
        submit("竜");
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The adapter changed, so the list is laid out again before its titles are read.
        list.layout(0, 0, 720, 1280);
        assertEquals(Set.of("竜の旅"), titles(list));

        shadowOf(search).clickMenuItem(R.id.action_search);
        host.follow();
        submit("森");
        // A word no novel holds shows the no-result message instead of rows.
        AppHost.waitFor(() -> shown(search, R.string.search_no_result));
    }

    @Test
    public void importFromTheResultsStoresTheDetailsThatTheApiGivesThen() throws Exception {
        site.novel("n1234ab", "title=竜の旅\nwriter=山田\nuserid=777\ngeneral_lastup=2024-05-01 12:00:00", "一\n本文");
        RecyclerView list = search("竜");
        Activity search = (Activity) list.getContext();
        shadowOf(search).clickMenuItem(R.id.action_import);
        host.follow();
        // Import with nothing selected shows not_selected and starts no import.
        assertTrue(shown(search, R.string.not_selected));

        // A second episode added after the search must still be counted, so the details are taken
        // from the site at import.
        site.episode("n1234ab", "二\n本文");
        // The info dialog's neutral button imports the novel.
        tapFirst(list, DialogInterface.BUTTON_NEUTRAL);
        ListBean novel = waitForNovel("n1234ab", n -> n.getUpdateDatetime() != null);
        assertEquals("2024-05-01 12:00:00", novel.getUpdateDatetime());
        assertEquals(2, novel.getAllNo());
        assertEquals("777", novel.getUserId());
        assertEquals("0", novel.getDelFlg());
    }

    @Test
    public void anEpisodeOpenedFromTheIndexShowsTheTextOfItsPage() throws Exception {
        site.novel("n3456ef", "title=竜の旅\nchapter.1=旅立ち",
                "出発\n[preface]\n前書き\n[body]\n|竜《りゅう》が飛んだ。\n[afterword]\n後書き", "二\n本文");
        Activity index = tapFirst(search("竜"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(index instanceof IndexPageActivity);
        ViewerActivity viewer = (ViewerActivity) tap(index.findViewById(R.id.btnReadFromTop));
        // The viewer shows the web page at first; its menu switches to text.
        viewer.invalidateOptionsMenu();
        host.follow();
        // The action runs the switch directly on the toolbar menu; the menu was rebuilt above so
        // the item is present.
        assertTrue(((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_viewer_switch, 0));

        // The first episode's subtitle in the title bar shows the text view has loaded it.
        AppHost.waitFor(() -> "出発".equals(String.valueOf(viewer.getSupportActionBar().getTitle())));
        try (Cursor c = WebCacheDbHelper.getInstance(viewer).getReadableDatabase()
                .rawQuery("select data from text_cache_table where ncode = ? and number = 1", new String[]{"n3456ef"})) {
            assertTrue(c.moveToFirst());
            // Cached pages are stored gzipped as JSON; each section keeps its trailing newline and
            // the ruby markup unchanged.
            Cache page = Cache.fromJson(new String(new GZIPInputStream(new ByteArrayInputStream(c.getBlob(0))).readAllBytes()));
            assertEquals("旅立ち", page.chapter());
            assertEquals("前書き\n", page.preface());
            assertEquals("|竜《りゅう》が飛んだ。\n", page.body());
            assertEquals("後書き\n", page.afterword());
        }
    }

    @Test
    public void theUpdateCheckMarksANovelUpdatedOnlyAfterAnEpisodeIsAdded() throws Exception {
        site.novel("n1234ab", "title=竜の旅", "一\n本文");
        tapFirst(search("竜"), DialogInterface.BUTTON_NEUTRAL);
        waitForNovel("n1234ab", n -> n.getUpdateDatetime() != null);
        Activity library = host.launch();
        // The launched library runs an update check; status 0 here means no update is marked yet.
        waitForNovel("n1234ab", n -> "0".equals(n.getStatusFlg()));
        // The user allows notifications when the first run asks (a system screen that AppHost skips).
        shadowOf(library.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        long before = GS.gs().getLastUpdateTime();
        shadowOf(library).clickMenuItem(R.id.action_update);
        // Waits until the check has recorded a newer last-update time and the service has stopped,
        // so the status read next is final.
        AppHost.waitFor(() -> GS.gs().getLastUpdateTime() > before && !UpdateNovelService.isRunning(library));
        // With no new episode the status stays 0.
        assertEquals("0", RepositoryModule.provideNovel().get("n1234ab").getStatusFlg());

        site.episode("n1234ab", "二\n本文");
        shadowOf(library).clickMenuItem(R.id.action_update);
        // After the second episode the check sets status 1 and the episode count to 2.
        assertEquals(2, waitForNovel("n1234ab", n -> "1".equals(n.getStatusFlg())).getAllNo());
        NotificationManager notifications = (NotificationManager) library.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.waitFor(() -> shadowOf(notifications).getNotification(101) != null);
        // The notification with id 101 lists the updated novel's title in its big text.
        assertEquals("竜の旅", String.valueOf(shadowOf(notifications).getNotification(101).extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        TextView unread = library.findViewById(R.id.unread);
        // The library card's unread count becomes visible and shows 2.
        AppHost.waitFor(() -> unread.isShown() && "2".equals(unread.getText().toString()));
    }
}
