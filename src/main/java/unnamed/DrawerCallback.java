/*
 * Adds a header above the drawer list that shows the account login, its server, and a connection
 * state text. attach inflates the header and wires it. refresh reads the terminal for the account.
 * setNetworkState stores the state and redraws. Until attach has run, refresh does nothing. A tap
 * forwards to the subclass's onAccountsRequested.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;

/**
 * The account header of the phone drawer: the current account and its connection state, above
 * the menu list. Tapping it asks for the accounts list.
 */
public abstract class DrawerCallback implements View.OnClickListener {

    private TextView titleView;
    private TextView infoView;
    /**
     * Starts at -1 until setNetworkState is called; any value outside 0 to 3 clears the state
     * text.
     */
    private int networkState = -1;

    public abstract void onAccountsRequested();

    /**
     * Puts the header right above the list, outside it, so list positions stay menu positions.
     */
    public void attach(Activity activity, ListView list) {
        final ViewGroup parent = (ViewGroup) list.getParent();
        if (parent == null)
            return;
        final View header = activity.getLayoutInflater().inflate(R.layout.drawer_header, parent, false);
        // Inserting at the list's own index puts the header directly above it and pushes the list
        // down one place.
        parent.addView(header, parent.indexOfChild(list));
        header.setOnClickListener(this);
        titleView = header.findViewById(R.id.drawer_account);
        infoView = header.findViewById(R.id.drawer_account_state);
        refresh();
    }

    public void refresh() {
        if (titleView == null || infoView == null)
            return;

        final Terminal terminal = Terminal.getInstance();
        // With no terminal the login counts as 0, so the header shows no_account.
        final long login = terminal == null ? 0 : terminal.getAccountId();
        if (login <= 0) {
            titleView.setText(R.string.no_account);
        } else {
            final String server = terminal.getServerName();
            // For example, login 1234 on server "Demo" shows "1234 - Demo"; without a server name
            // it shows "1234".
            titleView.setText(server == null ? String.valueOf(login) : login + " - " + server);
        }

        switch (networkState) {
            case 0:
                infoView.setText(R.string.disconnected);
                break;
            case 1:
            // States 1 and 2 both show the connecting text.
            case 2:
                infoView.setText(R.string.connecting);
                break;
            case 3:
                infoView.setText(R.string.connected);
                break;
            default:
                infoView.setText(null);
                break;
        }
    }

    public void setNetworkState(int state) {
        // The state is stored before refresh, so the account line and the state text are redrawn
        // together.
        networkState = state;
        refresh();
    }

    @Override
    public void onClick(View v) {
        onAccountsRequested();
    }
}
