/*
 * Shows the trade history list for the terminal's current period and symbol filter, with a summary
 * view and menu popups for symbol, period and sort. Terminal events subscribed in onResume and
 * dropped in onPause drive refreshList, which picks one of three visibility states and clears the
 * loading flag set by an accepted period change. While loading, the menu keeps only the period
 * item, with a progress bar. Symbol filters and sorts go through reused Runnables on one Handler,
 * so a newer request cancels one still pending, and filters wait 600 ms. The custom period opens
 * CustomPeriodDialog, which answers through onCustomPeriodSelected.
 */
package com.raldavo.serformance.ui.history;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.WrappedPopup;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.Analytics;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.ui.MainActivity;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.common.OptionListAdapter;
import com.raldavo.serformance.ui.trade.TradeFragment;
import com.raldavo.serformance.ui.trade.TradeRecordView;
import com.raldavo.serformance.ui.trade.widgets.TradeDetailsPopup;

public class HistoryFragment extends BaseFragment implements
	TerminalEventListener, AdapterView.OnItemClickListener,
	CustomPeriodDialog.PeriodListener, TradeHistoryAdapter.SortListener
{
	private HistoryInfoView summaryView;
	private TradeHistoryAdapter historyAdapter;
	private PeriodAdapter periodSelector;
	/**
	 * Each task is a single reused instance, so removeCallbacks can drop a request still waiting
	 * in the handler queue before the new one is posted.
	 */
	private FilterTask filterTask = new FilterTask();
	private SortTask sortTask = new SortTask();
	/**
	 * True from a period request the terminal accepted until the next refresh or event 1002; it
	 * hides the symbol and sort items and blocks the period popup.
	 */
	private boolean loading = false;
	/**
	 * Bound to the looper of the thread that creates the fragment, so the filter and sort tasks
	 * run on that thread.
	 */
	private final Handler handler = new Handler();
	private SymbolFilterAdapter symbolSelector = null;
	private OptionListAdapter sortOptions = null;

	//--------------------------------------------------------------------------------------------------------

	public HistoryFragment() {
		super(true);
	}

	//--------------------------------------------------------------------------------------------------------

	private void applySymbolFilter(String symbol) {
		if (symbol == null) {
			return;
		}

		// Each call cancels the pending filter and starts the 600 ms wait again, so picking
		// several symbols in quick succession applies only the last one.
		handler.removeCallbacks(filterTask);
		filterTask.setFilter(symbol);
		handler.postDelayed(filterTask, 600);

		Activity activity = this.getActivity();
		if (activity == null) {
			return;
		}
		Resources resources = activity.getResources();
		if (resources == null) {
			return;
		}
		// The subtitle changes at once, before the filter is applied; an empty symbol means no
		// filter and shows the all-symbols label.
		setSubtitle(symbol.length() == 0 ? resources.getString(R.string.all_symbols) : symbol);
	}

	//--------------------------------------------------------------------------------------------------------

	private void refreshList() {
		// A missing adapter or a failed refresh shows the no-data state; otherwise the list shows,
		// or the empty view when the adapter has no rows, and the summary is bound again.
		if (historyAdapter == null || !historyAdapter.refresh()) {
			updateVisibility(false, false);
		} else {
			updateVisibility(true, historyAdapter.isEmpty());
			summaryView.bindInfo();
		}
		setLoading(false);
		Activity activity = this.getActivity();
		if (activity != null) {
			// runOnUiThread runs the count refresh at once when already on the UI thread and posts
			// it from any other thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (symbolSelector != null) {
						symbolSelector.refreshCount();
					}
				}
			});
		}
	}

	//--------------------------------------------------------------------------------------------------------

	private void updateVisibility(boolean hasData, boolean canUpdate) {
		View dataView = null;
		View emptyView = null;
		View noDataView = null;
		View header = null;
		View divider = null;

		View view = getView();
		if (view == null) {
			return;
		}

		dataView = view.findViewById(R.id.history);
		emptyView = view.findViewById(R.id.empty_list);
		noDataView = view.findViewById(R.id.no_content);
		header = view.findViewById(R.id.header);
		divider = view.findViewById(R.id.divider);
		// If any of the five views is missing, the layout stays as it is.
		if (dataView == null || emptyView == null || noDataView == null ||
				header == null || divider == null)
		{
			return;
		}

		// Three states: no data shows only the no-content view; data with rows shows the list,
		// with header and divider on tablets only; data without rows hides the list and shows the
		// no-content and empty views together.
		if (!hasData) {
			// Already in the no-data state, so nothing needs to change.
			if (noDataView.getVisibility() == View.VISIBLE) {
				return;
			}
			dataView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);

			divider.setVisibility(View.GONE);
			header.setVisibility(View.GONE);
		} else if (!canUpdate) {
			noDataView.setVisibility(View.GONE);
			if (dataView.getVisibility() != View.VISIBLE) {
				dataView.setVisibility(View.VISIBLE);
				if (DisplayUtils.isTablet()) {
					divider.setVisibility(View.VISIBLE);
					header.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (dataView.getVisibility() == View.VISIBLE) {
				dataView.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
				header.setVisibility(View.GONE);
			}
			if (noDataView.getVisibility() != View.VISIBLE) {
				noDataView.setVisibility(View.VISIBLE);
			}
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	//--------------------------------------------------------------------------------------------------------

	private void setLoading(boolean status) {
		// The flag is read by addMenuItems and by the period menu handler; the menu refresh is run
		// on the UI thread.
		loading = status;
		Activity activity = this.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshOptionsMenu();
				}
			});
		}
	}

	//--------------------------------------------------------------------------------------------------------

	private void applySortSettings()
	{
		TerminalTrade terminal = Terminal.getInstance();
		if (terminal == null) {
			return;
		}
		int sortMode = terminal.tradeHistorySortMode();
		if (sortOptions != null) {
			// Passes the terminal's current sort mode and direction to the sort option list so its
			// state matches the active sort.
			sortOptions.setSortState(sortMode, terminal.tradeHistorySortDirection());
		}
	}

	//--------------------------------------------------------------------------------------------------------

	@Override
	public void addMenuItems(Menu menu, MenuInflater inflater)
	{
		// While loading, only the period item is added, so no symbol or sort change can start
		// during a period load; the sort item is also left off on tablets.
		if (!loading) {
			MenuItem filterItem = menu.add(0, R.id.menu_history_symbols, 1, R.string.symbol);
			filterItem.setIcon(DisplayUtils.isTablet() ? R.drawable.ic_menu_symbols : R.drawable.ic_change_symbol);
			filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			if (!DisplayUtils.isTablet()) {
				MenuItem sortItem = menu.add(0, R.id.menu_history_sort, 1, R.string.sort);
				sortItem.setIcon(R.drawable.ic_menu_sort);
				sortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}

		MenuItem periodItem = menu.add(0, R.id.menu_periodicity, 1, R.string.period);
		if (periodSelector != null) {
			periodItem.setIcon(periodSelector.getSelectedIconRes());
		} else {
			periodItem.setIcon(R.drawable.ic_date);
		}
		periodItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// The progress bar replaces the period icon as the item's action view until loading ends
		// and the menu is built again.
		if (loading) {
			LayoutInflater li = getActivity().getLayoutInflater();
			View progressBar = li.inflate(
				R.layout.action_progress_bar,
				null
			);
			periodItem.setActionView(progressBar);
		}
	}

	//--------------------------------------------------------------------------------------------------------

	@Override
	public void onCustomPeriodCancelled() {
	}

	//--------------------------------------------------------------------------------------------------------

	@Override
	public void onCustomPeriodSelected(long from, long to) {
		// Index 4, the custom entry, is marked even when the terminal refuses the range; the range
		// itself is stored only when tradePeriod accepts it.
		if (periodSelector != null) {
			periodSelector.setSelectedIndex(4);
		}
		TerminalTrade trade = Terminal.getInstance();
		if (trade == null) {
			return;
		}
		if (trade.tradePeriod(from, to)) {
			if (periodSelector != null) {
				periodSelector.setCustomRange(from, to);
			}
			setLoading(true);
		}
	}

	//--------------------------------------------------------------------------------------------------------

	@Override
	public void onSortChanged(int sortMode, boolean ascending) {
		// Called through the adapter's sort listener; a sort still pending is replaced by this
		// one, which runs on the next handler turn.
		if (sortTask != null && handler != null) {
			handler.removeCallbacks(sortTask);
			sortTask.setSort(sortMode, ascending);
			handler.post(sortTask);
		}
	}

	//--------------------------------------------------------------------------------------------------------

	@Override
	public void onEvent(int event, int status, Object object) {
		// Event 1001, subscribed in onResume, rebuilds the list from what the terminal now holds.
		refreshList();
	}

	//--------------------------------------------------------------------------------------------------------

	final private TerminalEventListener refreshListener = new TerminalEventListener() {
		// Subscribed to event 1002. It always switches to the no-data state and, like a refresh,
		// ends the loading state.
		public void onEvent(int eventID, int eventType, Object eventData) {
			updateVisibility(false, true);
			setLoading(false);
		}
	};

	//--------------------------------------------------------------------------------------------------------

	final private TerminalEventListener periodListener = new TerminalEventListener() {
		public void onEvent(int eventID, int eventType, Object eventData) {
			// Subscribed to event 1; only event id 3 applies the selected period and symbol filter
			// again and refreshes the list.
			if (eventID == 3) {
				applyPeriodicity(periodSelector.getSelectedIndex());
				applySymbolFilter(symbolSelector.getSymbol());
				refreshList();
			}
		}
	};

	//--------------------------------------------------------------------------------------------------------

	final private TerminalEventListener symbolsListener = new TerminalEventListener() {
		public void onEvent(int eventID, int eventType, Object eventData) {
			// Subscribed to event 10 only when a symbol selector exists; it refreshes the
			// per-symbol counts.
			if (symbolSelector != null) {
				symbolSelector.refreshCount();
			}
		}
	};

	//--------------------------------------------------------------------------------------------------------

	public void applyPeriodicity(int periodicity) {
		TerminalTrade trade = Terminal.getInstance();
		if (trade == null) {
			return;
		}

		// 4 is the custom period, which asks the user for a date range
		if (periodicity != 4) {
			if (periodSelector != null) {
				periodSelector.setSelectedIndex(periodicity);
			}
			// Loading starts only if the terminal accepts the new period; refreshList or event
			// 1002 ends it.
			if (trade.tradePeriod(periodicity)) {
				setLoading(true);
			}
		} else {
			long range[] = new long[2];
			// tradePeriod fills range with the current bounds, which fill in the dialog's pickers;
			// the period itself changes later, in onCustomPeriodSelected.
			if (trade.tradePeriod(range)) {
				Bundle args = new Bundle();
				args.putLong("from", range[0]);
				args.putLong("to", range[1]);
				CustomPeriodDialog customDataPeriod = new CustomPeriodDialog();
				customDataPeriod.setArguments(args);
				// The dialog keeps only a weak reference to this fragment; if the activity
				// implements PeriodListener, the dialog reports to the activity instead.
				customDataPeriod.setListener(this);
				Activity activity = getActivity();
				if (activity != null) {
					customDataPeriod.show(activity.getFragmentManager(), "");
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_history, container, false);
	}

	//--------------------------------------------------------------------------------------------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view == null) {
			return;
		}

		// On tablets a tap opens a details popup over the row; on phones the tapped row is toggled
		// in place.
		if (DisplayUtils.isTablet() && historyAdapter != null) {
			Activity activity = getActivity();
			TradeFragment.TradeActionListener actionListener = null;
			if (activity instanceof TradeFragment.TradeActionListener) {
				actionListener = (TradeFragment.TradeActionListener) activity;
			}

			FragmentManager fm = this.getFragmentManager();
			Object object = view.getTag();
			if (fm == null) {
				return;
			}

			if (object instanceof TradeRecord) {
				TradeDetailsPopup detailsPopup =
					new TradeDetailsPopup(activity, actionListener);
				detailsPopup.showPosition((TradeRecord)object, true);

				// Show popup at selected record
				View popupView = detailsPopup.getContentView();
				MainActivity mainActivity = (MainActivity)getActivity();
				if (mainActivity != null && popupView != null) {
					// The popup is centred on the last touch, so a touch at x 400 with a 300-wide
					// popup places it at x 250; y is moved up by the popup and row heights
					// together.
					int yOffset = popupView.getMeasuredHeight() + view.getMeasuredHeight();
					mainActivity.showPopupAt(
						detailsPopup, view,
						historyAdapter.getLastTouchX() - popupView.getMeasuredWidth() / 2,
						-yOffset
					);
				}
			}
		} else if (view instanceof TradeRecordView) {
			TradeRecordView recordView = (TradeRecordView)view;
			recordView.toggle();
		}
	}

	//--------------------------------------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null) {
			return false;
		}

		Activity activity = getActivity();
		if (activity == null) {
			return super.onOptionsItemSelected(item);
		}

		switch (item.getItemId()) {
			case R.id.menu_history_symbols: {
				final View view = activity.findViewById(R.id.menu_history_symbols);
				WrappedPopup.WrappedPopupBuilder builder = new WrappedPopup.WrappedPopupBuilder(activity);
				builder.setAdapter(symbolSelector);
				builder.setOnItemSelectListener(new WrappedPopup.WrappedPopupBuilder.ItemSelectListener() {
					@Override
					public void onItemSelected(int id) {
						if (symbolSelector != null) {
							symbolSelector.selectSymbol(id);
							applySymbolFilter(symbolSelector.getSymbol());
						}
					}
				});
				showPopupAnchored(builder, view);
				break;
			}

			case R.id.menu_periodicity: {
				// Period changes are ignored while a period is loading, and the menu item still
				// counts as handled.
				if (loading) {
					return true;
				}

				final View view = activity.findViewById(R.id.menu_periodicity);
				WrappedPopup.WrappedPopupBuilder builder = new WrappedPopup.WrappedPopupBuilder(getActivity());
				// Created here when onViewCreated did not create it, which happens when there was
				// no activity at that point.
				if (periodSelector == null) {
					periodSelector = new PeriodAdapter(activity);
				}
				builder.setAdapter(periodSelector);
				builder.setOnItemSelectListener(new WrappedPopup.WrappedPopupBuilder.ItemSelectListener() {
					@Override
					public void onItemSelected(int id) {
						applyPeriodicity(id);
					}
				});
				showPopupAnchored(builder, view);
				return true;
			}

			case R.id.menu_history_sort: {
				final View view = activity.findViewById(R.id.menu_history_sort);
				WrappedPopup.WrappedPopupBuilder builder = new WrappedPopup.WrappedPopupBuilder(activity);
				builder.setAdapter(sortOptions);
				builder.setOnItemSelectListener(new WrappedPopup.WrappedPopupBuilder.ItemSelectListener() {
					@Override
					public void onItemSelected(int id) {
						OptionListAdapter.OptionItem item = (OptionListAdapter.OptionItem)sortOptions.getItem(id);
						TerminalTrade terminal = Terminal.getInstance();
						if (item == null || terminal == null) {
							return;
						}
						// For example, with mode 2 ascending active, picking mode 2 gives
						// descending, while picking mode 3 keeps ascending.
						int sortBy = terminal.tradeHistorySortMode();
						boolean sortAscending = terminal.tradeHistorySortDirection();
						handler.removeCallbacks(sortTask);
						// Choosing the current sort mode again flips the direction
						sortTask.setSort(item.id, sortAscending ^ (sortBy == item.id));
						handler.post(sortTask);
					}
				});
				showPopupAnchored(builder, view);
				break;
			}

			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		// The symbol and sort cases end here after showing their popups.
		return super.onOptionsItemSelected(item);
	}

	//--------------------------------------------------------------------------------------------------------

	@Override
	public void onPause() {
		super.onPause();
		TerminalPublisher terminal = Terminal.getInstance();
		if (terminal == null) {
			return;
		}

		// Removes the same four subscriptions onResume made, with the same listener objects, so no
		// events arrive while paused.
		terminal.unsubscribe((short) 1001, this);
		terminal.unsubscribe((short) 1002, refreshListener);
		terminal.unsubscribe((short) 1, periodListener);

		if (symbolSelector != null) {
			terminal.unsubscribe((short) 10, symbolsListener);
		}
	}

	//--------------------------------------------------------------------------------------------------------

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt before subscribing, so changes made while paused are shown.
		refreshList();

		TerminalPublisher terminal = Terminal.getInstance();
		if (terminal == null) {
			return;
		}

		if (symbolSelector != null) {
			symbolSelector.refreshCount();
		}

		// Event 1001 refreshes the list, 1002 shows the no-data state, 1 handles period changes
		// and 10 updates symbol counts.
		terminal.subscribe((short) 1001, this);
		terminal.subscribe((short) 1002, refreshListener);
		terminal.subscribe((short) 1, periodListener);

		if (symbolSelector != null) {
			terminal.subscribe((short) 10, symbolsListener);
		}
	}

	//--------------------------------------------------------------------------------------------------------

	@Override
	public void onStart() {
		super.onStart();

		setTitleResource(R.string.tab_history);
		clearActivityState();
		if (symbolSelector != null) {
			setSubtitle(symbolSelector.getSymbolOrAll());
		}

		TerminalTrade terminal = Terminal.getInstance();
		if (terminal != null) {
			// Restores the saved sort into the terminal, mode 1 ascending by default, before the
			// option list takes its state from the terminal.
			terminal.tradeHistorySort(
				Settings.getInt("History.Sort", 1),
				Settings.getBoolean("History.Sort.Direction", true)
			);
		}
		applySortSettings();
	}

	//--------------------------------------------------------------------------------------------------------

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		Activity activity = getActivity();
		if (activity != null) {
			// All three selectors are created only when an activity is present; later code checks
			// symbolSelector to know whether that happened.
			symbolSelector = new SymbolFilterAdapter(activity);
			periodSelector = new PeriodAdapter(rootView.getContext());
			sortOptions = new OptionListAdapter(activity, true);
		}

		ListView listView = rootView.findViewById(R.id.history);
		if (listView != null) {
			summaryView = new HistoryInfoView(getActivity());
			historyAdapter = new TradeHistoryAdapter(getActivity(), this);
			if (!DisplayUtils.isTablet()) {
				// On phones the summary scrolls with the list as a header that cannot be selected.
				listView.addHeaderView(summaryView, null, false);
			}
			listView.setAdapter(historyAdapter);
			listView.setOnItemClickListener(this);
		}

		// Add header for tablets
		if (!DisplayUtils.isTablet()) {
			View header = rootView.findViewById(R.id.header);
			View divider = rootView.findViewById(R.id.divider);
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
			if (header != null) {
				header.setVisibility(View.GONE);
			}
		} else {
			ViewGroup header = rootView.findViewById(R.id.header);
			if (header != null) {
				// Tablets get the adapter's column header row in the fixed header area.
				header.addView(historyAdapter.createHeaderRow());
			}
		}

		if (symbolSelector != null) {
			// The first period and filter requests run only once the selectors exist, and the menu
			// is rebuilt to show them.
			applyPeriodicity(periodSelector.getSelectedIndex());
			applySymbolFilter(symbolSelector.getSymbol());
			getActivity().invalidateOptionsMenu();
		}

		Analytics.WindowEvent.HISTORY.trackWindow();
	}

	private class FilterTask implements Runnable {

		//--------------------------------------------------------------------------------------------------------

		private String filter = null;

		//--------------------------------------------------------------------------------------------------------

		public void setFilter(String filter) {
			this.filter = filter;
		}

		//--------------------------------------------------------------------------------------------------------

		public void run() {
			TerminalTrade terminal = Terminal.getInstance();
			if (terminal == null) {
				return;
			}

			// A null or empty filter clears the terminal's symbol filter.
			if (TextUtils.isEmpty(filter)) {
				terminal.tradeHistoryFilter(null);
			} else {
				// The symbol is wrapped in an MQString for the terminal call and released right
				// after it.
				MQString filterString = new MQString();
				filterString.addString(filter);
				terminal.tradeHistoryFilter(filterString);
				filterString.release();
			}
		}

		//--------------------------------------------------------------------------------------------------------

	}

	//--------------------------------------------------------------------------------------------------------

	private class SortTask implements Runnable {

		//--------------------------------------------------------------------------------------------------------

		private int sortMode = 0;
		private boolean ascending = false;

		//--------------------------------------------------------------------------------------------------------

		public void setSort(int sortMode, boolean ascending) {
			// The choice is saved to Settings at once, so onStart restores it even if the posted
			// run never happens.
			this.sortMode = sortMode;
			this.ascending = ascending;
			Settings.putInt("History.Sort", sortMode);
			Settings.putBoolean("History.Sort.Direction", ascending);
		}

		//--------------------------------------------------------------------------------------------------------

		public void run() {
			TerminalTrade terminal = Terminal.getInstance();
			if (terminal == null) {
				return;
			}

			// Sorts in the terminal, tells the list its data changed, then updates the sort option
			// list on the UI thread.
			terminal.tradeHistorySort(sortMode, ascending);
			historyAdapter.notifyDataSetInvalidated();
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						applySortSettings();
					}
				});
			}
		}

		//--------------------------------------------------------------------------------------------------------

	}

}
