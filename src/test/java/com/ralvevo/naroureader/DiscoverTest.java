/*
 * Tests the discovery screens against the site responses that the rule supplies. Each test plants
 * novels, passes the first-run screen to reach the empty library, then opens one discovery screen
 * and drives it through menus, dialogs and row clicks. Static helpers lay lists out at a large
 * fixed size so that every row is bound, read titles and snackbars from the view tree, and press
 * dialog buttons. Sleeps of 600 ms keep each navigation clear of the app's guard. The single host
 * follows the activities that each click starts.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.activities.ImportViewerActivity;
import com.ralvevo.naroureader.activities.InstantSearchNovelActivity;
import com.ralvevo.naroureader.activities.RankingActivity;
import com.ralvevo.naroureader.activities.SearchNovelActivity;
import com.ralvevo.naroureader.activities.SuggestNovelActivity;
import com.ralvevo.naroureader.activities.UpdateNovelActivity;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.nrspb.NewPost;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The discover jobs (ranking, search, a writer's works, suggestions, the watch list, import from a page, trial reading) against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    /**
     * Each site.novel call plants a novel, with its info lines and episodes, for the screens below
     * to read.
     */
    @Rule
    public StandIns site = new StandIns();

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh host with the
     * providers installed.
     */
    final AppHost host;

    public DiscoverTest() throws Exception {
        IndexPageTest.reset();
        host = new AppHost();
    }

    /** Past the first run: the empty library. (Navigation within 500 ms of the last, even a past test's, is refused.) */
    Activity library() throws Exception {
        Thread.sleep(600);
        Activity first = host.launch();
        // The first launch must land on the initial preference screen; String.valueOf puts the
        // actual activity into the failure message.
        assertTrue(String.valueOf(first), first instanceof com.ralvevo.naroureader.activities.InitialPreferenceActivity);
        Thread.sleep(600);
        // The view with android.R.id.button1 closes the first-run screen and starts the library,
        // which follow() then builds.
        first.findViewById(android.R.id.button1).performClick();
        Activity library = host.follow();
        assertTrue(String.valueOf(library), library instanceof com.ralvevo.naroureader.activities.NovelListActivity);
        Thread.sleep(600);
        return library;
    }

    /**
     * Measures and lays the list out at 800 by 20000 pixels so that RecyclerView binds a child for
     * every row up to that height. Only children that contain a title view are kept.
     */
    static List<View> rows(View root) {
        RecyclerView list = root.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 20000);
        List<View> l = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).findViewById(R.id.title) != null) l.add(list.getChildAt(i));
        return l;
    }

    /**
     * Searches the activity's whole window, so the first list with android.R.id.list in the tree
     * is the one used.
     */
    static List<View> rows(Activity a) {
        return rows(a.getWindow().getDecorView());
    }

    /**
     * Titles in on-screen order, taken from the rows that rows() lays out.
     */
    static List<String> titles(Activity a) {
        List<String> l = new ArrayList<>();
        for (View row : rows(a)) l.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        return l;
    }

    /**
     * Hands a fake item straight to the activity as an options-menu selection, without opening the
     * menu; the result tells whether the activity handled it.
     */
    static boolean menu(Activity a, int id) {
        return a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
    }

    /** Waits until the snackbar shown last (in view order) says the text. */
    static void snack(Activity a, String text) throws InterruptedException {
        // Older snackbars can still be in the tree, so only the last one found in tree order must
        // match; the loop keeps running the main queue until it does.
        AppHost.waitFor(() -> {
            List<TextView> found = new ArrayList<>();
            find(a.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, found);
            return !found.isEmpty() && text.equals(found.get(found.size() - 1).getText().toString());
        });
    }

    /**
     * Depth-first walk that collects every view with the id, in tree order; any match is cast to
     * TextView.
     */
    static void find(View v, int id, List<TextView> out) {
        if (v.getId() == id) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, out);
    }

    /**
     * Waits until the latest dialog is showing; a dialog that is not an AlertDialog would fail the
     * cast.
     */
    static AlertDialog dialog() throws InterruptedException {
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(Dialog d, int which) throws InterruptedException {
        ((AlertDialog) d).getButton(which).performClick();
        // Navigation right after a dialog is refused for 500 ms (NavigationUtil.canNavigate).
        Thread.sleep(600);
        // A condition that is already true makes waitFor run the main thread's queue once, so the
        // click's effects are in place on return.
        AppHost.waitFor(() -> true);
    }

    /**
     * The stored list entry for the code; the tests wait for it to be non-null after an import or
     * exclusion.
     */
    static ListBean novel(String ncode) {
        return RepositoryModule.provideNovel().get(ncode);
    }

    void novels() throws Exception {
        // n1000aa and n3000cc share user id 77 and the keyword 異世界, while n2000bb has two
        // episodes. Points of 300, 200 and 100 give the ranking order asserted below.
        site.novel("n1000aa", "title=竜の国\nwriter=山田\nuserid=77\nall_point=300\nkeyword=異世界 転生", "一\n本文");
        site.novel("n2000bb", "title=海の町\nwriter=鈴木\nall_point=200", "一\n本文", "二\n本文");
        site.novel("n3000cc", "title=森の家\nwriter=山田\nuserid=77\nall_point=100\nkeyword=異世界", "一\n本文");
    }

    @Test
    public void rankingImportsAndExcludesCheckedRows() throws Exception {
        novels();
        // Imported rows stay visible, so the list keeps its rows after the import.
        GS.gs().setShowImported(true);
        library().findViewById(R.id.cvFromRanking).performClick();
        Activity ranking = host.follow();
        assertTrue(ranking instanceof RankingActivity);
        AppHost.waitFor(() -> titles(ranking).size() == 3);
        assertEquals(List.of("竜の国", "海の町", "森の家"), titles(ranking));
        assertTrue(menu(ranking, R.id.action_import));
        // Importing with no row checked only shows the not-selected note.
        snack(ranking, ranking.getString(R.string.not_selected));

        rows(ranking).get(0).findViewById(R.id.cbContainer).performClick();
        rows(ranking).get(2).findViewById(R.id.cbContainer).performClick();
        assertTrue(menu(ranking, R.id.action_import));
        // Checking the first and third rows gives an import count of 2.
        snack(ranking, ranking.getString(R.string.import_count, 2));
        AppHost.waitFor(() -> novel("n1000aa") != null && novel("n3000cc") != null);
        // An imported novel is stored with delete flag 0; the exclusion below stores 2, and trial
        // reading stores 1.
        assertEquals("0", novel("n1000aa").getDelFlg());

        rows(ranking).get(1).findViewById(R.id.cbContainer).performClick();
        assertTrue(menu(ranking, R.id.action_exclude));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> novel("n2000bb") != null);
        assertEquals("2", novel("n2000bb").getDelFlg());
        // The excluded row leaves the list even while imported rows are shown.
        AppHost.waitFor(() -> titles(ranking).equals(List.of("竜の国", "森の家")));

        // Hiding the imported (and excluded) rows leaves nothing, and the note offers to show them again.
        assertTrue(ranking.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_imported).setChecked(true)));
        // The item arrives checked and the handler stores the opposite, so show-imported turns
        // off.
        assertFalse(GS.gs().isShowImported());
        AppHost.waitFor(() -> titles(ranking).isEmpty());
        snack(ranking, ranking.getString(R.string.import_all_item_is_hidden_message));
        List<TextView> show = new ArrayList<>();
        find(ranking.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action, show);
        // The action of the last snackbar turns show-imported back on, and the two imported rows
        // return.
        show.get(show.size() - 1).performClick();
        AppHost.waitFor(() -> titles(ranking).size() == 2);
        assertTrue(GS.gs().isShowImported());

        GS.gs().setImportedNovelOpenModeBookmark(com.ralvevo.naroureader.enums.NovelOpenMode.Index);
        assertTrue(ranking.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset_open_mode)));
        // Resetting turns the bookmark open mode from Index back to None.
        assertEquals(com.ralvevo.naroureader.enums.NovelOpenMode.None, GS.gs().getImportedNovelOpenModeBookmark());
        snack(ranking, ranking.getString(R.string.dialog_open_novel_reset_message));

        // A refresh drops the cached ranking and reads it from the site again.
        site.novel("n4000dd", "title=空の塔\nall_point=500", "一\n本文");
        assertTrue(menu(ranking, R.id.action_refresh));
        // n4000dd has 500 points, more than any other, so it heads the list that was read again.
        AppHost.waitFor(() -> titles(ranking).size() == 3);
        assertEquals("空の塔", titles(ranking).get(0));
    }

    @Test
    public void searchResultsComeAHundredAtATime() throws Exception {
        // 101 matching novels, coded n1000zz to n1100zz: one more than a page of 100.
        for (int i = 0; i < 101; i++) site.novel("n" + (1000 + i) + "zz", "title=竜" + i, "一\n本文");
        library().findViewById(R.id.cvFromSearch).performClick();
        Activity search = host.follow();
        search(dialog(), "竜", "");
        RecyclerView list = search.findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 101);
        // Position 100 has a different view type from position 0, so it is not a title row like
        // the first hundred.
        assertTrue(list.getAdapter().getItemViewType(100) != list.getAdapter().getItemViewType(0));
        // Showing the load-more row fetches the next page, the last one.
        AppHost.waitFor(() -> rows(search).size() == 101);
        // The next page brings in the last novel, and the count stays 101 as the 101 rows below
        // are all title rows.
        assertEquals(101, list.getAdapter().getItemCount());
    }

    /** Opens the search, fills in the words (and excluded words) of its condition dialog and searches. */
    static void search(Dialog d, String words, String notWords) throws InterruptedException {
        ((EditText) d.findViewById(R.id.etWords)).setText(words);
        ((EditText) d.findViewById(R.id.etNotWords)).setText(notWords);
        // press also sleeps past the navigation guard and runs the main queue before returning.
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void siteSearchWithHistoryThenImportFromTheInfoDialog() throws Exception {
        novels();
        library().findViewById(R.id.cvFromSearch).performClick();
        Activity search = host.follow();
        assertTrue(search instanceof SearchNovelActivity);
        // 異世界 matches n1000aa and n3000cc, and excluding 森 drops n3000cc, whose title contains it,
        // leaving one row.
        search(dialog(), "異世界", "森");
        AppHost.waitFor(() -> titles(search).size() == 1);
        assertEquals("竜の国", titles(search).get(0));

        // The condition dialog again, another search, then the first one picked back from the history.
        assertTrue(menu(search, R.id.action_search));
        Dialog conditions = dialog();
        // A word found in no title gives the no-result text in the empty view.
        search(conditions, "本文にない語", "");
        AppHost.waitFor(() -> ((TextView) search.findViewById(android.R.id.empty)).getText().toString().equals(search.getString(R.string.search_no_result)));
        assertTrue(menu(search, R.id.action_search));
        conditions = dialog();
        ((Toolbar) conditions.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_history, 0);
        Dialog history = dialog();
        RecyclerView entries = history.findViewById(android.R.id.list);
        rows(history.getWindow().getDecorView());
        // Two history entries, newest first: the failed search at position 0 and the first search
        // at position 1.
        assertEquals(2, entries.getChildCount());
        assertEquals("本文にない語", ((TextView) entries.getChildAt(0).findViewById(R.id.words)).getText().toString());
        // Picking an entry closes the history and fills both word fields of the condition dialog
        // with that search.
        entries.getChildAt(1).performClick();
        AppHost.waitFor(() -> !history.isShowing());
        assertEquals("異世界", ((EditText) conditions.findViewById(R.id.etWords)).getText().toString());
        assertEquals("森", ((EditText) conditions.findViewById(R.id.etNotWords)).getText().toString());
        press(conditions, DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> titles(search).size() == 1);

        rows(search).get(0).performClick();
        // The neutral button of the info dialog imports the novel, stored with delete flag 0.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        AppHost.waitFor(() -> novel("n1000aa") != null);
        assertEquals("0", novel("n1000aa").getDelFlg());

        // An over-18 search, picked back from the history once age verification is off, shows the general site.
        site.novel("n5000ee", "site=novel18\ntitle=夜の城", "一\n本文");
        // With age verification on, site position 1 searches the over-18 site, where 夜の城 is found.
        ageVerification(true);
        assertTrue(menu(search, R.id.action_search));
        conditions = dialog();
        ((Spinner) conditions.findViewById(R.id.spSite)).setSelection(1);
        search(conditions, "夜", "");
        AppHost.waitFor(() -> titles(search).equals(List.of("夜の城")));
        assertTrue(menu(search, R.id.action_search));
        conditions = dialog();
        ((Spinner) conditions.findViewById(R.id.spSite)).setSelection(0);
        search(conditions, "竜", "");
        AppHost.waitFor(() -> titles(search).equals(List.of("竜の国")));
        // Verification is turned off before the history is opened. The over-18 entry, second in
        // the list, brings back its words, but the spinner falls back to the general site.
        ageVerification(false);
        assertTrue(menu(search, R.id.action_search));
        conditions = dialog();
        ((Toolbar) conditions.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_history, 0);
        Dialog over18 = dialog();
        rows(over18.getWindow().getDecorView());
        ((RecyclerView) over18.findViewById(android.R.id.list)).getChildAt(1).performClick();
        AppHost.waitFor(() -> !over18.isShowing());
        assertEquals("夜", ((EditText) conditions.findViewById(R.id.etWords)).getText().toString());
        assertEquals(search.getString(R.string.site_yomou), ((Spinner) conditions.findViewById(R.id.spSite)).getSelectedItem());
    }

    /**
     * Writes the over-18 preference with commit, so it is stored before the next dialog reads it.
     */
    static void ageVerification(boolean over18) {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_age_verification_over18), over18).commit();
    }

    @Test
    public void writerNameInTheInfoDialogListsTheWritersWorks() throws Exception {
        novels();
        library().findViewById(R.id.cvFromSearch).performClick();
        Activity search = host.follow();
        search(dialog(), "竜", "");
        AppHost.waitFor(() -> titles(search).size() == 1);
        rows(search).get(0).performClick();
        Dialog info = dialog();
        // The sleep lets the click on the writer's name pass the navigation guard.
        Thread.sleep(600);
        info.findViewById(R.id.writer).performClick();
        Activity works = host.follow();
        assertTrue(works instanceof InstantSearchNovelActivity);
        AppHost.waitFor(() -> titles(works).size() == 2);
        // Only the two novels with user id 77 appear, and 森の家 comes first.
        assertEquals(List.of("森の家", "竜の国"), titles(works));
    }

    /** With nothing stored, the site's ranking top page; once an import has read an index page, the novels that it recommends. */
    @Test
    public void suggestedNovelsFromTheDrawer() throws Exception {
        novels();
        Activity library = library();
        drawer(library, R.string.navi_suggest_novel);
        Activity ranked = host.follow();
        assertTrue(ranked instanceof SuggestNovelActivity);
        AppHost.waitFor(() -> titles(ranked).size() == 3);
        assertTrue(titles(ranked).containsAll(List.of("竜の国", "海の町", "森の家")));
        assertTrue(menu(ranked, R.id.action_import));
        snack(ranked, ranked.getString(R.string.not_selected));
        // The row is found by its title, because only membership, not order, is asserted above.
        rows(ranked).get(titles(ranked).indexOf("竜の国")).findViewById(R.id.cbContainer).performClick();
        assertTrue(menu(ranked, R.id.action_import));
        // Waits until the import is stored and the suggest repository returns entries before the
        // drawer is opened again.
        AppHost.waitFor(() -> novel("n1000aa") != null && !RepositoryModule.provideSuggest().get(100).isEmpty());

        host.back();
        Thread.sleep(600);
        drawer(library, R.string.navi_suggest_novel);
        Activity suggest = host.follow();
        AppHost.waitFor(() -> titles(suggest).size() == 1);
        // Once suggestions are stored, the screen lists them instead of the ranking; n3000cc is
        // the only one here.
        assertEquals(List.of("森の家"), titles(suggest));
    }

    @Test
    public void watchListShowsNewWorksOfFavouriteWritersAndSorts() throws Exception {
        novels();
        // Marks user 77 as a favourite writer, then records two new posts by that user, with
        // n3000cc posted later.
        FavoriteWriter fav = new FavoriteWriter();
        fav.userID = "77";
        fav.writer = "山田";
        fav.div = "0";
        RepositoryModule.provideFavoriteWriter().put(fav);
        RepositoryModule.provideWatchList().newPost(List.of(
                NewPost.newBuilder().setNCode("n1000aa").setUserID("77").setSite("0").setFirstUpAt("2026-01-01 10:00:00").build(),
                NewPost.newBuilder().setNCode("n3000cc").setUserID("77").setSite("0").setFirstUpAt("2026-02-01 10:00:00").build()));
        // Caching reads the posts' details; after it, both posts count as unconfirmed.
        RepositoryModule.provideWatchList().cache(() -> new HttpGet(true));
        assertEquals(2, RepositoryModule.provideWatchList().unconfirmedCount());

        drawer(library(), R.string.navi_watch_list);
        Activity watch = host.follow();
        assertTrue(watch instanceof SuggestNovelActivity);
        AppHost.waitFor(() -> titles(watch).size() == 2);
        // The default order puts the later post first.
        assertEquals(List.of("森の家", "竜の国"), titles(watch));
        // Showing the watch list marks its entries confirmed, so the count drops to 0.
        AppHost.waitFor(() -> RepositoryModule.provideWatchList().unconfirmedCount() == 0);

        assertTrue(menu(watch, R.id.action_sort));
        AlertDialog sort = dialog();
        // Sort choice 1 puts 竜の国 first and is stored as the current watch sort order.
        sort.getListView().performItemClick(null, 1, 1);
        AppHost.waitFor(() -> titles(watch).get(0).equals("竜の国"));
        assertEquals(1, GS.gs().getCurrentWatchSortOrder());
    }

    /** Opens an item of the drawer's "discover" group (expanding the group first if needed). */
    static void drawer(Activity library, int item) throws InterruptedException {
        RecyclerView list = library.findViewById(R.id.left_drawer).findViewById(android.R.id.list);
        // When the item is inside a collapsed group, clicking the group's label expands it and the
        // item is tried again; both clicks must then succeed.
        if (!click(list, library.getString(item))) {
            assertTrue(click(list, library.getString(R.string.navi_suggest)));
            assertTrue(click(list, library.getString(item)));
        }
    }

    /**
     * Lays the list out large enough to bind every row and clicks the first child whose text1
     * equals the label. It then runs the main queue and returns false when no row matches.
     */
    static boolean click(RecyclerView list, String label) throws InterruptedException {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(android.R.id.text1);
            if (text != null && label.equals(text.getText().toString())) {
                list.getChildAt(i).performClick();
                AppHost.waitFor(() -> true);
                return true;
            }
        }
        return false;
    }

    @Test
    public void importFromAPageListsTheNovelsItLinks() throws Exception {
        novels();
        library();
        // The writer's page address goes straight to the import screen, which lists that user's
        // two novels.
        Activity page = host.start(UpdateNovelActivity.provideIntent("https://mypage.syosetu.com/77/"));
        AppHost.waitFor(() -> titles(page).size() == 2);
        assertTrue(titles(page).containsAll(List.of("竜の国", "森の家")));
        // Row 0 is checked, so the count note shows 1.
        rows(page).get(0).findViewById(R.id.cbContainer).performClick();
        assertTrue(menu(page, R.id.action_import));
        snack(page, page.getString(R.string.import_count, 1));

        // The app's own share link names the novels itself.
        Activity shared = host.start(UpdateNovelActivity.provideIntent(page.getString(R.string.url_narou_share) + "?n=n2000bb-n3000cc"));
        // The share link's two codes are read from the address itself.
        AppHost.waitFor(() -> titles(shared).size() == 2);
        assertTrue(titles(shared).containsAll(List.of("海の町", "森の家")));
    }

    @Test
    public void inAppBrowserImportsBookmarksAndOpensOutside() throws Exception {
        novels();
        library().findViewById(R.id.cvFromWeb).performClick();
        Activity browser = host.follow();
        assertTrue(browser instanceof ImportViewerActivity);
        // The first WebView in the window's tree.
        android.webkit.WebView web = findWeb(browser.getWindow().getDecorView());
        // Robolectric renders no page: the page's own callbacks report it.
        String url = "https://mypage.syosetu.com/77/";
        web.loadUrl(url);
        org.robolectric.Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        org.robolectric.Shadows.shadowOf(web).getWebChromeClient().onReceivedTitle(web, "山田 のマイページ");
        androidx.appcompat.app.ActionBar bar = ((androidx.appcompat.app.AppCompatActivity) browser).getSupportActionBar();
        // The subtitle shows the page's host, set after the page-started callback.
        AppHost.waitFor(() -> "mypage.syosetu.com".equals(String.valueOf(bar.getSubtitle())));
        assertEquals("山田 のマイページ", bar.getTitle().toString());

        assertTrue(menu(browser, R.id.action_add_bookmark));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the add-bookmark dialog stores the current address in the bookmark table.
        AppHost.waitFor(() -> bookmarks().contains(url));

        assertTrue(menu(browser, R.id.action_external_browser));
        // The external browser receives the current address as the intent's data.
        android.content.Intent outside = org.robolectric.Shadows.shadowOf(browser).getNextStartedActivity();
        assertEquals(url, outside.getDataString());

        assertTrue(menu(browser, R.id.action_request_pc_site));
        // Requesting the PC site replaces the user agent with one that contains X11; Linux.
        assertTrue(web.getSettings().getUserAgentString().contains("X11; Linux"));
        int reloads = org.robolectric.Shadows.shadowOf(web).getReloadInvocations();
        assertTrue(menu(browser, R.id.action_reload));
        // Reload calls the WebView's reload once.
        assertEquals(reloads + 1, org.robolectric.Shadows.shadowOf(web).getReloadInvocations());
        // Find in page opens its search bar.
        assertTrue(menu(browser, R.id.action_search));
        AppHost.waitFor(() -> browser.getWindow().getDecorView().findViewById(R.id.searchText) != null);

        // Waits past the navigation guard so that the import can start the import screen for the
        // page.
        Thread.sleep(600);
        assertTrue(menu(browser, R.id.action_import));
        Activity page = host.follow();
        assertTrue(page instanceof UpdateNovelActivity);
        AppHost.waitFor(() -> titles(page).size() == 2);
    }

    /**
     * Depth-first search that returns the first WebView found, or null when there is none.
     */
    static android.webkit.WebView findWeb(View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.webkit.WebView w = findWeb(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /**
     * Reads the stored bookmark addresses directly from the database; try-with-resources closes
     * the cursor.
     */
    static List<String> bookmarks() {
        List<String> urls = new ArrayList<>();
        try (android.database.Cursor c = com.ralvevo.naroureader.content.DbOpenHelper.getInstance().getReadableDatabase()
                .rawQuery("select url from bookmark_table", null)) {
            while (c.moveToNext()) urls.add(c.getString(0));
        }
        return urls;
    }

    @Test
    public void trialReadingOfARankedNovelThenImport() throws Exception {
        novels();
        library().findViewById(R.id.cvFromRanking).performClick();
        Activity ranking = host.follow();
        AppHost.waitFor(() -> titles(ranking).size() == 3);
        // Tapping the second row opens its info dialog, and the positive button starts trial
        // reading on the index page.
        rows(ranking).get(1).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Activity index = host.follow();
        assertEquals("IndexPageActivity", index.getClass().getSimpleName());
        AppHost.waitFor(() -> novel("n2000bb") != null);
        // Trial reading stores the novel with delete flag 1.
        assertEquals("1", novel("n2000bb").getDelFlg());

        // Import from the info dialog now stores it for good.
        rows(ranking).get(1).performClick();
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        // Importing the same novel afterwards changes its flag to 0.
        AppHost.waitFor(() -> "0".equals(novel("n2000bb").getDelFlg()));
    }
}
