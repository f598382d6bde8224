/*
 * Draws section headers and list dividers for a RecyclerView through an ItemDecoration driven by a
 * StickyHeaderAdapter. An item starts a section when its header id is not NO_HEADER_ID and differs
 * from the previous item's id. getItemOffsets creates, binds and caches a header view for each
 * section-start item and reserves its height above that item. onDraw paints those cached headers
 * into that space and draws dividers under the other items. onDrawOver paints one pinned header
 * for the top visible item, pushing it upward when the next item begins a new section.
 */
package com.ralvevo.naroureader.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderRecyclerView {

    /**
     * The same -1 that RecyclerView reports for a view that has no adapter position.
     */
    private static final int NO_POSITION = -1;
    /**
     * Returned by getHeaderId for items outside any section; such items get neither an inline
     * header nor a pinned header.
     */
    public static final long NO_HEADER_ID = -1L;

    /**
     * Adjacent positions with equal ids share one header; newHeaderView is called again for every
     * section-start item on each offset pass, plus once for the pinned header.
     */
    public interface StickyHeaderAdapter {

        /**
         * Returns the header id for the item at the given position.
         *
         * @param position the item position
         * @return the header id
         */
        long getHeaderId(int position);

        /**
         * Returns a new header view.
         * @param parent the header's parent
         * @return the created header view
         */
        View newHeaderView(ViewGroup parent);

        /**
         * Updates the header view to reflect the header data for the given position
         * @param header the header view to update
         * @param position the header's item position
         */
        void bindHeaderView(View header, int position, ViewGroup parent);
    }

    public static class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Blank space added under the last item only.
         */
        private final int mBottomMargin;
        private final StickyHeaderAdapter mListener;
        /**
         * Header views keyed by adapter position: written in getItemOffsets, read in onDraw, and
         * removed when a position no longer starts a section.
         */
        private final SparseArray<View> mHeaders;
        /**
         * The theme's list divider; when null, no divider space is reserved and onDraw returns at
         * once.
         */
        private final Drawable mDivider;
        /**
         * Id the pinned header is bound to; a different id triggers a rebind.
         */
        private long mCurrentHeaderId;
        /**
         * Single view reused for the pinned header, created the first time it is needed.
         */
        private View mCurrentHeader;
        /**
         * Screen size, used as the outer measure spec for header views.
         */
        private final DisplayMetrics displayMetrics;

        private final static int[] ATTRS = new int[] {android.R.attr.listDivider};

        /**
         * Reused for each child's bounds in onDraw, so no Rect is allocated per child.
         */
        private final Rect mBounds = new Rect();

        public StickyHeaderItemDecoration(final Context context, final StickyHeaderAdapter listener) {
            this(context, listener, 0);
        }

        /**
         * @param bottomMargin Extra blank space at the bottom
         */
        public StickyHeaderItemDecoration(final Context context, final StickyHeaderAdapter listener, final int bottomMargin) {
            mListener = listener;
            mHeaders = new SparseArray<View>();
            mBottomMargin = bottomMargin;

            // Reads the theme's listDivider attribute; the TypedArray is recycled right after.
            final TypedArray a = context.obtainStyledAttributes(ATTRS);
            mDivider = a.getDrawable(0);
            a.recycle();

            mCurrentHeaderId = NO_HEADER_ID;
            displayMetrics = context.getResources().getDisplayMetrics();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // A section-start item gets a freshly created and bound header, cached, whose height
            // becomes its top offset; any other item gets the divider height below it. The last
            // item also gets mBottomMargin, so divider 2 px and margin 48 px give a bottom of 50.
            final int adapterPosition = parent.getChildAdapterPosition(view);
            outRect.bottom = 0;
            if (hasHeader(adapterPosition)) {
                //get and bind(update) header
                View header = mListener.newHeaderView(parent);
                mListener.bindHeaderView(header, adapterPosition, parent);
                mHeaders.put(adapterPosition, header);

                // Measuring and laying out here makes getHeight return the real height.
                measureHeaderView(header, parent);
                outRect.top = header.getHeight();
            } else {
                mHeaders.remove(adapterPosition);
                outRect.bottom = mDivider == null ? 0 : mDivider.getIntrinsicHeight();
            }
            if(parent.getChildAdapterPosition(view) + 1 == state.getItemCount()) {
                outRect.bottom += mBottomMargin;
            }
        }



        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            // Inline headers are skipped too when the theme has no divider.
            if (parent.getLayoutManager() == null || mDivider == null) {
                return;
            }
            final int childCount = parent.getChildCount();
            final boolean clipToPadding = parent.getClipToPadding();
            int left = 0;
            int top;
            int right = 0;
            int bottom;
            View child;
            int adapterPosition;
            View header;

            // Draw Headers
            for (int i = 0; i < parent.getChildCount(); i++) {
                child = parent.getChildAt(i);
                adapterPosition = parent.getChildAdapterPosition(child);

                if (hasHeader(adapterPosition)) {
                    header = mHeaders.get(adapterPosition);
                    if (null != header) {
                        canvas.save();
                        // Measured again against the parent's current width before drawing.
                        measureHeaderView(header, parent);
                        canvas.translate(0, child.getY() - header.getHeight());
                        header.draw(canvas);
                        canvas.restore();
                    }
                }
            }

            canvas.save();
            // With clipToPadding, dividers span the padded width and are clipped to the padded
            // area; otherwise they span the full width.
            if (clipToPadding) {
                left = parent.getPaddingLeft();
                right = parent.getWidth() - parent.getPaddingRight();
                canvas.clipRect(left, parent.getPaddingTop(), right,
                        parent.getHeight() - parent.getPaddingBottom());
            }

            for (int i = 0; i < childCount; i++) {
                child = parent.getChildAt(i);
                // Skip header lines
                final int nextPosition = parent.getChildAdapterPosition(child) + 1;
                if(nextPosition < state.getItemCount() && hasHeader(nextPosition)) {
                    continue;
                }
                if (!clipToPadding) {
                    left = 0;
                    right = parent.getWidth();
                }

                // Decorated bounds include the offset strip under the child, and adding
                // translationY keeps the divider with a child that is being animated.
                parent.getDecoratedBoundsWithMargins(child, mBounds);

                if (parent.getChildAdapterPosition(child) + 1 == state.getItemCount()) {
                    // For the last item the divider is raised above the blank margin: bounds
                    // bottom 1000, margin 48 and divider 2 give a divider from 950 to 952.
                    bottom = mBounds.bottom + Math.round(child.getTranslationY()) - mBottomMargin;
                } else {
                    // here we use mBounds rather than top to better draw our separator
                    bottom = mBounds.bottom + Math.round(child.getTranslationY());
                }
                top = bottom - mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(canvas);
            }
            canvas.restore();
        }

        /**
         * Measures the header view to make sure its size is greater than 0 and will be drawn
         * @param header
         *          The header view
         * @param parent
         *          The RecyclerView
         */
        void measureHeaderView(final View header, final ViewGroup parent) {
            // Headers without layout params get MATCH_PARENT width and WRAP_CONTENT height.
            ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
            if (null == layoutParams) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                header.setLayoutParams(layoutParams);
            }
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels,
                    View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels,
                    View.MeasureSpec.EXACTLY);

            // The child dimension passed is the parent's measured width minus horizontal padding,
            // so the width is exactly that: 1080 with 16 px on each side gives 1048.
            final int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(), parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight());
            // WRAP_CONTENT allows up to the screen height less vertical padding, MATCH_PARENT
            // takes all of it, and a fixed height is used as is.
            final int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(), layoutParams.height);

            header.measure(childWidth, childHeight);
            // Laid out at the origin, so draw() paints from (0,0) and callers position the header
            // by translating the canvas.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }



        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            if (parent.getLayoutManager() == null) {
                return;
            }

            // The pinned header follows the first attached child.
            final View topChild = parent.getChildAt(0);
            if (null == topChild) {
                return;
            }

            final int topChildPosition = parent.getChildAdapterPosition(topChild);
            if (topChildPosition == NO_POSITION ) {
                return;
            }

            // Update the header view for the given child
            if (!ensureCurrentHeaderView(topChildPosition, parent)) {
                return;
            }
            View nextView;
            // When the second child starts a new section, the pinned header's bottom is kept at
            // the top child's bottom: header height 100 and child bottom 60 give -40, drawn 40 px
            // above the top; a bound of 0 or more draws it normally.
            if (null != (nextView = parent.getChildAt(1))) {
                if(hasHeader(parent.getChildAdapterPosition(nextView))) {
                    final int bound = topChild.getBottom() - mCurrentHeader.getHeight();
                    if (bound < 0) {
                        moveHeader(canvas, mCurrentHeader, bound);
                    } else {
                        drawHeader(canvas, mCurrentHeader);
                    }
                } else {
                    drawHeader(canvas, mCurrentHeader);
                }
                return;
            }
            drawHeader(canvas, mCurrentHeader);
        }

        private void drawHeader(Canvas canvas, View header) {
            canvas.save();
            canvas.translate(0, 0);
            header.draw(canvas);
            // Only a header at rest gets the shadow; moveHeader draws none.
            drawShadow(header, canvas);
            canvas.restore();
        }


        private void moveHeader(Canvas canvas, View currentHeader, int offset) {
            canvas.save();
            canvas.translate(0, offset);
            currentHeader.draw(canvas);
            canvas.restore();
        }

        private void drawShadow(View header, Canvas canvas) {
            final Paint paint = new Paint();
            paint.setShadowLayer(10, 0, 2, Color.BLACK);
            final ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
            // The rectangle uses the layout param width and height, not the measured size.
            canvas.drawRect(0, 0, layoutParams.width, layoutParams.height, paint);
        }

        private boolean hasHeader(int adapterPosition) {
            // Example with ids A, A, B: positions 0 and 2 start sections and position 1 does not;
            // position 0 starts one whenever its id is not NO_HEADER_ID.
            if (adapterPosition == NO_POSITION) {
                return false;
            }

            final long headerId = mListener.getHeaderId(adapterPosition);

            if(NO_HEADER_ID == headerId) {
                return false;
            }

            if(adapterPosition > 0) {
                return mListener.getHeaderId(adapterPosition - 1) != headerId;
            } else {
                return true;
            }
        }


        /**
         * Ensures that the header view for the given child is available and bound properly
         * @param childAdapterPosition the position of the child item from which to update the header
         * @return false if no header exists for the child
         */
        private boolean ensureCurrentHeaderView(int childAdapterPosition, RecyclerView parent) {
            final long headerId = mListener.getHeaderId(childAdapterPosition);
            if (NO_HEADER_ID == headerId) {
                return false;
            }
            if (null == mCurrentHeader) {
                // Create a new header view.
                mCurrentHeader = mListener.newHeaderView(parent);
            }

            // Binding happens only when the id changes, using the position passed in, which can be
            // mid-section rather than the section start.
            if (headerId != mCurrentHeaderId) {
                mCurrentHeaderId = headerId;

                mListener.bindHeaderView(mCurrentHeader, childAdapterPosition, parent);
            }
            // Measured on every call, so its height is valid for drawing and for
            // getHeaderHeightForScrollAt.
            measureHeaderView(mCurrentHeader,  parent);

            return true;
        }

        /**
         * Returns the height of the current header for the item at the given position, or 0
         * if that item has no header
         *
         * @param offset the item position whose header is measured
         * @see StickyHeaderItemDecoration#ensureCurrentHeaderView(int, RecyclerView)
         */
        public int getHeaderHeightForScrollAt(int offset, RecyclerView parent) {
            // This also rebinds the pinned header to this position's section, so the next
            // onDrawOver rebinds it again if the top item's id differs.
            if (!ensureCurrentHeaderView(offset, parent)) {
                return 0;
            }

            return mCurrentHeader.getHeight();
        }
    }

}
