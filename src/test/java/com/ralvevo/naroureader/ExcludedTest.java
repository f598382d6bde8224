/*
 * Robolectric test of the excluded-items screen. It stores one excluded novel and one excluded
 * user, opens the screen from the drawer and checks that it still shows its tabs and list after
 * being recreated. It then works both tabs: the novel is deleted through its overflow popup, first
 * cancelled and then confirmed. The user gets a new note, opens a search when tapped, and is
 * deleted through the action mode of a long click. popup() and popupList() find the popup menu
 * among the windows known to Robolectric's window manager shadow, because the menu is not part of
 * the activity's view tree.
 */
package com.ralvevo.naroureader;

import static com.ralvevo.naroureader.Organise.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.ralvevo.naroureader.activities.ExcludedListActivity;
import com.ralvevo.naroureader.activities.InstantSearchNovelActivity;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.dialogs.NovelInfoDialogFragment;
import com.ralvevo.naroureader.domain.entities.Excluded;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.PutNovelExcludeUseCase;
import com.ralvevo.naroureader.enums.ExcludedType;
import com.ralvevo.naroureader.fragments.ExcludedListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ExcludedTest {
    @Test
    public void excludedNovelsAndUsersAreShownNotedAndRestored() throws Exception {
        AppHost host = new AppHost();
        Activity library = open(host);
        long alpha = novel("n0001aa", "Alpha", 0, "");
        // Excludes the novel just stored, with the note "dull".
        PutNovelExcludeUseCase.with(new long[]{alpha}, "dull").once();
        Excluded user = new Excluded();
        user.excludedType = ExcludedType.UserID;
        user.condition = "12345";
        user.div = "0";
        // aux is the text the user row shows as its title, as the checks below expect.
        user.aux = "Noisy writer";
        RepositoryModule.provideExcluded().put(user);
        Activity excluded = drawer(host, library, R.string.navi_other, library.getString(R.string.navi_edit_excluded));
        assertTrue(excluded instanceof ExcludedListActivity);
        RecyclerView novels = fragment(excluded, ExcludedListFragment.class).requireView().findViewById(android.R.id.list);
        shows(novels, R.id.title, "Alpha");
        // Turned, the screen is made again from its saved state and still shows its tabs and list.
        excluded = host.recreate();
        // Two tabs: one for novels and one for users.
        assertEquals(2, ((TabLayout) excluded.findViewById(R.id.tabs)).getTabCount());
        novels = fragment(excluded, ExcludedListFragment.class).requireView().findViewById(android.R.id.list);
        assertTrue(novels.isAttachedToWindow());
        shows(novels, R.id.title, "Alpha");

        row(novels, R.id.title, "Alpha").performClick();
        // Tapping the row opens the novel's info dialog, which is dismissed so the overflow button
        // can be reached.
        fragment(excluded, NovelInfoDialogFragment.class).dismiss();
        row(novels, R.id.title, "Alpha").findViewById(R.id.overflowContainer).performClick();
        popup(excluded, R.id.action_delete);
        Dialog confirm = dialog(excluded, CommonDialogFragment.class);
        // The negative button cancels the delete, so the row has to stay.
        confirm.findViewById(android.R.id.button2).performClick();
        AppHost.waitFor(() -> !confirm.isShowing());
        shows(novels, R.id.title, "Alpha");
        row(novels, R.id.title, "Alpha").findViewById(R.id.overflowContainer).performClick();
        popup(excluded, R.id.action_delete);
        ok(dialog(excluded, CommonDialogFragment.class));
        shows(novels, R.id.title);
        // Confirming removes the novel's own record as well, not just its row in the list.
        assertNull(RepositoryModule.provideNovel().get(alpha));

        ((ViewPager2) excluded.findViewById(R.id.pager)).setCurrentItem(1, false);
        FragmentManager fm = ((FragmentActivity) excluded).getSupportFragmentManager();
        // ViewPager2's fragment adapter tags each page fragment "f" plus its item id, so "f1" is
        // the second page; the wait lasts until that fragment exists and has a view.
        AppHost.waitFor(() -> fm.findFragmentByTag("f1") != null && fm.findFragmentByTag("f1").getView() != null);
        RecyclerView users = fm.findFragmentByTag("f1").requireView().findViewById(android.R.id.list);
        shows(users, R.id.title, "Noisy writer");
        row(users, R.id.title, "Noisy writer").findViewById(R.id.overflowContainer).performClick();
        popup(excluded, R.id.action_note);
        enter(dialog(excluded, EditDialogFragment.class), "spam");
        // The batch write announces the change on the parent URI of the list's; Robolectric (unlike Android)
        // hands that to no observer of a child URI, so the user tab is checked in the database.
        AppHost.waitFor(() -> "spam".equals(userNote()));
        pause();
        row(users, R.id.title, "Noisy writer").performClick();
        // Tapping an excluded user's row starts the instant novel search.
        Intent search = shadowOf(excluded).getNextStartedActivity();
        assertEquals(InstantSearchNovelActivity.class.getName(), search.getComponent().getClassName());

        row(users, R.id.title, "Noisy writer").performLongClick();
        actionMode(excluded, R.id.action_delete);
        ok(dialog(excluded, CommonDialogFragment.class));
        // The user counts as deleted once the database no longer holds an excluded user.
        AppHost.waitFor(() -> userNote() == null);
    }

    /** The note of the only excluded user: null when there is none. */
    private static String userNote() {
        // The cursor is closed by try-with-resources after the read, and only its first row is
        // used; an empty result gives null.
        try (Cursor c = RepositoryModule.provideExcluded().load(ExcludedType.UserID, null, null).load()) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("note")) : null;
        }
    }

    /** Taps an entry of the shown popup menu (a list in a window of its own). */
    private static void popup(Activity a, int item) throws InterruptedException {
        // The popup shows asynchronously, so it is waited for before its list is read.
        AppHost.waitFor(() -> popupList(a) != null);
        ListView list = popupList(a);
        for (int i = 0; i < list.getCount(); i++) {
            // Each entry is a MenuItem, and the loop clicks any entry whose id matches.
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == item) list.performItemClick(null, i, list.getItemIdAtPosition(i));
        }
        // Waiting until the popup window is gone keeps the next step from finding a stale list.
        AppHost.waitFor(() -> popupList(a) == null);
    }

    private static ListView popupList(Activity a) {
        // Goes through every view added to the window manager and returns the first ListView found
        // inside one, or null when none is showing.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            ListView list = find(v, ListView.class);
            if (list != null) return list;
        }
        return null;
    }
}
