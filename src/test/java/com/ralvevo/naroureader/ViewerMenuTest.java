/*
 * Robolectric tests that open a served novel in the viewer and then work its toolbar menu, the
 * last page's writer button and the error report. Each test serves a novel from the StandIns rule,
 * sets `v.made` where needed and calls `v.open`. It then drives the viewer through `v.menu`,
 * `v.key` or the page's own views. Results are checked in the started intents, the stored record
 * from `v.stored()`, toasts, dialogs and the reports the site records. `site.novel` and `v.made`
 * must come before `v.open`, and every other call on `v` reads the viewer and ncode that `open`
 * sets.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.ralvevo.naroureader.dialogs.NovelInfoDialogFragment;
import com.ralvevo.naroureader.fragments.ViewerLastPageFragment;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.verticaltextview.VerticalTextLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The viewer's menu, the last page's writer page and the error report, with ViewerTest's steps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewerMenuTest {
    /**
     * Used only as a helper object here; its own test methods are not run by this class.
     */
    private final ViewerTest v = new ViewerTest();
    @Rule
    public final StandIns site = v.site;

    @Test
    public void theMenuSharesOpensTheEpisodesPagesScrollsShowsTheInfoAndFinds() throws Exception {
        // Episode 2 repeats BODY twenty times, so it is long enough to scroll. BODY holds 世界 once
        // per copy, which is why the search below reports 1/20.
        site.novel("n7777gg", "title=題名", "一話\n本文", "二話\n" + ViewerTest.BODY.repeat(20));
        // `made` runs on the record before `open` stores it, so these values replace `open`'s
        // defaults; delFlg "1" overrides `open`'s "0". The dcode derived from the ncode is what
        // the impression and typo URLs are built from.
        v.made = novel -> {
            novel.setDcode(String.valueOf(ApiUtil.ncodeToInt(novel.getNcode())));
            novel.setStoryUpdated("1");
            novel.setDelFlg("1"); // read as a trial, not yet in the library
        };
        v.open(2, 2, true);
        VerticalTextLayout text = v.shownText();
        String url = "https://ncode.syosetu.com/" + v.ncode + "/2", dcode = v.stored().getDcode();
        // The import hides its own menu item at once, but the trial flag is cleared later, so the
        // test polls the store instead of asserting.
        v.menu(R.id.action_import);
        assertFalse(((Toolbar) v.viewer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_import).isVisible());
        AppHost.waitFor(() -> !v.stored().isTrial());

        v.menu(R.id.action_share);
        // The shared text is not in the started intent itself but in the intent carried under
        // EXTRA_INTENT, as a chooser wraps it.
        Intent share = shadowOf(v.viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(url));

        v.menu(R.id.action_viewer_to_bottom);
        // The text reports its bottom as scroll position 99 and its top as 0.
        AppHost.waitFor(() -> text.getScrollPosition() == 99);
        v.menu(R.id.action_viewer_to_top);
        AppHost.waitFor(() -> text.getScrollPosition() == 0);

        // Opening the info dialog clears the story-updated flag that `made` set. The positive
        // button then closes it so later menu calls reach the toolbar.
        v.menu(R.id.action_info2);
        assertTrue(v.viewer.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof NovelInfoDialogFragment));
        AppHost.waitFor(() -> !v.stored().isStoryUpdated());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // `items[i]` must open `urls[i]`; each of these opens in the app's own web page screen,
        // whose URL `v.opened()` reads.
        int[] items = {R.id.action_internal_browser, R.id.action_impression, R.id.action_viewer_report_typo};
        String[] urls = {url, v.viewer.getString(R.string.url_impression_by_no, "novelcom", dcode, 2), v.viewer.getString(R.string.url_report_typo, dcode, 2)};
        for (int i = 0; i < items.length; i++) {
            Thread.sleep(510); // the app's 500 ms navigation throttle
            v.menu(items[i]);
            assertEquals(urls[i], v.opened());
        }
        // The external browser item is throttled too, so the last in-app navigation must be more
        // than 500 ms old.
        Thread.sleep(510);
        v.menu(R.id.action_external_browser);
        Intent browser = shadowOf(v.viewer).getNextStartedActivity();
        // Action and data are joined into one string so a failure shows both.
        assertEquals(Intent.ACTION_VIEW + " " + url, browser.getAction() + " " + browser.getDataString());

        v.menu(R.id.action_viewer_search);
        TextView query = v.viewer.findViewById(R.id.searchText), status = v.viewer.findViewById(R.id.matchStatus);
        query.setText("世界");
        // The status reads "match/total" once the search has run over the whole text.
        AppHost.waitFor(() -> "1/20".contentEquals(status.getText()));
        query.setText("宇宙"); // a word that is not in the text
        // With no match the status reads 0/0.
        AppHost.waitFor(() -> "0/0".contentEquals(status.getText()));
    }

    @Test
    public void theLastPageOpensTheWritersPageOnceForTwoQuickTaps() throws Exception {
        // The user id appears both in the served data and in the stored record, and the writer
        // page URL is built from it.
        site.novel("n8888hh", "title=題名\nuserid=4321", "一話\n本文");
        v.made = novel -> novel.setUserId("4321");
        v.open(1, 1, true);
        v.shownText();
        // Right from the last page of the only episode moves on to the last-page fragment.
        v.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.waitFor(() -> v.page() instanceof ViewerLastPageFragment);
        View writer = v.page().getView().findViewById(R.id.btnWriterPage);
        // The sleep lets the first tap clear the navigation throttle after the viewer opened, so
        // that only the second tap falls inside it.
        Thread.sleep(510);
        writer.performClick();
        writer.performClick();
        // `opened()` consumes the started intent, so the null check that follows proves the second
        // tap started nothing.
        assertEquals("https://mypage.syosetu.com/4321/", v.opened());
        assertNull(shadowOf(v.viewer).getNextStartedActivity());
    }

    @Test
    public void anUnreadablePageIsReportedToTheMakerAndTheMenuReloadsItOnceMended() throws Exception {
        // The episode has a preface marker but no main text, which the viewer fails to parse. The
        // returned folder lets the episode file be rewritten later.
        File dir = site.novel("n9999ii", "title=題名", "一話\n[preface]\n前書きだけ");
        v.open(1, 1, true);
        // The error view is looked up only among shown views, so a hidden copy in another page
        // does not count.
        AppHost.waitFor(() -> ViewerTest.shown(v.viewer.getWindow().getDecorView(), R.id.emptyContainer) != null);
        // Tapping the message opens the error detail dialog. Here its neutral button is present
        // and sends a report, unlike the case of a missing page.
        ViewerTest.shown(v.viewer.getWindow().getDecorView(), R.id.errorMessage).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.waitFor(() -> v.viewer.getString(R.string.viewer_error_report_sent).equals(ShadowToast.getTextOfLatestToast()));
        // `contacts()` holds the reports the site received, in order; this test sends just one.
        String report = site.contacts().get(0);
        // The report starts with the user id, the failing fragment's class name and a blank line,
        // then the cache state of this novel.
        assertTrue(report.startsWith("ru=" + GS.gs().getUserID() + "\nmessage=ViewerPageFragment\n\nCacheState{ncode='" + v.ncode + "'"));
        assertTrue(report.contains("java.text.ParseException: no main text"));

        // The file now holds a title line and a body line, so the reload parses it and text is
        // shown.
        Files.write(new File(dir, "1.txt").toPath(), "一話\n本文".getBytes(StandardCharsets.UTF_8));
        v.menu(R.id.action_reload);
        v.shownText();
    }
}
