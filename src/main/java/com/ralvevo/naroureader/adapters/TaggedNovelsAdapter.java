/*
 * Shows the novels of a cursor as checkable rows with title and writer, and passes clicks, long
 * clicks and checked state to a Callback owned by the screen. Each row is read into a ListBean
 * held by its ViewHolder through one ListBean.Accessor shared by the adapter and all of its
 * holders. swapCursor updates that accessor from each non-null cursor before the base adapter
 * takes the cursor.
 */
package com.ralvevo.naroureader.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.ListBean;

/**
 * RecyclerView用アダプタ（タグに属する小説を表示、編集を行う関連画面用）
 */
public class TaggedNovelsAdapter extends CursorRecyclerViewAdapter<TaggedNovelsAdapter.ViewHolder> {

    private final Callback callback;
    /**
     * One instance is shared with every ViewHolder this adapter creates, so updating it in
     * swapCursor changes how all holders read rows.
     */
    private final ListBean.Accessor accessor;

    public TaggedNovelsAdapter(Callback callback) {
        super();
        this.callback = callback;
        this.accessor = new ListBean.Accessor();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        int layout = R.layout.list_item_tag_edit;
        View view = inflater.inflate(layout, parent, false);
        return new ViewHolder(view, accessor, callback);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, Cursor cursor) {
        holder.bind(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The accessor is updated before super.swapCursor, so it already matches the new cursor
        // when rows are bound after the swap; a null cursor leaves the accessor as it was.
        if (cursor != null) accessor.update(cursor);
        return super.swapCursor(cursor);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Reused across binds: bind overwrites it with the current row, so code holding this
         * ViewHolder sees whichever row it was last bound to.
         */
        public final ListBean novel;
        private final ListBean.Accessor accessor;
        private final Callback callback;
        private final CheckBox cb;
        private final TextView text;
        private final TextView subtext;

        public ViewHolder(View itemView, ListBean.Accessor accessor, Callback callback) {
            super(itemView);
            this.accessor = accessor;
            this.callback = callback;
            this.novel = new ListBean();

            // This screen hides the layout's icon, drag and favorite views and uses only the
            // checkbox and the two text lines.
            itemView.findViewById(R.id.icon).setVisibility(View.GONE);
            cb = itemView.findViewById(R.id.checkbox);
            text = itemView.findViewById(R.id.text);
            subtext = itemView.findViewById(R.id.subtext);
            itemView.findViewById(R.id.iconDrag).setVisibility(View.GONE);
            itemView.findViewById(R.id.iconFavorite).setVisibility(View.GONE);

            // The listeners pass the holder itself, so the callback reads the row from
            // holder.novel rather than from an adapter position.
            itemView.setOnClickListener(v -> callback.onItemClick(this));
            itemView.setOnLongClickListener(v -> {
                callback.onItemLongClick(this);
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            });
        }

        private void bind(Cursor cursor) {
            novel.update(cursor, accessor, true);
            // The checked state comes from the callback rather than from the row, so a recycled
            // view shows the screen's current selection on every bind.
            boolean checked = callback.isChecked(novel);
            cb.setChecked(checked);
            text.setText(novel.getTitle());
            subtext.setText(novel.getWriter());
        }
    }

    public interface Callback {
        void onItemClick(ViewHolder holder);

        void onItemLongClick(ViewHolder holder);

        boolean isChecked(ListBean novel);
    }

}
