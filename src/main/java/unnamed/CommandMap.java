package unnamed;

import com.ralnerex.messenger.UiLayoutManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar at the bottom of the main screen: three slots (0 left, 1 centre, 2 right),
 * each a label with a command id (-1 none), an optional submenu and optional data. A slot with a
 * submenu opens a list of its CommandEvents above the bar; picking one dispatches it. The device
 * key codes and the event target come from the subclass.
 */
public abstract class CommandMap {
    protected final MessengerMainScreen screen;
    private final String[] labels = new String[3];
    private final int[] commands = { -1, -1, -1 };
    private final CommandEvent[][] submenus = new CommandEvent[3][];
    private final Object[] data = new Object[3];
    private int top;
    private int height;

    /** The open submenu (null when closed), the slot it belongs to and the highlighted entry. */
    private CommandEvent[] menu;
    /** The screen the submenu was opened on: relabelling the keys there (e.g. on a presence change) keeps it open. */
    private ScreenId menuScreen;
    private int menuSlot;
    private int menuIndex;
    /** Geometry of the open submenu: box position and width, entry height, first visible entry. */
    private int menuX, menuY, menuWidth, itemHeight, menuFirst, menuVisible;

    protected CommandMap(MessengerMainScreen screen) {
        this.screen = screen;
        relayout();
    }

    /** True if the key code is the left soft key. */
    protected abstract boolean isLeftKey(int keyCode);

    /** True if the key code is the right soft key. */
    protected abstract boolean isRightKey(int keyCode);

    /** The MIDP game action of a key code, 0 if none. */
    protected abstract int getGameAction(int keyCode);

    /** Sends a command to the application's action handler. */
    protected abstract void dispatch(CommandEvent event);

    public final void clear() {
        for (int i = 0; i < 3; i++) {
            labels[i] = null;
            commands[i] = -1;
            submenus[i] = null;
            data[i] = null;
        }
        if (screen.getCurrentScreen() != menuScreen) {
            menu = null;
        }
    }

    public final void set(int slot, String label, int command, CommandEvent[] submenu) {
        set(slot, label, command, submenu, null);
    }

    public final void set(int slot, String label, int command, CommandEvent[] submenu, Object slotData) {
        labels[slot] = label;
        commands[slot] = command;
        submenus[slot] = submenu;
        data[slot] = slotData;
    }

    /** The command id of a slot, -1 if it has none. */
    public final int getCommand(int slot) {
        return commands[slot];
    }

    public final int getHeight() {
        return height;
    }

    /** Re-measures the bar for the current screen size and font. */
    public final void relayout() {
        UiLayoutManager ulm = UiLayoutManager.getInstance();
        height = ulm.getLineHeight(Font.STYLE_BOLD) + 6;
        top = AppCanvas.getScreenHeight() - height;
        if (menu != null) {
            layoutMenu();
        }
    }

    /**
     * Soft keys and, while a submenu is open, every key. Returns false when the key was consumed.
     */
    public final boolean processKey(int keyCode) {
        if (menu != null) {
            if (isLeftKey(keyCode)) {
                selectMenuEntry();
            } else if (isRightKey(keyCode)) {
                menu = null;
            } else {
                switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    menuIndex = (menuIndex + menu.length - 1) % menu.length;
                    break;
                case Canvas.DOWN:
                    menuIndex = (menuIndex + 1) % menu.length;
                    break;
                case Canvas.FIRE:
                    selectMenuEntry();
                    break;
                default:
                    break;
                }
                scrollMenu();
            }
            return false;
        }
        if (isLeftKey(keyCode)) {
            return !activate(0);
        }
        if (isRightKey(keyCode)) {
            return !activate(2);
        }
        return true;
    }

    /**
     * Fires the centre slot (or the highlighted submenu entry). Returns false when something was
     * fired; a centre slot with only a label leaves the key to the focused item.
     */
    public final boolean triggerCenter() {
        if (menu != null) {
            selectMenuEntry();
            return false;
        }
        return !activate(1);
    }

    /** Taps on the bar and on an open submenu. Returns true when the pointer event was taken. */
    public final boolean handlePointer(int x, int y, int type) {
        int slot = x * 3 / Math.max(1, AppCanvas.getScreenWidth());
        if (menu != null) {
            if (x >= menuX && x < menuX + menuWidth && y >= menuY && y < menuY + menuVisible * itemHeight) {
                menuIndex = menuFirst + (y - menuY) / itemHeight;
                if (type == 3) {
                    selectMenuEntry();
                }
            } else if (y >= top) {
                if (type == 3 && slot == 0) {
                    selectMenuEntry();
                } else if (type == 3 && slot == 2) {
                    menu = null;
                }
            } else if (type == 1) {
                menu = null;
            }
            return true;
        }
        if (y < top) {
            return false;
        }
        if (type == 3 && !activate(slot) && slot == 1 && labels[1] != null
                && (screen.getPopupManager().isShowing() || screen.getFocusedItem() != null)) {
            // A centre label without a command names what fire does on the focused item.
            screen.fireFocused();
        }
        return true;
    }

    /** Paints the bar with its three labels (Select / Cancel while a submenu is open). */
    public final void paint(Graphics g) {
        UiLayoutManager ulm = UiLayoutManager.getInstance();
        int width = AppCanvas.getScreenWidth();
        g.setClip(0, top, width, height);
        UiLayoutManager.drawGradient(g, 0, top, width, height, ulm.selectByTheme(UiLayoutManager.paletteClassic),
                ulm.selectByTheme(UiLayoutManager.paletteDark));
        Font font = ulm.getFont(Font.STYLE_BOLD);
        g.setFont(font);
        g.setColor(0xffffff);
        int textY = top + (height - font.getHeight()) / 2;
        String left = menu != null ? ulm.getString("%TXT_SELECT%") : labels[0];
        String center = menu != null ? null : labels[1];
        String right = menu != null ? ulm.getString("%TXT_CANCEL%") : labels[2];
        if (left != null) {
            g.drawString(left, 3, textY, Graphics.TOP | Graphics.LEFT);
        }
        if (center != null) {
            g.drawString(center, width / 2, textY, Graphics.TOP | Graphics.HCENTER);
        }
        if (right != null) {
            g.drawString(right, width - 3, textY, Graphics.TOP | Graphics.RIGHT);
        }
        g.setClip(0, 0, width, AppCanvas.getScreenHeight());
    }

    public final boolean isMenuOpen() {
        return menu != null;
    }

    /** Paints the open submenu; drawn last, over the screen and its popups. */
    public final void paintMenu(Graphics g) {
        if (menu == null) {
            return;
        }
        UiLayoutManager ulm = UiLayoutManager.getInstance();
        Font font = ulm.getFont(Font.STYLE_PLAIN);
        g.setClip(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getScreenHeight());
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(menuX, menuY, menuWidth, menuVisible * itemHeight);
        for (int i = 0; i < menuVisible; i++) {
            int entry = menuFirst + i;
            int y = menuY + i * itemHeight;
            if (entry == menuIndex) {
                UiLayoutManager.drawGradient(g, menuX + 1, y, menuWidth - 2, itemHeight,
                        ulm.selectByTheme(UiLayoutManager.paletteAlternate), ulm.selectByTheme(UiLayoutManager.paletteOcean));
            }
            g.setColor(0);
            g.drawString(String.valueOf(menu[entry].getLabel()), menuX + 6, y + (itemHeight - font.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(6710886);
        g.drawRect(menuX, menuY - 1, menuWidth - 1, menuVisible * itemHeight + 1);
        // Arrows show that there are entries above or below the visible ones.
        if (menuFirst > 0) {
            g.fillTriangle(menuX + menuWidth - 8, menuY + 5, menuX + menuWidth - 4, menuY + 1, menuX + menuWidth - 12, menuY + 1);
        }
        if (menuFirst + menuVisible < menu.length) {
            int bottom = menuY + menuVisible * itemHeight;
            g.fillTriangle(menuX + menuWidth - 8, bottom - 5, menuX + menuWidth - 4, bottom - 1, menuX + menuWidth - 12, bottom - 1);
        }
    }

    /** Opens a slot's submenu, fires its command, or does nothing; true if something happened. */
    private boolean activate(int slot) {
        if (submenus[slot] != null && submenus[slot].length > 0) {
            menu = submenus[slot];
            menuScreen = screen.getCurrentScreen();
            menuSlot = slot;
            menuIndex = 0;
            menuFirst = 0;
            layoutMenu();
            return true;
        }
        if (commands[slot] != -1) {
            if (data[slot] instanceof Popup) {
                // Soft keys filled by a popup answer that popup.
                ((Popup) data[slot]).answer(commands[slot]);
            } else {
                dispatch(new CommandEvent(screen, commands[slot], labels[slot], data[slot]));
            }
            return true;
        }
        return false;
    }

    private void selectMenuEntry() {
        CommandEvent event = menu[menuIndex];
        menu = null;
        dispatch(event);
    }

    private void layoutMenu() {
        UiLayoutManager ulm = UiLayoutManager.getInstance();
        Font font = ulm.getFont(Font.STYLE_PLAIN);
        int screenWidth = AppCanvas.getScreenWidth();
        itemHeight = ulm.getLineHeight(Font.STYLE_PLAIN) + 4;
        menuWidth = 0;
        for (int i = 0; i < menu.length; i++) {
            menuWidth = Math.max(menuWidth, font.stringWidth(String.valueOf(menu[i].getLabel())));
        }
        menuWidth = Math.min(menuWidth + 16, screenWidth - 4);
        menuVisible = Math.max(1, Math.min(menu.length, (top - 4) / itemHeight));
        menuY = top - 1 - menuVisible * itemHeight;
        if (menuSlot == 0) {
            menuX = 2;
        } else if (menuSlot == 1) {
            menuX = (screenWidth - menuWidth) / 2;
        } else {
            menuX = screenWidth - menuWidth - 2;
        }
        scrollMenu();
    }

    /** Keeps the highlighted entry inside the visible part of the submenu. */
    private void scrollMenu() {
        if (menu == null) {
            return;
        }
        if (menuIndex < menuFirst) {
            menuFirst = menuIndex;
        } else if (menuIndex >= menuFirst + menuVisible) {
            menuFirst = menuIndex - menuVisible + 1;
        }
    }
}
