/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.TerminalNative's native methods, run in memory. Its
 * resetter clears the whole stand-in (Engine and Market) between tests.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import com.raldavo.serformance.terminal.TerminalNative;

@Implements(value = TerminalNative.class, isInAndroidSdk = false)
public class ShadowTerminalNative {
    @Resetter
    public static void reset() {
        Engine.reset();
    }

    @Implementation
    protected boolean initialize() {
        return Engine.start();
    }

    @Implementation
    protected void shutdown() {
        Engine.stop();
    }

    /** The app's version code, as the library was built with it. */
    @Implementation
    protected int getBuildVersion() {
        return Engine.buildVersion();
    }

    @Implementation
    protected long getSyncTime() {
        return Engine.syncTime();
    }

    @Implementation
    protected void setUnixTimeDelta(long deltaSeconds) {
        Engine.setTimeDelta(deltaSeconds);
    }

    @Implementation
    protected static String getDeviceID() {
        return Engine.deviceId();
    }
}
