/*
 * Shows a summary of the trade history's money totals in an inflated layout. The constructor
 * inflates the layout and caches the profit and loss colors. bindInfo then asks the terminal
 * singleton to fill the HistoryInfoRecord and writes each total into its text view. Profit,
 * credit, deposit and withdrawal lines are hidden when their value is zero. Balance is written
 * whenever its view exists. The colors are loaded in the constructor, so they are ready before
 * bindInfo can run.
 */
package com.raldavo.serformance.ui.history;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.HistoryInfoRecord;

public class HistoryInfoView extends FrameLayout {

    /**
     * The same record is passed to the terminal on each bindInfo call to receive the totals, so it
     * holds the last fetched values.
     */
    private HistoryInfoRecord info = new HistoryInfoRecord();

    private int profitColor;
    private int lossColor;

    public HistoryInfoView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with this frame as root, so the views bindInfo finds by id are children of this
        // view.
        inflater.inflate(R.layout.control_history_period_info, this);

        // Set up color information.
        Resources res = getResources();
        profitColor = res.getColor(R.color.color_direction_up);
        lossColor = res.getColor(R.color.color_direction_down);
    }

    /**
     * Returns false, leaving every view as it was, when there is no terminal or the terminal
     * reports failure filling the record. Otherwise it updates the lines and returns true.
     */
    public boolean bindInfo() {

        boolean ok;

        TerminalTrade terminal = Terminal.getInstance();

        ok = false;

        if ((null != terminal) && terminal.tradeHistoryInfo(info)) {

            View v;
            TextView tv;
            String text;

            v = findViewById(R.id.profit_line);

            // A zero profit hides the whole line. A negative profit, e.g. -12.5, is shown in the
            // loss color, and any positive profit in the profit color.
            if (info.profit != 0) {

                tv = findViewById(R.id.profit);

                if (null != tv) {

                    // The record's digits field sets the decimal places for every amount formatted
                    // here.
                    text = ValueFormatter.formatMoney(info.profit, info.digits);

                    tv.setText(text);

                    if (info.profit < 0) {

                        tv.setTextColor(lossColor);

                    } else {

                        tv.setTextColor(profitColor);
                    }
                }

                v.setVisibility(VISIBLE);

            } else {

                v.setVisibility(GONE);
            }

            v = findViewById(R.id.credit_line);

            if (info.credit != 0) {

                tv = findViewById(R.id.credit);

                if (null != tv) {

                    text = ValueFormatter.formatMoney(info.credit, info.digits);

                    tv.setText(text);
                }

                v.setVisibility(VISIBLE);

            } else {

                v.setVisibility(GONE);
            }

            v = findViewById(R.id.deposit_line);

            if (info.deposit != 0) {

                tv = findViewById(R.id.deposit);

                if (null != tv) {

                    text = ValueFormatter.formatMoney(info.deposit, info.digits);

                    tv.setText(text);
                }

                v.setVisibility(VISIBLE);

            } else {

                v.setVisibility(GONE);
            }

            v = findViewById(R.id.withdrawal_line);

            if (info.withdrawal != 0) {

                tv = findViewById(R.id.withdrawal);

                if (null != tv) {

                    text = ValueFormatter.formatMoney(info.withdrawal, info.digits);

                    tv.setText(text);
                }

                v.setVisibility(VISIBLE);

            } else {

                v.setVisibility(GONE);
            }

            // Balance has no line toggle and is written even when it is zero.
            tv = findViewById(R.id.balance);

            if (null != tv) {

                text = ValueFormatter.formatMoney(info.balance, info.digits);

                tv.setText(text);
            }

            ok = true;
        }

        return ok;
    }
}
