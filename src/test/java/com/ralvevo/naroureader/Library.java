package com.ralvevo.naroureader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.enums.ListType;
import com.ralvevo.naroureader.content.CacheDbHelper;
import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.content.UpdateServiceDbHelper;
import com.ralvevo.naroureader.content.WebCacheDbHelper;
import com.ralvevo.naroureader.presenters.NavigationPresenter;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.settings.DBS;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Library test support: novels put into list_table through the app's repository, and the library's views. */
final class Library {
    private Library() {}

    /**
     * A host for a test that starts as on a fresh install. Robolectric keeps the app's static state
     * from one test to the next in the same JVM, so the app's singletons (settings, databases,
     * repositories, the DBS values, WorkManager) are made again on this test's application first.
     */
    static AppHost host() throws Exception {
        for (Class<?> c : new Class<?>[]{CacheDbHelper.class, UpdateServiceDbHelper.class, WebCacheDbHelper.class, GS.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(DbOpenHelper.class, "sDisposeListener").clear();
        DbOpenHelper.dispose();
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(RepositoryModule.class, "sRepositories").clear();
        ReflectionHelpers.setStaticField(NavigationPresenter.class, "sNavigationList", null);
        ReflectionHelpers.setStaticField(CacheSetting.class, "sDefault", null);
        ReflectionHelpers.<java.util.concurrent.atomic.AtomicBoolean>getStaticField(DBS.class, "initializing").set(false);
        MutableLiveData<Boolean> initialized = ReflectionHelpers.getStaticField(DBS.class, "_initialized");
        initialized.setValue(false);
        ReflectionHelpers.setStaticField(androidx.startup.AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance", null);
        GS.init(RuntimeEnvironment.getApplication());
        // A library checked a moment ago: no automatic update on resume (the automatic update's test sets its own time).
        GS.gs().setLastUpdateTime(System.currentTimeMillis());
        AppHost host = new AppHost();
        DBS.init();
        AppHost.waitFor(() -> Boolean.TRUE.equals(initialized.getValue()));
        return host;
    }

    /** A novel in the library (type "1" serial, "2" short), written as the import writes it; returns its _id. */
    static long novel(String ncode, String title, String writer, String userId, String type, int all, int now, String updated) {
        ListBean b = new ListBean(ncode, "0");
        b.setTitle(title);
        b.setWriter(writer);
        b.setUserId(userId);
        b.setNovelType(type);
        b.setAllNo(all);
        b.setNowNo(now);
        b.setEndFlg("1");
        b.setStatusFlg("0");
        b.setLockFlg("0");
        b.setDelFlg("0");
        b.setUpdateDatetime(updated);
        b.setRegistDatetime(updated);
        b.setKeyword(title + " " + writer);
        return ContentUris.parseId(RepositoryModule.provideNovel().put(b));
    }

    /** Starts the app past the first run's quick settings and returns the library. */
    static Activity open(AppHost host) throws Exception {
        Activity first = host.launch();
        if (first.findViewById(android.R.id.button1) != null) {
            pause();
            first.findViewById(android.R.id.button1).performClick();
            first = host.follow();
        }
        pause();
        return first;
    }

    /** Makes the preset filter (which the database's creation puts) named by the string id the list's active filter; returns its seq. */
    static long filter(int name) {
        String label = RuntimeEnvironment.getApplication().getString(name);
        for (long seq = 1; ; seq++) {
            FilterBean f = RepositoryModule.provideFilter().get(seq);
            if (f != null && label.equals(f.getListName())) {
                DBS.lastFilter(ListType.Novel, seq);
                return seq;
            }
        }
    }

    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    static <T extends Fragment> T find(Activity a, Class<T> type) {
        return find(((FragmentActivity) a).getSupportFragmentManager(), type);
    }

    static RecyclerView list(Fragment f) {
        RecyclerView list = f.requireView().findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        return list;
    }

    /** The texts of view id in the list's rows, in order. */
    static List<String> texts(Fragment f, int id) {
        RecyclerView list = list(f);
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    static View row(Fragment f, int id, String text) {
        RecyclerView list = list(f);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && text.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    static Dialog dialog(Fragment owner, Class<? extends DialogFragment> type) throws InterruptedException {
        AppHost.waitFor(() -> {
            DialogFragment d = find(owner.requireActivity(), type);
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        return find(owner.requireActivity(), type).requireDialog();
    }

    /** Taps the entry of a context menu dialog (a list of entries whose ids are their string ids). */
    static void choose(Dialog dialog, int entry) throws InterruptedException {
        pause();
        ListView items = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItemId(i) == entry) {
                items.performItemClick(null, i, entry);
                AppHost.waitFor(() -> !dialog.isShowing());
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    static boolean has(Dialog dialog, int entry) {
        ListView items = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItemId(i) == entry) return true;
        }
        return false;
    }

    private static ListView findList(View v) {
        return find(v, ListView.class);
    }

    static void button(Dialog dialog, int which) throws InterruptedException {
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Real time between two navigations: the app refuses a start within 500 ms of the last one. */
    static void pause() throws InterruptedException {
        Thread.sleep(520);
    }

    /** The next activity that the app started (null if none). */
    static Intent started(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i != null ? i : shadowOf(activity).getNextStartedActivity();
    }

    static <T extends View> T view(Dialog dialog, Class<T> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of the snackbar shown on the activity. */
    static String snackbar(Activity activity) throws InterruptedException {
        AppHost.waitFor(() -> find(activity.getWindow().getDecorView(), Snackbar.SnackbarLayout.class) != null);
        return find(find(activity.getWindow().getDecorView(), Snackbar.SnackbarLayout.class), TextView.class).getText().toString();
    }

    /** Taps the anchor of a popup menu and returns the list of its visible entries. */
    static ListView popup(View anchor) throws InterruptedException {
        pause();
        anchor.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return find(window.getContentView(), ListView.class);
    }

    /** The position of the popup's entry with the menu id, -1 if it is not shown. */
    static int position(ListView items, int id) {
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == id) return i;
        }
        return -1;
    }

    static void pick(ListView items, int id) {
        items.performItemClick(null, position(items, id), id);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
