/*
 * Walks the bookmark editor through its main operations on one list. A folder is added; an empty
 * name keeps the dialog open. A bookmark's name and address are edited. The bookmark is cut into
 * the folder and pasted there, back returns to the root, and the folder is deleted after
 * confirmation.
 */
package com.ralvevo.naroureader;

import static com.ralvevo.naroureader.Organise.*;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.activities.BookmarkListActivity;
import com.ralvevo.naroureader.dialogs.BookmarkEditDialog;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.fragments.BookmarkListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    @Test
    public void bookmarksAreEditedFiledInAFolderAndDeleted() throws Exception {
        AppHost host = new AppHost();
        Activity library = open(host);
        bookmark(0, "Ranking", "https://yomou.syosetu.com/rank/top/");
        Activity bookmarks = drawer(host, library, R.string.navi_other, library.getString(R.string.navi_edit_bookmark));
        assertTrue(bookmarks instanceof BookmarkListActivity);
        RecyclerView list = fragment(bookmarks, BookmarkListFragment.class).requireView().findViewById(android.R.id.list);
        shows(list, R.id.text, "Ranking");

        menu(bookmarks, R.id.action_add_folder);
        Dialog name = dialog(bookmarks, EditDialogFragment.class);
        // An empty name is refused, so the name dialog must still be showing afterwards.
        enter(name, "");
        assertTrue(name.isShowing());
        enter(name, "Shelf");
        shows(list, R.id.text, "Ranking", "Shelf");

        row(list, R.id.text, "Ranking").performClick();
        Dialog edit = dialog(bookmarks, BookmarkEditDialog.class);
        ((EditText) edit.findViewById(R.id.editTextName)).setText("Weekly ranking");
        ((EditText) edit.findViewById(R.id.editTextUrl)).setText("https://yomou.syosetu.com/rank/list/type/weekly_total/");
        ok(edit);
        // Subtexts are matched in row order: the edited bookmark shows its new address, and the
        // folder's row has an empty subtext.
        shows(list, R.id.subtext, "https://yomou.syosetu.com/rank/list/type/weekly_total/", "");
        shows(list, R.id.text, "Weekly ranking", "Shelf");

        row(list, R.id.text, "Weekly ranking").performLongClick();
        actionMode(bookmarks, R.id.action_cut);
        // While a cut is pending, tapping the folder opens it; it starts empty, so no rows show
        // until the paste.
        row(list, R.id.text, "Shelf").performClick();
        shows(list, R.id.text);
        menu(bookmarks, R.id.action_paste);
        shows(list, R.id.text, "Weekly ranking");
        // Back leaves the folder for the root, where only the folder remains because the bookmark
        // moved into it.
        host.back();
        shows(list, R.id.text, "Shelf");

        row(list, R.id.text, "Shelf").performLongClick();
        actionMode(bookmarks, R.id.action_delete);
        ok(dialog(bookmarks, CommonDialogFragment.class));
        // After the confirmed delete, the root list is empty.
        shows(list, R.id.text);
    }
}
