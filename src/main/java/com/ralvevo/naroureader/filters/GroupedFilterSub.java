/*
 * Keeps filter sub-conditions in keyed groups, while the inherited list holds the flat union of
 * the beans in all groups. setGroup replaces one group from an array of values and then rebuilds
 * the flat list, and removeGroup drops a group from both views. Tag keys its groups by positions
 * in its own key list and registers itself with a FilterManager.
 */
package com.ralvevo.naroureader.filters;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.utils.FilterManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupedFilterSub extends BaseFilterSub {

    /**
     * Maps each group key to its beans; the inherited flat list mirrors these lists.
     */
    private final ArrayMap<String, List<FilterSubBean>> mConditions;
    /**
     * Type and parent seq that setGroup stamps onto each bean it creates.
     */
    private final int mFilterType;
    private final long mParentSeq;

    private GroupedFilterSub(int filterType, long parentSeq) {
        super();
        mFilterType = filterType;
        mParentSeq = parentSeq;
        mConditions = new ArrayMap<>();
    }

    /**
     * Writes the chosen key back as the bean's subKey; adding the same bean twice puts it in both
     * views twice.
     */
    synchronized void addCondition(FilterSubBean source) {
        String key = getGroupKey(source);
        List<FilterSubBean> list = mConditions.get(key);
        if (list == null) {
            mConditions.put(key, list = new ArrayList<>());
        }
        source.setSubKey(key);
        list.add(source);
        add(source);
    }

    protected String getGroupKey(FilterSubBean source) {
        return source.getSubKey();
    }


    /**
     * Accepts any array, primitive or object, and turns each element into a string via
     * String.valueOf, so long[]{5} stores "5". A null or empty array removes the group.
     */
    public synchronized void setGroup(String key, Object conditions) {
        if (TextUtils.isEmpty(key)) return;
        if (conditions == null) {
            removeGroup(key);
            return;
        }

        int nLength = Array.getLength(conditions);
        if (nLength == 0) {
            removeGroup(key);
            return;
        }

        List<String> conditionsNew = new ArrayList<>(nLength);
        for (int i = 0; i < nLength; i++) {
            conditionsNew.add(String.valueOf(Array.get(conditions, i)));
        }

        // Skip if a group with exactly the same conditions already exists
        Set<String> t = new HashSet<>();
        // The match ignores keys: if any group already holds exactly these values, for example
        // {"1","2"} against [2, 1], nothing changes, even when the target key differs.
        for (Map.Entry<String, List<FilterSubBean>> e : mConditions.entrySet()) {
            List<FilterSubBean> list = e.getValue();
            if (nLength != list.size()) continue;
            t.clear();
            for (FilterSubBean b : list) {
                if (conditionsNew.contains(b.getCondition()) == false) {
                    t.clear();
                    break;
                }
                t.add(b.getCondition());
            }
            if (t.size() == nLength) {
                return;
            }
        }

        List<FilterSubBean> list = getGroups().get(key);
        if (list == null) {
            list = new ArrayList<>(nLength);
            mConditions.put(key, list);
        } else {
            // A reused list keeps its position in the map; its old beans stay in the flat list
            // only until the rebuild below.
            list.clear();
        }

        for (String str : conditionsNew) {
            FilterSubBean f = new FilterSubBean();
            f.setFilterType(mFilterType);
            f.setSeq(mParentSeq);
            f.setCondition(String.valueOf(str));
            f.setSubKey(key);
            list.add(f);
        }

        // Rebuilding from the map restores the mirror and drops any flat entry that belongs to no
        // group.
        clear();
        for (Map.Entry<String, List<FilterSubBean>> e : mConditions.entrySet()) {
            addAll(e.getValue());
        }

    }

    /**
     * Returns the live map, so edits made through it bypass the flat list.
     */
    public Map<String, List<FilterSubBean>> getGroups() {
        return mConditions;
    }

    public int groupIndexOf(String key) {
        return mConditions.indexOfKey(key);
    }

    public int getGroupCount() {
        return mConditions.size();
    }

    public List<FilterSubBean> getGroupAt(int which) {
        return mConditions.valueAt(which);
    }

    public void removeGroup(String key) {
        List<FilterSubBean> list = mConditions.remove(key);
        if (list != null) {
            removeAll(list);
        }
    }

    /**
     * Maps raw subKeys to index keys and gives each new value its own single-value group.
     */
    public static class Tag extends GroupedFilterSub {

        private final List<String> mGroupKey = new ArrayList<>();
        /**
         * Decremented to create the raw keys "-1", "-2" and so on for new groups.
         */
        private int mGroupKeyId = 0;

        private Tag(int filterType, long parentSeq) {
            super(filterType, parentSeq);
        }

        /**
         * Reuses the Tag the manager already holds; otherwise it re-keys the stored beans into a
         * new Tag and stores that Tag back so later calls return it.
         */
        public static Tag fromList(int filterType, long parentSeq, FilterManager manager) {
            List<FilterSubBean> source = manager.get(filterType);
            if (source instanceof Tag) {
                return (Tag) source;
            }
            Tag tag = new Tag(filterType, parentSeq);
            if (source != null) {
                for (FilterSubBean src : source) {
                    tag.addCondition(src);
                }
            }
            manager.put(filterType, tag);
            return tag;
        }

        @Override
        protected String getGroupKey(FilterSubBean source) {
            String key = super.getGroupKey(source);
            // A bean with no subKey gets a fresh group. Beans that share a subKey share one index
            // key; in a new Tag, the first distinct subKey becomes "0".
            if (TextUtils.isEmpty(key)) {
                key = getNewGroup();
            } else {
                key = getGroupKey(key);
            }
            return key;
        }

        /**
         * Only appends keys it has not seen, so an index key stays stable for the life of this
         * Tag.
         */
        private synchronized String getGroupKey(String key) {
            int i = mGroupKey.indexOf(key);
            if (i < 0) {
                mGroupKey.add(key);
                i = mGroupKey.indexOf(key);
            }
            return String.valueOf(i);
        }

        synchronized String getNewGroup() {
            return getGroupKey(String.valueOf(--mGroupKeyId));
        }

        @Override
        public synchronized void setGroup(String key, Object conditions) {
            // A non-empty key is used as the map key exactly as given, without translation through
            // mGroupKey.
            if (TextUtils.isEmpty(key)) {
                key = getNewGroup();
            }
            super.setGroup(key, conditions);
        }

        /**
         * Drops the named group, then adds one single-value group per value; a value that already
         * sits alone in a group is skipped by setGroup's match.
         */
        public synchronized void setGroups(String key, long[] conditions) {
            removeGroup(key);
            // One array can be reused because setGroup copies its element into a String before
            // returning.
            long[] c = new long[1];
            for (long condition : conditions) {
                c[0] = condition;
                setGroup(getNewGroup(), c);
            }
        }

        public synchronized void setGroups(String key, String[] conditions) {
            removeGroup(key);
            String[] c = new String[1];
            for (String condition : conditions) {
                c[0] = condition;
                setGroup(getNewGroup(), c);
            }
        }

        public synchronized void addGroups(String[] conditions) {
            String[] c = new String[1];
            for (String condition : conditions) {
                c[0] = condition;
                setGroup(getNewGroup(), c);
            }
        }

    }

}
