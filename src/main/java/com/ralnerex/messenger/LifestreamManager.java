package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AnimatedImage;
import unnamed.Account;
import unnamed.ActionHandler;
import unnamed.ButtonComponent;
import unnamed.CheckBoxItem;
import unnamed.CommandEvent;
import unnamed.DropDownItem;
import unnamed.SettingsStore;
import unnamed.TextItem;

/**
 * The Facebook Lifestream account setup and data manager.
 */
public final class LifestreamManager implements ActionHandler, EventListener, AccountEventHandler {

	// Singleton shared instance.
	private static LifestreamManager instance = null;
	/**
	 * Maps each added Account to its settings table. Only accounts whose protocol supports
	 * lifestream are ever put here.
	 */
	private final Hashtable accountSettings = new Hashtable();
	private final SettingsStore settings = new SettingsStore("lifestream_settings");
	/**
	 * Indexed by dropdown position: low, medium and high map to 10, 20 and 30.
	 */
	private static final int[] limitValues = {
			10, 20, 30
	};

	// The account overview screen link.
	private ButtonComponent screen;

	// This class is singleton!
	private LifestreamManager() {
	}

	/**
	 * Gets the singleton shared instance.
	 * 
	 * @return The shared instance of the manager.
	 */
	public static synchronized LifestreamManager getInstance() {
		if (instance == null) {
			instance = new LifestreamManager();
		}
		return instance;
	}

	/**
	 * Populates the overview screen:
	 * - Header
	 * - Size limit dropdown
	 * - Low data mode toggle
	 * 
	 * @param screen The screen component to populate.
	 */
	public void populate(final ButtonComponent screen) {
		// Registers the screen.
		this.screen = screen;

		// Creates the header.
		TextItem text;
		text = new TextItem("header", UiLayoutManager.getInstance().getString("%TXT_CONFIGURE_FACEBOOK%"), this);
		text.setBackgroundColor(0x666666);
		text.setState(7);
		text.setFontType(1);
		text.setTextColor(0xffffff);
		text.setFocusable(false);
		text.setFullWidth(true);

		// Adds it.
		screen.addItem(text);

		// Updates the layout.
		screen.relayout();

		// Creates and adds the size limit dropdown.
		DropDownItem dropdownItem;
		final String amountLabel = UiLayoutManager.getInstance().getString("%TXT_LIFESTREAM_AMOUNT%");
		final String[] amountOptions = new String[] {
				UiLayoutManager.getInstance().getString("%TXT_LF_LOW%"),
				UiLayoutManager.getInstance().getString("%TXT_LF_MEDIUM%"),
				UiLayoutManager.getInstance().getString("%TXT_LF_HIGH%")
		};

		dropdownItem = new DropDownItem("limit_combo", amountLabel, amountOptions, this);

		// Adds it.
		screen.addItem(dropdownItem);

		// Updates the layout.
		screen.relayout();

		// Creates and adds the global checkbox.
		CheckBoxItem checkbox;
		final String lowDataLabel = UiLayoutManager.getInstance().getString("%TXT_LOW_DATA_MODE%");

		checkbox = new CheckBoxItem("low_data", lowDataLabel, 0, null, null, this);
		// Starts unchecked, and applyState() loads the stored value.
		checkbox.setChecked(false);

		// Adds it.
		screen.addItem(checkbox);

		// Updates the layout.
		screen.relayout();
	}

	/**
	 * Checks if specified account is enabled for streaming.
	 * 
	 * @param account The account to check.
	 * @return True, if account is enabled, otherwise false.
	 */
	public boolean isEnabled(final Account account) {
		// The protocol is not supported.
		if (!account.getNetwork().supportsLifestream()) return false;

		// The account must have been added with addAccount. Otherwise the lookup is null and
		// isEnabledEntry throws NullPointerException.
		final Hashtable sessionSettings = (Hashtable) accountSettings.get(account);
		return isEnabledEntry(sessionSettings);
	}

	// Checks whether the specified account entry is actually enabled.
	private static boolean isEnabledEntry(final Hashtable sessionSettings) {
		final AppContext context = AppContext.getInstance();

		// The value is compared by String.valueOf, so both the string "true" from addAccount and
		// Boolean.TRUE from saveChanges count as enabled. Both global switches must be on as well.
		return AppContext.getDevice().isLifestreamEnabled() && context.getPreferences().isLifestreamEnabled()
				&& "true".equals(String.valueOf(sessionSettings.get("enabled")));
	}

	/**
	 * Returns the configured lifestream amount limit.
	 * 
	 * @return The limit, or -1 if no limit is set.
	 */
	public int getLimit() {
		// -1 means never stored, and applyState() then selects the first dropdown entry.
		return settings.getInt("lifestream_limit", -1);
	}

	/**
	 * Stores the lifestream amount limit.
	 * 
	 * @param limit The limit (10, 20 or 30).
	 */
	public void setLimit(final int limit) {
		// Updates the settings.
		settings.putInt("lifestream_limit", limit);
	}
	
	/**
	 * Returns the low data mode status.
	 * 
	 * @return Flag value if the low data mode should be on or off.
	 */
	public boolean isLowDataMode() {
		return settings.getBoolean("lifestream_low_data", false);
	}

	/**
	 * Sets the low data mode enable or disable.
	 * 
	 * @param lowDataMode Flag to set the low data mode enable or disable.
	 */
	public void setLowDataMode(final boolean lowDataMode) {
		// Updates the settings.
		settings.putBoolean("lifestream_low_data", lowDataMode);
	}
	
	/**
	 * Counts the number of accounts enabled.
	 * 
	 * @param accounts The account list.
	 * @return The number of accounts enabled.
	 */
	public int countEnabled(final Vector accounts) {
		int result = 0;
		for (final Enumeration en = accounts.elements(); en.hasMoreElements();) {
			final Account account = (Account) en.nextElement();
			if (isEnabled(account)) ++result;
		}
		return result;
	}

	/**
	 * Counts the number of accounts that support lifestream.
	 * 
	 * @param accounts The account list.
	 * @return The number of accounts that support lifestream.
	 */
	public static int countSupporting(final Vector accounts) {
		int result = 0;
		for (final Enumeration en = accounts.elements(); en.hasMoreElements();) {
			if (((Account) en.nextElement()).getNetwork().supportsLifestream()) {
				++result;
			}
		}
		return result;
	}

	// Builds an account settings key.
	private static String settingsKey(final Account account) {
		// Dots become '!', e.g. "a.b" becomes "a!b".
		return account.toString().replace('.', '!');
	}

	/**
	 * Adds an account for usage. Does not persist the account.
	 * 
	 * @param account The account to add.
	 */
	public void addAccount(final Account account) {
		// Doesn't proceed if protocol is not supported.
		if (!account.getNetwork().supportsLifestream()) return;

		// Monitors account changes
		account.addListener(this);

		// Loads the account settings.
		Hashtable sessionSettings = settings.getTable(settingsKey(account));

		// If no settings were found, we default the enabled value to true.
		if (sessionSettings == null) {
			// An account with no stored settings defaults to enabled. This default is persisted
			// only when saveChanges runs.
			sessionSettings = new Hashtable();
			sessionSettings.put("enabled", "true");
		}

		// Checks whether the account is enabled.
		final boolean enabled = isEnabledEntry(sessionSettings);

		// If there are no accounts in the list, we need to show if they're
		// enabled or not.
		if (accountSettings.size() == 0) {
			// Reconvert the overview label to show what's going on.
			final TextItem overview;
			overview = (TextItem) screen.findChild("header");
			overview.setText(UiLayoutManager.getInstance().getString("%TXT_ENABLE_DISABLE_ACCOUNT%"));
		}

		// Account checkboxes go two places from the end, above the limit dropdown and the low-data
		// checkbox that populate() added last.
		CheckBoxItem checkbox;

		// Creates the checkbox.
		checkbox = new CheckBoxItem("session", account.getDisplayName(), 0, new AnimatedImage(account.getNetwork().getIconName(), 1),
				new AnimatedImage(account.getNetwork().getIconName() + "_grey", 1), this);
		// The checkbox is greyed unless status is 2, and setSecure applies the same rule later.
		checkbox.setEnabledState(account.getState() == 2);
		checkbox.setTag(account);
		checkbox.setChecked(enabled);

		// Adds it.
		screen.insertItem(checkbox, screen.getChildren().size() - 2);

		// Updates the layout.
		screen.relayout();

		// Remembers the session settings.
		accountSettings.put(account, sessionSettings);
	}

	/**
	 * Removes an account from usage.
	 * 
	 * @param account The account to remove.
	 */
	public void removeAccount(final Account account) {
		if (!account.getNetwork().supportsLifestream()) return;

		// Retrieves the item list.
		final Vector itemList = screen.getChildren();

		// Tries to find the data item.
		for (int i = 0; i < itemList.size(); ++i) {
			// Retrieves the item.
			ButtonComponent item;
			item = (ButtonComponent) itemList.elementAt(i);

			// Is this the link item?
			if (item instanceof CheckBoxItem) {
				final CheckBoxItem resItem = (CheckBoxItem) item;

				// Matching account? Remove it!
				if (account.equals(resItem.getTag())) {
					screen.removeItem(resItem);

					// Redraws.
					screen.relayout();

					// Refreshes the main view while other accounts remain.
					if (accountSettings.size() > 1) {
						AppContext.getInstance().getMainScreen().onResize();
					}
				}
			}
		}

		// Forgets the session settings.
		accountSettings.remove(account);

		// Removes the entry from the settings.
		settings.remove(settingsKey(account));

		// Notifies the lifestream subsystem about the disabling.
		disableAccount(account);

		// The header reverts when the last account is gone.
		if (accountSettings.size() == 0) {
			// Revert the overview label to show what's going on.
			final TextItem overview;
			overview = (TextItem) screen.findChild("header");
			overview.setText(UiLayoutManager.getInstance().getString("%TXT_CONFIGURE_FACEBOOK%"));

			// Updates the screen.
			screen.relayout();
		}

	}

	/**
	 * Updates the account name.
	 * 
	 * @param account The account to update the name for.
	 */
	public void updateAccountName(final Account account) {
		// Does nothing before populate() or when the account has no checkbox.
		CheckBoxItem resItem = null;

		// Tries to find the item. We need to rename the account on the list if it
		// exists.
		if (screen != null) {
			// Retrieves the item list.
			final Vector itemList = screen.getChildren();

			// Tries to find the data item.
			for (int i = 0; i < itemList.size(); ++i) {
				// Retrieves the item.
				Object item;
				item = itemList.elementAt(i);

				// Is this the link item?
				if (item instanceof CheckBoxItem) {

					// Matching account?
					if (account.equals(((CheckBoxItem) item).getTag())) {
						resItem = (CheckBoxItem) item;
						break;
					}
				}
			}
		}

		// Found the item?
		if (resItem != null) {
			// Sets the name.
			resItem.setLabel(account.getDisplayName());
		}
	}

	/**
	 * Forgets the accounts of the session at sign-out: their listeners and checkboxes go, while
	 * their stored settings stay for the next sign-in.
	 */
	public void stop() {
		final Enumeration accounts = accountSettings.keys();
		while (accounts.hasMoreElements()) {
			((Account) accounts.nextElement()).removeListener(this);
		}
		accountSettings.clear();
		if (screen != null) {
			final Vector itemList = screen.getChildren();
			for (int i = itemList.size() - 1; i >= 0; --i) {
				final Object item = itemList.elementAt(i);
				if (item instanceof CheckBoxItem && ((CheckBoxItem) item).getTag() instanceof Account) {
					screen.removeItem((CheckBoxItem) item);
				}
			}
			((TextItem) screen.findChild("header")).setText(UiLayoutManager.getInstance().getString("%TXT_CONFIGURE_FACEBOOK%"));
			screen.relayout();
		}
	}

	/**
	 * Applies the configured state on the screen components of the lifestream.
	 */

	public void applyState() {
		// Updates the items.
		final Vector itemList = screen.getChildren();
		// Session checkboxes take their state from accountSettings, and any other checkbox is
		// treated as the low-data one.
		for (int idx = 0; idx < itemList.size(); ++idx) {
			// Is this a checkbox?
			final Object item = (ButtonComponent) itemList.elementAt(idx);
			if (item instanceof CheckBoxItem) {
				final CheckBoxItem checkbox = (CheckBoxItem) item;

				// What checkbox is it?
				if (((ButtonComponent) item).getName().equals("session")) {
					// Retrieves the account.
					final Hashtable sessionSettings = (Hashtable) accountSettings.get(checkbox.getTag());

					// Sets the checkbox state.
					checkbox.setChecked(isEnabledEntry(sessionSettings));
				}
				else 
				{
					// Loads the value from config and sets the checkbox state.
					checkbox.setChecked(settings.getBoolean("lifestream_low_data", false));
				}
			}
			else if (item instanceof DropDownItem) {
				// Retrieves the dropdown.
				final DropDownItem dropDown = (DropDownItem) item;

				// Retrieves the limit.
				final int limit = getLimit();

				// Gets the default item.
				int index = -1;

				// Setting exists?
				if (limit != -1) {
					// Loads the limit from config and sets the dropdown index.
					for (int j = 0; j < limitValues.length; ++j) {
						// Match?
						if (limitValues[j] == limit) {
							// Stores it.
							index = j;
							// A stored limit outside limitValues, one that neither saveChanges nor setLimit
							// writes, leaves index at -1.
							break;
						}
					}
				}
				else {
					// No limit. Default to lowest weight.
					index = 0;
				}

				// Sets the index.
				dropDown.selectIndex(index);
			}
		}
	}

	/**
	 * Receives notices from the screen items. It does nothing at the moment.
	 * 
	 * @param evt The event object with information about the event.
	 */
	public void dispatch(final CommandEvent evt) {
		// Not needed at the moment.
	}

	/**
	 * Saves all changes made to the configuration.
	 * 
	 * @return True, if the configuration was modified, otherwise false.
	 */
	public boolean saveChanges() {
		// Flag indicating changes.
		boolean change = false;

		// Updates the items.
		final Vector itemList = screen.getChildren();
		for (int idx = 0; idx < itemList.size(); ++idx) {
			// Is this a checkbox?
			final Object item = (ButtonComponent) itemList.elementAt(idx);
			if (item instanceof CheckBoxItem) {
				final CheckBoxItem checkbox = (CheckBoxItem) item;

				// What checkbox is it?
				if (checkbox.getName().equals("session")) {
					// Retrieves the account.
					Account account = (Account) checkbox.getTag();
					// enabled is read before the put below, so it holds the old state for the
					// comparison.
					final Hashtable sessionSettings = (Hashtable) accountSettings.get(account);

					// Saves the enabled state.
					final boolean enabled = isEnabledEntry(sessionSettings);

					// Updates the settings hashtable.
					final boolean checked = checkbox.isChecked();
					// Stored as a Boolean. isEnabledEntry reads it through String.valueOf, so it
					// still matches "true".
					sessionSettings.put("enabled", new Boolean(checked));
					// Saves the changes.
					settings.putTable(settingsKey(account), sessionSettings);

					// Updates the active account subset.
					accountSettings.put(account, sessionSettings);

					final AppContext app = AppContext.getInstance();
					if (checked != enabled) {

						if (checked && app.getPreferences().isLifestreamEnabled()) {
							// Notifies the lifestream subsystem about the enabling.
							app.getMainScreen().updateLifestream(true);

							if (account.getState() == 2 && account.getHash() != null) {
								// Starts the streaming session.
								app.getServerConnection().enableLifestream(account, checked, getLimit());
							}
						}
						else if (app.getPreferences().isLifestreamEnabled()) {
							if (account.getState() == 2 && account.getHash() != null) {
								// Updates the streaming session.
								app.getServerConnection().enableLifestream(account, checked, getLimit());
							}

							// Notifies the lifestream subsystem about the disable.
							disableAccount(account);
						}

						// Changed notice.
						if (!change) change = true;
					}
				}
				else if (checkbox.getName().equals("low_data")) {

					// Retrieves the old value for comparison.
					final boolean oldLowDataMode = settings.getBoolean("lifestream_low_data", false);

					// Updates the value.
					final boolean lowDataMode = checkbox.isChecked();

					// Compares old and new values.
					if (oldLowDataMode != lowDataMode) {
						// Changed notice.
						if (!change) change = true;

						// Updates the settings.
						settings.putBoolean("lifestream_low_data", lowDataMode);
						
						// Turning low-data mode off resets the feed page and then drops it.
						if (!lowDataMode) {
							// Resets the feed page.
							AppContext.getInstance().getFeedRepository().getFeedView().reset();
							AppContext.getInstance().getFeedRepository().setFeedView(null);
						}
					}
				}
			}
			else if (item instanceof DropDownItem) {
				// Retrieves the dropdown.
				final DropDownItem dropDown = (DropDownItem) item;

				// Retrieves the old value for comparison.
				final int oldLimit = settings.getInt("lifestream_limit", -1);

				// Retrieves the index and value.
				final int index = dropDown.getOptionList().getSelectedIndex();
				// The dropdown selection must be 0 to 2, or the array lookup throws.
				final int limit = limitValues[index];

				// Compares old and new values.
				if (oldLimit != limit) {
					// Changed notice.
					if (!change) change = true;

					// Updates the settings.
					settings.putInt("lifestream_limit", limit);

					// A stored -1 is below every limit, so the first save never disables accounts.
					final Enumeration accounts = AppContext.getInstance().getAccounts().elements();
					while (accounts.hasMoreElements()) {
						final Account account = (Account) accounts.nextElement();

						if (isEnabled(account)) {
							// Restarts the session with the new limit.
							if (limit < oldLimit) {
								// Lowering the limit disables the account first.
								disableAccount(account);
							}

							// Only accounts with status 2 and a session restart streaming.
							if (account.getState() == 2 && account.getHash() != null) {
								// Starts the streaming session.
								AppContext.getInstance().getServerConnection().enableLifestream(account, true, limit);
							}
						}
					}
				}
			}
		}

		// Saves the configuration.
		settings.save();

		// Returns changed state.
		return change;
	}

	// Notifies the lifestream subsystem about disabling of an account.
	private static void disableAccount(final Account account) {
		final AppContext app = AppContext.getInstance();

		// Disables the account.
		app.getFeedRepository().removeAccount(account);

		app.getMainScreen().updateLifestream(false);
	}

	/**
	 * Updates the enabled state of the account's checkbox from the account status.
	 * 
	 * @param account The account to change it for.
	 */
	public void updateStatus(final Account account) {
		// Retrieves the item list.
		final Vector itemList = screen.getChildren();

		// Tries to find the account item.
		for (int i = 0; i < itemList.size(); ++i) {
			// Retrieves the item.
			ButtonComponent item;
			item = (ButtonComponent) itemList.elementAt(i);

			// Account checkbox?
			if (item instanceof CheckBoxItem && item.getName().equals("session")) {

				// Matching account?
				final CheckBoxItem resItem = (CheckBoxItem) item;
				if (account.equals(resItem.getTag())) {
					resItem.setEnabledState(account.getState() == 2);
					break;
				}
			}
		}
	}
}
