/*
 * Opens the viewer through ViewerTest on a one-episode novel whose text is a line, an illustration
 * marker and another line. Views are pressed by dispatching touch events through the window and
 * advancing the main looper past the long-press timeout. With the illustration menu enabled, a
 * long press on the illustration gives a four-entry menu; with it off in preferences, it opens the
 * image at once. A long press on the text line gives a dialog whose search, share and copy buttons
 * act on the selected word. In web mode, the WebView's long-click listener shares the link under
 * it, and started activities are read from the application's shadow.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ralvevo.naroureader.activities.ViewerActivity;
import com.ralvevo.naroureader.fragments.ViewerPageFragment;
import com.ralvevo.naroureader.utils.cache.CacheFile;
import com.ralvevo.verticaltextview.VerticalImageView;
import com.ralvevo.verticaltextview.VerticalTextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Long presses in the viewer: an illustration's menu, a link's share, a selected word's search, share and copy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewerLongPressTest {
    /**
     * The StandIns rule is taken from ViewerTest, so this test's novel data and ViewerTest's
     * viewer helpers use the same site.
     */
    private final ViewerTest v = new ViewerTest();
    @Rule
    public final StandIns site = v.site;
    private ViewerActivity viewer;

    /** Past the first run, the viewer's text on an episode with a line, an illustration and a line. */
    private void open(boolean imageMenu) throws Exception {
        IndexPageTest.reset();
        site.novel("n7777gg", "title=題名", "一話\n挿絵の前の文です。\n<i456|1>\n挿絵の後の文です。");
        // The hook in made commits the illustration-menu preference to the wanted value; it is set
        // before v.open so it is in place when open runs it.
        v.made = novel -> androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_viewer_enable_image_long_press_menu), imageMenu).commit();
        v.open(1, 1, true);
        viewer = v.viewer;
        // The page is ready once an illustration view appears among its rows.
        AppHost.waitFor(() -> child(VerticalImageView.class, 0) != null);
    }

    private Fragment page() {
        return v.page();
    }

    /** The text view's row (or the illustration) that comes skip rows before the illustration. */
    private View child(Class<? extends View> type, int skip) {
        // Returns null until the current page is a ViewerPageFragment, so waitFor can poll this
        // while the viewer is still loading.
        if (!(page() instanceof ViewerPageFragment)) return null;
        // The rows are the children of vTextLayout's first child; the loop finds the illustration
        // and steps back skip rows, so skip 0 gives the illustration itself and skip 1 the text
        // row just before it.
        ViewGroup rows = (ViewGroup) ((ViewGroup) page().getView().findViewById(R.id.vTextLayout)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof VerticalImageView && type.isInstance(rows.getChildAt(i - skip))) return rows.getChildAt(i - skip);
        return null;
    }

    /** A finger held on a view's point, through the window, past the long-press timeout. */
    private void longPress(View v, int x) {
        int[] at = new int[2];
        // getLocationInWindow gives the view's origin in window coordinates, which is what the
        // decor view dispatches on; the touch point is x pixels in and halfway down the view.
        v.getLocationInWindow(at);
        View root = viewer.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + v.getHeight() / 2f, 0));
        // Advancing the main looper 100 ms past the system long-press timeout lets the pending
        // long-press fire while the finger is still down; the UP event and idle then end the
        // gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + x, at[1] + v.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private AlertDialog imageMenu() {
        View image = child(VerticalImageView.class, 0);
        longPress(image, image.getWidth() / 2);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The illustration's menu must hold four entries; the test uses entry 3 to open the image
        // in another app and entry 0 to reload it.
        assertEquals(4, menu.getListView().getAdapter().getCount());
        return menu;
    }

    private void assertOpens(Intent open) {
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/*", open.getType());
        // The view intent must carry a content URI through the app's FileProvider that names the
        // novel n7777gg and the illustration i456.
        assertEquals("content://com.ralvevo.naroureader.fileprovider/2/n7777gg/1/1/i456", open.getData().toString());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void anIllustrationALinkAndASelectedWordOfferTheirMenus() throws Exception {
        open(true);
        imageMenu().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // closed: nothing happens
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started());
        imageMenu().getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = started();
        assertOpens(open);
        File cached;
        // tryParse maps the shared URI back onto the CacheFile, which then names the
        // illustration's cached file; try-with-resources closes the CacheFile once the path is
        // taken.
        try (CacheFile c = CacheFile.obtain()) {
            CacheFile.tryParse(open.getData(), c);
            cached = c.getPhysicalImageFile();
        }
        cached.getParentFile().mkdirs(); // a kept illustration (as a restored backup holds), which the reload replaces
        // A single byte does not decode as an image, so decodeFile succeeds only after the reload
        // from menu entry 0 has written the real illustration over it.
        Files.write(cached.toPath(), new byte[]{1});
        imageMenu().getListView().performItemClick(null, 0, 0);
        AppHost.waitFor(() -> BitmapFactory.decodeFile(cached.getPath()) != null);

        // The text row just before the illustration, which holds the line "挿絵の前の文です。".
        View line = child(VerticalTextView.class, 1);
        String word = null;
        for (int id : new int[]{R.id.search, R.id.share, R.id.copy}) {
            // Each pass long-presses the same point 100 pixels in and presses one button of the
            // word dialog, so search, share and copy each run once in that order.
            longPress(line, 100);
            word = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
            ShadowDialog.getLatestDialog().findViewById(id).performClick();
        }
        assertEquals("挿絵", word);
        // Copy starts no activity, so the first intent read is the share chooser, whose
        // EXTRA_INTENT carries the word; the search intent is read after it.
        assertEquals(word, started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)); // the latest first
        assertEquals(word, started().getStringExtra("query"));
        // Copy must leave the word as the first item of the clipboard's primary clip.
        assertEquals(word, viewer.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_viewer_switch, 0);
        // action_viewer_switch moves the page to web mode; the wait holds until the web view's
        // container is shown.
        AppHost.waitFor(() -> page().getView().findViewById(R.id.webViewContainer).isShown());
        // The page's WebView is read by reflection from its mWebView field.
        WebView web = ReflectionHelpers.getField(page(), "mWebView");
        String link = "https://ncode.syosetu.com/n7777gg/";
        // The hit test result makes the link the element under the press.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        // Robolectric's WebView renders no page to press on: its long-click listener is called as Chromium would.
        View.OnLongClickListener onLongClick = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnLongClickListener");
        // The listener must consume the long click by returning true, and start a share chooser
        // carrying the link.
        assertTrue(onLongClick.onLongClick(web));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(link, started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withTheIllustrationMenuOffALongPressOpensTheIllustration() throws Exception {
        open(false);
        View image = child(VerticalImageView.class, 0);
        longPress(image, image.getWidth() / 2);
        // With the menu off, the long press alone must start the same view intent that menu entry
        // 3 starts.
        assertOpens(started());
    }
}
