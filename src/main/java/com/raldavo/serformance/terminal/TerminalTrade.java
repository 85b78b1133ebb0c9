/*
 * Adds the per-account trade base on top of the selected-symbol layer. Each lifecycle method runs
 * the superclass step first: opening loads the symbol bases, then the selected list, then the
 * trade base; saving writes the selected list and then the trade base; disconnecting saves the
 * trade base and closes it only when forced; deleting an account removes the account folder and
 * then the trade base path. The native methods query and sort trades and history, check and send
 * transactions and report the trade context state.
 */
package com.raldavo.serformance.terminal;

import android.content.Context;

import com.raldavo.serformance.tools.FilePaths;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.HistoryInfoRecord;
import com.raldavo.serformance.types.SelectedInfo;
import com.raldavo.serformance.types.TradeInfoRecord;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.types.TradeTransaction;

import java.io.File;
import java.util.List;

public abstract class TerminalTrade extends TerminalSelected
{
  private native void                     saveBase();
  private native boolean                  loadBase(String fileName);
  private native void                     closeBase();
  
  public final native boolean             tradeAllowed();
  public final native boolean             tradeGetProfit(SelectedInfo selectedInfo, String accountCurrency);
  public final native boolean             tradeGet(List<TradeRecord> list);
  public final native boolean             tradePeriod(long begin, long end);
  public final native boolean             tradePeriod(int period);
  public final native boolean             tradePeriod(long[] range);
  public final native int                 tradeSortMode();
  public final native boolean             tradeSortDirection();
  public final native boolean             tradeSort(int n, boolean b);
  public final native TradeRecord         tradeGet(int n);
  public final native boolean             tradeUpdate(TradeRecord tradeRecord);
  public final native boolean             tradeHistoryInfo(HistoryInfoRecord historyInfoRecord);
  public final native int                 tradeHistoryTotal();
  public final native boolean             tradeGetInfo(TradeInfoRecord tradeInfoRecord);
  public native final boolean             tradeCheckTransaction(TradeTransaction checkTransaction);
  public final native TradeRecord         tradeHistoryGet(final int index);
  public final native int                 tradeHistorySortMode();
  public final native boolean             tradeHistorySortDirection();
  public final native boolean             tradeHistorySort(int sortMode, boolean asc);
  public final native boolean             tradeHistoryFilter(MQString symbolName);
  public final native int                 tradeHistoryOrdersSymbolsCount();
  public final native String              tradeHistoryOrdersSymbolAt(int n);
  
  public native final void  riskAccept(boolean b);
  public native final boolean  isRiskAccepted();
  public native final boolean  tradeContextBusy();
  public native final boolean  tradeTransaction(TradeTransaction tradeTransaction);
  public native final boolean  tradeCheckTimeout();
  public native final int      tradeContextState();
  public native final boolean  tradeIsCloseByEnabled(int ticket);
  public native final boolean  tradeIsMultiCloseByEnabled(int ticket);
  public native final TradeTransaction  tradeContextTransaction();

  private static void tradeDealsCounter(int retcode)
  {
    // Only return code 0 counts: it adds one to the Trade.SuccessCounter setting, e.g. 4 becomes
    // 5; every other code leaves the setting unchanged.
    switch(retcode)
    {
      case 0:
        
        long counter = Settings.getLong("Trade.SuccessCounter", 0);
        Settings.putLong("Trade.SuccessCounter", ++counter);
        break;
    }
  }
  
  protected TerminalTrade(Context context)
  {
    super(context);
  }
  
  @Override
  public boolean deleteAccount(String basePath, long accountNumber)
  {
    boolean deleted;
    // The trade base path is removed only after the superclass deletion, which already removed the
    // account folder, has succeeded.
    if((deleted = super.deleteAccount(basePath, accountNumber)))
    {
      StringBuilder stringBuilder;
      
      // A null path skips the deletion but still returns the superclass result.
      if((stringBuilder = FilePaths.getTradeBasePath(basePath, accountNumber)) != null)
      {
        FilePaths.delete(new File(stringBuilder.toString()));
      }
    }
    
    return(deleted);
  }

  @Override
  public void save()
  {
    // The selected list is saved before the trade base.
    super.save();
    
    saveBase();
  }
  
  @Override
  public boolean openBase(String basePath, long accountNumber)
  {
    boolean result;
    
    if((result = super.openBase(basePath, accountNumber)) == true)
    {
      StringBuilder stringBuilder;
      // Fails when the trade base path cannot be resolved or its native load fails, even if the
      // lower layers opened.
      result = (((stringBuilder = FilePaths.getTradeBasePath(basePath, accountNumber)) != null) && (loadBase(stringBuilder.toString()) == true));
    }
    
    return(result);
  }

  @Override
  protected void onDisconnect(boolean force)
  {
    super.onDisconnect(force);
    
    // The trade base is saved on every disconnect, after the lower layers have run; it is closed
    // only when forced.
    saveBase();
    
    if(force == true) closeBase();
  }
}
