/*
 * Adds a per-account mail base on top of the object layer. Opening, deleting and releasing an
 * account each run the superclass step first and then act on the mail base. The native methods
 * read, send, mark and delete messages and list addresses once that base is open.
 */
package com.raldavo.serformance.terminal;

import android.content.Context;
import android.content.res.AssetManager;

import com.raldavo.serformance.tools.FilePaths;
import com.raldavo.serformance.tools.LocaleUtils;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.types.MailAddress;
import com.raldavo.serformance.types.MailMessage;

import java.io.File;

public class TerminalMail extends TerminalObject
{
  public native boolean       mailDelete(long id);
  public native void          mailDeleteAll();
  public native boolean       mailSend(long recipientId, MQString subject, String body, MQString attachments, int recipientType);
  public native boolean       mailSetReaded(long id);
  public native boolean       mailIsMailEnabled();
  public native int           mailUnreadCount();
  
  public native int           mailTotal();
  
  public native MailMessage   mailGetById(long id);
  public native MailMessage   mailViewGet(int index);
  public native Object        mailViewGetText(long id);
  
  public native int           mailAddressTotal();
  public native MailAddress   mailAddressGet(int index);
  
  public TerminalMail(Context context)
  {
    super(context);
  }
  
  @Override
  public boolean deleteAccount(String basePath, long accountNumber)
  {
    boolean result;
    // The mail files are removed and the mail base shut down only when the superclass deletion
    // succeeded; otherwise nothing here is touched and false is returned.
    if((result = super.deleteAccount(basePath, accountNumber)))
    {
      StringBuilder stringBuilder;
      // A null path skips the file deletion, but the mail base is still shut down afterwards.
      if((stringBuilder = FilePaths.getMailBasePath(basePath, accountNumber)) != null)
      {
        FilePaths.delete(new File(stringBuilder.toString()));
      }
      
      mailBaseShutdown();
    }
    
    return(result);
  }
  
  @Override
  public boolean openBase(String basePath, long accountNumber)
  {
    boolean result;
    // The mail base is opened only when the superclass opened its bases; a missing mail folder
    // makes the whole open fail.
    if((result = super.openBase(basePath, accountNumber)))
    {
      StringBuilder stringBuilder;
      if((stringBuilder = FilePaths.getMailFolder(basePath)) != null)
      {
        // Mail folder followed by the account number and .dat, e.g. account 501 gives the folder
        // path followed by 501.dat.
        String baseFileName = stringBuilder.append(accountNumber).append(".dat").toString();
        
        String countryCode = LocaleUtils.getCountryCode();
        
        AssetManager assetManager;
        Context appContext;
        // The asset manager comes from the shared application context; if none has been stored,
        // null is passed to the native initializer.
        if((appContext = TerminalNative._sAppContext) != null) assetManager = appContext.getAssets();
        else assetManager = null;
        
        // The superclass result is replaced by the mail base result, so openBase is true only when
        // both opened.
        result = mailBaseInitialize(baseFileName, accountNumber, countryCode, assetManager);
      }
      else result = false;
    }
    
    return(result);
  }
  
  @Override
  public void release(Context context)
  {
    super.release(context);
    
    // The mail base is shut down after the superclass release has run.
    mailBaseShutdown();
  }
  
  private native boolean  mailBaseInitialize(String fileName, long accountNumber, String countryCode, AssetManager assets);
  private native void     mailBaseShutdown();
}
