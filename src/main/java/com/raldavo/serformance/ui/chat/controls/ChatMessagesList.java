/*
 * Shows a chat adapter's items bottom-up, newest at the bottom, inside a FrameLayout that
 * measures, places, recycles and scrolls the item views itself. Items live in a Vector of holders
 * in reverse adapter order. onLayout walks that Vector from the bottom using scrollOffset, builds
 * views only for rows on screen through obtainItem and the ViewRecycler, and sends off-screen
 * views to scrap while keeping their heights. Touches go through a GestureDetector into
 * scrollByDelta, and Flinger and SmoothScroller post 10 ms steps on the main-thread Handler.
 * Adapter changes arrive through the DataSetObserver and rebuild every holder; a pending
 * scrollToPosition is re-applied after each rebuild.
 */
package com.raldavo.serformance.ui.chat.controls;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.Journal;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class ChatMessagesList extends FrameLayout {
    /**
     * Holders in reverse adapter order. A null slot has not been measured since the last rebuild,
     * and a holder with a null view keeps its last height so offsets above it can still be summed.
     */
    private final Vector<ItemHolder> items = new Vector<>();
    private ListAdapter adapter = null;
    /**
     * Pixels the content is pushed down from rest; 0 puts the bottom of reversed index 0 on the
     * bottom padding edge, and larger values reveal older items. scrollByDelta keeps it at 0 or
     * above.
     */
    private int scrollOffset = 0;
    /**
     * onChanged keeps the visible range when the count is unchanged; otherwise both callbacks do
     * the full reset.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            onAdapterChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            onDataInvalidated();
        }
    };
    /**
     * Flinger and SmoothScroller post their 10 ms steps on this main-thread handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener gestureListener = new GestureListener();
    private final Flinger flinger = new Flinger();
    /**
     * Starts with one scrap stack until setAdapter resizes it to the adapter's view type count.
     */
    private final ViewRecycler recycler = new ViewRecycler(1);
    /**
     * Reversed indices of the bottom-most and top-most items placed by the last onLayout;
     * lastVisible -1 with firstVisible 0 means none, so getChildCount reports only the loader.
     */
    private int firstVisible = 0;
    private int lastVisible = -1;
    private View loaderView;
    /**
     * Held weakly, so the caller must keep its own reference or callbacks stop once the listener
     * is collected.
     */
    private WeakReference<OnScrollListener> scrollListener = new WeakReference<>(null);
    // 0 - idle, 1 - touch scroll, 2 - fling
    private int scrollState = 0;
    private SmoothScroller smoothScroller = new SmoothScroller();
    /**
     * Set by a pending scrollToPosition and cleared by drags, flings, resetScroll and
     * invalidation; while set, rebuilds and height changes re-anchor the same items.
     */
    private boolean autoScrolling = false;
    /**
     * Items from the pending position up to the oldest; relayoutItems turns it back into a
     * reversed index after the count changes.
     */
    private int pendingCount = 0;
    private boolean loaderVisible = true;
    private WeakReference<OnItemLongClickListener> longClickListener = new WeakReference<>(null);

    public ChatMessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatMessagesList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void setScrollState(int newState) {
        if (scrollState == newState) return;
        scrollState = newState;
        OnScrollListener listener = scrollListener.get();
        if (listener != null)
            listener.onScrollStateChanged(this, scrollState);
    }

    // items are stored in reverse order: index 0 is the adapter's last item
    private ItemHolder obtainItem(int index, boolean full) {
        // Reuses an attached view, and with full set a known non-zero height is enough, so callers
        // that only sum heights skip inflating. Otherwise a view is taken from scrap through
        // adapter.getView, measured at the exact width with unbounded height, and attached. With
        // 50 items, index 0 is adapter position 49.
        ItemHolder holder = items.get(index);
        if (holder != null && holder.view != null) return holder;
        if (holder != null && holder.height > 0 && full) return holder;
        if (holder == null) holder = new ItemHolder();
        int adapterIndex = items.size() - index - 1;
        holder.viewType = adapter.getItemViewType(adapterIndex);
        holder.view = recycler.getScrap(holder.viewType);
        holder.view = adapter.getView(adapterIndex, holder.view, this);
        holder.view.measure(
            MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.UNSPECIFIED);
        holder.height = holder.view.getMeasuredHeight();
        // Scrap views were detached, so a reused view must be added again before layout; attached
        // views are not added twice.
        if (holder.view.getParent() != this)
            super.addView(holder.view);
        items.set(index, holder);
        return holder;
    }

    private void recycleItem(int index) {
        // The bottom-most and top-most holders keep their views, because scrollByDelta reads both
        // views' positions to stop at the ends.
        if (index == 0 || index + 1 == items.size()) return;
        ItemHolder holder = items.get(index);
        if (holder == null || holder.view == null) return;
        recycler.addScrap(holder.view, holder.viewType);
        if (holder.view.getParent() == this)
            removeView(holder.view);
        holder.view = null;
    }

    /**
     * Every slot becomes null and is remeasured on the next layout; width changes and adapter
     * updates rely on this.
     */
    private void relayoutItems(int size) {
        final int itemsCount = items.size();
        for (int i = 0; i < itemsCount; i++) {
            ItemHolder holder = items.get(i);
            if (holder == null) continue;
            if (holder.view != null) {
                removeView(holder.view);
                recycler.addScrap(holder.view, holder.viewType);
            }
            items.set(i, null);
        }
        items.setSize(size);
        // Re-applies the anchor counted from the oldest item: pending index 10 of 50 gives
        // pendingCount 40, and after five new messages the size is 55, so index 15 is used, the
        // same adapter item 39.
        if (autoScrolling)
            scrollToPosition(items.size() - pendingCount, true, true);
        if (loaderView != null)
            loaderView.setVisibility(loaderVisible && size == 0 ? VISIBLE : GONE);
        requestLayout();
        invalidate();
    }

    private void onAdapterChanged() {
        // Needs an adapter; setLoaderVisible and onSizeChanged call this directly.
        int count = adapter.getCount();
        if (count != items.size()) {
            onDataInvalidated();
            return;
        }
        relayoutItems(count);
    }

    private void onDataInvalidated() {
        int count = adapter.getCount();
        firstVisible = 0;
        lastVisible = -1;
        autoScrolling = false;
        relayoutItems(count);
    }

    /**
     * Positive dy scrolls toward newer items, as GestureDetector distances do; dx is ignored.
     * Returns true only when neither end clamp fired, which is how SmoothScroller stops early.
     */
    private boolean scrollByDelta(float dx, float dy) {
        boolean scrolled = false;
        if (dy == 0) return false;
        boolean inRange;
        scrollOffset -= dy;
        // Example: scrollOffset 100 and dy 150 give -50, clamped to 0 and reported out of range.
        if (scrollOffset < 0) {
            scrollOffset = 0;
            inRange = false;
        } else inRange = true;
        if (items.size() > 0) {
            ItemHolder firstItem = items.get(0);
            ItemHolder lastItem = items.get(items.size() - 1);
            View firstView = firstItem == null ? null : firstItem.view;
            View lastView = lastItem == null ? null : lastItem.view;
            if (firstView != null && lastView != null &&
                lastView.getY() - dy > 0)
            {
                // If the newest item reaches past the bottom the content overflows, so the oldest
                // item's top is pinned at 0; otherwise everything fits and the list rests at the
                // bottom. Example: oldest top at -20 with dy -50 would leave a 30 px gap, so 30 is
                // taken back.
                if (firstView.getY() + firstView.getHeight() > getMeasuredHeight()) {
                    float delta = lastView.getY() - dy;
                    delta = -delta;
                    scrollOffset += delta;
                } else scrollOffset = 0;
            } else scrolled = inRange;
        } else scrolled = inRange;
        requestLayout();
        invalidate();
        return scrolled;
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The loader is a real child so it can be measured and laid out.
        loaderView = inflater.inflate(R.layout.record_chat_loader, this, false);
        addView(loaderView);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        gestureDetector.setIsLongpressEnabled(true);
    }

    @Override
    public View getChildAt(int i) {
        // Child 0 is the top-most visible item (reversed index lastVisible) and higher i goes
        // down; an index outside the items, as when the list is empty, yields the loader. This can
        // inflate a view through obtainItem.
        int index = lastVisible - i;
        if (index < 0 || index >= items.size())
            return loaderView;
        ItemHolder holder = obtainItem(index, false);
        if (holder == null)
            throw new RuntimeException("unable to build chat list");
        return holder.view;
    }

    @Override
    public int getChildCount() {
        // Empty list: lastVisible -1 and firstVisible 0 give -1 - 0 + 1 + 1 = 1 child, the loader.
        int offset = loaderVisible && items.size() == 0 ? 1 : 0;
        int count = lastVisible - firstVisible + 1 + offset;
        return count < 0 ? 0 : count;
    }

    public int getCount() { return items.size(); }

    /**
     * Adapter position of the bottom-most visible item: 50 items and firstVisible 3 give 46.
     */
    public int getLastVisiblePosition() { return getCount() - firstVisible - 1; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (items.size() == 0) return false;
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                smoothScroller.reset();
                // A touch during a fling is taken by the list so it only stops the fling;
                // otherwise the down is just fed to the detector so a later move can be
                // recognised.
                if (!flinger.isFlingFinished()) return true;
                onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepts once the detector reports a scroll, which takes the gesture away from
                // the child.
                return onTouchEvent(event);
            case MotionEvent.ACTION_UP:
                onTouchEvent(event);
                break;
            default:
                return false;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (loaderView != null) {
            int loaderWidth = loaderView.getMeasuredWidth();
            int loaderHeight = loaderView.getMeasuredHeight();
            int left = (r - l - loaderWidth) / 2;
            int top = (b - t - loaderHeight) / 2;
            loaderView.layout(left, top, left + loaderWidth, top + loaderHeight);
        }
        final int itemsCount = items.size();
        // above is the bottom anchor's y after scrolling; each offset is an item's bottom relative
        // to it, zero or negative going up. Height 1000, no padding, scrollOffset 0: item 0 (100
        // high) spans 900 to 1000, item 1 (200 high) gets offset -100 and spans 700 to 900.
        int above = getMeasuredHeight() - getPaddingBottom();
        above += scrollOffset;
        int bottom = 0;
        int i = 0;
        for (; i < itemsCount; i++) {
            ItemHolder item = obtainItem(i, true);
            // First pass skips items whose top is below the bottom padding edge, recycling their
            // views; a zero-height item ends it.
            if (bottom + above > getMeasuredHeight() - getPaddingBottom() + item.height &&
                item.height != 0)
            {
                item.offset = bottom;
                bottom -= item.height;
                recycleItem(i);
            } else break;
        }
        firstVisible = i;
        // Second pass builds and remeasures at the final width until an item's bottom y, bottom +
        // above + height, goes negative; that item keeps its view and the third pass starts after
        // it.
        for (; i < itemsCount; i++) {
            ItemHolder item = obtainItem(i, false);
            item.offset = bottom;
            item.measure(
                MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                MeasureSpec.UNSPECIFIED);
            bottom -= item.height;
            if (bottom + above + item.height < 0) {
                i++;
                break;
            } else lastVisible = i;
        }
        // Third pass gives offsets to measured items further up and recycles them, stopping at the
        // first unmeasured slot.
        for (; i < itemsCount; i++) {
            ItemHolder item = items.get(i);
            if (item == null) break;
            item.offset = bottom;
            bottom -= item.height;
            recycleItem(i);
        }
        // Recycled holders only have an offset, so only views still owned and not GONE are placed.
        for (i = 0; i < itemsCount; i++) {
            ItemHolder item = items.get(i);
            if (item == null) continue;
            if (item.view != null && item.view.getVisibility() != View.GONE) {
                item.view.layout(
                    0, above + item.offset - item.height,
                    r - l, above + item.offset);
            }
        }
        OnScrollListener listener = scrollListener.get();
        if (listener != null)
            listener.onScroll(this, firstVisible, lastVisible - firstVisible + 1, getCount());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Item views are measured in obtainItem and onLayout, so only the loader is measured here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (loaderView != null)
            loaderView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new width changes wrapped heights, so holders are rebuilt; the first sizing, from
        // width 0, is skipped.
        if (oldw != 0 && oldw != w) {
            onAdapterChanged();
        }
        if (autoScrolling) {
            // While anchored, content moves with the height change so above, and every item's
            // screen position, stays put: shrinking by 300 gives delta -300, scrollOffset grows by
            // 300 and a running animation's target moves too.
            final int delta = h - oldh;
            smoothScroller.adjustTarget(-delta);
            scrollByDelta(0, delta);
            requestLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.size() == 0) return false;
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Idle is reported here only when no fling started; a fling reports idle when it ends.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) &&
            flinger.isFlingFinished())
            setScrollState(0);
        return handled;
    }

    /**
     * Pushes the content down by the newest count items' total height, revealing older ones; a
     * count past the list uses every item.
     */
    public void scrollUpByItems(int count) {
        final int itemsCount = items.size();
        int offset = 0;
        for (int i = 0; i < itemsCount; i++) {
            if (i >= count) break;
            ItemHolder item = obtainItem(i, true);
            if (item == null) continue;
            offset += item.height;
        }
        scrollByDelta(0, -offset);
    }

    @Override
    public void removeView(View child) {
        if (child == null) return;
        // A focused child may own the soft keyboard, so it is hidden before the view leaves the
        // window.
        if (child.hasFocus()) {
            InputMethodManager manager = (InputMethodManager) child.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null)
                manager.hideSoftInputFromWindow(child.getWindowToken(), 0);
        }
        child.clearFocus();
        try { super.removeView(child); }
        catch (IllegalArgumentException exception) {
            Journal.debug("Accessibility ui error " + exception.getMessage());
        }
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter == adapter || adapter == null) return;
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(adapterObserver);
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(adapterObserver);
        // The reset sends the old adapter's views to scrap first; a different type count then
        // drops them, an equal one lets them reach the new adapter as convert views.
        onDataInvalidated();
        recycler.setViewTypeCount(this.adapter.getViewTypeCount());
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = new WeakReference<>(listener);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = new WeakReference<>(listener);
    }

    /**
     * Pending mode, so the list stays anchored here through data changes until the user scrolls.
     */
    public void setSelection(final int skipCount) {
        scrollToPosition(skipCount, true, true);
    }

    public void resetScroll() {
        autoScrolling = false;
        scrollToPosition(0, false, false);
    }

    /**
     * Sums the heights below position. Pending mode sets scrollOffset so the item below position
     * ends at about the top edge, clamped to 0 when the items do not fill the view; otherwise
     * SmoothScroller brings the item at position to the bottom edge, at once or animated by now.
     * The fling is stopped first so it cannot fight the new offset.
     */
    public void scrollToPosition(int position, boolean now, boolean pendingScroll) {
        final int itemsCount = items.size();
        int offset = 0;
        for (int i = 0; i < itemsCount; i++) {
            if (i >= position) break;
            ItemHolder item = obtainItem(i, true);
            if (item == null) continue;
            offset += item.height;
        }
        flinger.stopFling();
        if (pendingScroll) {
            offset = offset - getHeight();
            autoScrolling = true;
            pendingCount = itemsCount - position;
            scrollOffset = offset >= 0 ? offset : 0;
        }
        else smoothScroller.startSmoothScroll(offset, now);
        requestLayout();
    }

    public void setLoaderVisible(boolean visible) {
        loaderVisible = visible;
        onAdapterChanged();
    }

    public void jumpToPosition(int skipCount) {
        scrollToPosition(skipCount, false, false);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(ChatMessagesList list, View view, int pos, long id);
    }

    public interface OnScrollListener {
        void onScrollStateChanged(ChatMessagesList listView, int scrollState);

        void onScroll(ChatMessagesList listView, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /**
     * flingState holds only the direction, since getCurrVelocity is a magnitude.
     */
    private class Flinger implements Runnable {
        private int flingState = 0;
        private Scroller scroller = null;

        public void stopFling() {
            if (scroller != null)
                scroller.forceFinished(true);
            flingState = 0;
        }

        public boolean isFlingFinished() {
            return scroller == null || scroller.isFinished();
        }

        public void startFling(Context context, float velocityY) {
            // A negative velocity, finger moving up, gives positive dy, toward newer items.
            if (velocityY < 0) flingState = 1;
            else if (velocityY > 0) flingState = -1;
            else flingState = 0;
            if (scroller == null && context != null)
                scroller = new Scroller(context);
            // Bounds are unlimited; scrollByDelta enforces the ends.
            if (scroller != null)
                scroller.fling(
                    0, 0, 0, (int) velocityY,
                    Integer.MIN_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public void run() {
            // Needs the Scroller that startFling creates.
            if (scroller.computeScrollOffset()) {
                // Distance in one 10 ms tick: 2000 px/s gives 20 px.
                float dy = flingState * scroller.getCurrVelocity() * 10.0f / 1000.0f;
                scrollByDelta(0, dy);
                if (dy != 0) setScrollState(2);
            }
            // stopFling forces the Scroller finished, so the next tick reports idle and stops
            // posting.
            if (!scroller.isFinished())
                handler.postDelayed(this, 10);
            else setScrollState(0);
        }
    }

    /**
     * offset is the item's bottom relative to the list's bottom anchor; height outlives recycling.
     */
    static class ItemHolder {
        public View view = null;
        int viewType = 0;
        int height = 0;
        int offset = 0;

        public void measure(int widthMeasureSpec, int heightMeasureSpec) {
            view.measure(widthMeasureSpec, heightMeasureSpec);
            height = view.getMeasuredHeight();
        }
    }

    /**
     * One LIFO scrap stack per view type; types must lie from 0 to the count minus one.
     */
    static class ViewRecycler {
        private Vector<View>[] scrapViews = null;

        ViewRecycler(int viewTypesCount) { setViewTypeCount(viewTypesCount); }

        void addScrap(View view, int viewType) { scrapViews[viewType].add(view); }

        View getScrap(int viewType) {
            Vector<View> scrap = scrapViews[viewType];
            if (scrap.size() == 0) return null;
            return scrap.remove(scrap.size() - 1);
        }

        void setViewTypeCount(int viewTypeCount) {
            // Stacks are replaced only on a count change, dropping their scrap.
            if (scrapViews != null && scrapViews.length == viewTypeCount) return;
            scrapViews = new Vector[viewTypeCount];
            for (int i = 0; i < viewTypeCount; i++)
                scrapViews[i] = new Vector<>();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes the detector deliver later scroll and fling callbacks for this
            // gesture.
            flinger.stopFling();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            autoScrolling = false;
            // The first step runs at once; the Flinger posts the rest.
            flinger.startFling(getContext(), velocityY);
            flinger.run();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (e == null) return;
            float x = e.getX(), y = e.getY();
            OnItemLongClickListener listener = longClickListener.get();
            if (listener == null) return;
            // Child i is reversed index lastVisible - i: 50 items, lastVisible 12, i 2 give index
            // 10 and adapter position 39.
            for (int i = 0, count = getChildCount(); i < count; i++) {
                View child = getChildAt(i);
                if (child == null) continue;
                float left = child.getX(), top = child.getY();
                float right = child.getRight();
                float bottom = child.getBottom();
                if (left > x || x >= right || top > y || y >= bottom) continue;
                int rawPos = lastVisible - i;
                int pos = getCount() - rawPos - 1;
                long id = adapter.getItemId(pos);
                child.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                listener.onItemLongClick(ChatMessagesList.this, child, pos, id);
                break;
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Any drag cancels anchoring.
            autoScrolling = false;
            scrollByDelta(distanceX, distanceY);
            if (distanceY != 0) setScrollState(1);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    /**
     * Moves scrollOffset toward a target by a fiftieth of the distance every 10 ms, then snaps
     * exactly; reset makes the next posted tick return, which is how a new touch cancels it.
     */
    private class SmoothScroller implements Runnable {
        private int scrollState = 0;
        private int targetOffset = 0;
        private int scrollStep = 0;

        void reset() { scrollState = 0; }

        void startSmoothScroll(int offset, boolean now) {
            int delta = offset - scrollOffset;
            targetOffset = offset;
            // Example: scrollOffset 0, target 1000 give step -20, each tick adding 20. Under 50 px
            // the step is 0, which scrollByDelta rejects, so run snaps at once. The step never
            // exceeds delta in size, so now alone decides between animating and jumping.
            scrollStep = (scrollOffset - targetOffset) / 50;
            if (!now && (Math.abs(scrollStep) <= Math.abs(delta))) {
                scrollState = 1;
                handler.removeCallbacks(this);
                handler.postDelayed(this, 10);
                return;
            }
            reset();
            // Negated because scrollByDelta subtracts its dy.
            scrollByDelta(0, -delta);
        }

        void adjustTarget(int dy) {
            if (scrollState == 1)
                startSmoothScroll(targetOffset + dy, false);
        }

        @Override
        public void run() {
            if (scrollState == 0) return;
            // Done once the target is reached or passed in the step's direction, or when a step
            // hits a clamp.
            boolean done = (scrollOffset >= targetOffset && scrollStep < 0) ||
                (scrollOffset <= targetOffset && scrollStep > 0);
            if (!done && scrollByDelta(0, scrollStep))
                handler.postDelayed(this, 10);
            else {
                reset();
                scrollByDelta(0, scrollOffset - targetOffset);
            }
        }
    }
}
