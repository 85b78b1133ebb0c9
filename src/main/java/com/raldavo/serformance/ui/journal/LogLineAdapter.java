/*
 * Splits log text into time, category and message entries and shows them in reverse order, so the
 * last line of the text is row 0. loadLogText replaces all entries on each call and then
 * invalidates the list. getItem and getView both map a position to entries.size() - 1 - position.
 * JournalFragment uses it on tablet layouts.
 */
package com.raldavo.serformance.ui.journal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldavo.serformance.R;

import java.util.ArrayList;
import java.util.Scanner;

public class LogLineAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    /**
     * time and category are null when a line lacks a leading tab or a category colon.
     */
    class LogEntry {

        final String time;
        final String category;
        final String text;

        public LogEntry(String time, String category, String text) {
            this.time = time;
            this.category = category;
            this.text = text;
        }
    }

    private ArrayList<LogEntry> entries = new ArrayList<>();

    public LogLineAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns false, leaving the list empty, for null text or when memory runs out while parsing;
     * otherwise it returns true. Empty lines are skipped.
     */
    public boolean loadLogText(String text) {

        entries.clear();

        if (text == null) {
            notifyDataSetInvalidated();
            return false;
        }

        try {
            Scanner scanner = new Scanner(text);

            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line == null) {
                    notifyDataSetInvalidated();
                    return true;
                }
                if (line.length() == 0) {
                    continue;
                }
                String time = null;
                String category = null;
                String logText;
                // The colon is searched for from the tab onward, so colons inside the time part
                // are ignored. For "T1\tnet: up", p is 2 and c is 6, giving time "T1", category
                // "net" and text " up". With no tab, or a tab at index 0, the whole line is the
                // text.
                int p = line.indexOf('\t');
                int c = line.indexOf(':', p > 0 ? p : 0);
                if (p > 0) {
                    time = line.substring(0, p);
                    p++;
                    // With no colon, or a colon directly after the tab, there is no category and
                    // everything after the tab is the text.
                    if (p < c && c < line.length()) {
                        category = line.substring(p, c);
                        logText = line.substring(c + 1);
                    }
                    else {
                        logText = line.substring(p);
                    }
                }
                else {
                    logText = line;
                }

                LogEntry entry = new LogEntry(time, category, logText);
                entries.add(entry);
            }
        }
        catch (OutOfMemoryError e) {
            entries.clear();
            notifyDataSetInvalidated();
            return false;
        }

        notifyDataSetInvalidated();
        return true;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int i) {
        // Reverses the order so position 0 is the newest line.
        return entries.get(entries.size() - 1 - i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if(view == null)
            view = inflater.inflate(R.layout.record_journal_wide, viewGroup, false);

        // An out-of-range position returns the row without filling it.
        if (i < 0 || i >= entries.size()) {
            return view;
        }

        LogEntry entry = entries.get(entries.size() - 1 - i);
        if (entry == null) {
            return view;
        }

        TextView date = view.findViewById(R.id.date);
        if (date != null) {
            date.setText(entry.time);
        }

        TextView category = view.findViewById(R.id.category);
        if (category != null) {
            category.setText(entry.category);
        }

        TextView text = view.findViewById(R.id.text);
        if (text != null) {
            text.setText(entry.text);
        }

        return view;
    }
}
