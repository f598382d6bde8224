/*
 * Checks that the first start registers the user, storing a 32-character user id and a non-empty
 * token, and that a later update run leaves both the sign-in work and the two ids unchanged.
 */
package com.ralvevo.naroureader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralvevo.naroureader.settings.GS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UserIDWorkerTest extends ServiceRun {
    @Test
    public void theFirstUpdateRunRegistersTheUserOnce() throws Exception {
        standIns.novel("n1000aa", "title=Alpha", "1\nbody");
        startWith("n1000aa");
        String user = GS.gs().getUserID(null), token = GS.gs().getApiNotFoundID();
        // The length is 32 because the service returns a UUID with its four hyphens removed.
        assertEquals(32, user.length());
        assertFalse(token.isEmpty());
        UUID signIn = done("UserIDWorker");

        // With both ids stored, the next run queues no sign-in and the ids stay.
        updateAll();
        // An unchanged work id means no new UserIDWorker run finished during the update.
        assertEquals(signIn, done("UserIDWorker"));
        assertEquals(user, GS.gs().getUserID(null));
        assertEquals(token, GS.gs().getApiNotFoundID());
    }
}
