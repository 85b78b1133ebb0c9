/*
 * Edits the input parameters of one chart indicator. onViewCreated reads the window and indicator
 * indexes and the display name from the arguments, picks a settings provider by that name, and
 * loads indicatorInfo from Terminal history on first creation only. It then builds a ParamsAdapter
 * whose rows become header views of the list. Edited values reach indicatorInfo through
 * saveValues, and saveIndicator sends them to history when the Done item is chosen or
 * onFragmentShown runs. Index -1 for window or indicator marks an indicator being newly added.
 */
package com.raldavo.serformance.ui.indicators;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.TerminalHistory;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.types.IndicatorInfo;
import com.raldavo.serformance.ui.common.BaseFragment;

import unnamed.AccumulationDistributionSettings;
import unnamed.AcceleratorOscillatorSettings;
import unnamed.AlligatorSettings;
import unnamed.AverageDirectionalIndexSettings;
import unnamed.AverageTrueRangeSettings;
import unnamed.AwesomeOscillatorSettings;
import unnamed.BearsPowerSettings;
import unnamed.BollingerBandsSettings;
import unnamed.BullsPowerSettings;
import unnamed.DeMarkerSettings;
import unnamed.EnvelopesSettings;
import unnamed.ForceIndexSettings;
import unnamed.FractalsSettings;
import unnamed.GatorOscillatorSettings;
import unnamed.IchimokuLabelAdapter;
import unnamed.IntFieldCodec;
import unnamed.MacdSettings;
import unnamed.MarketFacilitationIndexSettings;
import unnamed.MomentumSettings;
import unnamed.MoneyFlowIndexSettings;
import unnamed.MovingAverageSettings;
import unnamed.OnBalanceVolumeSettings;
import unnamed.OscillatorMovingAverageSettings;
import unnamed.ParabolicSarSettings;
import unnamed.ParamsAdapter;
import unnamed.RelativeStrengthIndexSettings;
import unnamed.RelativeVigorIndexSettings;
import unnamed.StandardDeviationSettings;
import unnamed.StochasticOscillatorSettings;
import unnamed.VolumesSettings;
import unnamed.WilliamsPercentRangeSettings;

public class IndicatorParamsFragment extends BaseFragment implements View.OnClickListener {

    private ParamsAdapter paramsAdapter;

    private int windowIndex = -1;
    private int indicatorIndex = -1;
    private ParamsAdapter.ParamsProvider settingsType = null;
    /**
     * Filled in place by historyIndicatorInfo and edited in place by the adapter; every step works
     * on this single object.
     */
    private IndicatorInfo indicatorInfo = new IndicatorInfo();

    // ------------------------------------------------------------------------

    public IndicatorParamsFragment() {
        super(2);
    }

    /**
     * Copies row values into indicatorInfo first, then writes them to history. An existing
     * indicator is updated at its indexes. For a new one, a failed update deletes the pending
     * indicator and returns false; otherwise the result is whether historyIndicatorAdd returns
     * nonzero.
     */
    private boolean saveIndicator() {
        TerminalHistory history = Terminal.getInstance();
        if (history == null) {
            return false;
        }
        paramsAdapter.saveValues();
        if (windowIndex != -1 && indicatorIndex != -1) {
            return history.historyIndicatorUpdate(windowIndex, indicatorIndex, indicatorInfo);
        } else {
            if (!history.historyIndicatorUpdate(indicatorInfo)) {
                history.historyIndicatorDelete();
                return false;
            }
            return history.historyIndicatorAdd(false) != 0;
        }
    }

    /**
     * Maps the exact, case-sensitive display name to a settings provider. An empty or unknown name
     * gives null, which makes onViewCreated go back on first load.
     */
    private ParamsAdapter.ParamsProvider createSettings(String indicatorName) {
        if (TextUtils.isEmpty(indicatorName)) {
            return null;
        }

        Activity context = getActivity();

        String name = indicatorName;
        if ("Moving Average".equals(name)) return new MovingAverageSettings(context);
        if ("Bollinger Bands".equals(name)) return new BollingerBandsSettings(context);
        if ("Average Directional Movement Index".equals(name)) return new AverageDirectionalIndexSettings(context);
        if ("Envelopes".equals(name)) return new EnvelopesSettings(context);
        if ("Standard Deviation".equals(name)) return new StandardDeviationSettings(context);

        if ("Ichimoku Kinko Hyo".equals(name)) return new IchimokuLabelAdapter(context);
        if ("Average True Range".equals(name)) return new AverageTrueRangeSettings(context);
        if ("Bears Power".equals(name)) return new BearsPowerSettings(context);
        if ("Bulls Power".equals(name)) return new BullsPowerSettings(context);
        if ("Commodity Channel Index".equals(name)) return new IntFieldCodec(context);
        if ("DeMarker".equals(name)) return new DeMarkerSettings(context);
        if ("Force Index".equals(name)) return new ForceIndexSettings(context);
        if ("Momentum".equals(name)) return new MomentumSettings(context);
        if ("Moving Average of Oscillator".equals(name)) return new OscillatorMovingAverageSettings(context);
        if ("Relative Strength Index".equals(name)) return new RelativeStrengthIndexSettings(context);
        if ("Relative Vigor Index".equals(name)) return new RelativeVigorIndexSettings(context);
        if ("Williams' Percent Range".equals(name)) return new WilliamsPercentRangeSettings(context);

        if ("Accumulation/Distribution".equals(name)) return new AccumulationDistributionSettings(context);
        if ("Money Flow Index".equals(name)) return new MoneyFlowIndexSettings(context);
        if ("On Balance Volume".equals(name)) return new OnBalanceVolumeSettings(context);
        if ("Volumes".equals(name)) return new VolumesSettings(context);

        if ("Accelerator Oscillator".equals(name)) return new AcceleratorOscillatorSettings(context);
        if ("Awesome Oscillator".equals(name)) return new AwesomeOscillatorSettings(context);
        if ("Gator Oscillator".equals(name)) return new GatorOscillatorSettings(context);
        if ("Alligator".equals(name)) return new AlligatorSettings(context);
        if ("Market Facilitation Index".equals(name)) return new MarketFacilitationIndexSettings(context);
        if ("Parabolic SAR".equals(name)) return new ParabolicSarSettings(context);
        if ("Fractals".equals(name)) return new FractalsSettings(context);

        if ("MACD".equals(name)) return new MacdSettings(context);
        if ("Stochastic Oscillator".equals(name)) return new StochasticOscillatorSettings(context);

        return null;
    }

    private void setupParamsList() {
        View v = getView();
        if (v == null) {
            return;
        }
        final ListView list = v.findViewById(R.id.params_list);
        // Each adapter row is built once with no convertView and added as a list header, so the
        // rows are never recycled. The empty ArrayAdapter only lets the headers be shown.
        for (int i = 0; i < paramsAdapter.getCount(); i ++) {
            list.addHeaderView(paramsAdapter.getView(i, null, null));
        }
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1));

        Button resetButton = v.findViewById(R.id.reset);
        if (resetButton != null) {
            resetButton.setOnClickListener(this);
        }

        // Invalidate the list views on the next message loop pass
        Handler handler = new Handler();
        // A zero delay runs the invalidate after the current message, once the list has been
        // attached.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                list.invalidateViews();
            }
        }, 0);
    }

    @Override
    public void onFragmentShown() {
        if (paramsAdapter != null) {
            // Saves whenever the fragment is shown, but only once the adapter exists.
            saveIndicator();
        }
    }

    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(0, R.id.menu_done, 0, R.string.button_done);
        if (item == null) {
            return;
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reset: {
                TerminalHistory history = Terminal.getInstance();
                if (history == null) {
                    return;
                }
                Bundle args = getArguments();
                if (args == null) {
                    return;
                }
                boolean ok;
                // Restores the default settings, then reloads them into indicatorInfo; the reload
                // runs only if the reset succeeded.
                if (windowIndex != -1 && indicatorIndex != -1) {
                    ok = history.historyIndicatorSettingsDefault(windowIndex, indicatorIndex) &&
                         history.historyIndicatorInfo(windowIndex, indicatorIndex, indicatorInfo);
                } else {
                    ok = history.historyIndicatorSettingsDefault() &&
                         history.historyIndicatorInfo(indicatorInfo);
                }
                if (ok) {
                    // Pushes the reloaded values from indicatorInfo back into the rows.
                    paramsAdapter.refreshValues();
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_indicator_params, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done: {
                if (paramsAdapter != null) {
                    // The save result is ignored; the screen returns to the root either way, and
                    // control then reaches the superclass handler.
                    saveIndicator();
                }
                resetToRoot();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        if (args != null) {
            setTitle(args.getString("name", ""));
        }
        updateMainActivity();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (paramsAdapter != null) {
            // Only copies row values into indicatorInfo; nothing is written to history here.
            paramsAdapter.saveValues();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setSaveEnabled(false);
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        TerminalHistory history = Terminal.getInstance();
        if (history == null) {
            return;
        }

        boolean modified = false;
        if (args != null) {
            windowIndex = args.getInt("window", -1);
            indicatorIndex = args.getInt("indicator", -1);
            settingsType = createSettings(args.getString("name"));
            // The "modified" flag is stored back into the arguments, so later view creations skip
            // reloading from history and indicatorInfo keeps its edits.
            modified = args.getBoolean("modified", false);
        }

        if (!modified) {
            if (args != null) {
                args.putBoolean("modified", true);
            }
            boolean ok;
            if (windowIndex != -1 && indicatorIndex != -1) {
                ok = history.historyIndicatorInfo(windowIndex, indicatorIndex, indicatorInfo);
            } else {
                ok = history.historyIndicatorInfo(indicatorInfo);
            }
            // A failed load or an unknown indicator name leaves nothing to edit, so the screen
            // goes back before any adapter is built.
            if (!ok || settingsType == null) {
                handleBack();
                return;
            }
        }

        paramsAdapter = new ParamsAdapter(this, indicatorInfo, settingsType);
        setupParamsList();
    }
}
