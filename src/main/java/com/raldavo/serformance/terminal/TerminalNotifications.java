package com.raldavo.serformance.terminal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.raldavo.serformance.network.BindRequest;
import com.raldavo.serformance.tools.Settings;

/**
 * Push notifications layer: binds the push token to the notification service. A failed bind is
 * retried after GCM.BindBackoff milliseconds, and the backoff doubles on each failure.
 */
public abstract class TerminalNotifications extends TerminalHistory
{
  private static final Handler retryHandler = new Handler(Looper.getMainLooper());
  
  protected TerminalNotifications(Context context)
  {
    super(context);
  }
  
  /**
   * Sends the stored push token to the notification service on its own thread, because the
   * request is a blocking HTTP call.
   */
  public static void registerPush(Context context)
  {
    final Context appContext = context.getApplicationContext();
    
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        new BindRequest(appContext).bind();
      }
    }, "BindRequest").start();
  }
  
  public static void onBindFailed(final Context context)
  {
    // 4 is "not registered", which the push id dialog shows with a retry button.
    Settings.putInt("GCM.Status", 4);
    
    long backoff = Settings.getLong("GCM.BindBackoff", 5000L);
    Settings.putLong("GCM.BindBackoff", backoff * 2);
    
    retryHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        registerPush(context);
      }
    }, backoff);
  }
}
