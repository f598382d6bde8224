package com.ralvevo.naroureader.interfaces;

import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.lifecycle.MutableLiveData;

import com.ralvevo.naroureader.utils.Event;

/**
 * Checked item ids kept as the keys of a LongSparseArray. Item-changed events carry the adapter
 * position, or -1 for every row.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public interface ItemCheckMixedIn {
    /**
     * Raw, because FilterListViewModel keeps each item's isParent flag as the value.
     */
    LongSparseArray getCheckedContainer();

    MutableLiveData<Event<Integer>> getNotifyItemChangedEvent();

    /**
     * The set went from empty to non-empty.
     */
    default void onCheckedItemActivated() {}

    default void onCheckedItemChanged(int before, int current) {}

    /**
     * The set went from non-empty to empty.
     */
    default void onCheckedItemInactivated() {}

    /**
     * When true, every row is redrawn on a change between empty and non-empty, since rows show
     * their checkable state only while something is checked.
     */
    default boolean notifyAllWhenEmptyStateChanged() { return true; }

    default boolean isItemChecked(long id) {
        return getCheckedContainer().containsKey(id);
    }

    default boolean hasCheckedItem() {
        return !getCheckedContainer().isEmpty();
    }

    default int checkedItemCount() {
        return getCheckedContainer().size();
    }

    default void toggleItemCheck(long id, int position) {
        toggleItemCheck(id, position, null);
    }

    default void toggleItemCheck(long id, int position, boolean isParent) {
        toggleItemCheck(id, position, (Object) isParent);
    }

    private void toggleItemCheck(long id, int position, Object value) {
        final LongSparseArray checked = getCheckedContainer();
        final int before = checked.size();
        if (checked.containsKey(id)) checked.remove(id);
        else checked.put(id, value);
        final int current = checked.size();
        final boolean emptyStateChanged = (0 == before) != (0 == current);
        Event.set(getNotifyItemChangedEvent(),
                emptyStateChanged && notifyAllWhenEmptyStateChanged() ? -1 : position);
        if (0 == before) onCheckedItemActivated();
        onCheckedItemChanged(before, current);
        if (0 == current) onCheckedItemInactivated();
    }

    /**
     * Also reports a count of 0 when nothing was checked, so listeners can refresh their state.
     */
    default void clearCheckedItem() {
        final LongSparseArray checked = getCheckedContainer();
        final int before = checked.size();
        checked.clear();
        if (0 < before) Event.set(getNotifyItemChangedEvent(), -1);
        onCheckedItemChanged(before, 0);
        if (0 < before) onCheckedItemInactivated();
    }

    /**
     * @return null when nothing is checked
     */
    @Nullable
    default long[] checkedItemIDs() {
        return checkedItemIDs(getCheckedContainer());
    }

    /**
     * @return the keys of {@code clipped}, or null when it is null or empty
     */
    @Nullable
    default long[] checkedItemIDs(@Nullable LongSparseArray clipped) {
        if (null == clipped || clipped.isEmpty()) return null;
        final long[] ids = new long[clipped.size()];
        for (int i = 0; i < ids.length; ++i) ids[i] = clipped.keyAt(i);
        return ids;
    }

    /**
     * @return -1 when nothing is checked
     */
    default long firstCheckedItemID() {
        final LongSparseArray checked = getCheckedContainer();
        return checked.isEmpty() ? -1L : checked.keyAt(0);
    }

    /**
     * @return a copy of the checked ids, or null when nothing is checked
     */
    @Nullable
    default LongSparseArray clipChecked() {
        final LongSparseArray checked = getCheckedContainer();
        return checked.isEmpty() ? null : checked.clone();
    }
}
