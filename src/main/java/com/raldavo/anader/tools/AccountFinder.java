package com.raldavo.anader.tools;

import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.types.AccountRecord;

import java.util.ArrayList;
import java.util.List;

public class AccountFinder {

	/**
	 * Returns null for a null terminal or server, or when no account on that server matches. An id
	 * of -1 matches any account: the first enabled one, otherwise the first one at all.
	 */
	public static AccountRecord findAccount(Terminal terminal,
											String server,
											long id) {

		if (terminal == null || server == null) {
			return null;
		}

		List<AccountRecord> accounts = new ArrayList<AccountRecord>();
		terminal.accountsGet(accounts);
		AccountRecord account;

		// 1. Search for enabled accounts on the same server and with the same ID.
		for (int i = 0; i < accounts.size(); ++i) {
			account = accounts.get(i);
			if (account != null && account.server != null) {
				if (account.server.equals(server) && (
						(id == -1 && account.isEnabled) ||
								(account.id == id)))
				{
					return account;
				}
			}
		}

		// 2. Try to find any account with the same ID, enabled or disabled
		for (int i = 0; i < accounts.size(); ++i) {
			account = accounts.get(i);
			if (account != null && account.server != null) {
				if (account.server.equals(server) && (
						(id == -1) || (account.id == id)))
				{
					return account;
				}
			}
		}

		return null;
	}
}
