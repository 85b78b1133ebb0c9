/*
 * Forwards subscribing, unsubscribing and publishing of terminal events to the static methods of
 * Publisher with the arguments unchanged, so each terminal layer can post events and register
 * listeners through its own instance.
 */
package com.raldavo.serformance.terminal;

import android.content.Context;

public abstract class TerminalPublisher extends TerminalNative
{
  protected TerminalPublisher(Context context)
  {
    super(context);
  }

  public static boolean hasHandler(short type, TerminalEventListener listener)
  {
    return(Publisher.hasHandler(type, listener));
  }

  public static void pumpMessage(int a, int b, int c, Object obj)
  {
    Publisher.pumpMessage(a, b, c, obj);
  }

  public void subscribe(short type, TerminalEventListener listener)
  {
    Publisher.subscribe(type, listener);
  }

  public void unsubscribe(short type, TerminalEventListener listener)
  {
    Publisher.unsubscribe(type, listener);
  }

  /**
   * The publish overloads differ only in how many values they pass on.
   */
  public void publish(int a)
  {
    Publisher.publish(a);
  }

  public void publish(int a, int b, int c)
  {
    Publisher.publish(a, b, c);
  }

  public void publish(int a, int b, int c, Object obj)
  {
    Publisher.publish(a, b, c, obj);
  }
}
