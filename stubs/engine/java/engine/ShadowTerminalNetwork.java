/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.TerminalNetwork's native methods, run in memory. The
 * connection itself lives in Engine.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.raldavo.serformance.terminal.TerminalNetwork;
import com.raldavo.serformance.tools.MQString;

@Implements(value = TerminalNetwork.class, isInAndroidSdk = false)
public class ShadowTerminalNetwork extends ShadowTerminalPublisher {
    @Implementation
    protected void networkSetAvailable(boolean available) {
        Engine.setNetworkAvailable(available);
    }

    @Implementation
    protected String networkLinkId() {
        return Engine.linkId();
    }

    @Implementation
    protected int networkConnectionState() {
        return Engine.state();
    }

    @Implementation
    protected boolean networkInnerConnect(long number, MQString password, boolean savePassword, boolean firstRun) {
        String text = password == null ? null : password.toString();
        return Engine.connect(number, text == null || text.isEmpty() ? null : text, savePassword, firstRun);
    }

    @Implementation
    protected boolean networkInnerConnect(long number, boolean savePassword, boolean firstRun) {
        return Engine.connect(number, null, savePassword, firstRun);
    }

    @Implementation
    protected void networkInnerDisconnect() {
        Engine.disconnect();
    }

    @Implementation
    protected boolean networkAccountStorePassword() {
        return Engine.storePassword();
    }

    @Implementation
    protected boolean networkServerName(MQString serverName) {
        return fill(serverName, Engine.sessionServer());
    }

    @Implementation
    protected boolean networkPointName(MQString pointName) {
        return fill(pointName, Engine.accessPoint());
    }

    @Implementation
    protected boolean networkGetAccountName(MQString account) {
        return fill(account, Engine.accountName());
    }

    @Implementation
    protected static String internalNetworkSrvid() {
        return Engine.serverId();
    }

    @Implementation
    protected static String internalNetworkSrvLast() {
        return Engine.lastServer();
    }

    private static boolean fill(MQString out, String text) {
        return out != null && text != null && out.addString(text);
    }
}
