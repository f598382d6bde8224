/*
 * Builds one novel, a tag folder "Genres" holding the tag "Fantasy", a top-level tag "Horror" with
 * both tags given to the novel, and a filter list "Picks" with one tag condition per tag. Deleting
 * the folder through DeleteTagMasterUseCase must remove the folder and the tag inside it. It must
 * also drop the condition naming that tag, while Horror, its condition and its link to the novel
 * stay.
 */
package com.ralvevo.naroureader;

import static com.ralvevo.naroureader.Organise.*;
import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.database.Cursor;

import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.domain.repositories.FilterRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.DeleteTagMasterUseCase;
import com.ralvevo.naroureader.filters.FilterType;
import com.ralvevo.naroureader.utils.FilterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TagDeleteRulesTest {
    @Test
    public void deletingAFolderDeletesItsTagsAndTheFilterConditionsNamingThem() throws Exception {
        open(new AppHost());
        long alpha = novel("n0001aa", "Alpha", 0, "");
        long genres = tag(0, true, "Genres");
        long fantasy = tag(genres, false, "Fantasy", alpha);
        long horror = tag(0, false, "Horror", alpha);
        FilterRepository filters = RepositoryModule.provideFilter();
        FilterBean filter = new FilterBean();
        // The bean is stored with seq -1; put returns a content URI whose trailing id, read with
        // ContentUris.parseId, becomes the seq that the manager and each condition are keyed on.
        filter.setSeq(-1);
        filter.setListName("Picks");
        filter.setSeq(ContentUris.parseId(filters.put(filter)));
        FilterManager manager = filters.getFilterManager(filter.getSeq());
        ArrayList<FilterSubBean> subs = new ArrayList<>();
        for (long tag : new long[]{fantasy, horror}) {
            FilterSubBean sub = new FilterSubBean();
            sub.setSeq(filter.getSeq());
            sub.setFilterType(FilterType.Tag.value());
            // A tag condition carries the tag's row id as both sub key and condition text, which
            // is what the check on the remaining condition compares.
            sub.setSubKey(String.valueOf(tag));
            sub.setCondition(String.valueOf(tag));
            subs.add(sub);
        }
        manager.put(FilterType.Tag.value(), subs);
        filters.update(manager);

        DeleteTagMasterUseCase.with(new long[]{genres}).once();
        // The filter conditions go last, after the tags.
        AppHost.waitFor(() -> filters.getFilterManager(filter.getSeq()).get(FilterType.Tag.value()).size() == 1);
        // Of the three ids asked for, only Horror's row must be left: the folder and the tag it
        // held are both gone.
        try (Cursor c = RepositoryModule.provideTagMst().provideCursor(new long[]{genres, fantasy, horror})) {
            assertEquals(1, c.getCount());
        }
        assertEquals("Horror", RepositoryModule.provideTagMst().get(horror).name);
        ArrayList<FilterSubBean> left = filters.getFilterManager(filter.getSeq()).get(FilterType.Tag.value());
        assertEquals(String.valueOf(horror), left.get(0).getCondition());
        // The novel keeps a single tag link, the one to Horror.
        try (Cursor c = RepositoryModule.provideTag().provideCursor("n0001aa")) {
            assertEquals(1, c.getCount());
        }
    }
}
