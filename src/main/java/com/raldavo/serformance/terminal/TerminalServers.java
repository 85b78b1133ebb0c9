/*
 * Manages the native server directory stored in servers.dat. openServers subscribes to event 101,
 * whose listener refreshes white labels through the API, and initializes the base with
 * preferential labels taken from settings; when the native side returns 1, the bundled labels are
 * loaded into the base. filterServers turns a label into a filter and a search string before the
 * native filter fills the result list, and release shuts the base down.
 */
package com.raldavo.serformance.terminal;

import android.content.Context;

import com.raldavo.serformance.LMAApplication;
import com.raldavo.serformance.network.WhiteLabelsLoader;
import com.raldavo.serformance.tools.FilePaths;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.ServerLabelInfo;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.terr.Api;

import java.util.ArrayList;
import java.util.List;

public abstract class TerminalServers extends TerminalNetwork
{
  private native int                        serversBaseInitialize(String path, List<String> labels);
  private native void                       serversBaseShutdown();
  
  public final native ServerRecord          serversFind(String s);

  public final native ServerRecord          serversGet(String s);
  public final native boolean               serversFilter(String labelFilter, String searchString, List<ServerRecord> servers, boolean separate);
  public native final ServerRecord          filteredAt(int n);
  public native final int                   filteredCount();

  public final native ServerRecord          seversGetForAccount(long accountNumber);
  public final native ServerLabelInfo       serversGetLabelInfo(byte[] data);
  public final native void                  serversPreferential(List<String> labels);
  public final native void                  serversWhiteLabels(List<String> labels, boolean force, boolean second, boolean third);
  
  public static String normalizeLabel(String label)
  {
    // Turns + and _ into spaces, e.g. Demo+Server_1 becomes Demo Server 1; a null label throws.
    return(label.replace('+', ' ').replace('_', ' '));
  }

  private final TerminalEventListener listener = new TerminalEventListener()
  {
    @Override
    public void onEvent(int type, int accountNumber, Object status)
    {
      // The event arguments are ignored; every event delivered to this listener triggers the same
      // refresh.
      Api.refreshWhiteLabels(true, false, false);
    }
  };
  
  protected TerminalServers(Context context)
  {
    super(context);
  }
  
  private void loadWhiteLabels(Context context)
  {
    WhiteLabelsLoader whiteLabelsLoader = null;
    try
    {
      whiteLabelsLoader = new WhiteLabelsLoader(true, false, false);
      whiteLabelsLoader.loadRawLabels(context);
    }
    finally
    {
      // Released even when loading throws; if the constructor throws, the loader is still null and
      // there is nothing to release.
      if(whiteLabelsLoader != null) whiteLabelsLoader.release();
    }
  }
  
  public List<String> getPreferentialLabels()
  {
    List<String> labels = null;
    // Labels are read only after settings mark them as loaded; otherwise null is returned.
    boolean labelsPrepared = Settings.getBoolean("Preferential.Loaded", false);
    
    if(labelsPrepared == true)
    {
      Object settingsObject = Settings.getObject("Preferential.Labels");
      
      try
      {
        if(settingsObject instanceof List)
        {
          List<?> objectList = (List<?>)settingsObject;
          
          // An empty stored list gives null; non-string entries are skipped, so a list holding
          // only non-strings gives an empty list.
          if(objectList.size() > 0)
          {
            labels = new ArrayList<>(objectList.size());
            
            for(Object object: objectList)
            {
              if(object instanceof String) labels.add(normalizeLabel((String)object));
            }
          }
        }
      }
      catch(ClassCastException exception) { labels = null; }
    }
    
    return(labels);
  }
  
  public boolean openServers(Context context)
  {
    if(LMAApplication.getNativeLoaded() == false) return(false);
    
    // The subscription comes before the path check, so the listener is registered even when the
    // folder is missing and false is returned.
    subscribe((short)101, listener);
    
    StringBuilder stringBuilder;
    if((stringBuilder = FilePaths.getServersFolder(context)) == null) return(false);
    
    String fileName = stringBuilder.append("servers.dat").toString();
    
    // -1 means failure, 1 means the base has to be filled from the bundled labels
    int initializeResult = serversBaseInitialize(fileName, getPreferentialLabels());
    
    boolean result = false;
    if(initializeResult != -1)
    {
      result = true;
      
      // Any value other than -1 counts as success; the bundled labels are loaded only for 1.
      if(initializeResult == 1) loadWhiteLabels(context);
    }
    
    return(result);
  }
  
  public final boolean filterServers(String labelFilter, List<ServerRecord> servers, boolean separate)
  {
    boolean result;
    
    // A null filter is passed as two empty strings for both the label and the search.
    if(labelFilter == null) result = serversFilter("", "", servers, separate);
    else
    {
      // Removes dashes, turns underscores into spaces, drops every character that is not an ASCII
      // word character or space, then collapses runs of spaces, e.g. Alpha-Beta_Live (2) becomes
      // AlphaBeta Live 2, while the label itself becomes Alpha-Beta Live (2).
      String labelSearch = labelFilter.replace("-", "").replace("_", " ").replaceAll("[^\\w ]", "").replaceAll("[ ]{2,}", " ");
      result = serversFilter(normalizeLabel(labelFilter), labelSearch, servers, separate);
    }
    
    return(result);
  }
  
  public void release(Context context)
  {
    // Only the servers base is shut down; no superclass release is called here.
    serversBaseShutdown();
  }
}
