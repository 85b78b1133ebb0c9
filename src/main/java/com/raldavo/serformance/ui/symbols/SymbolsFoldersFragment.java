/*
 * Lets the user browse symbol folders in an expandable list and add symbols to the selected set.
 * Typing in the search view starts a FoldersLoadTask. An empty query loads all groups; a non-empty
 * one searches groups and symbols by pattern. The result goes to the adapter, and then every group
 * is expanded. Tapping a folder while no query is set loads its symbols on demand. Tapping a
 * symbol adds it to the selected set, saves the set, and removes the row from the folder.
 */
package com.raldavo.serformance.ui.symbols;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalSelected;
import com.raldavo.serformance.terminal.TerminalSymbols;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.SymbolFolder;
import com.raldavo.serformance.types.SymbolRecord;
import com.raldavo.serformance.types.SymbolsGroupRecord;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.terr.Api;

import java.util.ArrayList;
import java.util.List;

/**
 * Intermediate fragment that allows user to select new symbols
 */
@SuppressLint("ParcelCreator")
public class SymbolsFoldersFragment extends BaseFragment {
	private interface QueryCallback {
		void onQueryChange(String value);
	}

	/**
	 * Tasks are never cancelled. When several are in flight, each one's onPostExecute overwrites
	 * the adapter, so the last one to finish decides what is shown.
	 */
	private class FoldersLoadTask extends AsyncTask<Void, Void, List<SymbolFolder>> {
		private String query;

		FoldersLoadTask(String query) {
			this.query = query;
		}

		private List<SymbolFolder> loadGroups(Terminal ts) {
			ArrayList<SymbolsGroupRecord> groups = new ArrayList<>();
			if (!ts.symbolsGetGroups(groups))
				return null;
			return SymbolFolder.fromGroups(groups);
		}

		private List<SymbolFolder> searchGroups(Terminal ts, String query) {
			MQString pattern = new MQString();
			pattern.addString(query);
			ArrayList<SymbolsGroupRecord> groups = new ArrayList<>();
			ArrayList<SymbolRecord> symbols = new ArrayList<>();
			// Because of &&, the symbol search runs only if the groups loaded. The pattern is
			// released whichever way it went.
			boolean success = (ts.symbolsGetGroups(groups) && ts.symbolsGet(pattern, symbols, false));
			pattern.release();
			if (!success)
				return null;
			return SymbolFolder.fromSearchResults(groups, symbols);
		}

		@Override
		protected List<SymbolFolder> doInBackground(Void... params) {
			Terminal ts = Terminal.getInstance();
			if (ts == null)
				return null;

			// A null or empty query takes the plain folder list; any other text takes the search
			// path.
			return (query == null || query.isEmpty()) ?
				loadGroups(ts) : searchGroups(ts, query);
		}

		@Override
		protected void onPostExecute(List<SymbolFolder> symbolFolders) {
			// The highlight text is read from the search view at completion time, not the query
			// the task started with, and may be null on failure.
			adapter.setData(symbolFolders, searchView.getQuery());
			adapter.notifyDataSetChanged();
			updateVisibility();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_symbols_folder, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitleResource(R.string.add_symbol);
		updateMainActivity();
		// Resets the search text to empty. The submit flag has no effect for an empty query, and a
		// text change reloads the full folder list through the listener.
		searchView.setQuery("", true);
	}

	/**
	 * These views are assigned in onViewCreated, which runs before onStart uses searchView.
	 */
	private SearchView searchView;
	private View emptyMark;
	private View searchProgress;
	private SymbolListAdapter adapter;
	private ExpandableListView listView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		searchView = view.findViewById(R.id.search_view);
		emptyMark = view.findViewById(R.id.empty_content_mark);
		searchProgress = view.findViewById(R.id.search_progress);
		adapter = new SymbolListAdapter(getActivity());
		listView = view.findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				return addSymbolToSelected(groupPosition, childPosition);
			}
		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return loadGroupSymbols(groupPosition);
			}
		});

		searchView.clearFocus();
		searchView.setFocusableInTouchMode(true);

		QueryTextListener queryTextListener = new QueryTextListener(new QueryCallback() {
			@Override
			public void onQueryChange(String value) {
				startGroupsLoad(value);
			}
		});
		searchView.setOnQueryTextListener(queryTextListener);
		// Starts the initial unfiltered load as soon as the view exists.
		loadAllGroups();
	}

	private void startGroupsLoad(String query) {
		searchProgress.setVisibility(View.VISIBLE);
		new FoldersLoadTask(query).execute();
	}

	private void loadAllGroups() {
		startGroupsLoad(null);
	}

	/**
	 * Returning false lets the list toggle the group normally. Returning true, after a lazy load,
	 * consumes the tap so the group is not toggled this time.
	 */
	private boolean loadGroupSymbols(int position) {
		// Load group symbols only if no search strings set
		CharSequence query = searchView.getQuery();
		if (query != null && query.length() != 0)
			return false;
		SymbolFolder folder = adapter.getGroupAt(position);
		// A folder that already has records is not fetched again.
		if (!folder.records.isEmpty())
			return false;
		List<SymbolRecord> sBase = new ArrayList<>();
		TerminalSymbols ts = Terminal.getInstance();
		// The symbols are fetched synchronously on the UI thread. On failure only a journal line
		// is written and the folder stays empty, but the tap is still consumed.
		if (ts == null || !ts.symbolsGet(folder.groupId, sBase, false)) {
			Journal.add("SymbolsList", "Symbols base returned error, while trying to get symbols list");
		}
		for (SymbolRecord record : sBase) {
			folder.addSymbol(record);
		}
		adapter.notifyDataSetChanged();
		return true;
	}

	private boolean addSymbolToSelected(int groupPosition, int childPosition) {
		TerminalSelected selected = Terminal.getInstance();
		SymbolFolder folder = adapter.getGroupAt(groupPosition);
		SymbolRecord record = folder.records.get(childPosition);
		// records.get throws for an invalid index rather than returning null, so this check covers
		// null entries and a missing terminal.
		if (record == null || selected == null)
			return false;
		if (selected.addSelected(record.name)) {
			Api.sendEvent("selected add", record.name);
			selected.selectedSave();
			// Removing the row after a successful add stops the same symbol from being added twice
			// from this list.
			folder.records.remove(childPosition);
			adapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}

	@Override
	public boolean hasCustomBack() {
		return true;
	}

	private static class QueryTextListener implements SearchView.OnQueryTextListener {
		private QueryCallback callback;

		QueryTextListener(QueryCallback callback) {
			this.callback = callback;
		}

		@Override
		public boolean onQueryTextSubmit(String s) {
			// Submitting is consumed and does nothing, because every keystroke already triggers a
			// load.
			return true;
		}

		@Override
		public boolean onQueryTextChange(String s) {
			// Every text change, including clearing the field, starts a new FoldersLoadTask.
			callback.onQueryChange(s);
			return true;
		}
	}

	private void updateVisibility() {
		// The task may finish after the view is destroyed, so nothing is touched then.
		if(getView() == null)
			return;
		if (adapter.isEmpty()) {
			listView.setVisibility(View.GONE);
			emptyMark.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			final int listSize = adapter.getGroupCount();
			// All groups are expanded after each load, so search matches are visible without extra
			// taps.
			for (int i = 0; i < listSize; i++) {
				listView.expandGroup(i);
			}
			emptyMark.setVisibility(View.GONE);
		}
		// The progress view is hidden in both branches, which ends the spinner shown by
		// startGroupsLoad.
		searchProgress.setVisibility(View.GONE);
	}

	@Override
	public void onNewIntent(android.content.Intent intent) {
		if (intent == null)
			return;

		// The search query is forwarded under "SELECTED_FILTER", the key that
		// SymbolsFragment.onStart reads.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Bundle bundle = new Bundle();
			bundle.putString("SELECTED_FILTER", intent.getStringExtra(SearchManager.QUERY));
			openScreenWithArgs(MainScreen.SELECTED_SEARCH, bundle);
		} else
			super.onNewIntent(intent);
	}
}
