package com.ralnerex.messenger;

import unnamed.Account;

/**
 * Told when an IM account joins or leaves the application's account list
 * (registered with AppContext.addAccountListener).
 */
public interface EventListener {
	void addAccount(Account account);

	void removeAccount(Account account);
}
