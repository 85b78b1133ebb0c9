/*
 * Opens and closes the per-account symbol bases stored in the account folder. openBase here loads
 * them without calling the superclass, deleteAccount removes the whole account folder once the
 * superclass deletion succeeds, and a forced disconnect shuts the bases down. The native methods
 * read symbol groups, symbol info and symbol records from these bases.
 */
package com.raldavo.serformance.terminal;

import android.content.Context;

import com.raldavo.serformance.tools.FilePaths;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.types.SymbolInfo;
import com.raldavo.serformance.types.SymbolRecord;
import com.raldavo.serformance.types.SymbolsGroupRecord;

import java.io.File;
import java.util.List;

public abstract class TerminalSymbols extends TerminalAccounts
{
  private native boolean          loadBase(String basePath);
  
  public final native boolean     symbolsGetGroups(List<SymbolsGroupRecord> list);
  public final native SymbolInfo  symbolsInfo(MQString string);
  public final native SymbolInfo  symbolsInfo(int n);
  public final native boolean     symbolsGet(int n, List<SymbolRecord> list, boolean b);
  public final native boolean     symbolsGet(MQString string, List<SymbolRecord> list, boolean b);

  private native void             shutdownBases();
  
  protected TerminalSymbols(Context context)
  {
    super(context);
  }
  
  @Override
  public boolean deleteAccount(String basePath, long accountNumber)
  {
    boolean deleted;
    if((deleted = super.deleteAccount(basePath, accountNumber)))
    {
      StringBuilder stringBuilder;
      if((stringBuilder = FilePaths.getAccountFolder(basePath, accountNumber)) != null)
      {
        // The whole account folder is removed, including the selected.dat file that
        // TerminalSelected keeps there.
        FilePaths.delete(new File(stringBuilder.toString()));
      }
    }
    
    return(deleted);
  }
  
  @Override
  public boolean openBase(String basePath, long accountNumber)
  {
    StringBuilder stringBuilder;
    // False when the account folder cannot be resolved or the native load fails.
    return(((stringBuilder = FilePaths.getAccountFolder(basePath, accountNumber)) != null) && (loadBase(stringBuilder.toString()) == true));
  }
  
  @Override
  protected void onDisconnect(boolean force)
  {
    // A non-forced disconnect leaves the bases open.
    if(force == true) shutdownBases();
  }
}
