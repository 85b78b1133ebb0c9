/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.DemoAccountManager. The app looks for its fast demo
 * allocation server under a fixed name; this setting points that search at the stand-in's own demo
 * server (the one engine/servers.json marks "autologin"), through the same filterServers call.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import com.raldavo.serformance.terminal.DemoAccountManager;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.types.ServerRecord;

import java.util.ArrayList;

@Implements(value = DemoAccountManager.class, isInAndroidSdk = false)
public class ShadowDemoAccountManager {
    @RealObject
    private DemoAccountManager realObject;

    /** Only a single match is accepted, as in the app. */
    @Implementation
    protected ServerRecord findDemoServer() {
        Terminal terminal = ReflectionHelpers.getField(realObject, "terminal");
        String name = Engine.autologinServer();
        ArrayList<ServerRecord> servers = new ArrayList<>(1);
        if (terminal != null && name != null)
            terminal.filterServers(name, servers, true);
        return servers.size() == 1 ? servers.get(0) : null;
    }
}
