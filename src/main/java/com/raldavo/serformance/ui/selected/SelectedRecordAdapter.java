/*
 * Holds the list of selected records behind a list view and builds one row view per record.
 * setRecords, copyRecords and clear replace the contents and notify observers. getView picks the
 * row type from the mode fixed at construction and tags each row with its record. applyUpdates
 * passes every record to the terminal for refreshing, but leaves the notify call to the caller.
 */
package com.raldavo.serformance.ui.selected;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalSelected;
import com.raldavo.serformance.tools.ThreadChecker;
import com.raldavo.serformance.types.SelectedRecord;

import java.util.ArrayList;
import java.util.List;

public class SelectedRecordAdapter extends BaseAdapter {
	private final Context context;
	private final int mode;
	/**
	 * Owned by the adapter: the replace methods copy elements into it and never keep the caller's
	 * list.
	 */
	private List<SelectedRecord> records = new ArrayList<>();

	public SelectedRecordAdapter(Context context, int mode) {
		this.context = context;
		this.mode = mode;
	}

	public void setRecords(List<SelectedRecord> selectedRecords) {
		ThreadChecker.check();
		records.clear();
		for (SelectedRecord selectedRecord : selectedRecords) {
			records.add(selectedRecord);
		}
		notifyDataSetChanged();
	}

	public void copyRecords(SelectedRecordAdapter adapter) {
		ThreadChecker.check();
		records.clear();
		// Only the references are copied, so both adapters then share the same record objects.
		for (int i = 0; i < adapter.getCount(); i++)
			records.add((SelectedRecord) adapter.getItem(i));
		notifyDataSetChanged();
	}

	public void clear() {
		ThreadChecker.check();
		records.clear();
		notifyDataSetChanged();
	}

	public Context getContext() {
		return context;
	}

	public int getMode() {
		return mode;
	}

	public int getCount() {
		ThreadChecker.check();
		return records.size();
	}

	/**
	 * An out-of-range position gives null rather than an exception, and getView then tags the row
	 * with null.
	 */
	public Object getItem(int i) {
		if (i < 0 || i >= records.size())
			return null;
		return records.get(i);
	}

	public long getItemId(int i) {
		if (i < 0 || i >= records.size())
			return 0;
		return records.get(i).id;
	}

	/**
	 * A recycled view is reused as-is, whatever the mode. Mode 0 builds a SelectedView and any
	 * other value builds a SelectedExtView.
	 */
	public View getView(int i, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			if (mode == 0) {
				v = new SelectedView(getContext());
			} else {
				v = new SelectedExtView(getContext());
			}
		}
		v.setTag(getItem(i));
		return v;
	}

	public boolean applyUpdates() {
		TerminalSelected ts = Terminal.getInstance();
		if (ts == null)
			return false;
		boolean upd = false;
		// Every record is visited even after one update succeeds. The result is true if any
		// selectedUpdate call returned true.
		for (SelectedRecord record : records) {
			if (ts.selectedUpdate(record.id, record))
				upd = true;
		}
		return upd;
	}
}
