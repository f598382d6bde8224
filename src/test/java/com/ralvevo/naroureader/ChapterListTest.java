/*
 * Tests the chapter list of an archived novel. Three episodes are cached, the first read and the
 * others new, and the list is opened from the library. The test filters to unread episodes and
 * checks that a tap cancels a long-press selection. It then marks only episode 3 read through the
 * action mode, opens the info page link from the floating button, and taps an episode to open the
 * viewer. Each step narrows the list that the next step sees, so the row positions used depend on
 * this order.
 */
package com.ralvevo.naroureader;

import static com.ralvevo.naroureader.IndexPageTest.layout;
import static com.ralvevo.naroureader.IndexPageTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.activities.ChapterListActivity;
import com.ralvevo.naroureader.activities.ImportViewerActivity;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.domain.repositories.EpisodeRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ChapterListTest {
    private static final String NCODE = "n5678cd";

    /**
     * Reads a private field by reflection from the class that declares it; here it reaches the
     * fragment's action mode and the toolbar mode that it holds.
     */
    private static Object field(Object owner, Class<?> declaring, String name) throws Exception {
        Field f = declaring.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Lays the list out first so that a view holder exists for the position; a position with no
     * bound holder gives null, and reading itemView then throws NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void archivedChapterListFiltersMarksReadAndOpensLinks() throws Exception {
        IndexPageTest.reset();
        AppHost host = new AppHost();
        IndexPageTest.putNovel(NCODE, 3, 2, true);
        EpisodeRepository episodes = RepositoryModule.provideEpisode();
        // All three inserts share one cache transaction, which is committed before the list is
        // opened.
        episodes.beginCacheTransaction();
        for (int n = 1; n <= 3; n++) {
            NovelBean episode = new NovelBean(NCODE, n);
            episode.setSubtitle("Episode " + n);
            // Episode 1 is read and episodes 2 and 3 are new, so the unread filter later leaves
            // two rows.
            episode.setStatusFlg(n == 1 ? NovelBean.STATUS_FLG_READ : NovelBean.STATUS_FLG_NEW);
            episode.setRegistDate("2024/01/0" + n);
            episodes.insertCache(episode);
        }
        episodes.commitCacheTransaction();

        Activity chapters = IndexPageTest.openFromLibrary(host);
        assertTrue(chapters instanceof ChapterListActivity);
        RecyclerView list = chapters.findViewById(android.R.id.list);
        // The adapter fills in the background, so the test waits until all three rows are there.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Title " + NCODE, ((TextView) chapters.findViewById(R.id.title)).getText().toString());

        // Read-state filter: unread only.
        shadowOf(chapters).clickMenuItem(R.id.action_edit_read_state_filter);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        // The count of 2 that follows shows that list item 1 is the unread-only choice.
        filter.getListView().performItemClick(null, 1, 1);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // With episode 1 hidden, position 0 holds episode 2 and position 1 holds episode 3.
        assertEquals("3", ((TextView) row(list, 1).findViewById(R.id.number)).getText().toString());

        // A long press on the wrong row, undone by a tap; then episode 3 alone is marked read.
        row(list, 0).performLongClick();
        row(list, 0).performClick();
        Fragment fragment = ((FragmentActivity) chapters).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        Object actionMode = field(fragment, fragment.getClass(), "mActionMode");
        // The tap on the selected row must leave the action mode not started, so the next long
        // press starts a fresh selection holding episode 3 alone.
        assertFalse(((ReaderActionMode) actionMode).isStarted());
        row(list, 1).performLongClick();
        ActionMode mode = (ActionMode) field(actionMode, ReaderActionMode.class, "mode");
        mode.getMenu().performIdentifierAction(R.id.action_read, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog scope = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the scope dialog applies only to the selection. Afterwards episode 3 is read,
        // episode 2 stays new, and the unread list drops to one row.
        scope.getListView().performItemClick(null, 0, 0);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(NovelBean.STATUS_FLG_READ, episodes.get(NCODE, 3).getStatusFlg());
        assertEquals(NovelBean.STATUS_FLG_NEW, episodes.get(NCODE, 2).getStatusFlg());

        // The floating button's info page link opens the internal browser.
        chapters.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog links = ShadowDialog.getLatestDialog();
        RecyclerView items = links.findViewById(R.id.recyclerView);
        layout(items);
        // The link list is laid out so that its first child exists; the intent checked is the one
        // that this child's click started.
        Intent info = started(chapters, items.getChildAt(0)::performClick);
        assertEquals(ImportViewerActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("https://ncode.syosetu.com/novelview/infotop/ncode/" + NCODE + "/", info.getStringExtra("KEY_URL"));

        // An episode tap opens the viewer on the archive.
        assertEquals(2, IndexPageTest.viewerNumber(started(chapters, row(list, 0)::performClick)));
    }
}
