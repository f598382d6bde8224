/*
 * Boots the app twice on fresh data under Robolectric and checks the first-run path. The launcher
 * first shows the quick-settings screen. Its positive button leads to the library, which starts
 * empty with its three source cards shown, and a second launch goes straight to the library. The
 * test then opens the library's navigation drawer, forces its list to lay out, and counts the
 * entries that carry a group indicator.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.activities.InitialPreferenceActivity;
import com.ralvevo.naroureader.activities.NovelListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstRunShowsQuickSettingsThenTheEmptyLibraryWithItsDrawer() throws Exception {
        AppHost host = new AppHost();
        Activity first = host.launch();
        assertTrue(first instanceof InitialPreferenceActivity);

        // android.R.id.button1 is the platform id of a dialog's positive button; the activity its
        // click starts is taken with host.follow().
        first.findViewById(android.R.id.button1).performClick();
        Activity library = host.follow();
        assertTrue(library instanceof NovelListActivity);
        assertEquals(View.VISIBLE, library.findViewById(R.id.emptyHint).getVisibility());
        // Each of the three cards for adding novels must be on screen while the library is empty.
        for (int card : new int[]{R.id.cvFromRanking, R.id.cvFromSearch, R.id.cvFromWeb}) {
            assertTrue(library.findViewById(card).isShown());
        }

        // A second start on the same data goes straight to the library.
        assertTrue(host.launch() instanceof NovelListActivity);

        DrawerLayout drawer = library.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        AppHost.waitFor(() -> drawer.isDrawerOpen(Gravity.START));
        RecyclerView list = library.findViewById(R.id.left_drawer).findViewById(android.R.id.list);
        // Measuring and laying out the list at 800 by 20000 pixels gives the RecyclerView room to
        // bind every row, so getChildCount covers all drawer entries and not just those a real
        // screen height would fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 20000);
        int groups = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(android.R.id.text1);
            if (label != null) {
                // Every row that has a label must show some text, and only rows that also hold the
                // open-group indicator count as groups.
                assertFalse(label.getText().toString().isEmpty());
                if (list.getChildAt(i).findViewById(R.id.groupIndicatorOpen) != null) groups++;
            }
        }
        // The drawer must list exactly seven groups.
        assertEquals(7, groups);
    }
}
