/*
 * Robolectric tests for paging by swipe and by the control pad, and for settings that must change
 * how the page is drawn. `swipe` feeds an 11-event touch stream through the window. `title` polls
 * the action bar title, `drawn` renders a view into a bitmap for before-and-after comparisons, and
 * `pick` opens a settings list dialog and chooses a row. Like ViewerMenuTest, it drives a
 * ViewerTest helper and re-exposes that helper's site rule as its own.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.ralvevo.naroureader.settings.GS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** Paging by swipe and by the control pad, and the viewer settings' font import and colours, with ViewerTest's steps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewerPagingTest {
    /**
     * A helper instance only; its site rule is the one JUnit runs below.
     */
    private final ViewerTest v = new ViewerTest();
    @Rule
    public final StandIns site = v.site;

    /** A finger dragged by dx from the middle of the view in 200 ms, through the window; then the main looper goes on. */
    private void swipe(View view, int dx) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The start point is the middle of the view in window coordinates, because the events are
        // fed to the decor view.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // There are eleven events, 20 ms apart: a down at i=0, moves and an up at i=10 after 200
        // ms. For dx=100, x steps by 10 from the start to start+100.
        for (int i = 0; i <= 10; i++) {
            MotionEvent e = MotionEvent.obtain(down, down + i * 20,
                    i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0);
            v.viewer.getWindow().getDecorView().dispatchTouchEvent(e);
            // Each obtained event is recycled once it has been dispatched.
            e.recycle();
        }
        // Idling 500 ms of the main looper lets the page settle and the title change after the
        // finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void title(String expected) throws InterruptedException {
        // `String.valueOf` turns a null title into "null", so the wait simply keeps polling until
        // the title is set.
        AppHost.waitFor(() -> expected.equals(String.valueOf(v.viewer.getSupportActionBar().getTitle())));
    }

    @Test
    public void swipesAndTheControlPadTurnThePages() throws Exception {
        site.novel("n8888hh", "title=題名", "一話\n本文", "二話\n本文", "三話\n本文");
        // The "Customized" action button type is what shows the control pad, as the next assertion
        // checks.
        ViewerTest.setPref(R.string.pref_key_viewer_action_button_type, "Customized");
        v.open(3, 1, true);
        v.shownText();
        View pad = v.viewer.findViewById(R.id.controlBall), pager = v.viewer.findViewById(R.id.custom_id_viewpager);
        assertTrue(pad.isShown());
        swipe(pad, pad.getWidth()); // right on the pad: back, on the first episode
        // Going back from the first episode only shows the no-previous message, and the title
        // stays on episode one.
        assertNotNull(ViewerTest.find(v.viewer.getWindow().getDecorView(), v.viewer.getString(R.string.viewer_no_prev)));
        title("一話");

        // A leftward drag of three quarters of the pager moves forward, and a rightward one moves
        // back. On the pad, a leftward drag also moves forward.
        swipe(pager, -pager.getWidth() * 3 / 4);
        title("二話");
        swipe(pager, pager.getWidth() * 3 / 4);
        title("一話");
        swipe(pad, -pad.getWidth());
        title("二話");
        swipe(pad, pad.getWidth());
        title("一話");
    }

    private static Bitmap drawn(View view) {
        // The bitmap matches the view's current size, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void pick(View button, int which) {
        button.performClick();
        // Idling lets the list dialog show before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row is clicked by position with no row view; the id passed is the position.
        list.performItemClick(null, which, which);
        // Idling lets the click's handler run and store the choice.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anImportedFontAndABackgroundColourReachTheViewer() throws Exception {
        // The text is in Latin letters, which the imported font draws differently from the
        // default.
        site.novel("n9999ii", "title=題名", "一話\nABC abc");
        v.open(1, 1, true);
        // This bitmap is the before image that the wait further down compares against.
        Bitmap drawn = drawn(v.shownText());
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), new File(v.viewer.getCacheDir(), "DejaVuSans.ttf").toPath());
        Dialog settings = v.importFont("DejaVuSans.ttf");
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != settings && ShadowDialog.getLatestDialog().isShowing()); // the asking dialog closed with its OK
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success is known only from the toast, because the import finishes in the background.
        AppHost.waitFor(() -> v.viewer.getString(R.string.import_font_succeed).equals(ShadowToast.getTextOfLatestToast()));
        File font = new File(GS.gs().getFontDir(), "DejaVuSans.ttf");
        // Row 1 of the font list is the imported font, as the next assertion confirms by its path.
        pick(settings.findViewById(R.id.font), 1);
        assertEquals(font.getPath(), GS.gs().getViewerFontPath());
        // The wait ends once the redrawn text differs from the image taken before the import.
        AppHost.waitFor(() -> !drawn.sameAs(drawn(v.page().getView().findViewById(R.id.vTextLayout))));

        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(3, false);
        // Page 3 of the settings pager holds the colour controls.
        shadowOf(Looper.getMainLooper()).idle();
        int before = ((ColorDrawable) v.page().getView().getBackground()).getColor();
        // Custom colours must be turned on before the background colour choice takes effect.
        settings.findViewById(R.id.useCustomColor).performClick();
        pick(settings.findViewById(R.id.backgroundColor), 2);
        settings.dismiss();
        // The expected colour is read back from settings for the current theme, so the check does
        // not depend on what row 2 holds.
        int after = Color.parseColor(GS.gs().getViewerBackgroundColor(GS.gs().getTheme()));
        assertNotEquals(before, after);
        // The page's background is a plain ColorDrawable; the cast fails if it is not.
        AppHost.waitFor(() -> ((ColorDrawable) v.page().getView().getBackground()).getColor() == after);
    }
}
