/*
 * Horizontal pager backed by a BaseAdapter, with one adapter view per page. The user drags or
 * flings between pages and the pager snaps to the nearest one, and in cyclical mode it wraps
 * around. Pages are addressed by unwrapped indices that may run below zero or past the count, and
 * getRealPageIndex folds them into adapter positions. A release calls snapToPage, which starts a
 * Scroller animation driven by computeScroll; when it ends, computeScroll commits mNextPage and
 * requests layout. onLayout then asks the PageSwitcher which pages to load or drop,
 * showPagesAround fetches or recycles their views, and positionItems places them side by side.
 */
package by.dalviria.dayaz.android.common.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.pager.switcher.CyclicalPageSwitcher;
import by.dalviria.dayaz.android.common.pager.switcher.LinearPageSwitcher;
import by.dalviria.dayaz.android.common.pager.switcher.PageSwitcher;
import by.dalviria.dayaz.android.common.pager.switcher.PagesAfterSwitch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Pager extends AdapterView<BaseAdapter>
{
    public static final String TAG = "Pager";

    /**
     * Sentinel for "no page". mNextPage holds it when no snap is pending, and mPreviousPage holds
     * it before the first draw; SavedState defaults currentScreen to it.
     */
    private static final int INVALID_SCREEN = Integer.MIN_VALUE;

    /**
     * The velocity at which a fling gesture will cause us to snap to the next
     * screen
     */
    private static final int SNAP_VELOCITY = 1000;
    /**
     * Gesture states. CLICK is a finger down that has not yet passed the touch slop, SCROLLING is
     * a drag or a touch that caught a running animation, and REST is no gesture.
     */
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_CLICK = 1;
    private static final int TOUCH_STATE_SCROLLING = 2;

    /**
     * Tells addAndMeasureChild where to insert a view. RIGHT appends it after the loaded children;
     * LEFT inserts it before them at index 0.
     */
    private static final int LAYOUT_MODE_RIGHT = 0;
    private static final int LAYOUT_MODE_LEFT = 1;

    /**
     * Marks an unset page width, so onMeasure uses the full measured width instead.
     */
    public static final int SPEC_UNDEFINED = -1;

    /**
     * Source of page views and item ids. While it is null, onLayout does nothing and getPageCount
     * reports zero.
     */
    private BaseAdapter adapter;

    /** Position whithin selected view */
    public int listIndex;
    /** Top position whithin selected view */
    public int listTop;

    /** Current page of the group */
    private int mCurrentPage;
    /**
     * Page nearest to the live scroll offset, recomputed in every dispatchDraw. During a drag it
     * can differ from mCurrentPage, which only changes when a snap completes.
     */
    private int mCurrentPageWhileScrolling;
    /**
     * Value of mCurrentPageWhileScrolling at the previous draw. dispatchDraw compares against it
     * so that onItemSelected fires once per page change rather than on every frame.
     */
    private int mPreviousPage;

    /**
     * New screen index after scroll (snapping). It updates to equal
     * mCurrentPage after scroll finishes.
     */
    private int mNextPage = INVALID_SCREEN;
    /**
     * Drives both the snap animations and computeScroll. Its isFinished state also decides whether
     * a new touch starts as a click or as a drag.
     */
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;

    /**
     * Makes only the first onMeasure jump the scroll position to mCurrentPage; later measures keep
     * the current offset.
     */
    private boolean mFirstLayout = true;

    /**
     * Created once and reposted on every touch down. It fires after the long-press timeout unless
     * endTouch or a horizontal drag removes it first.
     */
    private Runnable mLongPressRunnable;
    private int mTouchState = TOUCH_STATE_REST;
    private boolean mAllowLongPress;
    /**
     * Minimum movement, in pixels, before checkStartScroll treats a touch as a drag.
     */
    private int mTouchSlop;
    private int mMaximumVelocity;
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * X position at touch down. A linear pager compares the finger against it to refuse dragging
     * past the first or last page.
     */
    private float mInitialMotionX;

    /**
     * Custom listeners notified about scrolling progress
     */
    private Set<OnScrollListener> mListeners = new HashSet<OnScrollListener>();

    /**
     * Views removed by showPagesAround. They are handed back to the adapter as convertView, oldest
     * first.
     */
    private final LinkedList<View> mCachedItemViews = new LinkedList<View>();
    /**
     * Decides which unwrapped page indices stay loaded as children. onLayout and positionItems
     * read its loaded-pages list, so its order must match the child order.
     */
    private PageSwitcher pageSwitcher;

    /**
     * Set by state restore or restoreSelectedViewPosition. The next onLayout then reapplies
     * listIndex and listTop to the selected page's list and clears the flag.
     */
    private boolean needScroll;
    /**
     * Direction of the last snap, passed to the page switcher on the next layout. setCurrentPage
     * resets it to UNKNOWN because a jump has no direction.
     */
    private ScrollDirection scrollDirection = ScrollDirection.UNKNOWN;

    /** Width of one page in pixels */
    private int pageWidth;
    /**
     * Width of one page specification (spec), can be SPEC_UNDEFINED, or a fixed
     * size
     */
    private int pageWidthSpec;
    /**
     * Read only once, in init, to pick the switcher type; it also lifts the first/last page limits
     * on drags, flings and snaps.
     */
    private boolean isCyclical;

    public Pager(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Reads the styled attributes Pager_pageWidth and Pager_cyclical. init runs after this
        // because it needs isCyclical to choose the switcher.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.Pager);
        pageWidthSpec = attributes.getDimensionPixelSize(R.styleable.Pager_pageWidth, SPEC_UNDEFINED);
        isCyclical = attributes.getBoolean(R.styleable.Pager_cyclical, false);
        attributes.recycle();
        init();
    }

    public Pager(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    private void init()
    {
        mScroller = new Scroller(getContext());
        mCurrentPage = 0;
        mCurrentPageWhileScrolling = 0;
        mPreviousPage = INVALID_SCREEN;
        // A cyclical switcher lets the unwrapped page index grow without bound, while a linear one
        // keeps it within the adapter range.
        pageSwitcher = isCyclical ? new CyclicalPageSwitcher() : new LinearPageSwitcher();

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Returns the adapter position of the page nearest the live scroll, folded so that cyclical
     * indices map into 0..count-1.
     */
    public int getCurrentPage()
    {
        return getRealPageIndex(mCurrentPageWhileScrolling);
    }

    /**
     * @param currentPage index of a page to set as current
     */
    public void setCurrentPage(int currentPage)
    {
        // Jumps to the page with no animation. requestLayout lets onLayout ask the switcher for
        // the pages around the new index.
        mCurrentPage = currentPage;
        mCurrentPageWhileScrolling = currentPage;
        scrollDirection = ScrollDirection.UNKNOWN;
        scrollTo(getScrollXForPage(mCurrentPage), 0);
        requestLayout();
    }

    private int getPageCount()
    {
        return adapter == null ? 0 : adapter.getCount();
    }

    public int getPageWidth()
    {
        return pageWidth;
    }

    /**
     * Only stores the spec. pageWidth itself changes at the next onMeasure, and this method does
     * not request one.
     */
    public void setPageWidth(int pageWidth)
    {
        this.pageWidthSpec = pageWidth;
    }

    /**
     * Scroll offset that centres the page in the view. Example: measured width 1080 and pageWidth
     * 900 give padding 90, so page 2 maps to 900*2-90 = 1710 and page -1 to -990.
     */
    private int getScrollXForPage(int whichPage)
    {
        return pageWidth * whichPage - pageWidthPadding();
    }

    @Override
    /**
     * Called by the system when needed, tells where the scrolling should move to next
     */
    public void computeScroll()
    {
        // While the scroller runs, each frame scrolls to its position and posts another redraw.
        // Once it has stopped and a snap is pending, the target becomes the current page and
        // requestLayout reloads the pages around it.
        if (mScroller.computeScrollOffset())
        {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
        else if (mNextPage != INVALID_SCREEN)
        {
            mCurrentPage = mNextPage;
            mCurrentPageWhileScrolling = mCurrentPage;
            mNextPage = INVALID_SCREEN;
            clearChildrenCache();
            requestLayout();
        }
    }

    @Override
    /**
     * Draws the pages and notifies scroll and item selection listeners.
     */
    protected void dispatchDraw(Canvas canvas)
    {
        // Nothing is drawn and no listener is told anything while the adapter has no pages.
        if (getPageCount() > 0)
        {
            long drawingTime = getDrawingTime();
            final int count = getChildCount();
            for (int i = 0; i < count; i++)
            {
                drawChild(canvas, getChildAt(i), drawingTime);
            }

            // Adds the centring padding back, so a settled page gives an exact multiple of
            // pageWidth. Example: scroll 1710 plus 90 is 1800, which is 2*900, so
            // onViewScrollFinished(2) is sent.
            int scrollX = getScrollX() + pageWidthPadding();
            for (OnScrollListener listener : mListeners)
            {
                listener.onScroll(scrollX);
                if (scrollX % pageWidth == 0)
                {
                    listener.onViewScrollFinished(scrollX / pageWidth);
                }
            }

            OnItemSelectedListener listener = getOnItemSelectedListener();
            // Rounds to the nearest page, so selection changes when the drag passes the halfway
            // point. Example: 1300/900 = 1.44 rounds to 1, and 1400/900 = 1.56 rounds to 2.
            mCurrentPageWhileScrolling = Math.round((float) scrollX / pageWidth);
            // The index passed to the listener is folded to an adapter position, while the child
            // is looked up by its unwrapped page index.
            if (listener != null && mPreviousPage != mCurrentPageWhileScrolling)
            {
                listener.onItemSelected(this, getChildAt(getChildIndexByPage(mCurrentPageWhileScrolling)),
                        getRealPageIndex(mCurrentPageWhileScrolling),
                        adapter.getItemId(getRealPageIndex(mCurrentPageWhileScrolling)));
            }
            mPreviousPage = mCurrentPageWhileScrolling;
        }
    }

    /**
     * @return horizontal padding that centers a page inside the view
     */
    int pageWidthPadding()
    {
        // Half of the width left over when pages are narrower than the view. It is zero when
        // pageWidth equals the measured width.
        return (getMeasuredWidth() - pageWidth) / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A fixed width wider than the view is clamped down to the view width, while a narrower
        // one is kept.
        pageWidth = pageWidthSpec == SPEC_UNDEFINED ? getMeasuredWidth() : pageWidthSpec;
        /**
         * This makes Pager behave little weird: too wide pageWidth will be just ignored,
         * while too narrow assigned size would be used.
         */
        pageWidth = Math.min(pageWidth, getMeasuredWidth());
        final int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            // Children get exactly pageWidth, with the parent's height spec passed through
            // unchanged.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
        }

        // Only the first measure moves to mCurrentPage, because pageWidth and the padding are
        // unknown before it. Later measures would otherwise undo a drag or an animation in
        // progress.
        if (mFirstLayout)
        {
            scrollTo(getScrollXForPage(mCurrentPage), 0);
            mFirstLayout = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (adapter == null)
        {
            return;
        }

        // The count is refreshed on every layout so the switcher sees adapter size changes.
        pageSwitcher.setPageCount(getPageCount());

        // The switcher is not consulted while there are no children and no pages. Once children
        // exist, it is called even if the count has dropped.
        if (getChildCount() == 0)
        {
            if (getPageCount() != 0)
            {
                PagesAfterSwitch pagesAfterSwitch = pageSwitcher.moveTo(mCurrentPage,
                        scrollDirection);
                showPagesAround(pagesAfterSwitch);
            }
        }
        else
        {
            PagesAfterSwitch pagesAfterSwitch = pageSwitcher.moveTo(mCurrentPage, scrollDirection);
            showPagesAround(pagesAfterSwitch);
        }

        // Positioning runs after the children change, since the left edge comes from the
        // switcher's first loaded page.
        positionItems();
        invalidate();

        if (needScroll)
        {
            // Posted so that it runs after this layout pass, when the selected page's ListView has
            // been laid out and can accept the stored position.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    View selectedView = getSelectedView();
                    if (selectedView != null)
                    {
                        final ListView list = (ListView) selectedView.findViewById(android.R.id.list);
                        if (list != null)
                        {
                            list.setSelectionFromTop(listIndex, listTop);
                        }
                    }
                }
            });
            needScroll = false;
        }
    }

    /**
     * Adds the requested pages before removing any, so views freed here only become reusable on a
     * later pass. Removed views go to the end of the cache instead of being discarded.
     */
    private void showPagesAround(PagesAfterSwitch result)
    {
        List<View> pagesToAddAtEnd = new ArrayList<View>();
        List<View> pagesToAddAtStart = new ArrayList<View>();

        List<Integer> pagesAtEnd = result.getPagesToLoadAtEnd();
        List<Integer> pagesAtStart = result.getPagesToLoadAtStart();

        // With three pages, the middle entry's view is requested first, so it gets the oldest
        // cached view. The list order is still entry 0, 1, 2.
        if (pagesAtEnd.size() == 3)
        {
            int page1 = pagesAtEnd.get(0);
            int page2 = pagesAtEnd.get(1);
            int page3 = pagesAtEnd.get(2);
            pagesToAddAtEnd.add(adapter.getView(getRealPageIndex(page2), getCachedView(), this));
            pagesToAddAtEnd.add(0, adapter.getView(getRealPageIndex(page1), getCachedView(), this));
            pagesToAddAtEnd.add(adapter.getView(getRealPageIndex(page3), getCachedView(), this));
        }
        else
        {
            for (int pageAtEnd : pagesAtEnd)
            {
                pagesToAddAtEnd.add(adapter.getView(getRealPageIndex(pageAtEnd),
                        getCachedView(), this));
            }
        }

        // Builds the list as entry 0, 1, 2, again requesting the middle view first. Each view is
        // then inserted at child index 0, so the children end up in reverse list order, with entry
        // 2 first, ahead of the existing pages.
        if (pagesAtStart.size() == 3)
        {
            int page1 = pagesAtStart.get(2);
            int page2 = pagesAtStart.get(1);
            int page3 = pagesAtStart.get(0);
            pagesToAddAtStart.add(adapter.getView(getRealPageIndex(page2), getCachedView(), this));
            pagesToAddAtStart.add(adapter.getView(getRealPageIndex(page1), getCachedView(), this));
            pagesToAddAtStart.add(0, adapter.getView(getRealPageIndex(page3), getCachedView(), this));
        }
        else
        {
            for (int pageAtStart : pagesAtStart)
            {
                pagesToAddAtStart.add(adapter.getView(getRealPageIndex(pageAtStart),
                        getCachedView(), this));
            }
        }

        for (View v : pagesToAddAtEnd)
        {
            addAndMeasureChild(v, LAYOUT_MODE_RIGHT);
        }

        for (View v : pagesToAddAtStart)
        {
            addAndMeasureChild(v, LAYOUT_MODE_LEFT);
        }

        // Removal always takes the current first or last child, so these counts apply to the
        // children as they stand after the additions above.
        for (int i = 0; i < result.getPageCountToRemoveFromStart(); i++)
        {
            View child = getChildAt(0);
            removeViewInLayout(child);
            mCachedItemViews.addLast(child);
        }

        for (int i = 0; i < result.getPageCountToRemoveFromEnd(); i++)
        {
            View child = getChildAt(getChildCount() - 1);
            removeViewInLayout(child);
            mCachedItemViews.addLast(child);
        }
    }

    /**
     * Folds an unwrapped index into 0..count-1 and works for negatives. Example with 5 pages: -1
     * gives (-1+5)%5 = 4, and 7 gives (2+5)%5 = 2. It returns 0 when there are no pages.
     */
    private int getRealPageIndex(int i)
    {
        return getPageCount() == 0 ? 0 : ((i % getPageCount()) + getPageCount()) % getPageCount();
    }

    /**
     * Inserts the view without a separate layout request, since this runs inside onLayout. Views
     * without their own params fill the parent.
     */
    private void addAndMeasureChild(View child, int layoutMode)
    {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null)
        {
            params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        addViewInLayout(child, layoutMode == LAYOUT_MODE_LEFT ? 0 : -1, params, true);
        // Measures at the full view width and height with EXACTLY, whereas onMeasure measures
        // children at pageWidth.
        final int childWidthMeasureSpec = MeasureSpec.EXACTLY | getWidth();
        final int childHeightMeasureSpec = MeasureSpec.EXACTLY | getHeight();
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Lays children left to right starting at the first loaded page's slot. Example: loaded pages
     * starting at -1 with pageWidth 900 give lefts -900, 0 and 900; scroll -90 then centres page
     * 0.
     */
    private void positionItems()
    {
        try
        {
            if (getChildCount() == 0)
            {
                return;
            }

            int childLeft = pageSwitcher.getLoadedPages().get(0) * pageWidth;
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Each child is centred vertically in the pager.
                int childTop = (getHeight() - childHeight) / 2;
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                childLeft += childWidth;
            }
        }
        catch (Throwable t)
        {
            // Any exception during positioning is only printed, so onLayout continues and still
            // invalidates.
            t.printStackTrace();
        }
    }

    /**
     * Returns null when the cache is empty, so the adapter inflates a new view.
     */
    private View getCachedView()
    {
        return !mCachedItemViews.isEmpty() ? mCachedItemViews.removeFirst() : null;
    }

    /**
     * Maps an unwrapped page index to its child position through the switcher's loaded-pages list,
     * and returns -1 when the page is not loaded.
     */
    private int getChildIndexByPage(int pageIndex)
    {
        return pageSwitcher.getLoadedPages().indexOf(pageIndex);
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate)
    {
        // Returning true reports the request as handled, so ancestors do not scroll for it. This
        // happens while a snap is still animating, or when the child's position among the children
        // differs from mCurrentPage.
        int screen = indexOfChild(child);
        if (screen != mCurrentPage || !mScroller.isFinished()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
    {
        // While a snap is pending, focus goes to the page it is heading to rather than to the one
        // being left.
        int focusablePage;
        if (mNextPage != INVALID_SCREEN) {
            focusablePage = mNextPage;
        } else {
            focusablePage = mCurrentPage;
        }
        View v = getChildAt(getChildIndexByPage(focusablePage));
        if (v != null) {
            v.requestFocus(direction, previouslyFocusedRect);
        }
        return false;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction)
    {
        // snapToPage takes the unwrapped index, so the neighbour is taken from that and not from
        // the folded getCurrentPage.
        if (direction == View.FOCUS_LEFT) {
            if (getCurrentPage() > 0) {
                snapToPage(mCurrentPageWhileScrolling - 1);
                return true;
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (getCurrentPage() < getPageCount() - 1) {
                snapToPage(mCurrentPageWhileScrolling + 1);
                return true;
            }
        }
        // At the first or last page, and for vertical directions, the move falls back to the
        // default handling.
        return super.dispatchUnhandledMove(focused, direction);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction)
    {
        // Offers the current page's focusables, plus those of the neighbouring page in the
        // requested horizontal direction when one exists in linear terms.
        View currentView = getChildAt(getChildIndexByPage(mCurrentPage));
        // No page is attached while no adapter is set, the adapter is empty or before a layout.
        if (currentView == null) {
            return;
        }
        currentView.addFocusables(views, direction);
        if (direction == View.FOCUS_LEFT) {
            if (mCurrentPage > 0) {
                getChildAt(getChildIndexByPage(mCurrentPage - 1)).addFocusables(views, direction);
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (mCurrentPage < getPageCount() - 1) {
                getChildAt(getChildIndexByPage(mCurrentPage + 1)).addFocusables(views, direction);
            }
        }
    }

    /**
     * @return True if an adapter with at least one page is set
     */
    public boolean hasChildren()
    {
        // Both touch handlers consume every event while this is false, so nothing reaches the
        // pages.
        return adapter == null ? false : getPageCount() > 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (!hasChildren())
        {
            return true;
        }

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            startTouch(ev);
            // A touch that lands during an animation is taken straight into scrolling, so it can
            // stop and grab the moving pages.
            mTouchState = mScroller.isFinished() ? TOUCH_STATE_CLICK : TOUCH_STATE_SCROLLING;
            break;

        case MotionEvent.ACTION_MOVE:
            if (mTouchState == TOUCH_STATE_CLICK)
            {
                checkStartScroll(x, y);
            }
            break;

        default:
            clearChildrenCache();
            endTouch();
            break;
        }

        // Intercepts once a drag has started; from then on the events go to onTouchEvent instead
        // of to the page under the finger.
        return mTouchState == TOUCH_STATE_SCROLLING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Runs the superclass handling first; the pager still returns true from every path.
        super.onTouchEvent(ev);

        if (!hasChildren())
        {
            return true;
        }

        initVelocityTracker(ev);

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            if (!mScroller.isFinished())
            {
                mScroller.abortAnimation();
            }
            startTouch(ev);
            break;

        case MotionEvent.ACTION_MOVE:
            if (mTouchState == TOUCH_STATE_CLICK)
            {
                checkStartScroll(x, y);
            }
            else if (mTouchState == TOUCH_STATE_SCROLLING)
            {
                // A positive delta means the finger moved left, so the content scrolls right
                // towards higher pages.
                int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;

                if (isCyclical)
                {
                    scrollBy(deltaX, 0);
                }
                else
                {
                    // Measured from the touch-down point. A linear pager stops following the
                    // finger when it pulls right on the first page or left on the last one.
                    int offset = (int) (mInitialMotionX - x);
                    if (!(offset < 0 && mCurrentPage == 0
                            || offset > 0 && mCurrentPage == getPageCount() - 1))
                    {
                        scrollBy(deltaX, 0);
                    }
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            if (mTouchState == TOUCH_STATE_SCROLLING)
            {
                final VelocityTracker velocityTracker = mVelocityTracker;
                // Units of 1000 give pixels per second, capped at the system's maximum fling
                // velocity; the same constant also serves as the fling threshold.
                velocityTracker.computeCurrentVelocity(SNAP_VELOCITY, mMaximumVelocity);
                int velocityX = (int) velocityTracker.getXVelocity();

                // A fast rightward fling goes to the previous page and a fast leftward one to the
                // next. A linear pager only does this when such a page exists; otherwise, or when
                // the fling is slow, the nearest page wins.
                if (velocityX > SNAP_VELOCITY && (isCyclical || (!isCyclical && mCurrentPage > 0)))
                {
                    scrollDirection = ScrollDirection.LEFT;
                    snapToPage(mCurrentPage - 1);
                }
                else if (velocityX < -SNAP_VELOCITY
                        && (isCyclical || (!isCyclical && mCurrentPage < getPageCount() - 1)))
                {
                    scrollDirection = ScrollDirection.RIGHT;
                    snapToPage(mCurrentPage + 1);
                }
                else
                {
                    snapToDestination();
                }
                destroyVelocityTracker();
            }
            else if (mTouchState == TOUCH_STATE_CLICK)
            {
                // A touch that never left the click state becomes an item click on the current
                // page, with its folded adapter position and id.
                performItemClick(getChildAt(getChildIndexByPage(mCurrentPage)),
                        getRealPageIndex(mCurrentPage), adapter.getItemId(getRealPageIndex(mCurrentPage)));
            }
            endTouch();
            break;

        default:
            // A cancelled gesture or a second finger ends a drag where it is, so the pager settles
            // on the nearest page as after a release.
            if (mTouchState == TOUCH_STATE_SCROLLING)
            {
                snapToDestination();
            }
            endTouch();
            break;
        }

        return true;
    }

    /**
     * Each event of the gesture is fed to the tracker; it is recycled only after a scrolling
     * release.
     */
    private void initVelocityTracker(MotionEvent ev)
    {
        if (mVelocityTracker == null)
        {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void destroyVelocityTracker()
    {
        if (mVelocityTracker != null)
        {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Sets the reference points for slop and drag measurement and arms the long-press timer.
     */
    private void startTouch(MotionEvent ev)
    {
        mLastMotionX = mInitialMotionX = ev.getX();
        mLastMotionY = ev.getY();
        mAllowLongPress = true;
        startLongPressCheck();
    }

    /**
     * Cancels any pending long press, so a long press can only fire while the finger is still
     * down.
     */
    private void endTouch()
    {
        removeCallbacks(mLongPressRunnable);
        mTouchState = TOUCH_STATE_REST;
    }

    /**
     * Examines if the touch was a scroll, and, if so, takes the necessary
     * actions to use it. Disregard any click related actions and prevent them.
     *
     * @param x
     *            Actual X touch point
     * @param y
     *            Actual Y touch point
     */
    private void checkStartScroll(float x, float y)
    {
        // mLastMotionX only changes when scrolling, so in the click state these are distances from
        // the touch-down point.
        final int xDiff = (int) Math.abs(x - mLastMotionX);
        final int yDiff = (int) Math.abs(y - mLastMotionY);

        // Only horizontal movement starts a drag. Vertical movement past the slop just cancels the
        // page's own long press, and the state stays CLICK.
        final boolean xMoved = xDiff > mTouchSlop;
        final boolean yMoved = yDiff > mTouchSlop;
        if (xMoved || yMoved)
        {
            if (xMoved)
            {
                // Scroll if the user moved far enough along the X axis
                mTouchState = TOUCH_STATE_SCROLLING;
                enableChildrenCache();
                // Disable long pressing
                removeCallbacks(mLongPressRunnable);
            }
            // Either way, cancel any pending longpress
            if (mAllowLongPress)
            {
                mAllowLongPress = false;
                View currentScreen = getChildAt(getChildIndexByPage(mCurrentPage));
                if (currentScreen != null) {
                    currentScreen.cancelLongPress();
                }
            }
        }
    }

    /**
     * Enables drawing the children from their drawing cache.
     */
    void enableChildrenCache()
    {
        // Caches the children's drawing during drags and snaps. clearChildrenCache, called when a
        // snap completes or a touch ends, switches drawing from the cache back off.
        setChildrenDrawingCacheEnabled(true);
        setChildrenDrawnWithCacheEnabled(true);
    }

    /**
     * Stops drawing the children from their drawing cache.
     */
    void clearChildrenCache()
    {
        setChildrenDrawnWithCacheEnabled(false);
    }

    /**
     * Long press applies to the page at mCurrentPage, and only if the touch is still in the click
     * state when the timeout expires.
     */
    private void startLongPressCheck()
    {
        if (mLongPressRunnable == null)
        {
            mLongPressRunnable = new Runnable()
            {
                public void run()
                {
                    if (mTouchState == TOUCH_STATE_CLICK)
                    {
                        int index = getChildIndexByPage(mCurrentPage);
                        if (index != INVALID_SCREEN)
                        {
                            longClickChild(index);
                        }
                    }
                }
            };
        }
        // Reposting on each touch down restarts the timeout, since endTouch removed the earlier
        // posting.
        postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Long clicks are only reported when a listener is set. In that case the touch returns to
     * REST, so the following release does not also produce a click.
     */
    private void longClickChild(int child)
    {
        View v = getChildAt(child);
        long id = adapter.getItemId(getRealPageIndex(mCurrentPage));
        OnItemLongClickListener listener = getOnItemLongClickListener();
        if (listener != null)
        {
            mTouchState = TOUCH_STATE_REST;
            listener.onItemLongClick(this, v, getRealPageIndex(mCurrentPage), id);
        }
    }

    /**
     * Snap to the closest screen depending on the direction of the scroll
     * and/or the current scroll offset.
     * Used at the end of a TOUCH_STATE_SCROLLING touch operation.
     */
    private void snapToDestination()
    {
        // Moves one page only when the offset has passed an eighth of the view width from the
        // current page. Example: width 1080 gives 135, so at page 2 (1710) a scroll below 1575
        // goes to page 1.
        int destination = getScrollXForPage(mCurrentPage);
        int whichPage = mCurrentPage;
        if (getScrollX() < destination - (getWidth() / 8))
        {
            scrollDirection = ScrollDirection.LEFT;
            if (isCyclical)
            {
                whichPage--;
            }
            else
            {
                whichPage = Math.max(0, whichPage - 1);
            }
        }
        else if (getScrollX() > destination + (getWidth() / 8))
        {
            scrollDirection = ScrollDirection.RIGHT;
            if (isCyclical)
            {
                whichPage++;
            }
            else
            {
                whichPage = Math.min(getPageCount() - 1, whichPage + 1);
            }
        }
        // Even when the page does not change, this animates back to its exact offset.
        snapToPage(whichPage);
    }

    /**
     * Snap to a specific screen, announcing its new index.
     *
     * @param whichScreen
     *            The new screen index
     */
    void snapToPage(int whichScreen)
    {
        // mNextPage is committed by computeScroll only when the animation ends, so mCurrentPage
        // keeps its old value for the whole snap.
        enableChildrenCache();
        boolean changingPage = whichScreen != mCurrentPage;
        mNextPage = whichScreen;
        View focusedChild = getFocusedChild();
        // Focus is dropped from the page being left, so it does not stay on a view that scrolls
        // off screen.
        if (focusedChild != null && changingPage && focusedChild == getChildAt(getChildIndexByPage(mCurrentPage)))
        {
            focusedChild.clearFocus();
        }

        int newX = getScrollXForPage(whichScreen);
        int delta = newX - getScrollX();
        // The duration is two milliseconds per pixel. Example: a full 900 px page takes 1800 ms,
        // and a 100 px settle takes 200 ms.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final SavedState state = new SavedState(super.onSaveInstanceState());
        // Reads the selected page's list position into listIndex and listTop first, so the saved
        // values are current.
        saveCurrentViewScrollState();

        state.currentScreen = mCurrentPage;
        state.curScreenListIndex = listIndex;
        state.curScreenListTop = listTop;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // A state that never stored a page keeps the current one.
        if (savedState.currentScreen != INVALID_SCREEN)
        {
            mCurrentPage = savedState.currentScreen;
            mCurrentPageWhileScrolling = mCurrentPage;
        }

        listIndex = savedState.curScreenListIndex;
        listTop = savedState.curScreenListTop;
        // The list position is reapplied in onLayout, once the pages exist again.
        needScroll = true;
    }

    public void scrollLeft()
    {
        // Ignored while a snap is running, so repeated calls do not skip pages mid-animation, and
        // on the first page of a linear pager.
        if (mNextPage == INVALID_SCREEN && mScroller.isFinished() && (isCyclical || mCurrentPage > 0))
        {
            snapToPage(mCurrentPage - 1);
        }
    }

    public void scrollRight()
    {
        // Same guards as scrollLeft, mirrored for the last page.
        if (mNextPage == INVALID_SCREEN && mScroller.isFinished() && (isCyclical || mCurrentPage < getPageCount() - 1))
        {
            snapToPage(mCurrentPage + 1);
        }
    }

    /**
     * Matches only views whose direct parent is one of the pager's children, and returns that
     * child's position or -1.
     */
    public int getScreenForView(View v)
    {
        int result = -1;
        if (v != null)
        {
            ViewParent vp = v.getParent();
            int count = getChildCount();
            for (int i = 0; i < count; i++)
            {
                if (vp == getChildAt(i))
                {
                    return i;
                }
            }
        }
        return result;
    }

    public boolean allowLongPress()
    {
        return mAllowLongPress;
    }

    /**
     * Parcel fields are read in the same order writeToParcel writes them: page, list index, list
     * top.
     */
    public static class SavedState extends BaseSavedState
    {
        int currentScreen = INVALID_SCREEN;
        int curScreenListIndex = 0;
        int curScreenListTop = 0;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel in)
        {
            super(in);
            currentScreen = in.readInt();
            curScreenListIndex = in.readInt();
            curScreenListTop = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(currentScreen);
            out.writeInt(curScreenListIndex);
            out.writeInt(curScreenListTop);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }

    public void addOnScrollListener(OnScrollListener listener)
    {
        mListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener)
    {
        mListeners.remove(listener);
    }

    @Override
    public BaseAdapter getAdapter()
    {
        return adapter;
    }

    @Override
    public View getSelectedView()
    {
        // Returns null when the current page is not among the loaded children.
        int viewIndex = getChildIndexByPage(mCurrentPage);
        View result = getChildAt(viewIndex);
        return result;
    }

    @Override
    public void setAdapter(BaseAdapter adapter)
    {
        // Dropping every child and resetting the switcher makes the next layout rebuild all pages
        // from the new adapter.
        this.adapter = adapter;
        relayoutPages();
    }

    @Override
    public void setSelection(int position)
    {
        // Treats the position as a page index and moves there at once; the listener is then told
        // directly, without waiting for a draw.
        setCurrentPage(position);
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null)
        {
            // Positions outside the adapter range report nothing selected, although the pager has
            // still moved to them.
            if (position >= 0 && position < getPageCount())
            {
                listener.onItemSelected(this, getChildAt(getChildIndexByPage(position)),
                        getRealPageIndex(position), adapter.getItemId(getRealPageIndex(position)));
            }
            else
            {
                listener.onNothingSelected(this);
            }
        }
    }

    /**
     * Receives the centred scroll offset on every draw, and the page number whenever the offset
     * sits exactly on a page boundary.
     */
    public interface OnScrollListener
    {
        public void onScroll(int scrollX);

        public void onViewScrollFinished(int curentPage);
    }

    public void relayoutPages()
    {
        // Removed children are not put into the view cache, so the adapter starts without
        // convertViews for them.
        removeAllViewsInLayout();
        pageSwitcher.resetPages();
        requestLayout();
    }

    /**
     * Reads the position of a ListView with id android.R.id.list inside the selected page. The
     * stored values are left unchanged when there is no such page or list.
     */
    private void saveCurrentViewScrollState()
    {
        ListView list;
        View selectedView = getSelectedView();
        if (selectedView != null)
        {
            list = (ListView) selectedView.findViewById(android.R.id.list);
        }
        else
        {
            list = null;
        }
        if (list != null)
        {
            listIndex = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            // The first visible row's top offset; 0 when the list has no children.
            listTop = (v == null) ? 0 : v.getTop();
        }
    }

    public void restoreSelectedViewPosition()
    {
        // Makes the next layout scroll the selected page's list back to listIndex and listTop.
        this.needScroll = true;
        requestLayout();
    }
}
