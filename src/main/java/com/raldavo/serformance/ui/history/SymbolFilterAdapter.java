/*
 * Supplies the symbol filter list for the trade history. Position 0 stands for all symbols, and
 * each later position maps to the terminal's history symbol at position minus one. refreshCount
 * sets the row count, which stays 0 until it is first called, and it must run on the thread
 * ThreadChecker accepts. selectSymbol records the chosen symbol, with an empty string meaning all
 * symbols.
 */
package com.raldavo.serformance.ui.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.ThreadChecker;

import java.lang.ref.WeakReference;

public class SymbolFilterAdapter extends BaseAdapter {

    private final WeakReference<Context> contextRef;

    /**
     * Empty means no filter. getSymbolOrAll turns it into the localized all-symbols label while a
     * context is still available.
     */
    private String symbol = "";
    private int count = 0;

    public SymbolFilterAdapter(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public String getSymbol() {
        return symbol;
    }

    public String getSymbolOrAll() {
        if ((symbol == null) || (symbol.isEmpty())) {
            Context context = contextRef.get();
            if (context != null) {
                return context.getString(R.string.all_symbols);
            }
        }

        return symbol;
    }

    public void selectSymbol(int position) {
        TerminalTrade terminal = Terminal.getInstance();

        // A position at or beyond getCount leaves the previous symbol unchanged.
        if ((position == 0) || (null == terminal)) {
            symbol = "";
        } else if (position < getCount()) {
            symbol = terminal.tradeHistoryOrdersSymbolAt(position - 1);
        }
    }

    public void refreshCount() {
        ThreadChecker.check();

        TerminalTrade terminal = Terminal.getInstance();

        if (terminal == null) {
            count = 0;
            notifyDataSetChanged();
            return;
        }

        // Adds one row for the all-symbols entry, so 3 history symbols give a count of 4.
        count = terminal.tradeHistoryOrdersSymbolsCount() + 1;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        TerminalTrade terminal = Terminal.getInstance();
        Context context = contextRef.get();

        if ((null == terminal) || (null == context)) {
            return null;
        }

        // Row 0 and positions above the count yield an empty string instead of calling the
        // terminal.
        if ((position == 0) || (position > getCount())) {
            return "";
        }

        return terminal.tradeHistoryOrdersSymbolAt(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Terminal.getInstance();
        View v = convertView;
        Context context = contextRef.get();

        // Need new view?
        if (null == v) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.record_text, parent, false);
        }

        TextView tv = v.findViewById(R.id.content);

        if (null != tv) {
            // Row 0 takes its label straight from resources instead of asking getItem.
            if (position == 0) {
                tv.setText(R.string.all_symbols);
            } else {
                String text = (String) getItem(position);
                tv.setText(text);
            }
        }

        return v;
    }


}
