/*
 * Opens, creates and migrates the app's single SQLite database file, and copies that file to and
 * from gzip backups. getInstance hands out one shared helper, and dispose closes it and then runs
 * the registered listeners. getWritableDatabase records a session start time before each open.
 * onCreate builds the newest schema in one pass, while onUpgrade runs a fall-through switch from
 * the stored version up to DB_VERSION. Backup gzips the raw file to a Uri; restore unzips into a
 * cache file, opens it with a throwaway helper so that it is validated and migrated, and then
 * copies it over the live file.
 */
package com.ralvevo.naroureader.content;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.database.ArchivedNovelTable;
import com.ralvevo.naroureader.database.CacheListTable;
import com.ralvevo.naroureader.database.ListTable;
import com.ralvevo.naroureader.domain.usecases.PutPresetFilterUseCase;
import com.ralvevo.naroureader.enums.PresetFilter;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.DateUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DbOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = "DbOpenHelper";

    /**
     * DB plus DB_EXT_ROW gives the file name "reader.dat", which the public constructor, backup
     * and restore all use, so these must agree.
     */
    public static final String DB = "reader";
    public static final String DB_EXT_ROW = ".dat";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version, so a new
     * version needs a matching case at the end of the switch and the same schema change in
     * onCreate.
     */
    private static final int DB_VERSION = 26;

    private static DbOpenHelper sInstance;
    /**
     * Lazily builds one helper from the RootModule context; synchronized so that concurrent first
     * calls cannot create two helpers on the same file.
     */
    public static synchronized DbOpenHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DbOpenHelper(RootModule.getContext());
        }
        return sInstance;
    }

    /**
     * Closing and clearing sInstance makes the next getInstance open a fresh helper; the listeners
     * run even when no instance existed.
     */
    public static synchronized void dispose() {
        if (sInstance != null) {
            sInstance.close();
            sInstance = null;
        }

        // Runs after the close, so a listener that calls getInstance gets a new helper rather than
        // the closed one.
        for (final Runnable r : sDisposeListener.keySet()) r.run();
    }

    /**
     * Listeners are weak keys, so a Runnable referenced only here may be collected and never run,
     * and adding the same Runnable twice keeps one entry.
     */
    private static final WeakHashMap<Runnable, Object> sDisposeListener = new WeakHashMap<>();
    public static void addDisposeListener(@NonNull Runnable runner) {
        sDisposeListener.put(runner, null);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // The session start time is saved before the open is tried, so it is updated even when
        // opening fails; check also passes through here when it opens a restore candidate.
        try {
            GS.gs(RootModule.getContext())
                    .setLastSessionBeginAt(DateUtil.getNow().getTime());
            return super.getWritableDatabase();
        } catch (Exception e) {
            CommonUtil.log(TAG, "getWritableDatabase error", e);
            // Rethrows after logging, so callers still see the failure; check relies on that to
            // reject a bad file.
            throw e;
        }
    }

    /**
     * The handler is passed to SQLiteOpenHelper for corruption; check supplies a no-op one
     * together with its own file path as the name.
     */
    private DbOpenHelper(Context context, String name, DatabaseErrorHandler handler) {
        super(context, name, null, DB_VERSION, handler);
    }

    public DbOpenHelper(Context context) {
        this(context, DB + DB_EXT_ROW, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // list_table is created first because the views and triggers below read from it.
        db.execSQL(ListTable.CREATE_TABLE);

        db.execSQL("create table novel_table"
                + "(ncode Char(16),number integer,chapter integer,subtitle Varchar(64),status_flg Char(1),regist_date Char(10),update_date Char(10),primary key(ncode,number));");

        // tag_mst, bookmark_table and filter_table share the seq, parent_seq and is_parent layout;
        // parent_seq defaults to 0 and is_parent to '0'.
        db.execSQL("create table tag_mst(seq integer primary key autoincrement,parent_seq integer default 0,is_parent Char(1) not null default '0',name Varchar(256),priority integer);");
        db.execSQL("create table tag_table(seq integer,ncode Char(16),favorite_flg Char(1),primary key(seq,ncode));create index tag_ncode on tag_table(ncode);");
        db.execSQL("create table suggestions(ncode Char(16),src Char(16),div Char(1),regist_datetime Char(19),primary key(ncode,src));");
        db.execSQL("create table bookmark_table(seq integer primary key autoincrement,parent_seq integer default 0,is_parent Char(1) not null default '0',priority integer,name Varchar(256),url text,di_flg Char(1));");
        db.execSQL("create table filter_table(seq integer primary key autoincrement,parent_seq integer default 0,is_parent Char(1) not null default '0',list_name Varchar(256),priority integer,novel_type Char(1),reading_state Char(1),novel_state Char(1));");
        db.execSQL("create table filter_sub_table(sub_seq integer primary key autoincrement,seq integer,filter_type integer,priority integer,condition varchar(256),sub_key varchar(16));create index parent_filter_seq on filter_sub_table(seq);");
        db.execSQL("create table novel_detail_table(ncode Char(16),div integer,code integer,label text,flg Char(1),primary key(ncode,div,code));");
        db.execSQL("create table kv_table(k text,v text,update_datetime Char(19),primary key(k));");

        // The views expose rowid as _id; novel_table_view keeps only chapters whose ncode has a
        // list_table row and adds that row's rowid as parent_id.
        db.execSQL("create view list_table_view as select rowid _id, * from list_table;");
        db.execSQL("create view novel_table_view as select n.rowid _id, n.*, l.rowid parent_id from novel_table n inner join list_table l on n.ncode = l.ncode;");

        // Deleting a list_table row clears its tags, the suggestions it was the source of, its
        // detail rows and its archived copy; the archived copy's own trigger then clears its
        // novel_table rows.
        db.execSQL("create trigger list_table_trigger delete on list_table begin delete from tag_table where ncode = old.ncode; delete from suggestions where src = old.ncode; delete from novel_detail_table where ncode = old.ncode; delete from archived_novel_table where ncode = old.ncode; end;");
        db.execSQL("create trigger tag_mst_trigger delete on tag_mst begin delete from tag_table where seq = old.seq; end;");
        db.execSQL("create trigger filter_table_trigger delete on filter_table begin delete from filter_sub_table where seq = old.seq; end;");

        // list_fts mirrors list_table.keyword by using the list_table rowid as docid; the two
        // triggers keep it in step on insert and delete.
        db.execSQL("create virtual table list_fts using fts4(keyword);");
        db.execSQL("create trigger list_table_bd before delete on list_table begin delete from list_fts where docid = old.rowid; end;");
        db.execSQL("create trigger list_table_ai after insert on list_table begin insert into list_fts(docid, keyword) values(new.rowid, new.keyword); end;");

        // version 23
        db.execSQL("create table favorite_writer(_id integer primary key autoincrement,user_id text,writer text,div text,note text,registered_at text,updated_at text,unique(user_id, div));");
        db.execSQL("create table excluded(_id integer primary key autoincrement,excluded_type integer,condition text,div text,aux text,note text,registered_at text,updated_at text,unique(excluded_type, condition, div));");
        db.execSQL("create table watch(_id integer primary key autoincrement,ncode text,user_id text,div text,notified_flg text,first_up_at text,unique(ncode, div));");
        // version 24
        db.execSQL("create table ranking(_id integer primary key autoincrement,div text,r_type text,rank integer,ncode text,point integer);");
        db.execSQL(CacheListTable.createTable("cache_ranking_table"));
        db.execSQL(CacheListTable.createTable("cache_watch_table"));
        // version 25
        db.execSQL(ArchivedNovelTable.CREATE_TABLE);
        // Removing an archived novel also removes its chapter rows from novel_table.
        db.execSQL("create trigger archived_novel_table_trigger delete on archived_novel_table begin delete from novel_table where ncode = old.ncode; end;");

        // preset data
        PutPresetFilterUseCase.with(PresetFilter.All).once();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No case breaks, so control enters at the stored version and runs every later step. For
        // example, oldVersion 22 runs cases 22, 23, 24 and 25 and then stops at the empty case 26.
        switch (oldVersion) {
            case 1:
                db.execSQL("alter table list_table add column dcode char(16);");
            // The tag tables are created here without favorite_flg and priority, because cases 6
            // and 17 add those columns later in the same run.
            case 2:
                // The tables of version 3: case 6 adds favorite_flg and case 17 adds priority.
                db.execSQL("create table tag_mst(seq integer primary key autoincrement,parent_seq integer default 0,is_parent Char(1) not null default '0',name Varchar(256));");
                db.execSQL("create table tag_table(seq integer,ncode Char(16),primary key(seq,ncode));create index tag_ncode on tag_table(ncode);");
            case 3:
                db.execSQL("create table suggestions(ncode Char(16),src Char(16),div Char(1),regist_datetime Char(19),primary key(ncode,src));");
            case 4:
                db.execSQL("alter table list_table add column user_id char(16);");
            case 5:
                db.execSQL("alter table list_table add column status_flg char(1);");
                // Existing rows get '0' explicitly, because the added column has no default.
                db.execSQL("update list_table set status_flg = '0';");
            case 6:
                db.execSQL("alter table tag_table add column favorite_flg char(1);");
                db.execSQL("update tag_table set favorite_flg = '0';");
                db.execSQL("create table bookmark_table(seq integer primary key autoincrement,parent_seq integer default 0,is_parent Char(1) not null default '0',priority integer,name Varchar(256),url text,di_flg Char(1));");
            case 7:
                db.execSQL("alter table list_table add column shiori_datetime char(19) default '';");
                db.execSQL("create table filter_table(seq integer primary key autoincrement,parent_seq integer default 0,is_parent Char(1) not null default '0',list_name Varchar(256),priority integer,novel_type Char(1),reading_state Char(1),novel_state Char(1));");
                db.execSQL("create table filter_sub_table(sub_seq integer primary key autoincrement,seq integer,filter_type integer,priority integer,condition varchar(256),sub_key varchar(16));create index parent_filter_seq on filter_sub_table(seq);");
            case 8:
                db.execSQL("alter table list_table add column lock_flg char(1) default '';");
                db.execSQL("alter table filter_table add column lock_flg char(1) default '';");
            case 9:
                db.execSQL("alter table list_table add column revision_update_datetime char(19) default '';");
                db.execSQL("alter table novel_table add column chapter integer;");
                db.execSQL("create table novel_detail_table(ncode Char(16),div integer,code integer,label text,flg Char(1),primary key(ncode,div,code));");
            case 10:
                db.execSQL("alter table list_table add column story text default '';");
                db.execSQL("alter table list_table add column story_update_flg char(1) default '0';");
                db.execSQL("alter table list_table add column keyword text default '';");
                db.execSQL("alter table list_table add column keyword_update_flg char(1) default '0';");
                db.execSQL("alter table list_table add column genre integer default 0;");
            case 11:
                db.execSQL("create table kv_table(k text,v text,update_datetime Char(19),primary key(k));");
            case 12:
                db.execSQL("create view list_table_view as select rowid _id, * from list_table;");
                db.execSQL("create view novel_table_view as select n.rowid _id, n.*, l.rowid parent_id from novel_table n inner join list_table l on n.ncode = l.ncode;");
            case 13:
                db.execSQL("create trigger list_table_trigger delete on list_table begin delete from tag_table where ncode = old.ncode; delete from suggestions where src = old.ncode; delete from novel_detail_table where ncode = old.ncode; delete from archived_novel_table where ncode = old.ncode; end;");
                db.execSQL("create trigger tag_mst_trigger delete on tag_mst begin delete from tag_table where seq = old.seq; end;");
                db.execSQL("create trigger filter_table_trigger delete on filter_table begin delete from filter_sub_table where seq = old.seq; end;");
                db.execSQL("alter table list_table add column batch_datetime char(19) default '';");
                db.execSQL("update list_table set batch_datetime = revision_update_datetime;");
            case 14:
                // Only rows with div '1' are rewritten from their genre. For example, genre 1
                // gives div '1', genre 2 or 3 gives '2', and any other genre gives '3'.
                db.execSQL("update list_table set div = (case when genre = '1' then '1' else (case when genre = '2' or genre = '3' then '2' else '3' end) end) where div = '1';");
            case 15:
                db.execSQL("update list_table set genre = 0 where div = '0';");
            case 16:
                db.execSQL("alter table list_table add column del_flg char(1) default '0';");
                db.execSQL("alter table list_table add column scroll_index integer;");
            case 17:
                db.execSQL("create index list_div on list_table(div);");
                db.execSQL("alter table tag_mst add column priority integer;");
                // filter_sub_table is copied to a temporary table, recreated and refilled with its
                // old seq, filter_type, priority and condition; sub_seq is renumbered and sub_key
                // is left null.
                db.execSQL("create temporary table bk as select * from filter_sub_table;");
                db.execSQL("drop table filter_sub_table;");
                db.execSQL("create table filter_sub_table(sub_seq integer primary key autoincrement,seq integer,filter_type integer,priority integer,condition varchar(256),sub_key varchar(16));create index parent_filter_seq on filter_sub_table(seq);");
                db.execSQL("insert into filter_sub_table (seq, filter_type, priority, condition) select seq, filter_type, priority, condition from bk;");
                db.execSQL("drop table bk;");
            // Versions 18 and 19 have no steps of their own and fall straight into case 20.
            case 18:
            case 19:
            case 20:
                // The "if exists" clauses let this rebuild run whether or not an FTS table and its
                // triggers already exist.
                db.execSQL("drop trigger if exists list_table_bd;");
                db.execSQL("drop trigger if exists list_table_ai;");
                db.execSQL("drop table if exists list_fts;");
                db.execSQL("create virtual table list_fts using fts4(keyword);");
                // Fills the index from the current rows before the insert trigger exists, so each
                // existing keyword is indexed once.
                db.execSQL("insert into list_fts(docid, keyword) select _id, keyword from list_table_view;");
                db.execSQL("create trigger list_table_bd before delete on list_table begin delete from list_fts where docid = old.rowid; end;");
                db.execSQL("create trigger list_table_ai after insert on list_table begin insert into list_fts(docid, keyword) values(new.rowid, new.keyword); end;");
            case 21:
                db.execSQL("alter table list_table add column novel_type char(1);");
                // novel_type becomes '2' only where end_flg is '0' and all_no is 1, and '1' for
                // every other row.
                db.execSQL("update list_table set novel_type = case when end_flg = '0' and all_no = 1 then '2' else '1' end;");
            case 22:
                db.execSQL("update list_table set del_flg = '0' where del_flg is null;");
            case 23:
                db.execSQL("create table favorite_writer(_id integer primary key autoincrement,user_id text,writer text,div text,note text,registered_at text,updated_at text,unique(user_id, div));");
                db.execSQL("create table excluded(_id integer primary key autoincrement,excluded_type integer,condition text,div text,aux text,note text,registered_at text,updated_at text,unique(excluded_type, condition, div));");
                db.execSQL("create table watch(_id integer primary key autoincrement,ncode text,user_id text,div text,notified_flg text,first_up_at text,unique(ncode, div));");
                db.execSQL("create index list_del_flg on list_table(del_flg);");
                db.execSQL("create index novel_ncode on novel_table(ncode);");
            case 24:
                db.execSQL("create table ranking(_id integer primary key autoincrement,div text,r_type text,rank integer,ncode text,point integer);");
                db.execSQL(CacheListTable.createTable("cache_ranking_table"));
                db.execSQL(CacheListTable.createTable("cache_watch_table"));
                // This flag is stored in kv_table; its consumer is elsewhere.
                db.execSQL("insert or replace into kv_table (k,v) values('watch_list_cache_need_to_move','1');");
                // The settings below hold old tag and filter seq values; they are turned into new
                // seq values and saved in kv_table under the tag_current, tag_favorite and
                // last_filter_* keys.
                GS gs = GS.gs();
                // In this block bk's rowid stands for each tag's new seq. The rebuilt tag_mst
                // assigns seq afresh while rows are copied from bk in turn, so old seq maps to
                // bk.rowid.
                db.execSQL("create temporary table bk as select * from tag_mst;");
                // If no tag has the stored seq, the select yields no row and the kv entry is left
                // unchanged.
                db.execSQL("insert or replace into kv_table (k,v) select 'tag_current',rowid from bk where seq = " + gs.getCurrentTag() + ";");
                db.execSQL("insert or replace into kv_table (k,v) select 'tag_favorite',rowid from bk where seq = " + gs.getFavoriteTagSeq() + ";");
                // For filter_type 2 and 3 the condition holds a tag seq, so it is remapped to the
                // new seq, or to null when no tag matches.
                db.execSQL("update filter_sub_table set condition = (select rowid from bk where filter_sub_table.condition = bk.seq) where filter_type in('2','3');");

                // Only name and priority are copied back, so parent_seq and is_parent return to
                // their defaults.
                db.execSQL("drop table tag_mst;");
                db.execSQL("create table tag_mst(seq integer primary key autoincrement,parent_seq integer default 0,is_parent Char(1) not null default '0',name Varchar(256),priority integer);");
                db.execSQL("insert into tag_mst (name,priority) select name,priority from bk;");
                // bk2 pairs each ncode with its tag's new seq. It must be built before tag_table
                // is dropped and while bk still holds the old seq values; favorite_flg is not
                // carried over.
                db.execSQL("create temporary table bk2 as select m.rowid seq,t.ncode from tag_table t inner join bk m using(seq);");
                db.execSQL("drop table tag_table;");
                db.execSQL("create table tag_table(seq integer,ncode Char(16),favorite_flg Char(1),primary key(seq,ncode));create index tag_ncode on tag_table(ncode);");
                // "or ignore" skips any row that would repeat a (seq, ncode) primary key.
                db.execSQL("insert or ignore into tag_table (seq,ncode) select seq,ncode from bk2;");
                // Dropping tag_mst also dropped its trigger, so the trigger is recreated here.
                db.execSQL("create trigger tag_mst_trigger delete on tag_mst begin delete from tag_table where seq = old.seq; end;");
                db.execSQL("drop table bk;");
                db.execSQL("drop table bk2;");

                // filter_table is renumbered the same way as tag_mst: old seq maps to bk.rowid,
                // and the saved filter selections are remapped first.
                db.execSQL("create temporary table bk as select * from filter_table;");
                db.execSQL("insert or replace into kv_table (k,v) select 'last_filter_novel',rowid from bk where seq = " + gs.getLastSelectionFilterNovel() + ";");
                db.execSQL("insert or replace into kv_table (k,v) select 'last_filter_by_writer',rowid from bk where seq = " + gs.getLastSelectionFilterByWriter() + ";");
                db.execSQL("insert or replace into kv_table (k,v) select 'last_filter_writer',rowid from bk where seq = " + gs.getLastSelectionFilterWriter() + ";");

                // Child rows are pointed at the new parent seq before the parent table is dropped;
                // rows whose parent is missing get a null seq.
                db.execSQL("update filter_sub_table set seq = (select rowid from bk where filter_sub_table.seq = bk.seq);");
                db.execSQL("drop table filter_table;");
                db.execSQL("create table filter_table(seq integer primary key autoincrement,parent_seq integer default 0,is_parent Char(1) not null default '0',list_name Varchar(256),priority integer,novel_type Char(1),reading_state Char(1),novel_state Char(1));");
                db.execSQL("create trigger filter_table_trigger delete on filter_table begin delete from filter_sub_table where seq = old.seq; end;");
                // The trigger is created before the rows are copied back; only the listed columns
                // survive, so parent_seq, is_parent and lock_flg fall back to their defaults.
                db.execSQL("insert into filter_table (list_name,priority,novel_type,reading_state,novel_state) select list_name,priority,novel_type,reading_state,novel_state from bk;");
                db.execSQL("drop table bk;");
                // Keeps only the sub rows whose seq now names an existing filter, which drops
                // those set to null above, and renumbers sub_seq.
                db.execSQL("create temporary table bk as select * from filter_sub_table where seq in(select seq from filter_table);");
                db.execSQL("drop table filter_sub_table;");
                db.execSQL("create table filter_sub_table(sub_seq integer primary key autoincrement,seq integer,filter_type integer,priority integer,condition varchar(256),sub_key varchar(16));create index parent_filter_seq on filter_sub_table(seq);");
                db.execSQL("insert into filter_sub_table (seq,filter_type,priority,condition,sub_key) select seq,filter_type,priority,condition,sub_key from bk;");
                db.execSQL("drop table bk;");

                // bookmark_table is rebuilt so its seq values are renumbered; parent_seq and
                // is_parent return to their defaults.
                db.execSQL("create temporary table bk as select * from bookmark_table;");
                db.execSQL("drop table bookmark_table;");
                db.execSQL("create table bookmark_table(seq integer primary key autoincrement,parent_seq integer default 0,is_parent Char(1) not null default '0',priority integer,name Varchar(256),url text,di_flg Char(1));");
                db.execSQL("insert into bookmark_table (priority,name,url,di_flg) select priority,name,url,di_flg from bk;");
                db.execSQL("drop table bk;");

                // Renames the ranking cache keys in kv_table, each by an exact key match; a key
                // that is not present is left alone.
                db.execSQL("update kv_table set k = 'ranking_d_rank_cached_at' where k = 'rankingmrankingcached_at';");
                db.execSQL("update kv_table set k = 'ranking_w_rank_cached_at' where k = 'rankingqrankingcached_at';");
                db.execSQL("update kv_table set k = 'ranking_m_rank_cached_at' where k = 'rankingmrankedcached_at';");
                db.execSQL("update kv_table set k = 'ranking_q_rank_cached_at' where k = 'rankingqrankedcached_at';");
                db.execSQL("update kv_table set k = 'ranking_d_novel_cached_at' where k = 'rankingdrankingcached_at';");
                db.execSQL("update kv_table set k = 'ranking_w_novel_cached_at' where k = 'rankingdrankedcached_at';");
                db.execSQL("update kv_table set k = 'ranking_m_novel_cached_at' where k = 'rankingwrankingcached_at';");
                db.execSQL("update kv_table set k = 'ranking_q_novel_cached_at' where k = 'rankingwrankedcached_at';");

            case 25:
                // The new column defaults to '0', and only rows whose lock_flg is '1', '2' or '5'
                // are set to '1'.
                db.execSQL("alter table list_table add column use_archive char(1) default '0';");
                db.execSQL("update list_table set use_archive = '1' where lock_flg in('1','2','5')");
                db.execSQL(ArchivedNovelTable.CREATE_TABLE);
                // Copies every list_table row with del_flg '0' into the archive; "or ignore" skips
                // rows the archive table's constraints reject.
                db.execSQL("insert or ignore into archived_novel_table(ncode,dcode,title,user_id,writer,div,all_no,now_no,scroll_position,scroll_index,shiori_datetime,cache_mode,cache_size,cache_preload,novel_type,end_flg,status_flg,lock_flg,genre,story,story_update_flg,keyword,keyword_update_flg,del_flg,use_archive,update_datetime,revision_update_datetime,batch_datetime,regist_datetime) select ncode,dcode,title,user_id,writer,div,all_no,now_no,scroll_position,scroll_index,shiori_datetime,cache_mode,cache_size,cache_preload,novel_type,end_flg,status_flg,lock_flg,genre,story,story_update_flg,keyword,keyword_update_flg,del_flg,use_archive,update_datetime,revision_update_datetime,batch_datetime,regist_datetime from list_table where del_flg = '0';");
                // list_table_trigger is dropped and recreated, and the archive trigger added, so
                // an upgraded database ends with the same triggers that onCreate builds.
                db.execSQL("drop trigger if exists list_table_trigger;");
                db.execSQL("create trigger list_table_trigger delete on list_table begin delete from tag_table where ncode = old.ncode; delete from suggestions where src = old.ncode; delete from novel_detail_table where ncode = old.ncode; delete from archived_novel_table where ncode = old.ncode; end;");
                db.execSQL("create trigger archived_novel_table_trigger delete on archived_novel_table begin delete from novel_table where ncode = old.ncode; end;");
            // The current version has no steps; the next version's changes go here.
            case 26:
        }
    }

    /** For backup */
    static int backup(@NonNull Context context, @NonNull Uri uri) {
        // Closing the gzip stream when the try block ends writes its trailer, so the backup is a
        // complete gzip file only after this block exits.
        try (GZIPOutputStream output = new GZIPOutputStream(context.getContentResolver().openOutputStream(uri))) {
            return backup(context, output);
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException because it is a subclass;
            // the method returns a string resource id instead of throwing.
            return R.string.backup_path_not_found;
        } catch (IOException e) {
            return R.string.backup_file_write_error;
        }
    }

    private static int backup(@NonNull Context context, @NonNull OutputStream output) {
        // Gives up before touching the database when the root directory from the settings is
        // missing.
        if (!GS.gs(context).getRootDir().exists()) return R.string.backup_path_not_found;
        boolean result;
        File db = context.getDatabasePath(DB + DB_EXT_ROW);
        // Copies the raw database file byte for byte through a 64 KiB buffer, so the backup holds
        // whatever the file holds at that moment.
        try (InputStream input = new BufferedInputStream(new FileInputStream(db), 65536)) {
            CommonUtil.copy(input, output);
            result = true;
        } catch (InterruptedException | IOException e) {
            result = false;
        }
        return result ? R.string.backup_success : R.string.backup_file_write_error;
    }

    /** For restore */
    static int restore(@NonNull Context context, @NonNull Uri uri) {
        try (InputStream raw = context.getContentResolver().openInputStream(uri);
             GZIPInputStream input = new GZIPInputStream(raw, 65536)) {
            // Every outcome is returned as a string resource id: read failures give
            // backup_file_read_error and a missing source gives backup_file_not_found.
            return restore(context, input);
        } catch (FileNotFoundException e) {
            return R.string.backup_file_not_found;
        } catch (IOException e) {
            return R.string.backup_file_read_error;
        }
    }

    private static int restore(@NonNull Context context, @NonNull InputStream input) {
        // Unzips into a cache file first, so the live database is overwritten only after the
        // backup has opened as a database.
        File tmp = new File(context.getCacheDir(), "tmp" + DB_EXT_ROW);
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(tmp), 65536)) {
            CommonUtil.copy(input, output);
        } catch (InterruptedException | IOException e) {
            // now tmp is broken.
            return R.string.restore_failed;
        }
        // now tmp has backup file.
        if (!check(context, tmp.getAbsolutePath())) {
            // actually tmp is broken file.
            return R.string.backup_file_read_error;
        }

        // Past this point the candidate has been opened by check, which upgrades an older backup
        // in place, so the migrated file is what gets copied over the live one.
        boolean result;
        File db = context.getDatabasePath(DB + DB_EXT_ROW);
        try (InputStream tmpInput = new BufferedInputStream(new FileInputStream(tmp), 65536);
             OutputStream dbOutput = new BufferedOutputStream(new FileOutputStream(db), 65536)) {
            CommonUtil.copy(tmpInput, dbOutput);
            result = true;
        } catch (InterruptedException | IOException e) {
            // now db may be broken.
            result = false;
        }
        // tmp is deleted after the copy whether or not the copy succeeded.
        tmp.delete(); // ignore result
        return result ? R.string.restore_success : R.string.backup_file_read_error;
    }

    /**
     * A file passes only if SQLiteOpenHelper can open it for writing at DB_VERSION, running
     * onCreate or onUpgrade as needed; any exception, including the default onDowngrade failure
     * for a newer file, yields false.
     */
    private static boolean check(@NonNull Context context, @NonNull String path) {
        DbOpenHelper helper = null;
        try {
            // a no-op error handler keeps a corrupt file from being deleted
            helper = new DbOpenHelper(context, path, database -> {});
            // The open runs through the overridden getWritableDatabase, which logs and rethrows,
            // and the catch below turns that into false.
            helper.getWritableDatabase(); // check occurs error.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The helper is always closed so that restore can read and then delete the file;
            // errors while closing are ignored.
            if (helper != null) try { helper.close(); } catch (Exception e) { /* ignore */ }
        }
    }
}
