/*
 * Backs the trade history list, fetching each trade from the terminal singleton by position. On
 * tablets it adds one summary row after the trades. Tablet rows are TradeRecordRowView wired to
 * onRowClick, and other devices use HistoryRecordView. createHeaderRow builds a header whose
 * column clicks sort the terminal's history and notify a weakly held SortListener. The trade count
 * is read at construction and in refresh, which must run on the thread ThreadChecker accepts. A
 * lock guards the count, shared by refresh, getCount and getItemViewType.
 */
package com.raldavo.serformance.ui.history;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.ThreadChecker;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.HistoryInfoRecord;
import com.raldavo.serformance.ui.trade.TradeRecordRowView;
import com.raldavo.serformance.ui.trade.widgets.TradeTableRowView;

import java.lang.ref.WeakReference;

public class TradeHistoryAdapter extends BaseAdapter implements TradeTableRowView.OnRowActionListener {

    //--- column sort codes ---

    public interface SortListener {
        /**
         * descending is the direction after the change, computed the same way as the value passed
         * to the terminal.
         */
        void onSortChanged(int sortMode, boolean descending);
    }

    /**
     * Maps a header column index to the sort code sent to the terminal, here column i to code i +
     * 1. The reverse search in setupHeader relies on the codes being unique.
     */
    private static final int[] sortColumns = {
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            9,
            10,
            11,
            12
    };

    //--- fields ---

    private final Context context;
    private final WeakReference<SortListener> listenerRef;

    /**
     * Guards tradeCount: refresh writes it, and getCount and getItemViewType read it.
     */
    private final Object lock = new Object();
    private int tradeCount;

    /**
     * Filled only by refresh, and only on tablets, which are also the only devices that show the
     * summary row reading it.
     */
    private HistoryInfoRecord info = new HistoryInfoRecord();
    private int lastTouchX = 0;

    //--- construction ---

    public TradeHistoryAdapter(Context context, SortListener listener) {

        TerminalTrade terminal = Terminal.getInstance();

        this.context = context;
        this.listenerRef = new WeakReference<>(listener);

        if (terminal != null)
            tradeCount = terminal.tradeHistoryTotal();
        else
            tradeCount = 0;
    }

    //--- view creation ---

    private View createSummaryView(View convertView, ViewGroup parent) {

        String balance;
        TextView profitView;
        Resources resources;
        HistoryInfoViewWide infoView;
        Context context = this.context;

        // Just in case.
        if (null == context) {

            return null;
        }

        // Get view if needed.
        if (null == convertView) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.record_history_deals_summary, parent, false);
        }

        // Get data.
        infoView = convertView.findViewById(R.id.info);

        infoView.setInfo(info);

        profitView = convertView.findViewById(R.id.profit);

        // Balance text, colored by the sign of the profit.
        balance = ValueFormatter.formatMoney(info.balance, info.digits);
        profitView.setText(balance);

        // Text color.
        resources = context.getResources();

        // Zero profit counts as up, the same as any positive value.
        if (info.profit < 0) {

            profitView.setTextColor(resources.getColor(R.color.color_direction_down));

        } else {

            profitView.setTextColor(resources.getColor(R.color.color_direction_up));
        }

        return convertView;
    }

    private TradeTableRowView setupHeader(final TradeTableRowView row) {

        final Resources headerResources = this.context.getResources();

        row.setAdapter(new TradeRecordRowView.TradeColumnAdapter() {
                @Override
                public String getColumnTitle(int column) {

                    // An out-of-range column or missing resources yield an empty title instead of
                    // throwing.
                    if ((headerResources != null) && (column >= 0) && (column < columnTitles.length))
                        return headerResources.getString(columnTitles[column]);
                    else
                        return "";
                }
            });

        final TradeHistoryAdapter adapter = this;
        row.setOnClickListener(new TradeTableRowView.OnRowActionListener() {
                @Override
                public boolean onRowClick(View v, int column) {
                    // After a recognized click the indicator direction is reread from the
                    // terminal, so it shows the direction the sort actually took.
                    if (adapter.onRowClick(v, column)) {
                        TerminalTrade terminal = Terminal.getInstance();
                        boolean descendingOrder = ((terminal != null) && terminal.tradeHistorySortDirection());
                        row.setSortIndicator(column, descendingOrder);
                        return true; // sort code recognized

                    } else {
                        return false; // sort code not recognized
                    }
                }

                @Override
                public boolean onRowTouch(View v, int column, int x, int y) {
                    return adapter.onRowTouch(v, column, x, y);
                }
            });

        TerminalTrade terminal = Terminal.getInstance();
        // -1 matches no sort code, so with no terminal no indicator is set.
        int sortColumn = (terminal == null) ? -1 : terminal.tradeHistorySortMode();
        boolean descendingOrder = terminal != null && terminal.tradeHistorySortDirection();

        // Marks only the first column whose code equals the current sort mode.
        for (int column = 0; column < sortColumns.length; ++column) {
            if (sortColumns[column] == sortColumn) {
                row.setSortIndicator(column, descendingOrder);
                break;
            }
        }

        return row;
    }

    //--- listeners ---

    @Override
    public boolean onRowClick(View v /* unused */, int column) {

        TerminalTrade terminal = Terminal.getInstance();

        if (terminal == null) {
            return false;
        }

        final int sortColumn = terminal.tradeHistorySortMode();
        boolean descendingOrder = terminal.tradeHistorySortDirection();

        if ((column >= 0) && (column < sortColumns.length)) {

            // E.g. if the history is sorted by code 3 descending, clicking column 2 (code 3) sorts
            // ascending, while clicking column 0 (code 1) keeps descending.
            int category = sortColumns[column];

            // Clicking the current sort column toggles the direction.
            terminal.tradeHistorySort(category, (sortColumn == category) ^ descendingOrder);

            // Held weakly so the adapter does not keep the listener alive. A cleared listener gets
            // no callback.
            WeakReference<SortListener> listenerRef = this.listenerRef;

            if (listenerRef != null) {
                SortListener listener = listenerRef.get();

                if (listener != null) {
                    listener.onSortChanged(category, descendingOrder ^ (sortColumn == category));
                }
            }

            return true; // sort code recognized

        } else {

            return false; // sort code not recognized
        }
    }

    @Override
    public boolean onRowTouch(View v, int column, int x, int y) {

        // Stores x for getLastTouchX. Returns true only for a non-null view that has no tag.
        lastTouchX = x;

        return (v != null) && (v.getTag() == null);
    }

    //--- public methods ---

    public TradeTableRowView createHeaderRow() {

        final TradeTableRowView row = new TradeTableRowView(this.context);
        setupHeader(row);

        return row;
    }

    public int getLastTouchX() {
        return lastTouchX;
    }

    //--- adapter methods ---

    @Override
    public int getCount() {

        synchronized (lock) {

            // Plus "summary" view.
            if (DisplayUtils.isTablet()) {

                // E.g. 20 trades give 21 rows on a tablet, the last being the summary.
                return tradeCount + 1;

            } else {

                return tradeCount;
            }
        }
    }

    @Override
    public Object getItem(int position) {

        TerminalTrade terminal = Terminal.getInstance();

        if (terminal == null) {
            return null;
        }

        // getView never calls this for the summary position, because that row is built by
        // createSummaryView.
        return terminal.tradeHistoryGet(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled trade rows and the summary row apart: 0 for trades and 1
        // for the summary.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // Need deals summary view?
        if (DisplayUtils.isTablet()) {

            synchronized (lock) {

                if (position == tradeCount) {

                    return 1;

                } else {

                    return 0;
                }
            }
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        switch (getItemViewType(position)) {
            case 0: {
                if (convertView == null) {
                    // The row class is chosen only when a view is created. A recycled view of type
                    // 0 is reused as it is.
                    if (DisplayUtils.isTablet()) {

                        TradeRecordRowView rowView = new TradeRecordRowView(this.context);
                        convertView = rowView;

                        // Tablet rows report cell clicks to this adapter and show their details
                        // expanded.
                        rowView.setOnClickListener(this);
                        rowView.expandDetails();

                    } else {

                        HistoryRecordView historyView = new HistoryRecordView(this.context);
                        convertView = historyView;
                    }

                }

                // HistoryRecordView reads its trade from this tag while drawing, so the tag is
                // reset on every bind, whether the view is recycled or new.
                convertView.setTag(getItem(position));

                break;
            }

            default: {
                convertView = createSummaryView(convertView, parent);

                break;
            }
        }

        return convertView;
    }

    /**
     * Returns the terminal's bases-visible flag. It returns false when there is no terminal or the
     * terminal reports a negative total, and in both cases the count becomes 0.
     */
    public boolean refresh() {

        ThreadChecker.check();

        Terminal terminal = Terminal.getInstance();

        // Get info.
        if ((null != terminal) && DisplayUtils.isTablet()) {

            // Summary data is fetched only on tablets, where the summary row exists. The call's
            // result is ignored.
            terminal.tradeHistoryInfo(info);
        }

        synchronized (lock) {

            // Update trades count.
            if (null == terminal) {

                tradeCount = 0;
                notifyDataSetChanged();

                return false;

            } else {

                boolean basesVisible = terminal.accountsIsBasesVisible();

                tradeCount = terminal.tradeHistoryTotal();

                if (tradeCount < 0) {

                    tradeCount = 0;
                    basesVisible = false;
                }

                // Notifies inside the lock, after the new count is in place.
                notifyDataSetChanged();

                return basesVisible;
            }
        }
    }
}
