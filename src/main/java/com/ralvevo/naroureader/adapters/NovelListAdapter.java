/*
 * Turns a novel Cursor into RecyclerView rows, can group rows under writer headers, and tracks
 * which rows are selected. swapCursor refreshes the column accessor. onBindViewHolder copies each
 * row into the holder's ListBean and sets the views from it. The holder's click listeners pass
 * that bean to the callbacks. Selections made through setItemChecked or selectAllItem are stored
 * in a CheckedState, split by delFlg category and archive flags; setActionMode clears it and
 * getCheckedItemIds exposes it.
 */
package com.ralvevo.naroureader.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.customviews.StickyHeaderRecyclerView;
import com.ralvevo.naroureader.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 一覧adapter
 */
public class NovelListAdapter
        extends CursorRecyclerViewAdapter<NovelListAdapter.NovelListViewHolder>
        implements StickyHeaderRecyclerView.StickyHeaderAdapter {

    /**
     * The flag values are 1, 2<<1 = 4 and 2<<2 = 8, so each category has its own bit. A packed
     * value of 13 (1 + 4 + 8) means all three categories occur in the selection.
     */
    public static final int CHECKED_NORMAL = 1;
    public static final int CHECKED_TRIAL = 2 << 1;
    public static final int CHECKED_EXCLUDED = 2 << 2;


    /**
     * onBindViewHolder refills this holder's one ListBean in place on each bind. The click lambdas
     * read the field when a click happens, so they report the row that is bound at that moment,
     * not the row the holder was created for.
     */
    public static class NovelListViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView writer;
        TextView endFlg;
        TextView lastUpdate;
        TextView count;
        TextView unread;
        ImageView excluded;
        ImageView useArchive;
        ImageView hasArchive;
        ImageView info;
        ImageView alert;
        View trial;
        TextView tagContainer;
        View overflow;
        View overflowContainer;
        View checkable;

        ListBean listBean;

        NovelListViewHolder(@NonNull View itemView,
                            OnItemClickListener itemClickListener,
                            OnItemLongClickListener itemLongClickListener,
                            OnOverflowClickListener overflowClickListener) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            writer = itemView.findViewById(R.id.writer);
            endFlg = itemView.findViewById(R.id.endFlg);
            lastUpdate = itemView.findViewById(R.id.last_update);
            count = itemView.findViewById(R.id.count);
            unread = itemView.findViewById(R.id.unread);
            excluded = itemView.findViewById(R.id.excluded);
            useArchive = itemView.findViewById(R.id.useArchive);
            hasArchive = itemView.findViewById(R.id.hasArchive);
            info = itemView.findViewById(R.id.info);
            alert = itemView.findViewById(R.id.alert);
            trial = itemView.findViewById(R.id.trial);
            tagContainer = itemView.findViewById(R.id.tagContainer);
            overflow = itemView.findViewById(R.id.overflow);
            overflowContainer = itemView.findViewById(R.id.overflowContainer);
            checkable = itemView.findViewById(R.id.checkable);

            // The bean is created once per holder and updated in place, so the lambdas below never
            // need to be rebuilt.
            listBean = new ListBean();

            overflowContainer.setOnClickListener(v -> {
                if (overflowClickListener != null) {
                    overflowClickListener.onOverflowClick(new long[]{listBean.getId()}, listBean);
                }
            });

            itemView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(listBean);
                }
            });

            // When no long-click listener is set, returning false leaves the event unconsumed.
            itemView.setOnLongClickListener(v -> {
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(listBean);
                    return true;
                }
                return false;
            });
        }

    }

    /**
     * Every checked id is in all, plus at most one of normal, trial or excluded according to its
     * delFlg, plus hasArchive or useArchive according to its flags. The public Set fields point at
     * the same HashSets as the private ones, so readers see the live contents. Normal and trial
     * can be read only through toPackedDelFlg. The private constructor means only the adapter can
     * create a CheckedState.
     */
    public static class CheckedState {
        private final HashSet<Long> _all = new HashSet<>();
        public Set<Long> all = _all;
        private final HashSet<Long> _normal = new HashSet<>();
        private final HashSet<Long> _trial = new HashSet<>();
        private final HashSet<Long> _excluded = new HashSet<>();
        public Set<Long> excluded = _excluded;
        private final HashSet<Long> _hasArchive = new HashSet<>();
        public Set<Long> hasArchive = _hasArchive;
        private final HashSet<Long> _useArchive = new HashSet<>();
        public Set<Long> useArchive = _useArchive;

        private CheckedState() {
        }

        private void clear() {
            _all.clear();
            _normal.clear();
            _trial.clear();
            _excluded.clear();
            _hasArchive.clear();
            _useArchive.clear();
        }

        /**
         * Ids come out in HashSet iteration order, not list order. An empty selection gives a
         * zero-length array.
         */
        public long[] toIdArray() {
            long[] ids = new long[_all.size()];
            int i = 0;
            for (long id : _all) {
                ids[i++] = id;
            }
            return ids;
        }

        /**
         * Asks CommonUtil.setBit for one CHECKED_* bit per category set that is not empty. The
         * archive sets add no bits.
         */
        public int toPackedDelFlg() {
            int delFlg = 0;
            delFlg = CommonUtil.setBit(delFlg, CHECKED_NORMAL, !_normal.isEmpty());
            delFlg = CommonUtil.setBit(delFlg, CHECKED_TRIAL, !_trial.isEmpty());
            delFlg = CommonUtil.setBit(delFlg, CHECKED_EXCLUDED, !_excluded.isEmpty());
            return delFlg;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ListBean item);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(ListBean item);
    }

    public interface OnOverflowClickListener {
        void onOverflowClick(long[] targetIds, ListBean item);
    }

    private final boolean mShowHeader;
    private final OnItemClickListener mOnItemClickListener;
    private final OnItemLongClickListener mOnItemLongClickListener;
    private final OnOverflowClickListener mOverflowClickListener;

    /**
     * 作者ID一覧
     */
    private final List<String> userList = new ArrayList<>();

    private final LayoutInflater inflater;

    /**
     * The adapter's only selection. setActionMode clears it and getCheckedItemIds returns this
     * same object.
     */
    private final CheckedState mCheckedState = new CheckedState();

    private boolean mIsActionMode;
    // ActionMode &  single choice mode
    private boolean mIsSingleChoiceMode;
    /**
     * -1 means no item is chosen in single choice mode. onBindViewHolder compares each row id
     * against this value.
     */
    private long mSelectedItemID = -1;

    /**
     * Holds the column indexes for the current cursor. swapCursor refreshes them. ListBean.update
     * reads them, and so do the header and selection code directly.
     */
    private final ListBean.Accessor mAccessor = new ListBean.Accessor();

    /**
     * Constructor
     *
     * @param context               コンテキスト
     * @param onItemClickListener   リスナー
     * @param showHeader            作者名のヘッダーを表示するか
     * @param onItemLongClickListener Long click リスナー
     */
    public NovelListAdapter(Context context,
                            OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener,
                            OnOverflowClickListener overflowClickListener,
                            boolean showHeader) {
        // Stable ids let RecyclerView keep each row's identity when the cursor is swapped.
        setHasStableIds(true);

        inflater = LayoutInflater.from(context);

        mOnItemClickListener = onItemClickListener;
        mOnItemLongClickListener = onItemLongClickListener;
        mOverflowClickListener = overflowClickListener;
        mShowHeader = showHeader;
    }

    /**
     * A header id is the author's position in userList, in order of first appearance: rows with
     * user ids A, B, A give 0, 1, 0, so rows by the same author share an id. The result is -1 when
     * headers are off, the position is past the end, or there is no cursor.
     */
    @Override
    public long getHeaderId(int position) {
        if (!mShowHeader) {
            return -1;
        }
        if (position >= getItemCount()) {
            return -1;
        }
        Cursor cursor = getItem(position);
        if (cursor == null) {
            return -1;
        }
        String user = cursor.getString(mAccessor.userId);
        // Each new author is added once, so an author's index stays the same on later calls. The
        // list is searched linearly, over every author seen so far.
        if (!userList.contains(user)) {
            userList.add(user);
        }
        return userList.indexOf(user);
    }

    @Override
    public View newHeaderView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_chapter_section, parent, false);
        // The text view is stored in the tag so bindHeaderView can cast it back without another
        // lookup.
        view.setTag(view.findViewById(android.R.id.text1));

        return view;
    }

    @Override
    public void bindHeaderView(View view, int position, ViewGroup parent) {
        TextView textView = (TextView) view.getTag();
        Cursor cursor = getItem(position);
        textView.setText(cursor != null ? cursor.getString(mAccessor.writer) : null);
    }

    @NonNull
    @Override
    public NovelListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_novel, parent, false);
        return new NovelListViewHolder(view, mOnItemClickListener, mOnItemLongClickListener, mOverflowClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull NovelListViewHolder holder, Cursor cursor) {
        // The holder's bean is refreshed from the cursor row first, and every view below reads
        // from it. The one exception is the tag text, which is read straight from the cursor.
        holder.listBean.update(cursor, mAccessor, false);

        holder.title.setText(holder.listBean.getTitle());
        holder.writer.setText(holder.listBean.getWriter());
        holder.endFlg.setText(holder.listBean.getEndFlgLabelId());
        holder.lastUpdate.setText(holder.listBean.getUpdateDatetime());

        // 現在は最終話行っているか
        final int allNo = holder.listBean.getAllNo();
        final int nextNo = holder.listBean.getNextNo();
        // If allNo is 10 and nextNo is 11 (past the last episode), the label shows 10 of 10,
        // disabled and in normal style. If nextNo is 5, it shows 5 of 10 in bold italic.
        final int no = Math.min(allNo, nextNo);
        Context ctx = RootModule.getContext();
        String shiori = ctx.getString(R.string.novel_list_shiori, no, allNo);
        holder.count.setText(shiori);
        if (holder.listBean.getAllNo() < nextNo) {
            holder.count.setEnabled(false);
            holder.count.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.count.setEnabled(true);
            holder.count.setTypeface(null, Typeface.BOLD_ITALIC);
        }

        final int unread = holder.listBean.getUnread();
        if (unread > 0) {
            holder.unread.setText(String.valueOf(unread));
            holder.unread.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout stays the same
            // whether or not there are unread episodes.
            holder.unread.setVisibility(View.INVISIBLE);
        }

        final long itemId = holder.listBean.getId();
        final boolean isSelected = mIsSingleChoiceMode && itemId == mSelectedItemID;
        // A row is drawn as selected if it is in the multi-select set or is the single-choice
        // item.
        holder.checkable.setSelected(isItemChecked(itemId) || isSelected);

        holder.useArchive.setVisibility(holder.listBean.useArchive() ? View.VISIBLE : View.GONE);
        holder.hasArchive.setVisibility(holder.listBean.hasArchive() ? View.VISIBLE : View.GONE);

        holder.info.setVisibility((holder.listBean.isStoryUpdated() || holder.listBean.isKeywordUpdated()) ?
                View.VISIBLE : View.GONE);
        holder.alert.setVisibility(holder.listBean.hasAlert() ? View.VISIBLE : View.GONE);
        holder.excluded.setVisibility(holder.listBean.isExecluded() ? View.VISIBLE : View.GONE);

        holder.trial.setVisibility(holder.listBean.isTrial() ? View.VISIBLE : View.GONE);

        // During action mode the overflow button keeps its space but is hidden. setActionMode
        // sends a change notification after the flag changes, so rows are rebound with the new
        // visibility.
        holder.overflow.setVisibility(mIsActionMode ? View.INVISIBLE : View.VISIBLE);

        final int tagStrColumn = mAccessor.tagStr;
        // A negative column index is treated as having no tag column, so the tag line is hidden
        // instead of being read.
        final String tagContainer = tagStrColumn >= 0 ? cursor.getString(tagStrColumn) : null;
        if (TextUtils.isEmpty(tagContainer) == false) {
            holder.tagContainer.setText(tagContainer);
            holder.tagContainer.setVisibility(View.VISIBLE);
        } else {
            holder.tagContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The accessor is updated only for a non-null cursor that has at least one row; a null or
     * empty cursor keeps the previous column indexes. moveToFirst also leaves the new cursor on
     * its first row before the base swap.
     */
    @Override
    public synchronized Cursor swapCursor(Cursor newCursor) {
        if (newCursor != null) {
            if (newCursor.moveToFirst()) {
                mAccessor.update(newCursor);
            }
        }
        return super.swapCursor(newCursor);
    }

    /**
     * Sends the request to putCheckedId or removeCheckedId. Both receive the delFlg and archive
     * flags, so the category sets stay in step with all.
     */
    private void innerSetItemChecked(long id, String delFlg, boolean hasArchive, boolean useArchive, boolean isChecked) {
        if (isChecked) {
            putCheckedId(id, delFlg, hasArchive, useArchive);
        } else {
            removeCheckedId(id, delFlg, hasArchive, useArchive);
        }
    }

    /**
     * 全てのアイテムの選択状態を変更する
     *
     * @param selectAll trueなら各アイテムの選択状態を反転、falseなら全て選択
     */
    public void selectAllItem(boolean selectAll) {
        Cursor cursor;
        long id;
        String delFlg;
        boolean hasArchive;
        boolean useArchive;
        // getItem(i) is used without a null check, so a cursor must be set before this runs. An
        // archive column counts as true only when it holds "1"; any other value, including null,
        // is false.
        for (int i = 0; i < getItemCount(); i++) {
            cursor = getItem(i);
            id = cursor.getLong(mAccessor.id);
            delFlg = cursor.getString(mAccessor.delFlg);
            hasArchive = "1".equals(cursor.getString(mAccessor.hasArchive));
            useArchive = "1".equals(cursor.getString(mAccessor.useArchive));
            innerSetItemChecked(id, delFlg, hasArchive, useArchive,
                    !selectAll || !isItemChecked(id));
        }
        notifyItemsChanged();
    }

    /**
     * アイテムのステータスを変更する
     *
     * @param bean    アイテム
     * @param checked 変更値
     */
    public void setItemChecked(ListBean bean, boolean checked) {
        // Uses the bean's own id, delFlg and archive flags, so the category sets match the row
        // that was tapped.
        innerSetItemChecked(bean.getId(), bean.getDelFlg(), bean.hasArchive(), bean.useArchive(), checked);
    }

    /**
     * 指定されたIDの選択状態を取得する
     *
     * @param id ID
     */
    public boolean isItemChecked(long id) {
        // Membership in all is the only test for whether an id is checked.
        return mCheckedState._all.contains(id);
    }

    public CheckedState getCheckedItemIds() {
        return mCheckedState;
    }

    public boolean hasCheckedItem() {
        return !mCheckedState._all.isEmpty();
    }

    /**
     * Action Modeであることを指定する.
     *
     * @param isActionMode アクションマードであることを示す
     */
    public void setActionMode(boolean isActionMode) {
        mIsActionMode = isActionMode;
        // Both entering and leaving action mode start from an empty selection before the rows are
        // notified.
        mCheckedState.clear();
        notifyItemsChanged();
    }

    /**
     * 選択されたアイテム数
     *
     * @return 選択されたアイテム数
     */
    public int getSelectedCount() {
        return mCheckedState._all.size();
    }

    /**
     * Single choice modeのアイテム設定
     *
     * @param id 選択する項目
     * @return 前回選択された項目ID
     */
    public long setSelected(long id) {
        // Only the id is swapped; no row is refreshed here. The caller has to notify the previous
        // row, using the returned id, and the new row.
        long previous = mSelectedItemID;
        mSelectedItemID = id;
        return previous;
    }

    public void setSingleChoiceMode(boolean isSingleChoiceMode) {
        // Changes only the flag. The isSelected check in onBindViewHolder sees it on the next
        // bind.
        mIsSingleChoiceMode = isSingleChoiceMode;
    }

    public CheckedState toSelectedState(ListBean bean) {
        // Builds a separate state holding just this bean and leaves the adapter's own selection
        // unchanged.
        CheckedState state = new CheckedState();
        putCheckedId(state, bean.getId(), bean.getDelFlg(), bean.hasArchive(), bean.useArchive());
        return state;
    }

    private void putCheckedId(long id, String delFlg, boolean hasArchive, boolean useArchive) {
        putCheckedId(mCheckedState, id, delFlg, hasArchive, useArchive);
    }

    /**
     * delFlg "0" goes to normal, "1" to trial and "2" to excluded. Any other value, or null, is
     * recorded only in all and the archive sets. The sets ignore duplicates, so checking an id
     * twice leaves a single entry.
     */
    private static void putCheckedId(CheckedState state, long id, String delFlg, boolean hasArchive, boolean useArchive) {
        state._all.add(id);
        if ("0".equals(delFlg)) {
            state._normal.add(id);
        } else if ("2".equals(delFlg)) {
            state._excluded.add(id);
        } else if ("1".equals(delFlg)) {
            state._trial.add(id);
        }
        if (hasArchive) {
            state._hasArchive.add(id);
        }
        if (useArchive) {
            state._useArchive.add(id);
        }
    }

    private void removeCheckedId(long id, String delFlg, boolean hasArchive, boolean useArchive) {
        // The category and archive sets to remove from are chosen from the flags passed in. Those
        // flags must match the ones used when the id was added, or the id stays in the matching
        // set.
        mCheckedState._all.remove(id);
        if ("0".equals(delFlg)) {
            mCheckedState._normal.remove(id);
        } else if ("2".equals(delFlg)) {
            mCheckedState._excluded.remove(id);
        } else if ("1".equals(delFlg)) {
            mCheckedState._trial.remove(id);
        }
        if (hasArchive) {
            mCheckedState._hasArchive.remove(id);
        }
        if (useArchive) {
            mCheckedState._useArchive.remove(id);
        }
    }
}
