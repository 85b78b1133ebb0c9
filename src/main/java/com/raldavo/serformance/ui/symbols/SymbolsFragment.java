/*
 * Shows a flat list of symbols, either one group's contents or a search result, and adds a tapped
 * symbol to the selected set. onStart reads the arguments: "SELECTED_FILTER" starts a SearchTask,
 * and otherwise "SELECTED_FOLDER" starts a GroupSymbolsTask. Both tasks query the terminal in the
 * background and refill the shared SymbolAdapter created in onViewCreated. They then attach it to
 * the list through showLoadingOrResults or showResults. When the last listed symbol has been
 * added, the fragment navigates back.
 */
package com.raldavo.serformance.ui.symbols;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalSelected;
import com.raldavo.serformance.terminal.TerminalSymbols;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.SymbolRecord;
import com.raldavo.serformance.types.SymbolsGroupRecord;
import com.raldavo.serformance.ui.common.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Intermediate fragment that allows user to select new symbols
 */
public class SymbolsFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * The group is kept from doInBackground so onPostExecute can show its name as the subtitle.
	 */
	private class GroupSymbolsTask extends AsyncTask<SymbolsGroupRecord, Void, List<SymbolRecord>> {
		private SymbolsGroupRecord group;

		@Override
		protected List<SymbolRecord> doInBackground(SymbolsGroupRecord... params) {
			List<SymbolRecord> sBase = new ArrayList<>();
			TerminalSymbols ts = Terminal.getInstance();
			group = params[0];
			// Both a missing terminal and a failed query log a line and return null, which leaves
			// the list in its loading state.
			if (ts == null || !ts.symbolsGet(group.id, sBase, false)) {
				Journal.add("Symbols", "Symbols base returned error, while trying to get symbols list");
				return null;
			}
			return sBase;
		}

		@Override
		protected void onPostExecute(List<SymbolRecord> symbolRecords) {
			if (symbolRecords != null) {
				try {
					adapter.clear();
					for (SymbolRecord record : symbolRecords) {
						adapter.add(record);
					}
					showLoadingOrResults(adapter, group.name);
				} catch (WindowManager.BadTokenException e) {}
			}
		}

		@Override
		protected void onPreExecute() {
			// Passing a null adapter detaches the list and shows the progress view while the load
			// runs.
			showLoadingOrResults(null, null);
		}
	}

	private class SearchTask extends AsyncTask<String, Void, List<SymbolRecord>> {
		/**
		 * Created in doInBackground and released in onPostExecute, after its text has been used
		 * for the subtitle.
		 */
		private MQString query;
		@Override
		protected List<SymbolRecord> doInBackground(String... params) {
			ArrayList<SymbolRecord> sBase = new ArrayList<>();
			TerminalSymbols ts = Terminal.getInstance();
			query = new MQString();
			query.addString(params[0]);
			if (ts == null || !ts.symbolsGet(query, sBase, false)) {
				Journal.add("Selected", "Symbols base returned error, while trying to find symbols list");
				return null;
			}
			return sBase;
		}

		@Override
		protected void onPostExecute(List<SymbolRecord> symbolRecords) {
			// isAdded guards against the fragment being gone when the task completes. The query is
			// released and searchTask is cleared either way, which allows the next startSearch.
			if (symbolRecords != null && isAdded()) {
				adapter.clear();
				for (SymbolRecord record : symbolRecords) {
					adapter.add(record);
				}
				showResults(adapter, getString(R.string.search_result_for) + " " + query.toString());
			}
			query.release();
			searchTask = null;
		}

		@Override
		protected void onPreExecute() {
			showLoadingOrResults(null, null);
		}
	};

	private static class SymbolAdapter extends ArrayAdapter<SymbolRecord> {

		public SymbolAdapter(Context context) {
			// ArrayAdapter fills symbol_name from each record's toString(); getView then adds the
			// description.
			super(context, R.layout.record_symbol, R.id.symbol_name);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				SymbolRecord record = getItem(position);
				TextView view = v.findViewById(R.id.symbol_description);
				if (record != null)
					view.setText(record.description);
			}
			return v;
		}
	}

	private SymbolAdapter adapter;
	/**
	 * Starts in PENDING state, so the first loadGroupSymbols can execute it directly.
	 */
	private GroupSymbolsTask groupTask = new GroupSymbolsTask();
	private SearchTask searchTask = null;

	private void loadGroupSymbols(SymbolsGroupRecord group) {
		// An AsyncTask executes only once. A running task is cancelled and a finished one is
		// replaced; a pending one is reused.
		AsyncTask.Status status = groupTask.getStatus();
		if (status == AsyncTask.Status.RUNNING) {
			groupTask.cancel(true);
			groupTask = new GroupSymbolsTask();
		} else if (status == AsyncTask.Status.FINISHED)
			groupTask = new GroupSymbolsTask();
		groupTask.execute(group);
	}

	private void showResults(ListAdapter adapter, String subtitle) {
		View v = getView();
		if (v == null)
			return;
		ListView listView = v.findViewById(R.id.symbols_list);
		View emptyMark = v.findViewById(R.id.empty_content_mark);
		View progress = v.findViewById(R.id.search_progress);
		if (emptyMark != null && emptyMark.isShown())
			emptyMark.setVisibility(View.INVISIBLE);
		if(listView != null)
			listView.setAdapter(adapter);
		if(progress != null)
			progress.setVisibility(View.GONE);
		setSubtitle(subtitle);
	}

	/**
	 * A null adapter means loading: the list is detached and the progress view shown. A real
	 * adapter means results: the list is attached and the progress view hidden.
	 */
	private void showLoadingOrResults(ListAdapter adapter, String subtitle) {
		View v = getView();
		if (v == null)
			return;
		ListView listView = v.findViewById(R.id.symbols_list);
		View emptyMark = v.findViewById(R.id.empty_content_mark);
		View progress = v.findViewById(R.id.search_progress);
		if (emptyMark != null && emptyMark.isShown())
			emptyMark.setVisibility(View.INVISIBLE);
		if(listView != null)
			listView.setAdapter(adapter);
		if(progress != null)
			progress.setVisibility(adapter == null ? View.VISIBLE : View.GONE);
		setSubtitle(subtitle);
	}

	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater) {
		MenuItem find = menu.add(Menu.NONE, R.id.menu_symbols_find, 1, R.string.search_symbols);
		find.setIcon(R.drawable.ic_menu_search);
		find.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent == null)
			return;

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Bundle bundle = new Bundle();
			bundle.putString("SELECTED_FILTER", intent.getStringExtra(SearchManager.QUERY));
			openScreenWithArgs(MainScreen.SELECTED_SEARCH, bundle);
		} else
			super.onNewIntent(intent);
	}

	public boolean startSearch(String query) {
		// Only one search runs at a time. A second call returns false until the current task's
		// onPostExecute clears searchTask.
		if (searchTask != null)
			return false;
		searchTask = new SearchTask();
		searchTask.execute(query);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_symbols, container, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TerminalSelected ts = Terminal.getInstance();
		if (ts == null || adapter == null)
			return;
		SymbolRecord currentRecord = adapter.getItem(position);
		if(currentRecord == null)
			return;
		// The record leaves the list only if the terminal accepted it. For example, adding the
		// last of three symbols leaves a count of zero and navigates back.
		if (ts.selectedAdd(currentRecord.id)) {
			adapter.remove(currentRecord);
			if (adapter.getCount() == 0)
				handleBack();
		}
	}

	@Override
	public boolean hasCustomBack() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_symbols_find:
			Activity act = getActivity();
			if (act != null)
				act.startSearch(null, false, null, false);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitleResource(R.string.add_symbol);
		updateMainActivity();
		SymbolsGroupRecord group = null;
		String searchQuery = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			group = (SymbolsGroupRecord) bundle.getParcelable("SELECTED_FOLDER");
			searchQuery = bundle.getString("SELECTED_FILTER");
		}
		// A search filter takes priority: the folder argument is used only when no filter is
		// present.
		if (searchQuery != null) {
			setSubtitle(getString(R.string.search_result_for) + " " + searchQuery);
			startSearch(searchQuery);
		} else if (group != null) {
			loadGroupSymbols(group);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter must exist before onStart starts a task, and onViewCreated runs first.
		adapter = new SymbolAdapter(getActivity());
		ListView listView = view.findViewById(R.id.symbols_list);
		if (listView != null)
			listView.setOnItemClickListener(this);
	}
}
