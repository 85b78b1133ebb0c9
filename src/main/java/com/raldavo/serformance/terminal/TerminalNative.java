/*
 * Holds the application context shared by the terminal layers and declares native setup, build
 * version, sync time and device id calls.
 */
package com.raldavo.serformance.terminal;

import android.content.Context;

public abstract class TerminalNative
{
  /**
   * Static, so all instances and the static helpers see the context stored by the most recently
   * constructed terminal.
   */
  protected static Context _sAppContext;
  
  protected final native boolean initialize();
  protected final native void shutdown();
  
  public final native int getBuildVersion();
  public native long getSyncTime();

  public native void setUnixTimeDelta(long deltaSeconds);
  public static native String getDeviceID();
  
  protected TerminalNative(Context context)
  {
    _sAppContext = context.getApplicationContext();
  }
}
