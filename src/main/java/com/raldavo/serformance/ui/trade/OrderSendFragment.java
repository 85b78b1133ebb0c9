/*
 * Shows the progress and outcome of a single trade transaction passed in the "trade_transaction"
 * argument. onViewCreated subscribes the fragment to terminal events under id 2000. If the trade
 * context is idle, it submits the transaction; otherwise it shows the state already under way. A
 * Handler then calls run every 1000 ms so the terminal can check for timeouts. onEvent routes each
 * event to a show method; success enables the copy menu and schedules an automatic close after
 * 2000 ms. onDestroyView unsubscribes and stops the timeout loop.
 */
package com.raldavo.serformance.ui.trade;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.types.TradeTransaction;
import com.raldavo.serformance.ui.common.BaseFragment;

import java.util.Timer;
import java.util.TimerTask;

public class OrderSendFragment extends BaseFragment implements
        View.OnClickListener,
        TerminalEventListener,
        Runnable {

    /**
     * Read from the arguments in onCreate; when it is null, onStart leaves via handleBack.
     */
    private TradeTransaction transaction;
    /**
     * Text copied by the menu item: the request description once the request is sent, replaced by
     * result details on success when there are any.
     */
    private CharSequence resultInfo;
    /**
     * While this is non-null, run keeps rescheduling itself; each place that sets it to null ends
     * the timeout loop after the current tick.
     */
    private volatile Handler handler;
    /**
     * Gates the copy menu item; it is set only on a successful result.
     */
    private boolean resultReady = false;

    public OrderSendFragment() {
        super(2);
    }

    /**
     * Tablets reset to the root screen; other devices open the trade screen.
     */
    private void onDoneClicked() {
        if (DisplayUtils.isTablet()) {
            resetToRoot();
            return;
        }
        openScreen(MainScreen.TRADE);
    }

    /**
     * Clearing the handler stops the timeout checks once the request is accepted.
     */
    private void showRequestAccepted() {
        handler = null;
        View v = getView();
        if (v == null)
            return;
        TextView textView = v.findViewById(R.id.request_state);
        if (textView != null)
            textView.setText(R.string.request_accepted);
    }

    /**
     * A null result reports the common error. For event id 71, the result details are left out,
     * but the result message is still shown.
     */
    private void showResult(int eventId, Object result) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        if (result == null) {
            updateState(false, getString(R.string.request_common_error), null);
            return;
        }
        SpannableStringBuilder info = null;
        if (eventId != 71) {
            // For modification, suppress showing record details
            info = TradeTransaction.getResultInfo(activity, eventId, result);
        }
        updateState(true, TradeTransaction.getResultMessage(activity, eventId, result), info);
    }

    /**
     * Goes through updateState with failure, so the timeout loop stops and the copy item stays
     * hidden, then swaps the icon to not-done.
     */
    private void showError(int retcode) {
        View v = getView();
        if (v == null)
            return;
        updateState(false, getString(TradeTransaction.getErrorStringId(retcode)), null);
        ImageView ic = v.findViewById(R.id.icon);
        if (ic != null)
            ic.setBackgroundResource(R.drawable.ic_not_done);
    }

    /**
     * The existing order record is looked up only for a positive order ticket; otherwise the
     * request info is built with a null record. If the terminal is gone, the state text is already
     * updated but the info is not.
     */
    private void showRequestInWay(TradeTransaction transaction) {
        View v = getView();
        if (v == null)
            return;
        TextView textView = v.findViewById(R.id.request_state);
        if (textView != null)
            textView.setText(R.string.request_in_way);
        textView = v.findViewById(R.id.request_result_info);
        if (textView != null) {
            TerminalTrade terminal = Terminal.getInstance();
            if (terminal == null)
                return;
            TradeRecord record = null;
            if (transaction.order > 0)
                record = terminal.tradeGet(transaction.order);
            resultInfo = transaction.getRequestInfo(getActivity(), record);
            textView.setText(resultInfo);
        }
    }

    private void showInProcess() {
        View v = getView();
        if (v == null)
            return;
        TextView textView = v.findViewById(R.id.request_state);
        if (textView != null)
            textView.setText(R.string.request_in_process);
    }

    /**
     * The handler is cleared before any view checks, so the timeout loop stops even when the view
     * is gone. A null info keeps the earlier resultInfo, so a modification result can still copy
     * the request description.
     */
    private void updateState(boolean success, String message, SpannableStringBuilder info) {
        handler = null;
        if (info != null) {
            resultInfo = info;
        }
        View v = getView();
        Activity activity = getActivity();
        if ((v == null) || (activity == null))
            return;
        TextView textView = v.findViewById(R.id.request_state);
        if (textView != null) {
            textView.setText(message);
            textView.setGravity(Gravity.CENTER);
        }
        if (success) {
            textView = v.findViewById(R.id.request_result_info);
            if ((textView != null) && (info != null)) {
                textView.setText(info);
                textView.setVisibility(View.VISIBLE);
            }
            // Enable Copy Button
            resultReady = true;
            activity.invalidateOptionsMenu();
            // Switch icon to "ok"
            ImageView ic = v.findViewById(R.id.icon);
            if (ic != null)
                ic.setBackgroundResource(R.drawable.ic_done);
            // Set to "done"
            Button done = v.findViewById(R.id.button_done);
            done.setText(R.string.button_done);
            // After 2000 ms the task cancels its own timer, so the timer thread ends. If an
            // activity is still attached, it runs onDoneClicked on the UI thread.
            try {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        Activity act = getActivity();
                        if (act != null) {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onDoneClicked();
                                }
                            });
                        }
                    }
                }, 2000);
            } catch (IllegalStateException | IllegalArgumentException e) {
                // Ignored: the automatic close is optional
            }
        }
        // The progress spinner is hidden on both success and failure.
        View spin = v.findViewById(R.id.spinner_progress);
        if (spin != null)
            spin.setVisibility(View.GONE);
    }

    @Override
    public void addMenuItems(Menu menu, MenuInflater menuInflater) {
        // The item appears only after success; updateState calls invalidateOptionsMenu so the menu
        // is rebuilt once resultReady turns true.
        if (resultReady) {
            MenuItem send = menu.add(0, R.id.menu_copy, 1, R.string.copy_to_clipboard);
            send.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            send.setIcon(R.drawable.ic_copy);
        }
    }

    @Override
    public void onEvent(int type, int retcode, Object event_data) {
        // For event 0, retcode is passed on as the event id for the result. Event 138 is ignored,
        // 142 and 143 update the state text, and any other type is shown as an error, with the
        // type used as the code.
        switch (type) {
            case 0:
                showResult(retcode, event_data);
                break;
            case 138:
                break;
            case 142:
                showRequestAccepted();
                break;
            case 143:
                showInProcess();
                break;
            default:
                showError(type);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_done:
                onDoneClicked();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialize transaction
        Terminal terminal = Terminal.getInstance();
        Bundle args = getArguments();
        // With no terminal, the transaction stays null, and onStart then leaves the screen.
        if ((terminal != null) && (args != null)) {
            transaction = (TradeTransaction) args.getParcelable("trade_transaction");
            if (transaction == null)
                handleBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_send, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Terminal terminal = Terminal.getInstance();
        if ((terminal == null) || (transaction == null))
            return;

        View button = view.findViewById(R.id.button_done);
        if (button != null)
            button.setOnClickListener(this);
        View ic = view.findViewById(R.id.icon);
        if (ic != null)
            ic.setBackgroundResource(R.drawable.ic_processing);

        view.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDoneClicked();
            }
        });

        // Subscribing before the submission lets events from the new request reach this fragment.
        terminal.subscribe((short) 2000, this);

        // Submit trade sequence if needed
        if (!terminal.tradeContextBusy()) {
            terminal.tradeTransaction(transaction);
            showRequestInWay(transaction);
            getArguments().putParcelable("trade_transaction", null);
        }
        else if (terminal.tradeContextState() != 142) {
            showInProcess();
        }
        else {
            showRequestAccepted();
        }

        // The handler is assigned after the state call, so the loop starts in every branch,
        // including after showRequestAccepted.
        handler = new Handler();
        handler.postDelayed(this, 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TerminalPublisher terminal = Terminal.getInstance();
        if (terminal != null)
            terminal.unsubscribe((short) 2000, this);
        // The volatile field is read once into a local, so the null check and removeCallbacks use
        // the same handler.
        Handler h = handler;
        if (h != null)
            h.removeCallbacks(this);
        handler = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_copy) {
            Activity activity = getActivity();
            if ((activity == null) || (resultInfo == null))
                return false;
            ValueFormatter.copyToClipboard(activity, resultInfo.toString());
            Toast toast = Toast.makeText(activity, R.string.order_info_was_copied_to_clipboard, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {

        // Ensure we have a valid operation
        if (transaction == null)
            handleBack();

        super.onStart();

        updateAppBar();

        if ((transaction != null) && (transaction.command == 71))
            setTitleResource(R.string.modify);
        else
            setTitleResource(R.string.new_order);
    }

    /**
     * Each tick asks the terminal to check for timeouts and reschedules itself only while the
     * handler is set. A missing terminal ends the loop.
     */
    @Override
    public void run() {
        // Check timeout
        TerminalTrade terminal = Terminal.getInstance();
        if (terminal == null)
            return;
        terminal.tradeCheckTimeout();
        if (handler != null)
            handler.postDelayed(this, 1000);
    }
}
