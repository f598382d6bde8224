/*
 * Gives a novel the tag "Fantasy" while "Horror" exists unassigned. The test then opens the
 * context menu from the novel's overflow in the library, picks the set-tag entry, and in the tag
 * dialog unticks Fantasy and ticks Horror. After OK, the novel's stored tags, read back through
 * the tag repository, must be Horror alone.
 */
package com.ralvevo.naroureader;

import static com.ralvevo.naroureader.Organise.*;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.dialogs.ContextMenuDialogFragment;
import com.ralvevo.naroureader.dialogs.SelectTagDialogFragment;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagSelectTest {
    @Test
    public void theTagDialogFromTheLibraryReplacesANovelsTags() throws Exception {
        AppHost host = new AppHost();
        Activity library = open(host);
        long alpha = novel("n0001aa", "Alpha", 0, "");
        tag(0, false, "Fantasy", alpha);
        long horror = tag(0, false, "Horror");
        RecyclerView novels = library.findViewById(android.R.id.list);
        // The library list fills in after the novel is stored, so the overflow is pressed only
        // once the Alpha row exists.
        AppHost.waitFor(() -> find(novels, R.id.title, "Alpha") != null);
        row(novels, R.id.title, "Alpha").findViewById(R.id.overflowContainer).performClick();
        ListView entries = find(dialog(library, ContextMenuDialogFragment.class).getWindow().getDecorView(), ListView.class);
        // The menu's item ids are string resource ids; the loop clicks the entry whose id is the
        // set-tag string and passes that id as the click's id too.
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemIdAtPosition(i) == R.string.list_context_menu_set_tag) entries.performItemClick(null, i, R.string.list_context_menu_set_tag);
        }
        Dialog select = dialog(library, SelectTagDialogFragment.class);
        RecyclerView tags = select.findViewById(android.R.id.list);
        shows(tags, R.id.text, "Fantasy", "Horror");
        // The dialog opens with the novel's current tag already ticked.
        assertTrue(((CheckBox) row(tags, R.id.text, "Fantasy").findViewById(R.id.checkbox)).isChecked());
        row(tags, R.id.text, "Fantasy").performClick();
        row(tags, R.id.text, "Horror").performClick();
        ok(select);
        // The check polls until the novel's tag cursor holds exactly one row and that row's seq is
        // Horror's id.
        AppHost.waitFor(() -> {
            try (Cursor c = RepositoryModule.provideTag().provideCursor("n0001aa")) {
                return c.getCount() == 1 && c.moveToFirst() && c.getLong(c.getColumnIndexOrThrow("seq")) == horror;
            }
        });
    }
}
