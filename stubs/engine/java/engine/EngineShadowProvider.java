/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: registers
 * the stand-in with Robolectric (META-INF/services/org.robolectric.internal.ShadowProvider) so
 * that its state is cleared after every test. Robolectric runs the @Resetter methods of shadows
 * only through such providers, not for shadows listed in robolectric.properties; the shadows
 * themselves stay listed there. A Terminal singleton left by the test before is the Java half of
 * the native instance just wiped, so it is dropped too, as a new process starts without one; so
 * are the demo account manager singleton, the event subscriptions and the screens' fragments
 * (MainScreen) of the test before.
 */
package engine;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

import com.raldavo.serformance.terminal.DemoAccountManager;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class EngineShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowTerminalNative.reset();
        if (classTracker.isClassLoaded("com.raldavo.serformance.terminal.Terminal")) {
            ReflectionHelpers.setStaticField(Terminal.class, "instance", null);
            ReflectionHelpers.setStaticField(Terminal.class, "refCount", 0);
            ReflectionHelpers.setStaticField(Terminal.class, "pendingShutdown", null);
            ReflectionHelpers.setStaticField(Terminal.class, "pendingParams", null);
        }
        if (classTracker.isClassLoaded("com.raldavo.serformance.terminal.DemoAccountManager"))
            ReflectionHelpers.setStaticField(DemoAccountManager.class, "instance", null);
        if (classTracker.isClassLoaded("com.raldavo.serformance.terminal.Publisher"))
            ReflectionHelpers.<Map<?, ?>>getStaticField(Publisher.class, "_mHandlers").clear();
        if (classTracker.isClassLoaded("com.raldavo.serformance.tools.MainScreen"))
            for (MainScreen screen : MainScreen.values())
                ReflectionHelpers.setField(screen, "fragment", null);
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
