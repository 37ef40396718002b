/*
 * Acts as the top-level canvas screen of the messenger UI. It keeps one ScreenState per ScreenId,
 * each with a soft-key painter, and swaps which state's root item is laid out and painted. Key and
 * pointer input pass in turn through the soft keys, the popup manager, the current screen state,
 * the status bar and the focused item. Soft-key labels and option menus are rebuilt from whichever
 * panel is shown. Incoming chat messages are appended to chat tabs held in shared ChatEntry
 * objects. buildScreens must run before any other call, because viewFor reads the map it fills;
 * buildContactsTree sets chatContainer, which message handling and the chat soft-key branch
 * dereference.
 */
package unnamed;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatEntry;
import com.ralnerex.messenger.ContactInfo;
import com.ralnerex.messenger.LifestreamManager;
import com.ralnerex.messenger.UiEventHandler;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Preferences;
import com.ralnerex.messenger.PresenceStatus;
import com.ralnerex.messenger.ProfileStore;
import com.ralnerex.messenger.SessionState;
import com.ralnerex.messenger.UiLayoutManager;
import com.ralnerex.messenger.UserProfile;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessengerMainScreen extends Screen implements MainListener
{	
	/**
	 * currentScreen is null after buildScreens and clearCurrentScreen. showScreen sets
	 * previousScreen to the screen it leaves, and the quicktexts soft-key branch reads it to tell
	 * a settings visit from a chat visit.
	 */
	private ScreenId currentScreen, previousScreen;
	/**
	 * Static, so a selector grabbed by one pointer press keeps getting events of types 2 and 3
	 * until a type 1 event clears it in handlePointer.
	 */
	public static ItemSelector activeSelector = null;	
	/**
	 * The three slots are addressed as 0, 1 and 2, and the painters built in buildScreens place
	 * the left, center and right entries in the same order. set takes the slot, a label, a command
	 * id (-1 where a submenu array or no command is given) and an optional submenu of
	 * CommandEvents.
	 */
	private final CommandMap softKeys;
	/**
	 * One-shot flag: keyPressed sets it when focus moves up, and focusItem reads it to leave the
	 * previous editable's virtual keyboard open, then clears it.
	 */
	private boolean keepKeyboard;
	/**
	 * Root item of the shown screen, sized by showScreen and onResize to the band between the
	 * status bar and the soft-key bar. It stays as it was when EDIT_TEXT is shown.
	 */
	private Screen currentPanel;
	/**
	 * While true, updateSoftKeys offers only Connect and Cancel, whatever screen is shown.
	 */
	private boolean offline = false;
	/**
	 * focusedItem is the single item drawn as selected. focusItem stores the item it replaces in
	 * previousFocus so it can hide that item's keyboard.
	 */
	private Screen focusedItem, previousFocus;
	/**
	 * Global lock from AppContext, shared with code outside this class; painting, key handling,
	 * contact rebuilds and message insertion all run while holding it.
	 */
	private final Object lock;
	/**
	 * Every ChatEntry made by createChat is appended here, whether or not its tab is shown;
	 * findChat searches it in insertion order.
	 */
	private final Vector chatEntries;
	/**
	 * Maps each ScreenId to its ScreenState, filled once in buildScreens.
	 */
	private final Hashtable viewsByScreen;
	private final AppContext messenger;
	/**
	 * Row at the top of the canvas. Its row height is the y offset of the content panel, and it
	 * can take the selection away from the contacts tree.
	 */
	private final ConversationRow statusBar;
	/**
	 * Gradient strip behind the status bar and the settings header, rebuilt by updateBackground on
	 * resize and theme change.
	 */
	private Image backgroundImage;
	private MessageComposer editTextView;
	private AccountListManager accountsManager;
	private final PopupManager popupManager;
	/**
	 * Counts presses of # on the about panel; it is reset to 0 on the third press.
	 */
	private int aboutTapCount = 0;
	/**
	 * Holds the plain about text while the connection details are appended; null when the plain
	 * text is on screen.
	 */
	private String aboutText;
	private ContactsTree contactsTree;
	private ItemContainer chatContainer;
	private TabContainer lifestreamTab;
	private FeedScreen lifestreamPanel;
	/**
	 * A text queued by setPendingChat and added on the next paint as a message from the chat's own
	 * account.
	 */
	private String pendingChatKey;
	private TabPage pendingChat;
	/**
	 * Splash drawn instead of the UI while signOut's timers run.
	 */
	private SplashScreen signOutSplash;
	/**
	 * Both sign-out timers use the AppCanvas.getElapsed clock. -1 means no sign-out is in
	 * progress, which paint checks first.
	 */
	private int signOutShowUntil = -1; // Millis
	private int signOutTimeout = -1; // Millis

	
	/**
	 * The screen itself is not focusable; focus goes to items inside the current screen's root.
	 * The shared action handler is initialised with this screen before any view exists, and the
	 * screen registers with the layout manager as a listener.
	 */
	public MessengerMainScreen(AppContext messenger)
	{
		super(null);
		setFocusable(false);
		this.messenger = messenger;
		this.lock = AppContext.getLock();
		this.softKeys = new DefaultCommandMap(this, messenger);
		this.statusBar = new ConversationRow(this);
		this.popupManager = new PopupManager(this);
		((UiEventHandler) messenger.getActionHandler()).init(this, null, null);

		chatEntries = new Vector();
		viewsByScreen = new Hashtable();
		UiLayoutManager.getInstance().addListener(this);		
	}

	/**
	 * Returns null before buildScreens has run and for an id with no state. Most callers
	 * dereference the result at once, so they depend on buildScreens having filled the map.
	 */
	public final ScreenState viewFor(ScreenId screen)
	{
		return (ScreenState) viewsByScreen.get(screen);
	}

	public final CommandMap getSoftKeys()
	{
		return softKeys;
	}
	
	/**
	 * Each MenuOptions gets a left, a center and a right entry, in that order, or null for an
	 * empty slot. An entry is an array of label, command id as an Integer (or null for none),
	 * submenu array (or null) and a fourth value that is null here.
	 */
	public final void buildScreens()
	{
		synchronized(AppContext.getLock())
		{            
			ActionHandler h = messenger.getActionHandler();

			// Build the view objects for screens
			Enumeration e = ScreenId.values();
			while (e.hasMoreElements())
			{
				ScreenId id = (ScreenId)e.nextElement();
				// Every ScreenId gets a fresh ScreenState named after the id, sharing the single
				// action handler and soft-key map.
				viewsByScreen.put(id, new ScreenState(id.getName(), h, softKeys));	
			}

			viewFor(ScreenId.NOTICE).setPainter(new MenuBuilder(this, new MenuOptions(
					null,
					new Object []{layout.getString("%TXT_OK%"), new Integer(CommandEvent.NOTICE_OK), null, null},
					null)));

			viewFor(ScreenId.RIGHT_KEY_SETUP).setPainter(new MenuBuilder(this, new MenuOptions(
					null,
					null,
					new Object []{layout.getString("%TXT_RIGHTKEY%"), new Integer(CommandEvent.RIGHT_KEY_PRESSED), null, null})));

			viewFor(ScreenId.LEFT_KEY_SETUP).setPainter(new MenuBuilder(this, new MenuOptions(
					new Object []{layout.getString("%TXT_LEFTKEY%"), new Integer(CommandEvent.LEFT_KEY_PRESSED), null, null},
					null,
					null)));

			viewFor(ScreenId.REDIRECT).setPainter(new MenuBuilder(this, new MenuOptions(
					new Object []{layout.getString("%TXT_GOTO%"), new Integer(CommandEvent.REDIRECT_GOTO), null, null},
					new Object []{layout.getString("%TXT_RETRY%"), new Integer(CommandEvent.REDIRECT_RETRY), null, null},
					new Object []{layout.getString("%TXT_QUIT%"), new Integer(CommandEvent.REDIRECT_QUIT), null, null})));

			viewFor(ScreenId.CAMERA).setPainter(new MenuBuilder(this, new MenuOptions(
					null,
					new Object []{layout.getString("%TXT_SNAP%"), new Integer(CommandEvent.CAMERA_SNAP), null, null},
					new Object []{layout.getString("%TXT_CANCEL%"), new Integer(CommandEvent.CAMERA_CANCEL), null, null})));
			
			viewFor(ScreenId.CONNECTION_ERROR).setPainter(new MenuBuilder(this, new MenuOptions(
					new Object []{layout.getString("%TXT_QUIT%"), new Integer(CommandEvent.EXIT), null, null},
					null,
					new Object []{layout.getString("%TXT_RETRY%"), new Integer(CommandEvent.CONNECTION_RETRY), null, null})));
			
			viewFor(ScreenId.CONNECTING).setPainter(new MenuBuilder(this, new MenuOptions(
					null,
					null,
					new Object []{layout.getString("%TXT_CANCEL%"), new Integer(CommandEvent.CONNECTING_CANCEL), null, null})));

			// The center Change entry carries no command id, so pressing it runs no command of its
			// own.
			viewFor(ScreenId.CONFIRM_CHANGE).setPainter(new MenuBuilder(this, new MenuOptions(
					new Object []{layout.getString("%TXT_OK%"), new Integer(CommandEvent.CONFIRM_CHANGE_OK), null, null},
					new Object []{layout.getString("%TXT_CHANGE%"), null, null, null},
					null)));

			viewFor(ScreenId.WAITING).setPainter(new MenuBuilder(this, new MenuOptions(
					null,
					null,
					new Object []{layout.getString("%TXT_CANCEL%"), new Integer(CommandEvent.WAITING_CANCEL), null, null})));

			// MAIN, SETTINGS, CUSTOM, IN_PLACE, OVERLAY and AVATAR use their own painter classes,
			// which get this screen as well; the other screens get a fixed MenuBuilder layout.
			viewFor(ScreenId.MAIN).setPainter(new MainScreenMenu(this, this));
			viewFor(ScreenId.SETTINGS).setPainter(new SettingsMenu(this, this));

			
			viewFor(ScreenId.DETAILS).setPainter(new MenuBuilder(this, new MenuOptions(
					null,
					null,
					new Object []{layout.getString("%TXT_BACK%"), new Integer(CommandEvent.DETAILS_BACK), null, null})));
			
			// Options submenu of the sign-in screen. Command id 999 with the literal label
			// "Handler Menu" is also placed in both contacts-tree option menus.
			CommandEvent[] mainMenuCommands =
			{
				new CommandEvent(this,  CommandEvent.ABOUT, layout.getString("%TXT_ABOUT%")),
				new CommandEvent(this,  CommandEvent.SWITCH_USER, layout.getString("%TXT_SWITCH_USER%")),
				// Handler Menu
				new CommandEvent(this, 999, "Handler Menu"),
				new CommandEvent(this,  CommandEvent.EXIT, layout.getString("%TXT_EXIT%"))
			};

			// With wrap focus on, Up from the first item or Down from the last cycles round in
			// keyPressed instead of stopping.
			viewFor(ScreenId.SIGN_IN).setWrapFocus(true);
			viewFor(ScreenId.SIGN_IN).setPainter(new MenuBuilder(this, new MenuOptions(
					new Object [] {layout.getString("%TXT_OPTIONS%"),
					null, mainMenuCommands, null},
					new Object []{layout.getString("%TXT_SIGNIN%"), new Integer(CommandEvent.SIGN_IN), null, null},
					null)));
			
			viewFor(ScreenId.OTHER).setPainter(new MenuBuilder(this, new MenuOptions(
					null,
					null,
					new Object []{layout.getString("%TXT_CANCEL%"), new Integer(CommandEvent.OTHER_CANCEL), null, null})));
			
			viewFor(ScreenId.CONFIRM).setPainter(new MenuBuilder(this, new MenuOptions(
					null,
					new Object []{layout.getString("%TXT_YES%"), new Integer(CommandEvent.CONFIRM_YES), null, null},
					new Object []{layout.getString("%TXT_CANCEL%"), new Integer(CommandEvent.CONFIRM_CANCEL), null, null})));

			viewFor(ScreenId.PHOTO_CAPTURE).setPainter(new MenuBuilder(this, new MenuOptions(
					null,
					new Object []{layout.getString("%TXT_SNAP%"), new Integer(CommandEvent.PHOTO_SNAP), null, null},
					new Object []{layout.getString("%TXT_CANCEL%"), new Integer(CommandEvent.PHOTO_CANCEL), null, null})));
						
			viewFor(ScreenId.VIEWER).setPainter(new MenuBuilder(this, new MenuOptions(
					null,
					null,
					new Object []{layout.getString("%TXT_BACK%"), new Integer(CommandEvent.VIEWER_BACK), null, null})));

			viewFor(ScreenId.CUSTOM).setPainter(new CustomScreenMenu(this, this));

			viewFor(ScreenId.IN_PLACE).setPainter(new InPlaceMenu(this, this, new MenuOptions(
					null,
					null,
					new Object []{layout.getString("%TXT_CANCEL%"), new Integer(CommandEvent.IN_PLACE_CANCEL), null, null})));

			viewFor(ScreenId.OVERLAY).setPainter(new OverlayMenu(this, this));

			viewFor(ScreenId.AVATAR).setPainter(new AvatarMenu(this, this));
			
			// Runs still under the lock, after every painter is set, because it looks up and edits
			// items inside the settings tree.
			initSettingsScreens(h);

			// Build Lifestream
			ItemContainer mainRoot = (ItemContainer)viewFor(ScreenId.MAIN).getRootItem();
			// The lifestream tab is taken out of the main root here and kept in lifestreamTab.
			// updateLifestream later puts that same object back when lifestream accounts exist.
			lifestreamTab = (TabContainer)mainRoot.findTab("lifestream");
			mainRoot.removeTab(lifestreamTab);			
			// When the device supports lifestreams, LifestreamManager fills the lifestream
			// settings panel and listens for account changes; otherwise the settings tab holding
			// that panel is removed.
			if(AppContext.getDevice().isLifestreamEnabled())
			{
				LifestreamManager lsm = LifestreamManager.getInstance();
				lsm.populate(findItemByName("settings_lifestreams_main")); 				
				messenger.addAccountListener(lsm);

			}
			else
			{
				removeItemNamed(ScreenId.SETTINGS, "settings_lifestreams");
			}
			
		}				
		// Done after the lock is released. The gradient needs the status bar row height and the
		// settings header height that exist only once the views are built.
		updateBackground();
		ScreenRegistry.register(this);
		messenger.applyPreferences(messenger.getPreferences().getCustomColor());
		// Starting from null means the first showScreen has no earlier screen whose focus it must
		// save.
		currentScreen = previousScreen = null;
	}	
	
	/**
	 * Adjusts the settings tree to the device and the data model. It drops the vibration checkbox
	 * where vibration is unsupported, fills the status drop-down and the provider list, creates
	 * the text composer, and hooks an AccountListManager onto the accounts tab.
	 */
	private void initSettingsScreens(ActionHandler h)
	{		 
		ItemContainer settingsRoot = (ItemContainer)viewFor(ScreenId.SETTINGS).getRootItem();
		
		if(!AppContext.getDevice().canVibrate())
		{
			CheckBoxItem vibra = (CheckBoxItem)settingsRoot.findItem("vibra");
			vibra.getParent().removeItem(vibra);
		}

		// The status list is cleared before filling so that each presence appears once.
		DropDownItem dropDown = (DropDownItem)findItemByName("settings_ea_main").findChild("status");		
		dropDown.getOptionList().clear();

		TextItem quickTextEdit = (TextItem)findItemByName("settings_general_main").findChild("edit_quicktexts");
		quickTextEdit.setIcon(new AnimatedImage("edit_acc", 1));		
		
		// display all presences except offline
		Enumeration presences = PresenceStatus.values((Network) null);
		// Passing a null Network asks PresenceStatus for its values without a network; OFFLINE is
		// skipped and ONLINE starts as the selected entry.
		while(presences.hasMoreElements()) 
		{
			PresenceStatus pres = (PresenceStatus) presences.nextElement();
			if(pres != PresenceStatus.OFFLINE)
			{
				dropDown.getOptionList().addOption(pres.getLabel());
				if(pres == PresenceStatus.ONLINE)
					dropDown.selectByText(pres.getLabel());
			}
		}
		
		// The composer is a separate displayable; showScreen hands it to the MIDP Display for
		// EDIT_TEXT instead of painting it on the canvas.
		editTextView = new MessageComposer(h, messenger.getCanvas());
		
		// One provider entry per Network, in the order Network.elements gives.
		dropDown  = (DropDownItem)findItemByName("addaccount_ea").findChild("provider");
		dropDown.getOptionList().clear();
		for (Enumeration p = Network.elements(); p.hasMoreElements();)
			dropDown.addOption(((Network) p.nextElement()).getDisplayName());
		
		// The manager is also registered as an account listener, so account changes reach the
		// accounts tab.
		TabContainer accountRoot = (TabContainer)(settingsRoot.findTab("settings_accounts"));
		accountsManager = new AccountListManager(messenger, accountRoot.findTab("settings_accounts_main"));
		messenger.addAccountListener(accountsManager);
	}	

	/**
	 * Requires buildContactsTree to have run, since contactsTree is null before it.
	 */
	public final void refreshContacts()
	{
		synchronized(lock)
		{
			contactsTree.rebuild();
		}
	}
	
	/**
	 * Re-lays everything out for a new canvas size. The content panel gets screen height minus
	 * status row minus soft-key bar; for example 320 - 20 - 30 leaves 270 pixels.
	 */
	public final void onResize()
	{		
		statusBar.refresh();
		viewFor(ScreenId.SETTINGS).getRootItem();
		updateBackground();
		softKeys.relayout();
		if(currentPanel != null)
		{
			currentPanel.setWidth(AppCanvas.getScreenWidth());
			currentPanel.setHeight(AppCanvas.getScreenHeight() - statusBar.getRowHeight() - softKeys.getHeight());
			currentPanel.relayout();
		}
		popupManager.relayout();
	}

	/**
	 * Only pointer types 1, 2 and 3 are told apart here. An active selector swallows types 2 and
	 * 3, converted into its own scrolled coordinates.
	 */
	public final void handlePointer(int x, int y, int type)
	{		
		if(activeSelector != null && (type == 3 || type == 2))
		{
			activeSelector.handleEvent(type, activeSelector.toLocalX(x) + activeSelector.getScrollX(), 
							activeSelector.toLocalY(y) + activeSelector.getScrollY());

			
			return;
		}
		if(type == 1)
			activeSelector = null;
		
		// The rest runs only when both the soft keys and the popup manager return false for the
		// event.
		if(!softKeys.handlePointer(x, y, type) && !popupManager.handlePointer(x, y, type))
		{                                             
			// With the status bar selected and the contacts tree focused, a type 1 event in the
			// content band hands the selection back to the tree; other types there are ignored. A
			// type 1 event then carries on to the checks below.
			if( statusBar.isEnabled() && y >= statusBar.getRowHeight() &&
					statusBar.isSelected() && focusedItem == contactsTree && y < AppCanvas.getScreenHeight() - softKeys.getHeight())
			{	
				if(type != 1)
					return;
				
				statusBar.setSelected(false);
				contactsTree.setSelected(true);
				updateSoftKeys();
			} 
			
			// Inside the status bar row: if it is already selected, a type 3 event fires it; if
			// not, a type 3 event selects it and deselects the tree. Either way the event stops
			// here.
			if( statusBar.isEnabled() && y < statusBar.getRowHeight() && 
					focusedItem == contactsTree)
			{
				if(statusBar.isSelected())
				{
					if(type == 3 && statusBar.isSelected() && statusBar.isEnabled())
						statusBar.handleKey(Canvas.FIRE);
					return;
				}
				if(type == 3)
				{
					statusBar.setSelected(true);
					contactsTree.setSelected(false);
					updateSoftKeys();
				}
				return;
			} 

			boolean passOn = true;
			// A type 1 touch below the soft-key line is offered to the focused status bar or item
			// as fire. Their result decides whether the screen root still gets the pointer.
			if( (y > AppCanvas.getScreenHeight() - softKeys.getHeight()) && (type == 1))
			{
				if (statusBar != null && statusBar.isSelected())
					passOn = statusBar.handleKey(Canvas.FIRE);
				else if (focusedItem != null)
					passOn = focusedItem.keyPressed(-1, Canvas.FIRE);
			}

			// Leftover events go to the current screen's root, in coordinates relative to its
			// position.
			if( passOn && currentScreen != null)
			{
				Screen screen = viewFor(currentScreen).getRootItem();
				if (screen != null)
					screen.onPointerDrag(x - screen.posX, y - screen.posY, type);
			}
		}
	}
	
	/**
	 * Clears all three slots and fills them by priority. A showing popup that fills them wins,
	 * then the offline state, then the current screen's painter update and the overrides that
	 * follow it.
	 */
	public final void updateSoftKeys()
	{
		CommandMap softKeys = this.softKeys;		
		if (softKeys == null)
		  return;
		
		// Snapshot taken before the clear; the expandable-title case reads its parent's expand
		// state.
		Screen lastFocus = focusedItem;
		softKeys.clear();

		if(popupManager.isShowing() && popupManager.fillSoftKeys(softKeys))
			return;

		if(offline)
		{
			softKeys.set(0, layout.getString("%TXT_CONNECT%"), CommandEvent.CONNECT, null);
			softKeys.set(2, layout.getString("%TXT_CANCEL%"), CommandEvent.CONNECT_CANCEL, null);
			return;
		}

		if (currentScreen != null)
		{
			// The overrides below come after the painter update, so any slot 1 label it sets is
			// replaced by them.
			viewFor(currentScreen).updatePainter();
			
			if(focusedItem instanceof AdItem)
				softKeys.set(1, layout.getString("%TXT_VISITAD%"), CommandEvent.VISIT_AD, null);

			if(lastFocus != null && "ex_panel_title_name".equals(focusedItem.getName()))
			{
				boolean expanded = ((ExpandableItem)lastFocus.getParent()).isExpanded();
				softKeys.set(1, layout.getString(expanded ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"),
						-1, null);
				return;
			}
			// Shows Unlike when the selected post's stream item reports isRead and Like otherwise.
			// It returns even when no post is selected, which leaves slot 1 as the painter left
			// it.
			if(focusedItem != null && "likes".equals(focusedItem.getName()))
			{
				PostItem focus = AppContext.getInstance().getFeedRepository().getSelectedPost();
				if (focus != null)
				{
					StreamItem stream = focus.getPost();
					String text = UiLayoutManager.getInstance().getString(
							stream.isRead() ? "%TXT_UNLIKE%" : "%TXT_LIKE%");
					softKeys.set(1, text, -1, null);
				}
				return;
			}
			// Only text posts with a long body get a View label in slot 1.
			if (focusedItem != null && focusedItem instanceof PostItem) 
			{
				PostItem focus = AppContext.getInstance().getFeedRepository().getSelectedPost();
				if (focus != null && focus.hasLongBody()
						&& focus.getPost().isType("txt"))
					softKeys.set(1,
							UiLayoutManager.getInstance().getString("%TXT_VIEW%"), -1,
							null);
			}
		}
	}
	
	/**
	 * The gradient is as wide as the screen and as tall as the status row plus the settings
	 * header, with one color picked by the current theme from each of the classic, light and dark
	 * palettes.
	 */
	private void updateBackground()
	{
		ItemContainer settingsRoot = (ItemContainer)viewFor(ScreenId.SETTINGS).getRootItem();
		synchronized(lock)
		{
			int gradientHeight = statusBar.getRowHeight() + settingsRoot.getHeaderHeight();
			backgroundImage = UiLayoutManager.createGradientImage(
												  AppCanvas.getScreenWidth(), gradientHeight,
												  layout.selectByTheme(UiLayoutManager.paletteClassic),
														  layout.selectByTheme(UiLayoutManager.paletteLight),
												  layout.selectByTheme(UiLayoutManager.paletteDark));
		}
	}

	/**
	 * Reached only through dispatchMenu. It chooses soft keys from the panel on screen, checking
	 * the panels in a fixed order and stopping at the first match. Anything left over on MAIN is
	 * treated as a chat tab. The menu argument is used only to fall back to its default center
	 * key.
	 */
	private void buildMenus(MenuBuilder menu)
	{
		boolean addBuddyEnabled = messenger.isAddBuddyEnabled();
		
		// The status bar model is refreshed from the user profile on every rebuild.
		statusBar.setModel(messenger.getUserProfile());
		
		// Contacts-tree branch. While the status bar is selected it offers only Edit in the center
		// and Quit on the left, returning before the Settings key is set.
		if (isContactsPanelShown("contactstree_main"))
		{
			if (statusBar.isSelected())
			{
				softKeys.set(1, layout.getString("%TXT_EDIT%"), -1, null);
				softKeys.set(0, layout.getString("%TXT_QUIT%"), CommandEvent.EXIT, null);
				return;
			}
			ContactTreeNode ctreeItem = contactsTree.getSelectedNode();
			boolean canMinimize = AppContext.getDevice().canMinimize();
			// items starts at 6: add buddy, SMS a friend, minimize, handler menu, help and quit.
			// One is subtracted for each optional entry the device or settings rule out, so the
			// array is filled exactly. With add-buddy and SMS both off, 4 slots hold minimize,
			// handler menu, help and quit.
			if(ctreeItem instanceof Group || ctreeItem instanceof AdItem)
			{
				int items = 6;
				
				if(!addBuddyEnabled)
					items--;
				if(!DeviceProfile.supportsSmsMessaging())
					items--;
				if(!canMinimize)
					items--;
				
				CommandEvent[] commands = new CommandEvent[items];
				int i = 0;
				
				if(addBuddyEnabled)
					commands[i++] = new CommandEvent(this, CommandEvent.ADD_BUDDY, layout.getString("%TXT_ADD_BUDDY%"));			
				
				if(DeviceProfile.supportsSmsMessaging())
					commands[i++] = new CommandEvent(this, CommandEvent.SMS_A_FRIEND, layout.getString("%TXT_SMSAFRIEND%"));
				
				if(canMinimize)
					commands[i++] = new CommandEvent(this, CommandEvent.MINIMIZE, layout.getString("%TXT_MINIMIZE%"));

				// Handler Menu
				commands[i++] = new CommandEvent(this, 999, "Handler Menu");
				
				commands[i++] = new CommandEvent(this, CommandEvent.HELP, layout.getString("%TXT_HELP%"));
				commands[i] = new CommandEvent(this, CommandEvent.EXIT, layout.getString("%TXT_QUIT%")); 
					
				softKeys.set(0, layout.getString("%TXT_OPTIONS%"), -1, commands);
				
				// A group gets Expand or Collapse only if it has visible members. Its count minus
				// its offline count is used when offline contacts are hidden; for example 5
				// members that are all offline gives 0, and slot 1 is blanked.
				if(ctreeItem instanceof AdItem)
					softKeys.set(1, layout.getString("%TXT_VISITAD%"), CommandEvent.VISIT_AD, null);
				else if(ctreeItem instanceof Group
						&& ((Group)ctreeItem).getCount()
							- (contactsTree.isHidingOffline() ? ((Group)ctreeItem).getOfflineCount() : 0) != 0)
				{
					Group group = (Group)ctreeItem;
					softKeys.set(1, layout.getString(group.isExpanded() ? "%TXT_COLLAPSE%" 
													 : "%TXT_EXPAND%"), 
							   CommandEvent.TOGGLE_GROUP, null);
				}
				else
					softKeys.set(1, null, -1, null);
			}
			else if (ctreeItem instanceof Contact)
			{
				Contact contact = (Contact) ctreeItem;
				// Conference needs network support and a contact that is not offline. Sending a
				// text needs device SMS, a network without offline messages and an offline
				// contact.
				boolean canGroupChat = contact.getAccount().getNetwork().supportsConference()
						&& contact.getPresence() != PresenceStatus.OFFLINE;
				boolean canBlock = contact.getAccount().getNetwork().supportsBlocking();
				boolean canOfflineChat = contact.getAccount().getNetwork().supportsOfflineMessages();
				boolean SMS = DeviceProfile.supportsSmsMessaging();
				boolean canSendText = SMS && !canOfflineChat && contact.getPresence() == PresenceStatus.OFFLINE; 
				boolean canRemove = contact.getAccount().getNetwork().supportsRemoval();
				
				// 11 is the full list: view profile, send text, conference, add buddy, block,
				// delete, SMS a friend, minimize, handler menu, help and quit. Seven of these are
				// optional and each can subtract one; with all seven off the menu holds view
				// profile, handler menu, help and quit.
				int items = 11;
				if(!addBuddyEnabled)
					items--;
				if(!canSendText)
					items--;
				if(!SMS)
					items--;
				if(!canMinimize)
					items--;
				if(!canBlock)
					items--;
				if(!canGroupChat)
					items--;
				if(!canRemove)
					items--;
								
				CommandEvent[] commands = new CommandEvent[items];
				int i = 0;

				commands[i++] = new CommandEvent(this, CommandEvent.VIEW_PROFILE, layout.getString("%TXT_VIEW_PROFILE%"), contact);
				
				if (canSendText)
					commands[i++] = new CommandEvent(this, CommandEvent.SEND_TEXT_MESSAGE, layout.getString("%TXT_SEND_TEXT_MESSAGE%"), contact);

				if (canGroupChat)
					commands[i++] = new CommandEvent(this, CommandEvent.START_CONFERENCE, layout.getString("%TXT_STARTCONFERENCE%"));

				if(addBuddyEnabled)
					commands[i++] = new CommandEvent(this, CommandEvent.ADD_BUDDY, layout.getString("%TXT_ADD_BUDDY%"));

				if (canBlock) 
					commands[i++] = new CommandEvent(this, CommandEvent.BLOCK, layout.getString(contact.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), contact);
				
				if (canRemove) 
					commands[i++] = new CommandEvent(this, CommandEvent.DELETE_CONTACT, layout.getString("%TXT_DELETE%"), contact);
								
				if (SMS)
					commands[i++] = new CommandEvent(this, CommandEvent.SMS_A_FRIEND, layout.getString("%TXT_SMSAFRIEND%"));
				
				if(canMinimize)
					commands[i++] = new CommandEvent(this, CommandEvent.MINIMIZE, layout.getString("%TXT_MINIMIZE%"));
	
				// Handler Menu
				commands[i++] = new CommandEvent(this, 999, "Handler Menu");	
				
				commands[i++] = new CommandEvent(this, CommandEvent.HELP, layout.getString("%TXT_HELP%"));
				commands[i] = new CommandEvent(this, CommandEvent.EXIT, layout.getString("%TXT_QUIT%"));

				softKeys.set(0, layout.getString("%TXT_OPTIONS%"),
								   -1,
								   commands);

				// No Chat key is shown when sending a text applies. For an offline contact, Chat
				// opens a two-entry submenu (offline message or text message) when both SMS and
				// offline chat exist, is plain when only offline chat exists, and is absent
				// otherwise. An online contact always gets a plain Chat.
				CommandEvent []chatCommands = null;
				boolean chatAdded = false;
				
				if (!canSendText)
				{
					if (contact.getPresence() == PresenceStatus.OFFLINE)
					{
						if (!SMS || !canOfflineChat)
						{
							chatAdded = canOfflineChat;
						}
						else
						{
							chatCommands = new CommandEvent[2];
							chatCommands[0] = new CommandEvent(this, CommandEvent.SEND_OFFLINE_MESSAGE, layout.getString("%TXT_SEND_OFFLINE_MESSAGE%"), contact);
							chatCommands[1] = new CommandEvent(this, CommandEvent.SEND_TEXT_MESSAGE, layout.getString("%TXT_SEND_TEXT_MESSAGE%"), contact);
							chatAdded = true;
						}
					}
					else
					{
						chatAdded = true;
					}
				}

				if (chatAdded) 
				{
					softKeys.set(1, layout.getString("%TXT_CHAT%"), -1, chatCommands);
				}
			}
			else
			{
				// Any other node kind gets only Quit on the left.
				softKeys.set(0, layout.getString("%TXT_QUIT%"), CommandEvent.EXIT, null);
			}
			// Every contacts-tree case except the selected status bar ends with Settings on the
			// right.
			softKeys.set(2, layout.getString("%TXT_SETTINGS%"), CommandEvent.SETTINGS, null);
			return;
		}

		// The emoticon picker offers Download until its set is present, then Insert when it has no
		// recipient and Send when it has one.
		if(isContactsPanelShown("emoselect"))
		{
			EmoticonSelect emoSelect = (EmoticonSelect)findContactsItem("emoselect"); 
			if (emoSelect.needsDownload()) 
			{
				softKeys.set(1, layout.getString("%TXT_DOWNLOAD%"), -1, null);
			}
			else
			{
				softKeys.set(1, layout.getString(emoSelect.getRecipient() == null ? "%TXT_INSERT%" : "%TXT_SEND%"), CommandEvent.EMOTICON_INSERT, null);
			}
			softKeys.set(2, layout.getString("%TXT_BACK%"), CommandEvent.EMOTICON_BACK, null);
			return;
		}

		// Coming from SETTINGS the quick texts can only be edited, with Edit in the center. From a
		// chat, Edit moves to the left and Insert takes the center.
		if(isContactsPanelShown("quicktexts"))
		{
			if (ScreenId.SETTINGS.equals(previousScreen))
			{
				softKeys.set(1, layout.getString("%TXT_EDIT%"), CommandEvent.EDIT_QUICKTEXTS, null);
				softKeys.set(2, layout.getString("%TXT_BACK%"), CommandEvent.QUICKTEXTS_BACK, null);
				return;
			}
			softKeys.set(0, layout.getString("%TXT_EDIT%"), CommandEvent.EDIT_QUICKTEXTS, null);
			softKeys.set(1, layout.getString("%TXT_INSERT%"), CommandEvent.QUICKTEXT_INSERT, null);
			softKeys.set(2, layout.getString("%TXT_BACK%"), CommandEvent.QUICKTEXTS_BACK, null);
			return;
		}

		// The profile's contact is read from the "contact" property of its picture item. Options
		// holds block or unblock and delete as the network allows; when neither applies the left
		// key stays empty.
		if(isContactsPanelShown("profile"))
		{				
			ContactAvatarItem avatarItem = (ContactAvatarItem)findContactsItem("profile").findChild("picture");				
			Contact contact = (Contact)avatarItem.getProperty("contact");

			
			boolean canBlock = contact.getAccount().getNetwork().supportsBlocking();
			boolean canRemove = contact.getAccount().getNetwork().supportsRemoval();
			
			int items = 2;
			
			if(!canBlock)
				items--;
			if(!canRemove)
				items--;
			
			CommandEvent[] commands = null;
			
			if(items > 0)
			{
				commands = new CommandEvent[items];
				int i = 0;
			 
				if(canBlock)
				{
					commands[i++] = new CommandEvent(this, CommandEvent.BLOCK, layout.getString(contact.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), contact);
				}
				
				if(canRemove)
				{
					commands[i] = new CommandEvent(this, CommandEvent.DELETE_CONTACT, layout.getString("%TXT_DELETE%"), contact);
				}
			}
			 
			if (commands != null)
				softKeys.set(0, layout.getString("%TXT_OPTIONS%"), -1, commands);
			 
			softKeys.set(2, layout.getString("%TXT_BACK%"), CommandEvent.PROFILE_BACK, null);
			return;
		}

		// Add appears only once the username field holds at least one character.
		if (isContactsPanelShown("add_buddy"))
		{
			TextInputItem contactIdField = (TextInputItem)findContactsItem("add_buddy").findChild("username");
			if (contactIdField.getText().length() > 0) 
			{
				softKeys.set(0, layout.getString("%TXT_ADD%"), CommandEvent.ADD_BUDDY_CONFIRM, null);
			}
			softKeys.set(1, layout.getString("%TXT_EDIT%"), -1, null);
			softKeys.set(2, layout.getString("%TXT_BACK%"), CommandEvent.ADD_BUDDY_BACK, null);
			return;
		}

		// Invite appears when any checkbox is checked. The center reads Unselect only when a
		// checked box is also the selected one, and it is shown only while a checkbox has focus.
		if (isContactsPanelShown("invite_buddy"))
		{
			Vector children = findContactsItem("invite_buddy").getChildren();                
			if(children.size() > 0)
			{
				boolean hasChecked = false;
				boolean hasSelected = false;
				Enumeration checkEn = findContactsItem("invite_buddy").getChildren().elements();
				while (checkEn.hasMoreElements())
				{
					Object o = checkEn.nextElement();
					if (o instanceof CheckBoxItem)
					{
						CheckBoxItem checkBox = (CheckBoxItem) o;
						if (checkBox.isChecked())
						{
							hasChecked = true;
							if( checkBox.isSelected())
								hasSelected = true;
						}
					}
				} 
				if (hasChecked)
					softKeys.set(0, layout.getString("%TXT_INVITE%"), CommandEvent.INVITE, null);
				
				if (focusedItem instanceof CheckBoxItem)
				{
					softKeys.set(1, layout.getString(hasSelected ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
				}
			}
			softKeys.set(2, layout.getString("%TXT_BACK%"), CommandEvent.INVITE_BACK, null);
			return;
		} 

		// Send is always on the left here; Edit appears only while an editable text field has
		// focus.
		if (isContactsPanelShown("send_sms"))
		{
			softKeys.set(0, layout.getString("%TXT_SEND%"), CommandEvent.SEND_SMS, null);
			
			if(focusedItem instanceof TextInputItem && ((TextInputItem)focusedItem).isEditable())
				softKeys.set(1, layout.getString("%TXT_EDIT%"), -1, null);
			
			softKeys.set(2, layout.getString("%TXT_BACK%"), CommandEvent.SMS_BACK, null);
			return;
		}

		// The explorer keeps the FileItem as data on a TextItem. The center reads Select for a
		// file and Open for anything else, and both send FILE_SELECT.
		if (isContactsPanelShown("fileexplorer"))
		{		
			FileItem focusItem = null;
			
			if (focusedItem instanceof TextItem)
			{
				Object data = ((TextItem)focusedItem).getData();
				if(data instanceof FileItem)
					focusItem = (FileItem)data;
			}
			
			if(focusItem != null)
			{
				if(focusItem.isFile())
					softKeys.set(1, layout.getString("%TXT_SELECT%"), CommandEvent.FILE_SELECT, null);
				else
					softKeys.set(1, layout.getString("%TXT_OPEN%"), CommandEvent.FILE_SELECT, null);
			}
			
			softKeys.set(0, layout.getString("%TXT_REFRESH%"), CommandEvent.FILE_REFRESH, null);
			softKeys.set(2, layout.getString("%TXT_CANCEL%"), CommandEvent.FILE_CANCEL, null); 
			return;
		}

		// The center label follows the focused item's kind. The options menu is built from the
		// post selected in the feed repository, so a selected post is required here.
		if (isLifestreamPanelShown("lifestream_details"))
		{		
			if(focusedItem instanceof ExpandableItem)
			{
				softKeys.set(1, layout.getString(
						((ExpandableItem) focusedItem).isExpanded() ? "%TXT_COLLAPSE%"
								: "%TXT_EXPAND%"), -1, null);
				
			}
			else if(focusedItem instanceof TextItem)
			{
				if("add_comment_button".equals(focusedItem.getName()) ||
				   "load_more_comments_button".equals(focusedItem.getName()))
				softKeys.set(1, layout.getString("%TXT_SELECT%"), -1, null);
			}
			else if(focusedItem instanceof TabBarItem)
			{
				if("ex_panel_title_name".equals(focusedItem.getName()))
				{
					boolean expanded = ((ExpandableItem) focusedItem.getParent()).isExpanded();
					softKeys.set(1,
							   layout.getString(expanded ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"),
							   -1, null);
				}
			}
			else if(focusedItem instanceof PostItem)
			{
				PostItem postItem = (PostItem)focusedItem;
				
				if(postItem.isPhoto())
				{
					softKeys.set(1, layout.getString("%TXT_DOWNLOAD%"), CommandEvent.POST_OPEN, null);
				}
				else if(postItem.hasLink())
				{
					softKeys.set(1, layout.getString("%TXT_GOTO%"), CommandEvent.POST_OPEN, null);
				}
			}
			PostItem focus = AppContext.getInstance().getFeedRepository().getSelectedPost();
			StreamItem stream = focus.getPost();
			Contact c = AppContext.getInstance().getContactList().findContact(stream.getFromId(), stream.getSession());
			boolean fromOther = !stream.isFromMe();
			boolean chat = (fromOther) && (c != null) && (!c.isSelf());
			
			// Three fixed entries (like or unlike, about, exit), plus Chat when the post comes
			// from a known contact other than the user, plus View for a long body. With both
			// extras the order is view, like, chat, about, exit.
			int items = 3;
			if(chat)
				items++;
			if(focus.hasLongBody())
				items++;
			CommandEvent[] commands = new CommandEvent[items];
			int i = 0;
			if(focus.hasLongBody()) {
				commands[i++] = new CommandEvent(this, CommandEvent.VIEW_POST,
						layout.getString("%TXT_VIEW%"));
			}
			commands[i++] = stream.isRead() ? new CommandEvent(this,
					CommandEvent.UNLIKE, layout.getString("%TXT_UNLIKE%"))
					: new CommandEvent(this, CommandEvent.LIKE,
							layout.getString("%TXT_LIKE%"));
			if (chat) {
				commands[i++] = new CommandEvent(this,
						CommandEvent.CHAT, layout.getString("%TXT_CHAT%"));
			}
			commands[i++] = new CommandEvent(this, CommandEvent.ABOUT,
					layout.getString("%TXT_ABOUT%"));
			commands[i] = new CommandEvent(this, CommandEvent.EXIT,
					layout.getString("%TXT_EXIT%"));
			softKeys.set(0, layout.getString("%TXT_OPTIONS%"), -1, commands);

			softKeys.set(2, layout.getString("%TXT_BACK%"), CommandEvent.LIFESTREAM_DETAILS_BACK, null); 
			return;
		}

		// The lifestream list has fixed options. The center opens details of a focused post and
		// otherwise falls back to the menu's default center key.
		if(isLifestreamPanelShown("lifestream_main"))
		{
			CommandEvent[] commands = new CommandEvent[3];
			commands[0] = new CommandEvent(this, CommandEvent.LIFESTREAM_REFRESH, layout.getString("%TXT_REFRESH%"));
			commands[1] = new CommandEvent(this, CommandEvent.ABOUT, layout.getString("%TXT_ABOUT%"));
			commands[2] = new CommandEvent(this, CommandEvent.EXIT, layout.getString("%TXT_QUIT%"));
				
			softKeys.set(0, layout.getString("%TXT_OPTIONS%"), -1, commands);
			if (focusedItem instanceof PostItem)
				softKeys.set(1, layout.getString("%TXT_VIEW_LIFESTREAM_DETAILS%"), CommandEvent.VIEW_LIFESTREAM_DETAILS, null, ((PostItem)focusedItem).getPost());
			else 
			{
				menu.useDefaultCenter();
			}
			softKeys.set(2, layout.getString("%TXT_SETTINGS%"), CommandEvent.SETTINGS, null);
			return;
		}

		if(isLifestreamPanelShown("lifestream_promo"))
		{
			CommandEvent[] commands = new CommandEvent[1];
			commands[0] = new CommandEvent(this, CommandEvent.EXIT, layout.getString("%TXT_QUIT%"));
			softKeys.set(0, layout.getString("%TXT_OPTIONS%"), -1, commands);
			menu.useDefaultCenter();
			softKeys.set(2, layout.getString("%TXT_SETTINGS%"), CommandEvent.SETTINGS, null);
			return;
		}

		// Fallback for every other MAIN panel: the selected tab is taken as a chat page whose data
		// is a ChatEntry. While it lists participants instead of messages, only Back is offered.
		TabPage panel = chatContainer.getSelectedTab();
		ChatEntry chatEntry = (ChatEntry)panel.getData(); 

		if (panel.getChildren() == chatEntry.getParticipantItems())
		{
			softKeys.set(2, layout.getString("%TXT_BACK%"), CommandEvent.CHAT_BACK, null);
			return;
		} 

		// More than one participant makes it a group chat. Nudge support is asked of the network
		// with that flag.
		boolean groupChat = chatEntry.getParticipants().size() > 1; 
		boolean nudges = chatEntry.getAccount().getNetwork().supportsNudges(groupChat);
		boolean canAddUsers = chatEntry.getAccount().getNetwork().supportsConference();
		AppContext.getDevice();
		boolean cameraSupported = AppContext.getDevice().supportsVideoCapture();
		boolean sendImageEnabled = DeviceProfile.supportsFileConnection();
		// Image sending needs a camera or file access and is not offered in group chats.
		boolean canSendImage = (cameraSupported || sendImageEnabled) && !groupChat;
		boolean directInput = messenger.getPreferences().isDirectTextInput();
		boolean sendText = !directInput;
		// A post item focused inside a direct-input chat form makes the center open that post's
		// lifestream details.
		StreamItem focus = null;
		if(panel instanceof DirectInputForm && focusedItem instanceof PostItem)
			focus = ((PostItem)focusedItem).getPost();
		
		// Four entries are fixed: emoticons, quick texts, participants or profile or add buddy,
		// and close. Chat, nudge, conference and image are optional. A one-to-one chat without
		// direct input, with nudges, conference and camera, gives 8 entries: chat, nudge, image,
		// emoticon, quick text, profile, start conference, close.
		int items = 4;
		if (sendText)
			items++;
		if (nudges)
			items++;
		if (canAddUsers)
			items++;
		if (canSendImage)
			items++;
		CommandEvent[] commands = new CommandEvent[items];
		int i = 0;
		if (sendText)
			commands[i++] = new CommandEvent(this, CommandEvent.CHAT, layout.getString("%TXT_CHAT%"));
		if (nudges)
			commands[i++] = new CommandEvent(this, CommandEvent.SEND_NUDGE, layout.getString("%TXT_SEND_NUDGE%"));
		if (canSendImage)
		{
			commands[i++] = new CommandEvent(this, CommandEvent.SEND_IMAGE, layout.getString("%TXT_SEND_IMAGE%"), chatEntry.getContact());
		}
		commands[i++] = new CommandEvent(this, CommandEvent.OPEN_EMOTICONS, layout.getString("%TXT_INSERT_EMOTICON%"));
		commands[i++] = new CommandEvent(this, CommandEvent.OPEN_QUICKTEXTS, layout.getString("%TXT_INSERT_QUICKTEXT%"));
		if (groupChat)
			commands[i++] = new CommandEvent(this, CommandEvent.VIEW_PARTICIPANTS, layout.getString("%TXT_VIEW_PARTICIPANTS%"));
		else {
			Contact c = chatEntry.getContact();
			if (c == null) {
				commands[i++] = new CommandEvent(this, CommandEvent.ADD_BUDDY, layout.getString("%TXT_ADD_BUDDY%"), chatEntry);
			} else {
				commands[i++] = new CommandEvent(this, CommandEvent.VIEW_PROFILE, layout.getString("%TXT_VIEW_PROFILE%"), c);
			}
		}
		if (canAddUsers) {
			if (groupChat)
				commands[i++] = new CommandEvent(this, CommandEvent.START_CONFERENCE, layout.getString("%TXT_INVITE%"));
			else
				commands[i++] = new CommandEvent(this, CommandEvent.START_CONFERENCE, layout.getString("%TXT_STARTCONFERENCE%"));
		}
		commands[i] = new CommandEvent(this, CommandEvent.CLOSE_CHAT, layout.getString("%TXT_CLOSE_CHAT%"));
		softKeys.set(0, layout.getString("%TXT_OPTIONS%"), -1, commands);
		// Center priority: Download for an image not yet fetched, then post details, then Send for
		// a non-empty direct-input form, else Chat.
		if ((focusedItem instanceof ImageMessageItem)
				&& !((ImageMessageItem) focusedItem).isImageReady()) {
			softKeys.set(1, layout.getString("%TXT_DOWNLOAD%"),
					CommandEvent.DOWNLOAD_IMAGE, null);
		} else if(focus != null) {
			softKeys.set(1, layout.getString("%TXT_VIEW_LIFESTREAM_DETAILS%"), CommandEvent.VIEW_LIFESTREAM_DETAILS, null, focus);
		} else if (directInput && panel instanceof DirectInputForm && !((DirectInputForm) panel).isEmpty()) {
			softKeys.set(1, layout.getString("%TXT_SEND%"), CommandEvent.SEND_MESSAGE, null);
		} else {
			softKeys.set(1, layout.getString("%TXT_CHAT%"), CommandEvent.CHAT, null);
		}
		// With direct input and no focused post the right key deletes. Otherwise a group chat on a
		// conference network offers Invite, and every other case offers Close chat.
		if(messenger.getPreferences().isDirectTextInput() && focus == null)
		{
			softKeys.set(2, layout.getString("%TXT_DELETE%"), CommandEvent.DELETE_MESSAGE, null);
		}
		else if (canAddUsers) 
		{
			if (groupChat)
				softKeys.set(2, layout.getString("%TXT_INVITE%"), CommandEvent.START_CONFERENCE, null);
			else
				softKeys.set(2, layout.getString("%TXT_CLOSE_CHAT%"),	CommandEvent.CLOSE_CHAT, null);
		} else {
			softKeys.set(2, layout.getString("%TXT_CLOSE_CHAT%"), CommandEvent.CLOSE_CHAT, null);
		}
	}
	
	public final void showPopup(Popup popup)
	{
		popupManager.show(popup);
	}
	
	/**
	 * Does nothing when MAIN is already shown. If every account is disabled it opens the settings
	 * accounts tab with a notice instead, and MAIN is not shown.
	 */
	public final void showMain()
	{
		if(currentScreen == ScreenId.MAIN)
			return;
		
		if( messenger.allAccountsDisabled())
		{
			if(currentScreen != ScreenId.SETTINGS)
				showScreen(ScreenId.SETTINGS, false);
			
			ItemContainer settingsTree = (ItemContainer)viewFor(ScreenId.SETTINGS).getRootItem();
			TabContainer accountTab = (TabContainer)settingsTree.findTab("settings_accounts");
			settingsTree.selectTab(accountTab);
			Notification notice = new Notification("all_accounts_disabled", "ALLDISABLED", 0, messenger.getActionHandler(), null);						
			popupManager.show(notice);
			return;
		}
		
		// The contacts tree is built lazily on the first visit.
		if(contactsTree == null)
			buildContactsTree();

		Screen focus = null;	
		ItemContainer uiTree = (ItemContainer)viewFor(ScreenId.MAIN).getRootItem();
		TabContainer tab = (TabContainer)uiTree.findTab("contactstree");
		if(tab != null)
		{
			tab.selectByKey("contactstree_main");
			uiTree.selectTab(tab);
			focus = tab.refreshActive();
		}
		
		// Focus is applied after the switch, because focusItem accepts only items inside the
		// current screen's root.
		showScreen(ScreenId.MAIN, false);
		if(focus != null)
			focusItem(focus);
	}
	
	public final void showScreen(ScreenId id, boolean setFocus)
	{
		showScreen(id, setFocus, null);
	}
	
	/**
	 * Setting focus also closes any popup before the switch.
	 */
	public final void showScreen(ScreenId id, boolean setFocus, KeyListener previous)
	{
		if(setFocus)
			popupManager.close(true);
		
		// The leaving screen loses its key listener and remembers its focused item, so coming back
		// restores focus through getCurrentItem.
		if (currentScreen != null)
		{
			viewFor(currentScreen).setKeyListener(null);
			if(focusedItem != null)
			   viewFor(currentScreen).setCurrentItem(focusedItem);
		}
		
		previousScreen = currentScreen;
		currentScreen = id;
		
		// EDIT_TEXT is not painted on this canvas; the MIDP display is switched to the composer,
		// and currentPanel keeps its old value.
		if (id == ScreenId.EDIT_TEXT)
		{
			AppContext.log("MMS", "display VIEW_EDIT_TEXT");
			Display.getDisplay(AppMIDlet.getMidlet()).setCurrent(editTextView);
		} 
		else 
		{
			// The screen state decides whether the status bar is shown and supplies its title. Its
			// root is scrolled to the top and fitted between the status row and the soft-key bar.
			ScreenState state = viewFor(id);
			
			state.setKeyListener(previous);
			statusBar.setEnabled(state.hasChrome());
			statusBar.setSource(state.getTitle());
			currentPanel = state.getRootItem();
			currentPanel.scrollOffset = 0;
			currentPanel.setX(0);
			currentPanel.setY(statusBar.getRowHeight());
			currentPanel.setWidth(AppCanvas.getScreenWidth());
			currentPanel.setHeight(AppCanvas.getScreenHeight() - statusBar.getRowHeight() - softKeys.getHeight());
			currentPanel.relayout();
			focusItem(state.getCurrentItem());
		}
	}	
	
	/**
	 * Selects the inner list listId of settings tab tabId and shows SETTINGS, then focuses the
	 * item refreshActive returned. An unknown tabId only shows the screen.
	 */
	public final void showSettingsPanel(String tabId, String listId)
	{
		Screen focus = null;
		ItemContainer settingsTree = (ItemContainer)viewFor(ScreenId.SETTINGS).getRootItem();		
		TabContainer tab = (TabContainer)settingsTree.findTab(tabId);
		if(tab != null)
		{
			tab.selectByKey(listId);
			((ItemContainer)viewFor(ScreenId.SETTINGS).getRootItem()).selectTab(tab);			
			focus = tab.refreshActive();
		}

		showScreen(ScreenId.SETTINGS, true);
		if(focus != null)
			focusItem(focus);
	}

	/**
	 * With setFocus false the tab only switches its active list and refreshes it; the MAIN
	 * selection and the shown screen are left alone.
	 */
	public final void showMainPanel(String tabId, String listId, boolean setFocus)
	{
		TabContainer tab = (TabContainer)((ItemContainer)viewFor(ScreenId.MAIN).getRootItem()).findTab(tabId);
		Screen focus = null;
		
		if(tab != null)
		{
			tab.selectByKey(listId);
			if(setFocus)
				((ItemContainer)viewFor(ScreenId.MAIN).getRootItem()).selectTab(tab);
			focus = tab.refreshActive();
		}
		
		if(setFocus)
		{
			showScreen(ScreenId.MAIN, true);
			if(focus != null)
				focusItem(focus);
		}
	}
	
	/**
	 * Creates a new, empty chat.
	 */
	public final TabPage createChat(String serverKey, Account sender, String id, boolean showChat)
	{
		// The entry is stored even when the chat is not shown. Its form is what the caller gets
		// back either way.
		ChatEntry chat = new ChatEntry(serverKey, sender, id);
		chatEntries.addElement(chat);
		if(showChat)
		{
			// A new tab goes to index 2, or to the selected tab's index when a chat form is
			// selected.
			int pos = 2;
			if(chatContainer.getSelectedTab() instanceof DirectInputForm)
				pos = chatContainer.getSelectedIndex();
			chatContainer.insertTab(chat.getForm(), pos);
			chatContainer.relayout();
		}
		
		return chat.getForm();
	}

	/**
	 * Makes chatContainer point at the MAIN root, which addMessage and the chat soft-key branch
	 * rely on. The container is reset and only the contacts tab is added back, carrying a freshly
	 * built tree.
	 */
	public final void buildContactsTree()
	{
		chatContainer = (ItemContainer)viewFor(ScreenId.MAIN).getRootItem();
		TabContainer tree = (TabContainer)chatContainer.findTab("contactstree");
		
		chatContainer.reset();
		
		contactsTree = new ContactsTree("contactstree_main", messenger.getActionHandler());
		// Sorting, grouping and the hide-offline setting are applied only when preferences exist.
		if(messenger.getPreferences() != null)
			contactsTree.applySettings(messenger.getPreferences().getSortBy(), messenger.getPreferences().getShowBy(), messenger.getPreferences().isHideOffline());
					
		tree.replaceItem(contactsTree);
		contactsTree.setFocusable(true);
		chatContainer.addTab(tree);
		viewFor(ScreenId.MAIN).setCurrentItem(contactsTree);
		
		// Focus is set directly, without selection changes or a soft-key update, and only when the
		// contacts panel is already on screen.
		if (isContactsPanelShown("contactstree_main"))
			focusedItem = contactsTree;
		
		chatContainer.relayout();
	}
	
	/**
	 * Puts the lifestream tab into the MAIN container, refreshes it, or removes it, depending on
	 * how many accounts support lifestreams and how many have them enabled. It does nothing while
	 * the lifestream preference is off.
	 */
	public final void updateLifestream(boolean focus)
	{
		TabContainer streamRoot = (TabContainer) chatContainer.findTab("lifestream");

		Vector accounts = messenger.getAccounts();

		// Get the number of lifestream accounts
		LifestreamManager lsm = LifestreamManager.getInstance();
		int allLifestreams = lsm.countEnabled(accounts);
		int activeAccounts = LifestreamManager.countSupporting(accounts);		
		
		if(messenger.getPreferences().isLifestreamEnabled() == false)
			return;
		
		// At least one enabled lifestream. When the tab is absent, the kept lifestreamTab is
		// filled with the panel, flagged and inserted at index -1.
		if (allLifestreams > 0)
		{
			if (streamRoot == null) 
			{
				TabContainer mgrStreamRoot = this.lifestreamTab;
				// A reused panel is reset and taken out of the feed repository before being added
				// back, so it is registered once.
				if (lifestreamPanel != null)
				{
					lifestreamPanel.reset();
					messenger.getFeedRepository().removeFeed(lifestreamPanel);
					messenger.getFeedRepository().addFeed(lifestreamPanel);
				}
				else
					lifestreamPanel = new FeedScreen("lifestream_main", handler);
				
				mgrStreamRoot.replaceItem(lifestreamPanel);
				mgrStreamRoot.setFlagged(true);
				chatContainer.insertTab(mgrStreamRoot, -1);
				chatContainer.relayout();				
				return;
			}
			else if(allLifestreams == 1 && focus)
			{
				// When the tab is present with exactly one enabled lifestream and focus requested,
				// the panel is reset and replaced in place. With several lifestreams and focus
				// nothing happens; without focus the panel refreshes at once.
				if(lifestreamPanel != null)
				{
					lifestreamPanel.reset();
					messenger.getFeedRepository().removeFeed(lifestreamPanel);
					messenger.getFeedRepository().addFeed(lifestreamPanel);
				}
				else
					lifestreamPanel = new FeedScreen("lifestream_main", handler);
				
				streamRoot.replaceItem(lifestreamPanel);
				streamRoot.setFlagged(true);
				chatContainer.relayout();
				return;
			}

			if (!focus)
				lifestreamPanel.refreshNow();


			return;
		}

		// No account supports lifestreams: the tab is still inserted. A reused panel is only
		// reset, without being placed in the tab again.
		if(activeAccounts == 0)
		{
			if (streamRoot == null) 
			{
				TabContainer mgrStreamRoot = this.lifestreamTab;

				if(lifestreamPanel != null)
					lifestreamPanel.reset();
				else
				{
					lifestreamPanel = new FeedScreen("lifestream_main", handler);
					mgrStreamRoot.replaceItem(lifestreamPanel);
				}

				mgrStreamRoot.setFlagged(true);
				chatContainer.insertTab(mgrStreamRoot, -1);
				chatContainer.relayout();
				return;
			}
		}
		else if (activeAccounts > 0 && allLifestreams == 0) 
		{					
			// Accounts support lifestreams but none has them enabled: the tab and its feed are
			// removed.
			if (streamRoot != null) 
			{
				removeItemNamed(ScreenId.MAIN, "lifestream");
				messenger.getFeedRepository().removeFeed(lifestreamPanel);
			}
			return; 
		}
	}
	
	/**
	 * Finds a Chat panel from chatEntries, that matches the provided account and from whom
	 * 
	 * @param account
	 * @param from
	 * @return 
	 */
	public final TabPage findChat(Account account, String from)
	{
		// Accounts are matched by reference. The name compared is the conference id when there is
		// one, else the contact id, in lower case; so "Bob" matches "bob". The first match wins,
		// and null means no chat.
		for( Enumeration e = chatEntries.elements(); e.hasMoreElements(); ) 
		{
			ChatEntry chatEntry = (ChatEntry)e.nextElement();

			// Is on the same account
			if(account != chatEntry.getAccount())
				continue;
			
			String entryName = chatEntry.getConferenceId();
			
			if (entryName == null)
				entryName = chatEntry.getContactId();

			if (entryName.toLowerCase().equals(from.toLowerCase()))
				return chatEntry.getForm();
		}
		return null;
	}
	
	/**
	 * Only the chat container is told about hiding.
	 */
	protected final void onHide()
	{
		if (chatContainer != null)
			chatContainer.onHide();
	}
	
	protected final void onShow()
	{
	}
 
	/**
	 * Each stage may stop the key by returning false: soft keys, then popups, then the current
	 * screen state. The about toggle, status-bar navigation, direct-input form and focused item
	 * follow. The method itself always returns false.
	 */
	public final boolean keyPressed(int key, int action)
	{
		synchronized (lock)
		{			
			if(!softKeys.processKey(key))
				return false;
			
			if(!popupManager.handleKey(key, action))
				return false;
			
			// FIRE on a screen with a default action triggers the center soft key, which stops the
			// key unless triggerCenter returns true.
			if (currentScreen != null)
			{
				ScreenState state = viewFor(currentScreen);
				// Fire triggers the center soft key on screens that have a default action.
				// When that fires, the key goes no further.
				if(action == Canvas.FIRE &&
					state.hasDefaultAction() && !softKeys.triggerCenter())
					return false;
				if(!state.handleKey(key, action))
					return false;
			}
			
			// Pressing # three times on the about panel toggles an extra block of connection
			// details. aboutText keeps the plain text so the next three presses restore it.
			// Connection type 2 is shown as SOCKET and every other type as HTTP.
			if( isSettingsPanelShown("aboutpanel") && key == Canvas.KEY_POUND)
			{
				// The count goes up only while the about panel is shown, so presses elsewhere do
				// not add to it.
				aboutTapCount++;
				if (aboutTapCount == 3)
				{
					aboutTapCount = 0;
					TextItem item = (TextItem)findItemByName("aboutpanel").findChild("text");
					String text = null;
					if (aboutText != null)
					{
						text = aboutText;
						aboutText = null;
					} else {
						aboutText = item.getText();
						text = aboutText + "\n\nConnection: "
							+ (messenger.getServerConnection().getTransportMode() == 2 ? "SOCKET" : "HTTP")
							+ "\nServer: " + messenger.getServerConnection().getServerHost() + ":" + messenger.getServerConnection().getServerPort();
					}
					item.setText(text);
					findItemByName("aboutpanel").relayout();
				}
			}
			
			
			// On the contacts tree, Up at the top moves focus up into the status bar, and Down at
			// the bottom wraps into it. From the status bar, Up returns to the last contact, Down
			// returns to the first, and any other action goes to the status bar itself.
			if(focusedItem == contactsTree && contactsTree != null)
			{
				// These status-bar moves run only while the contacts tree holds focus, and each
				// one ends the key.
				if(action == Canvas.UP)
				{
					if (statusBar.isSelected())
					{
						statusBar.setSelected(false);
						contactsTree.setSelected(true);
						contactsTree.focusLast();
						updateSoftKeys();
						return false;
					} else if (contactsTree.isAtTop()) {
						statusBar.setSelected(true);
						contactsTree.setSelected(false);
						updateSoftKeys();	
						return false;
					}
				}
				else if(action == Canvas.DOWN)
				{
					if (statusBar.isSelected())
					{
						statusBar.setSelected(false);
						contactsTree.setSelected(true);
						contactsTree.focusFirst();
						updateSoftKeys();
						return false;
					} else if (contactsTree.isAtBottom()) {
						statusBar.setSelected(true);
						contactsTree.focusFirst();
						contactsTree.setSelected(false);
						updateSoftKeys();
						return false;
					}						
				} 
				else if (statusBar.isSelected())
				{
					statusBar.handleKey(action);
					return false;
				}
			}
			
			// On MAIN a selected chat form sees the key before the focused item, and can stop it
			// by returning false.
			if (currentScreen == ScreenId.MAIN && (chatContainer.getSelectedTab() instanceof DirectInputForm) )
			{
				DirectInputForm chatForm = (DirectInputForm)chatContainer.getSelectedTab(); 
				if (!chatForm.keyPressed(key, action))
					return false;
			}
			
			// Focus moves only after the focused item declines the key by returning true.
			if (focusedItem != null && focusedItem.keyPressed(key, action))
			{
				// Focus moves only after the focused item declines the key by returning true.
				// Up walks backward and Down walks forward.
				if ((action == Canvas.UP || action == Canvas.DOWN) && focusedItem != null)					
				{ 
					Screen nextCandidate = focusedItem;
					Screen nextItem;

					ScreenState state = currentScreen != null ? viewFor(currentScreen) : null;
					// Wrapping follows the screen's wrap flag; with no current screen it wraps.
					boolean cycleList = state != null ? state.isWrapFocus() : true;
					
					// Steps past hidden or unfocusable items. It stops when a step returns the
					// same item, meaning no neighbour, or comes back to the start. In both of
					// those cases focusItem ignores the candidate because it is the focused item
					// or not focusable.
					do
					{
						nextItem = nextCandidate;
						if(action == Canvas.UP)
							nextCandidate = nextCandidate.previousFocusable(cycleList);
						else
							nextCandidate = nextCandidate.nextFocusable(cycleList);
					} while (nextCandidate != nextItem && nextCandidate != focusedItem && 
								(!nextCandidate.isVisible() || !nextCandidate.isFocusable()) );
							
					if(nextCandidate != null)
					{
						// Keep the virtual keyboard when moving up
						if (action == Canvas.UP)
							keepKeyboard = true;

						focusItem(nextCandidate);
					}
				}

				// After any focus move the key also goes to the root when it is an ItemContainer;
				// otherwise FIRE triggers the center soft key.
				if (currentScreen != null && viewFor(currentScreen).getRootItem() instanceof ItemContainer)					
				{
					viewFor(currentScreen).getRootItem().keyPressed(key, action);						
				} 
				else if(action == Canvas.FIRE)
				{
					softKeys.triggerCenter();
					return false;
				}
			}
			
			return false;
		}
	}

	/**
	 * Accepts only a non-null item that differs from the current one, is focusable and lies inside
	 * the current screen's root; anything else leaves focus unchanged. Soft keys are rebuilt in
	 * every case.
	 */
	public final void focusItem(Screen focusTo)
	{
		Screen currentForm = null;

		if (currentScreen != null)
			currentForm = viewFor(currentScreen).getRootItem();
			
		// The old item is deselected and repainted before the new one is selected and repainted.
		if(focusTo != null && focusTo != focusedItem && focusTo.isFocusable() && currentForm != null && currentForm.contains(focusTo))		
		{
			if(focusedItem != null)
			{
				focusedItem.setSelected(false);
				focusedItem.repaint();
			}

			previousFocus = focusedItem;
			focusedItem = focusTo;
			focusedItem.setSelected(true);
			focusedItem.repaint();

			// Hide virtual keyboard
			if (!keepKeyboard && previousFocus instanceof Editable &&
				 ((Editable)previousFocus).isEditing())
				FocusManager.hideKeyboard((Editable)previousFocus);

			keepKeyboard = false;
		}
		updateSoftKeys();
	}
	
	/**
	 * Walks forward from the root with wrapping until it meets a visible, focusable item or
	 * arrives back at the root.
	 */
	public final void focusFirstItem()
	{
		// Focus the first focusable item of the current screen
		if (currentScreen != null) 
		{
			Screen root = viewFor(currentScreen).getRootItem();
			Screen currentForm = root;
			
			while ((currentForm = currentForm.nextFocusable(true)) != root
					&& (!currentForm.isVisible() || !currentForm.isFocusable()))
			{
			}
			
			if(currentForm != null)
			   focusItem(currentForm);
		}
	}	
	
	/**
	 * Append the new message to the given form.
	 * 
	 * @param chat form of the chat
	 * @param message Content
	 * @param from Sent from
	 * @param refresh
	 */
	public final void addMessage(TabPage chat, Object message, Object from, boolean refresh)
	{		
		// The previous sender is read from the form when it shows the message list, and from the
		// stored list when it shows participants. This keeps grouping right either way.
		ChatEntry chatEntry = (ChatEntry) chat.getData();	
		
		Object lastSender = null;
		if (chat.getChildren() == chatEntry.getMessages()) 
		{
			if (chat.getChildren().isEmpty() == false)
			{ 
				Object last = chat.getChildren().lastElement(); 
				if (last instanceof ChatMessageItem)
				{
					ChatMessageItem lastItem = (ChatMessageItem) last;
					lastSender = lastItem.getData(); // check for the last sender
				}
			}
		} 
		else if (chatEntry.getMessages().isEmpty() == false)
		{
			Object last = chatEntry.getMessages().lastElement(); 
			if (last instanceof ChatMessageItem)
			{
				ChatMessageItem lastItem = (ChatMessageItem) last;
				lastSender = lastItem.getData(); // check for the last sender
			}
		}

		// The number becomes the item's mode. A String or Contact sender gives 5 on a change of
		// sender and 0 on a repeat; an Account gives 4 on a change and 3 on a repeat; anything
		// else gives 7. Two lines in a row from one contact get 5 then 0.
		int type = 0;
		if ((from instanceof String) || (from instanceof Contact)) 
		{ 
			if (!from.equals(lastSender))
				type = 5;
		} 
		else if(from instanceof Account)
		{
			if(!from.equals(lastSender))
				type = 4;
			else			 
				type = 3;
		}
		else
			type = 7;

		ChatMessageItem item = null;
		if (message instanceof Image) 
		{
			item = new ImageMessageItem(messenger.getActionHandler(), chatEntry
					.getAccount().getNetwork(), type, from, -1L, (Image)message);
		} 
		else if (message instanceof String)
		{ 
			if (ImageMessageItem.isFileMessage((String)message))
			{
				String content = (String)message;
				int pos = content.indexOf("http://");
				String url = content.substring(pos);
				item = new ImageMessageItem(messenger.getActionHandler(),chatEntry.getAccount().getNetwork(),
																				type,from,-1L, 
																				url);
			}
			else
			{
				item = new ChatMessageItem("", messenger.getActionHandler(), chatEntry.getAccount().getNetwork(), 
						type, from, -1L);
				item.setText((String)message, true);
				// Text items get the container's content width minus 4 pixels.
				item.setWidth(chatContainer.getContentWidth() - 4);
			}
		} 
		else
			return;

		// The item is added under the lock, either to the visible form or, while participants are
		// shown, to the stored list with its parent set.
		synchronized (lock) 
		{
			if (chat.getChildren() == chatEntry.getMessages())
			{
				chat.addItem(item);
			} 
			else
			{
				chatEntry.getMessages().addElement(item);
				item.setParent(chat);
			}

			// Focus follows the new message unless direct input is off and this chat is the
			// selected tab on MAIN. In that case it moves only when the form has no focused item
			// or its focused item is the last stored message.
			boolean focus = true; 
			if ((!AppContext.getInstance().getPreferences().isDirectTextInput())&&(currentScreen == ScreenId.MAIN &&
							chatContainer.getSelectedTab() == chat))
			{ 
				focus = (chat.getFocusedItem() == null || chat.getFocusedItem() == chatEntry.getMessages()
								.lastElement());
			}

			// When the item is visible, the form focuses it. On the selected tab the MAIN state
			// remembers it, and on MAIN with messages showing it also gets the screen focus.
			if (focus)
			{
				if(item.isVisible())
				{
					chat.setFocusedItem(item);

					// Tell the session item the item to focus at
					if (chat == chatContainer.getSelectedTab())
					{
						viewFor(ScreenId.MAIN).setCurrentItem(item);
						
						// changing selection of focused item in a screen
						if (currentScreen == ScreenId.MAIN && chat.getChildren() == chatEntry.getMessages())
							focusItem(item);
					}
				} else {
					chat.getFocusedItem().repaint();	
				}
			}
			
			// Chat won't grow indefinitely 
			if (chatEntry.getMessages().size() > 30)
			{
				// The list is capped at 30. The 31st message drops the oldest, and since one
				// message is added per call the list stays at 30.
				boolean focusedFirst = false; 
				if (chat.getFocusedItem() == (Screen) chatEntry.getMessages().firstElement())
				{ 
					focusedFirst = true;
				}
				
				chatEntry.getMessages().removeElementAt(0);
				ChatMessageItem first = (ChatMessageItem) chatEntry.getMessages().elementAt(0);
				
				// The new first message loses its same-sender mode: 0 becomes 5 and 3 becomes 4,
				// so it shows as the start of a sender run.
				int mode = first.getMode();
				if (mode == 0)
				{
					first.setMode(5); 
				}
				else if (mode == 3)
				{
					first.setMode(4);
				}

				// If the dropped message had focus, focus moves to the new first message under the
				// same rules as above.
				if (focusedFirst)
				{
					chat.setFocusedItem((Screen) chatEntry.getMessages().firstElement());
					// Tell the session item the item to focus at
					if (chat == chatContainer.getSelectedTab())
					{
						viewFor(ScreenId.MAIN).setCurrentItem(chat.getFocusedItem());
						// changing selection of focused item in a screen
						if (currentScreen == ScreenId.MAIN && chat.getChildren() == chatEntry.getMessages())
							focusItem((Screen) chatEntry.getMessages().firstElement());
					}
				}
			}

			// With refresh the chat tab is inserted at index 2, or at the selected chat form's
			// index; without it only the form is laid out again.
			if (refresh)
			{
				int tabIndex = 2; 
				if(chatContainer.getSelectedTab() instanceof DirectInputForm)
					tabIndex = chatContainer.getSelectedIndex();
				
				chatContainer.insertTab(chat, tabIndex);
				chatContainer.relayout();
			} else {
				chat.relayout();
			}
		}
		// Runs outside the lock, after the message is stored.
		updateEditText(message, chatEntry);
	}
	
	/**
	 * Acts only while the composer, emoticon picker or quick-text panel is in use. It matches the
	 * chat against the composer's key (conference id, else contact id) or, when the composer has
	 * no key, against its target's contact id.
	 */
	private void updateEditText(Object message, ChatEntry chatEntry)
	{
		if (currentScreen == ScreenId.EDIT_TEXT || isContactsPanelShown("emoselect") || isContactsPanelShown("quicktexts"))
		{
			boolean equal = false;
			
			if (editTextView.getKey() != null)
			{
				if (chatEntry.getConferenceId() == null)
					equal |= chatEntry.getContactId().equals(editTextView.getKey());
				else
					equal |= chatEntry.getConferenceId().equals(editTextView.getKey());
			}
			else
			{
				equal |= chatEntry.getContactId().equals(editTextView.getTarget().getContactId());
			}

			// Only a text message goes on the ticker; a picture leaves it as it is.
			equal &= message instanceof String;
			if (equal)
			{
				editTextView.setTickerText((String)message);
			}
		}
	}
	
	/**
	 * Add a message to a chat from a custom source. 
	 * Used for delayed messages.
	 * 
	 * @param chatForm to add the message
	 * @param message to display
	 * @param source for the message / information about it.
	 * @param receivedTimestamp when message was received
	 * @param force If true causes the chat to be in focus always
	 */
	public final void addOfflineMessage(TabPage chatForm, Object message, Object source,
			long receivedTimestamp, boolean force)
	{
		// Adds a message received while away, stamped with its receive time. Unlike addMessage,
		// focus is decided before the item is added, and no cap is applied.
		ChatEntry chatEntry = (ChatEntry) chatForm
				.getData();

		synchronized (lock) 
		{
			// Starting mode for a plain offline line, changed below for the first line of a run or
			// a source of another type.
			int type = 1;
			boolean focus = true; 
			// On the selected chat on MAIN, focus follows only if nothing is focused or the last
			// stored message is.
			if ( (currentScreen == ScreenId.MAIN &&
							chatContainer.getSelectedTab() == chatForm))
			{ 
				focus = (chatForm.getFocusedItem() == null || chatForm.getFocusedItem() == chatEntry.getMessages()
								.lastElement());
			}
						
			// The last item is kept whole here, since the run logic below reads and rewrites its
			// mode.
			ChatMessageItem previous = null;
					
			if (chatForm.getChildren() == chatEntry.getMessages()) 
			{
				if (chatForm.getChildren().isEmpty() == false)
				{ 
					Object last = chatForm.getChildren().lastElement(); 
					if (last instanceof ChatMessageItem)
					{
						((ChatMessageItem) last).getData();
						previous = (ChatMessageItem) last;
					}
				}
			} 
			else if (chatEntry.getMessages().isEmpty() == false)
			{
				Object last = chatEntry.getMessages().lastElement();
				if (last instanceof ChatMessageItem)
				{
					((ChatMessageItem) last).getData();
					previous = (ChatMessageItem) last;
				}
			}
									
			// If this wasn't the last item,
			// add a "receiving offline messages" text
			if (previous == null || previous.getMode() != 1 && previous.getMode() != 2) 
			{
				// A header line of mode 6 starts a new run unless the last item already has mode 1
				// or 2.
				Screen offlineHeader = new ChatMessageItem(layout.getString("%TXT_REC_OFFL%"), messenger.getActionHandler(), Network.DEFAULT, 6, null, -1L);
				
				if (chatForm.getChildren() == chatEntry.getMessages())
				{
					chatForm.addItem(offlineHeader);
				} 
				else
				{
					chatEntry.getMessages().addElement(offlineHeader);
					offlineHeader.setParent(chatForm);
				}	        	
			}
				 
			// Tracing from an empty chat: the first offline line gets a header and mode 2. The
			// next one turns that line to 1 and takes 2 itself. After a normal message the first
			// offline line gets a header and mode 1.
			if (!(source instanceof String) && !(source instanceof Contact))
			{
				type = 7;
			}
			else if(previous == null || previous.getMode() == 2)
			{
				if(previous != null)
					previous.setMode(1);
				
				type = 2;
			}

			ChatMessageItem newMessage = null;
			if (message instanceof Image)
			{
				newMessage = new ImageMessageItem(messenger.getActionHandler(),
												chatEntry.getAccount().getNetwork(), type, source, receivedTimestamp, (Image) message);
			}            
			else if (message instanceof String) 
			{ 
				if (ImageMessageItem.isFileMessage((String) message)) 
				{
					String content = (String) message;
					int pos = content.indexOf("http://");
					String url = content.substring(pos);
					newMessage = new ImageMessageItem(messenger.getActionHandler(),
							chatEntry.getAccount().getNetwork(), type, source, receivedTimestamp,
							url);

				} else {
					newMessage = new ChatMessageItem((String) message, messenger
							.getActionHandler(), chatEntry.getAccount().getNetwork(), type, source,
							receivedTimestamp);
				}
			}
			else
				return;
			
			// Add the item to the given form
			if (chatForm.getChildren() == chatEntry.getMessages()) 
			{
				// As in addMessage, a form showing participants gets the item only in its stored
				// list.
				chatForm.addItem(newMessage);
			} 
			else 
			{
				chatEntry.getMessages().addElement(newMessage);
				newMessage.setParent(chatForm);
			}

			if (focus)
			{
				chatForm.setFocusedItem(newMessage);
				// Tell the session item the item to focus at
				if (chatForm == chatContainer.getSelectedTab())
				{
					viewFor(ScreenId.MAIN).setCurrentItem(newMessage);
					// changing selection of focused item in a screen
					if (currentScreen == ScreenId.MAIN
							&& chatForm.getChildren() == chatEntry.getMessages())
						focusItem(newMessage);
				}
			}

			// force works like refresh in addMessage, putting the chat tab at index 2 or at the
			// selected chat form's index.
			if (force) 
			{
				int tabIndex = 2; 
				if(chatContainer.getSelectedTab() instanceof DirectInputForm)
					tabIndex = chatContainer.getSelectedIndex();
				
				chatContainer.insertTab(chatForm, tabIndex);
				chatContainer.relayout();
			} 
			else
			{
				chatForm.relayout();
			}
			updateEditText(message, chatEntry);
		}
	}
			
	/**
	 * While a sign-out runs, only the splash is painted. Each frame checks whether to finish.
	 */
	public final void paint(Graphics g)
	{
		if(signOutShowUntil != -1)
		{
			signOutSplash.paintSplash(g);


			ServerConnection connection = messenger.getServerConnection();
			
			// Sign-out finishes when the connection is null or connected and 3 seconds have
			// passed, or when the longer timeout passes, as long as it is not already complete.
			// Started at elapsed 1000 on transport mode 1, it may finish after 4000 and is forced
			// after 16000.
			if ((((connection == null) || connection.isConnected()) && (AppCanvas.getElapsed() > signOutShowUntil)
					|| AppCanvas.getElapsed() > signOutTimeout)
					&& !messenger.isSignOutComplete())
			{ 
				messenger.finishSignOut();
				LifestreamManager.getInstance().stop();
				messenger.showSignIn();
				// The sign-out splash is over; the next frames paint the sign-in screen.
				signOutShowUntil = signOutTimeout = -1;
			}
			return;
		}

		synchronized (lock) 
		{
			// A pending text from setPendingChat is added here as a message from the chat's own
			// account, then cleared.
			if (pendingChatKey != null) 
			{
				addMessage(pendingChat, pendingChatKey, ((ChatEntry)pendingChat.getData()).getAccount(), false);
				pendingChat = null;
				pendingChatKey = null;
			}
			
			// Painting runs back to front: fill, gradient one pixel above the content band, soft
			// keys, status bar, content panel, and popups last so they stay on top.
			g.setColor(layout.selectByTheme(UiLayoutManager.paletteLight));
			g.fillRect(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getScreenHeight());
			
			if (backgroundImage != null)
				g.drawImage(backgroundImage, 0, statusBar.getRowHeight() - 1, Graphics.TOP | Graphics.LEFT);

			softKeys.paint(g);
			if (statusBar.isEnabled()) 
			{				
				// When the status bar's paint returns true, the clip is narrowed to the content
				// band so the panel cannot draw over the bars.
				if(statusBar.paint(g))
					g.setClip(0, statusBar.getRowHeight(), AppCanvas.getScreenWidth(), 
								AppCanvas.getScreenHeight() - statusBar.getRowHeight() - softKeys.getHeight());
			}
			
			// add the current screen contents to the result
			if (currentPanel != null)
				currentPanel.paint(g);
				
			popupManager.paint(g);
		}			
	}

	/**
	 * Forgets the current screen, so the next showScreen saves no focus and detaches no key
	 * listener.
	 */
	public final void clearCurrentScreen(ScreenId id)
	{
		currentScreen = null;
	}

	public final ScreenId getCurrentScreen()
	{
		return currentScreen;
	}
	
	public final ContactsTree getContactsTree()
	{
		return contactsTree;
	}

	
	public final ItemContainer getChatContainer()
	{
		return chatContainer;
	}
	
	public final MessageComposer getEditTextView()
	{
		return editTextView;
	}
	
	/**
	 * The pair is consumed on the next paint.
	 */
	public final void setPendingChat(String key, TabPage form)
	{
		pendingChatKey = key;
		pendingChat = form;
	}

	public final Vector getChatEntries()
	{
		return chatEntries;
	}

	public final Screen getFocusedItem()
	{
		return focusedItem;
	}

	public final Screen getContentPanel()
	{
		return currentPanel;
	}

	
	/**
	 * Drops focus without deselecting or repainting the item.
	 */
	public final void clearFocus(Screen focused)
	{
		focusedItem = null;
	}
	
	/**
	 * Starts a sign-out that paint completes. It cancels the sign-in timer, keeps only the current
	 * profile in the store, clears focus and soft keys, and sets the splash text.
	 */
	public final void signOut()
	{
		messenger.cancelSignInTimer();

		UserProfile userProfile = messenger.getUserProfile();
		ProfileStore.getInstance().clear();
		ProfileStore.getInstance().add(userProfile);

		// reset focus
		focusedItem = null;
		softKeys.clear();
		
		signOutSplash = new SplashScreen();
		signOutSplash.setText(layout.getString("%TXT_SIGNINGOUT%"));
		layout.setTextColor(0);


		// With a connection, the profile is saved with the session state when it has a hash. The
		// session is then cleared and the connection shut down with auto-reconnect off.
		ServerConnection connection = messenger.getServerConnection();
		if(connection != null)
		{
			if(userProfile != null && userProfile.getHash() != null)
				connection.saveProfile(userProfile, SessionState.getInstance().toString());
			
			messenger.clearSession();
			connection.shutdown(false);
			connection.setAutoReconnect(false);
		}

		// The splash shows for at least 3000 ms. The forced timeout is 15000 ms on transport mode
		// 1 and 10000 ms otherwise, all on the AppCanvas.getElapsed clock.
		signOutShowUntil = AppCanvas.getElapsed() + 3000;
		if ((connection != null) && (connection.getTransportMode() == 1))
		{
			signOutTimeout = AppCanvas.getElapsed() + 15000;
		}
		else 
		{
			signOutTimeout = AppCanvas.getElapsed() + 10000;
		}
	}

	public final ScreenId getPreviousScreen()
	{
		return previousScreen;
	}
	
	public final PopupManager getPopupManager()
	{
		return popupManager;
	}
	
	/**
	 * FIRE goes to a showing popup first, otherwise to the focused item, which must then be
	 * non-null.
	 */
	public final void fireFocused()
	{
		if(popupManager.isShowing())
		{
			popupManager.handleKey(0, Canvas.FIRE);
			return;
		}
		focusedItem.keyPressed(0, Canvas.FIRE);
	}
	
	/**
	 * Going offline puts the disconnected label, with a fixed prefix, in the status bar; coming
	 * back empties it. Soft keys are rebuilt in both cases.
	 */
	public final void setOffline(boolean offline)
	{
		if(offline)
		{
			statusBar.setSource("`ccc0000`" + layout.getString("%TXT_DISCONNECTED%"));
			this.offline = offline;
		}	
		else
		{
			this.offline = offline;
			statusBar.setSource("");	
		}	
		updateSoftKeys();
	}
	
	public final boolean isOffline()
	{
		return offline;
	}
	
	public final AccountListManager getAccountsManager()
	{
		return accountsManager;
	}
	
	public final ConversationRow getStatusBar()
	{
		return statusBar;
	}
		
	/**
	 * Searches the settings root one level deep. A top-level tab is matched by its toString,
	 * otherwise a TabContainer is asked for a sub-tab with that key. null means no match.
	 */
	public final ButtonComponent findItemByName(String key)
	{		
		ItemContainer root = (ItemContainer) viewFor(ScreenId.SETTINGS).getRootItem();
		Vector settingsElements = root.getTabs();
		for(int i = 0; i < settingsElements.size(); i++)
		{
			TabPage item = (TabPage) settingsElements.elementAt(i);
			if(key.equals(item.toString()))
				return item;
			else if (item instanceof TabContainer)
			{
				ButtonComponent secondary = ((TabContainer)item).findTab(key);
				if(secondary != null)
					return secondary;
			}
		}
		return null;		
	}
	
	/** Removes an item with given ID from given screen. */
	private void removeItemNamed(ScreenId id, String key)
	{		
		// Walks backward so that removing an element does not skip the next one. A whole top-level
		// tab is removed when it, or any sub-tab in it, carries the key.
		ItemContainer root = (ItemContainer) viewFor(id).getRootItem();
		Vector tabs = root.getTabs();
		for(int i = tabs.size() - 1; i >= 0; i--)
		{
			Screen item = (TabPage) tabs.elementAt(i);
			if(key.equals(item.toString()))
				tabs.removeElementAt(i);
			else if ((item instanceof TabContainer)
					  && (((TabContainer)item).findTab(key) != null))
			{
				tabs.removeElementAt(i);
			}
		}		
	}
	
	/**
	 * Same search as findItemByName, applied to the MAIN root.
	 */
	public final ButtonComponent findContactsItem(String key)
	{		
		ItemContainer root = (ItemContainer) viewFor(ScreenId.MAIN).getRootItem();
		Vector tabs = root.getTabs();
		for(int i = 0; i < tabs.size(); i++)
		{
			TabPage item = (TabPage) tabs.elementAt(i);
			if(key.equals(item.toString()))
				return item;
			else if (item instanceof TabContainer)
			{
				ButtonComponent secondary = ((TabContainer)item).findTab(key);
				if(secondary != null)
					return secondary;
			}
		}
		return null;		
	}
	
	/**
	 * True only on SETTINGS when the selected tab is a TabContainer whose active list key equals
	 * name.
	 */
	public final boolean isSettingsPanelShown(String name)
	{
		if (currentScreen != ScreenId.SETTINGS || name == null) return false;
		
		ItemContainer settingsContainer = (ItemContainer)viewFor(ScreenId.SETTINGS).getRootItem();
		if (settingsContainer.getSelectedTab() instanceof TabContainer)			
			return name.equals(((TabContainer)settingsContainer.getSelectedTab()).getActiveKey());
		
		return false;
	}

	/**
	 * True only on MAIN when the selected tab is a TabContainer whose active list key equals name.
	 */
	public final boolean isContactsPanelShown(String name)
	{
		if (currentScreen != ScreenId.MAIN || name == null) return false;
		
		ItemContainer mainContainer = (ItemContainer)viewFor(ScreenId.MAIN).getRootItem();
		
		if (mainContainer.getSelectedTab() instanceof TabContainer)			
			return name.equals(((TabContainer)mainContainer.getSelectedTab()).getActiveKey());
		
		return false;
	}
	
	/**
	 * Requires chatContainer to be set whenever MAIN is current.
	 */
	public final boolean isLifestreamActive()
	{
		if (currentScreen == ScreenId.MAIN && 
			"lifestream".equals(chatContainer.getSelectedTab().getName()))
			return true;
		
		return false;		
	}
	
	/**
	 * Like isContactsPanelShown, but only while the selected MAIN tab is the lifestream tab.
	 */
	public final boolean isLifestreamPanelShown(String name)
	{
		if (!isLifestreamActive() || name == null)
			return false;
		
		ItemContainer mainContainer = (ItemContainer)viewFor(ScreenId.MAIN).getRootItem();
		
		if (mainContainer.getSelectedTab() instanceof TabContainer)			
			return name.equals(((TabContainer)mainContainer.getSelectedTab()).getActiveKey());
		
		return false;
	}
	
	
	/**
	 * Copies preferences and profile data into the settings widgets. Each general setting is
	 * applied only if its widget exists, since vibra may have been removed.
	 */
	public final void loadSettings()
	{
		UserProfile myselfProfile;
		Preferences prefs = messenger.getPreferences();
		
		Screen sc = findItemByName("settings_general_main");
		DropDownItem selectedCustomColor =(DropDownItem) sc.findChild("customColor");
		if(selectedCustomColor != null)
			selectedCustomColor.selectIndex(prefs.getCustomColor());

		DropDownItem di = (DropDownItem)sc.findChild("sortby");
		if(di != null)
			di.selectIndex(prefs.getSortBy());

		di = (DropDownItem)sc.findChild("showby");
		if(di != null)
			di.selectIndex(prefs.getShowBy());

		CheckBoxItem cbi = (CheckBoxItem)sc.findChild("hideoffline");
		if(cbi != null)
			cbi.setChecked(prefs.isHideOffline());

		cbi =(CheckBoxItem)sc.findChild("directTextInput");
		if(cbi != null)
			cbi.setChecked(prefs.isDirectTextInput());

		StepSlider si = (StepSlider)sc.findChild("sound");
		if(si != null)
			si.setSelectedStep(prefs.getSoundLevel());

		cbi = (CheckBoxItem)sc.findChild("vibra");
		if(cbi != null)
			cbi.setChecked(prefs.isVibraEnabled());

		cbi = (CheckBoxItem)sc.findChild("showdp");
		if(cbi != null)
			cbi.setChecked(prefs.isShowDisplayPictures());

		cbi = (CheckBoxItem)sc.findChild("showdyk");
		if(cbi != null)
			cbi.setChecked(prefs.isShowDidYouKnow());

		cbi = (CheckBoxItem)sc.findChild("showrecentchats");
		if(cbi != null)
			cbi.setChecked(prefs.isShowRecentChats());
		 
		sc = findItemByName("settings_ea_main");
		TextInputItem ti = (TextInputItem)sc.findChild("custom");
		// The custom status text and the nickname are marked unmodified after loading, so that
		// loaded values are not taken as user edits.
		myselfProfile = messenger.getUserProfile();
		// the status drop-down shows the session's status, e.g. Invisible after a hidden sign-in
		((DropDownItem)sc.findChild("status")).selectByText(myselfProfile.getStatus().getLabel());
		ti.setText(myselfProfile.getDisplayStatus(true));

		ti.clearModified(false);

		// The nickname field starts disabled. It is enabled if any account's network supports
		// nicknames, and an empty field takes the first such account's nickname.
		ti = (TextInputItem)sc.findChild("nick");
		ti.setEnabled(false);
		ti.setText(messenger.getUserProfile().getNickname());
		ti.clearModified(false);

		for(Enumeration e = messenger.getAccounts().elements(); e.hasMoreElements();)
		{
			Account account = (Account)e.nextElement();
			
			if(account.getNetwork().supportsNickname())
			{
				ti.setEnabled(true);
				if("".equals(ti.getText()) ) 
					ti.setText(account.getNickname());
			}
		}		 		
		// Lifestream state is applied only while the lifestream preference is on.
		if (messenger.getPreferences().isLifestreamEnabled()) 
			LifestreamManager.getInstance().applyState();
	}
	
	public final void onThemeChanged()
	{		
		updateBackground();
	}

	public final void showContactInfo(ContactInfo contactInfo)
	{
		ContactAvatarItem item = getAvatarItem();		
		// The avatar item is updated only when the contact differs from the one it already shows.
		if(!contactInfo.equals(item.getContact()))
			item.setContact(contactInfo);
	}

	public final ContactAvatarItem getAvatarItem()
	{
		return (ContactAvatarItem)viewFor(ScreenId.AVATAR).getRootItem();		
	}

	/**
	 * Static entry into the private buildMenus; the given menu is used only for its default center
	 * key.
	 */
	static void dispatchMenu(MessengerMainScreen mainScreen, MenuBuilder menu)
	{
		mainScreen.buildMenus(menu);
	}

	/**
	 * Static accessors that hand out private fields to callers holding a screen reference.
	 */
	static AccountListManager getAccounts(MessengerMainScreen mainScreen)
	{
		return mainScreen.accountsManager;
	}

	static CommandMap getSoftKeysOf(MessengerMainScreen mainScreen)
	{
		return mainScreen.softKeys;
	}

	static Screen getFocusOf(MessengerMainScreen mainScreen)
	{
		return mainScreen.focusedItem;
	}

	static AppContext getMessengerOf(MessengerMainScreen mainScreen)
	{
		return mainScreen.messenger;
	}
}
