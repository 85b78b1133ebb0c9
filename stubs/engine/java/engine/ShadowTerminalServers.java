/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.TerminalServers's native methods, run in memory. The
 * servers come from engine/servers.json (see Engine).
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.raldavo.serformance.terminal.TerminalServers;
import com.raldavo.serformance.types.ServerLabelInfo;
import com.raldavo.serformance.types.ServerRecord;

import java.util.List;

@Implements(value = TerminalServers.class, isInAndroidSdk = false)
public class ShadowTerminalServers extends ShadowTerminalNetwork {
    @Implementation
    protected int serversBaseInitialize(String path, List<String> labels) {
        return Engine.serversOpen(path, labels);
    }

    @Implementation
    protected void serversBaseShutdown() {
        Engine.serversClose();
    }

    @Implementation
    protected ServerRecord serversFind(String name) {
        return Engine.serverRecord(name);
    }

    @Implementation
    protected ServerRecord serversGet(String name) {
        return Engine.serverRecord(name);
    }

    @Implementation
    protected boolean serversFilter(String labelFilter, String searchString, List<ServerRecord> servers, boolean separate) {
        return Engine.serversFilter(labelFilter, searchString, servers, separate);
    }

    @Implementation
    protected ServerRecord filteredAt(int n) {
        return Engine.filteredAt(n);
    }

    @Implementation
    protected int filteredCount() {
        return Engine.filteredCount();
    }

    @Implementation
    protected ServerRecord seversGetForAccount(long accountNumber) {
        return Engine.serverForAccount(accountNumber);
    }

    @Implementation
    protected ServerLabelInfo serversGetLabelInfo(byte[] data) {
        return Engine.labelInfo(data);
    }

    @Implementation
    protected void serversWhiteLabels(List<String> labels, boolean force, boolean second, boolean third) {
        Engine.serversWhiteLabels(labels);
    }

    @Implementation
    protected void serversPreferential(List<String> labels) {
        Engine.serversPreferential(labels);
    }
}
