/*
 * Drives one serial novel's index screen end to end under Robolectric. reset rebuilds the app's
 * static singletons and putNovel stores the novel through the repository. openFromLibrary taps
 * through the first run and the library to the novel's screen, and started and viewerNumber catch
 * the activity each user action launches and read the episode it opens. The one test checks the
 * tabs per hundred episodes, the read buttons, the search menu, the WebView's link handling and
 * script callback, and that a full check reaches the update queue. reset has to run before new
 * AppHost().
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvevo.naroureader.activities.ImportViewerActivity;
import com.ralvevo.naroureader.activities.IndexPageActivity;
import com.ralvevo.naroureader.activities.ViewerActivity;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDbHelper;
import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.content.UpdateServiceDbHelper;
import com.ralvevo.naroureader.content.WebCacheDbHelper;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.presenters.NavigationPresenter;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.settings.DBS;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.viewmodel.VMState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IndexPageTest {
    /**
     * Key of the only novel the test stores; the WebView URLs the test matches are built from it.
     */
    private static final String NCODE = "n1234ab";

    /**
     * Robolectric gives each test a new application, but the app's singletons outlive it: they start
     * again here on this test's application, as on a fresh install. Call it before new AppHost().
     */
    static void reset() {
        // Clearing each cached instance keeps a later access from handing back a helper bound to
        // an earlier test's application.
        for (Class<?> c : new Class<?>[]{CacheDbHelper.class, UpdateServiceDbHelper.class, WebCacheDbHelper.class, GS.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        DbOpenHelper.dispose();
        // Repositories are cached in this map, so it is emptied to keep
        // RepositoryModule.provideNovel() from returning one built on the previous databases.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(RepositoryModule.class, "sRepositories").clear();
        ReflectionHelpers.setStaticField(NavigationPresenter.class, "sNavigationList", null);
        ReflectionHelpers.setStaticField(CacheSetting.class, "sDefault", null);
        // The remembered filter and tag ids are zeroed, so no choice made in an earlier test
        // carries over.
        for (String f : new String[]{"lastFilterNovel", "lastFilterByWriter", "lastFilterWriter", "currentTag", "favoriteTag"}) {
            ReflectionHelpers.setStaticField(DBS.class, f, 0L);
        }
        // AndroidX Startup and WorkManager hold their own static instances, so they are cleared
        // too and can initialise again on this application.
        ReflectionHelpers.setStaticField(androidx.startup.AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
        // _initialized goes back to false so anything that waits on it waits for this test's
        // set-up.
        ReflectionHelpers.<androidx.lifecycle.MutableLiveData<Boolean>>getStaticField(DBS.class, "_initialized").setValue(false);
        // GS.init has to come before the gs() call below, because its sInstance was just set to
        // null.
        GS.init(RuntimeEnvironment.getApplication());
        // The library was just checked: no automatic update when it shows.
        GS.gs().setLastUpdateTime(System.currentTimeMillis());
    }

    /** Writes a novel into the library through the app's own DB code. */
    static ListBean putNovel(String ncode, int allNo, int nowNo, boolean archive) {
        // Every flag is "0", the type is "1" and the dcode is the ncode itself.
        ListBean novel = new ListBean(ncode, "0");
        novel.setTitle("Title " + ncode);
        novel.setWriter("Writer");
        novel.setUserId("100");
        novel.setDcode(ncode);
        novel.setAllNo(allNo);
        novel.setNowNo(nowNo);
        novel.setNovelType("1");
        novel.setEndFlg("0");
        novel.setStatusFlg("0");
        novel.setLockFlg("0");
        novel.setDelFlg("0");
        novel.useArchive(archive);
        // put inserts the row, then updateWithoutNotify writes the same bean again without a
        // change notice.
        RepositoryModule.provideNovel().put(novel);
        RepositoryModule.provideNovel().updateWithoutNotify(novel, false);
        return novel;
    }

    /** First run, then a tap on the library's only novel; returns the screen that it opens. */
    static Activity openFromLibrary(AppHost host) throws Exception {
        // android.R.id.button1 is the first-run screen's button that leads on to the library.
        host.launch().findViewById(android.R.id.button1).performClick();
        Activity library = host.follow();
        RecyclerView list = library.findViewById(android.R.id.list);
        // The rows may not be there at once; waiting for a non-empty adapter keeps getChildAt(0)
        // below from returning null.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A forced measure and layout makes the RecyclerView create its row views, so child 0
        // exists to be clicked.
        layout(list);
        // Just over the 500 ms throttle on navigation, so the row tap starts the next screen and
        // is not refused.
        Thread.sleep(510);
        list.getChildAt(0).performClick();
        return host.follow();
    }

    /**
     * Fixed 800 x 2000 px bounds, so a list has room for its rows whatever the test screen's size.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 2000);
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions.
     */
    interface Action { void run() throws Exception; }

    /** Does what the user does, after the half second that the app's navigation throttle wants, and returns the screen started. */
    static Intent started(Activity activity, Action action) throws Exception {
        Thread.sleep(510);
        action.run();
        // Idling the main looper runs the work the action posted, so the start has been recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the recorded intent and returns null when the action
        // started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Checks that the intent targets ViewerActivity, then reads the private number field of the
     * VMState rebuilt from its extras; with a bookmark at 120, "read from bookmark" gives 120.
     */
    static int viewerNumber(Intent intent) throws Exception {
        assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
        Object state = VMState.fromBundle(intent.getExtras());
        Field number = state.getClass().getDeclaredField("number");
        number.setAccessible(true);
        return number.getInt(state);
    }

    /**
     * Depth-first search for the WebView whose last loaded URL equals url, or null; the pager can
     * hold several index pages at once, and the URL tells them apart.
     */
    private static WebView webViewShowing(ViewGroup group, String url) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView && url.equals(shadowOf((WebView) child).getLastLoadedUrl())) return (WebView) child;
            if (child instanceof ViewGroup) {
                WebView found = webViewShowing((ViewGroup) child, url);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void webIndexShowsAPagePerHundredAndItsLinksOpenTheViewer() throws Exception {
        reset();
        AppHost host = new AppHost();
        // 250 episodes with the bookmark at 120: pages of 100 give three tabs starting at 1, 101
        // and 201, and 120 falls on the second, so the pager opens on item 1.
        putNovel(NCODE, 250, 120, false);
        Activity index = openFromLibrary(host);
        assertTrue(index instanceof IndexPageActivity);

        TabLayout tabs = index.findViewById(R.id.tabs);
        ViewPager pager = index.findViewById(R.id.pager);
        assertEquals(3, tabs.getTabCount());
        // The third tab is labelled with its first episode, 2 * 100 + 1 = 201.
        assertEquals("201 -", tabs.getTabAt(2).getText().toString());
        assertEquals(1, pager.getCurrentItem());

        // "Read from top" opens episode 1; "read from bookmark" opens now_no, 120.
        assertEquals(1, viewerNumber(started(index, index.findViewById(R.id.btnReadFromTop)::performClick)));
        assertEquals(120, viewerNumber(started(index, index.findViewById(R.id.btnReadFromBookmark)::performClick)));

        // Full-text search opens the import viewer with KEY_OPEN_WITH_READER set.
        Intent search = started(index, () -> shadowOf(index).clickMenuItem(R.id.action_full_text_search));
        assertEquals(ImportViewerActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("KEY_OPEN_WITH_READER", false));

        // The page loads the site's index page 2 in a WebView; its callbacks are driven from here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Item 1 is index page 2, loaded with the query p=2; the 200 ms idle above lets it load.
        WebView web = webViewShowing(pager, "https://ncode.syosetu.com/" + NCODE + "/?p=2");
        // An episode link (/150/) is intercepted: shouldOverrideUrlLoading returns true and the
        // viewer opens at 150 in place of loading the link.
        assertEquals(150, viewerNumber(started(index, () -> assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ncode.syosetu.com/" + NCODE + "/150/")))));
        // A link to index page 3 is intercepted as well, and after idling the pager has moved to
        // item 2.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ncode.syosetu.com/" + NCODE + "/?p=3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());

        // The page's script reports its pager's last link: none (no pager), then page 4.
        Object js = shadowOf(web).getJavascriptInterface("ralvevoInterface");
        // onInitialized is not public on the interface object, so it is called by reflection, as
        // the page's script would call it.
        Method onInitialized = js.getClass().getDeclaredMethod("onInitialized", String.class);
        onInitialized.setAccessible(true);
        // null means the page had no pager link, and the tab count stays at 3.
        onInitialized.invoke(js, (String) null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, tabs.getTabCount());
        // A last link of p=4 raises the tab count to 4, one tab per index page.
        onInitialized.invoke(js, "https://ncode.syosetu.com/" + NCODE + "/?p=4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, tabs.getTabCount());
        // Once the page has reported, "to bookmark" goes back to page 2 and scrolls it to episode 120.
        index.findViewById(R.id.btnToBookmark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("javascript:ralvevo.scrollToBookmark(120);", shadowOf(web).getLastLoadedUrl());
        // The test ends only once update_queue holds at least one FullCheck row, polled until it
        // appears.
        AppHost.waitFor(() -> {
            try (Cursor c = UpdateServiceDbHelper.getInstance().getReadableDatabase()
                    .rawQuery("select count(*) from update_queue where mode = ?", new String[]{"FullCheck"})) {
                return c.moveToFirst() && c.getInt(0) > 0;
            }
        });
    }
}
