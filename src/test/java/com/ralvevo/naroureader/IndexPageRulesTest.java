/*
 * Unit tests of IndexPageViewModel, built directly by page2 with a fresh reset for each test. The
 * tests call handleUri, onWebViewInitialized and updateVisitedHistory as the page would, then read
 * the LiveData events with take or the visitedHistory value. take consumes each event it reads, so
 * an assertNull after an earlier take shows that no new event was posted between them.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.entities.IndexPage;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.viewmodel.IndexPageState;
import com.ralvevo.naroureader.viewmodel.IndexPageViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The rules of one web index page: where its links go, what it reports, what counts as visited. */
@RunWith(RobolectricTestRunner.class)
public class IndexPageRulesTest {
    /**
     * The address of the page the model stands on, passed as the current url to handleUri.
     */
    private static final String PAGE_2 = "https://ncode.syosetu.com/n1234ab/?p=2";

    /**
     * Returns null when the LiveData holds no event, or when consume does not hand a value to the
     * setter.
     */
    private static <T> T take(LiveData<Event<T>> events) {
        AtomicReference<T> value = new AtomicReference<>();
        if (events.getValue() != null) events.getValue().consume(value::set);
        return value.get();
    }

    private static IndexPageViewModel page2() {
        IndexPageTest.reset();
        // The IndexPage is for the same novel and page number as PAGE_2.
        return new IndexPageViewModel(new SavedStateHandle(), new IndexPageState(new IndexPage("ncode", "n1234ab", 2)), new MutableLiveData<>(true));
    }

    @Test
    public void linksStayInTheNovelOrLeaveTheIndex() {
        IndexPageViewModel vm = page2();
        // A link to page 3 of the same novel is handled by the model, which asks to move to page
        // 3.
        assertTrue(vm.handleUri(PAGE_2, Uri.parse("https://ncode.syosetu.com/n1234ab/?p=3")));
        assertEquals(Integer.valueOf(3), take(vm.requestMovePageEvent));
        // The age check and the way back from it to this page are the WebView's own.
        assertFalse(vm.handleUri(PAGE_2, Uri.parse("https://ncode.syosetu.com/redirect/ageauth/?url=x")));
        assertFalse(vm.handleUri("https://ncode.syosetu.com/redirect/ageauth/", Uri.parse(PAGE_2)));
        assertNull(take(vm.requestMovePageEvent));
        // Another novel's episode opens in the import viewer, not in this novel's viewer.
        assertTrue(vm.handleUri(PAGE_2, Uri.parse("https://ncode.syosetu.com/n9999zz/5/")));
        // No viewer event for this novel may fire; the address goes to the import viewer event
        // unchanged.
        assertNull(take(vm.openViewerEvent));
        assertEquals("https://ncode.syosetu.com/n9999zz/5/", take(vm.showImportViewerEvent));
        // Leaving the site asks first; the WebView does not follow.
        assertTrue(vm.handleUri(PAGE_2, Uri.parse("https://example.com/")));
        // The confirmation event's first value is the address the user would leave for.
        assertEquals("https://example.com/", take(vm.showConfirmMoveSiteDialogEvent).first);
    }

    @Test
    public void lastPageIsReportedOnlyForADigitPage() {
        IndexPageViewModel vm = page2();
        // A page parameter that is not a number reports no last page but still leaves the WebView
        // active.
        vm.onWebViewInitialized("https://ncode.syosetu.com/n1234ab/?p=x");
        assertNull(take(vm.notifyLastPage));
        assertTrue(vm.isWebViewActive.getValue());
        vm.onWebViewInitialized("https://ncode.syosetu.com/n1234ab/?p=7");
        assertEquals(Integer.valueOf(7), take(vm.notifyLastPage));
    }

    @Test
    public void episodesBeforeTheBookmarkOnThisPageAreVisited() {
        IndexPageViewModel vm = page2();
        ListBean novel = new ListBean("n1234ab", "0");
        // Each pair is the bookmark number and the expected count of visited episodes. The counts
        // match page 2 holding episodes 101 to 200: a bookmark at 150 gives 101 to 149, which is
        // 49; one at 250 gives all 100; one at 50 or 101 gives none.
        int[][] cases = {{150, 49}, {50, 0}, {250, 100}, {101, 0}};
        for (int[] c : cases) {
            novel.setNowNo(c[0]);
            vm.updateVisitedHistory(novel);
            assertEquals(c[1], vm.visitedHistory.getValue().length);
        }
        novel.setNowNo(103);
        vm.updateVisitedHistory(novel);
        // With the bookmark at 103, episodes 101 and 102 are visited, so index 1 holds episode
        // 102's address.
        assertEquals("https://ncode.syosetu.com/n1234ab/102/", vm.visitedHistory.getValue()[1]);
    }
}
