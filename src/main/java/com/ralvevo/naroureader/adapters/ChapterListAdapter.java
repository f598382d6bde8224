/*
 * Binds chapter rows from a database Cursor into a RecyclerView, with sticky section headers taken
 * from a "label" column. swapCursor refreshes the column Accessor that each holder uses to fill
 * its reused NovelBean. Each bind starts a pooled CacheChecker on the IO executor, which tests the
 * chapter's cache file and reports back through a main-looper Handler. Checked rows are kept as
 * chapter numbers in a set, and rows numbered below mNowNumber are drawn disabled. Stable ids are
 * the chapter numbers.
 */
package com.ralvevo.naroureader.adapters;

import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pools;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.customviews.StickyHeaderRecyclerView;
import com.ralvevo.naroureader.domain.executer.ExecutorModule;
import com.ralvevo.naroureader.domain.executer.Interactor;
import com.ralvevo.naroureader.interfaces.Checker;
import com.ralvevo.naroureader.utils.cache.CacheFile;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChapterListAdapter extends CursorRecyclerViewAdapter<ChapterListAdapter.EpisodeViewHolder> implements StickyHeaderRecyclerView.StickyHeaderAdapter {

    public interface OnItemClickListener {
        void onItemClick(NovelBean episode);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(NovelBean episode);
    }

    /**
     * Each holder allocates one NovelBean and overwrites it on every bind, so a listener keeping
     * that bean sees its fields change when the holder is rebound.
     */
    public static final class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, CacheExistsCallback {

        /**
         * mNcode and mNumber identify the chapter currently bound, and checker is the cache check
         * most recently started for it.
         */
        private String mNcode;
        private int mNumber;
        private CacheChecker checker;

        private final TextView title;
        private final TextView upload;
        private final TextView lastUpdate;
        private final TextView number;
        private final View cache;
        private final OnItemClickListener mOnItemClickListener;
        private final OnItemLongClickListener mOnItemLongClickListener;
        private final Drawable status;
        private final View checkable;

        private final NovelBean episode;
        private final Checker<NovelBean> isItemChecked;

        EpisodeViewHolder(View itemView, Checker<NovelBean> isItemChecked, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {
            super(itemView);
            this.checkable = itemView.findViewById(R.id.checkable);
            this.title = itemView.findViewById(R.id.title);
            this.upload = itemView.findViewById(R.id.upload);
            this.lastUpdate = itemView.findViewById(R.id.last_update);
            this.number = itemView.findViewById(R.id.number);
            this.status = itemView.findViewById(R.id.status).getBackground();
            this.cache = itemView.findViewById(R.id.list_item_chapter_cache);

            this.mOnItemClickListener = onItemClickListener;
            this.mOnItemLongClickListener = onItemLongClickListener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            episode = new NovelBean();
            this.isItemChecked = isItemChecked;
        }


        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(episode);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mOnItemLongClickListener != null) {
                mOnItemLongClickListener.onItemLongClick(episode);
                return true;
            }
            return false;
        }

        @Override
        public void onFinish(CacheChecker task, boolean exists, String ncode, int number) {
            // A result is applied only when it comes from this holder's latest checker and still
            // matches the bound chapter. For example, a late answer for chapter 5 arriving after
            // the holder was rebound to chapter 9 is dropped, so the mark never lands on the wrong
            // row.
            if (task == this.checker) {
                this.checker = null;
                if (this.mNcode != null && this.mNcode.equals(ncode) && this.mNumber == number) {
                    if (cache != null) {
                        cache.setVisibility(exists ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
            // Every checker that reaches onFinish is returned to the pool here, whether or not its
            // result was applied.
            task.release();
        }

        private void bind(Cursor cursor, NovelBean.Accessor accessor, int nowNumber, Handler handler) {
            // The accessor's column indexes come from swapCursor, so a cursor must have been
            // swapped in before any bind.
            episode.update(cursor, accessor);
            mNcode = episode.getNcode();
            mNumber = episode.getNumber();
            // statusFlg is parsed as the drawable level, so a non-numeric value throws
            // NumberFormatException during bind.
            status.setLevel(Integer.parseInt(episode.getStatusFlg()));
            checkable.setSelected(isItemChecked.isAllowed(episode));

            title.setText(episode.getSubtitle());
            String updateDate = episode.getUpdateDate();
            // An empty or null date leaves the label blank instead of showing the format string
            // with nothing in it.
            if (TextUtils.isEmpty(updateDate)) {
                lastUpdate.setText("");
            } else {
                lastUpdate.setText(RootModule.getContext().getString(R.string.update_label, updateDate));
            }
            upload.setText(episode.getRegistDate());
            number.setText(String.valueOf(episode.getNumber()));

            // With nowNumber 10, chapters 1 to 9 are disabled in normal type, and 10 and above are
            // enabled in bold italic.
            if (episode.getNumber() < nowNumber) {
                title.setEnabled(false);
                number.setEnabled(false);
                number.setTypeface(null, Typeface.NORMAL);
            } else {
                title.setEnabled(true);
                number.setEnabled(true);
                number.setTypeface(null, Typeface.BOLD_ITALIC);
            }
            // The cache mark is hidden until the async check answers, so a recycled row never
            // shows the previous chapter's mark.
            cache.setVisibility(View.INVISIBLE);
            checkCacheState(handler);
        }

        private void checkCacheState(Handler handler) {
            // Clearing the old checker's callback makes its pending post a no-op, so only the
            // newest check can update this row.
            if (this.checker != null) {
                this.checker.mCallback = null;
            }
            this.checker = CacheChecker.obtain(mNcode, mNumber, handler, this);
            ExecutorModule.provideIOExecutor().run(this.checker);
        }
    }

    private interface CacheExistsCallback {
        void onFinish(CacheChecker task, boolean exists, String ncode, int number);
    }

    public static final class CacheChecker implements Interactor {
        /**
         * Up to 16 idle checkers are kept for reuse; when acquire returns null, obtain builds a
         * new one. Pools throw IllegalStateException if the same instance is released twice while
         * still pooled.
         */
        private static final Pools.SynchronizedPool mPool = new Pools.SynchronizedPool(16);
        private final CacheFile mCacheFile = new CacheFile();
        private Handler mHandler;
        private CacheExistsCallback mCallback;
        private String mNcode;
        private int mNumber;
        /**
         * run writes this on an IO thread and onTaskComplete reads it on the handler's thread,
         * hence the atomic.
         */
        private final AtomicBoolean mExists = new AtomicBoolean();
        /**
         * Runs on the handler's looper, and does nothing when a rebind has already cleared
         * mCallback.
         */
        private final Runnable onTaskComplete = () -> {
            if (mCallback != null) {
                mCallback.onFinish(this, mExists.get(), mNcode, mNumber);
            }
        };

        private static CacheChecker obtain(String Ncode, int number, Handler handler, CacheExistsCallback callback) {
            CacheChecker result = (CacheChecker) mPool.acquire();
            if (result == null) {
                result = new CacheChecker();
            }
            result.mCallback = callback;
            result.mNcode = Ncode;
            result.mNumber = number;
            result.mHandler = handler;
            return result;
        }

        private void release() {
            mCallback = null;
            mHandler = null;
            mPool.release(this);
        }

        @Override
        public void run() {
            try {
                // Any exception while opening or checking the file counts as not cached.
                mExists.set(mCacheFile.init(mNcode, mNumber).exists());
            } catch (Exception e) {
                mExists.set(false);
            }
            // The result is posted to the handler so that the callback touches views on the main
            // thread.
            mHandler.post(onTaskComplete);
        }
    }

    private int mNowNumber;
    private final Set<Integer> mCheckState = new HashSet<>();
    private NovelBean.Accessor mAccessor;
    private int mHeaderLabelColumn;
    private final OnItemClickListener mOnItemClickListener;
    private final OnItemLongClickListener mOnItemLongClickListener;


    public ChapterListAdapter(OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {
        // Stable ids come from getItemId, so chapter numbers must be unique within one cursor.
        setHasStableIds(true);
        this.mOnItemClickListener = onItemClickListener;
        this.mOnItemLongClickListener = onItemLongClickListener;
    }


    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public long getItemId(int position) {
        Cursor cursor = getItem(position);
        // The id is the chapter number read through the accessor, or -1 when there is no row at
        // the position.
        return cursor != null ? cursor.getInt(mAccessor.number) : -1L;
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, Cursor cursor) {
        holder.bind(cursor, mAccessor, mNowNumber, mHandler);
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item_chapter, parent, false);

        return new EpisodeViewHolder(v, this::isItemChecked, mOnItemClickListener, mOnItemLongClickListener);

    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // A null cursor leaves the accessor and header column unchanged. getColumnIndex gives -1
        // when the cursor has no "label" column, and getHeaderId then returns no headers.
        if (c != null) {
            if (mAccessor == null) {
                mAccessor = new NovelBean.Accessor();
            }
            mAccessor.update(c);
            mHeaderLabelColumn = c.getColumnIndex("label");
        }
        return super.swapCursor(c);
    }

    /**
     * Rows read mNowNumber only while binding, so they must be rebound to restyle for the new
     * number.
     */
    public void swapNowNumber(int nowNumber) {
        this.mNowNumber = nowNumber;
        notifyItemsChanged();
    }

    /**
     * Checked state is keyed by chapter number, and a null episode counts as unchecked.
     */
    public boolean isItemChecked(NovelBean episode) {
        return episode != null && mCheckState.contains(episode.getNumber());
    }

    /**
     * Nothing is notified here, so a row's selected look changes only when it is next bound.
     */
    public void setItemChecked(NovelBean episode, boolean checked) {
        int number = episode.getNumber();
        if (checked) {
            mCheckState.add(number);
        } else {
            mCheckState.remove(number);
        }
    }

    /**
     * This returns the live set, not a copy, so changes made through it alter the adapter's
     * checked state.
     */
    public Set<Integer> getCheckedItems() {
        return mCheckState;
    }

    public void clearCheckedItems() {
        mCheckState.clear();
        notifyItemsChanged();
    }

    public int getCheckedCount() {
        return mCheckState.size();
    }

    @Override
    public long getHeaderId(int position) {
        int pos = getFixedPosition(position);
        // A header needs the label column to exist and the position to be in range. A row whose
        // label is null also gets -1, meaning no header.
        if (-1L != mHeaderLabelColumn && position < getItemCount()) {
            Cursor cursor = getItem(pos);
            boolean hasId = cursor != null && cursor.getString(mHeaderLabelColumn) != null;
            if (hasId) {
                // The header id is the row's chapter value, so rows with equal chapter values
                // share one header id.
                return cursor.getInt(mAccessor.chapter);
            }
        }
        return -1L;
    }

    @Override
    public View newHeaderView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_chapter_section, parent, false);
        // The TextView is kept as the view's tag so bindHeaderView can reach it without
        // findViewById.
        view.setTag(view.findViewById(android.R.id.text1));
        return view;
    }

    @Override
    public void bindHeaderView(View view, int position, ViewGroup parent) {
        // There is no null check, so the position must have a row and the label column must exist.
        Cursor cursor = getItem(getFixedPosition(position));
        TextView textView = (TextView) view.getTag();
        String headerLabel = cursor.getString(mHeaderLabelColumn);
        textView.setVisibility(View.VISIBLE);
        textView.setText(headerLabel);
    }

    private int getFixedPosition(int position) {
        return position;
    }

    /**
     * Walks forward from the row returned by getItem(0) and returns the position of the last row
     * whose number is at most the target. With ascending numbers 1, 2, 3, 5 and target 4, it stops
     * on 5 and returns 2 (the row holding 3). It returns 0 when there is no row or the first
     * number already exceeds the target, and it leaves the cursor moved.
     */
    public int getPositionByNumber(int number) {
        Cursor cursor = getItem(0);
        if (cursor == null) {
            return 0;
        }
        int result;
        do {
            result = cursor.getPosition();
            if (!cursor.moveToNext()) {
                break;
            }
        } while (cursor.getInt(mAccessor.number) <= number);
        return result;
    }

    /**
     * Restarts the cache check for one holder without rebinding it, and ignores holders of any
     * other type.
     */
    public void onCacheStateChange(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof EpisodeViewHolder) {
            ((EpisodeViewHolder) viewHolder).checkCacheState(mHandler);
        }
    }

    /**
     * When rows are rebound this way, each one restarts its cache check, because bind always calls
     * checkCacheState.
     */
    public void onCacheStateChange() {
        notifyItemsChanged();
    }
}
