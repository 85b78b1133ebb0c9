/*
 * Keeps a static connectivity flag. register stores the ConnectivityManager, subscribes a receiver
 * to connectivity broadcasts and seeds the flag. Each broadcast recomputes the flag and pumps a
 * state message to TerminalPublisher, and unregister detaches the receiver and clears the flag.
 */
package com.raldavo.serformance.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raldavo.serformance.terminal.TerminalPublisher;

public class NetworkMonitor {
  private static ConnectivityManager connectivityManager;

  /**
   * volatile so a value written in onReceive is seen by isOnline callers on other threads; it
   * starts true until register or a broadcast sets it.
   */
  private static volatile boolean connected = true;

  private final static BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, final Intent intent) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo net = (cm == null) ?
          null :
          cm.getActiveNetworkInfo();
      connected = (net != null) && net.isConnected();
      // notify the terminal about the connection state: 1 - connected, 2 - no connection
      TerminalPublisher.
          pumpMessage(32766,
                      !connected ? 2 : 1,
                      0,
                      null);
    }
  };

  public static boolean isNetworkConnected() {
    // Before register has stored a manager, this reports connected.
    if (connectivityManager == null) return true;
    NetworkInfo net = connectivityManager.getActiveNetworkInfo();
    if (net != null && net.isConnected()) {
      net.isRoaming();
      return true;
    }
    return false;
  }

  public static boolean isOnline() {
    return connected;
  }

  public static boolean register(Context context) {
    connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) return false;
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    context.registerReceiver(receiver, filter);
    connected = isNetworkConnected();
    return true;
  }

  public static void unregister(Context context) {
    try {
      // Catching IllegalArgumentException lets unregister run even when the receiver is not
      // registered; the flag is cleared either way.
      context.unregisterReceiver(receiver);
    } catch(IllegalArgumentException ex) {}
    connected = false;
  }
}
