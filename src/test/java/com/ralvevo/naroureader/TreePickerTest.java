/*
 * Puts a folder "Genres" with two tags in the library drawer and opens it into a TreeListActivity
 * picker. Leaving the picker through home must hand the library a result that starts nothing.
 * Picking Fantasy must make the library open a list holding only the novel with that tag. pick()
 * carries the picker's result code and intent back to the library's pending request by hand
 * through Robolectric's activity shadows.
 */
package com.ralvevo.naroureader;

import static com.ralvevo.naroureader.Organise.*;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.activities.TreeListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TreePickerTest {
    /** Picks the entry in the picker and hands its result back to the library, as the system does. */
    static void pick(Activity library, Activity picker, String entry) throws Exception {
        RecyclerView list = picker.findViewById(android.R.id.list);
        // The picker's list fills in after it opens, so the click waits for the entry to exist.
        AppHost.waitFor(() -> find(list, R.id.text, entry) != null);
        pause();
        row(list, R.id.text, entry).performClick();
        // The click on a tag sets the picker's result and finishes it, so the result code and
        // intent are read only once isFinishing is true.
        AppHost.waitFor(picker::isFinishing);
        // The library's pending request supplies the intent that receiveResult matches the result
        // against.
        ShadowActivity.IntentForResult request = shadowOf(library).getNextStartedActivityForResult();
        shadowOf(library).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void aTagFolderInTheDrawerOpensThePickerAndItsChoiceFiltersTheLibrary() throws Exception {
        AppHost host = new AppHost();
        Activity library = open(host);
        long alpha = novel("n0001aa", "Alpha", 0, "");
        novel("n0002aa", "Beta", 0, "");
        long genres = tag(0, true, "Genres");
        tag(genres, false, "Fantasy", alpha);
        tag(genres, false, "Horror");

        Activity closed = drawer(host, library, R.string.navi_tag, "Genres");
        assertTrue(closed instanceof TreeListActivity);
        shows(closed.findViewById(android.R.id.list), R.id.text, "Fantasy", "Horror");
        // A RoboMenuItem with android.R.id.home stands for the toolbar's up button.
        closed.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(closed.isFinishing());
        // The result goes back with no data intent, and the library must start no activity in
        // reply.
        shadowOf(library).receiveResult(shadowOf(library).getNextStartedActivityForResult().intent, shadowOf(closed).getResultCode(), null);
        assertNull(shadowOf(library).getNextStartedActivity());

        Activity picker = drawer(host, library, R.string.navi_tag, "Genres");
        pick(library, picker, "Fantasy");
        // The list the library opens in reply to the pick, which must hold only Alpha.
        Activity filtered = host.follow();
        shows(filtered.findViewById(android.R.id.list), R.id.title, "Alpha");
    }
}
