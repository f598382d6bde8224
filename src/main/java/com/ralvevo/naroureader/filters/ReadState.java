/*
 * Holds the read-state filter as beans with the conditions "0", "1" and "2" (unread, read and
 * revised per the inline comments), with at most one bean per condition. fromManager puts an
 * instance in place of a FilterManager's plain list. packReadStateFilter turns the manager's beans
 * into a bit mask, and addConditionTo turns such a mask into an SQL IN clause.
 */
package com.ralvevo.naroureader.filters;

import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.domain.datasources.SqlArgs;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.FilterManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class ReadState extends BaseFilterSub implements Serializable {

    public static final int STATUS_FLG_NONE = 0;
    private static final int STATUS_FLG_NEW = 1;// 未読
    private static final int STATUS_FLG_READ = 2;// 既読
    private static final int STATUS_FLG_MOD = 4;// 改稿済み
    /**
     * All three bits, 7; packReadStateFilter returns this whenever read state narrows nothing.
     */
    public static final int STATUS_FLG_ALL = STATUS_FLG_NEW | STATUS_FLG_READ | STATUS_FLG_MOD;

    /**
     * Maps each condition key to its single bean, mirrored in the inherited list.
     */
    private final HashMap<String, FilterSubBean> mConditions;
    private final int mFilterType;
    private final long mParentSeq;

    public ReadState(int filterType, long parentSeq) {
        super();
        mFilterType = filterType;
        mParentSeq = parentSeq;
        mConditions = new HashMap<>();
    }

    /**
     * Writes the converted list back only when a new instance was made, so repeated calls reuse
     * one object.
     */
    public static ReadState fromManager(FilterManager manager, FilterType filterType) {
        int nFilterType = filterType.value();
        List<FilterSubBean> beans = manager.get(nFilterType);
        ReadState bean = ReadState.fromList(nFilterType, manager.getFilterSeq(), beans);
        if (beans != bean) {
            manager.put(nFilterType, bean);
        }
        return bean;
    }

    public static ReadState fromList(int filterType, long parentSeq, List<FilterSubBean> source) {
        if (source instanceof ReadState) {
            return (ReadState) source;
        }

        ReadState bean = new ReadState(filterType, parentSeq);
        if (source != null) {
            for (FilterSubBean src : source) {
                // Rebuilds from the conditions only: duplicates collapse to one bean per key, and
                // fresh beans are stamped with this filter's type and seq.
                bean.addCondition(src.getCondition(), true);
            }
        }
        return bean;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 未読
    public void setConditionNew(boolean set) {
        addCondition("0", set);
    }

    public synchronized boolean hasConditionNew() {
        return mConditions.containsKey("0");
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 既読
    public void setConditionRead(boolean set) {
        addCondition("1", set);
    }

    public synchronized boolean hasConditionRead() {
        return mConditions.containsKey("1");
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 改稿済み
    public void setConditionMod(boolean set) {
        addCondition("2", set);
    }

    public synchronized boolean hasConditionMod() {
        return mConditions.containsKey("2");
    }

    /**
     * Setting reuses the key's bean, stamps it again and adds it to the list only if it is absent,
     * so repeating the call changes nothing. Clearing removes the bean from both the map and the
     * list.
     */
    public synchronized void addCondition(String key, boolean set) {
        if (set) {
            FilterSubBean bean = mConditions.get(key);
            if (bean == null) {
                bean = new FilterSubBean();
                mConditions.put(key, bean);
            }
            bean.setFilterType(mFilterType);
            bean.setSeq(mParentSeq);
            bean.setCondition(key);
            if (contains(bean) == false) {
                add(bean);
            }
        } else {
            FilterSubBean bean = mConditions.remove(key);
            if (bean != null && contains(bean)) {
                remove(bean);
            }
        }
    }

    /**
     * Returns STATUS_FLG_ALL (7) when the manager is null, has no ReadStateIndex bean, that bean's
     * condition is not "1", or there are no ReadState beans. Only the first ReadStateIndex bean is
     * read.
     */
    public static int packReadStateFilter(FilterManager manager) {
        if (manager == null) {
            return ReadState.STATUS_FLG_ALL;
        }

        List<FilterSubBean> filterSubBeans = manager.get(FilterType.ReadStateIndex.value());
        if (filterSubBeans == null || filterSubBeans.isEmpty()) {
            return ReadState.STATUS_FLG_ALL;
        }

        String readStateIndex = filterSubBeans.get(0).getCondition();
        if (!"1".equals(readStateIndex)) {
            return ReadState.STATUS_FLG_ALL;
        }

        // Unknown conditions are ignored, so beans with none of "0", "1" or "2" yield 0, which
        // addConditionTo treats as no filter.
        int status = 0;

        List<FilterSubBean> beans = manager.get(FilterType.ReadState.value());
        if (beans == null || beans.isEmpty()) {
            return ReadState.STATUS_FLG_ALL;
        }

        // Each recognized bean sets one flag; for example, conditions "0" and "2" combine
        // STATUS_FLG_NEW (1) with STATUS_FLG_MOD (4).
        for (FilterSubBean bean : beans) {
            if ("0".equals(bean.getCondition())) {
                status = setConditionNew(status, true);
            } else if ("1".equals(bean.getCondition())) {
                status = setConditionRead(status, true);
            } else if ("2".equals(bean.getCondition())) {
                status = setConditionMod(status, true);
            }
        }

        return status;
    }

    /**
     * SQL文に未読・既読絞り込みを追加する.
     *
     * @param q       where句を追加するselect句・引数
     * @param statFlg ステータス
     */
    public static void addConditionTo(SqlArgs.Select q, int statFlg) {
        // Only 0 skips the clause; STATUS_FLG_ALL still adds an IN clause that lists all three
        // values.
        if (statFlg == 0) {
            return;
        }
        StringBuilder selection = new StringBuilder();
        StringBuilder inClause = new StringBuilder();
        // The fragment starts with "and", so q.selection must already hold a condition for it to
        // follow.
        selection.append("and status_flg in (");
        // Each flag adds a placeholder and its stored value: new maps to "0", read to "1" and mod
        // to "2", the same as the condition keys.
        if (hasConditionNew(statFlg)) {
            inClause.append(",?");
            q.selectionArgs.add("0");
        }
        if (hasConditionRead(statFlg)) {
            inClause.append(",?");
            q.selectionArgs.add("1");
        }
        if (hasConditionMod(statFlg)) {
            inClause.append(",?");
            q.selectionArgs.add("2");
        }
        // substring(1) drops the leading comma, so new plus mod gives "and status_flg in (?,?) "
        // with the args "0" and "2". A nonzero mask without any of the three bits leaves inClause
        // empty, and substring(1) then throws StringIndexOutOfBoundsException.
        selection.append(inClause.substring(1)).append(") ");
        q.selection += selection.toString();
    }

    /**
     * Static mask helpers; each one sets or reads a single STATUS_FLG bit through CommonUtil.
     */
    public static int setConditionNew(int statFlg, boolean flg) {
        return CommonUtil.setBit(statFlg, STATUS_FLG_NEW, flg);
    }

    public static int setConditionRead(int statFlg, boolean flg) {
        return CommonUtil.setBit(statFlg, STATUS_FLG_READ, flg);
    }

    public static int setConditionMod(int statFlg, boolean flg) {
        return CommonUtil.setBit(statFlg, STATUS_FLG_MOD, flg);
    }

    public static boolean hasConditionNew(int statFlg) {
        return CommonUtil.getBit(statFlg, STATUS_FLG_NEW);
    }

    public static boolean hasConditionRead(int statFlg) {
        return CommonUtil.getBit(statFlg, STATUS_FLG_READ);
    }

    public static boolean hasConditionMod(int statFlg) {
        return CommonUtil.getBit(statFlg, STATUS_FLG_MOD);
    }

}
