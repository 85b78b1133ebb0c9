/*
 * Adds the account store to the terminal's native layer: native methods add, allocate, list and
 * delete accounts and manage one-time passwords. openServers opens the accounts file and a
 * one-time-password data file in the app data directory once the base class has opened, and
 * release shuts the store down after the base class. Java wrappers check or prepare their
 * arguments before calling the private natives.
 */
package com.raldavo.serformance.terminal;

import android.content.Context;
import android.text.TextUtils;

import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.FilePaths;
import com.raldavo.serformance.types.AccountRecord;

import java.util.List;

public abstract class TerminalAccounts extends TerminalServers {
	protected TerminalAccounts(Context appContext) {
		super(appContext);
	}
	
	public final native boolean accountsAdd(byte[] params, MQString password, long accountNumber,
	                                        String tag);
	
	public final native boolean accountsAllocate(byte[] params,
	                                             MQString target,
	                                             MQString password,
	                                             MQString investor,
	                                             MQString proxy,
	                                             String name,
	                                             String comment,
	                                             String group,
	                                             int account,
	                                             int currency);
	
	public final native void accountsAllocationCancel();
	
	public final native boolean accountsChangePassword(int what, String password, String danger);
	
	@Override
	public final native AccountRecord accountsGet(long login);

	public final native boolean accountsGet(List<AccountRecord> out);
	
	public final native boolean accountsIsBasesVisible();

	public native boolean accountsOTPBind(boolean b, long login, String s, byte[] buf);
	
	public native void accountsOTPBindCancel();
	
	public native boolean accountsOTPCheck(char[] buf);
		
	public native int accountsOTPGet();
	
	public native boolean accountsOTPIsSet();
	
	public native boolean accountsOTPPassword(char[] oldPassword, char[] newPassword);
	
	public native void accountsOTPSet(String secret);
	
	public final native int accountsTotal();
	
	private native boolean accountsDelete(long login);
	
	private native void accountsMQID(long id);
	
	private native boolean accountsSetCampaign(String campaign);
	
	private native boolean accountsBaseInitialize(String path);
	
	private native void accountsBaseShutdown();
	
	native boolean accountsOTPInitialize(String pathToData);
	
	/**
	 * If the deleted account is the one in use on that server, the connection is dropped and the
	 * current account reset before the record is removed; a successful deletion is reported
	 * through Api.trackAccountDelete.
	 */
	public boolean deleteAccount( String server, long id ) {
		if ( ( getAccountId() == id ) && server.equals( getServerName() ) ) {
			disconnect( true );
			resetAccount ();
		}
		
		boolean result = accountsDelete( id );
		
		if ( result )
			com.raldavo.terr.Api.trackAccountDelete ();
			
		return result;
	}
	
	public void setMetaQuotesId(String id ) {
		try {
			// The ID is read as hexadecimal: "1A" becomes 26, while an empty or null string
			// becomes 0; a malformed value is logged and nothing is sent to native code.
			long v = TextUtils.isEmpty ( id ) ? 0 : Long.parseLong( id, 16 );
			
			accountsMQID( v );
		} catch ( NumberFormatException e ) {
			Journal.addFormatted( "Accounts", "Can't process MetaQuotesID valie: '%1$s'", id );
		}
	}
	
	public boolean setCampaign( String campaign ) {
		// Names are cut to their first 31 characters; null passes through unchanged.
		if ( campaign != null && campaign.length() > 31 )
			campaign = campaign.substring( 0, 31 );
		
		return accountsSetCampaign( campaign );
	}
	
	@Override
	public boolean openServers(Context appContext) {
		if (!super.openServers(appContext))
			return false;
		
		StringBuilder fn = FilePaths.getDataPath(appContext);
		
		if ( fn == null )
			return false;
		
		String dir = fn.toString();
		// dir is copied before the builder grows, so this path is the data directory plus
		// accounts.dat, and the append below yields the data directory plus data.dat.
		boolean result = accountsBaseInitialize( dir + "accounts.dat" );
		
		fn.append( "data.dat" );
		// The one-time-password store is opened only if the accounts file opened.
		result = result && accountsOTPInitialize( fn.toString() );

		return result;
	}

	@Override
	public void release(Context appContext) {
		super.release(appContext);
		accountsBaseShutdown();
	}
}
