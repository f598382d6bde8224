package com.ralvevo.naroureader.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.presenters.NavigationPresenter;

import java.util.List;

/**
 * Backs an expandable navigation list in which groups are section titles and children are
 * NavigationItem entries; setData supplies both together. Each item carries text, optional
 * subtext, an icon resource where -1 means none, an optional tag and an optional callback. An item
 * counts as clickable only when a callback is set, and navigate forwards to that callback with the
 * presenter's view. Row views are recycled through holders stored as view tags.
 */
public class NavigationAdapter extends BaseExpandableListAdapter {

    /**
     * Built with make and then configured through chained setters that return the item.
     */
    public static class NavigationItem {

        private final String text;
        private final String subtext;
        private final int iconResId;

        private NavigationCallback mCallback = null;
        private Object mTag = null;

        public static NavigationItem make(String text, String subtext, int iconResId) {
            return new NavigationItem(text, subtext, iconResId);
        }

        private NavigationItem(String text, String subtext, int iconResId) {
            this.text = text;
            this.subtext = subtext;
            this.iconResId = iconResId;
        }

        public NavigationItem setNavigationCallback(NavigationCallback callback) {
            mCallback = callback;
            return this;
        }

        public NavigationItem setTag(Object tag){
            mTag = tag;
            return this;
        }

        public Object getTag(){
            return mTag;
        }

        public boolean isClickable() {
            return mCallback != null;
        }

        /**
         * Does nothing when no callback is set.
         */
        public void navigate(NavigationPresenter.View view){
            if(isClickable()) {
                mCallback.onNavigate(this, view);
            }
        }

        String getText() {
            return text;
        }

        String getSubText() {
            return subtext;
        }

        int getIconResId() {
            return iconResId;
        }
    }

    public interface NavigationCallback {
        void onNavigate(NavigationItem item, NavigationPresenter.View view);
    }

    private final LayoutInflater mInflater;
    private List<String> mGroupData;
    private List<List<NavigationItem>> mChildData;

    public NavigationAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        // Counts are zero before setData is called.
        return (mGroupData != null) ? mGroupData.size(): 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Child lists are indexed by group position, so childData needs one list for each group.
        return (mChildData != null) ? mChildData.get(groupPosition).size() : 0;
    }

    @Override
    public String getGroup(int groupPosition) {
        // getGroup and getChild assume setData has supplied both lists.
        return mGroupData.get(groupPosition);
    }

    @Override
    public NavigationItem getChild(int groupPosition, int childPosition) {
        return mChildData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Puts the group in the high 32 bits and the child in the low bits, e.g. group 2 and child
        // 5 give 8589934592 + 5 = 8589934597.
        return ((long)groupPosition << 32) + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come only from positions, so they are stable for a given data set.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        GroupViewHolder holder;
        // The holder built for a new view stores itself as the view's tag, and recycled views read
        // it back.
        if(view == null){
            view = mInflater.inflate(R.layout.list_item_navi_section, parent, false);
            holder = new GroupViewHolder(view);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }

        holder.text1.setText(mGroupData.get(groupPosition));

        // Exactly one indicator is visible: the open one when expanded, the close one when
        // collapsed.
        if (isExpanded) {
            holder.groupIndicatorOpen.setVisibility(View.VISIBLE);
            holder.groupIndicatorClose.setVisibility(View.GONE);
        } else {
            holder.groupIndicatorOpen.setVisibility(View.GONE);
            holder.groupIndicatorClose.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        ChildViewHolder h;
        if(view == null){
            view = mInflater.inflate(R.layout.list_item_navi, parent, false);
            h = new ChildViewHolder(view);
        } else {
            h = (ChildViewHolder) view.getTag();
        }

        final NavigationItem item = getChild(groupPosition, childPosition);

        h.text1.setText(item.getText());
        if (!TextUtils.isEmpty(item.getSubText())) {
            h.text2.setText(item.getSubText());
        }
        h.text2.setVisibility(View.GONE);

        final int iconResId = item.getIconResId();
        // An icon id of -1 hides the icon with INVISIBLE, which keeps its layout space.
        if (-1 != iconResId) {
            h.icon.setImageResource(item.getIconResId());
            h.icon.setVisibility(View.VISIBLE);
        } else {
            h.icon.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is reported as selectable, whether or not it has a callback.
        return true;
    }

    /**
     * Keeps both lists by reference and refreshes the whole list.
     */
    public void setData(List<String> groupData, List<List<NavigationItem>> childData) {
        mGroupData = groupData;
        mChildData = childData;
        notifyDataSetChanged();
    }

    /**
     * Tags the view with itself when constructed, which is what getGroupView relies on for
     * recycled views.
     */
    private static class GroupViewHolder {
        TextView text1;
        ImageView groupIndicatorOpen;
        ImageView groupIndicatorClose;

        GroupViewHolder(View view) {
            text1 = view.findViewById(android.R.id.text1);
            groupIndicatorOpen = view.findViewById(R.id.groupIndicatorOpen);
            groupIndicatorClose = view.findViewById(R.id.groupIndicatorClose);
            view.setTag(this);
        }
    }

    /**
     * Tags the view with itself when constructed, which is what getChildView relies on for
     * recycled views.
     */
    private static class ChildViewHolder {
        TextView text1;
        TextView text2;
        ImageView icon;

        ChildViewHolder(View view){
            text1 = view.findViewById(android.R.id.text1);
            text2 = view.findViewById(android.R.id.text2);
            icon = view.findViewById(R.id.icon);

            view.setTag(this);
        }
    }
}
