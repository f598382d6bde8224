/*
 * Robolectric test of the help page's WebViewClient. Robolectric renders no page, so the test
 * calls shouldOverrideUrlLoading directly with the page's app commands and links. It expects the
 * trial filter command to add a row to filter_table and the external command to start a view
 * intent only when it carries a url. A mailto link should start a sendto intent, and a plain web
 * link should stay with the WebView. The helpers find the WebView under the decor view, count
 * filter rows and take the next activity started from the application.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvevo.naroureader.activities.HelpActivity;
import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Depth first: returns the first WebView found in child order, or null when the tree holds
     * none.
     */
    static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    static int filters() {
        // count(*) always yields one row, so moveToFirst is not checked before reading column 0.
        try (Cursor c = DbOpenHelper.getInstance().getReadableDatabase().rawQuery("select count(*) from filter_table", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    static Intent started() {
        // Robolectric removes each started intent as it is taken, so a call made after nothing new
        // was started returns null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The page's links and app commands, as the help page calls them (Robolectric renders no page). */
    @Test
    public void helpPageCommandsAddAFilterAndOpenLinks() throws Exception {
        IndexPageTest.reset();
        GS.gs().setNaviExpandState("false;false;false;false;false;false;true;");
        AppHost host = new AppHost();
        Activity library = DrawerTest.library(host);
        DrawerTest.tap(library, library.getString(R.string.navi_help), false);
        Activity help = host.follow();
        assertTrue(help instanceof HelpActivity);
        WebView web = webView(help.getWindow().getDecorView());
        assertEquals(help.getString(R.string.help_index_uri), shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        int before = filters();
        assertTrue(client.shouldOverrideUrlLoading(web, "naroureader://util.add.filter.trial"));
        // The count is compared with the one taken before, so other rows in filter_table do not
        // affect the check.
        AppHost.waitFor(() -> filters() == before + 1);

        // Without a url the command opens nothing.
        Thread.sleep(510);
        assertTrue(client.shouldOverrideUrlLoading(web, "naroureader://util.open.external"));
        AppHost.waitFor(() -> true);
        assertNull(started());
        // The url parameter is percent-encoded, and the view intent's data must be the decoded
        // address.
        assertTrue(client.shouldOverrideUrlLoading(web, "naroureader://util.open.external?url=https%3A%2F%2Fexample.com%2Fa"));
        AppHost.waitFor(() -> true);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        // The mail intent is read from the help activity's shadow, while the external command's
        // intent was read from the application's.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(help).getNextStartedActivity().getAction());
        // False means the WebView itself loads the link.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
    }
}
