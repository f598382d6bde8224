/*
 * Shows one collapsible section of a navigation list: position 0 is always a group header with the
 * title and an open or closed indicator, and positions 1 onward are the child NavigationItems,
 * present only while the section is expanded. The full child list is kept in items, and an
 * AsyncListDiffer holds what is on screen. setData and expanded decide whether the differ gets the
 * children or an empty list, and the differ's updates are reported one position later to step past
 * the header. Tapping the header toggles the state and then tells the group listener; tapping a
 * child passes its bound item to the child listener.
 */
package com.ralvevo.naroureader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.NavigationItem;
import com.ralvevo.naroureader.utils.StringUtil;

import java.util.Collections;
import java.util.List;

public class ExpandableItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read in onBindViewHolder to pick the indicator and in setData to choose what the differ
     * shows.
     */
    public boolean expanded;

    /**
     * Declared before differ so it is already assigned when differ's initializer builds its
     * config; rows match by id and count as unchanged when text and subtext are equal.
     */
    private final DiffUtil.ItemCallback DIFF_CALLBACK = new DiffUtil.ItemCallback<NavigationItem>() {

        @Override
        public boolean areItemsTheSame(NavigationItem oldItem, NavigationItem newItem) {
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(NavigationItem oldItem, NavigationItem newItem) {
            return StringUtil.equals(oldItem.getText(), newItem.getText()) &&
                    StringUtil.equals(oldItem.getSubText(), newItem.getSubText());
        }
    };

    /**
     * Complete child list, kept even while collapsed so that expanding can resubmit it; starts
     * empty.
     */
    private List<NavigationItem> items = Collections.emptyList();

    // 先頭のグループ行の分だけ位置をずらして通知する
    private final AsyncListDiffer differ = new AsyncListDiffer(new ListUpdateCallback() {
        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(position + 1, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(position + 1, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition + 1, toPosition + 1);
        }

        @Override
        public void onChanged(int position, int count, Object payload) {
            notifyItemRangeChanged(position + 1, count, payload);
        }
    }, new AsyncDifferConfig.Builder(DIFF_CALLBACK).build());

    private final String title;

    private final OnChildItemClickListener onChildItemClickListener;
    private final OnGroupExpandedStateChangeListener onGroupExpandedStateChange;


    public ExpandableItemAdapter(String title, boolean expanded, OnChildItemClickListener onChildItemClickListener, OnGroupExpandedStateChangeListener onGroupExpandedStateChange) {
        this.title = title;
        this.expanded = expanded;

        this.onChildItemClickListener = onChildItemClickListener;
        this.onGroupExpandedStateChange = onGroupExpandedStateChange;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The header's click listener reads the adapter's own state, so it needs no per-bind
        // setup.
        if (0 == viewType) {
            View view = inflater.inflate(R.layout.list_item_navi_section, parent, false);
            view.setOnClickListener(v -> {
                // The state is updated before the listener runs, so the listener sees the new
                // value.
                expanded(!expanded);
                onGroupExpandedStateChange.onGroupExpandedStateChange();
            });
            GroupViewHolder holder = new GroupViewHolder(view);
            return holder;
        } else {
            View view = inflater.inflate(R.layout.list_item_navi, parent, false);
            ChildViewHolder holder = new ChildViewHolder(view, onChildItemClickListener);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GroupViewHolder) {
            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            groupHolder.text1.setText(title);

            if (expanded) {
                groupHolder.groupIndicatorOpen.setVisibility(View.VISIBLE);
                groupHolder.groupIndicatorClose.setVisibility(View.GONE);
            } else {
                groupHolder.groupIndicatorOpen.setVisibility(View.GONE);
                groupHolder.groupIndicatorClose.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof ChildViewHolder) {
            ChildViewHolder childHolder = (ChildViewHolder) holder;
            // Child rows read the differ's list at position - 1; for example, position 3 shows the
            // third child.
            NavigationItem item = (NavigationItem) differ.getCurrentList().get(position - 1);
            childHolder.bind(item);
        }
    }

    @Override
    public int getItemCount() {
        // The header always counts, so a collapsed or empty section has one row.
        return 1 + differ.getCurrentList().size();
    }

    public void setData(List<NavigationItem> data) {
        items = data;
        // A collapsed section still stores the data but shows nothing until it is expanded.
        if (expanded) {
            differ.submitList(data);
        } else {
            differ.submitList(null);
        }
    }

    public void expanded(boolean expanded) {
        // Repeated calls with the same state do nothing, so there is no extra refresh or
        // resubmission.
        if (this.expanded == expanded) return;

        this.expanded = expanded;

        // Rebinds the header to swap its indicators; the differ then adds or removes children. For
        // example, collapsing three children reports removal of range 0 to 2, which is dispatched
        // as positions 1 to 3.
        notifyItemChanged(0);

        if (expanded)
            differ.submitList(items);
        else
            differ.submitList(Collections.emptyList());
    }

    @Override
    public int getItemViewType(int position) {
        return 0 == position ? 0 : 1;
    }

    private static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView text1;
        ImageView groupIndicatorOpen;
        ImageView groupIndicatorClose;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);

            text1 = itemView.findViewById(android.R.id.text1);
            groupIndicatorOpen = itemView.findViewById(R.id.groupIndicatorOpen);
            groupIndicatorClose = itemView.findViewById(R.id.groupIndicatorClose);
        }
    }

    public interface OnGroupExpandedStateChangeListener {
        void onGroupExpandedStateChange();
    }

    private static class ChildViewHolder extends RecyclerView.ViewHolder {

        private final OnChildItemClickListener onChildItemClickListener;
        private NavigationItem item;

        private final TextView text1;
        private final ImageView icon;

        public ChildViewHolder(@NonNull View itemView, OnChildItemClickListener onChildItemClickListener) {
            super(itemView);
            this.onChildItemClickListener = onChildItemClickListener;

            text1 = itemView.findViewById(android.R.id.text1);
            View text2 = itemView.findViewById(android.R.id.text2);
            // Only one line of text is used in this layout.
            text2.setVisibility(View.GONE);
            icon = itemView.findViewById(R.id.icon);

            itemView.setOnClickListener(v -> this.onChildItemClickListener.onChildItemClick(item));
        }

        void bind(NavigationItem item) {
            this.item = item;
            text1.setText(item.getText());

            int iconResId = item.getIconResId();
            // -1 means no icon; INVISIBLE, unlike GONE, keeps the icon's space so the text stays
            // aligned with rows that have one.
            if (-1 != iconResId) {
                icon.setImageResource(iconResId);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    public interface OnChildItemClickListener {
        void onChildItemClick(NavigationItem item);
    }
}
