/*
 * Drives the tag editor that is reached from the library drawer. The first test adds a tag and a
 * folder, renames and favourites the tag, and cuts it into the folder. It then opens the tag, adds
 * both novels from the search page, removes one from the tagged page, and finally deletes the tag.
 * The second test runs on a tablet-size configuration and checks that the search pane beside the
 * list offers only the novels lacking the tag picked last.
 */
package com.ralvevo.naroureader;

import static com.ralvevo.naroureader.Organise.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ralvevo.naroureader.activities.TagListActivity;
import com.ralvevo.naroureader.activities.TagNovelsActivity;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.fragments.TagListFragment;
import com.ralvevo.naroureader.fragments.TagNovelsFragment;
import com.ralvevo.naroureader.fragments.TagSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {
    @Test
    public void tagsAreMadeNestedAndGivenToNovels() throws Exception {
        IndexPageTest.reset();
        AppHost host = new AppHost();
        Activity library = DrawerTest.library(host);
        novel("n0001aa", "Alpha", 0, "");
        novel("n0002aa", "Beta", 0, "");
        Activity tags = drawer(host, library, R.string.navi_other, library.getString(R.string.navi_tag_edit));
        assertTrue(tags instanceof TagListActivity);
        RecyclerView list = fragment(tags, TagListFragment.class).requireView().findViewById(android.R.id.list);

        menu(tags, R.id.action_add);
        Dialog edit = dialog(tags, EditDialogFragment.class);
        // An empty name is refused and the edit dialog stays open, so the corrected name entered
        // next goes into that same dialog.
        enter(edit, "");
        assertTrue(edit.isShowing());
        // The misspelt name is kept on purpose, so that the edit action below has something to
        // rename.
        enter(edit, "Fantsy");
        menu(tags, R.id.action_add_folder);
        enter(dialog(tags, EditDialogFragment.class), "Shelf");
        shows(list, R.id.text, "Fantsy", "Shelf");

        // A long press selects the row, and the action items that follow (edit, favourite, cut,
        // delete) act on that selected row.
        row(list, R.id.text, "Fantsy").performLongClick();
        menu(tags, R.id.action_edit);
        enter(dialog(tags, EditDialogFragment.class), "Fantasy");
        shows(list, R.id.text, "Fantasy", "Shelf");

        row(list, R.id.text, "Fantasy").performLongClick();
        menu(tags, R.id.action_set_favorite);
        assertEquals(View.VISIBLE, row(list, R.id.text, "Fantasy").findViewById(R.id.iconFavorite).getVisibility());

        row(list, R.id.text, "Fantasy").performLongClick();
        menu(tags, R.id.action_cut);
        // Right after the cut, paste is not shown. Clicking Shelf then shows the folder's empty
        // contents, and paste puts Fantasy inside it.
        assertFalse(shown(tags, R.id.action_paste));
        row(list, R.id.text, "Shelf").performClick();
        shows(list, R.id.text);
        menu(tags, R.id.action_paste);
        shows(list, R.id.text, "Fantasy");

        pause();
        // A plain click on the tag, now inside Shelf, opens its novels screen, which is taken with
        // host.follow().
        row(list, R.id.text, "Fantasy").performClick();
        Activity novels = host.follow();
        assertTrue(novels instanceof TagNovelsActivity);
        ((ViewPager2) novels.findViewById(R.id.pager)).setCurrentItem(1, false);
        RecyclerView search = fragment(novels, TagSearchFragment.class).requireView().findViewById(android.R.id.list);
        shows(search, R.id.text, "Alpha", "Beta");
        row(search, R.id.text, "Alpha").performClick();
        row(search, R.id.text, "Beta").performClick();
        menu(novels, R.id.action_add_novel);
        // With both novels added, the search page has nothing left to offer.
        shows(search, R.id.text);
        ((ViewPager2) novels.findViewById(R.id.pager)).setCurrentItem(0, false);
        // Page 0 lists the novels that carry the tag.
        RecyclerView tagged = fragment(novels, TagNovelsFragment.class).requireView().findViewById(android.R.id.list);
        shows(tagged, R.id.text, "Alpha", "Beta");
        // Clicking Beta selects it for the delete action, which removes it from the tag and leaves
        // Alpha.
        row(tagged, R.id.text, "Beta").performClick();
        menu(novels, R.id.action_delete);
        shows(tagged, R.id.text, "Alpha");

        row(list, R.id.text, "Fantasy").performLongClick();
        // Deleting asks for confirmation in a CommonDialogFragment; after OK, the folder's view is
        // empty again.
        menu(tags, R.id.action_delete);
        ok(dialog(tags, CommonDialogFragment.class));
        shows(list, R.id.text);
    }

    /** On a tablet the search pane beside the tag list offers the novels without the tag picked last. */
    @Test
    @Config(qualifiers = "sw768dp-w1024dp-h768dp")
    public void onATabletTheSearchPaneFollowsTheSelectedTag() throws Exception {
        IndexPageTest.reset();
        AppHost host = new AppHost();
        Activity library = DrawerTest.library(host);
        // Each tag goes to a different novel (Fantasy to Alpha, Horror to Beta), so picking one
        // tag must leave only the other novel in the search pane.
        tag(0, false, "Fantasy", novel("n0001aa", "Alpha", 0, ""));
        tag(0, false, "Horror", novel("n0002aa", "Beta", 0, ""));
        Activity tags = drawer(host, library, R.string.navi_other, library.getString(R.string.navi_tag_edit));
        RecyclerView list = fragment(tags, TagListFragment.class).requireView().findViewById(android.R.id.list);
        RecyclerView search = fragment(tags, TagSearchFragment.class).requireView().findViewById(android.R.id.list);
        row(list, R.id.text, "Fantasy").performClick();
        shows(search, R.id.text, "Beta");
        row(list, R.id.text, "Horror").performClick();
        shows(search, R.id.text, "Alpha");
    }
}
