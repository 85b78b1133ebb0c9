/*
 * Base for order-entry screens: it builds a TradeTransaction and the matching SelectedRecord from
 * the fragment arguments, keeps a tick chart and a quotes view in step with terminal events, and
 * hands the finished transaction to the order-send screen. onViewCreated runs the terminal timeout
 * check, finds the quotes view, loads the transaction and then binds the chart to it; if loading
 * fails it opens the accounts list. While resumed, the fragment is subscribed to publisher events.
 * Each event refreshes the selected record, feeds the chart and calls onTransactionChanged for
 * subclasses.
 */
package com.raldavo.serformance.ui.trade;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.types.TradeSymbol;
import com.raldavo.serformance.types.TradeTransaction;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.trade.widgets.TickChartView;

public class BaseOrderFragment extends BaseFragment implements TerminalEventListener {
    /**
     * Live quote record for the transaction's symbol. onEvent refreshes it in place, and it is
     * also stored into the chart.
     */
    protected SelectedRecord selectedRecord;
    protected TradeTransaction transaction;

    private View quotesView = null;
    private TickChartView tickChart = null;

    public BaseOrderFragment() {
        super(2);
    }

    public BaseOrderFragment(boolean kill) {
        super(2, kill);
    }

    /**
     * On non-tablet displays, landscape hides the chart and shows the spacing view, and portrait
     * does the reverse. Tablets leave both untouched.
     */
    private void updateOrientationLayout() {
        boolean isLandscape = false;

        // Reading resources throws IllegalStateException when the fragment is not attached. The
        // failure is logged and portrait is assumed.
        try {
            isLandscape = (getResources().getConfiguration().orientation) == Configuration.ORIENTATION_LANDSCAPE;
        } catch (IllegalStateException e) {
            Journal.add("Charts", "get screen orientation failed [" + e.getMessage() + "]");
        }

        View view = getView();
        View spacing = view == null ? null : view.findViewById(R.id.spacing);

        if (!DisplayUtils.isTablet()) {
            if (tickChart != null)
                tickChart.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
            if (spacing != null)
                spacing.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
        }
    }

    // =========== Helpers

    protected void invalidateChart() {
        if (tickChart != null) tickChart.invalidate();
    }

    /**
     * Fills transaction from one of three sources: a parcelled transaction under
     * "trade_transaction", an existing order by ticket under "order", or a symbol name under
     * "symbol". For the symbol case, the terminal's selected symbol and then the first selected
     * record serve as fallbacks. Returns true only when selectedRecord ends up non-null; the
     * parcel branch does not assign it, so there the result reflects its earlier value.
     */
    protected boolean loadTransaction(Bundle args) {
        if (args == null) return false;

        if (args.containsKey("trade_transaction")) {
            transaction = args.getParcelable("trade_transaction");

        } else {
            Terminal terminal = Terminal.getInstance();
            if (terminal == null) return false;

            transaction = new TradeTransaction();

            if (args.containsKey("order")) {
                TradeRecord record = terminal.tradeGet(args.getInt("order", -1));

                if (record != null) {
                    // The record keeps the stop loss in openPrice, the take profit in closePrice,
                    // the expiration in openTime and the open price in swap.
                    transaction.stopLoss = record.openPrice;
                    transaction.takeProfit = record.closePrice;
                    transaction.order = record.ticket;
                    transaction.side = record.type;
                    transaction.volume = record.magic;
                    transaction.expiration = record.openTime;
                    transaction.price = record.swap;
                    transaction.symbol = record.comment;
                    transaction.digits = record.direction;

                    MQString symbol = new MQString();
                    symbol.addString(record.comment);
                    selectedRecord = terminal.selectedGet(symbol);
                    // The MQString is released only after selectedGet has used it.
                    symbol.release();
                }

            } else {
                MQString symbol = new MQString();
                // With no "symbol" argument, transaction.symbol stays null here and the terminal's
                // selected symbol is looked up instead.
                if ((transaction.symbol = args.getString("symbol")) == null) {
                    symbol.addString(terminal.getSelectedSymbol());
                } else {
                    symbol.addString(transaction.symbol);
                }

                selectedRecord = terminal.selectedGet(symbol);
                symbol.release();

                if (selectedRecord != null) {
                    transaction.symbol = selectedRecord.symbol;
                    transaction.digits = selectedRecord.digits;
                }

                // The symbol is still null only when no symbol argument was given and the lookup
                // found no record, so the first selected record is used.
                if (transaction.symbol == null) {
                    selectedRecord = terminal.selectedGetAt(0);
                    if (selectedRecord != null) {
                        transaction.symbol = selectedRecord.symbol;
                        transaction.digits = selectedRecord.digits;
                    }
                }
            }

            // A volume of zero or less is replaced by the saved volume, or 100 if none was saved.
            if (transaction.volume <= 0)
                transaction.volume = Settings.getInt("Trade.Volume", 100);
        }

        // Deviation is always taken from settings, overriding any value carried in a parcelled
        // transaction.
        if(transaction != null)
            transaction.deviation = Settings.getInt("Trade.Deviation", 0);

        return (selectedRecord != null);
    }

    /**
     * Saves symbol, volume and deviation so the next loadTransaction starts from them. It then
     * passes the transaction under the same key that loadTransaction reads. Without a transaction
     * it goes back instead.
     */
    protected void sendOrder() {
        if (transaction == null) {
            handleBack();
            return;
        }

        Settings.putString("Trade.SymbolName", transaction.symbol);
        Settings.putInt("Trade.Volume", transaction.volume);
        Settings.putInt("Trade.Deviation", transaction.deviation);

        Bundle args = new Bundle();
        args.putParcelable("trade_transaction", transaction);

        openScreenWithArgs(MainScreen.ORDER_SEND, args);
    }

    /**
     * symbol must be non-null whenever a chart exists. The chart switches to the symbol's id and
     * is seeded with the current quote record.
     */
    protected void updateSymbol(TradeSymbol symbol) {
        if (tickChart == null) return;
        tickChart.setCurrentSymbol(symbol.id);
        tickChart.addRecord(selectedRecord);
    }

    /**
     * Hook called after a quote update changes the selected record; it is empty here.
     */
    protected void onTransactionChanged() {
    }

    protected void bindRecordTag(SelectedRecord record) {
        if (quotesView != null)
            quotesView.setTag(record);
    }

    @Override
    public void onEvent(int event, int param, Object object) {
        Terminal terminal = Terminal.getInstance();
        if (terminal == null || selectedRecord == null) return;

        // Only a successful update pushes a new point to the chart and notifies subclasses. The
        // quotes view is redrawn on every event regardless.
        if (terminal.selectedUpdate(selectedRecord.id, selectedRecord)) {
            if (tickChart != null)
                tickChart.addRecord(selectedRecord);

            onTransactionChanged();
        }

        if (quotesView != null) {
            quotesView.invalidate();
        }
    }

    // ========= Lifecycle

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientationLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the subscription in onResume, so events stop arriving while the fragment is
        // paused.
        Publisher.unsubscribe((short) 11, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Publisher.subscribe((short) 11, this);
    }

    @Override
    public void onViewCreated(View listView, Bundle b) {
        Terminal terminal = Terminal.getInstance();
        if (terminal == null) return;

        terminal.tradeCheckTimeout();

        // ======== Init quotes view

        quotesView = listView.findViewById(R.id.quotes);

        // ======== Update UI

        updateOrientationLayout();

        // ======== Load transaction

        if (!loadTransaction(getArguments())) {
            // A failed load opens the accounts list, but the chart setup below still runs with
            // whatever transaction was built.
            openScreen(MainScreen.ACCOUNTS_LIST);
        }

        // ======== Init chart

        tickChart = listView.findViewById(R.id.tick_chart);
        // The first call may have run before tickChart was assigned, so this second call is the
        // one that sets the chart's visibility.
        updateOrientationLayout();

        if (tickChart != null) {
            tickChart.setTradeParams(transaction);
        }
    }
}
