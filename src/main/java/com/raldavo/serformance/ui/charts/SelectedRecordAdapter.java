/*
 * Lists SelectedRecord entries by symbol for a spinner-style widget. The loadRecords method
 * refills one shared list from the terminal and notifies observers, and the count, item, id and
 * view methods all read that list. The view methods call getItem and getCount, so they reflect
 * whatever the last loadRecords call left there.
 */
package com.raldavo.serformance.ui.charts;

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
import com.raldavo.serformance.types.SelectedRecord;

import java.util.ArrayList;
import java.util.List;

public class SelectedRecordAdapter extends BaseAdapter {

    /**
     * The same list object is kept for the adapter's lifetime; loadRecords clears it and refills
     * it in place.
     */
    private List <SelectedRecord> records;
    protected final Context context;

    public SelectedRecordAdapter(Context context) {
        this.records = new ArrayList<SelectedRecord>();
        this.context = context;
    }

    public void loadRecords() {
        // ThreadChecker.check() is called before the shared list is touched.
        ThreadChecker.check();
        records.clear();
        TerminalSelected selected = Terminal.getInstance();
        if (selected == null) {
            // Observers are still notified here, so any visible rows are dropped when no terminal
            // exists.
            notifyDataSetChanged();
            return;
        }

        // selectedGet adds its records into the cleared list passed to it.
        selected.selectedGet(records);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflate the layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The dropdown rows use the platform spinner layout and its text1 view, while the
            // closed spinner uses record_text.
            view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        // Put the text
        TextView v = view.findViewById(android.R.id.text1);
        if (v != null) {
            v.setText(records.get(position).symbol);
        }
        return view;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null rather than throwing.
        if (position >= records.size()) {
            return null;
        }
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position >= records.size()) {
            // Positions past the end give -1; in-range positions give the record's own id.
            return -1;
        }
        return records.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflate the layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.record_text, parent, false);
        }
        // Read through getItem, so a position past the end gives null here.
        SelectedRecord rec = (SelectedRecord) getItem(position);

        // Put the text
        TextView v = view.findViewById(R.id.content);
        if (v != null) {
            v.setText(rec.symbol);
        }
        return view;
    }
}
