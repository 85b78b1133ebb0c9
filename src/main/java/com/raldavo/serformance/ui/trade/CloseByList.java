/*
 * Vertical list of trade records, built from a ListAdapter, in which one order can be picked by
 * ticket. Each adapter item gets a CloseByItemView child that wraps a CloseByRecordView. The
 * TradeRecord is stored as that inner view's tag, which is how clicks and selection map rows to
 * tickets. Any adapter change triggers refreshItems, which reuses or trims children;
 * updateSelection then paints the checked row and its dividers. Selection is held as a ticket
 * number, with 0 meaning none, and is reported through OnOrderSelectedListener.
 */
package com.raldavo.serformance.ui.trade;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.types.TradeRecord;

public class CloseByList extends LinearLayout implements View.OnClickListener {
    /**
     * Holds ListView choice-mode constants. Selection is drawn only in CHOICE_MODE_SINGLE.
     */
    private int choiceMode = 0;
    private View topDivider = null;

    private ListAdapter adapter;
    /**
     * Ticket of the chosen order. It becomes 0 after a refresh that no longer contains it, if a
     * listener is set.
     */
    private int selectedOrder;
    private OnOrderSelectedListener orderListener = null;

    /**
     * Any change or invalidation of the adapter rebuilds the rows.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshItems();
        }

        @Override
        public void onInvalidated() {
            refreshItems();
        }
    };

    public CloseByList(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshItems();
    }

    public CloseByList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshItems();
    }

    /**
     * Resets every divider, then marks two dividers for the selected row: its own and the one
     * above it. The one above is the previous row's divider, or topDivider when the selected row
     * is first. For example, with the selection at index 2, rows 1 and 2 get the selected divider
     * color.
     */
    private void updateSelection() {
        if (topDivider != null)
            topDivider.setBackgroundResource(R.color.color_list_divider);

        for (int i = 0; i < this.getChildCount(); i++) {
            CloseByItemView item = (CloseByItemView) this.getChildAt(i);
            TradeRecord trade = (TradeRecord) item.getTag();

            if (selectedOrder == trade.ticket && choiceMode == ListView.CHOICE_MODE_SINGLE) {
                item.setDividerSelected(true);
                item.setRecordChecked(true);

                if (i > 0) {
                    ((CloseByItemView)this.getChildAt(i - 1)).setDividerSelected(true);
                }

                if (i == 0 && topDivider != null) {
                    topDivider.setBackgroundResource(R.color.color_list_divider_selected);
                }

            } else {
                item.setDividerSelected(false);
                item.setRecordChecked(false);
            }
        }
    }

    /**
     * Without an adapter, all rows are removed. Otherwise surplus children are dropped from the
     * front, existing children are rebound by index and missing ones are appended. With 5 children
     * and 3 items, the first two are removed and the remaining three are rebound.
     */
    private void refreshItems() {
        if (adapter == null) {
            removeAllViewsInLayout();
            return;
        }

        while (getChildCount() > adapter.getCount())
            removeViewAt(0);

        boolean orderFound = false;

        for (int i = 0; i < adapter.getCount(); i++) {
            TradeRecord item = (TradeRecord) adapter.getItem(i);
            CloseByItemView cbView;

            // Children only grow one at a time at the end, so reaching the child count means this
            // index needs a new view.
            if (i == getChildCount()) {
                cbView = new CloseByItemView(getContext());
                cbView.setClickable(true);
                cbView.setOnClickListener(this);
                addView(cbView);

            } else {
                cbView = (CloseByItemView) getChildAt(i);
            }

            cbView.setTag(item);
            cbView.setRecordChoiceMode(choiceMode);

            if (item.ticket == selectedOrder) {
                cbView.setRecordChecked(true);
                orderFound = true;

            } else {
                cbView.setRecordChecked(false);
            }
        }

        // If the chosen ticket is gone, the selection resets to 0 and the listener is told. With
        // no listener, the old ticket is kept.
        if (!orderFound && orderListener != null) {
            selectedOrder = 0;
            orderListener.onOrderSelected(0);
        }

        updateSelection();
    }

    // =========== Accessors

    public int getSelectedOrder() {
        return selectedOrder;
    }

    // =========== Events

    @Override
    public void onClick(View view) {
        // The row view's getTag returns the TradeRecord stored on its inner record view.
        TradeRecord item = (TradeRecord) view.getTag();
        if (item == null) return;
        selectedOrder = item.ticket;
        updateSelection();
        if (orderListener != null) orderListener.onOrderSelected(selectedOrder);
    }

    // =========== Mutators

    public void setAdapter(ListAdapter src) {
        if (adapter != null) adapter.unregisterDataSetObserver(dataObserver);
        adapter = src;
        adapter.registerDataSetObserver(dataObserver);
        refreshItems();
    }

    public void setChoiceMode(int mode) {
        choiceMode = mode;

        for (int i = 0; i < getChildCount(); i++) {
            CloseByItemView view = (CloseByItemView) getChildAt(i);
            view.setRecordChoiceMode(mode);
        }

        updateSelection();
    }

    public void setOnOrderSelectedListener(OnOrderSelectedListener listener) {
        orderListener = listener;
    }

    /**
     * Unlike refreshItems, this does not check that the ticket exists among the rows. It notifies
     * the listener just as a click does.
     */
    public void setSelectedOrder(int order) {
        selectedOrder = order;
        updateSelection();
        if (orderListener != null) orderListener.onOrderSelected(selectedOrder);
    }

    public void setTopDivider(View view) {
        topDivider = view;
    }

    // ============ Inner types

    private class CloseByItemView extends FrameLayout {
        public CloseByItemView(Context context) {
            super(context);

            FrameLayout.inflate(context, R.layout.control_close_by_line, this);
        }

        protected void setDividerSelected(boolean selected) {
            View divider = findViewById(R.id.divider);

            if (divider != null) {
                if (selected) {
                    divider.setBackgroundResource(R.color.color_list_divider_selected);
                } else {
                    divider.setBackgroundResource(R.color.color_list_divider);
                }
            }
        }

        protected void setRecordChecked(boolean checked) {
            CloseByRecordView view = findViewById(R.id.close_by_record);

            if (view != null) {
                view.setChecked(checked);
            }
        }

        protected void setRecordChoiceMode(int choiceMode) {
            CloseByRecordView view = findViewById(R.id.close_by_record);
            if (view != null) {
                view.setCheckable(choiceMode == ListView.CHOICE_MODE_SINGLE);
            }
        }

        /**
         * The tag lives on the inner record view so that CloseByRecordView can read its
         * TradeRecord when drawing.
         */
        @Override
        public Object getTag() {
            View view = findViewById(R.id.close_by_record);
            return (view == null) ? null : view.getTag();
        }

        @Override
        public void setTag(Object tag) {
            View view = findViewById(R.id.close_by_record);
            if (view != null) view.setTag(tag);
        }
    }

    public interface OnOrderSelectedListener {
        void onOrderSelected(int order);
    }
}
