/*
 * Lists FilterBean entries as rows with a name and a folder or filter icon, optionally with a drag
 * handle. swapItems hands a new list to an AsyncListDiffer, which compares it with the current one
 * off the main thread and sends the resulting insert, remove, move and change notifications
 * straight to this adapter. Each ViewHolder keeps the bean it shows and forwards clicks, long
 * clicks and handle touches to the Callback, which also decides the selected state and whether the
 * handle is shown.
 */
package com.ralvevo.naroureader.adapters;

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
import com.ralvevo.naroureader.beans.FilterBean;

import java.util.List;

public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.ViewHolder> {

    private final DiffUtil.ItemCallback DIFF_CALLBACK = new DiffUtil.ItemCallback<FilterBean>() {

        @Override
        public boolean areItemsTheSame(FilterBean oldItem, FilterBean newItem) {
            // Same row by seq. Contents compare the list name and isParent, since both are shown.
            return oldItem.getSeq() == newItem.getSeq();
        }

        @Override
        public boolean areContentsTheSame(FilterBean oldItem, FilterBean newItem) {
            return oldItem.getListName().equals(newItem.getListName()) && oldItem.isParent == newItem.isParent;
        }
    };

    /**
     * With this adapter as the update target, the differ's current list is the only source of rows
     * for getItemCount and onBindViewHolder.
     */
    private final AsyncListDiffer differ = new AsyncListDiffer(this, DIFF_CALLBACK);

    private final boolean showDragHandle;
    private final Callback callback;

    public FilterListAdapter(boolean showDragHandle, Callback callback) {
        this.showDragHandle = showDragHandle;
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_tag_edit, parent, false);

        ViewHolder holder = new ViewHolder(view, showDragHandle, callback);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind((FilterBean) differ.getCurrentList().get(position));
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    public void swapItems(List<FilterBean> items) {
        // The differ ignores a second submission of the same list instance, so changes need a new
        // list object.
        differ.submitList(items);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Public so callback code can learn which bean the touched row shows.
         */
        public FilterBean item;

        private final boolean showDragHandle;
        private final Callback callback;

        private final TextView title;

        private final ImageView icon;
        private final ImageView iconDrag;
        private final View checkable;

        private ViewHolder(View v, boolean showDragHandle, Callback callback) {
            super(v);

            this.showDragHandle = showDragHandle;

            this.callback = callback;

            title = v.findViewById(R.id.text);

            icon = v.findViewById(R.id.icon);
            View subtext = v.findViewById(R.id.subtext);
            // The shared row layout has subtext, checkbox and favorite views that this list never
            // shows.
            subtext.setVisibility(View.GONE);
            View checkbox = v.findViewById(R.id.checkbox);
            checkbox.setVisibility(View.GONE);
            iconDrag = v.findViewById(R.id.iconDrag);
            View iconFavorite = v.findViewById(R.id.iconFavorite);
            iconFavorite.setVisibility(View.GONE);

            checkable = v;

            v.setOnClickListener(view -> callback.onItemClick(this));

            // Returning true consumes the long press so that no ordinary click follows it.
            v.setOnLongClickListener(view -> {
                callback.onItemLongClick(this);
                return true;
            });

            iconDrag.setOnTouchListener((view, motionEvent) -> {
                // Only the initial touch-down reports a drag start and consumes the event; later
                // moves return false.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    callback.onHandleTouch(this);
                    return true;
                }
                return false;
            });
        }

        private void bind(FilterBean item) {
            this.item = item;

            title.setText(item.getListName());

            // Selection is recomputed on every bind, so a recycled row never keeps a previous
            // bean's state.
            checkable.setSelected(callback.isChecked(item));

            icon.setImageResource(item.isParent ? R.drawable.ic_baseline_folder_24 : R.drawable.ic_filter_list_24dp);

            // Without a handle the view is GONE; with one it is INVISIBLE in checkable mode, which
            // keeps its space, and VISIBLE otherwise.
            int drawerVisibility = showDragHandle ? (callback.checkable() ? View.INVISIBLE : View.VISIBLE) : View.GONE;
            iconDrag.setVisibility(drawerVisibility);
        }
    }

    public interface Callback {
        /**
         * Every method has a default, so an implementer overrides only what it needs; with the
         * defaults nothing is selected and an enabled handle stays visible.
         */
        default boolean isChecked(FilterBean item) {
            return false;
        }

        default boolean checkable() {
            return false;
        }

        default void onHandleTouch(ViewHolder holder) {
        }

        default void onItemClick(ViewHolder holder) {
        }

        default void onItemLongClick(ViewHolder holder) {
        }
    }
}
