/*
 * Connects the terminal to a trading account through native calls and keeps the id of the account
 * last connected. connect looks up the account record, drops the previous session through
 * onDisconnect, opens the account's bases via openBase, then runs the native connect with or
 * without a password; on success the server name is passed to the chat, API and analytics helpers.
 * disconnect ends the native session first and then calls onDisconnect, where subclasses save and
 * close their bases. Static helpers report the connection type and the last server name without
 * needing an instance.
 */
package com.raldavo.serformance.terminal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.raldavo.finteza.FintezaConnect;
import com.raldavo.serformance.LMAApplication;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.AccountRecord;
import com.raldavo.terr.ChatFacade;
import com.raldavo.terr.Api;

public abstract class TerminalNetwork extends TerminalPublisher
{
  /**
   * 0 means no account; set by connect and cleared by resetAccount, and getAccountName returns
   * null while it is 0.
   */
  private long accountId = 0;
  
  protected abstract boolean openBase(String basePath, long accountNumber);
  protected abstract AccountRecord accountsGet(long n);
  protected abstract void onDisconnect(boolean clearPassword);
  
  public final native void         networkSetAvailable(boolean available);
  public native String             networkLinkId();
  public final native int          networkConnectionState();
  
  private native boolean          networkInnerConnect(long number, MQString password, boolean savePassword, boolean firstRun);
  private native boolean          networkInnerConnect(long number, boolean savePassword, boolean firstRun);
  private native void             networkInnerDisconnect();
  private native boolean          networkAccountStorePassword();
  
  private native boolean          networkServerName(MQString serverName);
  private native boolean          networkPointName(MQString pointName);
  private native boolean          networkGetAccountName(MQString account);
  
  private static native String internalNetworkSrvid();
  private static native String internalNetworkSrvLast();
  
  // connection kinds: 0 none, 1 2G, 2 3G, 3 4G, 4 Wi-Fi
  public static int networkGetConnectionType()
  {
    Context context;
    // Without a stored application context the type cannot be read and 0 is returned.
    if((context = TerminalNative._sAppContext) == null) return(0);
    
    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    TelephonyManager telephonyManager = (TelephonyManager)TerminalNative._sAppContext.getSystemService(Context.TELEPHONY_SERVICE);
    
    NetworkInfo activeNetworkInfo;
    if(connectivityManager != null) activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    else activeNetworkInfo = null;
    
    if((activeNetworkInfo != null) && (activeNetworkInfo.isConnected()))
    {
      int networkType;
      // Wi-Fi is decided from the active network alone; the carrier type is read only for other
      // transports.
      if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) networkType = 4;
      else
      {
        int carrierNetworkType;
        if(telephonyManager != null) carrierNetworkType = telephonyManager.getNetworkType();
        else carrierNetworkType = 0;
        
        switch(carrierNetworkType)
        {
          case TelephonyManager.NETWORK_TYPE_GPRS:
          case TelephonyManager.NETWORK_TYPE_EDGE:
          case TelephonyManager.NETWORK_TYPE_CDMA:
          case TelephonyManager.NETWORK_TYPE_1xRTT:
          case TelephonyManager.NETWORK_TYPE_IDEN:
          {
            networkType = 1;
            break;
          }
          
          case TelephonyManager.NETWORK_TYPE_UMTS:
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
          case TelephonyManager.NETWORK_TYPE_HSDPA:
          case TelephonyManager.NETWORK_TYPE_HSUPA:
          case TelephonyManager.NETWORK_TYPE_HSPA:
          case TelephonyManager.NETWORK_TYPE_EVDO_B:
          case TelephonyManager.NETWORK_TYPE_EHRPD:
          case TelephonyManager.NETWORK_TYPE_HSPAP:
          {
            networkType = 2;
            break;
          }
          
          case TelephonyManager.NETWORK_TYPE_LTE:
          {
            networkType = 3;
            break;
          }
          
          // Any carrier type not listed above, including newer generations, is reported as 0.
          default:
          {
            networkType = 0;
            break;
          }
        }
      }
      
      return(networkType);
    }
    
    return(0);
  }
  
  protected TerminalNetwork(Context context)
  {
    super(context);
  }
  
  static public String getLastServerName()
  {
    // The native library is loaded on demand; if it is still not loaded, null is returned instead
    // of calling the native method.
    if(LMAApplication.getNativeLoaded() == false) LMAApplication.loadNativeLibrary();
    if(LMAApplication.getNativeLoaded() == false) return(null);
    
    return(internalNetworkSrvLast());
  }

  static public String getServerId()
  {
    if(LMAApplication.getNativeLoaded() == false) LMAApplication.loadNativeLibrary();
    if(LMAApplication.getNativeLoaded() == false) return(null);

    return(internalNetworkSrvid());
  }

  public String getPointName()
  {
    MQString serverNameString = new MQString();
    
    String result;
    // The native call fills the MQString; it is released whether or not the call succeeded.
    if(networkPointName(serverNameString)) result = serverNameString.toString();
    else result = null;
    
    serverNameString.release();
    
    return(result);
  }
  
  public long getAccountId()
  {
    return(accountId);
  }
  
  public String getAccountName()
  {
    if(accountId == 0) return(null);
    
    MQString accountNameString = new MQString();
    
    String result;
    // An empty name counts as no name, so null is returned for it as well as for a failed native
    // call.
    if((networkGetAccountName(accountNameString) == true) && (accountNameString.length() > 0)) result = accountNameString.toString();
    else result = null;
    
    accountNameString.release();
    
    return(result);
  }
  
  protected void resetAccount()
  {
    accountId = 0;
    // Clears the broker values that a successful connect sets.
    FintezaConnect.setBrokerServerName(null);
    FintezaConnect.setBroker(null, null);
  }

  public boolean connect(long accountId)
  {
    // Connects with no password, saving the password and marking first registration as done,
    // without clearing the first-run state.
    return(connectClearFirstRun(accountId, false));
  }
  
  public boolean connect(long accountId, String password, boolean savePassword)
  {
    return(connect(accountId, password, savePassword, false));
  }

  public boolean connect(long accountNumber, String accountPassword, boolean savePassword, boolean clearFirstRun)
  {
    AccountRecord accountRecord;
    // Unknown account numbers fail at once without touching the current session.
    if((accountRecord = accountsGet(accountNumber)) == null) return(false);
    
    // A disabled record may only connect with an explicit password; otherwise event 3 with code 1
    // and the record id is published and false returned.
    if((accountRecord.isEnabled == false) && (TextUtils.isEmpty(accountPassword)))
    {
      publish(3, 1, (int)accountRecord.id);
      return(false);
    }
    
    // Recorded before the previous session is dropped and the new bases are opened.
    accountId = accountRecord.id;
    // Passing true makes the subclasses close their bases, so the following openBase starts from
    // closed bases.
    onDisconnect(true);
    
    openBase(accountRecord.server, accountNumber);
    
    boolean result;
    // A null or empty password uses the native overload that takes no password.
    if(TextUtils.isEmpty(accountPassword) == true) result = networkInnerConnect(accountNumber, savePassword, clearFirstRun);
    else
    {
      String shortPassword;
      // Passwords longer than 15 characters are cut to their first 15, e.g. a 20-character
      // password sends only characters 0 to 14.
      if(accountPassword.length() > 15) shortPassword = accountPassword.substring(0, 15);
      else shortPassword = accountPassword;
      
      MQString passwordString = new MQString();
      passwordString.addString(shortPassword);
      
      result = networkInnerConnect(accountNumber, passwordString, savePassword, clearFirstRun);
      
      // The native string is released right after the call, before the result is examined.
      passwordString.release();
    }
    
    if(result == true)
    {
      // The record's server name is handed to chat, the API session and analytics only after a
      // successful connect.
      ChatFacade.setServerName(accountRecord.server);
      Api.setSessionToken(accountRecord.server);
      FintezaConnect.setBrokerServerName(accountRecord.server);
    }
    
    return(result);
  }
  
  public boolean connectClearFirstRun(long accountId, boolean reset)
  {
    // Persists that the first run is over before connecting with a null password and savePassword
    // set to true.
    Settings.putBoolean("Registration.FirstRun", false);
    
    return(connect(accountId, null, true, reset));
  }
  
  public void disconnect(boolean force)
  {
    boolean local;
    // A forced disconnect always clears local state; otherwise it is cleared only when
    // networkAccountStorePassword returns false, a query made before networkInnerDisconnect.
    if(force == true) local = true;
    else local = !networkAccountStorePassword();
    
    networkInnerDisconnect();
    
    // Subclasses save their bases here and close them when local is true.
    onDisconnect(local);
  }
  
  public String getServerName()
  {
    MQString serverNameString = new MQString();
    
    String result;
    if(networkServerName(serverNameString) == true) result = serverNameString.toString();
    else result = null;
    
    serverNameString.release();
    
    return(result);
  }
}
