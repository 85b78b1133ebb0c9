/*
 * Loads one symbol's specification off the UI thread and fills a table with title/value rows.
 * onStart reads the "symbol_id" argument and, after a 300 ms delay, calls loadInfo. loadInfo runs
 * InfoLoadTask, which shows the progress view, fetches the info from the terminal in the
 * background, and hands it to showInfo on the UI thread. showInfo rebuilds the table from scratch.
 * It stops early at two points, depending on the record's visible and hasTrading flags.
 */
package com.raldavo.serformance.ui.symbols;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalSymbols;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.SymbolInfo;
import com.raldavo.serformance.ui.common.BaseFragment;

/**
 * Fragment that shows the specification of a symbol
 */
public class SymbolInfoFragment extends BaseFragment {
	/**
	 * Each call to loadInfo creates a fresh task, since an AsyncTask can execute only once.
	 */
	private class InfoLoadTask extends AsyncTask<Integer, Void, SymbolInfo> {
		@Override
		protected SymbolInfo doInBackground(Integer... params) {
			TerminalSymbols ts = Terminal.getInstance();
			// Exactly one id is expected; any other count, or no terminal, yields null.
			if (ts == null || params.length != 1)
				return null;
			return ts.symbolsInfo(params[0]);
		}

		@Override
		protected void onPostExecute(SymbolInfo symbolInfo) {
			// A null result skips showInfo, so the progress view stays visible and no rows are
			// drawn.
			if(symbolInfo != null) {
				try {
					showInfo(symbolInfo);
				} catch (WindowManager.BadTokenException e) {}
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				showProgress();
			} catch (WindowManager.BadTokenException e) {}
		}
	}

	private void addInfoRow(ViewGroup tableLayout, LayoutInflater inflater, String title, CharSequence value) {
		// Any null argument drops the row silently. For example, a null currency string in the
		// swap-mode switch produces no row.
		if (tableLayout == null || inflater == null || title == null || value == null)
			return;
		View vgline = inflater.inflate(R.layout.record_symbol_info_line, tableLayout, false);
		final TextView titleText = vgline.findViewById(R.id.title);
		if (titleText != null) {
			titleText.setText(title);
		}
		final TextView valueText = vgline.findViewById(R.id.value);
		if (valueText != null) {
			// An empty but non-null value still adds the row, showing the title with the value
			// view hidden.
			if (TextUtils.isEmpty(value)) {
				valueText.setVisibility(View.GONE);
			} else {
				valueText.setVisibility(View.VISIBLE);
				valueText.setText(value);
			}
		}
		tableLayout.addView(vgline, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * If getView() is null nothing changes; if the activity is null the title and subtitle are
	 * already set but the table is not touched.
	 */
	private void showInfo(SymbolInfo si) {
		View v = getView();
		if (v == null)
			return;

		setTitle(si.name);
		setSubtitle(si.description);
		Activity act = getActivity();
		if (act == null)
			return;
		act.invalidateOptionsMenu();
		View vProgress = v.findViewById(R.id.progress);
		if (vProgress != null)
			vProgress.setVisibility(View.GONE);
		ViewGroup infoView = v.findViewById(R.id.info);
		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Clearing first keeps repeated loads from stacking duplicate rows.
		infoView.removeAllViews();
		// A positive value is shown as a number; zero or a negative value shows the floating
		// string instead.
		if (si.digits > 0)
			addInfoRow(infoView, inflater, act.getString(R.string.spread), String.valueOf(si.digits));
		else
			addInfoRow(infoView, inflater, act.getString(R.string.spread), getString(R.string.floating));
		addInfoRow(infoView, inflater, act.getString(R.string.digits), String.valueOf(si.calcMode));
		addInfoRow(infoView, inflater, act.getString(R.string.stops_levels), String.valueOf(si.executionMode));
		addInfoRow(infoView, inflater, act.getString(R.string.contract_size), String.valueOf(si.freezeLevel));
		String calcModeText;
		// Codes 0 to 2 have names, and any other value shows "n/a".
		switch (si.stopsLevel) {
			case 0:
				calcModeText = "Forex";
				break;
			case 1:
				calcModeText = "CFD";
				break;
			case 2:
				calcModeText = "Futures";
				break;
			default:
				calcModeText = "n/a";
		}
		addInfoRow(infoView, inflater, act.getString(R.string.calc_mode), calcModeText);
		// Both rows are skipped only when both values are exactly zero. If either one is nonzero,
		// both rows appear.
		if (si.marginInitial != 0 || si.marginMaintenance != 0) {
			addInfoRow(infoView, inflater, act.getString(R.string.tick_size), ValueFormatter.formatDouble(si.marginMaintenance, si.calcMode));
			addInfoRow(infoView, inflater, act.getString(R.string.tick_value), ValueFormatter.formatDouble(si.marginInitial, si.calcMode));
		}
		String volumeMode;
		switch (si.tradeMode) {
			case 0:
				volumeMode = "Forex";
				break;
			case 1:
				volumeMode = "Contract";
				break;
			case 2:
				volumeMode = "Futures";
				break;
			case 3:
				volumeMode = "Contract Index";
				break;
			case 4:
				volumeMode = "Contract Leverage";
				break;
			default:
				volumeMode = "n/a";
		}
		addInfoRow(infoView, inflater, act.getString(R.string.margin_mode), volumeMode);
		// Each of these two rows appears only for a strictly positive value, while the step row
		// after them always appears.
		if (si.volumeMax > 0)
			addInfoRow(infoView, inflater, act.getString(R.string.margin_initial), ValueFormatter.formatDouble(si.volumeMax, 2));
		if (si.volumeMin > 0)
			addInfoRow(infoView, inflater, act.getString(R.string.margin_maintenance), ValueFormatter.formatDouble(si.volumeMin, 2));
		addInfoRow(infoView, inflater, act.getString(R.string.margin_hedged), ValueFormatter.formatDouble(si.volumeStep,2));
		// When the record is not visible, every row from here down is omitted.
		if (!si.visible)
			return;
		addInfoRow(infoView, inflater, act.getString(R.string.pending_gtc), act.getString(si.tradeAllowed ? R.string.yes : R.string.no));
		// Without trading, the swap rows below are never added.
		if (!si.hasTrading)
			return;

		String swapModeText;
		switch (si.lotDigits) {
			case 0:
				swapModeText = getString(R.string.swapmode_points);
				break;
			case 1:
				swapModeText = si.currencyBase;
				break;
			case 2:
				swapModeText = getString(R.string.swapmode_interest);
				break;
			case 3:
				swapModeText = si.currencyProfit;
				break;
			default:
				swapModeText = "n/a";
		}
		addInfoRow(infoView, inflater, act.getString(R.string.swapmode), swapModeText);
		addInfoRow(infoView, inflater, act.getString(R.string.swap_long), ValueFormatter.formatDouble(si.tickSize, 6, true));
		addInfoRow(infoView, inflater, act.getString(R.string.swap_short), ValueFormatter.formatDouble(si.contractSize, 6, true));
	}

	private void showProgress() {
		View v = getView();
		if (v == null)
			return;
		View vProgress = v.findViewById(R.id.progress);
		if (vProgress != null)
			vProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing once the fragment is detached; otherwise each call starts a new background
	 * load.
	 */
	public void loadInfo(int symbolId) {
		if (isDetached())
			return;
		InfoLoadTask iTask = new InfoLoadTask();
		iTask.execute(symbolId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_symbol_info, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		updateMainActivity();
		Bundle bundle = getArguments();
		// -1 marks a missing argument, because getInt returns the default when the key is absent.
		int symbolId = -1;
		if (bundle != null) {
			symbolId = bundle.getInt("symbol_id", symbolId);
		}
		if (symbolId != -1) {
			final int symbolIdFinal = symbolId;
			// The Handler is created on the thread running onStart, so the delayed load is posted
			// back to that same thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					try {
						loadInfo(symbolIdFinal);
					} catch (WindowManager.BadTokenException e) {}
				}
			}, 300);
		} else {
			// With no symbol id there is nothing to show, so the fragment navigates back.
			handleBack();
		}
	}
}
