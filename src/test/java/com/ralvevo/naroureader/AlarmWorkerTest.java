/*
 * Tests the update check from start to finish. Importing one novel runs a first update. The
 * settings screen then switches the check mode to timer, and the test inspects the periodic work
 * that appears. That work is run as if it were due; its update must finish tagged with the
 * worker's class name and record an update time. Switching the mode to never must then cancel the
 * periodic work. The steps must run in this order, because the update counter is expected to go
 * from one to two.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;

import com.ralvevo.naroureader.activities.GeneralPreferenceActivity;
import com.ralvevo.naroureader.enums.CheckMode;
import com.ralvevo.naroureader.services.AlarmWorker;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.GS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AlarmWorkerTest {
    @Rule
    public StandIns standIns = new StandIns();

    /** The timer mode schedules the periodic check, which runs an update; another mode removes it. */
    @Test
    public void timerModeSchedulesThePeriodicCheck() throws Exception {
        standIns.novel("n0001a", "title=Alpha", "1\none");
        AppHost host = new AppHost();
        Jobs.library(host);
        // Counts update runs: the import below brings it to 1, and the scheduled check must bring
        // it to 2.
        AtomicInteger runs = Jobs.updateRuns();
        UpdateNovelService.importNovels(Arrays.asList(Jobs.novel("n0001a", "Alpha")), "0");
        Jobs.await(() -> runs.get() == 1);

        // The preference page is built through the host so that its fragment exists. Setting the
        // list value below stores the new mode, and the app reacts by scheduling or cancelling the
        // worker.
        AppCompatActivity settings = (AppCompatActivity) host.start(GeneralPreferenceActivity.newIntent(Jobs.app(), R.xml.general_pref_basic));
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        ListPreference mode = page.findPreference(Jobs.app().getString(R.string.pref_key_general_how_to_check_update));
        mode.setValue(CheckMode.Timer.toPrefString());
        AppHost.waitFor(() -> Jobs.work("AlarmWorker") != null);
        WorkInfo alarm = Jobs.work("AlarmWorker");
        // The repeat interval must equal the configured interval in hours, converted to
        // milliseconds; for example, an interval of 6 gives 6 × 3,600,000 = 21,600,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(GS.gs().getCheckUpdateInterval()), alarm.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, alarm.getConstraints().getRequiredNetworkType());

        // Run by the system once it is due and online: the check updates the whole library.
        Jobs.await(() -> runs.get() == 2 || Jobs.runScheduledJobs(AlarmWorker.class) < 0);
        // The wait above stops calling runScheduledJobs as soon as the count reaches 2, because
        // the || short-circuits; the update's own work must then reach a finished state.
        AppHost.waitFor(() -> Jobs.state("UpdateNovelService").isFinished());
        // The tag shows that this update was started by the scheduled check, not by the earlier
        // import.
        assertTrue(Jobs.work("UpdateNovelService").getTags().contains(AlarmWorker.class.getName()));
        assertTrue(GS.gs().getLastUpdateTime() > 0);

        // With the mode set to never, the periodic work must end up cancelled rather than stay
        // queued.
        mode.setValue(CheckMode.Never.toPrefString());
        AppHost.waitFor(() -> Jobs.state("AlarmWorker") == WorkInfo.State.CANCELLED);
    }
}
