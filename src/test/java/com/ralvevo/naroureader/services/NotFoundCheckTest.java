package com.ralvevo.naroureader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.nrspb.Modification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotFoundCheckTest extends ServiceRun {
    @Test
    public void aNovelGoneFromTheSiteIsMarkedDeletedAndReportedToTheService() throws Exception {
        startWithOneGone();

        updateAll();
        NovelRepository novels = RepositoryModule.provideNovel();
        assertTrue(novels.get("n1000aa").isDeleted());
        assertFalse(novels.get("n2000bb").hasAlert());
        // What the check sent, as the app reads it back from the service.
        Map<String, Modification> kept = novels.getModification(Arrays.asList("n1000aa", "n2000bb"));
        assertEquals(1, kept.size());
        assertEquals("1", kept.get("n1000aa").getState());
        assertEquals(novels.get("n1000aa").getUpdateDatetime(), kept.get("n1000aa").getUpdatedAt());

        // A novel marked not found (stored as the check leaves one the site's search stopped listing)
        // that the site lists again, unchanged, loses the mark on the next update.
        novels.updateStatus("n2000bb", "lock_flg", "3");
        assertTrue(novels.get("n2000bb").isNoSearchResult());
        updateAll();
        assertFalse(novels.get("n2000bb").hasAlert());
    }
}
