/*
 * Extends the AndroidX ViewPager so pages can be shown in reverse order. Any adapter given to
 * setAdapter is wrapped in ReversibleAdapter, which maps pager index p to count - 1 - p while
 * reverse layout is on. The same mapping is applied to positions passed to setCurrentItem, to the
 * value returned by getAdapterPosition and to the positions sent to page listeners, so callers
 * work in the wrapped adapter's numbering. A newly set wrapper hands out placeholder pages until
 * the first setCurrentItem call on a non-empty adapter. That call switches to real pages and
 * notifies a change so the placeholders are replaced.
 */
package com.ralvevo.naroureader.customviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.ralvevo.naroureader.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 方向对应的ViewPager
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {
    /**
     * Wanted direction; kept even with no adapter and copied into each adapter passed to
     * setAdapter.
     */
    private boolean isReverseLayout;
    private ReversibleAdapter adapter;
    /**
     * Single dispatcher registered with the base class on the first addOnPageChangeListener; it
     * converts positions and fans out to the list below.
     */
    private OnPageChangeListener onPageChangeListener;
    /**
     * Listeners added through this class, created lazily on the first add.
     */
    private List<OnPageChangeListener> onPageChangeListeners;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // IllegalArgumentException from the base touch handling is logged and the event reported
        // as not consumed; other exceptions still propagate.
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException  e) {
            CommonUtil.log(this, "TouchEvent error", e);
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException  e) {
            CommonUtil.log(this, "TouchEvent error", e);
            return false;
        }
    }

    /**
     * 设置Adapter
     *
     * @param adapter PagerAdapter
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Same instance: returning early avoids registering its observer a second time.
        if (this.adapter == adapter) return;

        // Detaching the old wrapper stops it forwarding changes from its inner adapter to this
        // pager.
        if (this.adapter != null) {
            this.adapter.unregisterInternalDataSetObserver();
            this.adapter = null;
        }

        if (adapter == null) {
            super.setAdapter(null);
            return;
        }

        // Any adapter that is not exactly a ReversibleAdapter gets a new wrapper with the current
        // direction.
        if (adapter.getClass() != ReversibleAdapter.class) {
            this.adapter = new ReversibleAdapter(adapter, isReverseLayout);
        } else {
            this.adapter = (ReversibleAdapter) adapter;
            // A wrapper passed back in may or may not still be registered; removing first and then
            // adding keeps exactly one registration, since removing an absent observer throws
            // IllegalStateException.
            try {
                this.adapter.unregisterInternalDataSetObserver();
            } catch (IllegalStateException ignored) {
                // not registered at the moment
            }
            this.adapter.registerInternalDataSetObserver();
            this.adapter.setReverseLayout(isReverseLayout);
        }

        // Every newly set adapter starts in placeholder mode.
        this.adapter.setInitialized(false);
        super.setAdapter(this.adapter);
    }

    /**
     * The mapping is its own inverse (count 10: 2 -> 7 -> 2), so it converts in both directions;
     * with no adapter it returns 0.
     */
    private int convertAdapterPosition(int position) {
        ReversibleAdapter adapter = (ReversibleAdapter) getAdapter();
        return adapter == null ? 0 : adapter.convertPosition(position);
    }

    /**
     * 获取位置
     *
     * @return int
     */
    public int getAdapterPosition() {
        return convertAdapterPosition(getCurrentItem());
    }

    /**
     * 添加页面监听
     *
     * @param listener OnPageChangeListener
     */
    @Override
    public void addOnPageChangeListener(@NonNull final OnPageChangeListener listener) {
        if (onPageChangeListeners == null) {
            onPageChangeListeners = new ArrayList<>();
        }

        // Duplicates are not filtered, so a listener added twice is called twice.
        onPageChangeListeners.add(listener);

        // Only one dispatcher is ever registered with the base class, however many listeners are
        // added.
        if (onPageChangeListener == null) {
            onPageChangeListener = new OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Only the position is mapped; offset and pixel values pass through as the
                    // base class reports them.
                    position = convertAdapterPosition(position);
                    for (OnPageChangeListener listener : onPageChangeListeners) {
                        listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    position = convertAdapterPosition(position);
                    for (OnPageChangeListener listener : onPageChangeListeners) {
                        listener.onPageSelected(position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Scroll states carry no position, so they are forwarded unchanged.
                    for (OnPageChangeListener listener : onPageChangeListeners) {
                        listener.onPageScrollStateChanged(state);
                    }
                }
            };
            super.addOnPageChangeListener(onPageChangeListener);
        }
    }

    @Override
    public void removeOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        if (onPageChangeListeners != null) {
            onPageChangeListeners.remove(listener);
        }
        // The base class only holds the dispatcher, so the dispatcher stays registered even when
        // the list becomes empty.
        super.removeOnPageChangeListener(listener);
    }

    @Override
    public void clearOnPageChangeListeners() {
        super.clearOnPageChangeListeners();
        if (onPageChangeListeners != null) {
            onPageChangeListeners.clear();
        }
        // Cleared so the next addOnPageChangeListener registers a fresh dispatcher with the base
        // class.
        onPageChangeListener = null;
    }

    /**
     * 切换页面
     *
     * @param item int
     */
    @Override
    public void setCurrentItem(int item) {
        boolean needsNotify = false;

        // First call on a non-empty, uninitialized adapter: placeholders are switched off before
        // moving.
        if (adapter != null && adapter.getCount() > 0 && !adapter.isInitialized()) {
            adapter.setInitialized(true);
            needsNotify = true;
        }

        super.setCurrentItem(convertAdapterPosition(item));

        if (needsNotify) {
            // The notify makes the pager call getItemPosition, which answers POSITION_NONE for
            // each placeholder, so real pages are built at the new position.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 切换页面
     *
     * @param item         int
     * @param smoothScroll 是否平滑滚动
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // On that first call smoothScroll is ignored and the move is immediate.
        if (adapter != null && adapter.getCount() > 0 && !adapter.isInitialized()) {
            adapter.setInitialized(true);
            super.setCurrentItem(convertAdapterPosition(item));
            adapter.notifyDataSetChanged();
            return;
        }

        super.setCurrentItem(convertAdapterPosition(item), smoothScroll);
    }

    /**
     * 设置布局方向
     *
     * @param isReverseLayout 是否反向布局
     */
    public void setReverseLayout(boolean isReverseLayout) {
        if (isReverseLayout == this.isReverseLayout) return;

        ReversibleAdapter adapter = this.adapter;
        this.isReverseLayout = isReverseLayout;
        // Without an adapter only the flag is stored, for the adapter set later.
        if (adapter == null) return;

        int position = getCurrentItem();
        // The wrapper's flag must change before convertPosition is called, since that call reads
        // it.
        adapter.setReverseLayout(isReverseLayout);
        setCurrentItem(adapter.convertPosition(position));
        // Notifying makes the pager query item positions again under the new mapping.
        adapter.notifyDataSetChanged();
    }

    /**
     * Wraps every object returned from instantiateItem so later callbacks can tell placeholders
     * from real page objects.
     */
    private static class Holder {
        Object item;
        // placeholder item handed out before the adapter is initialized
        boolean isMock;

        public Holder(Object item, boolean isMock) {
            this.item = item;
            this.isMock = isMock;
        }
    }

    /**
     * Delegates each call to the wrapped adapter, converting positions through convertPosition;
     * count, update brackets and saved state pass through unconverted.
     */
    private static class ReversibleAdapter extends PagerAdapter {
        private final PagerAdapter adapter;
        private final DataSetObserver dataSetObserver;

        private boolean isReverseLayout;
        private boolean isInitialized;

        ReversibleAdapter(PagerAdapter adapter, boolean isReverseLayout) {
            this.adapter = adapter;
            this.isReverseLayout = isReverseLayout;

            // Forwards changes in the wrapped adapter to the pager by notifying this wrapper's own
            // observers.
            dataSetObserver = new DataSetObserver() {

                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            };
            // Registered here, so setAdapter registers only when reusing an existing wrapper.
            adapter.registerDataSetObserver(dataSetObserver);
        }

        void registerInternalDataSetObserver() {
            adapter.registerDataSetObserver(dataSetObserver);
        }

        void unregisterInternalDataSetObserver() {
            adapter.unregisterDataSetObserver(dataSetObserver);
        }

        public void setInitialized(boolean initialized) {
            isInitialized = initialized;
        }

        public boolean isInitialized() {
            return isInitialized;
        }

        public void setReverseLayout(boolean reverseLayout) {
            isReverseLayout = reverseLayout;
        }

        private int convertPosition(int position) {
            // Five pages, reversed: 0 -> 4, 2 -> 2, 4 -> 0; with zero pages any input gives a
            // result below zero.
            return isReverseLayout ? getCount() - 1 - position : position;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public void startUpdate(@NonNull ViewGroup container) {
            adapter.startUpdate(container);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Placeholder mode builds nothing in the wrapped adapter.
            if (!isInitialized) {
                return new Holder(null, true);
            } else {
                Object obj = adapter.instantiateItem(container, convertPosition(position));
                return new Holder(obj, false);
            }
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            Holder holder = (Holder) object;
            // Placeholders never reached the wrapped adapter, so there is nothing to destroy
            // there.
            if (holder.isMock) return;
            adapter.destroyItem(container, convertPosition(position), holder.item);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            Holder holder = (Holder) object;
            if (holder.isMock) return;
            adapter.setPrimaryItem(container, convertPosition(position), holder.item);
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            adapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            Holder holder = (Holder) object;
            // A placeholder owns no view, so it matches none.
            if (holder.isMock) return false;
            return adapter.isViewFromObject(view, holder.item);
        }

        @Override
        public Parcelable saveState() {
            return adapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            adapter.restoreState(state, loader);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            Holder holder = (Holder) object;
            // Placeholders report POSITION_NONE so the pager drops them on the next change
            // notification and instantiates again.
            if (holder.isMock) return POSITION_NONE;

            int position = adapter.getItemPosition(holder.item);
            // These sentinel values are not indexes and must not be mapped.
            if (position == POSITION_NONE || position == POSITION_UNCHANGED) {
                return position;
            }

            return convertPosition(position);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles and widths come from the page shown at this pager index.
            return adapter.getPageTitle(convertPosition(position));
        }

        @Override
        public float getPageWidth(int position) {
            return adapter.getPageWidth(convertPosition(position));
        }
    }
}
