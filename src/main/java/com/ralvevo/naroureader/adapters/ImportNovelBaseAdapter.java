/*
 * Shows novel rows from a cursor, each with a checkbox to choose it for import, and can append one
 * progress row for loading more results. The selection is a single map keyed by ncode that the
 * adapter gives to every normal view holder, so ticking a box changes what getCheckedItemList
 * later returns. swapCursor refreshes column indexes, preselects a row matching an ncode passed to
 * the constructor at most once, and may advance a search counter. The load-more holder uses that
 * counter to report each shown load-more row to Callback once. Subclasses supply the normal row
 * holder.
 */
package com.ralvevo.naroureader.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ImportNovelBaseAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {

    /**
     * Base for load-more row ids. getItemId subtracts the item count, so with 20 rows plus the
     * load-more row the id is -100000 - 21 = -100021, and it changes whenever rows are added.
     * MoreViewHolder also uses this value as its reset marker.
     */
    private static final long LOAD_MORE_ID_START = -100000;
    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_LOAD_MORE = 1;
    private final Callback mCallback;
    protected final ListBean.Accessor mAccessor = new ListBean.Accessor();

    /**
     * Selected beans keyed by ncode. Insertion order means getCheckedItemList returns them in the
     * order first checked, and the same map instance is shared with every normal ViewHolder.
     */
    private final Map<String, ListBean> mChecked = new LinkedHashMap<>();

    private boolean mHasMore;

    /**
     * Advanced when the base swapCursor returns null; MoreViewHolder compares it to reset its
     * duplicate guard.
     */
    private int mSearchId = 0;
    /**
     * ncode to preselect. It is tried on the first swap with a non-empty cursor and then cleared.
     */
    private String mNCodeFromUrl;

    ImportNovelBaseAdapter(String ncode, Callback callback) {
        mCallback = callback;
        mHasMore = false;
        mNCodeFromUrl = ncode;
    }

    // region RecycleViewAdapter

    @Override
    public int getItemCount() {
        return super.getItemCount() + (mHasMore ? 1 : 0);
    }

    /**
     * The position equal to the cursor row count, one past the last row, is the load-more row,
     * e.g. with 20 rows it is position 20.
     */
    @Override
    public int getItemViewType(int position) {
        if (super.getItemCount() == (position)) {
            return VIEW_TYPE_LOAD_MORE;
        } else {
            return VIEW_TYPE_NORMAL;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_NORMAL) {
            ViewHolder holder = createNormalViewHolder(parent);
            holder.callback = mCallback;
            holder.checked = mChecked;
            return holder;
        } else {
            return MoreViewHolder.create(parent, mCallback);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Normal rows go through the base class binding, and the load-more row is bound with the
        // current search id.
        if (getItemViewType(position) == VIEW_TYPE_NORMAL) {
            super.onBindViewHolder(holder, position);
        } else if (VIEW_TYPE_LOAD_MORE == holder.getItemViewType()) {
            MoreViewHolder h = (MoreViewHolder) holder;
            h.bind(mSearchId);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, Cursor cursor) {
        final String ncode = cursor.getString(mAccessor.ncode);

        final ViewHolder h = (ViewHolder) holder;

        preBindNormalViewHolder(cursor, h);
        h.bind(mChecked.containsKey(ncode));
    }

    @Override
    public long getItemId(int position) {
        if (getItemViewType(position) == VIEW_TYPE_NORMAL) {
            return super.getItemId(position);
        } else {
            // Keeps the load-more id out of the range of row ids; see LOAD_MORE_ID_START for a
            // worked value.
            return LOAD_MORE_ID_START - getItemCount();
        }
    }

    //endregion

    abstract ViewHolder createNormalViewHolder(ViewGroup parent);

    /**
     * Returns an empty list whenever the cursor has no rows, even if selections remain. Each
     * selected bean gets status flag "1" and story serialization turned on through its own
     * setters, so the beans in the map carry these values too.
     */
    public List<ListBean> getCheckedItemList() {
        if (super.getItemCount() == 0) {
            return Collections.emptyList();
        }
        Collection<ListBean> checked = mChecked.values();
        List<ListBean> list = new ArrayList<>(checked.size());
        for (ListBean b : checked) {
            b.setStatusFlg("1");
            b.setSerializeStory(true);
            list.add(b);
        }
        return list;
    }

    /**
     * Column indexes resolved in swapCursor; -1 when the column is absent.
     */
    private int mColIndexMainDelFlg = -1;
    protected int mColIndexPoint = -1;
    protected int mColIndexRank = -1;

    public Cursor swapCursor(@Nullable Cursor newCursor, boolean hasMore) {
        // The flag is stored before the base swap, so getItemCount reflects it as soon as the base
        // class notifies.
        mHasMore = hasMore;
        if (newCursor != null && newCursor.moveToFirst()) {
            mAccessor.update(newCursor);

            mColIndexMainDelFlg = newCursor.getColumnIndex("m_del_flg");
            mColIndexPoint = newCursor.getColumnIndex("point");
            mColIndexRank = newCursor.getColumnIndex("rank");
            // The ncode is cleared after the check so the preselect runs at most once.
            if(mNCodeFromUrl!=null){
                checkNovelFromUrl(newCursor, mNCodeFromUrl);
                mNCodeFromUrl = null;
            }
        }
        Cursor newc = super.swapCursor(newCursor);
        if (newc == null) {
            ++mSearchId; // 読み込み表示の重複判定をリセットする
        }
        return newc;
    }

    // URLから入力されたものを選択した状態ににする
    private void checkNovelFromUrl(Cursor newCursor, String mNCodeFromUrl) {
        if(mNCodeFromUrl == null){
            return;
        }

        // Only a row that is neither imported nor excluded and whose ncode equals the requested
        // one is added to the selection.
        ListBean listBean = ListBean.newInstance(newCursor);
        if(listBean != null && !listBean.isImported() && !listBean.isExecluded() && StringUtil.equals(listBean.getNcode(), mNCodeFromUrl)){
            mChecked.put(mNCodeFromUrl, listBean);
        }
    }

    /**
     * A null argument clears the whole selection; otherwise only that bean's ncode is removed.
     */
    public void clearSelection(ListBean listBean) {
        if (listBean == null) {
            mChecked.clear();
        } else {
            mChecked.remove(listBean.getNcode());
        }
    }

    public void setHasMore(boolean hasMore) {
        // Notifies only on an actual change. The count is read before the flag flips, so with 20
        // rows, turning it on inserts at 20, and turning it off with 21 items removes at 20.
        if (!(mHasMore == hasMore)) {
            int insert = getItemCount();
            mHasMore = hasMore;
            if (mHasMore) {
                notifyItemInserted(insert);
            } else {
                notifyItemRemoved(insert - 1);
            }
        }
    }

    /**
     * Copies the row into the holder's bean, then sets point and delete flag from the indexes
     * found in swapCursor.
     */
    protected void preBindNormalViewHolder(Cursor cursor, ViewHolder holder) {
        holder.listBean.update(cursor, mAccessor, false);
        holder.listBean.setPoint(cursor.getInt(mColIndexPoint));
        holder.listBean.setDelFlg(cursor.getString(mColIndexMainDelFlg));
    }

    public interface Callback {
        void onListItemClick(ListBean item);

        void onLoadMoreShown();
    }

    /**
     * Row clicks pass listBean.clone() to the callback, and checkbox changes put listBean.clone()
     * into the shared selection under the row's ncode, or remove that entry.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
            implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        ListBean listBean = new ListBean();

        private final TextView title;
        private final TextView writer;
        private final TextView lastUpdate;
        private final TextView count;
        private final TextView point;
        private final TextView genre;
        private final TextView story;
        private final TextView endFlg;
        private final CheckBox cbImport;
        private final View cbContainer;

        private Map<String, ListBean> checked;
        Callback callback;

        ViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.title);
            writer = view.findViewById(R.id.writer);
            lastUpdate = view.findViewById(R.id.last_update);
            count = view.findViewById(R.id.count);
            point = view.findViewById(R.id.point);
            genre = view.findViewById(R.id.genre);
            story = view.findViewById(R.id.story);
            endFlg = view.findViewById(R.id.endFlg);

            cbImport = view.findViewById(R.id.cbImport);
            cbContainer = view.findViewById(R.id.cbContainer);

            view.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onListItemClick(listBean.clone());
                }
            });
        }

        void bind(boolean isChecked) {
            // Imported or excluded rows are shown disabled and cannot be checked.
            final boolean deleted = listBean.isImported() || listBean.isExecluded();
            final Resources resources = itemView.getResources();

            title.setText(listBean.getTitle());
            title.setEnabled(!deleted);
            writer.setText(listBean.getWriter());
            lastUpdate.setText(listBean.getUpdateDatetime());
            count.setText(resources.getString(R.string.all_no, listBean.getAllNo()));
            point.setText(resources.getString(R.string.ranking_point, listBean.getPoint()));
            genre.setText(listBean.getGenreLabel());
            story.setText(listBean.getStory());
            story.setEnabled(!deleted);
            endFlg.setText(listBean.getEndFlgLabelId());
            // The listener is detached while setChecked runs, so restoring the box on a recycled
            // holder does not add or remove selection entries.
            cbImport.setOnCheckedChangeListener(null);
            cbImport.setChecked((!deleted) && isChecked);
            cbImport.setEnabled(!deleted);
            cbImport.setOnCheckedChangeListener(this);
            // The container forwards clicks to the checkbox only for rows that can be selected.
            cbContainer.setOnClickListener(deleted ? null : this);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (checked == null) {
                return;
            }
            if (b) {
                checked.put(listBean.getNcode(), listBean.clone());
            } else {
                checked.remove(listBean.getNcode());
            }
        }

        @Override
        public void onClick(View view) {
            // performClick toggles the box, which fires onCheckedChanged and updates the
            // selection.
            cbImport.performClick();
        }
    }

    /**
     * Progress-only row. bind calls onLoadMoreShown once per distinct item id within a search id.
     * For example, id -100021 fires once, and rebinding the same id does nothing. After more rows
     * load, -100041 fires again. A new search id resets oldId so the same id can fire again.
     */
    static class MoreViewHolder extends RecyclerView.ViewHolder {

        private Callback callback;
        private int searchId;
        private long oldId;

        MoreViewHolder(View itemView) {
            super(itemView);
        }

        static MoreViewHolder create(ViewGroup parent, Callback callback) {
            Context context = parent.getContext();
            RelativeLayout view = new RelativeLayout(context);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(parent.getLayoutParams());
            p.addRule(RelativeLayout.CENTER_IN_PARENT);
            view.addView(new ProgressBar(context), p);
            MoreViewHolder holder = new MoreViewHolder(view);
            holder.callback = callback;
            return holder;
        }

        void bind(int searchId) {
            final long currentId = getItemId();
            if (this.searchId != searchId) {
                this.searchId = searchId;
                oldId = LOAD_MORE_ID_START;
            }
            if (currentId != oldId) {
                // 同じ項目でonLoadMoreShownが2度以上呼ばれるのを避ける
                oldId = currentId;
                callback.onLoadMoreShown();
            }
        }
    }
}
