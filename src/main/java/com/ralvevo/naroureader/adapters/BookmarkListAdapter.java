/*
 * Shows BookmarkBean rows in a RecyclerView, each with a name, an optional url line, a type icon
 * and an optional drag handle. swapItems hands new lists to an AsyncListDiffer, which diffs them
 * on a background thread. Rows are matched by seq and compared by their shown fields, and the
 * differ then dispatches updates to this adapter. Clicks, long clicks, drag-handle presses and
 * checked-state queries all go to one Callback, whose methods default to doing nothing or
 * returning false.
 */
package com.ralvevo.naroureader.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.utils.StringUtil;

import java.util.List;

public class BookmarkListAdapter extends RecyclerView.Adapter<BookmarkListAdapter.ViewHolder> {

    /**
     * Callback methods receive the holder itself, so they read the bound bean from its item field.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView text;
        private final TextView subtext;
        private final ImageView icon;
        private final ImageView iconDrag;
        private final View checkable;

        /**
         * item is reassigned on every bind and stays null until the first bind.
         */
        public BookmarkBean item;

        private final boolean showDragHandle;
        private final Callback callback;

        private ViewHolder(View itemView, boolean showDragHandle, Callback callback) {
            super(itemView);
            this.showDragHandle = showDragHandle;
            this.callback = callback;
            text = itemView.findViewById(R.id.text);
            subtext = itemView.findViewById(R.id.subtext);
            icon = itemView.findViewById(R.id.icon);
            // The layout is shared with other lists: the checkbox and favorite icon are hidden
            // here, and bind then turns subtext on or off for each item.
            itemView.findViewById(R.id.subtext).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.checkbox).setVisibility(View.GONE);
            iconDrag = itemView.findViewById(R.id.iconDrag);
            itemView.findViewById(R.id.iconFavorite).setVisibility(View.GONE);
            checkable = itemView;

            itemView.setOnClickListener(v -> {
                callback.onItemClick(this);
            });

            itemView.setOnLongClickListener(v -> {
                callback.onItemLongClick(this);
                return true;
            });
            icon.setVisibility(View.VISIBLE);
            // Only ACTION_DOWN triggers onHandleTouch, and that event is consumed so the press is
            // reported at once; every other event returns false.
            iconDrag.setOnTouchListener((v, event) -> {
                if (MotionEvent.ACTION_DOWN == event.getActionMasked()) {
                    callback.onHandleTouch(this);
                    return true;
                }
                return false;
            });


        }

        private void bind(BookmarkBean item) {
            this.item = item;

            boolean isChecked = callback.isChecked(item);

            text.setText(item.name);
            subtext.setText(item.url);
            checkable.setSelected(isChecked);
            subtext.setVisibility(TextUtils.isEmpty(item.url) ? View.GONE : View.VISIBLE);

            // With showDragHandle false the handle is GONE. With it true, the handle is INVISIBLE
            // while callback.checkable() is true, keeping its space so the row layout doesn't
            // shift, and VISIBLE otherwise.
            int dragVis = showDragHandle ? (callback.checkable() ? View.INVISIBLE : View.VISIBLE) : View.GONE;

            iconDrag.setVisibility(dragVis);

            // A parent always gets the folder icon, whatever isDirectImport says. Otherwise
            // isDirectImport picks the input icon, and the public icon is the fallback.
            int res = item.isParent ? R.drawable.ic_baseline_folder_24 : item.isDirectImport ? R.drawable.ic_input_light_24dp : R.drawable.ic_public_light_24dp;
            icon.setImageResource(res);
        }
    }

    private final DiffUtil.ItemCallback<BookmarkBean> DIFF_CALLBACK = new DiffUtil.ItemCallback<BookmarkBean>() {

        @Override
        public boolean areItemsTheSame(@NonNull BookmarkBean oldItem, @NonNull BookmarkBean newItem) {
            // Row identity is seq alone, so two beans with equal seq in one list are treated as
            // the same row.
            return oldItem.seq == newItem.seq;
        }

        @Override
        public boolean areContentsTheSame(@NonNull BookmarkBean oldItem, @NonNull BookmarkBean newItem) {
            // Only name, url, isParent and the direct-import flag count as a content change, since
            // they are shown. Other fields changing alone do not rebind the row.
            return StringUtil.equals(oldItem.name, newItem.name)
                    && StringUtil.equals(oldItem.url, newItem.url)
                    && oldItem.isParent == newItem.isParent
                    && oldItem.isDirectImport == newItem.isDirectImport;
        }
    };

    /**
     * The adapter reads only differ.getCurrentList(), so the item count and positions always match
     * the last list the differ has applied, not one still being diffed.
     */
    private final AsyncListDiffer<BookmarkBean> differ = new AsyncListDiffer<>(this, DIFF_CALLBACK);

    private final boolean showDragHandle;
    private final Callback callback;

    public BookmarkListAdapter(boolean showDragHandle, Callback callback) {
        this.showDragHandle = showDragHandle;
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.list_item_tag_edit, parent, false);
        return new ViewHolder(view, showDragHandle, callback);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BookmarkBean bookmarkBean = differ.getCurrentList().get(position);
        holder.bind(bookmarkBean);
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    /**
     * AsyncListDiffer ignores a resubmitted identical list instance, so changes show up only when
     * a new list object is passed.
     */
    public void swapItems(List<BookmarkBean> list) {
        differ.submitList(list);
    }

    public interface Callback {
        default void onHandleTouch(ViewHolder viewHolder) {
        }

        default boolean checkable() {
            return false;
        }

        default boolean isChecked(BookmarkBean item) {
            return false;
        }

        default void onItemClick(ViewHolder viewHolder) {

        }

        default void onItemLongClick(ViewHolder viewHolder) {
        }
    }
}
