/*
 * Shows a confirmation dialog for deleting an order and, when the positive button is pressed,
 * passes the transaction from the fragment arguments to the terminal. onCreateDialog reads the
 * "transaction" parcelable to build the message, and onClick reads it again. The arguments must
 * therefore hold that key for the whole life of the fragment.
 */
package com.raldavo.serformance.ui.trade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.types.TradeTransaction;

public class DeleteOrderDialog extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle arguments = getArguments();
        TerminalTrade terminal = Terminal.getInstance();

        // Without a terminal instance the click is ignored and the dialog just closes.
        if (terminal == null) {
            return;
        }

        if (!arguments.containsKey("transaction")) {
            throw new IllegalArgumentException();
        }

        TradeTransaction trans = arguments.getParcelable("transaction");
        terminal.tradeTransaction(trans);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity context = getActivity();
        Bundle arguments = getArguments();
        TradeTransaction trans;
        if (!arguments.containsKey("transaction")) {
            throw new IllegalArgumentException();
        } else {
            trans = arguments.getParcelable("transaction");
        }

        if (trans == null) {
            throw new IllegalArgumentException();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The message is filled with the order number and the type name of the transaction's side.
        builder.setMessage(getString(R.string.delete_order_prompt, trans.order,
                TradeRecord.typeNameOf(trans.side)));
        builder.setTitle(R.string.order_delete);
        builder.setPositiveButton(R.string.delete, this);
        // Cancel has no listener, so it only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }
}
