package com.ralvevo.naroureader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;

import java.util.ArrayList;
import java.util.List;

/** Support for the organising jobs' tests: data through the app's repositories, the drawer, lists and dialogs. */
final class Organise {
    private Organise() {}

    /** A novel of 3 episodes in the library, as the import writes it; returns its _id. readTo: the episode read up to (3 = all, to the end). */
    static long novel(String ncode, String title, int readTo, String keyword) {
        ListBean b = new ListBean(ncode, "0");
        b.setTitle(title);
        b.setWriter("writer of " + title);
        b.setUserId("1");
        b.setNovelType("1");
        b.setAllNo(3);
        b.setNowNo(readTo);
        b.setScrollPosition(readTo == 3 ? 100 : 0);
        b.setKeyword(keyword);
        b.setEndFlg("1");
        b.setStatusFlg("0");
        b.setLockFlg("0");
        b.setDelFlg("0");
        b.setUpdateDatetime("2024-01-02 03:04:05");
        b.setRegistDatetime("2024-01-02 03:04:05");
        return ContentUris.parseId(RepositoryModule.provideNovel().put(b));
    }

    /** A tag (or folder) under parent, put as the tag list's editor puts it; returns its seq. */
    static long tag(long parent, boolean folder, String name, long... novelIds) {
        TagMaster t = new TagMaster(parent, folder);
        t.name = name;
        long seq = ContentUris.parseId(RepositoryModule.provideTagMst().put(t));
        for (long id : novelIds) RepositoryModule.provideTag().put(RepositoryModule.provideNovel().get(id).getNcode(), seq);
        return seq;
    }

    /** A bookmark (or folder) under parent, as the import viewer puts it; returns its seq. */
    static long bookmark(long parent, String name, String url) {
        BookmarkBean b = new BookmarkBean();
        b.parentSeq = parent;
        b.isParent = url == null;
        b.name = name;
        b.url = url;
        return ContentUris.parseId(RepositoryModule.provideBookmark().insert(b));
    }

    /** Starts the app past the first run's quick settings; returns the library. */
    static Activity open(AppHost host) throws Exception {
        host.launch().findViewById(android.R.id.button1).performClick();
        return host.follow();
    }

    /** Taps an entry of the drawer's group (expanding the group first), then follows what it starts. */
    static Activity drawer(AppHost host, Activity activity, int group, String entry) throws Exception {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        RecyclerView list = activity.findViewById(R.id.left_drawer).findViewById(android.R.id.list);
        AppHost.waitFor(() -> list.getAdapter() != null);
        View header = row(list, android.R.id.text1, activity.getString(group));
        if (header.findViewById(R.id.groupIndicatorOpen).getVisibility() != View.VISIBLE) header.performClick();
        AppHost.waitFor(() -> find(list, android.R.id.text1, entry) != null);
        pause();
        find(list, android.R.id.text1, entry).performClick();
        return host.follow();
    }

    /** Real time between two navigations: the app refuses a start within 500 ms of the last one. */
    static void pause() throws InterruptedException {
        Thread.sleep(520);
    }

    static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 6000);
        return list;
    }

    static View find(RecyclerView list, int id, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && text.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }

    static View row(RecyclerView list, int id, String text) {
        View row = find(list, id, text);
        if (row == null) throw new AssertionError("no row " + text + " in " + texts(list, id));
        return row;
    }

    /** The texts of view id in the shown rows, in order. */
    static List<String> texts(RecyclerView list, int id) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    /** Waits until the list shows exactly these texts of view id. */
    static void shows(RecyclerView list, int id, String... texts) throws InterruptedException {
        List<String> want = List.of(texts);
        try {
            AppHost.waitFor(() -> texts(list, id).equals(want));
        } catch (AssertionError e) {
            throw new AssertionError("want " + want + ", shown " + texts(list, id));
        }
    }

    static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
            T child = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    static <T extends Fragment> T fragment(Activity a, Class<T> type) throws InterruptedException {
        AppHost.waitFor(() -> fragment(((FragmentActivity) a).getSupportFragmentManager(), type) != null);
        return fragment(((FragmentActivity) a).getSupportFragmentManager(), type);
    }

    /** The shown dialog of that dialog fragment type. */
    static AlertDialog dialog(Activity a, Class<? extends DialogFragment> type) throws InterruptedException {
        AppHost.waitFor(() -> {
            DialogFragment d = fragment(((FragmentActivity) a).getSupportFragmentManager(), type);
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        return (AlertDialog) fragment(a, type).requireDialog();
    }

    /** Types the text into the dialog's field and presses OK. */
    static void enter(Dialog dialog, String text) throws InterruptedException {
        find(dialog.findViewById(R.id.text), EditText.class).setText(text);
        ok(dialog);
    }

    static void ok(Dialog dialog) throws InterruptedException {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
    }

    /** Taps a shown item of the screen's toolbar menu. */
    static void menu(Activity a, int id) throws InterruptedException {
        AppHost.waitFor(() -> true);
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        MenuItem item = menu.findItem(id);
        if (item == null || !item.isVisible()) throw new AssertionError("menu item not shown: " + a.getResources().getResourceName(id));
        menu.performIdentifierAction(id, 0);
        AppHost.waitFor(() -> true);
    }

    /** Taps an item of the running action mode's menu. */
    static void actionMode(Activity a, int id) throws InterruptedException {
        AppHost.waitFor(() -> true);
        ActionMenuView menu = find(find(a.getWindow().getDecorView(), ActionBarContextView.class), ActionMenuView.class);
        menu.getMenu().performIdentifierAction(id, 0);
        AppHost.waitFor(() -> true);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static boolean shown(Activity a, int id) throws InterruptedException {
        AppHost.waitFor(() -> true);
        MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
        return item != null && item.isVisible();
    }
}
