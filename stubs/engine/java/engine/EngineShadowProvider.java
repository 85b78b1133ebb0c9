/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: registers
 * the stand-in with Robolectric (META-INF/services/org.robolectric.internal.ShadowProvider) so
 * that its state is cleared after every test. Robolectric runs the @Resetter methods of shadows
 * only through such providers, not for shadows listed in robolectric.properties; the shadows
 * themselves stay listed there.
 */
package engine;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class EngineShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowTerminalNative.reset();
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
