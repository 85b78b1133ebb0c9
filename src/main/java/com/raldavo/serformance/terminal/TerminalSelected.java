/*
 * Keeps the list of selected symbols in a per-account file in the same account folder as the
 * symbol bases. openBase first lets the symbol layer open, then loads selected.dat from that
 * folder; save and onDisconnect write the list back, and a forced disconnect also closes it. The
 * native methods read, reorder, add, delete and test entries of that list.
 */
package com.raldavo.serformance.terminal;

import android.content.Context;

import com.raldavo.serformance.tools.FilePaths;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.types.TradeSymbol;

import java.util.List;

public abstract class TerminalSelected extends TerminalSymbols
{
  public native final boolean           selectedGet(List<SelectedRecord> list);
  public native final boolean           selectedUpdate(int n, SelectedRecord selectedRecord);
  public native final void              selectedSave();
  public native final boolean           selectedDelete(int[] array);
  public native final boolean           selectedShift(int n1, int n2);
  public native final SelectedRecord    selectedGetAt(int n);
  public native final boolean           selectedAdd(int n);
  public native final boolean           selectedAdd(MQString string);
  public native final boolean           selectedIsTradable(MQString string);
  public native final boolean           selectedIsTradable(int n);
  public native final SelectedRecord    selectedGet(MQString string);
  public native final boolean           selectedCanDelete(int n);
  public native final boolean           selectedGetTradable(List<TradeSymbol> list);
  public native final boolean           selectedHasTradable();
  public final native TradeSymbol       selectedGetTradable(int index);
  
  private native boolean                loadBase(String path);
  private native void                   closeBase();
  
  protected TerminalSelected(Context context)
  {
    super(context);
  }

  public String getSelectedPath(String basePath, long accountNumber)
  {
    StringBuilder stringBuilder;
    // Returns null when the account folder cannot be resolved, which makes openBase fail.
    if((stringBuilder = FilePaths.getAccountFolder(basePath, accountNumber)) == null) return(null);
    
    return(stringBuilder.append("selected.dat").toString());
  }

  public void save()
  {
    // Only the selected list is written here; TerminalTrade extends this by saving its trade base
    // afterwards.
    selectedSave();
  }

  public final boolean addSelected(String symbol)
  {
    MQString symbolString = new MQString();
    // The symbol is wrapped in a native string that is released after the add, whatever the
    // result.
    symbolString.addString(symbol);
    
    boolean result = selectedAdd(symbolString);
    
    symbolString.release();
    
    return(result);
  }

  @Override
  public boolean openBase(String basePath, long accountNumber)
  {
    boolean result;
    
    // The selected list is loaded only if the symbol bases opened.
    if((result = super.openBase(basePath, accountNumber)) == true)
    {
      String stringBuilder;
      result = ((stringBuilder = getSelectedPath(basePath, accountNumber)) != null) ? loadBase(stringBuilder) : false;
    }
    
    return(result);
  }

  @Override
  protected void onDisconnect(boolean force)
  {
    super.onDisconnect(force);
    
    // The list is saved on every disconnect; it is closed only on a forced one, after the
    // superclass has shut down the symbol bases.
    selectedSave();
    
    if(force == true) closeBase();
  }
}
