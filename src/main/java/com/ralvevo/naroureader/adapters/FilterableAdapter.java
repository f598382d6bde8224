package com.ralvevo.naroureader.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvevo.naroureader.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * BaseAdapter over a list of T that can be filtered by text. Each row is a single TextView
 * inflated from the given resource.
 */
public class FilterableAdapter<T> extends BaseAdapter implements Filterable {
    /**
     * Lock used to modify the content of {@link #mObjects}. Any write operation
     * performed on the array should be synchronized on this lock. This lock is also
     * used by the filter (see {@link #getFilter()} to make a synchronized copy of
     * the original array of data.
     */
    private final Object mLock = new Object();
    private final LayoutInflater mInflater;

    /**
     * The resource indicating what views to inflate to display the content of this
     * array adapter.
     */
    private final int mResource;
    private CharSequence mQuery;
    /**
     * The list currently shown. After the first filtering it is replaced by filter results, and
     * the full list lives in mOriginalValues.
     */
    private List<T> mObjects;

    /**
     * The unfiltered list of objects, copied from {@link #mObjects} when filtering
     * is first performed.
     */
    private List<T> mOriginalValues;
    /**
     * A filter that filters the content of the array adapter. Matches items
     * containing the given text.
     */
    private Filter mFilter;

    /**
     * Constructor
     *
     * @param context  The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when
     *                 instantiating views.
     * @param objects  The objects to represent in the ListView.
     */
    public FilterableAdapter(@NonNull Context context, int resource, @NonNull List<T> objects) {
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        // The caller's list is kept by reference, so the caller's own edits show up until the
        // first filtering.
        mObjects = objects;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createViewFromResource(mInflater, position, convertView, parent, mResource);
    }

    private View createViewFromResource(@NonNull LayoutInflater inflater, int position,
                                        @Nullable View convertView, @NonNull ViewGroup parent,
                                        int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        // The resource's root view must be a TextView, or this cast fails.
        text = (TextView) view;

        T item = getItem(position);
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            // Non-text items are shown with toString, which is also the text the filter matches.
            text.setText(item.toString());
        }

        return view;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        if (null == mFilter) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    /**
     * Filtering runs on a worker thread and results arrive later. The query is kept so addAll can
     * apply it again.
     */
    public void setFilterQuery(CharSequence query) {
        getFilter().filter(query);
        mQuery = query;
    }

    /**
     * Removes all elements from the list.
     */
    public void clear() {
        synchronized (mLock) {
            // Once filtering has started, writes go to the unfiltered list. The shown list catches
            // up on the next filter pass.
            if (null != mOriginalValues) {
                mOriginalValues.clear();
            } else {
                mObjects.clear();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds the specified collection at the end of the array.
     *
     * @param collection The Collection to add at the end of the array.
     */
    public void addAll(@NonNull Collection<? extends T> collection) {
        synchronized (mLock) {
            if (null != mOriginalValues) {
                mOriginalValues.addAll(collection);
            } else {
                mObjects.addAll(collection);
            }
        }

        // Reapplies the current query so new items appear only if they match. A null query shows
        // everything.
        setFilterQuery(mQuery);
    }

    /**
     * <p>An array filter constrains the content of the array adapter to the
     * items whose text, or one of its space-separated words, contains the
     * supplied text (case-insensitive).</p>
     */
    private class ArrayFilter extends Filter {
        @Override
        protected @NonNull FilterResults performFiltering(@Nullable CharSequence prefix) {
            FilterResults results = new FilterResults();

            // オリジナルのリストがまだセットされていない場合はセットする（遅延セット）
            if (null == mOriginalValues) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<>(mObjects);
                }
            }

            // A null or empty query yields a copy of every item.
            if (null == prefix || 0 == prefix.length()) {
                ArrayList<T> list;
                synchronized (mLock) {
                    list = new ArrayList<>(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Both sides are lower-cased, so "Tab" matches "my table".
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<T> values;
                synchronized (mLock) {
                    // The copy is taken under the lock so the worker thread never iterates a list
                    // that addAll or clear is changing.
                    values = new ArrayList<>(mOriginalValues);
                }

                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    final String valueText = value.toString().toLowerCase();

                    // First match against the whole, non-splitted value
                    if (valueText.contains(prefixString)) {
                        newValues.add(value);
                    } else {
                        final String[] words = valueText.split(" ");

                        for (String word : words) {
                            if (word.contains(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        @SuppressLint("NotifyDataSetChanged")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            mObjects = (List<T>) CommonUtil.uncheckedCast(results.values);
            // An empty result, including a query with no matches, invalidates the list instead of
            // reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
