/*
 * Supplies ViewPager pages as fragments keyed by the stable id from getItemId, and hands back the
 * holder already cached for an id instead of creating a new fragment. instantiateItem returns a
 * FragmentHolder wrapping the fragment, so every PagerAdapter callback that receives an object
 * casts it back to FragmentHolder. Adds, removes and lifecycle caps are queued on one lazily
 * opened transaction that finishUpdate commits. The pager's startUpdate,
 * instantiate/destroy/setPrimaryItem, finishUpdate sequence therefore decides when fragments
 * actually change. saveState writes added fragments into a Bundle under "f"+id keys, and
 * restoreState rebuilds the id map from those keys.
 */
package com.ralvevo.naroureader.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.PagerAdapter;

/**
 * ViewPager用のアダプタ。
 * <p>
 *     FragmentをIDごとに保持し、同じFragmentをキャッシュします。
 * </p>
 */
public abstract class FragmentLimitedStatePagerAdapter extends PagerAdapter {

    private static final String TAG = "FragmentPagerAdapter";
    private static final boolean DEBUG = true;

    /**
     * Prefix of the Bundle keys written by saveState; restoreState drops exactly one leading
     * character to parse the id, e.g. "f12" gives 12, so the prefix must stay one character long.
     */
    private static final String KEY_ID_PREFIX = "f";

    /**
     * addFragment does not cache a holder with this id, so for such a page instantiateItem asks
     * getItem for a new fragment each time.
     */
    public static final long NO_ID = -1L;

    private final FragmentManager mFragmentManager;

    /**
     * Pending transaction opened by transaction() and committed and cleared by finishUpdate; it is
     * null between update passes.
     */
    private FragmentTransaction mCurTransaction = null;

    /**
     * Maps item id to FragmentHolder. addFragment and restoreState fill it, and destroyItem
     * removes entries per id.
     */
    private final LongSparseArray mFragments = new LongSparseArray();
    /**
     * Maps item id to Fragment.SavedState, which instantiateItem applies to newly created
     * fragments; destroyItem removes entries and restoreState clears it.
     */
    private final LongSparseArray mSavedStates = new LongSparseArray();
    /**
     * Holder last passed to setPrimaryItem; its fragment is the one raised to RESUMED with its
     * menu shown.
     */
    private FragmentHolder mCurrentPrimaryItem = null;

    public FragmentLimitedStatePagerAdapter(@NonNull FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Return the Fragment associated with a specified position.
     *
     * @param position Position index to return a View for
     *
     * @return Fragment for the specified position
     */
    public abstract @NonNull Fragment getItem(int position);

    /**
     * getItemPosition passes this result unchanged to the ViewPager, so it follows PagerAdapter's
     * position contract: an index, POSITION_UNCHANGED or POSITION_NONE.
     */
    public abstract int getFragmentPosition(@NonNull Fragment target);

    /**
     * Return a stable unique ID for the Fragment at <code>position</code>.
     *
     * <p>If not overridden, the default implementation returns <code>position</code>.</p>
     *
     * @param position Position to look up the unique id for
     * @return Unique identifier for the item at <code>position</code>
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Fails early when the container has no id, because addFragment adds fragments into
     * container.getId().
     */
    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    /**
     * A cache hit by id only updates the holder's position and returns it, without touching the
     * transaction. On a miss, getItem creates the fragment, any state cached for the id is
     * applied, and addFragment queues the add. For example, if getItemId(3) is 42 and holder 42 is
     * cached, that holder is returned with position 3.
     */
    @Override
    public final @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
        long id = getItemId(position);
        FragmentHolder holder = (FragmentHolder) mFragments.get(id);
        if (holder != null) {
            holder.position = position;
            if (DEBUG) {
                Log.v(TAG, "Instantiate item from cache " + holder);
            }
            return holder;
        }

        Fragment item = getItem(position);
        Fragment.SavedState savedState = (Fragment.SavedState) mSavedStates.get(id);
        if (savedState != null) {
            if (DEBUG) {
                Log.v(TAG, "Set initial saved state from cache: id=" + id);
            }
            // setInitialSavedState is only accepted before the fragment is added to a manager, so
            // it has to run before addFragment.
            item.setInitialSavedState(savedState);
        }

        id = getItemId(position);
        holder = new FragmentHolder(id, item);
        addFragment(container, holder, position);
        return holder;
    }

    /**
     * Opens the transaction lazily, so all operations from one update pass are committed together
     * in finishUpdate.
     */
    private FragmentTransaction transaction() {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        return mCurTransaction;
    }

    /**
     * The fragment starts with its menu hidden and its lifecycle capped at STARTED, so pages that
     * are not primary never resume; setPrimaryItem later raises the selected page. Holders with
     * NO_ID are added but not cached.
     */
    private void addFragment(ViewGroup container, FragmentHolder holder, int position) {
        holder.position = position;
        if (DEBUG) {
            Log.v(TAG, "Adding item " + holder);
        }

        final Fragment fragment = holder.fragment;
        fragment.setMenuVisibility(false);
        if (holder.id != NO_ID) {
            mFragments.put(holder.id, holder);
        }

        FragmentTransaction transaction = transaction();
        transaction.add(container.getId(), fragment);
        transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
    }

    /**
     * Drops the cached holder and any saved state for the id before queuing the removal. A later
     * instantiateItem for the same id therefore builds a fresh fragment from getItem.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        FragmentHolder holder = (FragmentHolder) object;

        if (DEBUG) {
            Log.v(TAG, "Removing item " + holder + " v=" + holder.fragment.getView());
        }

        mFragments.remove(holder.id);
        mSavedStates.remove(holder.id);

        transaction().remove(holder.fragment);
    }

    /**
     * Does nothing unless the primary holder changes. The previous fragment is capped back to
     * STARTED only while it is still added, because setMaxLifecycle needs a fragment attached to
     * this manager. Its menu is then hidden, and the new fragment gets a visible menu and RESUMED.
     */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        FragmentHolder holder = (FragmentHolder) object;
        if (holder != mCurrentPrimaryItem) {
            if (DEBUG) {
                Log.v(TAG, "Set primary item " + holder + " v=" + holder.fragment.getView());
            }

            FragmentTransaction transaction = transaction();
            if (mCurrentPrimaryItem != null) {
                if (mCurrentPrimaryItem.fragment.isAdded()) {
                    transaction.setMaxLifecycle(mCurrentPrimaryItem.fragment, Lifecycle.State.STARTED);
                }
                mCurrentPrimaryItem.fragment.setMenuVisibility(false);
            }
            holder.fragment.setMenuVisibility(true);
            transaction.setMaxLifecycle(holder.fragment, Lifecycle.State.RESUMED);
            mCurrentPrimaryItem = holder;
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        // commitNow applies the queued operations before returning, and the AllowingStateLoss form
        // does not throw after the manager has saved its state. Clearing the field makes the next
        // pass open a new transaction.
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return getFragmentPosition(((FragmentHolder) object).fragment);
    }

    /**
     * The pager's object is a holder, so a view matches when it is the holder fragment's view.
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((FragmentHolder) object).fragment.getView() == view;
    }

    @Nullable
    @Override
    public Parcelable saveState() {
        Bundle state = null;
        // Only cached fragments that are still added are written, e.g. id 42 is stored under
        // "f42". The result stays null when none qualify.
        for (int i = 0; i < mFragments.size(); i++) {
            FragmentHolder fragHolder = (FragmentHolder) mFragments.valueAt(i);
            if (fragHolder != null && fragHolder.fragment.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                String key = KEY_ID_PREFIX + fragHolder.id;
                mFragmentManager.putFragment(state, key, fragHolder.fragment);
            }
        }

        return state;
    }

    @Override
    public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            // Both maps are replaced by what the Bundle holds. Keys without the prefix are
            // ignored, and restored holders keep position 0 until instantiateItem sets it.
            mFragments.clear();
            mSavedStates.clear();
            for (String key : bundle.keySet()) {
                if (key.startsWith(KEY_ID_PREFIX)) {
                    long id = Long.parseLong(key.substring(1));
                    Fragment f = mFragmentManager.getFragment(bundle, key);
                    // A key whose fragment the manager cannot return is skipped with only a
                    // warning, so that id is recreated through getItem later.
                    if (f != null) {
                        f.setMenuVisibility(false);
                        mFragments.put(id, new FragmentHolder(id, f));
                    } else {
                        Log.w(TAG, "Bad fragment at key " + key);
                    }
                }
            }
        }
    }

    /**
     * Object the ViewPager holds for each page. The id and fragment are fixed; position is updated
     * by instantiateItem and addFragment and is read only by toString.
     */
    private static class FragmentHolder {
        private final long id;
        private final Fragment fragment;
        private int position;

        FragmentHolder(long id, Fragment fragment) {
            this.id = id;
            this.fragment = fragment;
        }

        @Override
        public String toString() {
            return "#" + position + " id=" + id + " f=" + fragment;
        }
    }
}
