/*
 * Checks how an update run handles a token the service rejects. The run still marks the vanished
 * novel deleted and clears the stored token. The following run obtains a new token. The rejected
 * run must leave no modification stored on the service.
 */
package com.ralvevo.naroureader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.ralvevo.naroureader.AppHost;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StaleTokenTest extends ServiceRun {
    @Test
    public void aRejectedTokenIsDroppedTheCheckFallsBackToTheSiteAndTheNextRunSignsInAgain() throws Exception {
        startWithOneGone();
        // Stores a value the service never issued as the token.
        GS.gs().setApiNotFoundID("unknown-to-the-service");

        updateAll();
        NovelRepository novels = RepositoryModule.provideNovel();
        assertTrue(novels.get("n1000aa").isDeleted());
        assertEquals("", GS.gs().getApiNotFoundID());

        updateAll();
        // The new token arrives from separate work, so the test waits for it to appear.
        AppHost.waitFor(() -> !TextUtils.isEmpty(GS.gs().getApiNotFoundID()));
        // The rejected check sent nothing.
        assertTrue(novels.getModification(Collections.singletonList("n1000aa")).isEmpty());
    }
}
