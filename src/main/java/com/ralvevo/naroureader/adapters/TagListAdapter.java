/*
 * Shows a TagMaster list through an AsyncListDiffer, identifying each row by seq. Each row shows a
 * checkbox or a folder/tag icon, an optional drag handle and a favorite marker. The Callback
 * decides which tags are checked and receives clicks, long clicks and handle touches. The favorite
 * seq lives in the adapter, and holders read it through a supplier at bind time. setFavoriteSeq
 * rebinds only the rows for the old and the new favorite.
 */
package com.ralvevo.naroureader.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.interfaces.LongSupplier;

import java.util.List;

public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.ViewHolder> {
    /**
     * Starts at 0, so a tag whose seq is 0 shows as the favorite until setFavoriteSeq is called.
     */
    private long favoriteSeq = 0;

    private final boolean showDragHandle;
    private final boolean showCheckBox;
    private final TagListAdapter.Callback callback;

    public TagListAdapter(boolean showDragHandle, boolean showCheckBox, Callback callback) {
        this.showDragHandle = showDragHandle;
        this.showCheckBox = showCheckBox;
        this.callback = callback;
    }

    /**
     * Every method has a default (not checkable, nothing checked, no-op handlers), so an
     * implementation overrides only what it needs.
     */
    public interface Callback {
        default boolean checkable() {
            return false;
        }

        default boolean isChecked(TagMaster e) {
            return false;
        }

        default void onItemClick(ViewHolder holder) {
        }

        default void onItemLongClick(ViewHolder holder) {
        }

        default void onHandleTouch(ViewHolder holder) {
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView text;
        private final ImageView icon;
        private final CheckBox checkbox;
        private final ImageView iconDrag;
        private final ImageView iconFavorite;
        private final View checkable;
        public TagMaster item;
        private final boolean showDragHandle;
        private final boolean showCheckBox;
        private final TagListAdapter.Callback callback;
        private final LongSupplier favoriteSupplier;

        /**
         * The callback is called without null checks in the listeners and in bind, so a non-null
         * callback is required.
         */
        ViewHolder(View itemView,
                   boolean showDragHandle, boolean showCheckBox,
                   TagListAdapter.Callback callback,
                   LongSupplier favoriteSupplier
        ) {
            super(itemView);
            this.showDragHandle = showDragHandle;
            this.showCheckBox = showCheckBox;
            this.callback = callback;
            this.favoriteSupplier = favoriteSupplier;
            text = itemView.findViewById(R.id.text);
            icon = itemView.findViewById(R.id.icon);
            // The layout's secondary text line is never used by this adapter, so it is hidden once
            // here.
            itemView.findViewById(R.id.subtext).setVisibility(View.GONE);
            checkbox = itemView.findViewById(R.id.checkbox);
            iconDrag = itemView.findViewById(R.id.iconDrag);
            iconFavorite = itemView.findViewById(R.id.iconFavorite);
            checkable = itemView;
            itemView.setOnClickListener(view -> callback.onItemClick(this));
            itemView.setOnLongClickListener(view -> {
                callback.onItemLongClick(this);
                return true;
            });
            // Reports the press on ACTION_DOWN and consumes it, so the callback can start a drag
            // immediately. Later events return false.
            iconDrag.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    callback.onHandleTouch(this);
                    return true;
                }
                return false;
            });
            // Whether a row shows a checkbox or an icon is fixed when the holder is created and
            // does not change on rebind.
            if (showCheckBox) {
                checkbox.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
            } else {
                checkbox.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Stores the item for the callbacks, then reads the checked and favorite state fresh on
         * every bind.
         */
        private void bind(TagMaster item) {
            this.item = item;
            boolean checked = callback.isChecked(item);
            text.setText(item.name);
            boolean favoriteVisible = item.seq == favoriteSupplier.get();
            iconFavorite.setVisibility(favoriteVisible ? View.VISIBLE : View.GONE);
            // In checkbox mode the checked state goes on the checkbox. Otherwise it becomes the
            // row's selected state, and the icon distinguishes parent tags (folder) from ordinary
            // ones.
            if (showCheckBox) {
                checkbox.setChecked(checked);
            } else {
                checkable.setSelected(checked);
                icon.setImageResource(
                        item.isParent ? R.drawable.ic_baseline_folder_24 : R.drawable.ic_local_offer_light_24dp);
            }
            int dragVisibility;
            if (!showDragHandle) {
                dragVisibility = View.GONE;
            } else {
                // While the callback reports checkable mode, the handle is INVISIBLE and keeps its
                // space so the row layout does not shift. When showDragHandle is off, the handle
                // is GONE.
                dragVisibility = callback.checkable() ? View.INVISIBLE : View.VISIBLE;
            }
            iconDrag.setVisibility(dragVisibility);
        }
    }

    /**
     * Rebinds only the rows whose seq matches the old or the new favorite. For example, moving
     * from 3 to 7 notifies the rows with seq 3 and seq 7. Setting the same seq again notifies that
     * row twice.
     */
    public void setFavoriteSeq(long seq) {
        long before = favoriteSeq;
        favoriteSeq = seq;

        List<TagMaster> currentList = differ.getCurrentList();
        for (int i = 0; i < currentList.size(); i++) {
            TagMaster item = currentList.get(i);
            if (item.seq == seq) {
                notifyItemChanged(i);
            }
            if (item.seq == before) {
                notifyItemChanged(i);
            }
        }
    }

    public long getFavoriteSeq() {
        return favoriteSeq;
    }

    /**
     * Must be initialized before differ, which receives it in its own field initializer below.
     */
    private final DiffUtil.ItemCallback<TagMaster> DIFF_CALLBACK = new DiffUtil.ItemCallback<TagMaster>() {
        @Override
        public boolean areItemsTheSame(
                @NonNull TagMaster oldTag, @NonNull TagMaster newTag) {
            // 同一タグかはseqで判定する
            return oldTag.seq == newTag.seq;
        }

        @Override
        public boolean areContentsTheSame(
                @NonNull TagMaster oldTag, @NonNull TagMaster newTag) {
            // Name and isParent are compared, since both are shown in the row. name
            // must not be null.
            return oldTag.name.equals(newTag.name) && oldTag.isParent == newTag.isParent;
        }
    };
    private final AsyncListDiffer<TagMaster> differ =
            new AsyncListDiffer<>(this, DIFF_CALLBACK);

    /**
     * adapterにタグ一覧を設定する
     *
     * @param items 一覧
     */
    public void swapItems(List<TagMaster> items) {
        // The diff runs in the background, and rows update when it finishes. Until then,
        // getCurrentList and getItemCount still reflect the previous list.
        differ.submitList(items);
    }

    @Override
    public long getItemId(int position) {
        // Returns the tag's seq as the id, or -1 for a position past the end: with three items,
        // position 3 gives -1.
        List<TagMaster> currentList = differ.getCurrentList();
        if (currentList.size() <= position) {
            return -1;
        }
        return currentList.get(position).seq;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_tag_edit, parent, false);
        // Passing a method reference rather than the current value lets holders see later
        // setFavoriteSeq changes when they are rebound.
        return new ViewHolder(view, showDragHandle, showCheckBox, callback, this::getFavoriteSeq);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TagMaster data = differ.getCurrentList().get(position);
        holder.bind(data);
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

}
