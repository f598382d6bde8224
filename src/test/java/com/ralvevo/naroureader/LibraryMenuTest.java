/*
 * Tests the library's per-novel context menu, the selection mode's menu and the novel info dialog,
 * each on a fresh app that Library.host() builds in the constructor. A test stores novels with
 * Library.novel and opens the library with open(rows), which waits until exactly that many titles
 * show. It then drives menus through menuOf, Library.choose and Library.button and checks the
 * intents started, the repository rows and the row badges that result. Changes arrive after the
 * taps, so most checks poll with AppHost.waitFor.
 */
package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;

import com.ralvevo.naroureader.activities.ImportViewerActivity;
import com.ralvevo.naroureader.activities.IndexPageActivity;
import com.ralvevo.naroureader.dialogs.CommonDialogFragment;
import com.ralvevo.naroureader.dialogs.ContextMenuDialogFragment;
import com.ralvevo.naroureader.dialogs.EditDialogFragment;
import com.ralvevo.naroureader.dialogs.NovelInfoDialogFragment;
import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.fragments.NovelListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LibraryMenuTest {
    /**
     * Made in the constructor, and JUnit makes a new instance for each test method, so every test
     * gets its own reset app.
     */
    private final AppHost host;
    private Activity library;
    private NovelListFragment list;

    public LibraryMenuTest() throws Exception {
        host = Library.host();
    }

    private void open(int rows) throws Exception {
        library = Library.open(host);
        // The assignment inside the condition keeps the fragment once it is found with its view in
        // place.
        AppHost.waitFor(() -> (list = Library.find(library, NovelListFragment.class)) != null && list.getView() != null);
        // Waiting for exactly rows titles means every stored novel is on screen before the test
        // goes on.
        AppHost.waitFor(() -> Library.texts(list, R.id.title).size() == rows);
    }

    /**
     * The tap goes to the row's overflow area, which opens the context menu dialog; a tap on the
     * row itself would open the novel.
     */
    private Dialog menuOf(String title) throws Exception {
        Library.row(list, R.id.title, title).findViewById(R.id.overflowContainer).performClick();
        return Library.dialog(list, ContextMenuDialogFragment.class);
    }

    /**
     * The ActionMode is reached through the fragment's mActionMode wrapper; the tests expect null
     * here once the mode has ended.
     */
    private ActionMode mode() {
        ReaderActionMode m = ReflectionHelpers.getField(list, "mActionMode");
        return ReflectionHelpers.getField(m, "mode");
    }

    @Test
    public void theMenuOpensTheNovelsInfoPagesAndShare() throws Exception {
        // User id 100 forms the writer page URL expected below.
        Library.novel("n1000aa", "連載", "作者A", "100", "1", 150, 120, "2026-01-01 10:00:00");
        open(1);
        Library.choose(menuOf("連載"), R.string.list_context_menu_show_novel_info);
        assertTrue(Library.dialog(list, NovelInfoDialogFragment.class).isShowing());

        // Each entry holds the menu string id, the activity it must start and the KEY_URL
        // expected, or null when the URL is not checked.
        String[][] pages = {
                {"" + R.string.list_context_menu_show_writer_page, ImportViewerActivity.class.getName(), "https://mypage.syosetu.com/100/"},
                {"" + R.string.list_context_menu_show_in_internal_browser, ImportViewerActivity.class.getName(), "https://ncode.syosetu.com/n1000aa/"},
                {"" + R.string.list_context_menu_show_index, IndexPageActivity.class.getName(), null},
        };
        // Library.choose pauses before each tap, so the navigation throttle lets every start
        // through.
        for (String[] page : pages) {
            Library.choose(menuOf("連載"), Integer.parseInt(page[0]));
            Intent i = Library.started(library);
            assertEquals(page[1], i.getComponent().getClassName());
            if (page[2] != null) assertEquals(page[2], i.getStringExtra("KEY_URL"));
        }
        // The external browser is reached with an ACTION_VIEW intent whose data is the novel page.
        Library.choose(menuOf("連載"), R.string.list_context_menu_show_in_external_browser);
        Intent web = Library.started(library);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://ncode.syosetu.com/n1000aa/", web.getDataString());

        Library.choose(menuOf("連載"), R.string.list_context_menu_share);
        // Share starts a chooser; the intent being shared sits inside it as EXTRA_INTENT.
        Intent share = Library.started(library).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://ncode.syosetu.com/n1000aa/"));
    }

    @Test
    public void excludeKeepsANoteAndDeleteRemovesAfterConfirming() throws Exception {
        Library.novel("n1000aa", "残す", "作者A", "100", "1", 3, 0, "2026-01-03 10:00:00");
        Library.novel("n2000aa", "除外", "作者B", "200", "1", 3, 0, "2026-01-02 10:00:00");
        Library.novel("n3000aa", "削除", "作者C", "300", "1", 3, 0, "2026-01-01 10:00:00");
        open(3);

        // Exclude asks for a note; confirming stores the note in the novel's detail and sets
        // del_flg to "2", and the row then leaves the list.
        Library.choose(menuOf("除外"), R.string.list_context_menu_exclude);
        Dialog note = Library.dialog(list, EditDialogFragment.class);
        EditText text = Library.view(note, EditText.class);
        text.setText("合わなかった");
        Library.button(note, DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> "合わなかった".equals(RepositoryModule.provideNovelDetail().getNote("n2000aa")));
        assertEquals("2", RepositoryModule.provideNovel().get("n2000aa").getDelFlg());
        AppHost.waitFor(() -> !Library.texts(list, R.id.title).contains("除外"));

        // The novel to delete has an archive an older version kept, and two stored episodes.
        android.database.sqlite.SQLiteDatabase db = com.ralvevo.naroureader.content.DbOpenHelper.getInstance().getWritableDatabase();
        // The row is copied into archived_novel_table and two episodes are added to novel_table,
        // so the delete has both to remove.
        db.execSQL("insert into archived_novel_table select * from list_table where ncode = 'n3000aa'");
        db.execSQL("insert into novel_table(ncode,number,subtitle) values('n3000aa',1,'一話'),('n3000aa',2,'二話')");
        assertEquals(2, RepositoryModule.provideEpisode().getCount("n3000aa"));
        Library.choose(menuOf("削除"), R.string.list_context_menu_delete);
        Dialog confirm = Library.dialog(list, CommonDialogFragment.class);
        // The negative button cancels, and the row stays.
        Library.button(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Library.texts(list, R.id.title).contains("削除"));
        Library.choose(menuOf("削除"), R.string.list_context_menu_delete);
        // Accepting deletes the row, its archive and its two episodes, and a snackbar names the
        // title.
        Library.button(Library.dialog(list, CommonDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> !Library.texts(list, R.id.title).contains("削除"));
        assertNull(RepositoryModule.provideNovel().get("n3000aa"));
        assertEquals("its stored episodes go with it", 0, RepositoryModule.provideEpisode().getCount("n3000aa"));
        assertTrue(Library.snackbar(library).contains("削除"));
    }

    @Test
    public void aSelectionHasItsOwnMenuAndTheQuickFavourite() throws Exception {
        long a = Library.novel("n1000aa", "一", "作者A", "100", "1", 3, 0, "2026-01-03 10:00:00");
        Library.novel("n2000aa", "二", "作者B", "200", "1", 3, 0, "2026-01-02 10:00:00");
        long c = Library.novel("n3000aa", "三", "作者C", "300", "1", 3, 0, "2026-01-01 10:00:00");
        // A tag made the favourite tag, so the quick star below has something to toggle.
        TagMaster star = new TagMaster(0, false);
        star.name = "お気に入り";
        long fav = ContentUris.parseId(RepositoryModule.provideTagMst().put(star));
        com.ralvevo.naroureader.settings.DBS.favoriteTag(fav);
        open(3);

        // A long press starts selection mode, whose title counts the selected rows: 1 here, 3
        // after select all.
        Library.row(list, R.id.title, "一").performLongClick();
        assertEquals("1", mode().getTitle().toString());
        mode().getMenu().performIdentifierAction(R.id.context_menu_select_all, 0);
        assertEquals("3", mode().getTitle().toString());
        // Reversing all three leaves nothing selected, and the mode ends.
        mode().getMenu().performIdentifierAction(R.id.context_menu_select_reverse, 0);
        assertNull(mode());

        Library.row(list, R.id.title, "一").performLongClick();
        // In the mode, this tap adds 三 to the selection (2 rows) and starts nothing.
        Library.row(list, R.id.title, "三").performClick();
        // A tap in the mode selects instead of opening the novel.
        assertNull(Library.started(library));
        // Overflow ends the mode and opens the context menu for the selection, which lacks the
        // single-novel info entry.
        mode().getMenu().performIdentifierAction(R.id.context_menu_overflow, 0);
        assertNull(mode());
        Dialog menu = Library.dialog(list, ContextMenuDialogFragment.class);
        assertFalse(Library.has(menu, R.string.list_context_menu_show_novel_info));
        Library.choose(menu, R.string.list_context_menu_delete);
        // Both selected novels, 一 and 三, are deleted, leaving only 二.
        Library.button(Library.dialog(list, CommonDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> Library.texts(list, R.id.title).equals(Arrays.asList("二")));
        assertNull(RepositoryModule.provideNovel().get(a));
        assertNull(RepositoryModule.provideNovel().get(c));

        // The star beside "tags" toggles the favourite tag on the novel.
        Dialog single = menuOf("二");
        ListView items = Library.view(single, ListView.class);
        // The star sits in the tag entry's row view, so that view is built through the adapter's
        // getView and its quickIcon clicked directly.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getAdapter().getItemId(i) == R.string.list_context_menu_set_tag) {
                items.getAdapter().getView(i, null, items).findViewById(R.id.quickIcon).performClick();
            }
        }
        AppHost.waitFor(() -> {
            // The tag cursor for n2000aa and the favourite tag has one row once the star has set
            // it.
            try (android.database.Cursor t = RepositoryModule.provideTag().provideCursor("n2000aa", fav)) {
                return t.getCount() == 1;
            }
        });
    }

    @Test
    public void aTrialNovelCanBeImportedFromTheMenu() throws Exception {
        long trial = Library.novel("n1000aa", "試し読み", "作者A", "100", "1", 3, 0, "2026-01-03 10:00:00");
        Library.novel("n2000aa", "取り込み済み", "作者B", "200", "1", 3, 0, "2026-01-02 10:00:00");
        android.content.ContentValues cv = new android.content.ContentValues();
        // del_flg "1" makes the novel a trial one; it is written without a change notice before
        // the library opens.
        cv.put("del_flg", "1");
        RepositoryModule.provideNovel().updateWithoutNotify("n1000aa", cv);
        // Trial novels show only under a filter that lists them (the preset "trial" one).
        Library.filter(R.string.filter_preset_trial_name);
        open(1);

        // The counter is registered before the import, so the update run that the import starts is
        // counted.
        java.util.concurrent.atomic.AtomicInteger runs = Jobs.updateRuns();
        Library.choose(menuOf("試し読み"), R.string.action_viewer_import);
        // Importing sets del_flg back to "0", after which the trial filter lists nothing.
        AppHost.waitFor(() -> "0".equals(RepositoryModule.provideNovel().get(trial).getDelFlg()));
        AppHost.waitFor(() -> Library.texts(list, R.id.title).isEmpty());
        // The import's update run ends within this case, so that it cannot reach into the next case's data.
        Jobs.await(() -> runs.get() == 1 && Jobs.state("UpdateNovelService").isFinished());
    }

    @Test
    public void theInfoDialogCopiesAndMakesTheWriterAFavouriteOrExcluded() throws Exception {
        Library.novel("n1000aa", "連載", "作者A", "100", "1", 3, 0, "2026-01-01 10:00:00");
        open(1);
        Library.choose(menuOf("連載"), R.string.list_context_menu_show_novel_info);
        Dialog info = Library.dialog(list, NovelInfoDialogFragment.class);

        // Copy title and URL puts the title, a newline and the novel page URL on the clipboard.
        Library.pick(Library.popup(info.findViewById(R.id.titleOverflow)), R.id.action_copy_title_and_url);
        android.content.ClipboardManager clip = (android.content.ClipboardManager) library.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("連載\nhttps://ncode.syosetu.com/n1000aa/", clip.getPrimaryClip().getItemAt(0).getText().toString());

        ListView writer = Library.popup(info.findViewById(R.id.userOverflow));
        // A writer who is not yet a favourite has no "unset favourite" entry, so position returns
        // -1.
        assertEquals(-1, Library.position(writer, R.id.action_unset_favorite));
        // Making the writer a favourite asks for a note, which is stored with the favourite under
        // user id 100.
        Library.pick(writer, R.id.action_set_favorite);
        Dialog note = Library.dialog(list, EditDialogFragment.class);
        Library.view(note, EditText.class).setText("次も読む");
        Library.button(note, DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> RepositoryModule.provideFavoriteWriter().getUsers().containsKey("100"));
        assertEquals("次も読む", RepositoryModule.provideFavoriteWriter().getUsers().get("100").note);
        AppHost.waitFor(() -> info.findViewById(R.id.userFavorite).getVisibility() == android.view.View.VISIBLE);

        // Exclusion asks for a reason too; confirming with the field empty still marks the writer
        // excluded, and the menu then offers unset.
        Library.pick(Library.popup(info.findViewById(R.id.userOverflow)), R.id.action_set_exclude);
        Dialog why = Library.dialog(list, EditDialogFragment.class);
        Library.button(why, DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> info.findViewById(R.id.userExcluded).getVisibility() == android.view.View.VISIBLE);
        assertTrue(Library.position(Library.popup(info.findViewById(R.id.userOverflow)), R.id.action_unset_exclude) >= 0);
    }

    /**
     * Picks an entry that asks for confirmation, then accepts it.
     */
    private void confirm(String title, int entry) throws Exception {
        Library.choose(menuOf(title), entry);
        Library.button(Library.dialog(list, CommonDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Whether the badge view in the row with this title is visible.
     */
    private boolean shown(String title, int badge) {
        return Library.row(list, R.id.title, title).findViewById(badge).getVisibility() == android.view.View.VISIBLE;
    }

    @Test
    public void theLegacyArchiveIsUsedLeftAndDeleted() throws Exception {
        // now_no is 1, so the novel has a bookmark.
        Library.novel("n1000aa", "保存版", "作者A", "100", "1", 3, 1, "2026-01-01 10:00:00");
        // An archive as an older version kept it (the database upgrade's own copy).
        com.ralvevo.naroureader.content.DbOpenHelper.getInstance().getWritableDatabase().execSQL(
                "insert into archived_novel_table(ncode,dcode,title,user_id,writer,div,all_no,now_no,scroll_position,scroll_index,shiori_datetime,cache_mode,cache_size,cache_preload,novel_type,end_flg,status_flg,lock_flg,genre,story,story_update_flg,keyword,keyword_update_flg,del_flg,use_archive,update_datetime,revision_update_datetime,batch_datetime,regist_datetime)"
                        + " select ncode,dcode,title,user_id,writer,div,all_no,now_no,scroll_position,scroll_index,shiori_datetime,cache_mode,cache_size,cache_preload,novel_type,end_flg,status_flg,lock_flg,genre,story,story_update_flg,keyword,keyword_update_flg,del_flg,use_archive,update_datetime,revision_update_datetime,batch_datetime,regist_datetime from list_table");
        open(1);
        // Once the archive copy exists, the row shows its archive badge.
        assertTrue(shown("保存版", R.id.hasArchive));
        Dialog menu = menuOf("保存版");
        // While the archive is not in use, only the "on" entry is offered.
        assertFalse(Library.has(menu, R.string.list_context_menu_use_archive_off));
        Library.choose(menu, R.string.list_context_menu_use_archive_on);
        Library.button(Library.dialog(list, CommonDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> shown("保存版", R.id.useArchive));
        // A pause after the dialog keeps the row tap clear of the navigation throttle.
        Library.pause();
        Library.row(list, R.id.title, "保存版").performClick();
        // With the archive in use, the row tap opens ChapterListActivity.
        assertEquals(com.ralvevo.naroureader.activities.ChapterListActivity.class.getName(), Library.started(library).getComponent().getClassName());

        // Turning the archive off hides the in-use badge; deleting it then hides the archive
        // badge.
        confirm("保存版", R.string.list_context_menu_use_archive_off);
        AppHost.waitFor(() -> !shown("保存版", R.id.useArchive));
        confirm("保存版", R.string.list_context_menu_delete_archive);
        AppHost.waitFor(() -> !shown("保存版", R.id.hasArchive));
    }
}
