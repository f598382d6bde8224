/*
 * Holds one novel's listing record for the reader: identity codes, title and writer, reading
 * progress and bookmark, status flags, timestamps, genre, and a per-novel CacheSetting. Beans are
 * filled from a database Cursor by update(). update() uses an Accessor that looks up column
 * indices once, so many rows can be read without repeated name lookups. Flag columns stay as
 * strings and are read by predicate methods, while div chooses which hosts and API type the URL
 * helpers use. Arrays of beans go to bytes and back through Java serialization, and the transient
 * story and keyword are included only when setSerializeStory(true) was called before writing.
 */
package com.ralvevo.naroureader.beans;

import android.database.Cursor;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.SerializeUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Java serialization writes every non-transient field by default, and clone() gives a shallow
 * copy.
 */
@SuppressWarnings("SpellCheckingInspection")
public class ListBean implements Serializable, INcodeBean, Cloneable {

    /**
     * Stays -1 when the bean was not loaded from a cursor with an _id column, because update()
     * sets it only when that column exists.
     */
    private   long        id = -1L;
    public    static final String KEY = "KEY_LIST_BEAN";
    private   String      ncode;       // 作品コード
    private   String      dcode;       // 作者コード
    private   String      title;       // タイトル
    private   String      userId;    // ユーザーID
    private   String      writer;      // 作者
    private   String      div;         // 一般ノクターン区分
    private   int         allNo;       // 全体の話数
    private   int         nowNo;       // 読んでいる話数
    private   int         scrollPosition;    // しおり
    private   int         scrollIndex;    // しおり
    private   String      shioriDatetime; // しおり保存時刻

     /**
      * Created on first use by getCS(), so a bean that never touched cache settings holds null
      * here; copyUncertaintiesFrom() and clone() share one instance between beans.
      */
     private CacheSetting cs;
    public   static final String COL_NAME_USE_ARCHIVE  = "use_archive";
    public   static final String COL_NAME_HAS_ARCHIVE  = "has_archive";
    /**
     * Column for an unread count that only some queries supply; update() reads it only when the
     * cursor has it.
     */
    private   static final String COL_NAME_COUNT        = "cnt_unread";
    private   int         unread;         // 未読数

    private String      novelType;   // 小説種別
    private String      endFlg;      // 連載状態
    private String      statusFlg;
    private String      lockFlg;     // 保留フラグ
    private String      delFlg;      // 取り込み状態フラグ

    private String updateDatetime;   // 情報更新日時
    private String registDatetime;   // 情報登録日時
    private String revisionUpdateDatetime;   // 部分更新日時
    private String batchDatetime;   // バッチ処理日時

    private String storyUpdateFlg;     // 更新フラグ
    private String keywordUpdateFlg;     // 更新フラグ
    public static final String COL_NAME_TAG_STR          = "tag_str";

    /**
     * List selection state; update() resets it to false on every load.
     */
    private boolean checked;
    private int genre;
    private int point;
    private int rank;

    /**
     * Read by writeObject() and, once defaultReadObject() has restored it, by readObject(), so
     * writer and reader agree on whether story and keyword follow the default fields.
     */
    private boolean isSerializeStory;

    /**
     * Both hold "1" for true; clearState() resets useArchive to "0", while a fresh bean holds null
     * in both until they are set.
     */
    private String hasArchive;
    private String useArchive;

    /**
     * Returns null for a null or empty cursor; otherwise moves to the first row and reads only
     * that row, whatever position the cursor had before.
     */
    public static ListBean newInstance(Cursor c) {
        return (c != null && c.moveToFirst()) ? new ListBean(c) : null;
    }

    public ListBean() {
    }

    public ListBean(String ncode, String div) {
        this();
        this.div = div;
        this.ncode = ncode;
    }

    public ListBean(Cursor c) {
        this(c, false);
    }

    /**
     * Builds a new Accessor for this one row; the three-argument constructor lets callers reuse
     * one Accessor across many rows.
     */
    public ListBean(Cursor c, boolean clearStory) {
        this(c, new Accessor(c), clearStory);
    }

    public ListBean(Cursor c, Accessor ac, boolean clearStory) {
        this();
        update(c, ac, clearStory);
    }

    /**
     * Copies the current cursor row into this bean, so the cursor must already sit on a row. The
     * accessor is resolved again against this cursor when it was never updated or has no ncode
     * column, so a reused accessor must come from a cursor with the same column layout. Only the
     * _id, unread count, has_archive and use_archive columns are optional; when one is absent the
     * bean keeps its previous value for it.
     */
    public void update(Cursor c, Accessor ac, boolean clearStory) {
        if (!ac.isInitialized()) {
            ac.update(c);
        }
        if (ac.id >= 0) {
            this.setId(c.getLong(ac.id));
        }
        this.setTitle(c.getString(ac.title));
        this.setWriter(c.getString(ac.writer));
        this.setNcode(c.getString(ac.ncode));
        this.setDcode(c.getString(ac.dcode));
        this.setUserId(c.getString(ac.userId));
        this.setDiv(c.getString(ac.div));
        this.setAllNo(c.getInt(ac.allNo));
        this.setNowNo(c.getInt(ac.nowNo));
        this.setShioriDatetime(c.getString(ac.shioriDatetime));
        // cache_mode is stored as text and parsed, so a null or non-numeric value throws
        // NumberFormatException and stops the load with the earlier fields already set. The cache
        // setters go through getCS() and create a CacheSetting if none exists yet.
        this.setCacheMode(Integer.parseInt(c.getString(ac.cacheMode)));
        this.setCachePreload(c.getInt(ac.cachePreload));
        this.setCacheSize(c.getInt(ac.cacheSize));
        this.setScrollPosition(c.getInt(ac.scrollPosition));
        this.setScrollIndex(c.getInt(ac.scrollIndex));

        this.setNovelType(c.getString(ac.novelType));
        this.setEndFlg(c.getString(ac.endFlg));
        this.setStatusFlg(c.getString(ac.statusFlg));
        this.setLockFlg(c.getString(ac.lockFlg));
        this.setDelFlg(c.getString(ac.delFlg));
        this.setUpdateDatetime(c.getString(ac.updateDatetime));
        this.setRegistDatetime(c.getString(ac.registDatetime));
        this.setRevisionUpdateDatetime(c.getString(ac.revisionUpdateDatetime));
        this.setBatchDatetime(c.getString(ac.batchDatetime));

        // genre is parsed from text as well, with the same NumberFormatException on a null or
        // non-numeric value.
        this.setGenre(Integer.parseInt(c.getString(ac.genre)));
        // With clearStory the story and keyword text stay null even when the cursor has them,
        // while their update flags below are still read.
        if (clearStory) {
            this.setStory(null);
            this.setKeyword(null);
        } else {
            this.setStory(c.getString(ac.story));
            this.setKeyword(c.getString(ac.keyword));
        }
        // The setters turn anything other than "1", null included, into "0".
        this.setStoryUpdated(c.getString(ac.storyUpdated));
        this.setKeywordUpdated(c.getString(ac.keywordUpdated));
        if (ac.countIndex >= 0) {
            this.setUnread(c.getInt(ac.countIndex));
        }
        if (ac.hasArchive >= 0) {
            this.hasArchive(c.getString(ac.hasArchive));
        }
        if (ac.useArchive >= 0) {
            this.useArchive(c.getString(ac.useArchive));
        }
        this.setChecked(false);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Never returns null; a missing user id reads as an empty string, and getShioriDatetime() and
     * getDcode() do the same.
     */
    public String getUserId() {
        return userId == null ? "" : userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWriter() {
        return writer;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    @Override
    public String getNcode() {
        return ncode;
    }

    public void setNcode(String ncode) {
        this.ncode = ncode;
    }

    public String getDiv() {
        return div;
    }

    public void setDiv(String div) {
        this.div = div;
    }

    public int getAllNo() {
        return allNo;
    }

    public void setAllNo(int allNo) {
        this.allNo = allNo;
    }

    public int getNowNo() {
        return nowNo;
    }

    public void setNowNo(int nowNo) {
        this.nowNo = nowNo;
    }

    // 100 = scrolled to the end of the episode
    public int getNextNo() {
        // Example: nowNo 5 with scrollPosition 100 gives 6, so reading resumes at the following
        // episode; any other position gives 5.
        return getNowNo() + ((100 == getScrollPosition()) ? 1 : 0);
    }

    public int getScrollPosition() {
        return scrollPosition;
    }

    public void setScrollPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    public int getScrollIndex() {
        return scrollIndex;
    }

    public void setScrollIndex(int scrollIndex) {
        this.scrollIndex = scrollIndex;
    }

    public String getShioriDatetime() {
        return shioriDatetime == null ? "" : shioriDatetime;
    }

    public void setShioriDatetime(String shioriDatetime) {
        this.shioriDatetime = shioriDatetime;
    }

    public int getCacheSize() {
        return getCS().getCacheSize();
    }

    /**
     * setCacheSize, setCachePreload and setCacheMode are private, so outside this class those
     * values change only through update() or by replacing the CacheSetting.
     */
    private void setCacheSize(int cacheSize) {
        getCS().setCacheSize(cacheSize);
    }

    public int getCachePreload() {
        return getCS().getCachePreload();
    }

    private void setCachePreload(int cachePreload) {
        getCS().setCachePreload(cachePreload);
    }

    public int getUnread() {
        return unread;
    }

    private void setUnread(int unread) {
        this.unread = unread;
    }

    public String getNovelType() {
        return novelType;
    }

    public void setNovelType(String novelType) {
        this.novelType = novelType;
    }

    /**
     * A novelType of "2" marks a short work, which changes the label chosen by getEndFlgLabelId().
     */
    public boolean isShort() {
        return "2".equals(novelType);
    }

    public String getEndFlg() {
        return endFlg;
    }

    public void setEndFlg(String endFlg) {
        this.endFlg = endFlg;
    }

    /**
     * Short works always get the short label whatever endFlg holds; otherwise endFlg "0" selects
     * end_flg_on, and any other value, null included, selects end_flg_off.
     */
    public int getEndFlgLabelId() {
        if (isShort()) {
            return R.string.novel_type_tanpen;
        }
        return "0".equals(endFlg) ? R.string.end_flg_on : R.string.end_flg_off;
    }

    public String getStatusFlg() {
        return statusFlg;
    }

    public void setStatusFlg(String statusFlg) {
        this.statusFlg = statusFlg;
    }

    /**
     * Only lockFlg "1" or "2" count as locked; the values "3" to "5" are alert states read by
     * hasAlert() instead.
     */
    public boolean isLocked() {
        return "1".equals(lockFlg) || "2".equals(lockFlg);
    }

    /**
     * Null reads as "0", so copyUncertaintiesFrom() stores "0" rather than null when the source
     * has no lock flag.
     */
    public String getLockFlg() {
        return lockFlg == null ? "0" : lockFlg;
    }

    public void setLockFlg(String lockFlg) {
        this.lockFlg = lockFlg;
    }

    public String getDelFlg() {
        return delFlg;
    }

    public void setDelFlg(String delFlg) {
        this.delFlg = delFlg;
    }

    /**
     * delFlg "1", "2" and "0" select trial, excluded and imported; null or any other value makes
     * all three false.
     */
    public boolean isTrial() {
        return "1".equals(delFlg);
    }

    public boolean isExecluded() {
        return "2".equals(delFlg);
    }

    public boolean isImported() {
        return "0".equals(delFlg);
    }

    public boolean isNoSearchResult() {
        return "3".equals(lockFlg);
    }

    /**
     * Clearing writes "0", which also wipes any other lock state such as "1" or "5", and setting
     * overwrites with "3"; setDeleted() works the same way with "5".
     */
    public void setNoSearchResult(boolean noSearchResult) {
        lockFlg = noSearchResult ? "3" : "0";
    }

    public boolean isNeedAgeAuth() {
        return "4".equals(lockFlg);
    }

    public boolean isDeleted() {
        return "5".equals(lockFlg);
    }

    public void setDeleted(boolean deleted) {
        lockFlg = deleted ? "5" : "0";
    }

    /**
     * True for lockFlg "3", "4" or "5"; the locked values "1" and "2" raise no alert.
     */
    public boolean hasAlert() {
        return isNoSearchResult() || isNeedAgeAuth() || isDeleted();
    }

    public String getUpdateDatetime() {
        return updateDatetime;
    }

    public void setUpdateDatetime(String updateDatetime) {
        this.updateDatetime = updateDatetime;
    }

    public String getRegistDatetime() {
        return registDatetime;
    }

    public void setRegistDatetime(String registDatetime) {
        this.registDatetime = registDatetime;
    }

    public String getRevisionUpdateDatetime() {
        return revisionUpdateDatetime;
    }

    public void setRevisionUpdateDatetime(String revisionUpdateDatetime) {
        this.revisionUpdateDatetime = revisionUpdateDatetime;
    }

    public String getBatchDatetime() {
        return batchDatetime;
    }

    public void setBatchDatetime(String batchDatetime) {
        this.batchDatetime = batchDatetime;
    }

    /**
     * Any div other than "0", null included, counts here, so getApiType() and getGenreLabel() pick
     * the adult API and genre table for it.
     */
    private boolean isNovel18() {
        return !"0".equals(div);
    }

    public String getApiType() {
        return isNovel18() ? "novel18api" : "novelapi";
    }

    /**
     * getServer() sends div "1", "2" and "3" to the adult host, while getServerD() does so only
     * for "1" and "2"; for div "3" getServer() gives novel18 but getServerD() gives novelcom.
     */
    public String getServer() {
        return "1".equals(div) || "2".equals(div) || "3".equals(div)
                ? "novel18"
                : "ncode";
    }

    public String getServerD() {
        return "1".equals(div) || "2".equals(div)
                ? "novelcom18"
                : "novelcom";
    }

    /**
     * The work page is keyed by ncode on the host from getServer(); a null ncode is formatted as
     * the text "null".
     */
    public String getUrl() {
        return String.format("https://%s.syosetu.com/%s/", getServer(), ncode);
    }

    public String getInfoUrl() {
        return String.format("https://%1$s.syosetu.com/novelview/infotop/ncode/%2$s/", getServer(), ncode);
    }

    /**
     * The review list is keyed by dcode rather than ncode, on the host from getServerD().
     */
    public String getReviewUrl() {
        return String.format("https://%1$s.syosetu.com/novelreview/list/ncode/%2$s/", getServerD(), dcode);
    }

    public String getUserPageUrl() {
        return getUserPageUrl(div, userId);
    }

    /**
     * Example: div "2" gives the prefix "x" in front of the mypage host, while div "0" gives none;
     * userId goes in as given. The method is static, so callers can build the link without a bean.
     */
    public static String getUserPageUrl(String div, String userId) {
        String prefix = "1".equals(div) || "2".equals(div) || "3".equals(div)
                ? "x"
                : "";
        return String.format("https://%1$smypage.syosetu.com/%2$s/", prefix, userId);
    }

    @Override
    public String toString() {
        return "title["
                + title
                + "]writer["
                + writer
                + "]ncode["
                + ncode
                + "]div["
                + div
                + "]novelType["
                + novelType
                + "]allNo["
                + allNo
                + "]nowNo["
                + nowNo
                + "]scPos["
                + scrollPosition
                + "]scIdx["
                + scrollIndex
                + "]endFlg["
                + endFlg
                + "]lockFlg["
                + lockFlg
                + "]batchDatetime["
                + batchDatetime
                + "]updateDatetime["
                + updateDatetime
                + "]registDatetime["
                + registDatetime
                + "]";
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getStory() {
        return story;
    }

    public void setStory(String story) {
        this.story = story;
    }

    public String getStoryUpdateFlg() {
        return storyUpdateFlg;
    }

    public boolean isStoryUpdated() {
        return "1".equals(storyUpdateFlg);
    }

    public void setStoryUpdated(String updateFlg) {
        storyUpdateFlg = "1".equals(updateFlg) ? "1" : "0";
    }

    private transient String story;

    public int getGenre() {
        return genre;
    }

    public void setGenre(int genre) {
        this.genre = genre;
    }

    /**
     * div decides which table reads the same genre number: the adult table when isNovel18() holds,
     * the general table otherwise.
     */
    public String getGenreLabel() {
        return isNovel18()
                ? ApiUtil.Genre.NocGenre.get(genre)
                : ApiUtil.Genre.NormalGenre.get(genre);
    }

    public String getDcode() {
        return dcode == null ? "" : dcode;
    }

    public void setDcode(String dcode) {
        this.dcode = dcode;
    }

    /**
     * Copies only the listed fields from item onto this bean and leaves title, writer, counts,
     * type, genre and the update and batch times as they are. Getters that turn null into "" or
     * "0" (dcode, userId, shioriDatetime, lockFlg) put those defaults here when the source field
     * is null. The CacheSetting is shared, not copied, so later cache edits on either bean show on
     * both. scrollIndex and hasArchive are not copied.
     */
    public void copyUncertaintiesFrom(ListBean item) {
        setId(item.getId());
        setDcode(item.getDcode());
        setUserId(item.getUserId());
        cs = item.cs;
        setNowNo(item.getNowNo());
        setShioriDatetime(item.getShioriDatetime());
        setScrollPosition(item.getScrollPosition());
        setStatusFlg(item.getStatusFlg());
        setLockFlg(item.getLockFlg());
        setDelFlg(item.getDelFlg());
        setRegistDatetime(item.getRegistDatetime());
        setRevisionUpdateDatetime(item.getRevisionUpdateDatetime());
        // The raw flags are copied directly, bypassing the "1"/"0" rule of setStoryUpdated(), so a
        // null flag in the source stays null here.
        storyUpdateFlg = item.getStoryUpdateFlg();
        keywordUpdateFlg = item.getKeywordUpdateFlg();
        useArchive = item.useArchive;
    }

    /**
     * Also drops dcode and userId, which clearState() keeps; both then read as empty strings
     * through their getters.
     */
    public void clearUncertainties() {
        dcode = null;
        userId = null;
        clearState();
    }

    /**
     * Afterward the cache getters see a new default CacheSetting from getCS(), and useArchive()
     * returns false.
     */
    public void clearState() {
        cs                  = null;
        nowNo               = 0;
        shioriDatetime      = null;
        scrollPosition      = 0;
        statusFlg           = null;
        lockFlg             = null;
        delFlg              = null;
        revisionUpdateDatetime = null;
        storyUpdateFlg      = null;
        keywordUpdateFlg    = null;
        useArchive          = "0";
    }

    /**
     * Creating the setting on first access lets every cache accessor work even on a bean never
     * loaded from a cursor.
     */
    private CacheSetting getCS() {
        if (cs == null) {
            cs = new CacheSetting();
        }
        return cs;
    }

    public void setCacheSetting(CacheSetting cacheSetting) {
        this.cs = cacheSetting;
    }

    public int getCacheMode() {
        return getCS().getCacheMode();
    }

    private void setCacheMode(int mode) {
        getCS().setCacheMode(mode);
    }

    public boolean isCacheAutoGet() {
        return getCS().isAutoCache();
    }

    public void setCacheAutoGet(boolean autoCache) {
        getCS().setAutoCache(autoCache);
    }

    private boolean isCacheAutoDelete() {
        return getCS().isAutoDelete();
    }

    public void setCacheAutoDelete(boolean autoDelete) {
        getCS().setAutoDelete(autoDelete);
    }

    public boolean isCacheAutoComplete() {
        return getCS().isAutoComplete();
    }

    public void setCacheAutoComplete(boolean autoComplete) {
        getCS().setAutoComplete(autoComplete);
    }

    public boolean isCacheUseDefault() {
        return getCS().isUseDefault();
    }

    public void setCacheUseDefault(boolean flg) {
        getCS().setUseDefault(flg);
    }

    /**
     * True when either auto get or auto complete is on.
     */
    public boolean isNeedCacheAutoGet() {
        return isCacheAutoGet() || isCacheAutoComplete();
    }

    /**
     * Auto complete blocks deletion: with autoDelete true and autoComplete true this returns
     * false.
     */
    public boolean isNeedCacheAutoDelete() {
        return isCacheAutoDelete() && !isCacheAutoComplete();
    }

    public boolean hasArchive() {
        return "1".equals(hasArchive);
    }

    public void hasArchive(String hasArchive) {
        this.hasArchive = hasArchive;
    }

    public String getUseArchive() {
        return useArchive;
    }

    public boolean useArchive() {
        return "1".equals(useArchive);
    }

    /**
     * The private string overload lets update() store the column text as read; public callers use
     * the boolean overload, which stores only "1" or "0".
     */
    private void useArchive(String useArchive) {
        this.useArchive = useArchive;
    }

    public void useArchive(boolean useArchive) {
        this.useArchive = useArchive ? "1" : "0";
    }

    @Override
    public ListBean clone() {
        ListBean clone;
        try {
            // Object.clone() makes a shallow copy, so the clone shares cs with this bean and cache
            // changes through either one affect both.
            clone = (ListBean)super.clone();
        } catch (CloneNotSupportedException e) {
            clone = new ListBean();
            clone.id = id;
            clone.ncode = ncode;
            clone.dcode = dcode;
            clone.title = title;
            clone.userId = userId;
            clone.writer = writer;
            clone.div = div;
            clone.allNo = allNo;
            clone.nowNo = nowNo;
            clone.scrollPosition = scrollPosition;
            clone.scrollIndex = scrollIndex;
            clone.shioriDatetime = shioriDatetime;
            clone.cs = cs;
            clone.novelType = novelType;
            clone.endFlg = endFlg;
            clone.statusFlg = statusFlg;
            clone.lockFlg = lockFlg;
            clone.delFlg = delFlg;
            clone.updateDatetime = updateDatetime;
            clone.registDatetime = registDatetime;
            clone.revisionUpdateDatetime = revisionUpdateDatetime;
            clone.keyword = keyword;
            clone.keywordUpdateFlg = keywordUpdateFlg;
            clone.story = story;
            clone.storyUpdateFlg = storyUpdateFlg;
            clone.checked = checked;
            clone.genre = genre;
            clone.point = point;
            clone.rank = rank;
            clone.unread = unread;
            clone.isSerializeStory = isSerializeStory;
            clone.batchDatetime = batchDatetime;
            clone.useArchive = useArchive;
            clone.hasArchive = hasArchive;
        }
        return clone;
    }

    private transient String keyword;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeywordUpdateFlg() {
        return keywordUpdateFlg;
    }

    public boolean isKeywordUpdated() {
        return "1".equals(keywordUpdateFlg);
    }

    public void setKeywordUpdated(String updateFlg) {
        keywordUpdateFlg = "1".equals(updateFlg) ? "1" : "0";
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * An empty list gives an empty array; the array is sized exactly, so toArray fills it in
     * place.
     */
    public static ListBean[] toArray(List<ListBean> list) {
        ListBean[] arr = new ListBean[list.size()];
        list.toArray(arr);
        return arr;
    }

    public static byte[] toBytes(ListBean[] arr) {
        return SerializeUtil.toBytes(arr);
    }

    /**
     * Returns null when the bytes decode to anything other than a ListBean array, a null result
     * from SerializeUtil included.
     */
    public static ListBean[] fromBytes(byte[] binary) {
        Serializable obj = SerializeUtil.fromBytes(binary);
        return (obj instanceof ListBean[]) ? (ListBean[]) obj : null;
    }

    /**
     * Must be set on each bean before toBytes() for its story and keyword to be written; the flag
     * itself is serialized with the bean.
     */
    public void setSerializeStory(boolean serialize) {
        isSerializeStory = serialize;
    }

    /**
     * The extra objects follow the default fields in story-then-keyword order, and readObject()
     * reads them back in that same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        if (isSerializeStory) {
            out.writeObject(story);
            out.writeObject(keyword);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (isSerializeStory) {
            story = (String) in.readObject();
            keyword = (String) in.readObject();
        }
    }

    /**
     * Keeps Cursor column indices by name, where Cursor.getColumnIndex() gives -1 for a column the
     * query lacks. One instance can serve every row of a cursor and any other cursor with the same
     * column layout.
     */
    public static class Accessor {
        public int id;
        public int title;
        public int writer;
        public int ncode;
        public int dcode;
        public int userId;
        public int div;
        public int allNo;
        public int nowNo;
        public int shioriDatetime;
        public int cacheMode;
        public int cachePreload;
        public int cacheSize;
        public int scrollPosition;
        public int scrollIndex;
        public int novelType;
        public int endFlg;
        public int statusFlg;
        public int lockFlg;
        public int delFlg;
        public int updateDatetime;
        public int registDatetime;
        public int revisionUpdateDatetime;
        public int batchDatetime;
        public int genre;
        public transient int story;
        public transient int keyword;
        public int storyUpdated;
        public int keywordUpdated;
        public boolean checked;
        public int countIndex;
        public int tagStr;
        public int hasArchive;
        public int useArchive;
        private boolean initialized;

        public Accessor() {
        }

        public Accessor(Cursor c) {
            update(c);
        }

        /**
         * Looks up every index against c and marks the accessor initialized; returns this so it
         * can be chained.
         */
        public Accessor update(Cursor c) {
            id             = c.getColumnIndex("_id");
            title          = c.getColumnIndex("title");
            writer         = c.getColumnIndex("writer");
            ncode          = c.getColumnIndex("ncode");
            dcode          = c.getColumnIndex("dcode");
            userId         = c.getColumnIndex("user_id");
            div            = c.getColumnIndex("div");
            allNo          = c.getColumnIndex("all_no");
            nowNo          = c.getColumnIndex("now_no");
            shioriDatetime = c.getColumnIndex("shiori_datetime");
            cacheMode      = c.getColumnIndex("cache_mode");
            cachePreload   = c.getColumnIndex("cache_preload");
            cacheSize      = c.getColumnIndex("cache_size");
            scrollPosition = c.getColumnIndex("scroll_position");
            scrollIndex    = c.getColumnIndex("scroll_index");
            novelType      = c.getColumnIndex("novel_type");
            endFlg         = c.getColumnIndex("end_flg");
            statusFlg      = c.getColumnIndex("status_flg");
            lockFlg        = c.getColumnIndex("lock_flg");
            delFlg         = c.getColumnIndex("del_flg");
            hasArchive     = c.getColumnIndex("has_archive");
            useArchive     = c.getColumnIndex("use_archive");
            updateDatetime = c.getColumnIndex("update_datetime");
            registDatetime = c.getColumnIndex("regist_datetime");
            revisionUpdateDatetime = c.getColumnIndex("revision_update_datetime");
            batchDatetime  = c.getColumnIndex("batch_datetime");
            genre          = c.getColumnIndex("genre");
            story          = c.getColumnIndex("story");
            keyword        = c.getColumnIndex("keyword");
            storyUpdated   = c.getColumnIndex("story_update_flg");
            keywordUpdated = c.getColumnIndex("keyword_update_flg");
            countIndex     = c.getColumnIndex(COL_NAME_COUNT);
            tagStr         = c.getColumnIndex(COL_NAME_TAG_STR);
            initialized = true;
            return this;
        }

        /**
         * An accessor built from a cursor with no ncode column counts as not initialized, so
         * ListBean.update() looks it up again against the next cursor it gets.
         */
        private boolean isInitialized() {
            return initialized && ncode >= 0;
        }
    }
}
