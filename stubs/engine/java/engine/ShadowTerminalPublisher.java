/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.TerminalPublisher. That class has no native methods;
 * the shadow keeps the shadow hierarchy in step with the terminal chain (events go out through
 * Engine.publish).
 */
package engine;

import org.robolectric.annotation.Implements;

import com.raldavo.serformance.terminal.TerminalPublisher;

@Implements(value = TerminalPublisher.class, isInAndroidSdk = false)
public class ShadowTerminalPublisher extends ShadowTerminalNative {
}
