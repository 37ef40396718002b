package com.ralnerex.messenger;

import unnamed.Account;

/**
 * Told about changes of one IM account (registered with Account.addListener): its name and its
 * connection state.
 */
public interface AccountEventHandler {
	void updateAccountName(Account account);

	void updateStatus(Account account);
}
