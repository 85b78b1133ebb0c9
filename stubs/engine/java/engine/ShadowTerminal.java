/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.Terminal. Terminal declares no native method of its
 * own; the shadow closes the shadow hierarchy (Robolectric calls an inherited native on the
 * instance's shadow, which is this class for the Terminal singleton).
 */
package engine;

import org.robolectric.annotation.Implements;

import com.raldavo.serformance.terminal.Terminal;

@Implements(value = Terminal.class, isInAndroidSdk = false)
public class ShadowTerminal extends ShadowTerminalMail {
}
