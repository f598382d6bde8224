/*
 * Backs a ListView-style menu from a fixed array of ContextMenuItem entries: each row shows the
 * item's text and, when the item carries a nonzero icon resource, a tappable quick icon. Tapping
 * that icon reports the item's text and icon resource ids to the QuickActionCallback given at
 * construction. Row views are reused through a ViewHolder stored as the view's tag.
 */
package com.ralvevo.naroureader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.ralvevo.naroureader.R;

import java.io.Serializable;

public class ContextMenuAdapter extends BaseAdapter {
    private final ContextMenuItem[] mItems;
    private final QuickActionCallback mCallback;
    private final LayoutInflater mInflater;

    public ContextMenuAdapter(Context context, ContextMenuItem[] items, QuickActionCallback callback) {
        mItems = items;
        mCallback = callback;
        mInflater = LayoutInflater.from(context);
    }

    public static class ContextMenuItem implements Serializable {
        public static final String KEY = "KEY_CONTEXT_MENU_ITEM";

        public int textResId;
        int quickIconResId;

        /**
         * An icon resource id of 0 means the row has no quick action, and this constructor uses
         * that value.
         */
        public ContextMenuItem(@StringRes int textResId) {
            this(textResId, 0);
        }

        public ContextMenuItem(@StringRes int textResId, @DrawableRes int quickIconResId) {
            this.textResId = textResId;
            this.quickIconResId = quickIconResId;
        }
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public ContextMenuItem getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        // The text resource id doubles as the row id, so two items with the same text share an id.
        return mItems[position].textResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContextMenuItem item = getItem(position);

        ViewHolder holder;
        // A new row inflates the layout, and the ViewHolder attaches itself as the view's tag; a
        // recycled row gets its holder back from that tag.
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.list_item_context_menu, parent, false);
            holder = new ViewHolder(convertView, mCallback);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(item.textResId);
        if (0 != item.quickIconResId) {
            holder.quickIcon.setImageResource(item.quickIconResId);
            holder.quickIcon.setVisibility(View.VISIBLE);
        } else {
            holder.quickIcon.setVisibility(View.GONE);
        }
        holder.item = item;
        // Set on every bind so the listener captures this position's item, replacing whatever
        // listener an earlier bind of the recycled view left.
        holder.quickIcon.setOnClickListener(view -> mCallback.onContextMenuQuickAction(item.textResId, item.quickIconResId));
        // Lets the icon show the pressed or selected state of its row.
        holder.quickIcon.setDuplicateParentStateEnabled(true);

        return convertView;
    }

    private static class ViewHolder {
        private final TextView text;
        private final ImageView quickIcon;
        private final QuickActionCallback mCallback;

        private ContextMenuItem item;

        ViewHolder(View v, QuickActionCallback callback) {
            v.setTag(this);

            text = v.findViewById(android.R.id.text1);
            quickIcon = v.findViewById(R.id.quickIcon);

            mCallback = callback;
            quickIcon.setOnClickListener(view -> mCallback.onContextMenuQuickAction(item.textResId, item.quickIconResId));
        }
    }

    public interface QuickActionCallback {
        void onContextMenuQuickAction(@StringRes int textResId, @DrawableRes int quickIconResxId);
    }
}
