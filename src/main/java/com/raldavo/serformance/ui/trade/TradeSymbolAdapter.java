/*
 * Backs the symbol popup list with symbols copied from the terminal's selection. reloadSymbols
 * clears the list, lets the selected terminal append its tradable symbols into it and then
 * notifies observers. getView shows each symbol's name in a record_text row.
 */
package com.raldavo.serformance.ui.trade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalSelected;
import com.raldavo.serformance.tools.ThreadChecker;
import com.raldavo.serformance.types.TradeSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tradable symbols of the selection, for the symbol popup of the order screen. The list
 * is refilled only by reloadSymbols.
 */
public class TradeSymbolAdapter extends BaseAdapter {

    private final List<TradeSymbol> symbols = new ArrayList<TradeSymbol>();
    private final Context context;

    public TradeSymbolAdapter(Context context) {
        this.context = context;
    }

    public void reloadSymbols() {
        ThreadChecker.check();
        symbols.clear();
        TerminalSelected selected = Terminal.getInstance();
        // When there is no selected terminal, the cleared list stays empty, and observers are
        // still notified so the popup shows nothing.
        if (selected != null) {
            selected.selectedGetTradable(symbols);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return symbols.size();
    }

    @Override
    public Object getItem(int position) {
        return symbols.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the symbol's own id, not its list position.
        return symbols.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.record_text, parent, false);
        }
        TextView v = view.findViewById(R.id.content);
        // A row without a content text view is returned unchanged.
        if (v != null) {
            v.setText(symbols.get(position).name);
        }
        return view;
    }
}
