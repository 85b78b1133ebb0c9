/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: registers
 * the stand-in with Robolectric (META-INF/services/org.robolectric.internal.ShadowProvider) so
 * that its state is cleared after every test. Robolectric runs the @Resetter methods of shadows
 * only through such providers, not for shadows listed in robolectric.properties; the shadows
 * themselves stay listed there. A Terminal singleton left by the test before is the Java half of
 * the native instance just wiped, so it is dropped too, as a new process starts without one; so
 * are the demo account manager singleton, the event subscriptions and the screens' fragments
 * (MainScreen) of the test before, the push message store, the chat client (its worker stopped)
 * and the web API client's queue, worker thread and count of preferential loaders under way: a
 * loader of the test before, still counted, kept the next start from asking for the preferential
 * servers, so its demo account was never opened.
 */
package engine;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

import com.raldavo.serformance.network.PreferentialLoader;
import com.raldavo.serformance.terminal.DemoAccountManager;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.terr.Api;
import com.raldavo.terr.ChatFacade;
import com.raldavo.terr.NotificationsBase;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EngineShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        if (classTracker.isClassLoaded("com.raldavo.terr.Api"))
            stopApiWorker();
        if (classTracker.isClassLoaded("com.raldavo.terr.ChatFacade")) {
            ChatFacade chat = ReflectionHelpers.getStaticField(ChatFacade.class, "instance");
            if (chat != null)
                stop(ReflectionHelpers.<ExecutorService>getField(chat, "worker"));
            ReflectionHelpers.setStaticField(ChatFacade.class, "instance", null);
            ReflectionHelpers.setStaticField(ChatFacade.class, "serverName", null);
        }
        if (classTracker.isClassLoaded("com.raldavo.terr.NotificationsBase"))
            ReflectionHelpers.setStaticField(NotificationsBase.class, "instance", null);
        if (classTracker.isClassLoaded("com.raldavo.serformance.network.PreferentialLoader"))
            ReflectionHelpers.<AtomicInteger>getStaticField(PreferentialLoader.class, "activeCount").set(0);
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

    /** Empties the web API client's queue and ends its worker, which the next request starts anew. */
    private static void stopApiWorker() {
        Api api = ReflectionHelpers.getStaticField(Api.class, "instance");
        List<?> queue = ReflectionHelpers.getField(api, "queue");
        Thread worker;
        synchronized (queue) {
            queue.clear();
            ReflectionHelpers.<List<?>>getField(api, "deferred").clear();
            worker = ReflectionHelpers.getField(api, "worker");
            ReflectionHelpers.setField(api, "worker", null);
        }
        if (worker != null) {
            worker.interrupt();
            try {
                worker.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void stop(ExecutorService worker) {
        worker.shutdownNow();
        try {
            worker.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
