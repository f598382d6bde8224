/*
 * Robolectric tests of the library screen, the NovelListFragment inside the activity that
 * Library.open returns. Each test seeds novels, tags or filters first, then opens the library and
 * waits for an exact row count. It then drives taps, menu items, dialogs and back presses. Results
 * are checked in two ways: the shown titles, or the intent started next, whose extras
 * VMState.fromBundle turns back into the screen state. The host is made once per test instance,
 * while library and list are set anew on each open.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.ralvevo.naroureader.activities.ImportViewerActivity;
import com.ralvevo.naroureader.activities.IndexPageActivity;
import com.ralvevo.naroureader.activities.RankingActivity;
import com.ralvevo.naroureader.activities.SearchNovelActivity;
import com.ralvevo.naroureader.activities.ViewerActivity;
import com.ralvevo.naroureader.fragments.NovelListFragment;
import com.ralvevo.naroureader.viewmodel.IndexPageState;
import com.ralvevo.naroureader.viewmodel.VMState;
import com.ralvevo.naroureader.viewmodel.ViewerActivityState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Made once in the constructor and reused by every open, so one test can open the library
     * twice, as the sort test does.
     */
    private final AppHost host;
    private Activity library;
    private NovelListFragment list;

    public LibraryTest() throws Exception {
        host = Library.host();
    }

    /**
     * Sets library and list, waiting first for the fragment and its view, then for exactly rows
     * titles. Data must be seeded before the call, or the count never matches and the wait fails;
     * open(0) reaches the empty library.
     */
    private void open(int rows) throws Exception {
        library = Library.open(host);
        // The assignment inside the condition leaves list holding the fragment that passed the
        // check, and later steps use that one.
        AppHost.waitFor(() -> (list = Library.find(library, NovelListFragment.class)) != null && list.getView() != null);
        AppHost.waitFor(() -> Library.texts(list, R.id.title).size() == rows);
    }

    private List<String> titles() {
        return Library.texts(list, R.id.title);
    }

    private Intent started() {
        return Library.started(library);
    }

    @Test
    public void aRowOpensTheIndexAtTheNextUnreadPageOrTheViewer() throws Exception {
        Library.novel("n1000aa", "連載", "作者A", "100", "1", 150, 120, "2026-01-01 10:00:00");
        Library.novel("n2000aa", "短編", "作者B", "200", "2", 1, 0, "2026-01-02 10:00:00");
        open(2);

        // Tapping this row must start the index, and the state decoded from the intent's extras
        // must name this novel at page 2.
        Library.row(list, R.id.title, "連載").performClick();
        Intent index = started();
        assertEquals(IndexPageActivity.class.getName(), index.getComponent().getClassName());
        IndexPageState state = (IndexPageState) VMState.fromBundle(index.getExtras());
        assertEquals("n1000aa", state.page().nCode);
        assertEquals(2, state.page().page);

        // Library.pause before each later tap makes it a separate navigation; Organise.pause notes
        // that the app refuses a start within 500 ms of the last one.
        Library.pause();
        Library.row(list, R.id.title, "短編").performClick();
        Intent viewer = started();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("n2000aa", ((ViewerActivityState) VMState.fromBundle(viewer.getExtras())).nCode);

        // With "skip the index" on, a serial opens straight in the viewer.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(library).edit()
                .putBoolean(library.getString(R.string.pref_key_general_skip_index), true).commit();
        Library.pause();
        Library.row(list, R.id.title, "連載").performClick();
        assertEquals(ViewerActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void sortReordersAndIsKept() throws Exception {
        Library.novel("n1000aa", "いろは", "乙", "100", "1", 3, 0, "2026-01-03 10:00:00");
        Library.novel("n2000aa", "あいう", "甲", "200", "1", 3, 0, "2026-01-01 10:00:00");
        Library.novel("n3000aa", "うえお", "丙", "300", "1", 3, 0, "2026-01-02 10:00:00");
        // The first order is newest update first: 01-03, 01-02, 01-01 give いろは, うえお, あいう.
        open(3);
        assertEquals(Arrays.asList("いろは", "うえお", "あいう"), titles());

        // Picks item 3 (position and id both 3) of the sort dialog; the list must reorder and the
        // dialog must close on that tap.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 3, 3);
        AppHost.waitFor(() -> titles().equals(Arrays.asList("あいう", "いろは", "うえお")));
        assertFalse(dialog.isShowing());

        // A second open must show the chosen order, so the choice outlives the first list.
        open(3);
        assertEquals(Arrays.asList("あいう", "いろは", "うえお"), titles());
    }

    @Test
    public void searchNarrowsTheListAndBackClosesIt() throws Exception {
        Library.novel("n1000aa", "魔法の森", "作者A", "100", "1", 3, 0, "2026-01-03 10:00:00");
        Library.novel("n2000aa", "森の家", "作者B", "200", "1", 3, 0, "2026-01-02 10:00:00");
        Library.novel("n3000aa", "海の町", "作者C", "300", "1", 3, 0, "2026-01-01 10:00:00");
        open(3);

        // host.follow() runs after the menu selection and before the SearchView is looked up by
        // id.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        host.follow();
        SearchView search = library.findViewById(R.id.action_search_view);
        // With submit false the text is only typed in; 森 is in two titles, which keep their
        // newest-first order.
        search.setQuery("森", false);
        AppHost.waitFor(() -> titles().equals(Arrays.asList("魔法の森", "森の家")));
        // A query that nothing matches shows the empty message, not the empty library's cards.
        search.setQuery("山", false);
        AppHost.waitFor(() -> library.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, library.findViewById(R.id.emptyHint).getVisibility());

        ((androidx.activity.ComponentActivity) library).getOnBackPressedDispatcher().onBackPressed();
        // Back must close the search rather than leave the screen: all three rows come back and
        // the search view is gone.
        AppHost.waitFor(() -> titles().size() == 3);
        assertNull(library.findViewById(R.id.action_search_view));
    }

    @Test
    public void theEmptyLibrarysCardsOpenRankingSearchAndTheSite() throws Exception {
        open(0);
        // cards and screens are paired by index, so the two arrays must keep the same length and
        // order.
        int[] cards = {R.id.cvFromRanking, R.id.cvFromSearch, R.id.cvFromWeb};
        Class<?>[] screens = {RankingActivity.class, SearchNovelActivity.class, ImportViewerActivity.class};
        for (int i = 0; i < cards.length; i++) {
            Library.pause();
            library.findViewById(cards[i]).performClick();
            assertEquals(screens[i].getName(), started().getComponent().getClassName());
        }
    }

    private androidx.appcompat.app.ActionBar bar() {
        return ((androidx.appcompat.app.AppCompatActivity) library).getSupportActionBar();
    }

    /**
     * Idles the main looper first so pending work reaches the toolbar's menu before it is read;
     * the result is null if the id is not in that menu.
     */
    private android.view.MenuItem item(int id) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return Library.find(library.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class).getMenu().findItem(id);
    }

    @Test
    public void anActiveFilterTitlesTheListAndItsEditorOpensFromTheMenu() throws Exception {
        Library.novel("n1000aa", "除外済み", "作者A", "100", "1", 5, 2, "2026-01-02 10:00:00");
        Library.novel("n2000aa", "取り込み済み", "作者B", "200", "1", 5, 5, "2026-01-01 10:00:00");
        // del_flg is written without notify before open, so the list sees it on its first load.
        // The seq from Library.filter is kept to check the editor's state later.
        android.content.ContentValues excluded = new android.content.ContentValues();
        excluded.put("del_flg", "2");
        com.ralvevo.naroureader.domain.repositories.RepositoryModule.provideNovel().updateWithoutNotify("n1000aa", excluded);
        long seq = Library.filter(R.string.filter_preset_excluded_name);
        open(1);
        assertEquals(Arrays.asList("除外済み"), titles());
        // The action bar title becomes the filter's name.
        assertEquals(library.getString(R.string.filter_preset_excluded_name), bar().getTitle().toString());
        // Sorting is the filter's own business: the menu offers the filter's editor instead.
        assertFalse(item(R.id.action_sort).isVisible());
        assertTrue(item(R.id.action_filter_edit).isVisible());

        // Passes the toolbar's own item rather than a RoboMenuItem, so the visible entry is what
        // gets selected.
        list.onOptionsItemSelected(item(R.id.action_filter_edit));
        Intent edit = started();
        assertEquals(com.ralvevo.naroureader.activities.FilterEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor's state must carry the same seq that Library.filter returned.
        assertEquals(seq, ((com.ralvevo.naroureader.viewmodel.FilterListState) VMState.fromBundle(edit.getExtras())).filter.getSeq());
    }

    @Test
    public void aTagScopesTheListUntilBack() throws Exception {
        Library.novel("n1000aa", "タグ付き", "作者A", "100", "1", 3, 0, "2026-01-02 10:00:00");
        Library.novel("n2000aa", "タグなし", "作者B", "200", "1", 3, 0, "2026-01-01 10:00:00");
        // The tag is at parent 0 and is not a folder. put returns a content Uri, and its last id
        // is the tag's seq.
        com.ralvevo.naroureader.domain.entities.TagMaster tag = new com.ralvevo.naroureader.domain.entities.TagMaster(0, false);
        tag.name = "推し";
        long seq = android.content.ContentUris.parseId(com.ralvevo.naroureader.domain.repositories.RepositoryModule.provideTagMst().put(tag));
        com.ralvevo.naroureader.domain.repositories.RepositoryModule.provideTag().put("n1000aa", seq);
        // The tag is made current before open, so the list starts scoped to it: one row, with the
        // tag's name as the title.
        com.ralvevo.naroureader.settings.DBS.currentTag(seq);
        open(1);
        assertEquals(Arrays.asList("タグ付き"), titles());
        assertEquals("推し", bar().getTitle().toString());

        ((androidx.activity.ComponentActivity) library).getOnBackPressedDispatcher().onBackPressed();
        // Back must drop the tag scope, not finish the activity: both rows return, the plain list
        // title comes back and isFinishing stays false.
        AppHost.waitFor(() -> titles().size() == 2);
        assertEquals(library.getString(R.string.novel_list), bar().getTitle().toString());
        assertFalse(library.isFinishing());
    }

    @Test
    public void updateFromTheMenuQueuesTheWholeCheck() throws Exception {
        Library.novel("n1000aa", "一の話", "作者A", "100", "1", 1, 1, "2020-01-01 10:00:00");
        open(1);
        // The queue is checked empty first, so the wait below proves that the menu tap did the
        // queuing.
        assertFalse(LibraryUpdateTest.updateQueued());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
        AppHost.waitFor(LibraryUpdateTest::updateQueued);
    }
}
