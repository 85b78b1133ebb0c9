/*
 * Adapter of menu rows, each holding a title, a caller-chosen id and an enabled flag, which a
 * dialog list draws and queries. addItem appends a row and notifies observers. The list then asks
 * getCount, getView and isEnabled for each position, and a click handler maps the picked position
 * back to its id through getMenuId or getItemId.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List of menu entries for AlertDialog.Builder.setAdapter. Rows are kept in insertion order;
 * disabled rows are drawn disabled and cannot be picked.
 */
public class ContextMenuBuilder extends BaseAdapter {

	private static class Item {
		final String title;
		final int id;
		final boolean enabled;

		Item(String title, int id, boolean enabled) {
			this.title = title;
			this.id = id;
			this.enabled = enabled;
		}
	}

	private final Context context;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ContextMenuBuilder(Context context) {
		this.context = context;
	}

	public void addItem(String title, int id) {
		addItem(title, id, true);
	}

	public void addItem(String title, int id, boolean enabled) {
		items.add(new Item(title, id, enabled));
		notifyDataSetChanged();
	}

	/**
	 * Menu id of the row at position, or 0 when out of range.
	 */
	public int getMenuId(int position) {
		// Because out-of-range positions return 0, a real id of 0 cannot be told apart from a
		// miss.
		if (position < 0 || position >= items.size())
			return 0;
		return items.get(position).id;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getMenuId, this has no range check, so an out-of-range position makes ArrayList
		// throw.
		return items.get(position).title;
	}

	@Override
	public long getItemId(int position) {
		return getMenuId(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled for each row, which is what stops disabled rows being
		// picked.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return items.get(position).enabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		// A recycled row is reused when one is given. The cast relies on the root of
		// select_dialog_item being a TextView.
		if (view == null)
			view = (TextView) LayoutInflater.from(context).inflate(android.R.layout.select_dialog_item, parent, false);
		Item item = items.get(position);
		view.setText(item.title);
		view.setEnabled(item.enabled);
		return view;
	}
}
