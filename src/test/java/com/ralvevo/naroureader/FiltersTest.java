/*
 * Robolectric test that names a new filter from the filter list and adds a reading state, a
 * keyword and a date range in the editor. It then opens the filter from the drawer and expects it
 * to list only Beta. The four novels are set up so that Gamma lacks the keyword, Delta differs
 * from Beta only in its registration time, and Alpha differs from Beta in the third argument of
 * novel. The assertions also cover the name dialog rejecting an empty name and the date dialog
 * refusing an optional condition without a value.
 */
package com.ralvevo.naroureader;

import static com.ralvevo.naroureader.Organise.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.activities.FilterEditActivity;
import com.ralvevo.naroureader.activities.FilterListActivity;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.dialogs.FilterDateRangeDialogFragment;
import com.ralvevo.naroureader.dialogs.SelectKeywordDialogFragment;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.fragments.FilterListFragment;
import com.ralvevo.naroureader.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
    @Test
    public void aFilterOfReadingStateKeywordAndDateRangeIsSavedAndNarrowsTheLibrary() throws Exception {
        AppHost host = new AppHost();
        Activity library = open(host);
        novel("n0001aa", "Alpha", 3, "magic school");
        novel("n0002aa", "Beta", 1, "magic war");
        novel("n0003aa", "Gamma", 1, "sea");
        novel("n0004aa", "Delta", 1, "magic");
        // Delta's regist_datetime is set to the current date string, so the date range condition
        // alone decides whether Delta stays in the result.
        ContentValues today = new ContentValues();
        today.put("regist_datetime", DateUtil.getDateString());
        RepositoryModule.provideNovel().updateWithoutNotify("n0004aa", today);
        Activity filters = drawer(host, library, R.string.navi_other, library.getString(R.string.navi_edit_filter));
        assertTrue(filters instanceof FilterListActivity);
        // The list lives in FilterListFragment's view, so it is looked up through that fragment
        // rather than the activity.
        RecyclerView list = fragment(filters, FilterListFragment.class).requireView().findViewById(android.R.id.list);

        menu(filters, R.id.action_add);
        Dialog name = dialog(filters, EditDialogFragment.class);
        // An empty name must leave the dialog showing; only the second entry closes it and adds a
        // row.
        enter(name, "");
        assertTrue(name.isShowing());
        enter(name, "Unfinished magic");
        AppHost.waitFor(() -> find(list, R.id.text, "Unfinished magic") != null);

        pause();
        row(list, R.id.text, "Unfinished magic").performClick();
        Activity edit = host.follow();
        assertTrue(edit instanceof FilterEditActivity);
        // Both root and container must be shown before the reading state and condition buttons are
        // clicked.
        AppHost.waitFor(() -> edit.findViewById(R.id.root).isShown() && edit.findViewById(R.id.container).isShown());
        edit.findViewById(R.id.rbReadingStateReading).performClick();
        edit.findViewById(R.id.btnAddKeyword).performClick();
        Dialog keyword = dialog(edit, SelectKeywordDialogFragment.class);
        ((EditText) keyword.findViewById(R.id.keyword)).setText("magic");
        ok(keyword);
        LinearLayout keywords = edit.findViewById(R.id.containerKeyword);
        AppHost.waitFor(() -> keywords.getChildCount() == 1);
        // The keyword row shows the typed text in its text1 view.
        assertEquals("magic", ((TextView) keywords.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        edit.findViewById(R.id.btnAddDateRange).performClick();
        Dialog range = dialog(edit, FilterDateRangeDialogFragment.class);
        // Ticking the optional check and confirming with no value keeps the dialog open and shows
        // the optional condition message; entering 30 lets the second confirm close it and add one
        // range row.
        range.findViewById(R.id.checkBoxOptional).performClick();
        ok(range);
        assertTrue(range.isShowing());
        assertEquals(View.VISIBLE, range.findViewById(R.id.optionalConditionMessage).getVisibility());
        ((EditText) range.findViewById(R.id.optionalCondition)).setText("30");
        ok(range);
        LinearLayout ranges = edit.findViewById(R.id.containerDateRange);
        AppHost.waitFor(() -> ranges.getChildCount() == 1);
        host.back();

        Activity filtered = drawer(host, library, R.string.navi_filter, "Unfinished magic");
        RecyclerView novels = filtered.findViewById(android.R.id.list);
        // After the conditions are combined, Beta alone is listed and the list view is visible.
        shows(novels, R.id.title, "Beta");
        assertEquals(View.VISIBLE, novels.getVisibility());
    }
}
