/*
 * Lets the user close the position held in the inherited transaction against other positions of
 * the same symbol. onViewCreated builds a CloseByAdapter from that transaction, fills the list and
 * a spinner of close-by modes, and wires the close button. Choosing a spinner entry switches the
 * adapter between mode 73 and mode 74, reloads the list, changes the list's choice mode and
 * refreshes the button. onClick copies the mode and the chosen counterpart ticket into the
 * transaction before calling sendOrder. Between onResume and onPause, terminal events under id
 * 1000 keep the list current.
 */
package com.raldavo.serformance.ui.trade;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldavo.anader.ui.MetaTraderSpinner;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.ThreadChecker;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.types.TradeTransaction;

import java.util.ArrayList;
import java.util.List;

public class OrderCloseByFragment extends BaseOrderFragment implements
        AdapterView.OnItemSelectedListener, View.OnClickListener,
        CloseByList.OnOrderSelectedListener {

    private CloseByList orderList;
    private CloseByAdapter closeByAdapter;

    /**
     * Events with id 0 rebuild the list from the terminal; any other id only refreshes the records
     * already held, and the list is redrawn only when at least one of them changed. The early
     * return covers the time before onViewCreated has built the adapter, and the case where it
     * never does.
     */
    private final TerminalEventListener terminalListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event_id, int return_code, Object event_data) {
            View v = getView();
            if ((v == null) || (closeByAdapter == null))
                return;
            View trades = v.findViewById(R.id.trades);
            if (trades == null)
                return;
            if (event_id == 0) {
                closeByAdapter.reloadTrades();
            }
            else {
                if (closeByAdapter.updateTrades())
                    trades.invalidate();
            }
        }
    };

    /**
     * Only the title is kept; onItemSelected maps spinner positions 0 and 1 back to modes 73 and
     * 74.
     */
    private static class CloseByTypeItem {
        public final String title;
        @Override
        public String toString() {
            return title;
        }
        private CloseByTypeItem(int mode, String title) {
            this.title = title;
        }
    }

    /**
     * Spinner adapter for the close-by modes; both view methods inflate a layout only when no
     * recycled view is passed in, then centre the title.
     */
    private static class CloseByTypeAdapter extends BaseAdapter {

        private final Context context;
        private final ArrayList<CloseByTypeItem> items = new ArrayList<>();

        public CloseByTypeAdapter(Context context) {
            this.context = context;
        }
        public void addItem(CloseByTypeItem item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.record_param_spinner_dropdown, parent, false);
            }
            TextView title = view.findViewById(R.id.param_title);
            if (title != null) {
                title.setText(((CloseByTypeItem) getItem(position)).title);
                title.setGravity(Gravity.CENTER);
            }
            return view;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.record_param_spinner, parent, false);
            }
            TextView title = view.findViewById(R.id.param_title);
            if (title != null) {
                title.setText(((CloseByTypeItem) getItem(position)).title);
                title.setGravity(Gravity.CENTER);
            }
            return view;
        }

    }

    /**
     * Holds the filtered snapshot of terminal trades for the transaction's symbol. It is an inner
     * class, so its rows are built with the fragment's context.
     */
    private class CloseByAdapter extends BaseAdapter {

        private final String symbol;
        private final int transactionType;
        private final Context context;
        private final List<TradeRecord> trades = new ArrayList<>();
        private final int orderTicket;
        /**
         * Starts at 73 to match spinner position 0, which holds the mode 73 entry.
         */
        private int closeByMode = 73;

        public int getOrderTicket() {
            return orderTicket;
        }
        public int getCloseByMode() {
            return closeByMode;
        }


        /**
         * Asks the terminal to refresh each held record in place and reports whether any changed.
         * Rows are never added or removed here; only reloadTrades changes the set. A missing
         * terminal gives false.
         */
        public boolean updateTrades() {
            TerminalTrade terminal = Terminal.getInstance();
            if (terminal == null)
                return false;
            boolean updated = false;
            for (TradeRecord r : trades) {
                if (terminal.tradeUpdate(r))
                    updated = true;
            }
            return updated;
        }

        /**
         * The list filter depends on the mode, so each change triggers a full reload.
         */
        public void setCloseByMode(int mode) {
            closeByMode = mode;
            reloadTrades();
        }

        /**
         * The list is cleared before fetching, so a missing terminal or a failed fetch leaves an
         * empty list rather than stale rows, and observers are still notified. Example: with
         * transaction side 0 in mode 73, records of type 0 are dropped and type 1 kept; in mode 74
         * both types are kept.
         */
        public boolean reloadTrades() {
            ThreadChecker.check();
            List<TradeRecord> records = new ArrayList<>();
            TerminalTrade terminal = Terminal.getInstance();
            trades.clear();
            if ((terminal == null) || !terminal.tradeGet(records)) {
                notifyDataSetChanged();
                return false;
            }
            for (TradeRecord r : records) {
                // Only record types 0 and 1 pass this check.
                if (r.type > 1)
                    continue;
                if (!r.symbol.equals(symbol))
                    continue;
                // Single close-by needs a position of another type
                if ((closeByMode == 73) && (r.type == transactionType))
                    continue;
                trades.add(r);
            }
            notifyDataSetChanged();
            return true;
        }

        @Override
        public int getCount() {
            return trades.size();
        }

        @Override
        public Object getItem(int position) {
            return trades.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the ticket, which lets the list select rows by ticket
            // (setSelectedOrder, getSelectedOrder).
            TradeRecord r = (TradeRecord) getItem(position);
            return r.ticket;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The record reaches the row as its tag; a recycled view is only re-tagged.
            TradeRecord r = (TradeRecord) getItem(position);
            if (view == null)
                view = new CloseByRecordView(context);
            view.setTag(r);
            return view;
        }

        /**
         * A null transaction falls back to type 0 and ticket 0.
         */
        private CloseByAdapter(Context context, TradeTransaction transaction) {
            this.context = context;
            if (transaction != null) {
                symbol = transaction.symbol;
                transactionType = transaction.side;
                orderTicket = transaction.order;
            }
            else {
                symbol = "";
                transactionType = 0;
                orderTicket = 0;
            }
        }
    }

    public OrderCloseByFragment() {
        super(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_close_by, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Without both values nothing is bound and closeByAdapter stays null, which the terminal
        // listener and onOrderSelected check for.
        if ((transaction == null) || (selectedRecord == null))
            return;

        closeByAdapter = new CloseByAdapter(getActivity(), transaction);
        // The trades are loaded before the list is attached, so the first eligible record can be
        // selected at once.
        closeByAdapter.reloadTrades();
        orderList = view.findViewById(R.id.trades);
        if (orderList != null) {
            orderList.setTopDivider(view.findViewById(R.id.top_divider));
            orderList.setAdapter(closeByAdapter);
            orderList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            orderList.setOnOrderSelectedListener(this);
            if (closeByAdapter.getCount() > 0) {
                TradeRecord r = (TradeRecord) closeByAdapter.getItem(0);
                orderList.setSelectedOrder(r.ticket);
            }
        }

        Terminal terminal = Terminal.getInstance();

        // Mode 73 is always offered. Mode 74 is added only when there is no terminal or multi
        // close-by is enabled for the order ticket, so the spinner has one or two entries.
        CloseByTypeAdapter adapter = new CloseByTypeAdapter(getActivity());
        adapter.addItem(new CloseByTypeItem(73, getString(R.string.position_close_by)));
        if ((terminal == null) || terminal.tradeIsMultiCloseByEnabled(closeByAdapter.getOrderTicket())) {
            adapter.addItem(new CloseByTypeItem(74, getString(R.string.position_multiple_close_by)));
        }

        Spinner spinner = view.findViewById(R.id.close_by_type);
        if (spinner != null) {
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
        }

        View buttonClose = view.findViewById(R.id.button_close);
        if (buttonClose != null)
            buttonClose.setOnClickListener(this);

        bindRecordTag(selectedRecord);

        if (terminal != null)
            updateSymbol(terminal.selectedGetTradable(selectedRecord.id));
    }

    @Override
    public void onStart() {
        super.onStart();

        updateMainActivity();

        // Update title
        Resources res = getResources();
        // Gives a title such as the close_order text followed by " #12345" for order 12345.
        if ((res != null) && (transaction != null))
            setTitle(res.getString(R.string.close_order) + " #" + transaction.order);
        // A missing transaction or symbol leaves the screen via handleBack, after the title step.
        if ((transaction == null) || (transaction.symbol == null)) {
            handleBack();
            return;
        }
        // The subtitle reads "<symbol>, <type name> <volume> at <price>", with the price formatted
        // to the transaction's digits.
        StringBuilder str = new StringBuilder(transaction.symbol);
        str.append(", ").append(TradeRecord.typeNameOf(transaction.side));
        str.append(" ");
        ValueFormatter.appendVolume(str, transaction.volume, true);
        str.append(" at ");
        ValueFormatter.appendPrice(str, transaction.price, transaction.digits, 0);
        setSubtitle(str.toString());
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        if (getView() == null)
            return;
        // Position 0 selects mode 73 with single choice so one counterpart can be picked. Position
        // 1 selects mode 74 with no choice. The list is reloaded for the new mode before its
        // choice mode changes.
        switch (position) {
            case 0: {
                closeByAdapter.setCloseByMode(73);
                if (orderList != null)
                    orderList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            } break;
            case 1: {
                closeByAdapter.setCloseByMode(74);
                if (orderList != null)
                    orderList.setChoiceMode(ListView.CHOICE_MODE_NONE);
            } break;
        }
        // Refreshes the button from the current selection; in mode 74 the selection is ignored.
        if (orderList != null)
            onOrderSelected(orderList.getSelectedOrder());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onOrderSelected(int order) {
        // Update Button text and state
        View v = getView();
        if (v == null)
            return;
        Button button = v.findViewById(R.id.button_close);
        if (button == null)
            return;
        // Outside mode 73 the button always reads "CLOSE" and is enabled.
        // In mode 73 it is enabled only once a ticket above 0 is selected.
        if ((closeByAdapter == null) || (closeByAdapter.getCloseByMode() != 73)) {
            button.setEnabled(true);
            button.setText("CLOSE");
        }
        else {
            // For example, ticket 0 gives a disabled "CLOSE", and ticket 12345 gives an enabled
            // "CLOSE by #12345".
            button.setEnabled(order > 0);
            if (order == 0)
                button.setText("CLOSE");
            else
                button.setText("CLOSE by #" + order);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister terminal events
        TerminalPublisher terminal = Terminal.getInstance();
        if (terminal != null) {
            // Pairs with onResume, using the same id and the same listener instance, which is why
            // the listener is held in a final field.
            terminal.unsubscribe((short) 1000, terminalListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribe to terminal events
        TerminalPublisher terminal = Terminal.getInstance();
        if (terminal != null) {
            terminal.subscribe((short) 1000, terminalListener);
        }
    }

    /**
     * The mode becomes the transaction command. In mode 73 the selected ticket becomes orderBy,
     * and nothing is sent while the view or list is missing. Any other mode sends orderBy 0.
     */
    @Override
    public void onClick(View view) {
        if (transaction == null)
            return;
        transaction.command = closeByAdapter.getCloseByMode();
        if (transaction.command == 73) {
            if (getView() == null)
                return;
            if (orderList == null)
                return;
            transaction.orderBy = orderList.getSelectedOrder();
        }
        else {
            transaction.orderBy = 0;
        }
        sendOrder();
    }
}
