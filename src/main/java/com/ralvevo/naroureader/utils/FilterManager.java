/*
 * Holds one filter: a FilterBean plus its sub-conditions, grouped into lists keyed by filter type.
 * newInstance builds it from the rows of a query, and the copy constructor and clone duplicate it.
 * writeToParcel and the Parcel constructor move it across process or component boundaries, and
 * both sides rely on the same field order. put and get lock on the instance.
 */
package com.ralvevo.naroureader.utils;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.beans.FilterSubBean;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class FilterManager extends SparseArray<ArrayList<FilterSubBean>> implements Parcelable {

    public static final String COL_NAME_MAIN_SEQ = "main_seq";
    public static final String COL_NAME_MAIN_PRIORITY = "main_priority";

    @NonNull
    public FilterBean filterBean;

    public FilterManager(@NonNull FilterBean filterBean) {
        this.filterBean = filterBean;
    }

    /**
     * Copies the key-to-list mapping but shares the list objects and the bean reference with
     * filterManager; clone is the path that copies the bean.
     */
    public FilterManager(@NonNull FilterManager filterManager) {
        super();
        synchronized (this) {
            filterBean = filterManager.getFilterBean();
            for (int i = 0, size = filterManager.size(); i < size; i++) {
                put(filterManager.keyAt(i), filterManager.valueAt(i));
            }
        }
    }

    @Override
    public synchronized void put(int key, ArrayList<FilterSubBean> value) {
        super.put(key, value);
    }

    @Override
    public synchronized ArrayList<FilterSubBean> get(int key) {
        return super.get(key);
    }

    /**
     * Reads from the cursor's current row to the last one, so the cursor must already be on a row.
     * The bean, seq and priority come from the first row, and every row adds a sub bean to the
     * list for its filter type. Rows with an empty condition are skipped, but the continue still
     * reaches moveToNext. Returns null if either main column is missing or the bean cannot be
     * built.
     */
    @Nullable
    public static FilterManager newInstance(@NonNull Cursor cursor) {
        int main_seq_index = cursor.getColumnIndex(COL_NAME_MAIN_SEQ);
        int main_priority_index = cursor.getColumnIndex(COL_NAME_MAIN_PRIORITY);
        if (!(main_seq_index >= 0 && main_priority_index >= 0)) return null;
        FilterBean bean = FilterBean.newInstance(cursor);
        if (bean == null) return null;
        bean.setSeq(cursor.getInt(main_seq_index));
        bean.setPriority(cursor.getInt(main_priority_index));
        FilterManager manager = new FilterManager(bean);

        do {
            FilterSubBean subBean = new FilterSubBean(cursor);
            if (TextUtils.isEmpty(subBean.getCondition())) continue;
            int key = subBean.getFilterType();
            ArrayList<FilterSubBean> list = manager.get(key);
            if (list == null) {
                list = new ArrayList<>();
                manager.put(key, list);
            }
            list.add(subBean);
        } while (cursor.moveToNext());
        return manager;
    }

    public FilterBean getFilterBean() {
        return filterBean;
    }

    public long getFilterSeq() {
        return filterBean.getSeq();
    }

    public String getFilterName() {
        return filterBean.getListName();
    }

    /**
     * SparseArray.clone copies the key and value arrays but not the lists, so clones share
     * sub-condition lists. The bean is cloned separately.
     */
    @Override
    public FilterManager clone() {
        FilterManager clone = (FilterManager) super.clone();
        clone.filterBean = filterBean.clone();
        return clone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The layout is the entry count, then for each entry its key, its list size (-1 for a null
     * list) and each sub bean as a Serializable, then the bean last. For example, {2: [a, b]}
     * writes 1, 2, 2, a, b, bean.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int size = size();
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            int key = keyAt(i);
            dest.writeInt(key);
            ArrayList<FilterSubBean> list = get(key);
            int valueSize = list != null ? list.size() : -1;
            dest.writeInt(valueSize);
            for (int j = 0; j < valueSize; j++) {
                dest.writeSerializable(list.get(j));
            }
        }
        dest.writeSerializable(filterBean);
    }

    public static final Creator<FilterManager> CREATOR = new Creator<FilterManager>() {
        @Override
        public FilterManager createFromParcel(Parcel in) {
            return new FilterManager(in);
        }

        @Override
        public FilterManager[] newArray(int size) {
            return new FilterManager[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. A size of -1 restores a null list.
     */
    protected FilterManager(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            int valueSize = in.readInt();
            if (valueSize < 0) {
                put(key, null);
            } else {
                ArrayList<FilterSubBean> subBeans = new ArrayList<>(valueSize);
                for (int j = 0; j < valueSize; j++) {
                    subBeans.add(j, (FilterSubBean) in.readSerializable());
                }
                put(key, subBeans);
            }
        }
        filterBean = (FilterBean) in.readSerializable();
    }
}
