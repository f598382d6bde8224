/*
 * Robolectric tests of the filter editor's tag conditions. Each test stores an empty filter, opens
 * FilterEditActivity on it and adds tag groups through the tag selection dialog. The first test
 * then checks the rows the editor lists and what the repository holds after going back. The second
 * test checks which novels the filter's drawer entry still shows. storedFilter has to run before
 * FilterEditActivity.provideIntent, so that the editor gets a filter whose seq is the repository's
 * id.
 */
package com.ralvevo.naroureader;

import static com.ralvevo.naroureader.Organise.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.activities.FilterEditActivity;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.SelectTagDialogFragment;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.filters.FilterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterConditionsTest {
    /**
     * Collects the text1 text of each child in order, so one equals call can compare the whole
     * container with a list such as "Fantasy Horror", "Fantasy".
     */
    private static List<String> rows(LinearLayout container) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            texts.add(((TextView) container.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }

    /**
     * The wait keys on a Horror row whatever names are passed, so every caller creates that tag
     * first. The named rows are clicked in the order given. The open dialog is returned so the
     * caller can change more options before confirming.
     */
    private static Dialog selectTags(Activity edit, String... names) throws Exception {
        Dialog select = dialog(edit, SelectTagDialogFragment.class);
        RecyclerView tags = select.findViewById(android.R.id.list);
        AppHost.waitFor(() -> find(tags, R.id.text, "Horror") != null);
        for (String name : names) row(tags, R.id.text, name).performClick();
        return select;
    }

    /**
     * The put sees seq -1; the id parsed from the returned uri then replaces it, so later lookups
     * by getSeq find the stored row.
     */
    static FilterBean storedFilter(String name) {
        FilterBean filter = new FilterBean();
        filter.setSeq(-1);
        filter.setListName(name);
        filter.setSeq(ContentUris.parseId(RepositoryModule.provideFilter().put(filter)));
        return filter;
    }

    /**
     * One group of Fantasy and Horror shows as one row. The same pair with the group's second
     * option shows as one row per tag. Clicking both tags again in the first group empties it, a
     * CommonDialogFragment asks before it goes, and two tag entries remain stored.
     */
    @Test
    public void tagConditionsGroupByAndOrAndAnEmptiedGroupAsksToBeRemoved() throws Exception {
        AppHost host = new AppHost();
        Activity library = open(host);
        tag(0, false, "Fantasy");
        tag(0, false, "Horror");
        FilterBean filter = storedFilter("Picks");
        Activity edit = host.start(FilterEditActivity.provideIntent(library, filter));
        AppHost.waitFor(() -> edit.findViewById(R.id.container).isShown());
        LinearLayout container = edit.findViewById(R.id.containerTag);

        edit.findViewById(R.id.btnAddTag).performClick();
        ok(selectTags(edit, "Fantasy", "Horror"));
        AppHost.waitFor(() -> rows(container).equals(List.of("Fantasy Horror")));

        edit.findViewById(R.id.btnAddTag).performClick();
        Dialog or = selectTags(edit, "Fantasy", "Horror");
        ((RadioGroup) or.findViewById(R.id.radioGroupAndOr)).getChildAt(1).performClick();
        ok(or);
        AppHost.waitFor(() -> rows(container).equals(List.of("Fantasy Horror", "Fantasy", "Horror")));

        container.getChildAt(0).findViewById(R.id.btnEdit).performClick();
        ok(selectTags(edit, "Fantasy", "Horror"));
        ok(dialog(edit, CommonDialogFragment.class));
        AppHost.waitFor(() -> rows(container).equals(List.of("Fantasy", "Horror")));
        host.back();
        // The check after back reads the repository, not the screen: it expects two Tag entries
        // under the filter's seq, one per remaining row.
        AppHost.waitFor(() -> RepositoryModule.provideFilter().getFilterManager(filter.getSeq()).get(FilterType.Tag.value(), new ArrayList<>()).size() == 2);
    }

    /** A filter excluding two tag groups hides a novel that carries every tag of one of them. */
    @Test
    public void aNovelWithAllTagsOfOneOfTwoExcludedGroupsIsHidden() throws Exception {
        IndexPageTest.reset();
        AppHost host = new AppHost();
        Activity library = DrawerTest.library(host);
        long alpha = novel("n0001aa", "Alpha", 1, "magic");
        long beta = novel("n0002aa", "Beta", 1, "magic");
        // Alpha carries Fantasy and Horror, the whole of the first excluded group, while Beta
        // carries only Fantasy, so only Alpha should be hidden.
        tag(0, false, "Fantasy", alpha, beta);
        tag(0, false, "Horror", alpha);
        tag(0, false, "Mystery");
        tag(0, false, "Romance");
        FilterBean filter = storedFilter("Picks");
        Activity edit = host.start(FilterEditActivity.provideIntent(library, filter));
        AppHost.waitFor(() -> edit.findViewById(R.id.container).isShown());
        edit.findViewById(R.id.btnAddNotTag).performClick();
        ok(selectTags(edit, "Fantasy", "Horror"));
        edit.findViewById(R.id.btnAddNotTag).performClick();
        ok(selectTags(edit, "Mystery", "Romance"));
        AppHost.waitFor(() -> rows(edit.findViewById(R.id.containerNotTag)).equals(List.of("Fantasy Horror", "Mystery Romance")));
        host.back();

        Activity filtered = drawer(host, library, R.string.navi_filter, "Picks");
        // Beta is the only title expected in the filtered list.
        shows(filtered.findViewById(android.R.id.list), R.id.title, "Beta");
    }
}
