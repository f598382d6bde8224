package com.ralvevo.naroureader.services;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralvevo.naroureader.AppHost;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.StandIns;
import com.ralvevo.naroureader.beans.ListBean;

import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Test support for the jobs that talk to the maker's service (stub.service.ServiceStandIn): the app's start and its update runs. */
public abstract class ServiceRun {
    @Rule public StandIns standIns = new StandIns();
    protected AppHost host;
    protected Activity library;

    /** First start, online, past the quick settings; the novels go into the library through the import run. */
    protected void startWith(String... ncodes) throws Exception {
        AppHost.onlineNetwork();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host = new AppHost();
        host.launch().findViewById(android.R.id.button1).performClick();
        library = host.follow();
        List<ListBean> beans = new ArrayList<>();
        for (String ncode : ncodes) {
            ListBean bean = new ListBean();
            bean.setNcode(ncode);
            bean.setDiv("0");
            beans.add(bean);
        }
        UpdateNovelService.importNovels(beans, "0");
        AppHost.waitFor(() -> done("UserIDWorker") != null && done("UpdateNovelService") != null);
    }

    /** Two novels in the library, the first of them (n1000aa) since gone from the site. */
    protected void startWithOneGone() throws Exception {
        File gone = standIns.novel("n1000aa", "title=Alpha", "1\nbody");
        standIns.novel("n2000bb", "title=Beta", "1\nbody");
        startWith("n1000aa", "n2000bb");
        for (File f : gone.listFiles()) f.delete();
        gone.delete();
    }

    /** The id of the unique work once it has finished, else null. */
    protected static UUID done(String name) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get();
            return infos.size() == 1 && infos.get(0).getState().isFinished() ? infos.get(0).getId() : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the library's update and waits until that whole check has run. */
    protected void updateAll() throws Exception {
        UUID before = done("UpdateNovelService");
        shadowOf(library).clickMenuItem(R.id.action_update);
        AppHost.waitFor(() -> done("UpdateNovelService") != null && !done("UpdateNovelService").equals(before));
    }

    protected static List<String> texts(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 20000);
        List<String> out = new ArrayList<>();
        collect(list, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
