/*
 * Checks that choosing a bookmark folder in the drawer and picking a bookmark inside it opens the
 * in-app browser on that bookmark. A folder is made at the root (parent 0) with one bookmark in
 * it. The folder is chosen from the drawer and the bookmark is picked in the tree picker. The next
 * activity started by the library is then inspected for the viewer class and the address.
 */
package com.ralvevo.naroureader;

import static com.ralvevo.naroureader.Organise.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;


import com.ralvevo.naroureader.activities.ImportViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarkPickerTest {
    @Test
    public void aBookmarkFolderPicksTheBookmarkToOpen() throws Exception {
        AppHost host = new AppHost();
        Activity library = open(host);
        long shelf = bookmark(0, "Shelf", null);
        bookmark(shelf, "Ranking", "https://yomou.syosetu.com/rank/top/");

        Activity picker = drawer(host, library, R.string.navi_bookmark, "Shelf");
        TreePickerTest.pick(library, picker, "Ranking");
        Intent viewer = shadowOf(library).getNextStartedActivity();
        assertEquals(ImportViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getExtras().toString().contains("https://yomou.syosetu.com/rank/top/"));
    }
}
