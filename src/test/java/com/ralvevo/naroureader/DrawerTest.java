/*
 * Robolectric tests that launch the app past its first-run screen, lay out the library's
 * navigation drawer and tap its rows by label to see what each row opens. library() gets the
 * library activity, drawerList() sizes the drawer's list so its rows exist as child views, and
 * tap() clicks a row and names the result. That result is the started activity's simple class
 * name, "dialog" when dialog() finds a showing dialog fragment, or "nothing". Each test first
 * resets stored state and sets the drawer's group expand state, which decides which rows get laid
 * out.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.activities.HelpActivity;
import com.ralvevo.naroureader.activities.NovelListActivity;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /** Passes the first run and returns the library. */
    static Activity library(AppHost host) throws Exception {
        // The first run's screen is started through the navigation throttle too.
        Thread.sleep(510);
        Activity first = host.launch();
        Thread.sleep(510);
        // Clicks the view with the positive-button id on the first-run screen, which leads on to
        // the library.
        first.findViewById(android.R.id.button1).performClick();
        return host.follow();
    }

    static RecyclerView drawerList(Activity library) {
        RecyclerView list = library.findViewById(R.id.left_drawer).findViewById(android.R.id.list);
        // A fixed 800 by 20000 pixel size makes the RecyclerView bind every row as a child view;
        // with no size it would lay out none, and the loops over getChildCount() would find no
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 20000);
        return list;
    }

    /** Taps the drawer row with this label (after the navigation throttle) and returns what it opened. */
    static String tap(Activity library, String label) throws Exception {
        return tap(library, label, true);
    }

    static String tap(Activity library, String label, boolean take) throws Exception {
        Thread.sleep(510);
        RecyclerView list = drawerList(library);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a text1 view are skipped.
            TextView text = list.getChildAt(i).findViewById(android.R.id.text1);
            if (text != null && label.equals(text.getText().toString())) {
                list.getChildAt(i).performClick();
                AppHost.waitFor(() -> true);
                if (!take) return null;
                // The intent is looked for first on the application's shadow and then on the
                // activity's, since either context may have started the activity.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) next = shadowOf(library).getNextStartedActivity();
                // The regex greedily strips everything up to the last dot, e.g.
                // ".activities.HelpActivity" becomes "HelpActivity".
                if (next != null) return next.getComponent().getShortClassName().replaceAll(".*\\.", "");
                return dialog(((FragmentActivity) library).getSupportFragmentManager()) != null ? "dialog" : "nothing";
            }
        }
        // Reached when no laid-out row has this exact label.
        throw new AssertionError("no drawer row " + label);
    }

    /** The dialog shown by any fragment of the activity. */
    static DialogFragment dialog(FragmentManager fm) {
        // Searches depth-first, descending into each fragment's child manager, and returns the
        // first dialog fragment whose dialog exists, or null when there is none.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) return (DialogFragment) f;
            DialogFragment d = dialog(f.getChildFragmentManager());
            if (d != null) return d;
        }
        return null;
    }

    @Test
    public void everyDrawerEntryOpensWhatItNames() throws Exception {
        IndexPageTest.reset();
        // All seven groups are set expanded, so every entry row gets laid out.
        GS.gs().setNaviExpandState("true;true;true;true;true;true;true;");
        Activity library = library(new AppHost());
        List<String> opened = new ArrayList<>();
        RecyclerView list = drawerList(library);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(android.R.id.text1);
            // Rows that have a group indicator are group headers and are left out, so only entry
            // labels are collected.
            if (text != null && list.getChildAt(i).findViewById(R.id.groupIndicatorOpen) == null) opened.add(text.getText().toString());
        }
        // Each label is replaced in place by what tapping it opened, keeping the drawer order for
        // the comparison below.
        for (int i = 0; i < opened.size(); i++) opened.set(i, tap(library, opened.get(i)));
        String n = "NovelListActivity";
        assertEquals(Arrays.asList(n, n, n, // list types
                n, n, n, n, n, // no filter and the preset filters
                "RankingActivity", "SearchNovelActivity", "ImportViewerActivity", "SuggestNovelActivity", "SuggestNovelActivity",
                "ImportViewerActivity", // the site
                n, // all tags
                "TagListActivity", "BookmarkListActivity", "FilterListActivity", "ExcludedListActivity", "HelpActivity",
                "dialog", n, "GeneralPreferenceActivity"), opened);
    }

    @Test
    public void themeSwitchRestartsTheLibraryAndContactOpensTheHelpPage() throws Exception {
        IndexPageTest.reset();
        // Only the last group is expanded, which is where the theme and rating rows are taken
        // from.
        GS.gs().setNaviExpandState("false;false;false;false;false;false;true;");
        AppHost host = new AppHost();
        Activity library = library(host);
        boolean dark = GS.gs().isDarkTheme();
        // Nothing is read after the tap, because switching the theme restarts the library instead
        // of opening a new screen.
        tap(library, library.getString(R.string.navi_switch_theme), false);
        // The stored theme flag must flip from whatever it was before the tap.
        assertEquals(!dark, GS.gs().isDarkTheme());
        Activity restarted = host.follow();
        assertTrue(restarted instanceof NovelListActivity && restarted != library);

        assertEquals("dialog", tap(restarted, restarted.getString(R.string.navi_rate_review)));
        Thread.sleep(510);
        AlertDialog rate = (AlertDialog) dialog(((FragmentActivity) restarted).getSupportFragmentManager()).getDialog();
        // The second item of the rating dialog's list is expected to open the help page with the
        // contact address.
        shadowOf(rate.getListView()).performItemClick(1);
        Activity help = host.follow();
        assertTrue(help instanceof HelpActivity);
        assertEquals(help.getString(R.string.url_help_contact), help.getIntent().getStringExtra(HelpActivity.KEY_URI));
    }
}
