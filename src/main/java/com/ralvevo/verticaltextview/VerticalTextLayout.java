/*
 * Shows text paginated by a TextDrawer inside a RecyclerView, in one of eight view modes, and
 * turns taps, long presses, drags, seek-bar moves and find results into page changes. setViewMode
 * picks the layout manager, snap helper and a new adapter. reset then asks the TextDrawer to
 * paginate for the current page size, and its finish callback restores the page from a saved start
 * index or percentage. The current item index lives in mCurrentPageIndex, which setPage, the
 * scroll listener and instant scrolls update. notifyScrollChange reports it as a percentage and a
 * start block index. In spread modes each adapter item holds two pages, so page numbers are halved
 * or doubled wherever they cross between the text and the list.
 */
package com.ralvevo.verticaltextview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ShareCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.Snackbar;

import java.io.InputStream;
import java.util.Set;

/**
 * Acts as the click target for every page view it creates, as the DrawerConfig observer and as the
 * TextDrawer's find listener, so search results pass through here before reaching any outside
 * FindListener.
 */
public class VerticalTextLayout extends RelativeLayout implements TextSelectorListener,VerticalChildGestureHelper.OnClickListener,DrawerConfig.InitializedObserver, FindListener {
    /**
     * Bottom dialog for the selected text, built once by ensureTextSelector on the first long
     * press of text; null until then.
     */
    private AppCompatDialog mTextSelector;
    private TextView tvSelection;
    /**
     * Selection made by the most recent long press on text; the dialog buttons act on it, and
     * while it is null a button press only closes the dialog.
     */
    private Selection selection;
    private TextDrawer td;
    /**
     * Last progress percentage (0 to 99, or -1 with fewer than two items); initContent sets it and
     * notifyScrollChange refreshes it.
     */
    private int scrollPosition=0;
    /**
     * Start index used to restore the position after pagination; reset's callback uses it only
     * when it is above zero and otherwise falls back to the percentage.
     */
    private int scrollPositionIndex=-1;
    /**
     * Copy of scrollPosition taken when reset starts a calculation, so the finish callback
     * restores from the percentage in effect at that moment.
     */
    private int savedScrollPosition;
    /**
     * Gutter width in dp; init scales it by screen density and onMeasure caps it at a tenth of the
     * view width.
     */
    private static final int DEFAULT_GUTTER_SIZE = 16;

    /**
     * Value of mScrollPointerId while no pointer is being tracked by onInterceptTouchEvent.
     */
    private static final int INVALID_POINTER = -1;

    private CustomRecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private RecyclerPagerAdapter mAdapter;
    private PagerSnapHelper pagerSnapHelper;
    /**
     * When true, tap scrolling animates through smoothScrollBy or smoothScrollToPosition;
     * otherwise it jumps and updates the page bookkeeping at once.
     */
    private boolean mIsSmoothScrollEnabled;

    /**
     * 画像取得に係るデリゲート.
     */
    private LoadImageDelegate mLoadImageDelegate;
    /**
     * Receives +1 or -1 when a tap or scroll(boolean) hits the last or first item; it is called
     * without a null check, so it must be set before tap scrolling can reach either end.
     */
    private OnScrollOnEndOfPage mOnScrollOnEndOfPageListener;

    /**
     * 表示モード.
     */
    private int mViewMode = -1;
    /**
     * Adapter position of the first visible item; in spread modes this counts two-page spreads,
     * not pages.
     */
    private int mCurrentPageIndex;
    private OnScrollChangedListener mOnScrollChangedListener;
    /**
     * When true, a tap below the top edge of mPagingBarLayout opens the seek-bar dialog instead of
     * scrolling.
     */
    private boolean mPagingBarEnabled;
    private View mPagingBarLayout;
    private ProgressBar mProgressBar;
    private TextView mPageNumText;

    /**
     * True for VM_H_SCROLL and the three horizontal page modes; showPagingBar uses it to decide
     * whether the seek bar runs in page order or reversed.
     */
    private boolean mIsViewModeHorizontal;

    /**
     * 表示モード.
     */
    public static final int VM_H_SCROLL = 0;
    /**
     * As setViewMode shows, the H modes stack pages top to bottom in a vertical list, while the V
     * modes place them right to left in a reversed horizontal list.
     */
    public static final int VM_V_PAGE = 1;
    public static final int VM_V_SCROLL = 2;
    public static final int VM_H_PAGE = 3;
    /**
     * In spread modes each adapter item holds two pages. reset halves the page width for
     * VM_H_SPREAD and VM_V_SPREAD_H, and halves the page height for VM_V_SPREAD and VM_H_SPREAD_V.
     */
    public static final int VM_H_SPREAD = 4;
    public static final int VM_V_SPREAD = 5;
    public static final int VM_H_SPREAD_V = 6;
    public static final int VM_V_SPREAD_H = 7;

    /**
     * Set by the first pagination that finishes with text available; only that first pass jumps to
     * the page of the current find match.
     */
    private boolean mIsPageInitialized;

    /**
     * Padding in dp put on every side of a standalone image page.
     */
    private static final int DEFAULT_IMAGE_MARGIN = 8;
    /**
     * View Type
     */
    private static final int VIEW_TYPE_TEXT = 0;
    private static final int VIEW_TYPE_IMAGE = 1;
    private static final int VIEW_TYPE_BOTH = 2;
    /**
     * Last page in VM_H_SCROLL or VM_V_SCROLL; it gets an extra margin of one line space so the
     * final line is not flush against the list end.
     */
    private static final int VIEW_TYPE_H_SC_LAST = 3;
    private static final int VIEW_TYPE_V_SC_LAST = 4;
    /**
     * Pointer id and rounded start point of the gesture that onInterceptTouchEvent is measuring;
     * pointer down and pointer up events reset them.
     */
    private int mScrollPointerId = INVALID_POINTER;
    private int mInitialTouchX;
    private int mInitialTouchY;

    /**
     * Edge band, in pixels, in which a drag toward the middle counts as a gutter drag; recomputed
     * on every measure.
     */
    private int mGutterSize;
    private int mDefaultGutterSize;

    /**
     * May be null; mIsScrollOnTouchEnabled is what consumeClick checks, so a null mode is never
     * read.
     */
    private ScrollOnTouchMode mScrollOnTouchMode;
    private boolean mIsScrollOnTouchEnabled;
    private GestureDetectorCompat mGestureDetector;

    private OnImageLongClickListener mOnImageLongClickListener;
    private boolean mIsLongClickEnabled;

    /**
     * One controller shared by every adapter setViewMode builds, so its show-image-default setting
     * and image bookkeeping survive a mode change.
     */
    private final VerticalViewController viewController = new VerticalViewController();
    private FindListener findListener;

    /**
     * Minimum movement in pixels before onInterceptTouchEvent treats a move as a drag.
     */
    private int mTouchSlop;

    /**
     * Says how a tap turns into a scroll: the plain and Inverse values choose which screen half
     * means forward, and getScrollDirection returns one of Horizontal, HorizontalInverse, Vertical
     * or VerticalInverse for scroll(...) to act on.
     */
    public enum ScrollOnTouchMode {
        Disabled, Auto, Horizontal, HorizontalInverse, Vertical, VerticalInverse, Omnidirectional, OmnidirectionalInverse;
        private boolean isInverse() {
            return this == HorizontalInverse || this == VerticalInverse || this == OmnidirectionalInverse;
        }
        /**
         * Only the horizontal and vertical pairs swap; Disabled, Auto and both Omnidirectional
         * values map to themselves.
         */
        private ScrollOnTouchMode inverse() {
            switch (this) {
                case Horizontal: return HorizontalInverse;
                case HorizontalInverse: return Horizontal;
                case Vertical: return VerticalInverse;
                case VerticalInverse: return Vertical;
                default: return this;
            }
        }
        /**
         * Case-sensitive match against the constant names; null, an empty string or an unknown
         * name gives Disabled.
         */
        public static ScrollOnTouchMode fromString(String strMode) {
            for (ScrollOnTouchMode mode : values()) {
                if (mode.name().equals(strMode)) {
                    return mode;
                }
            }
            return Disabled;
        }
    }

    /**
     * Every constructor ends in init, which builds the children; attributes are passed to the
     * superclass and not read here.
     */
    public VerticalTextLayout(Context context) {
        super(context);
        init(context);
    }

    public VerticalTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VerticalTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Each call inflates R.layout.vertical_text into this view again and registers another
     * DrawerConfig observer, so it runs once from a constructor.
     */
    public void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // For example, density 2.0 gives a default gutter of 32 px.
        mDefaultGutterSize = (int) (DEFAULT_GUTTER_SIZE * dm.density);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.vertical_text, this);
        td = new TextDrawer();
        // The inflated layout must contain recyclerView, pageNumText, seekBarLayout and
        // vtextProgressBar, or the casts and later calls fail.
        mRecyclerView = ((CustomRecyclerView) findViewById(R.id.recyclerView));
        mRecyclerView.setHasFixedSize(true);
        // This listener keeps mCurrentPageIndex in step with user scrolling and defers the change
        // report until scrolling settles.
        mRecyclerView.setOnScrollStateChangeListener(mScrollListener);
        mPageNumText = findViewById(R.id.pageNumText);
        mPagingBarLayout = findViewById(R.id.seekBarLayout);
        mProgressBar = (ProgressBar) findViewById(R.id.vtextProgressBar);
        // With change animations off, notifyItemChanged after a find redraws the page in place
        // instead of cross-fading two copies.
        RecyclerView.ItemAnimator ia = mRecyclerView.getItemAnimator();
        if (ia instanceof SimpleItemAnimator) {
            SimpleItemAnimator sia = (SimpleItemAnimator) ia;
            sia.setSupportsChangeAnimations(false);
        }
        // The observer stays registered until cleanupReference removes it.
        DrawerConfig.addObserver(this);
        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
        // Touches the RecyclerView receives itself go through the gesture detector, whose single
        // taps reach consumeClick.
        mRecyclerView.setOnTouchListener(mOnTouchListener);
    }

    /**
     * Builds the dialog only once. All eight buttons share textSelectorListenerWrapper, which
     * routes by view id, and the four boundary arrows are also passed to
     * LongClickRepeatAdapter.bless.
     */
    private void ensureTextSelector() {
        if (mTextSelector != null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final FrameLayout frame = new FrameLayout(getContext());
        final View v = inflater.inflate(R.layout.text_selector, frame, true);
        mTextSelector = getAppCompatDialog(frame);
        tvSelection = (TextView) v.findViewById(R.id.text);
        v.findViewById(R.id.close).setOnClickListener(textSelectorListenerWrapper);
        v.findViewById(R.id.search).setOnClickListener(textSelectorListenerWrapper);
        v.findViewById(R.id.share).setOnClickListener(textSelectorListenerWrapper);
        v.findViewById(R.id.copy).setOnClickListener(textSelectorListenerWrapper);
        View startPrev = v.findViewById(R.id.start_prev);
        View startNext = v.findViewById(R.id.start_next);
        View endPrev = v.findViewById(R.id.end_prev);
        View endNext = v.findViewById(R.id.end_next);
        startPrev.setOnClickListener(textSelectorListenerWrapper);
        startNext.setOnClickListener(textSelectorListenerWrapper);
        endPrev.setOnClickListener(textSelectorListenerWrapper);
        endNext.setOnClickListener(textSelectorListenerWrapper);
        LongClickRepeatAdapter.bless(startPrev);
        LongClickRepeatAdapter.bless(startNext);
        LongClickRepeatAdapter.bless(endPrev);
        LongClickRepeatAdapter.bless(endNext);
    }

    public boolean isPageInitialized() {
        return mIsPageInitialized;
    }

    /**
     * Converts a tap from a page view's own coordinates into coordinates of this layout, then
     * hands it to consumeClick. It returns false, which leaves the tap unhandled, while text is
     * unavailable, before setViewMode, or when the item is not laid out.
     */
    @Override
    public boolean onVerticalChildClick(VerticalChildGestureHelper.VerticalChildView child, MotionEvent e) {
        if (!td.isAvailable()) {
            return false;
        }
        LinearLayoutManager layoutManager = mLayoutManager;

        if (layoutManager == null) {
            return false;
        }

        int adapterPosition = child.getPage();
        // スプレッド表示モードの場合には位置を修正
        if (isViewModeSpread(mViewMode)) {
            // Spread items hold pages 2p and 2p+1, so page 5 lives in adapter item 2.
            adapterPosition = adapterPosition / 2;
        }

        View v = layoutManager.findViewByPosition(adapterPosition);
        if (v == null) {
            return false;
        }
        // isEvenPosition is true when the page number is odd, which picks the second half of a
        // spread item.
        boolean isEvenPosition = (child.getPage() % 2) == 1;
        int xOffset = 0;
        // For example, in VM_H_SPREAD page 5 sits in item 2 with the odd flag set. With an item
        // 1000 px wide at left 0, a tap at child x=100 becomes x=600.
        if ((VM_H_SPREAD == mViewMode && isEvenPosition) ||
                (VM_V_SPREAD_H == mViewMode && !isEvenPosition)) {
            xOffset = v.getMeasuredWidth() / 2;
        }
        int yOffset = 0;
        if ((VM_V_SPREAD == mViewMode && isEvenPosition) ||
                (VM_H_SPREAD_V == mViewMode && isEvenPosition)) {
            yOffset = v.getMeasuredHeight() / 2;
        }

        // Only x is corrected by the item's left and y by its top; any further parent offsets are
        // not added.
        int x = (int) (e.getX() + v.getLeft());
        int y = (int) (e.getY() + v.getTop() + yOffset);
        x = x + xOffset;
        consumeClick(x, y, layoutManager);
        return true;
    }

    /**
     * A tap below the top edge of the paging bar opens the page dialog. Otherwise, if tap
     * scrolling is on, the screen is split into halves. For example, on a 1080x1920 view a tap at
     * (300, 1500) has firstHalf true and upper false.
     */
    private void consumeClick(int x, int y, LinearLayoutManager layoutManager) {
        if (mPagingBarEnabled && mPagingBarLayout.getTop() < y) {
            showPagingBar();
        } else if (mIsScrollOnTouchEnabled) {
            int height = getMeasuredHeight();
            int width = getMeasuredWidth();
            boolean firstHalf = x < width / 2;
            boolean upper = y < height / 2;
            scroll(layoutManager, width, height, getScrollDirection(firstHalf,upper));
        }
    }

    /**
     * First resolves Auto from the view mode. Vertical modes then choose by upper or lower half,
     * Horizontal modes by left or right half. For example, Auto in VM_V_PAGE becomes Horizontal,
     * so a left-half tap gives Vertical, which means the next page. Auto in VM_H_PAGE becomes
     * HorizontalInverse: a left-half tap gives Vertical, and the final flip turns it into
     * VerticalInverse, the previous page.
     */
    private ScrollOnTouchMode getScrollDirection(boolean firstHalf, boolean upper) {
        ScrollOnTouchMode mode = mScrollOnTouchMode; // don't modify mScrollOnTouchMode
        if (mode == ScrollOnTouchMode.Auto) {
            if (mViewMode == VM_H_SCROLL) {
                mode = ScrollOnTouchMode.Vertical;
            } else if (isViewModePageHorizontal(mViewMode)) {
                mode = ScrollOnTouchMode.HorizontalInverse;
            } else {
                mode = ScrollOnTouchMode.Horizontal;
            }
        }
        ScrollOnTouchMode direction;
        switch (mode) {
            case Vertical:
            case VerticalInverse:
                // VM_H_SCROLL moves along the y axis, which scroll(...) reaches through the
                // Horizontal values, so upper and lower halves map to those there.
                if (mViewMode == VM_H_SCROLL) {
                    direction = upper ? ScrollOnTouchMode.HorizontalInverse : ScrollOnTouchMode.Horizontal;
                } else {
                    direction = upper ? ScrollOnTouchMode.VerticalInverse : ScrollOnTouchMode.Vertical;
                }
                break;
            case Horizontal:
            case HorizontalInverse:
                if (mViewMode == VM_H_SCROLL) {
                    direction = firstHalf ? ScrollOnTouchMode.Horizontal : ScrollOnTouchMode.HorizontalInverse;
                } else {
                    direction = firstHalf ? ScrollOnTouchMode.Vertical : ScrollOnTouchMode.VerticalInverse;
                }
                break;
            case Omnidirectional:
            case OmnidirectionalInverse:
                // Omnidirectional ignores where the tap landed and always gives the forward
                // direction for the mode, or the backward one once the Inverse flip applies.
                direction = (mViewMode == VM_H_SCROLL) ? ScrollOnTouchMode.Horizontal : ScrollOnTouchMode.Vertical;
                break;
            default:
                direction = ScrollOnTouchMode.HorizontalInverse;
                break;
        }
        // Inverse modes flip the chosen direction; direction is never Omnidirectional here, so the
        // flip always swaps a pair.
        return mode.isInverse() ? direction.inverse() : direction;
    }

    /**
     * Public one-step scroll: positive means forward. VM_H_SCROLL routes through
     * horizontalPositiveScroll or horizontalNegativeScroll, and every other mode through the
     * vertical pair.
     */
    public void scroll(boolean positive) {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        ScrollOnTouchMode mode;
        if (mViewMode == VM_H_SCROLL) {
            mode = ScrollOnTouchMode.Horizontal;
        } else {
            mode = ScrollOnTouchMode.Vertical;
        }
        scroll(mLayoutManager, width, height, positive ? mode : mode.inverse());
    }

    /**
     * スクロールを行う
     * @param layoutManager Value of mLayoutManager.
     * @param width Width of VerticalTextLayout.
     * @param height Height of VerticalTextLayout.
     * @param mode Scroll mode.
     */
    private void scroll(LinearLayoutManager layoutManager, int width, int height, ScrollOnTouchMode mode) {
        // The Horizontal values move along y using the height, and the Vertical values along x
        // using the width, matching the vertical list of the H modes and the reversed horizontal
        // list of the V modes. Any other value does nothing.
        switch (mode) {
            case Horizontal:
                horizontalPositiveScroll(layoutManager, height);
                break;
            case HorizontalInverse:
                horizontalNegativeScroll(layoutManager, height);
                break;
            case Vertical:
                verticalPositiveScroll(layoutManager, width);
                break;
            case VerticalInverse:
                verticalNegativeScroll(layoutManager, width);
                break;
        }
    }

    /**
     * The smooth path leaves page tracking to mScrollListener, which reports once scrolling goes
     * idle. The instant path updates the page index and label itself and reports at once.
     */
    private void scroll(int x,int y) {
        if (mIsSmoothScrollEnabled) {
            mRecyclerView.smoothScrollBy(x, y);
        } else {
            mRecyclerView.scrollBy(x, y);
            int pageIndex;
            LinearLayoutManager layoutManager = mLayoutManager;
            if (layoutManager == null) {
                return;
            }
            // findFirstVisibleItemPosition gives NO_POSITION (-1) when nothing is laid out, which
            // the check below ignores.
            pageIndex = layoutManager.findFirstVisibleItemPosition();
            if ((mCurrentPageIndex != pageIndex) && (pageIndex >= 0)) {
                mCurrentPageIndex = pageIndex;
                updatePageText();
            }
            notifyScrollChange();
        }
    }
    /**
     * Moves by whole items and silently ignores targets outside 0 to total-1, e.g. delta -1 on
     * item 0. The ends are reported by the callers before they get here.
     */
    private void scrollPage(int delta) {
        int newPosition = getPageIndex() + delta;
        if (newPosition >= 0 && getTotalPage() > newPosition) {
            if (mIsSmoothScrollEnabled) {
                mRecyclerView.smoothScrollToPosition(newPosition);
            } else {
                setPage(newPosition);
                notifyScrollChange();
            }
        }
    }

    /**
     * Forward in a V mode means leftward. In VM_V_SCROLL it scrolls by the last fully visible
     * item's left edge minus the width, so the content left of that edge fills the screen. For
     * example, left 200 on a 1080 px view gives scrollBy(-880, 0), and a missing view gives a full
     * -width step.
     */
    private void verticalPositiveScroll(LinearLayoutManager layoutManager, int width) {
        int position = layoutManager.findLastCompletelyVisibleItemPosition();
        int count = getTotalPage() - 1;
        if (position != count) {
            // 本番表示モードがスクロールの場合は右端を最終とする
            if (VM_V_SCROLL == mViewMode) {
                View theView = layoutManager.findViewByPosition(position);
                int xOffset = 0;
                if (theView != null) {
                    xOffset = theView.getLeft();
                }
                scroll(xOffset - width, 0);
            } else {
                scrollPage(1);
            }
        } else {
            // Already on the last item, so the end listener is told to go forward (+1) instead of
            // scrolling.
            mOnScrollOnEndOfPageListener.onScrollOnEndOfPage(1);
        }
    }

    /**
     * Backward in a V mode means rightward. In VM_V_SCROLL it scrolls by the first fully visible
     * item's right edge, so the content right of it comes into view. For example, left 300 and
     * width 500 give scrollBy(800, 0), and a missing view falls back to one full width.
     */
    private void verticalNegativeScroll(LinearLayoutManager layoutManager, int width) {
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position != 0) {
            if (VM_V_SCROLL == mViewMode) {
                View theView = layoutManager.findViewByPosition(position);
                int xOffset = 0;
                if (theView != null) {
                    xOffset = theView.getLeft();
                    xOffset += theView.getMeasuredWidth();
                } else {
                    xOffset = width;
                }
                scroll(xOffset, 0);
            } else {
                scrollPage(-1);
            }
        } else {
            mOnScrollOnEndOfPageListener.onScrollOnEndOfPage(-1);
        }
    }

    /**
     * Forward in an H mode is downward. In VM_H_SCROLL it scrolls by the bottom edge of the last
     * fully visible item, so the text below it fills the screen. For example, top 1000 and height
     * 600 give scrollBy(0, 1600), and a missing view gives one full height.
     */
    private void horizontalPositiveScroll(LinearLayoutManager layoutManager, int height) {
        int position = layoutManager.findLastCompletelyVisibleItemPosition();
        int count = getTotalPage() - 1;
        if (position != count) {
            if (VM_H_SCROLL == mViewMode) {
                View theView = layoutManager.findViewByPosition(position);
                int yOffset = 0;
                if (theView != null) {
                    yOffset = theView.getTop();
                    yOffset += theView.getMeasuredHeight();
                } else {
                    yOffset = height;
                }
                scroll(0, yOffset);
            } else {
                scrollPage(1);
            }
        } else {
            mOnScrollOnEndOfPageListener.onScrollOnEndOfPage(1);
        }
    }

    /**
     * In VM_H_SCROLL the first fully visible item's top minus the view height puts that top at the
     * bottom edge, e.g. top 300 on a 1920 px view gives scrollBy(0, -1620); a missing view gives a
     * full -height step.
     */
    private void horizontalNegativeScroll(LinearLayoutManager layoutManager, int height) {
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position != 0) {
            // 本番表示モードがスクロールの場合は下端を最終とする
            if (VM_H_SCROLL == mViewMode) {
                View theView = layoutManager.findViewByPosition(position);
                int yOffset = 0;
                if (theView != null) {
                    yOffset = theView.getTop();
                }
                scroll(0, yOffset - height);
            } else {
                // ページ単位で一つ前のページへ行く
                scrollPage(-1);
            }
        } else {
            mOnScrollOnEndOfPageListener.onScrollOnEndOfPage(-1);
        }
    }

    /**
     * Image pages pass their image path to the image listener. For text, the touch point in the
     * page's own coordinates goes to the TextDrawer with the page number; the resulting selection
     * is widened to a word and shown in the dialog. Nothing happens unless long clicks were
     * enabled.
     */
    @Override
    public void onVerticalChildLongClick(VerticalChildGestureHelper.VerticalChildView child, MotionEvent e) {
        if (!mIsLongClickEnabled) {
            return;
        }
        if (child instanceof VerticalImageView) {
            if (mOnImageLongClickListener != null) {
                mOnImageLongClickListener.onImageLongClick(((VerticalImageView)child).imagePath);
            }
        } else if (td != null) {
            // No text or no items means no page could have produced the touch.
            if (td.isResourceEmpty() || mAdapter.getItemCount() == 0) {
                return;
            }
            int page = child.getPage();
            selection = td.getTouchTextIndex(page, new PointF(e.getX(), e.getY()));
            if (selection != null) {
                selection.selectWord();
                ensureTextSelector();
                tvSelection.setText(selection.toString());
                mTextSelector.show();
            }
        }
    }

    /**
     * True when the gesture starts within mGutterSize of the left edge and moves right, or within
     * it of the right edge and moves left. For example, at width 1080 with a 32 px gutter, a start
     * at x=20 with dx=+5 qualifies.
     */
    private boolean isGutterDrag(float x, float dx) {
        return (x < mGutterSize && dx > 0.0F) || (x > getWidth() - mGutterSize && dx < 0.0F);
    }

    /**
     * Takes over a drag that moves mostly across the list's scroll axis, and on a horizontal list
     * also a gutter drag, so the RecyclerView and its pages do not get it. Drags along the axis
     * are left to the RecyclerView. Before setViewMode there is no layout manager and nothing is
     * intercepted.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        final int actionIndex = ev.getActionIndex();
        LinearLayoutManager lm = mLayoutManager;
        if (lm == null) {
            return false;
        }
        final boolean canScrollHorizontal = lm.canScrollHorizontally();
        final boolean canScrollVertical = lm.canScrollVertically();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mScrollPointerId = ev.getPointerId(0);
                // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest
                // pixel.
                mInitialTouchX = (int) (ev.getX() + 0.5f);
                mInitialTouchY = (int) (ev.getY() + 0.5f);
                break;
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(mScrollPointerId);
                if (pointerIndex < 0) {
                    return false;
                }
                final int x = (int) (ev.getX(pointerIndex) + 0.5f);
                final int y = (int) (ev.getY(pointerIndex) + 0.5f);
                // Once the RecyclerView is dragging, the gesture stays with it.
                if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    break;
                }
                final int dx = x - mInitialTouchX;
                final int dy = y - mInitialTouchY;
                final float adx = Math.abs(dx);
                final float ady = Math.abs(dy);
                // For example, with slop 16, dx=20 and dy=50 on a horizontal list is intercepted
                // because the x move passes the slop yet the y move is larger.
                if (canScrollHorizontal && (isGutterDrag(mInitialTouchX, dx) || (mTouchSlop < adx && adx < ady))) {
                    return true;
                } else if (canScrollVertical && mTouchSlop < ady && ady < adx) {
                    return true;
                }
                break;
            }
            // A new finger becomes the tracked pointer, and its position becomes the new baseline
            // so dx and dy restart from zero.
            case MotionEvent.ACTION_POINTER_DOWN: {
                mScrollPointerId = ev.getPointerId(actionIndex);
                final int x = (int) (ev.getX(actionIndex) + 0.5f);
                final int y = (int) (ev.getY(actionIndex) + 0.5f);
                mInitialTouchX = x;
                mInitialTouchY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                onPointerUp(ev);
                break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * When the tracked finger lifts, tracking moves to another finger (index 1 if index 0 lifted,
     * else 0) and the baseline is reset so the distance does not jump.
     */
    private void onPointerUp(MotionEvent ev) {
        final int actionIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(actionIndex);
        if (pointerId == mScrollPointerId) {
            // Pick a new pointer to pick up the slack.
            final int newIndex = actionIndex == 0 ? 1 : 0;
            mScrollPointerId = ev.getPointerId(newIndex);
            final int x = (int) (ev.getX(newIndex) + 0.5f);
            final int y = (int) (ev.getY(newIndex) + 0.5f);
            mInitialTouchX = x;
            mInitialTouchY = y;
        }
    }

    /**
     * A true result keeps the event from RecyclerView's own onTouchEvent. Because onDown returns
     * true, every down is taken here, while moves return the false of onScroll and still reach the
     * RecyclerView.
     */
    private final OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
            public boolean onTouch(View v,
                                   MotionEvent e) {
            return (null != e) && mGestureDetector.onTouchEvent(e);
        }
    };

    private final GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        @Override
        public void onShowPress(MotionEvent e) {
            // nop
        }
        // Tap coordinates are passed on as they come, without the item-offset correction that
        // onVerticalChildClick applies.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            LinearLayoutManager layoutManager = mLayoutManager;
            if (layoutManager == null) {
                return false;
            }

            consumeClick((int) e.getX(), (int) e.getY(), layoutManager);
            return true;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
        @Override
        public void onLongPress(MotionEvent e) {
            // nop
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * onScrolled records a change of the first visible item and sets mScrolled.
     * onScrollStateChanged sends one report when scrolling goes idle, so a fling across several
     * pages notifies once.
     */
    private final CustomRecyclerView.OnScrollListener mScrollListener = new CustomRecyclerView.OnScrollListener() {
        // set when the current page changed while scrolling
        boolean mScrolled;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && mScrolled) {
                mScrolled = false;
                if (td != null && td.isAvailable()) {
                    notifyScrollChange();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Deltas of zero cannot change the visible item.
            if (dx == 0 && dy == 0) {
                return;
            }
            // Clearing the flag drops any pending report while the TextDrawer is unavailable.
            if (td == null || !td.isAvailable()) {
                mScrolled = false;
                return;
            }
            LinearLayoutManager layoutManager = mLayoutManager;
            if (layoutManager == null) {
                return;
            }
            int pageIndex = layoutManager.findFirstVisibleItemPosition();
            if ((mCurrentPageIndex != pageIndex) && (pageIndex >= 0)) {
                mCurrentPageIndex = pageIndex;
                mScrolled = true;
                updatePageText();
            }
        }
    };

    /**
     * GONE detaches the adapter so no pages stay bound; any other visibility attaches the current
     * mAdapter. reset's INVISIBLE and VISIBLE calls therefore keep it attached. The null check
     * covers calls before init and after cleanupReference.
     */
    @Override
    public void setVisibility(int visibility) {
        if (null != mRecyclerView) {
            if (View.GONE == visibility) {
                mRecyclerView.setAdapter(null);
            } else {
                mRecyclerView.setAdapter(mAdapter);
            }
        }
        super.setVisibility(visibility);
    }

    /**
     * The gutter is the smaller of a tenth of the width and the density-scaled default. For
     * example, width 240 at density 2 gives min(24, 32) = 24 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int max = mDefaultGutterSize;
        int preferred = width / 10;
        mGutterSize = Math.min(preferred, max);
    }

    @Override
    public void onLayout(boolean changed,int l, int t, int r, int b) {
        // 高さとテキストがセットされていない場合resetしない
        if (td.isAvailable() || td.isResourceEmpty()) {
            // With text available, only a change of bounds triggers a reset; with an empty
            // resource and no text, nothing does. In every other state each layout pass calls
            // reset, which still returns early unless the page size changed or a reset was
            // flagged.
            if (td.isAvailable() && changed) {
                reset();
            }
        } else {
            reset();
        }
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Runs when DrawerConfig reports it is initialized and at the end of setViewMode. The reset
     * flag forces reset past its page-size check, so pages are recomputed even when the size is
     * unchanged.
     */
    @Override
    public void notifyInitialized() {
        if (td.isAvailable() && !td.isResourceEmpty()) {
            td.setNeedReset();
            reset();
        }
    }

    /**
     * Builds a dialog anchored at the bottom of the window, with background dimming cleared and
     * closing on an outside tap; used for both the text selector and the paging bar.
     */
    private AppCompatDialog getAppCompatDialog(View v) {
        final AppCompatDialog dialog = new AppCompatDialog(getContext());
        dialog.setContentView(v);
        final Window window = dialog.getWindow();
        if (window != null) {
            final WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            window.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
        }
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * @return 進捗率(%) ページが無い場合は-1を返す。
     */
    public int getScrollPosition() {
        // count is the last item index. For example, with 11 items and index 5 this gives 5/10*100
        // = 50. With one item, or with no adapter where getTotalPage gives 1, count is 0 and the
        // result stays -1.
        double count = getTotalPage() - 1.0;
        double index = getPageIndex();
        int currentProgress = -1;
        if (0.0 < count) {// ZERO除算回避
            currentProgress = (int) (index / count * 100);
            // Only the last item reaches 100, so it is reported as 99 and the range stays 0 to 99.
            if (100 == currentProgress) {
                currentProgress--;
            }
        }
        return currentProgress;
    }

    /**
     * Scroll modes return early because setViewMode hides the label there. Otherwise the label is
     * 1-based, e.g. "6/11" for index 5 of 11 items, or just "6" when text is unavailable. In
     * spread modes both numbers count spreads.
     */
    void updatePageText() {
        if (isViewModeScroll(mViewMode)) {
            return;
        }
        int index = getPageIndex() + 1;
        String text;
        if (td.isAvailable()) {
            text = index + "/" + mAdapter.getItemCount();
        } else {
            text = String.valueOf(index);
        }
        mPageNumText.setText(text);
    }

    public void setLongClickEnabled(@SuppressWarnings("SameParameterValue") boolean enabled) {
        this.mIsLongClickEnabled = enabled;
    }

    /**
     * Clamps to the item range before scrolling. For example, with 11 items 15 becomes 10 and -3
     * becomes 0; with no items min gives -1 and max lifts it to 0. It does not report the change,
     * so callers that need a report call notifyScrollChange.
     */
    public void setPage(final int index) {
        if (mRecyclerView == null) {
            return;
        }
        mCurrentPageIndex = Math.max(0, Math.min(index, getTotalPage() - 1));
        mRecyclerView.scrollToPosition(mCurrentPageIndex);
        updatePageText();
    }

    private int getPageIndex() {
        return mCurrentPageIndex;
    }

    /**
     * @return 総ページ数
     */
    public int getTotalPage() {
        // Counts adapter items, so spreads in spread modes, and gives 1 before any adapter exists.
        return null != mAdapter ? mAdapter.getItemCount() : 1;
    }

    public void setShowImageDefault(boolean yes) {
        viewController.setShowImageDefault(yes);
    }

    public void setSmoothScrollEnabled(boolean smoothScrollEnabled) {
        mIsSmoothScrollEnabled = smoothScrollEnabled;
    }

    /**
     * Only turns over-scroll off; passing true leaves the current mode as it is.
     */
    public void setOverScrollEnabled(boolean enabled) {
        if (!enabled) {
            mRecyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }

    public void setPagingBarEnabled(boolean pagingBarEnabled) {
        mPagingBarEnabled = pagingBarEnabled;
    }

    /**
     * Tap scrolling is on for any mode except null and Disabled; the mode itself is stored either
     * way.
     */
    public void setScrollOnTouchMode(@Nullable ScrollOnTouchMode mode) {
        mIsScrollOnTouchEnabled = mode != null && ScrollOnTouchMode.Disabled != mode;
        mScrollOnTouchMode = mode;
    }

    /**
     * Both directions do nothing if already in the asked state: attaching creates a helper only
     * when none exists, and detaching drops the existing one.
     */
    private void attachPagerSnapHelper(boolean attach) {
        if (attach) {
            if (pagerSnapHelper == null) {
                pagerSnapHelper = new PagerSnapHelper();
                pagerSnapHelper.attachToRecyclerView(mRecyclerView);
            }
        } else {
            if(pagerSnapHelper == null) return;
            pagerSnapHelper.attachToRecyclerView(null);
            pagerSnapHelper = null;
        }
    }

    /**
     * Setting the mode it already has does nothing. Otherwise it builds a new layout manager and
     * adapter; the adapter takes the current mLoadImageDelegate, so setLoadImageDelegate must come
     * before this call to reach it. An unknown mode gets the VM_H_SCROLL setup but keeps its own
     * value in mViewMode.
     */
    public void setViewMode(int mode) {
        if (mViewMode == mode) {
            return;
        }
        mViewMode = mode;
        mIsViewModeHorizontal = (mode == VM_H_SCROLL || isViewModePageHorizontal(mode));

        switch (mode) {
            case VM_V_PAGE:
            case VM_V_SPREAD_H:
            case VM_V_SPREAD:
                attachPagerSnapHelper(true);
                mRecyclerView.setHorizontalScrollBarEnabled(false);
                mRecyclerView.setVerticalScrollBarEnabled(false);
                // A reversed horizontal layout puts item 0 at the right edge, with later pages
                // extending leftward.
                mLayoutManager = getLayoutManager(mRecyclerView, LinearLayoutManager.HORIZONTAL, true);
                mPageNumText.setVisibility(VISIBLE);
                break;
            case VM_V_SCROLL:
                attachPagerSnapHelper(false);
                mRecyclerView.setHorizontalScrollBarEnabled(true);
                mRecyclerView.setVerticalScrollBarEnabled(false);
                mLayoutManager = getLayoutManager(mRecyclerView, LinearLayoutManager.HORIZONTAL, true);
                mPageNumText.setVisibility(GONE);
                break;
            case VM_H_PAGE:
            case VM_H_SPREAD:
            case VM_H_SPREAD_V:
                attachPagerSnapHelper(true);
                mRecyclerView.setHorizontalScrollBarEnabled(false);
                mRecyclerView.setVerticalScrollBarEnabled(true);
                mLayoutManager = getLayoutManager(mRecyclerView, LinearLayoutManager.VERTICAL, false);
                mPageNumText.setVisibility(VISIBLE);
                break;
            case VM_H_SCROLL:
            default:
                attachPagerSnapHelper(false);
                mRecyclerView.setHorizontalScrollBarEnabled(false);
                mRecyclerView.setVerticalScrollBarEnabled(true);
                mLayoutManager = getLayoutManager(mRecyclerView, LinearLayoutManager.VERTICAL, false);
                mPageNumText.setVisibility(GONE);
                break;
        }
        // Spread modes get the two-pages-per-item adapter; the adapter reads page data from the
        // shared TextDrawer.
        mAdapter = new RecyclerPagerAdapter(td, this, mode, isViewModeSpread(mode), mLoadImageDelegate, viewController);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Pages are recomputed if text is already loaded, since the new mode may change the page
        // size.
        notifyInitialized();
    }

    /**
     * The extra layout space of one full viewport on each side keeps the neighbouring pages laid
     * out ahead of a page turn.
     */
    private LinearLayoutManager getLayoutManager(RecyclerView recyclerView, final int orientation, boolean reverseLayout) {
        return new LinearLayoutManager(recyclerView.getContext(), orientation, reverseLayout) {
            @Override
            @SuppressWarnings("DataFlowIssue")
            protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, int[] extraLayoutSpace) {
                if (orientation == RecyclerView.HORIZONTAL) {
                    extraLayoutSpace[0] = extraLayoutSpace[1] = recyclerView.getWidth();
                } else {
                    extraLayoutSpace[0] = extraLayoutSpace[1] = recyclerView.getHeight();
                }
            }
        };
    }

    public void setTextColor(int color) {
        mPageNumText.setTextColor(color);
        mRecyclerView.setScrollBarColor(color);
    }

    public void setLoadImageDelegate(LoadImageDelegate d){
        mLoadImageDelegate = d;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.mOnScrollChangedListener = listener;
    }

    public void setOnScrollOnEndOfPage(OnScrollOnEndOfPage listener) {
        this.mOnScrollOnEndOfPageListener = listener;
    }

    public void setOnImageLongClickListener(OnImageLongClickListener l) {
        mOnImageLongClickListener = l;
    }

    /**
     * Hands the path to the TextDrawer, stores the position to restore, and starts pagination.
     */
    public void initContent(String bookPath, int scrollPosition, int scrollPositionIndex) {
        td.setTextResource(bookPath);
        this.scrollPosition = scrollPosition;
        // An empty path or an index not below the path's length gives 0, which makes reset's
        // callback fall back to the percentage.
        this.scrollPositionIndex = TextUtils.isEmpty(bookPath) || scrollPositionIndex >= bookPath.length() ? 0 : scrollPositionIndex;
        reset();
    }

    public void imageLoadingStateChanged(Set<String> loadedPages) {
        viewController.onImageLoadingStateChanged(loadedPages);
    }

    /**
     * Skipped until the TextDrawer has page info. It refreshes both saved fields, so a later reset
     * restores this spot. In spread modes the spread index is doubled to its first page, e.g.
     * spread 3 gives page 6, and a negative start block index is raised to 0.
     */
    private void notifyScrollChange() {
        if ((td != null) && (td.pageInfo != null)) {
            scrollPosition=getScrollPosition();
            int multi = this.isViewModeSpread(this.mViewMode) ? 2 : 1;
            int pageIndex = getPageIndex() * multi;
            scrollPositionIndex=Math.max(0,td.pageInfo.getStartBlockIndex(pageIndex));
            if (mOnScrollChangedListener != null) {
                mOnScrollChangedListener.onScrollChanged(scrollPosition, scrollPositionIndex);
            }
        }
    }

    /**
     * In split modes the page is half the RecyclerView: for example, 1080x1920 in VM_H_SPREAD
     * gives 540x1920 pages. It returns at once unless that size differs from the TextDrawer's last
     * one or a reset is flagged.
     */
    public void reset() {
        int pageWidth = (VM_H_SPREAD == mViewMode || VM_V_SPREAD_H == mViewMode) ? mRecyclerView.getMeasuredWidth() / 2 : mRecyclerView.getMeasuredWidth();
        int pageHeight = (VM_V_SPREAD == mViewMode || VM_H_SPREAD_V == mViewMode) ? mRecyclerView.getMeasuredHeight() / 2 : mRecyclerView.getMeasuredHeight();
        if (!td.isLayoutChanged(pageWidth, pageHeight) && !td.isNeedReset()) {
            return;
        }
        // Page info is cleared and the adapter told before calc, so no page is bound against stale
        // data while the view stays hidden behind the progress bar.
        td.pageInfo.clear();
        setVisibility(INVISIBLE);
        mProgressBar.setVisibility(VISIBLE);
        TextDrawer.OnFinishCalculatingCallback onFinish = () -> {
            if (mAdapter == null) {
                return;
            }
            mAdapter.notifyDataSetChanged();
            if (!td.isAvailable()) {
                return;
            }
            Integer position = null;
            // On the first finished pass, the page of the current find match wins if one exists
            // (page index of 0 or more).
            if (!mIsPageInitialized) {
                mIsPageInitialized = true;
                int ipos = td.getFoundPage(td.getCurrentMatchPosition());
                if (ipos >= 0) {
                    position = ipos;
                }
            }
            if (position == null) {
                // Otherwise a stored start index is looked up, and failing that the saved
                // percentage is applied. For example, 200 pages at 25% give page 50, which becomes
                // spread 25 in spread modes.
                if (this.scrollPositionIndex > 0) {
                    position = td.pageInfo.getPageByStartIndex(this.scrollPositionIndex);
                } else {
                    position = td.getPageCount() * this.savedScrollPosition / 100;
                }
            }
            setPage(this.isViewModeSpread(this.mViewMode) ? position / 2 : position);
            setVisibility(VISIBLE);
            mProgressBar.setVisibility(GONE);
        };
        // Captured here because scrolling during the calculation may overwrite scrollPosition
        // before the callback runs.
        savedScrollPosition = this.scrollPosition;
        mAdapter.notifyDataSetChanged();
        boolean isScroll = isViewModeScroll(mViewMode);
        td.calc(pageWidth, pageHeight, isScroll, onFinish);
    }

    /**
     * Jumps to the page holding the active match and redraws that item so the highlight shows. The
     * result is forwarded to the outside listener whether or not a jump happened.
     */
    @Override
    public void onFindResultReceived(int activeMatchOrdinal,
                                     int numberOfMatches, boolean isDoneCounting) {
        if ((td.isAvailable()) &&
                (!td.isResourceEmpty()) &&
                (activeMatchOrdinal >= 0)) {
            int pageIndex = td.getFoundPage(activeMatchOrdinal);
            if (pageIndex >= 0) {
                // スプレッド表示モードの場合には位置を修正
                if (isViewModeSpread(mViewMode)) {
                    pageIndex = pageIndex / 2;
                }
                scrollPosition = getScrollPosition();
                // The match's index becomes the restore point, so a later reset lands on the
                // match.
                this.scrollPositionIndex = td.getFoundIndex(activeMatchOrdinal);
                setPage(pageIndex);
                // notifyItemChanged takes the adapter position, which setPage has just clamped to.
                mAdapter.notifyItemChanged(pageIndex);
            }
        }
        if (findListener != null) {
            findListener.onFindResultReceived(activeMatchOrdinal, numberOfMatches, isDoneCounting);
        }
    }

    /**
     * Makes this layout the TextDrawer's listener, so every result passes through
     * onFindResultReceived before reaching l.
     */
    public void setFindListener(FindListener l) {
        findListener = l;
        td.setFindListener(this);
    }

    public void findAllAsync(String find) {
        td.findAllAsync(find);
    }

    public void findNext(boolean forward) {
        td.findNext(forward);
    }

    /**
     * The TextDrawer drops its match state first, so the page redrawn below shows no highlight.
     */
    public void clearMatches() {
        td.clearMatches();
        // recreate current page with no text selection
        setPage(getPageIndex());
    }

    /**
     * Undoes init's registrations and drops references. td and mRecyclerView are null afterwards
     * and most other methods use them without checks, so this must be the last call made on the
     * view.
     */
    public void cleanupReference() {
        DrawerConfig.removeObserver(this);
        if (this.selection != null) {
            selection.cleanupReference();
            this.selection = null;
        }
        if (null != td) {
            td.cleanup();
            td = null;
        }
        if (null != mRecyclerView) {
            mRecyclerView.setAdapter(null);
            mRecyclerView.setOnTouchListener(null);
            mRecyclerView.clearOnScrollListeners();
            mRecyclerView = null;
        }
        mAdapter = null;
        mOnScrollChangedListener = null;
        mOnImageLongClickListener = null;
        if (mPagingBarLayout != null) {
            mPagingBarLayout.setOnClickListener(null);
        }
        findListener = null;
    }

    @Override
    public void onTextSelectorCloseClick(final AppCompatDialog dialog, final Selection s) {
        dialog.dismiss();
    }

    /**
     * Closes the dialog, then tries a web-search intent with the selected text as the "query"
     * extra. If no app handles it, it opens a search URL in a viewer. If that also fails, a
     * snackbar is shown.
     */
    @Override
    public void onTextSelectorSearchClick(final AppCompatDialog dialog, final Selection s) {
        String text = s.toString();
        dialog.dismiss();
        try {
            Intent sendIntent = new Intent(Intent.ACTION_WEB_SEARCH);
            sendIntent.putExtra("query", text);
            getContext().startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            try {
                final Uri uri = Uri.parse("https://www.google.co.jp/search").buildUpon()
                        .appendQueryParameter("q", text)
                        .build();
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(sendIntent);
            } catch (Exception ee) {
                Snackbar.make(this, R.string.web_search_not_found, Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    public void onTextSelectorShareClick(final AppCompatDialog dialog, final Selection s) {
        shareText(s.toString());
        dialog.dismiss();
    }

    @Override
    public void onTextSelectorCopyClick(final AppCompatDialog dialog, final Selection s) {
        String text = s.toString();
        ClipboardUtil.copyToClipboard(getContext(), text);
        dialog.dismiss();
    }

    @Override
    public void onTextSelectorStartPrevClick(final AppCompatDialog dialog, final Selection s) {
        // Each move method reports whether the boundary moved; the dialog text is refreshed only
        // when it did.
        if (s.moveStartPrev()) {
            tvSelection.setText(null);
            tvSelection.setText(s.toString());
        }
    }

    @Override
    public void onTextSelectorStartNextClick(final AppCompatDialog dialog, final Selection s) {
        if (s.moveStartNext()) {
            tvSelection.setText(null);
            tvSelection.setText(s.toString());
        }
    }

    @Override
    public void onTextSelectorEndPrevClick(final AppCompatDialog dialog, final Selection s) {
        if (s.moveEndPrev()) {
            tvSelection.setText(null);
            tvSelection.setText(s.toString());
        }
    }

    @Override
    public void onTextSelectorEndNextClick(final AppCompatDialog dialog, final Selection s) {
        if (s.moveEndNext()) {
            tvSelection.setText(null);
            tvSelection.setText(s.toString());
        }
    }

    /**
     * Opens the system share chooser with the text as plain text.
     */
    private void shareText(String text) {
        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(getContext());
        builder.setText(text);
        builder.setType("text/plain");
        builder.startChooser();
    }

    /**
     * Routes each selector button to the matching callback by view id, always passing the one
     * dialog and the current selection.
     */
    private final View.OnClickListener textSelectorListenerWrapper = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (null == selection) {
                mTextSelector.dismiss();
                return;
            }

            if (R.id.close == view.getId()) {
                VerticalTextLayout.this.onTextSelectorCloseClick(mTextSelector, selection);
            } else if (R.id.search == view.getId()) {
                VerticalTextLayout.this.onTextSelectorSearchClick(mTextSelector, selection);
            } else if (R.id.share == view.getId()) {
                VerticalTextLayout.this.onTextSelectorShareClick(mTextSelector, selection);
            } else if (R.id.copy == view.getId()) {
                VerticalTextLayout.this.onTextSelectorCopyClick(mTextSelector, selection);
            } else if (R.id.start_prev == view.getId()) {
                VerticalTextLayout.this.onTextSelectorStartPrevClick(mTextSelector, selection);
            } else if (R.id.start_next == view.getId()) {
                VerticalTextLayout.this.onTextSelectorStartNextClick(mTextSelector, selection);
            } else if (R.id.end_prev == view.getId()) {
                VerticalTextLayout.this.onTextSelectorEndPrevClick(mTextSelector, selection);
            } else if (R.id.end_next == view.getId()) {
                VerticalTextLayout.this.onTextSelectorEndNextClick(mTextSelector, selection);
            }
        }
    };

    /**
     * Builds a new seek-bar dialog on each call, with range 0 to total-1. In V modes the bar is
     * mirrored: for example, 11 items at index 3 give max 10 and progress 7.
     */
    private void showPagingBar() {
        int total = getTotalPage() - 1;
        int index = getPageIndex();

        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        FrameLayout frame = new FrameLayout(context);
        View view = inflater.inflate(R.layout.dialog_page_location, frame, true);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setMax(total);
        int progress = index;
        if (!mIsViewModeHorizontal) {
            // 右端:0,左端:total
            progress = total - index;
        }
        seekBar.setProgress(progress);
        // The listener is set after setProgress, so placing the thumb at the start does not
        // trigger a page jump.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Undoes the mirroring: progress 7 with max 10 in a V mode returns to item 3. Each
                // change jumps and reports at once.
                int realProgress = progress;
                if (!mIsViewModeHorizontal) {
                    realProgress = seekBar.getMax() - realProgress;
                }
                setPage(realProgress);
                notifyScrollChange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        final AppCompatDialog dialog = getAppCompatDialog(frame);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets only the inflated layout's own drawing show.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.show();
    }

    /**
     * Provides one item per page, or one per two-page spread. It reads page data from the shared
     * TextDrawer and sends page taps back to the layout through mGestureListener.
     */
    private static class RecyclerPagerAdapter extends RecyclerView.Adapter {

        private final TextDrawer mTextDrawer;
        private final VerticalChildGestureHelper.OnClickListener mGestureListener;
        private final int mViewMode;
        private final boolean mIsPageSpread;
        private final LoadImageDelegate mLoadImageDelegate;
        private final VerticalViewController controller;

        RecyclerPagerAdapter(TextDrawer td, VerticalChildGestureHelper.OnClickListener gestureListener,
                             int viewMode, boolean isPageSpread, LoadImageDelegate loadImageDelegate,
                             VerticalViewController controller) {
            mTextDrawer = td;
            mGestureListener = gestureListener;
            mViewMode = viewMode;
            mIsPageSpread = isPageSpread;
            mLoadImageDelegate = loadImageDelegate;

            // Ids equal positions, so each item keeps its identity across notifyDataSetChanged.
            setHasStableIds(true);

            this.controller = controller;
        }

        /**
         * Spread items use SpreadViewHolder; the others use a single text or image view. The two
         * last-page types add one line space as a left margin (V scroll) or a bottom margin (H
         * scroll), rounded by adding 0.5.
         */
        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final BaseViewHolder holder;
            switch (viewType) {
                case VIEW_TYPE_TEXT:
                    holder = TextViewHolder.create(parent, createParams(), mTextDrawer, mGestureListener,0,0);
                    break;
                case VIEW_TYPE_IMAGE:
                    holder = ImageViewHolder.create(parent, createParams(), mTextDrawer, mGestureListener, mLoadImageDelegate,controller);
                    break;
                case VIEW_TYPE_H_SC_LAST:
                    holder = TextViewHolder.create(parent, createParams(), mTextDrawer, mGestureListener, 0, (int) (DrawerConfig.lineSpace + 0.5f));
                    break;
                case VIEW_TYPE_V_SC_LAST:
                    holder = TextViewHolder.create(parent, createParams(), mTextDrawer, mGestureListener, (int) (DrawerConfig.lineSpace + 0.5f), 0);
                    break;
                case VIEW_TYPE_BOTH:
                default:
                    holder = SpreadViewHolder.create(parent, mTextDrawer, mGestureListener, mLoadImageDelegate, mViewMode, controller);
                    break;
            }
            return holder;
        }

        /**
         * The raw adapter type needs a cast; onCreateViewHolder only ever returns BaseViewHolder
         * subclasses.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            onBindViewHolder((BaseViewHolder) holder, position);
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            onViewRecycled((BaseViewHolder) holder);
        }

        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            holder.bindPage(mTextDrawer, position);
        }

        public void onViewRecycled(@NonNull BaseViewHolder holder) {
            holder.unbindPage();
        }

        @Override
        public int getItemCount() {
            // Spreads round up. For example, 7 pages give 4 spreads, and the last spread's second
            // slot is given page index 7.
            return mIsPageSpread ? (mTextDrawer.getPageCount() + 1) / 2 : mTextDrawer.getPageCount();
        }

        /**
         * Spread modes use a single type. Otherwise image pages come first, then the final page in
         * a scroll mode, then plain text.
         */
        @Override
        public int getItemViewType(int position) {
            if (mIsPageSpread) {
                return VIEW_TYPE_BOTH;
            }
            PageInfo pageInfo = mTextDrawer.pageInfo;
            if (pageInfo.isImage(position)) {
                return VIEW_TYPE_IMAGE;
            }
            if ((position + 1) == pageInfo.getPageCount()) {
                if (VM_H_SCROLL == mViewMode) {
                    return VIEW_TYPE_H_SC_LAST;
                } else if (VM_V_SCROLL == mViewMode) {
                    return VIEW_TYPE_V_SC_LAST;
                }
            }
            return VIEW_TYPE_TEXT;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Page modes fill the list in both directions. VM_V_SCROLL lets width follow content and H
         * scroll lets height follow content, so pages can be longer than the screen. Each holder
         * gets a fresh object because TextViewHolder.create writes margins into it.
         */
        private RecyclerView.LayoutParams createParams() {
            return isViewModePage(mViewMode)
                    ? new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
                    : (VM_V_SCROLL == mViewMode)
                    ? new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT)
                    : new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        }
        private boolean isViewModePage(int viewMode) {
            return (VM_H_PAGE == viewMode)
                    || (VM_H_SPREAD == viewMode)
                    || (VM_H_SPREAD_V == viewMode)
                    || (VM_V_PAGE == viewMode)
                    || (VM_V_SPREAD == viewMode)
                    || (VM_V_SPREAD_H == viewMode);
        }
    }

    /**
     * The H page modes, which setViewMode lays out in a vertical list.
     */
    private boolean isViewModePageHorizontal(int viewMode) {
        return (VM_H_PAGE == viewMode)
                || (VM_H_SPREAD == viewMode)
                || (VM_H_SPREAD_V == viewMode);
    }

    private boolean isViewModeScroll(int viewMode) {
        return (VM_H_SCROLL == viewMode)
                || (VM_V_SCROLL == viewMode);
    }

    /**
     * Modes that put two pages in each adapter item.
     */
    private boolean isViewModeSpread(int viewMode) {
        return (VM_H_SPREAD == viewMode)
                || (VM_V_SPREAD == viewMode)
                || (VM_H_SPREAD_V == viewMode)
                || (VM_V_SPREAD_H == viewMode);
    }

    /**
     * bindPage runs on each bind with the adapter position, and unbindPage runs when the view is
     * recycled.
     */
    private static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(View v) {
            super(v);
        }
        abstract void bindPage(TextDrawer textDrawer, int page);
        abstract void unbindPage();
    }

    private static class TextViewHolder extends BaseViewHolder {
        protected VerticalTextView mVerticalTextView;

        TextViewHolder(View v) {
            super(v);
        }

        @Override
        void bindPage(TextDrawer textDrawer, int page) {
            mVerticalTextView.setPage(page);
        }

        /**
         * Writes the given margins into params, so each call needs its own params object.
         */
        static TextViewHolder create(ViewGroup parent, ViewGroup.MarginLayoutParams params, TextDrawer textDrawer, VerticalChildGestureHelper.OnClickListener gestureListener, int lineSpaceHorizontal, int lineSpaceVertical) {
            parent.setClipChildren(false);//trueだとscrollBarと重なる
            params.leftMargin=lineSpaceHorizontal;
            params.bottomMargin=lineSpaceVertical;

            final VerticalTextView view = setTextViewLayout(parent, params, textDrawer, gestureListener);
            final TextViewHolder holder = new TextViewHolder(view);
            holder.mVerticalTextView = view;
            return holder;
        }

        @Override
        void unbindPage() {
        }
    }

    /**
     * Registers its image view with the shared controller on bind and unregisters it on recycle.
     */
    private static class ImageViewHolder extends BaseViewHolder {
        private VerticalImageView mVerticalImageView;
        private final VerticalViewController controller;

        ImageViewHolder(View v, VerticalViewController controller) {
            super(v);
            this.controller = controller;
        }

        @Override
        void bindPage(TextDrawer textDrawer, int page) {
            mVerticalImageView.setPage(page);
            controller.onBindImageView(mVerticalImageView);
        }

        @Override
        void unbindPage() {
            controller.onUnbindImageView(mVerticalImageView);
        }

        static ImageViewHolder create(ViewGroup parent, ViewGroup.MarginLayoutParams params, TextDrawer textDrawer, VerticalChildGestureHelper.OnClickListener gestureListener, LoadImageDelegate loadImageDelegate, VerticalViewController controller) {
            final VerticalImageView view = setImageViewLayout(parent, params, textDrawer, gestureListener, loadImageDelegate, controller);
            final ImageViewHolder holder = new ImageViewHolder(view, controller);
            holder.mVerticalImageView = view;
            return holder;
        }
    }

    /**
     * Holds two slots, each with a text view and an image view; only one of the two is visible per
     * slot.
     */
    private static class SpreadViewHolder extends BaseViewHolder {
        private ViewPage mRightPage;
        private ViewPage mLeftPage;
        private final VerticalViewController controller;

        SpreadViewHolder(View v, VerticalViewController controller) {
            super(v);
            this.controller = controller;
        }

        /**
         * Spread p shows page 2p in mLeftPage and page 2p+1 in mRightPage, each as image or text
         * depending on page info. For example, spread 3 holds pages 6 and 7.
         */
        @Override
        void bindPage(TextDrawer textDrawer, int page) {
            int rightPosition = page * 2;
            int leftPosition = rightPosition + 1;
            if (textDrawer.pageInfo.isImage(rightPosition)) {
                setImagePage(mLeftPage, rightPosition);
            } else {
                setTextPage(mLeftPage, rightPosition);
            }
            if (textDrawer.pageInfo.isImage(leftPosition))  {
                setImagePage(mRightPage, leftPosition);
            } else {
                setTextPage(mRightPage, leftPosition);
            }
        }

        /**
         * Both image views are unregistered even when a slot was showing text.
         */
        @Override
        void unbindPage() {
            controller.onUnbindImageView(mRightPage.mVerticalImageView);
            controller.onUnbindImageView(mLeftPage.mVerticalImageView);
        }

        private void setTextPage(ViewPage page, int position) {
            page.mVerticalTextView.setPage(position);
            page.mVerticalImageView.setVisibility(GONE);
            page.mVerticalTextView.setVisibility(VISIBLE);
        }

        private void setImagePage(ViewPage page, int position) {
            page.mVerticalImageView.setPage(position);
            page.mVerticalTextView.setVisibility(GONE);
            page.mVerticalImageView.setVisibility(VISIBLE);
            controller.onBindImageView(page.mVerticalImageView);
        }

        /**
         * VM_H_SPREAD and VM_V_SPREAD_H use the layout for a width split, and the other spread
         * modes the one for a height split, matching how reset halves the page size.
         */
        static SpreadViewHolder create(ViewGroup parent, TextDrawer textDrawer, VerticalChildGestureHelper.OnClickListener gestureListener, LoadImageDelegate loadImageDelegate, int viewMode, VerticalViewController controller) {
            final Context context = parent.getContext();
            final View v;
            if ((VM_H_SPREAD == viewMode) || (VM_V_SPREAD_H == viewMode)) {
                v = LayoutInflater.from(context)
                        .inflate(R.layout.view_h_spread, parent, false);
            } else {
                v = LayoutInflater.from(context)
                        .inflate(R.layout.view_v_spread, parent, false);
            }

            ViewPage primary = new ViewPage();
            primary.mVerticalTextView = (VerticalTextView) v.findViewById(R.id.primaryText);
            primary.mVerticalTextView.init(context, textDrawer, gestureListener);
            primary.mVerticalImageView = (VerticalImageView) v.findViewById(R.id.primaryImage);
            primary.mVerticalImageView.init(context, textDrawer, gestureListener, loadImageDelegate,controller);

            ViewPage secondary = new ViewPage();
            secondary.mVerticalTextView = (VerticalTextView) v.findViewById(R.id.secondaryText);
            secondary.mVerticalTextView.init(context, textDrawer, gestureListener);
            secondary.mVerticalImageView = (VerticalImageView) v.findViewById(R.id.secondaryImage);
            secondary.mVerticalImageView.init(context, textDrawer, gestureListener, loadImageDelegate,controller);

            SpreadViewHolder holder = new SpreadViewHolder(v, controller);
            // VM_V_SPREAD_H swaps the slots, so page 2p goes into the secondary views instead of
            // the primary ones.
            if (VM_V_SPREAD_H == viewMode) {
                holder.mLeftPage = secondary;
                holder.mRightPage = primary;
            } else {
                holder.mLeftPage = primary;
                holder.mRightPage = secondary;
            }
            return holder;
        }

        private static class ViewPage {
            private VerticalTextView mVerticalTextView;
            private VerticalImageView mVerticalImageView;
        }
    }
    private static VerticalTextView setTextViewLayout(ViewGroup parent, ViewGroup.MarginLayoutParams params, TextDrawer textDrawer, VerticalChildGestureHelper.OnClickListener gestureListener) {
        final VerticalTextView view = new VerticalTextView(parent.getContext(), textDrawer, gestureListener);
        view.setLayoutParams(params);
        return view;
    }

    private static VerticalImageView setImageViewLayout(ViewGroup parent, ViewGroup.MarginLayoutParams params, TextDrawer textDrawer, VerticalChildGestureHelper.OnClickListener gestureListener, LoadImageDelegate loadImageDelegate, VerticalViewController controller) {
        final Context context = parent.getContext();
        final VerticalImageView view = new VerticalImageView(context, textDrawer, gestureListener, loadImageDelegate, controller);
        // For example, at density 3 the 8 dp margin becomes 24 px of padding on each side.
        final int margin = (int) (DEFAULT_IMAGE_MARGIN * context.getResources().getDisplayMetrics().density);
        view.setPadding(margin, margin, margin, margin);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Supplied by the host and passed into every image view the adapter creates; setViewMode reads
     * it when building an adapter.
     */
    public interface LoadImageDelegate{
        String[] updatePath(String imageFilePath);
        <T> T loadBitmap(String imageFilePath, boolean readBytes,BitmapStreamProcessor<T> onImageLoadingListener);

    }
    /**
     * loadBitmap hands the image stream to this, and its result becomes loadBitmap's return value.
     */
    public interface BitmapStreamProcessor<T> {
        T process(InputStream is);
    }

    /**
     * Called from the four step-scroll methods when the first or last fully visible item is
     * already the end, instead of scrolling.
     */
    public interface OnScrollOnEndOfPage {
        /**
         * @param position 表示が終端に達した場合、進行方向に応じて1か-1となる。
         */
        void onScrollOnEndOfPage(int position);
    }

    /**
     * Receives the values of notifyScrollChange. The percentage is -1 with fewer than two items,
     * and the index is never below 0.
     */
    public interface OnScrollChangedListener {
        /**
         * @param position 進捗率(%) <br />
         * @param index 先頭文字の位置
         */
        void onScrollChanged(int position, int index);
    }

    /**
     * Called only while long clicks are enabled and a long press lands on an image page.
     */
    public interface OnImageLongClickListener {
        /**
         * @param imagePath path of the image file
         */
        void onImageLongClick(String imagePath);
    }
}
