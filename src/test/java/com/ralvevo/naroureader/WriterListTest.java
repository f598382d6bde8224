/*
 * Drives the library's writer list in a Robolectric-hosted app. It seeds three novels by two
 * writers and opens the writer tab. It then checks three things: tapping a writer opens a
 * temporary list of that writer's novels, marking a writer as a favourite with a note stores the
 * note and shows the writer on the favourite tab, and deleting a writer removes their novels. The
 * steps share one activity and one fragment reference and must run in order, because the favourite
 * added midway is what the later popup and delete checks depend on.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import android.widget.ListView;

import com.ralvevo.naroureader.activities.InstantSearchNovelActivity;
import com.ralvevo.naroureader.activities.TempNovelListActivity;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.enums.ListType;
import com.ralvevo.naroureader.fragments.FavoriteWriterListFragment;
import com.ralvevo.naroureader.fragments.NovelListFragment;
import com.ralvevo.naroureader.fragments.WriterListFragment;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WriterListTest {
    private final AppHost host;

    /**
     * JUnit builds a new instance for each test method, so each test gets a host of its own from
     * Library.host().
     */
    public WriterListTest() throws Exception {
        host = Library.host();
    }

    /**
     * Opens the overflow popup of the row whose writer text matches and returns the popup's item
     * list, so callers can look up an action by its id.
     */
    private static ListView popup(WriterListFragment writers, String writer) throws InterruptedException {
        return Library.popup(Library.row(writers, R.id.writer, writer).findViewById(R.id.overflowContainer));
    }

    /**
     * Reopens that writer's popup on each call and picks the item with the given id.
     */
    private static void writerAction(WriterListFragment writers, String writer, int id) throws InterruptedException {
        Library.pick(popup(writers, writer), id);
    }

    @Test
    public void writersOpenTheirNovelsAndBecomeFavouritesExcludedOrDeleted() throws Exception {
        // Writer A gets two novels under user id "100" and writer B one under "200", so the writer
        // list should show two rows.
        Library.novel("n1000aa", "Aの一", "作者A", "100", "1", 3, 0, "2026-01-03 10:00:00");
        Library.novel("n2000aa", "Aの二", "作者A", "100", "1", 3, 0, "2026-01-02 10:00:00");
        Library.novel("n3000aa", "Bの一", "作者B", "200", "1", 3, 0, "2026-01-01 10:00:00");
        // Makes the library open on the writer list.
        GS.gs().setLastNaviSelection(ListType.Writer);
        Activity library = Library.open(host);
        // A one-element array lets the wait lambda store the fragment it finds, since a lambda can
        // only capture effectively final locals.
        WriterListFragment[] w = new WriterListFragment[1];
        // Waits until the fragment exists, has its view, and lists both writers.
        AppHost.waitFor(() -> (w[0] = Library.find(library, WriterListFragment.class)) != null && w[0].getView() != null
                && Library.texts(w[0], R.id.writer).size() == 2);
        WriterListFragment writers = w[0];

        Library.row(writers, R.id.writer, "作者A").performClick();
        // Library.started reads the intent the library launched; the host then starts that
        // activity itself.
        Intent novels = Library.started(library);
        assertEquals(TempNovelListActivity.class.getName(), novels.getComponent().getClassName());
        Activity temp = host.start(novels);
        NovelListFragment[] l = new NovelListFragment[1];
        AppHost.waitFor(() -> (l[0] = Library.find(temp, NovelListFragment.class)) != null && l[0].getView() != null
                && Library.texts(l[0], R.id.title).size() == 2);
        // Only writer A's two novels are listed; B's novel is absent.
        assertEquals(Arrays.asList("Aの一", "Aの二"), Library.texts(l[0], R.id.title));

        // Favourite with a note: the favourite tab lists the writer, and its tap searches the site for their works.
        writerAction(writers, "作者B", R.id.action_set_favorite);
        // The note typed into the edit dialog and confirmed is stored with the favourite under B's
        // user id "200".
        Dialog note = Library.dialog(writers, EditDialogFragment.class);
        Library.view(note, EditText.class).setText("好き");
        Library.button(note, DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> RepositoryModule.provideFavoriteWriter().getUsers().containsKey("200"));
        assertEquals("好き", RepositoryModule.provideFavoriteWriter().getUsers().get("200").note);
        ((androidx.viewpager2.widget.ViewPager2) library.findViewById(R.id.pager)).setCurrentItem(1, false);
        FavoriteWriterListFragment[] f = new FavoriteWriterListFragment[1];
        AppHost.waitFor(() -> (f[0] = Library.find(library, FavoriteWriterListFragment.class)) != null && f[0].getView() != null
                && Library.texts(f[0], R.id.title).equals(Arrays.asList("作者B")));
        Library.pause();
        Library.row(f[0], R.id.title, "作者B").performClick();
        assertEquals(InstantSearchNovelActivity.class.getName(), Library.started(library).getComponent().getClassName());

        ((androidx.viewpager2.widget.ViewPager2) library.findViewById(R.id.pager)).setCurrentItem(0, false);
        // Back on the writer tab, B's row shows its favourite mark once the list has refreshed.
        AppHost.waitFor(() -> Library.row(writers, R.id.writer, "作者B").findViewById(R.id.favorite).getVisibility() == android.view.View.VISIBLE);
        // A writer who is a favourite already is not offered as one again.
        assertEquals(-1, Library.position(popup(writers, "作者B"), R.id.action_set_favorite));

        writerAction(writers, "作者A", R.id.action_delete);
        Library.button(Library.dialog(writers, CommonDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
        // After the delete is confirmed, only B is left; n1000aa is gone from the repository while
        // B's n3000aa stays.
        AppHost.waitFor(() -> Library.texts(writers, R.id.writer).equals(Arrays.asList("作者B")));
        assertNull(RepositoryModule.provideNovel().get("n1000aa"));
        assertTrue(RepositoryModule.provideNovel().get("n3000aa") != null);
    }
}
