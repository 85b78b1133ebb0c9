/*
 * Runs an order ticket screen where the user picks a symbol and an order type, sets volume, stop
 * loss, take profit, price, deviation and expiration in spinners, and submits the shared
 * `transaction` through the terminal. Every edit ends in onTransactionChanged. It copies
 * `transaction` into a scratch draft and asks the terminal to check that draft, then enables or
 * disables each button from the answer. The `action` argument picks the place, close or modify
 * variant, and onOrderTypeSelected shows or hides rows from the current command code. Trade events
 * arrive through tradeListener, which is subscribed in onResume and removed in onPause. After a
 * result, a Timer task posts refreshRunnable to the UI thread five seconds later to restore the
 * request controls.
 */
package com.raldavo.serformance.ui.trade;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.MetaTraderSpinner;
import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.anader.ui.WrappedPopup;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.terminal.TerminalSelected;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.types.TradeSymbol;
import com.raldavo.serformance.types.TradeTransaction;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.serformance.ui.trade.widgets.AmountEdit;
import com.raldavo.serformance.ui.trade.widgets.AmountSpinner;
import com.raldavo.serformance.ui.trade.widgets.PriceSpinner;
import com.raldavo.serformance.ui.widgets.ExpirationPicker;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.MathUtil;

/**
 * Implements the listener interfaces so the fragment itself can be registered on the buttons,
 * spinners, expiration adapter and picker in onCreateView and onViewCreated; every callback is
 * then sorted by view or adapter id.
 */
public class OrderFragment extends BaseOrderFragment
    implements
        AdapterView.OnItemSelectedListener,
        TerminalEventListener,
        AmountEdit.OnAmountChangeListener,
        PriceSpinner.InitialPriceListener,
        View.OnClickListener,
        ExpirationPicker.ExpirationPickerListener {

    /* 0 - place, 1 - close, 4 - modify */
    private int action = 0;

    /**
     * Fires on the Timer thread, so it never touches views directly and only posts refreshRunnable
     * to the UI thread.
     */
    private final class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // Cleared before posting so prepareSell and onPause no longer try to cancel a task
            // that has already fired.
            refreshTask = null;
            Activity activity = getActivity();
            // A detached fragment has no activity, and the refresh is then dropped.
            if (activity != null)
                activity.runOnUiThread(refreshRunnable);
        }
    }

    /**
     * Created in onCreate and cancelled in onDestroy; Timer.schedule throws IllegalStateException
     * after cancel, so results must arrive between those two calls.
     */
    private Timer timer;
    /**
     * Non-null only while a post-result refresh is scheduled and has not yet run.
     */
    private RefreshTask refreshTask;

    /**
     * Quotes returned with the last trade result. sendRequest zeroes them, and prepareSell uses
     * them as order prices. Only when both are nonzero do onResume and onOrderTypeSelected replay
     * refreshRunnable.
     */
    private double bidPrice, askPrice;
    /**
     * Allocated lazily and reused, so the per-side checks in onTransactionChanged can overwrite
     * side and price without altering `transaction`.
     */
    private TradeTransaction draftTransaction;

    private ExpirationPicker expirationPicker = null;
    /**
     * Last expiration picked; 0 means none has been chosen yet, which makes choosing the timed
     * option open the picker.
     */
    private long expirationTime = 0;

    private TradeSymbolAdapter symbolAdapter;
    private OrderTypeAdapter orderTypeAdapter;
    private RecordParamAdapter expirationAdapter;
    private MetaTraderSpinner orderTypeSpinner = null;
    private AmountSpinner volumeSpinner = null;
    private PriceSpinner stopLossSpinner = null;
    private PriceSpinner takeProfitSpinner = null;
    private PriceSpinner deviationSpinner = null;
    private PriceSpinner priceSpinner = null;
    private MetaTraderSpinner expirationSpinner = null;
    private Button buyButton = null;
    private Button sellButton = null;
    private Button closeButton = null;
    private View placeButton = null;
    private View requestButton = null;
    private View modifyButton = null;

    /**
     * True from a successful tradeTransaction call until a result refresh, an error or a layout
     * change; while true the symbol menu item is disabled.
     */
    private boolean requestPending = false;

    /**
     * Restores the screen after a result. It rebinds the live record, re-enables the controls,
     * shows the text for code 135 and clears the pending flag. It then rebuilds the menu and
     * brings the request bar back.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // With false, updateQuotes rebinds selectedRecord, hides the quotes panel and, for
            // commands 65 and 69, zeroes bidPrice and askPrice. That stops the nonzero guards in
            // onResume and onOrderTypeSelected from replaying this until a new result arrives.
            updateQuotes(0, 0, false);

            View view = getView();
            // The bound views are only touched when a view exists, because onViewCreated assigns
            // them.
            if (view != null) {
                requestButton.setEnabled(true);
                volumeSpinner.setEnabled(true);
                orderTypeSpinner.setEnabled(true);
                showRequestError(135);
            }

            requestPending = false;
            Activity activity = getActivity();
            if (activity != null)
                activity.invalidateOptionsMenu();

            // Only has an effect for commands 65 and 69; the request bar replaces the nav bar
            // again.
            setRequestVisible(true);
        }
    };

    /**
     * Event 0 carries the trade result and 142 and 143 only update the status text. Any other
     * event code is treated as an error code, and showRequestError turns it into text through
     * TradeTransaction.getErrorText.
     */
    private TerminalEventListener tradeListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int param, Object data) {
            switch (event) {
                case 0: {
                    // An event 0 whose data is not a TradeTransaction is ignored.
                    if (data instanceof TradeTransaction)
                        onTradeResult((TradeTransaction) data);

                    break;
                }

                case 142: {
                    showRequestQueued();
                    break;
                }

                case 143: {
                    showRequestProcessing();
                    break;
                }

                default: {
                    showRequestError(event);
                    break;
                }
            }
        }
    };

    /**
     * Falls back to the quotes screen when the base class does not consume back; onCreateView also
     * calls this when it has no symbols or arguments.
     */
    @Override
    protected boolean handleBack() {
        return super.handleBack() || openScreen(MainScreen.QUOTES);
    }

    private void showRequestWaiting() {
        View view = getView();
        if (view == null)
            return;

        TextView textView = view.findViewById(R.id.request_state);
        if (textView != null)
            textView.setText(R.string.request_in_way);
    }

    /**
     * Shows the bid and ask returned with the result and hides the progress spinner and status
     * row. It unlocks volume and order type, swaps the request bar for the nav bar for commands 65
     * and 69, and schedules the refresh.
     */
    private void onTradeResult(TradeTransaction update) {
        View view = getView();
        if (view == null)
            return;

        // updateQuotes returns at once unless the command is 65 or 69, so other commands keep the
        // normal record display.
        updateQuotes(update.bid, update.ask, true);
        View spinner = view.findViewById(R.id.spinner_progress);
        if (spinner != null)
            spinner.setVisibility(View.GONE);

        setViewVisible(R.id.request_status_row, false);
        volumeSpinner.setEnabled(true);
        orderTypeSpinner.setEnabled(true);

        setRequestVisible(false);
        setRequestVisible(false);

        // Keeping the reference lets prepareSell and onPause cancel the refresh before its
        // five-second delay ends.
        refreshTask = new RefreshTask();
        timer.schedule(refreshTask, 5000L);
    }

    private void showRequestProcessing() {
        View view = getView();
        if (view == null)
            return;

        TextView textView = view.findViewById(R.id.request_state);
        if (textView != null)
            textView.setText(R.string.request_in_process);
    }

    /**
     * Submits the current transaction and switches the screen into a waiting state. It does so
     * only when the terminal accepts the call, and only when both terminal and view exist.
     */
    private void sendRequest() {
        View view = getView();
        TerminalTrade publisher = Terminal.getInstance();
        if (publisher == null || view == null)
            return;

        // Zeroing the cached quotes stops onResume and onOrderTypeSelected from replaying an old
        // result while this request is outstanding.
        bidPrice = askPrice = 0;
        int requestCommand = transaction.command;
        // The command is sent as 0 only for this call and then put back whether or not the
        // terminal accepted it. For example, 65 goes out as 0 and returns to 65, so the layout
        // checks that test for 65 or 69 still hold.
        transaction.command = 0;
        if (publisher.tradeTransaction(transaction)) {
            requestPending = true;

            // While waiting, volume, order type and the request button are locked, and the status
            // row, progress spinner and waiting text replace the request row and hint.
            setViewVisible(R.id.request_status_row, true);
            setViewVisible(R.id.request_row, false);
            volumeSpinner.setEnabled(false);
            orderTypeSpinner.setEnabled(false);
            requestButton.setEnabled(false);

            View container = view.findViewById(R.id.request_status);
            if (container != null)
                container.setVisibility(View.VISIBLE);

            View spinner = view.findViewById(R.id.spinner_progress);
            if (spinner != null)
                spinner.setVisibility(View.VISIBLE);

            View hint = view.findViewById(R.id.hint);
            if (hint != null)
                hint.setVisibility(View.GONE);

            showRequestWaiting();

            // Rebuilding the menu lets addMenuItems read requestPending and disable symbol
            // changes.
            Activity activity = getActivity();
            if (activity != null)
                activity.invalidateOptionsMenu();
        }

        transaction.command = requestCommand;
    }

    /**
     * Routes by the current command: 64 goes to prepareBuy, 66 to prepareBuyLimit and 65 to
     * prepareSell, each with true. Any other command makes the button do nothing.
     */
    private void onBuyClick() {
        if (transaction == null)
            return;

        switch (transaction.command) {
            case 64:
                prepareBuy(true);
                break;
            case 66:
                prepareBuyLimit(true);
                break;
            case 65:
                prepareSell(true);
                break;
        }
    }

    /**
     * Rewrites the command to its paired code (64 to 68, 66 to 70, 65 to 69) before preparing. For
     * 65 the flag passed on is whether the side is 0.
     */
    private void onCloseClick() {
        if (transaction == null)
            return;

        switch (transaction.command) {
            case 64: {
                transaction.command = 68;
                prepareBuy(false);
                break;
            }

            case 66: {
                transaction.command = 70;
                prepareBuyLimit(false);
                break;
            }

            case 65: {
                transaction.command = 69;
                prepareSell(transaction.side == 0);
                break;
            }
        }
    }

    /**
     * Forces command 71 regardless of the order type list and passes the transaction to sendOrder.
     */
    private void onModifyClick() {
        if (transaction == null)
            return;

        transaction.command = 71;
        sendOrder();
    }

    /**
     * Forces command 67 and passes the transaction to sendOrder.
     */
    private void onPlaceClick() {
        if (transaction == null)
            return;

        transaction.command = 67;
        sendOrder();
    }

    /**
     * Fills side and price from the live record, then sends. Example: on a buy press, side becomes
     * 0 and price the ask; on a sell press, side 1 and the bid.
     */
    private void prepareBuy(boolean isBuy) {
        if (transaction == null || selectedRecord == null)
            return;

        // For command 68, stop loss and take profit are cleared and the price is the quote
        // opposite the side: side 0 uses the bid, any other side the ask.
        if (transaction.command == 68) {
            transaction.stopLoss = 0;
            transaction.takeProfit = 0;
            transaction.price = transaction.side == 0 ? selectedRecord.getBid() : selectedRecord.getAsk();
        } else {
            if (isBuy) {
                transaction.side = 0;
                transaction.price = selectedRecord.getAsk();
            } else {
                transaction.side = 1;
                transaction.price = selectedRecord.getBid();
            }
        }

        sendOrder();
    }

    /**
     * Sends with price 0. In the close action it forces command 70 with side 0; otherwise it only
     * sets side 0 or 1 from the press.
     */
    private void prepareBuyLimit(boolean isBuy) {
        if (transaction == null)
            return;

        transaction.price = 0;

        if (action == 1) {
            transaction.command = 70;
            transaction.side = 0;
        } else {
            if (isBuy)
                transaction.side = 0;
            else
                transaction.side = 1;
        }

        sendOrder();
    }

    /**
     * Callers check `transaction` for null before reaching here. Prices come from bidPrice and
     * askPrice cached from the last result, not from selectedRecord.
     */
    private void prepareSell(boolean isBuy) {
        // Cancelling the pending refresh keeps refreshRunnable from zeroing the cached quotes and
        // resetting the controls while this order is being sent.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }

        // Close action: stop loss and take profit are cleared and command 69 is used with side 0.
        // The price is the cached bid when the flag is true, else the cached ask.
        if (action == 1) {
            transaction.stopLoss = 0;
            transaction.takeProfit = 0;
            transaction.command = 69;
            transaction.side = 0;
            transaction.price = isBuy ? bidPrice : askPrice;
        } else {
            // Otherwise command 65 is used: a true flag gives side 0 at the cached ask, a false
            // flag side 1 at the cached bid.
            transaction.command = 65;
            if (isBuy) {
                transaction.side = 0;
                transaction.price = askPrice;
            } else {
                transaction.side = 1;
                transaction.price = bidPrice;
            }
        }

        sendOrder();
    }

    /**
     * Mirrors onBuyClick with false, so each handler gets the sell variant of the same command.
     */
    private void onSellClick() {
        if (transaction == null)
            return;

        switch (transaction.command) {
            case 64:
                prepareBuy(false);
                break;
            case 66:
                prepareBuyLimit(false);
                break;
            case 65:
                prepareSell(false);
                break;
        }
    }

    /**
     * Applies an order type choice to the transaction and reshapes the screen. Volume changes and
     * applySymbol also call it with the current spinner position to re-run the layout.
     */
    private void onOrderTypeSelected(int position) {
        if (position < 0 || position >= orderTypeAdapter.getCount())
            return;

        OrderTypeAdapter.OrderTypeItem item = (OrderTypeAdapter.OrderTypeItem) orderTypeAdapter.getItem(position);
        if (item == null)
            return;

        // Skips all work when the item's type and variant already match the transaction.
        if (transaction.command == item.orderType && transaction.side == item.variant) {
            return;
        }

        // The modify action keeps command 71 whatever item is picked. The close and modify actions
        // also keep the existing side, so only placing takes the item's variant.
        if (action == 4)
            transaction.command = 71;
        else
            transaction.command = item.orderType;

        if (action != 1 && action != 4)
            transaction.side = item.variant;

        int command = transaction.command;
        boolean isPlace = (command == 67);
        boolean isDeviationNeeded = command == 64 || command == 68;
        boolean isLimitBuy = command == 66 || command == 70;
        boolean isRequest = command == 65 || command == 69;
        boolean isModify = command == 71;

        // Side values 2 through 5 are the only ones for which the price and expiration rows are
        // shown during modify.
        boolean isSl = transaction.side == 2
                || transaction.side == 3
                || transaction.side == 4
                || transaction.side == 5;

        // Price and expiration rows appear for a command 67 ticket or for modifying a side in
        // 2..5. The place bar appears only for 67, and the nav bar is hidden for 67 and 71.
        setViewVisible(R.id.price_row, (isPlace && !isLimitBuy) || (isSl && isModify));
        setViewVisible(R.id.expiration_row, (isPlace && !isLimitBuy) || (isSl && isModify));
        setViewVisible(R.id.place_bar, isPlace && !isLimitBuy);
        setViewVisible(R.id.deviation_row, isDeviationNeeded);
        setViewVisible(R.id.nav_bar, !isPlace && !isModify);
        setViewVisible(R.id.market_hint, isLimitBuy);
        setViewVisible(R.id.request_bar, isRequest);
        setViewVisible(R.id.request_row, isRequest);
        setViewVisible(R.id.quotes, !isRequest);
        setViewVisible(R.id.modify_bar, isModify);
        setViewVisible(R.id.modify_row, isModify);

        // For commands 65 and 69 the request bar replaces the nav bar. A result's quotes still
        // cached are replayed, which clears them, and the request button is unlocked. Other
        // commands rebind the live record and drop the pending flag.
        if (isRequest) {
            setViewVisible(R.id.request_row, true);
            setRequestVisible(true);

            if (refreshRunnable != null && bidPrice != 0 && askPrice != 0)
                refreshRunnable.run();

            requestButton.setEnabled(true);
        } else {
            bindRecordTag(selectedRecord);
            requestPending = false;
        }

        // The status row is hidden on every layout change; a new request shows it again.
        setViewVisible(R.id.request_status_row, false);

        // Modify shows the freeze-level hint when the tradable symbol has a nonzero freezeLevel.
        // It hides the row when the level is 0 or the symbol lookup fails.
        if (isModify) {
            View hostView = getView();
            TextView hintView = hostView == null ? null : (TextView) hostView.findViewById(R.id.modify_hint);
            if (hintView != null && selectedRecord != null) {
                TerminalSelected publisher = Terminal.getInstance();
                TradeSymbol symbol = publisher == null ? null : publisher.selectedGetTradable(selectedRecord.id);
                if (symbol != null) {
                    if (symbol.freezeLevel != 0)
                        hintView.setText(getString(R.string.sltp_mode_hint, symbol.freezeLevel));
                    else
                        setViewVisible(R.id.modify_row, false);
                } else
                    setViewVisible(R.id.modify_row, false);
            }
        }

        // After the layout, the buttons are rechecked, the menu is rebuilt for requestPending and
        // the button labels follow the new command.
        onTransactionChanged();

        Activity activity = getActivity();
        if (activity != null)
            activity.invalidateOptionsMenu();

        updateButtonLabels();
    }

    /**
     * Acts only for commands 65 and 69. It stores the given quotes and either shows them in the
     * quotes panel or restores the live record with the panel hidden.
     */
    private void updateQuotes(double bid, double ask, boolean updateQuotes) {
        boolean isDraft = transaction.command == 65 || transaction.command == 69;
        if (!isDraft)
            return;

        View view = getView();
        if (view == null)
            return;

        bidPrice = bid;
        askPrice = ask;

        if (updateQuotes) {
            // The displayed record is built from the given bid and ask plus the live record's
            // digits and precision; one empty MQString fills both name arguments.
            MQString empty = new MQString();
            bindRecordTag(new SelectedRecord(0, empty, empty,
                    selectedRecord.digits, selectedRecord.precision, bidPrice, askPrice,
                    0.0, 0.0, 0, (byte)1, 0L, 0.0));
        } else
            bindRecordTag(selectedRecord);

        setViewVisible(R.id.quotes, updateQuotes);
    }

    /**
     * Receives the spinner's integer value. Volume and deviation keep it raw, while stop loss,
     * take profit and price are scaled to a decimal first.
     */
    @Override
    public void onAmountChanged(View view, int value) {
        // Without a selected record there are no digits to scale by, so the change is only
        // journaled.
        if (selectedRecord == null) {
            Journal.add("Orders", "selected symbol not found");
            return;
        }

        // Divides by 10 to the record's digits and rounds to that many places. Example: digits 5,
        // value 123456 gives 1.23456.
        double dValue = MathUtil.round((double)value / (int)Math.pow(10, selectedRecord.digits), selectedRecord.digits);

        switch (view.getId()) {
            // A volume change can alter which order types apply, so the adapter is updated and the
            // layout is re-run. The close button's amount also depends on volume.
            case R.id.volume: {
                transaction.volume = value;
                orderTypeAdapter.updateRequestInstant(value);
                onOrderTypeSelected(orderTypeSpinner.getSelectedItemPosition());
                updateCloseButton();
                break;
            }

            case R.id.sl: {
                transaction.stopLoss = dValue;
                break;
            }

            case R.id.tp: {
                transaction.takeProfit = dValue;
                break;
            }

            case R.id.price: {
                transaction.price = dValue;
                break;
            }

            case R.id.deviation: {
                transaction.deviation = value;
                break;
            }
        }

        // Every amount change redraws the chart and rechecks the buttons.
        invalidateChart();
        onTransactionChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            case R.id.order_type: {
                onOrderTypeSelected(position);
                break;
            }

            case R.id.expiration: {
                // Item 1 means a timed expiration and uses expirationTime; any other item sets
                // expiration 0. When item 1 is chosen before any time exists, the picker opens and
                // its answer arrives in onExpirationChanged.
                int selected = (Integer)expirationAdapter.getItem(position);
                expirationAdapter.setShowChangeButton(selected == 1);
                expirationAdapter.setExpirationTime(expirationTime);

                if (selected == 1)
                    transaction.expiration = expirationTime;
                else
                    transaction.expiration = 0;

                if (selected == 1 && expirationTime == 0 && expirationPicker != null)
                    expirationPicker.show();

                onTransactionChanged();
                break;
            }
        }
    }

    /**
     * Each spinner starts from the live record's bid, or 0 without a record, whatever view asks.
     */
    @Override
    public double getInitialPrice(View view) {
        return selectedRecord != null ? selectedRecord.getBid() : 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.order_symbol) {
            showSymbolPopup();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Buy, modify, place and sell call commitEdit on the stop-loss and take-profit spinners before
     * building the order; close and request skip that step.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_buy: {
                flushSpinners();
                onBuyClick();
                break;
            }

            case R.id.button_close: {
                onCloseClick();
                break;
            }

            case R.id.button_modify: {
                flushSpinners();
                onModifyClick();
                break;
            }

            case R.id.button_place: {
                flushSpinners();
                onPlaceClick();
                break;
            }

            case R.id.button_request: {
                sendRequest();
                break;
            }

            case R.id.button_sell: {
                flushSpinners();
                onSellClick();
                break;
            }

            case R.id.expiration_time_change: {
                showExpirationPicker();
                break;
            }
        }
    }

    /**
     * Stores the picked time in both the transaction and the adapter. Because a clear is ignored
     * once a time exists, resetting the spinner to item 0 only happens while expirationTime is
     * still 0.
     */
    @Override
    public void onExpirationChanged(long expiration) {
        /* Once an expiration has been set, ignore attempts to clear it */
        if (expirationTime > 0 && expiration == 0)
            return;

        transaction.expiration = expiration;
        expirationTime = expiration;
        expirationAdapter.setExpirationTime(expiration);
        if (expiration == 0)
            expirationSpinner.setSelection(0);

        onTransactionChanged();
    }

    /**
     * Out-of-range positions, including the -1 of an empty adapter, are ignored.
     */
    private void selectSymbolAt(int position) {
        if (symbolAdapter == null || position < 0 || position >= symbolAdapter.getCount())
            return;

        applySymbol((TradeSymbol) symbolAdapter.getItem(position));
    }

    /**
     * Linear search by symbol name. A null record or a name not found in the adapter falls back to
     * the first symbol.
     */
    private void selectSymbolForRecord(SelectedRecord record) {
        if (record == null) {
            selectSymbolAt(0);
            return;
        }

        for (int index = 0; index < symbolAdapter.getCount(); ++index) {
            TradeSymbol symbol = (TradeSymbol) symbolAdapter.getItem(index);
            if (symbol != null && symbol.name.equals(record.symbol)) {
                selectSymbolAt(index);
                return;
            }
        }

        selectSymbolAt(0);
    }

    /**
     * Switches the ticket to a symbol. It loads that symbol's live record, sets the spinner
     * limits, steps and digits, clears prices when the symbol differs, and re-runs the layout,
     * title and checks.
     */
    private void applySymbol(TradeSymbol symbol) {
        TerminalSelected publisher = Terminal.getInstance();
        if (publisher == null || symbol == null)
            return;

        MQString name = new MQString();
        name.addString(symbol.name);
        // The MQString is released after the lookup. A failed lookup returns with selectedRecord
        // and all spinners unchanged.
        SelectedRecord freshRecord = publisher.selectedGet(name);
        if (freshRecord != null) {
            selectedRecord = freshRecord;
        }

        name.release();

        if (freshRecord == null)
            return;

        // The minimum volume is the larger of tradeMode and digits; example: tradeMode 10 and
        // digits 100 give 100.
        int minValue = symbol.tradeMode;
        if (minValue < symbol.digits)
            minValue = symbol.digits;

        switch (action) {
            case 0: {
                volumeSpinner.setMaxValue(symbol.calcMode);
                volumeSpinner.setMinValue(minValue);
                break;
            }

            // Close action: a position can be closed only up to its own volume, and the minimum is
            // lowered to that volume if it is smaller. Example: volume 50 and minimum 100 give
            // bounds 50..50.
            case 1: {
                volumeSpinner.setMaxValue(transaction.volume);
                if (minValue > transaction.volume)
                    volumeSpinner.setMinValue(transaction.volume);
                else
                    volumeSpinner.setMinValue(minValue);

                break;
            }

            case 4: {
                volumeSpinner.setMaxValue(symbol.calcMode);
                volumeSpinner.setMinValue(minValue);
                break;
            }
        }

        // symbol.digits is the volume step, and the volume is cut down to a multiple of it.
        // Example: step 100 and volume 250 give 200.
        volumeSpinner.setStep(symbol.digits);
        transaction.volume = transaction.volume - transaction.volume % symbol.digits;
        volumeSpinner.setValue(transaction.volume);
        volumeSpinner.setDigits(2);

        stopLossSpinner.setDigits(symbol.marginMode);

        int tickSize = symbol.orderMode;

        stopLossSpinner.setDeferCorrectEnabled(true);
        takeProfitSpinner.setDeferCorrectEnabled(true);

        stopLossSpinner.setTickSize(tickSize);
        takeProfitSpinner.setTickSize(tickSize);
        priceSpinner.setTickSize(tickSize);

        takeProfitSpinner.setDigits(symbol.marginMode);
        priceSpinner.setDigits(symbol.marginMode);

        transaction.digits = selectedRecord.digits;

        // Stop loss, take profit and price are cleared only when the symbol actually changes;
        // reselecting the same symbol keeps them.
        if (transaction.symbol == null || !transaction.symbol.equals(selectedRecord.symbol)) {
            transaction.symbol = selectedRecord.symbol;
            transaction.stopLoss = 0;
            transaction.takeProfit = 0;
            transaction.price = 0;

            stopLossSpinner.setValue(0);
            takeProfitSpinner.setValue(0);
            priceSpinner.setValue(0);
        }

        orderTypeAdapter.setSymbol(symbol, transaction.volume);

        bindRecordTag(selectedRecord);
        updateSymbol(symbol);
        onOrderTypeSelected(orderTypeSpinner.getSelectedItemPosition());
        updateTitle();
        onTransactionChanged();
    }

    /**
     * Place uses the symbol as title and its description as subtitle. Close and modify use a
     * localized word plus "#" and the order number, with a subtitle like type, volume, symbol "at"
     * price. Without resources the word is left out.
     */
    private void updateTitle() {
        if (transaction == null || selectedRecord == null)
            return;

        Activity activity = getActivity();
        Resources resources = activity == null ? null : activity.getResources();
        StringBuilder title = new StringBuilder();

        if (action == 0)
            setTitle(selectedRecord.symbol);
        else if (action == 4) {
            if (resources != null)
                title.append(resources.getString(R.string.order_modify));

            title.append(" #");
            title.append(transaction.order);
            setTitle(title.toString());
        } else if (action == 1) {
            if (resources != null)
                title.append(resources.getString(R.string.order_close));

            title.append(" #");
            title.append(transaction.order);
            setTitle(title.toString());
        }

        if (action == 1 || action == 4) {
            // The builder is reused for the subtitle, so it is emptied after the title text has
            // been passed to setTitle.
            title.setLength(0);
            title.append(TradeRecord.typeNameOf(transaction.side));
            title.append(" ");
            ValueFormatter.appendVolume(title, transaction.volume, true);
            title.append(' ');
            title.append(transaction.symbol);
            title.append(" at ");
            ValueFormatter.appendPrice(title, transaction.price, transaction.digits, 0);
            setSubtitle(title.toString());
        } else {
            setSubtitle(selectedRecord.description);
        }
    }

    /**
     * Writes the close button text from the open trade found by transaction.order. It is skipped
     * when the button, terminal, resources or trade are missing.
     */
    private void updateCloseButton() {
        Activity activity = getActivity();
        Resources resources = activity == null ? null : activity.getResources();
        TerminalTrade publisher = Terminal.getInstance();

        if (closeButton == null || publisher == null || resources == null)
            return;

        TradeRecord record = publisher.tradeGet(transaction.order);
        if (record == null)
            return;

        try {
            double closePrice = 0;
            // Scales currentPrice by the spinner volume over record.magic when they differ.
            // Example: currentPrice 40, magic 100 and spinner 50 give 20.
            if (record.magic != volumeSpinner.getValue()) {
                closePrice = record.currentPrice * volumeSpinner.getValue() / record.magic;
            } else {
                closePrice = record.currentPrice;
            }

            int start;
            SpannableStringBuilder sb = new SpannableStringBuilder();
            String format;
            int color;
            // The sign of currentPrice, not the scaled amount, picks the profit or loss wording
            // and colour.
            if (record.currentPrice > 0) {
                format = resources.getString(R.string.close_with_profit);
                color = getResources().getColor(R.color.trade_blue);
            } else {
                format = resources.getString(R.string.close_with_loss);
                color = getResources().getColor(R.color.trade_red);
            }

            // The three characters of "%1f" are replaced by the formatted amount. Because the
            // prefix is copied unchanged, the colour span starts at the placeholder's own index. A
            // format without the placeholder falls back to the plain close text.
            if ((start = format.indexOf("%1f")) >= 0) {
                String amount = ValueFormatter.formatProfit(closePrice);
                sb.append(format.substring(0, start));
                sb.append(amount);
                sb.append(format.substring(start + 3));
                sb.setSpan(new ForegroundColorSpan(color), start, start + amount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                closeButton.setText(sb);
            } else {
                closeButton.setText(R.string.close);
            }
        } catch (NullPointerException ex) {
            closeButton.setText(R.string.close);
        }
    }

    /**
     * Uses GONE so hidden rows free their space. Before the view exists the call does nothing.
     */
    private void setViewVisible(int id, boolean visible) {
        View view = getView();
        if (view == null)
            return;

        View child = view.findViewById(id);
        if (child != null)
            child.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only commands 65 and 69 have a request bar, and it and the nav bar are kept mutually
     * exclusive.
     */
    private void setRequestVisible(boolean visible) {
        if (transaction.command != 65 && transaction.command != 69) {
            return;
        }
        setViewVisible(R.id.request_bar, visible);
        setViewVisible(R.id.nav_bar, !visible);
    }

    private void flushSpinners() {
        stopLossSpinner.commitEdit();
        takeProfitSpinner.commitEdit();
    }

    /**
     * For commands 66 and 70 both labels get a second line with the by-market text in lightFont at
     * 12 dp, the word itself in mediumFont. Other commands show a single word.
     */
    private void updateButtonLabels() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Resources resources = activity.getResources();
        Typeface mediumFont = TypefaceCache.getTypeface(3, activity);
        Typeface lightFont = TypefaceCache.getTypeface(2, activity);

        boolean isMarket = transaction.command == 66
                || transaction.command == 70;

        int subHeight = (int)DisplayUtils.dpToPxResources(12, resources);

        SpannableStringBuilder text = new SpannableStringBuilder("SELL");

        if (isMarket) {
            text.append('\n');
            // Taking the length after the newline makes the medium span cover the word and newline
            // and the light span everything appended after.
            int first = text.length();
            if (first > 0)
                text.setSpan(new MetaTraderBaseActivity.TypefaceSpan(mediumFont), 0, first, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            text.append(resources.getString(R.string.by_market));
            if (text.length() > first)
                text.setSpan(new MetaTraderBaseActivity.TypefaceSpan(lightFont, subHeight), first, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        sellButton.setText(text);

        text = new SpannableStringBuilder("BUY");
        if (isMarket) {
            text.append('\n');
            int first = text.length();
            first = text.length();
            if (first > 0)
                text.setSpan(new MetaTraderBaseActivity.TypefaceSpan(mediumFont), 0, first, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            text.append(resources.getString(R.string.by_market));
            if (text.length() > first)
                text.setSpan(new MetaTraderBaseActivity.TypefaceSpan(lightFont, subHeight), first, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        buyButton.setText(text);
        // The close button text also follows the command; updateCloseButton may overwrite it later
        // with an amount.
        closeButton.setText(isMarket ? R.string.close_buy_by_market : R.string.close);
    }

    /**
     * Shows the error text for the code, centred, and stops the progress spinner. It unlocks
     * volume, order type and the request button and clears requestPending. For commands 65 and 69
     * it keeps the status row shown and the nav bar hidden.
     */
    private void showRequestError(int code) {
        View view = getView();
        if (view == null)
            return;

        boolean isMarket = transaction.command == 69 || transaction.command == 65;
        volumeSpinner.setEnabled(true);
        orderTypeSpinner.setEnabled(true);

        TextView textView = view.findViewById(R.id.request_state);
        if (textView != null) {
            textView.setText(TradeTransaction.getErrorText(code));
            textView.setGravity(Gravity.CENTER);
            textView.setVisibility(View.VISIBLE); /* Make it visible in any case */
            setViewVisible(R.id.request_row, false);
            setViewVisible(R.id.request_status_row, isMarket);
        }

        View spinner = view.findViewById(R.id.spinner_progress);
        if (spinner != null)
            spinner.setVisibility(View.GONE);

        requestPending = false;
        requestButton.setEnabled(true);

        if (isMarket)
            setViewVisible(R.id.nav_bar, false);

        Activity activity = getActivity();
        if (activity != null)
            activity.invalidateOptionsMenu();
    }

    /**
     * Same waiting text as showRequestWaiting, but it also reveals the status row, which another
     * layout change may have hidden.
     */
    private void showRequestQueued() {
        View view = getView();
        if (view == null)
            return;

        TextView textView = view.findViewById(R.id.request_state);
        if (textView != null)
            textView.setText(R.string.request_in_way);

        setViewVisible(R.id.request_status_row, true);
    }

    /**
     * Copies every field of `transaction` into the draft so each check can change side and price
     * freely. Any new field in TradeTransaction must be copied here too, or the checks will see
     * stale values.
     */
    @Override
    protected void onTransactionChanged() {
        TerminalTrade publisher = Terminal.getInstance();

        if (draftTransaction == null)
            draftTransaction = new TradeTransaction();

        draftTransaction.order = transaction.order;
        draftTransaction.magic = transaction.magic;
        draftTransaction.symbol = transaction.symbol;
        draftTransaction.digits = transaction.digits;
        draftTransaction.volume = transaction.volume;
        draftTransaction.command = transaction.command;
        draftTransaction.side = transaction.side;
        draftTransaction.stopLoss = transaction.stopLoss;
        draftTransaction.takeProfit = transaction.takeProfit;
        draftTransaction.price = transaction.price;
        draftTransaction.deviation = transaction.deviation;
        draftTransaction.expiration = transaction.expiration;
        draftTransaction.bid = transaction.bid;
        draftTransaction.ask = transaction.ask;

        // Commands 67, 65 and 69 gate placeButton on one check of the draft as it stands.
        if (draftTransaction.command == 67) {
            placeButton.setEnabled(publisher != null
                    && publisher.tradeCheckTransaction(draftTransaction));
        }

        // Command 64 is checked twice: side 1 at the bid for the sell button, then side 0 at the
        // ask for the buy button.
        if (draftTransaction.command == 64) {
            draftTransaction.side = 1;
            draftTransaction.price = selectedRecord.getBid();
            sellButton.setEnabled(publisher != null
                && publisher.tradeCheckTransaction(draftTransaction));

            draftTransaction.side = 0;
            draftTransaction.price = selectedRecord.getAsk();
            buyButton.setEnabled(publisher != null
                && publisher.tradeCheckTransaction(draftTransaction));
        }

        // Command 66 is checked at price 0 on both sides, matching prepareBuyLimit, which sends
        // price 0.
        if (draftTransaction.command == 66) {
            draftTransaction.price = 0;
            draftTransaction.side = 1;
            sellButton.setEnabled(publisher != null
                    && publisher.tradeCheckTransaction(draftTransaction));

            draftTransaction.side = 0;
            buyButton.setEnabled(publisher != null
                    && publisher.tradeCheckTransaction(draftTransaction));
        }

        if (draftTransaction.command == 65 || draftTransaction.command == 69) {
            placeButton.setEnabled(publisher != null
                    && publisher.tradeCheckTransaction(draftTransaction));
        }

        // Modify also needs a price above zero before the terminal check is asked.
        if (draftTransaction.command == 71) {
            modifyButton.setEnabled(publisher != null
                    && draftTransaction.price > 0
                    && publisher.tradeCheckTransaction(draftTransaction));
        }

        // Only commands 64 and 66 show the close button's amount text.
        if (draftTransaction.command == 64 || draftTransaction.command == 66) {
            updateCloseButton();
        }
    }

    /**
     * Seeds the picker with the current expiration, or 0 without a transaction, before showing it.
     */
    private void showExpirationPicker() {
        if (expirationPicker != null) {
            expirationPicker.setExpiration(transaction == null ? 0 : transaction.expiration);
            expirationPicker.show();
        }
    }

    /**
     * Anchors the popup to the menu item's view, looked up in the activity; a choice goes through
     * selectSymbolAt to applySymbol.
     */
    private void showSymbolPopup() {
        Activity activity = getActivity();
        if (symbolAdapter == null || activity == null) {
            return;
        }

        View anchor = activity.findViewById(R.id.order_symbol);
        WrappedPopup.WrappedPopupBuilder symbolPopup = new WrappedPopup.WrappedPopupBuilder(activity);

        symbolPopup.setAdapter(symbolAdapter);
        symbolPopup.setOnItemSelectListener(new WrappedPopup.WrappedPopupBuilder.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                selectSymbolAt(position);
            }
        });

        showPopupAnchored(symbolPopup, anchor);
    }

    /**
     * Symbol changes are offered only when placing. The item is disabled while a request is
     * pending, and each invalidateOptionsMenu call made as requestPending changes asks for a menu
     * rebuild.
     */
    @Override
    public void addMenuItems(Menu menu, MenuInflater menuInflater) {
        super.addMenuItems(menu, menuInflater);

        if (action == 0) {
            MenuItem item = menu.add(Menu.NONE, R.id.order_symbol, 0, R.string.symbol);
            item.setIcon(R.drawable.ic_change_symbol);
            item.setEnabled(!requestPending);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Creates the adapters and picker and reads `action`. With no symbols or no arguments it calls
     * handleBack, yet still inflates and returns the layout, and `action` then stays 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        symbolAdapter = new TradeSymbolAdapter(getActivity());
        symbolAdapter.reloadSymbols();

        if (symbolAdapter.getCount() == 0) {
            handleBack();
        }

        orderTypeAdapter = new OrderTypeAdapter(getActivity());
        expirationAdapter = new RecordParamAdapter(getActivity());

        expirationPicker = ExpirationPicker.create(getActivity());
        if (expirationPicker != null) {
            expirationPicker.setListener(this);
        }

        Bundle arguments = getArguments();
        if (arguments == null) {
            handleBack();
        }

        action = arguments == null
                ? 0
                : arguments.getInt("action", 0);

        View view = inflater.inflate(R.layout.fragment_order, container, false);

        return view;
    }

    /**
     * Needs selectedRecord and transaction already set. It binds every view and returns before any
     * listener is attached if one is missing, so all handlers can assume the bound fields are
     * non-null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (selectedRecord == null || transaction == null) {
            return;
        }

        orderTypeSpinner = view.findViewById(R.id.order_type);
        volumeSpinner = view.findViewById(R.id.volume);
        stopLossSpinner = view.findViewById(R.id.sl);
        takeProfitSpinner = view.findViewById(R.id.tp);
        deviationSpinner = view.findViewById(R.id.deviation);
        priceSpinner = view.findViewById(R.id.price);
        buyButton = view.findViewById(R.id.button_buy);
        sellButton = view.findViewById(R.id.button_sell);
        closeButton = view.findViewById(R.id.button_close);
        placeButton = view.findViewById(R.id.button_place);
        modifyButton = view.findViewById(R.id.button_modify);
        requestButton = view.findViewById(R.id.button_request);
        expirationSpinner = view.findViewById(R.id.expiration);

        if (volumeSpinner == null || stopLossSpinner == null || takeProfitSpinner == null
                || deviationSpinner == null || priceSpinner == null || buyButton == null
                || sellButton == null || closeButton == null
                || expirationSpinner == null || placeButton == null || orderTypeSpinner == null
                || requestButton == null || modifyButton == null) {
            return;
        }

        if (symbolAdapter.getCount() == 0) {
            return;
        }

        // Selecting the symbol first sets volume limits and the transaction symbol.
        // onOrderTypeSelected(0) below runs the layout once the type adapter is attached.
        selectSymbolForRecord(selectedRecord);
        volumeSpinner.setValue(transaction.volume);
        expirationSpinner.setAdapter(expirationAdapter);

        if (orderTypeSpinner != null) {
            orderTypeSpinner.setAdapter(orderTypeAdapter);
            orderTypeSpinner.setOnItemSelectedListener(this);
            // The order type picker is shown only when placing; close and modify keep their fixed
            // command.
            setViewVisible(R.id.order_type, action == 0);
            onOrderTypeSelected(0);
        }

        switch (action) {
            case 0: {
                break;
            }

            // Modify loads the existing price, stops and expiration, and picks expiration item 1
            // when a time is already set.
            case 4: {
                priceSpinner.setAmount(transaction.price, transaction.digits);
                stopLossSpinner.setAmount(transaction.stopLoss, transaction.digits);
                takeProfitSpinner.setAmount(transaction.takeProfit, transaction.digits);
                expirationTime = transaction.expiration;
                expirationSpinner.setSelection(expirationTime > 0 ? 1 : 0);
                expirationAdapter.setExpirationTime(transaction.expiration);
                break;
            }

            // Close caps volume at the position size and makes stop loss and take profit
            // read-only. A zero value is shown as a static formatted zero.
            case 1: {
                volumeSpinner.setMaxValue(transaction.volume);
                stopLossSpinner.setEnabled(false);
                takeProfitSpinner.setEnabled(false);
                stopLossSpinner.setAmount(transaction.stopLoss, selectedRecord.digits);
                takeProfitSpinner.setAmount(transaction.takeProfit, selectedRecord.digits);

                if (transaction.stopLoss == 0)
                    stopLossSpinner.setAsStatic(ValueFormatter.formatPrice(0, transaction.digits, 0));

                if (transaction.takeProfit == 0)
                    takeProfitSpinner.setAsStatic(ValueFormatter.formatPrice(0, transaction.digits, 0));

                break;
            }
        }

        // The spinners are seeded before any amount listener is attached here.
        deviationSpinner.setValue(transaction.deviation);

        /* Setup listeners */
        buyButton.setOnClickListener(this);
        sellButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        placeButton.setOnClickListener(this);
        requestButton.setOnClickListener(this);
        modifyButton.setOnClickListener(this);
        stopLossSpinner.setOnAmountChangeListener(this);
        stopLossSpinner.setOnInitialPriceListener(this);
        takeProfitSpinner.setOnAmountChangeListener(this);
        takeProfitSpinner.setOnInitialPriceListener(this);
        priceSpinner.setOnAmountChangeListener(this);
        priceSpinner.setOnInitialPriceListener(this);
        deviationSpinner.setOnAmountChangeListener(this);
        volumeSpinner.setOnAmountChangeListener(this);
        expirationAdapter.setChangeListener(this);
        expirationSpinner.setOnItemSelectedListener(this);

        // Close shows only the close button and hides the separator between buy and sell.
        if (action == 1) {
            buyButton.setVisibility(View.GONE);
            sellButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            View seperator = view.findViewById(R.id.button_sep);
            if (seperator != null)
                seperator.setVisibility(View.GONE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
            sellButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
        }

        // Modify keeps volume fixed.
        if (action == 4) {
            volumeSpinner.setEnabled(false);
        }

        updateButtonLabels();
    }

    /**
     * Unsubscribing and cancelling the pending refresh stops results and the timer from updating a
     * paused screen. onResume replays the refresh if its quotes are still cached.
     */
    @Override
    public void onPause() {
        super.onPause();

        TerminalPublisher publisher = Terminal.getInstance();
        if (publisher == null)
            return;

        publisher.unsubscribe((short) 2000, tradeListener);
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /**
     * Resubscribes for trade events and refreshes the title. It runs the refresh directly when a
     * result's quotes are still cached, because onPause may have cancelled its timer.
     */
    @Override
    public void onResume() {
        super.onResume();

        TerminalPublisher publisher = Terminal.getInstance();
        if (publisher == null)
            return;

        publisher.subscribe((short) 2000, tradeListener);
        updateTitle();

        if (refreshRunnable != null && bidPrice != 0 && askPrice != 0)
            refreshRunnable.run();
    }

    /**
     * With no symbols nothing else is set up, so it stops here. Otherwise it invokes this
     * fragment's own onEvent with event 0 and no data, then refreshes the title.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (symbolAdapter.getCount() == 0)
            return;

        onEvent(0, 0, null);
        updateTitle();
    }

    /**
     * The timer must exist before any trade result arrives, since onTradeResult schedules on it
     * without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timer = new Timer();
    }

    /**
     * Cancelling stops the timer thread and discards any refresh still scheduled.
     */
    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
}
