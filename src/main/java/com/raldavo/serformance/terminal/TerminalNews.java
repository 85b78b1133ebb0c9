/*
 * Adds a per-account news base. Opening and releasing run the superclass step first and then open
 * or shut down the news base, and save stores news after the superclass has saved. The native
 * methods read categories, messages, bodies and favorites from that base.
 */
package com.raldavo.serformance.terminal;

import android.content.Context;

import com.raldavo.serformance.tools.FilePaths;
import com.raldavo.serformance.types.NewsCategory;
import com.raldavo.serformance.types.NewsMessage;

import java.util.List;

public class TerminalNews extends TerminalNotifications
{
  public final native boolean newsGetCategories(int n, List<NewsCategory> list);
  public final native int     newsTotal();
  public final native boolean newsGetByCategoriesOrFavorites(int n, List<NewsMessage> list);
  public native boolean       newsBodyGet(long l);
  public native Object        newsBodyGetText(long l);
  public native boolean       newsDelete(long l);
  public native void          newsDeleteAll();
  public native boolean       newsSave();
  public native boolean       newsAddToFavorites(long l);
  public native boolean       newsRemoveFromFavorites(long l);
  public native void          newsShowFavorites(boolean b);
  public native void          setReaded(long l);
  public native boolean       newsNeedFavorites();
  public native boolean       newsSetCategories(List<NewsCategory> list);
  public native int           newsFavoritesCount();
  
  public TerminalNews(Context context)
  {
    super(context);
  }

  @Override
  public void save()
  {
    // Superclass data is saved before the news base.
    super.save();
    
    newsSave();
  }
  
  @Override
  public boolean openBase(String basePath, long accountNumber)
  {
    boolean result;
    // The news base is opened only when the superclass opened its bases; a missing news folder
    // makes the whole open fail.
    if((result = super.openBase(basePath, accountNumber)))
    {
      StringBuilder stringBuilder;
      if((stringBuilder = FilePaths.getNewsFolder(basePath)) != null)
      {
        // News folder followed by the account number and .dat, e.g. account 7 gives the folder
        // path followed by 7.dat.
        String filePath = stringBuilder.append(accountNumber).append(".dat").toString();
        
        result = newsBaseInitialize(filePath);
      }
      else result = false;
    }
    
    return(result);
  }
  
  @Override
  public void release(Context context)
  {
    super.release(context);
    
    // The news base is shut down after the superclass release.
    newsBaseShutdown();
  }
  
  private native boolean    newsBaseInitialize(String newsPath);
  protected native void     newsBaseShutdown();
}
