package unnamed;

import com.ralnerex.messenger.UiLayoutManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A framed box shown over the current screen by the PopupManager, with its items stacked inside
 * (scrolling when they do not fit) and its own soft keys. An answer closes it and sends
 * CommandEvent(popup, command, data) to its handler; the handler tells popups apart by getId().
 */
public class Popup extends Screen {
    /** The manager that shows the popup (set when shown). */
    protected PopupManager manager;
    /** Item drawn on the title band (null: none). */
    protected Screen titleItem;
    private final String[] labels = new String[3];
    private final int[] commands = { -1, -1, -1 };
    private int fireCommand = -1;
    private int timeout;
    private int shownAt;
    private int pointerY;

    public Popup(String id, ActionHandler handler, Object data) {
        super(id, handler);
        setData(data);
        scrollable = true;
        insetX = 4;
        insetY = 4;
    }

    public final String getId() {
        return name;
    }

    /** Closes the popup by itself after the given time (0: never). */
    public final void setTimeout(int millis) {
        timeout = millis;
    }

    /** Puts a button on a soft key (0 left, 1 centre, 2 right); fire answers the centre one. */
    protected final void setButton(int slot, String textKey, int command) {
        labels[slot] = textKey == null ? null : layout.getString(textKey);
        commands[slot] = command;
        if (slot == 1) {
            fireCommand = command;
        }
    }

    /** Closes the popup and sends the answer to the handler. */
    public final void answer(int command) {
        if (manager != null) {
            manager.dismiss(this);
        }
        if (handler != null) {
            handler.dispatch(new CommandEvent(this, command, getData()));
        }
    }

    final void onShown(PopupManager manager, int now) {
        this.manager = manager;
        shownAt = now;
    }

    final boolean isExpired(int now) {
        return timeout > 0 && now - shownAt >= timeout;
    }

    /** Puts the popup's buttons on the soft keys; false leaves the soft keys to the screen. */
    boolean fillSoftKeys(CommandMap softKeys) {
        for (int i = 0; i < 3; i++) {
            if (labels[i] != null) {
                softKeys.set(i, labels[i], commands[i], null, this);
            }
        }
        return true;
    }

    /** Keys while the popup is on top: up/down scroll, fire answers. False = consumed. */
    boolean handleKey(int keyCode, int action) {
        int step = layout.getLineHeight(0);
        if (action == Canvas.UP) {
            scrollTo(scrollOffset - step);
        } else if (action == Canvas.DOWN) {
            scrollTo(scrollOffset + step);
        } else if (action == Canvas.FIRE && fireCommand != -1) {
            answer(fireCommand);
        }
        return false;
    }

    /** True if the popup only informs and leaves keys and taps to the screen. */
    boolean isPassive() {
        return false;
    }

    /** Sizes the popup to its items within the area and centres it there. */
    final void layoutIn(int areaWidth, int areaHeight) {
        setWidth(areaWidth - 16);
        int h = contentHeight + 2 * insetY;
        setHeight(Math.min(h, areaHeight - 8));
        scrollTo(scrollOffset);
        setX((areaWidth - width) / 2);
        setY((areaHeight - height) / 2);
    }

    public void onPointerDrag(int x, int y, int type) {
        if (type == 2) {
            // dragging scrolls the content with the pointer
            scrollTo(scrollOffset - (y - pointerY));
        } else {
            super.onPointerDrag(x, y, type);
        }
        pointerY = y;
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(posX, posY, width, height);
        if (titleItem != null && titleItem.isVisible()) {
            int bandY = posY + titleItem.posY - scrollOffset;
            int bandHeight = titleItem.height;
            if (bandY < posY) {
                bandHeight -= posY - bandY;
                bandY = posY;
            }
            if (bandHeight > 0) {
                UiLayoutManager.drawGradient(g, posX + 1, bandY, width - 2, bandHeight,
                        layout.selectByTheme(UiLayoutManager.paletteLight), layout.selectByTheme(UiLayoutManager.paletteClassic));
            }
        }
        paintButton(g);
        g.setColor(6710886);
        g.drawRect(posX, posY, width - 1, height - 1);
        g.drawRect(posX + 1, posY + 1, width - 3, height - 3);
        if (contentHeight > viewHeight) {
            // arrows at the right edge show that there is more content above or below
            int x = posX + width - 8;
            if (scrollOffset > 0) {
                g.fillTriangle(x, posY + 3, x - 4, posY + 7, x + 4, posY + 7);
            }
            if (scrollOffset < contentHeight - viewHeight) {
                int bottom = posY + height - 3;
                g.fillTriangle(x, bottom, x - 4, bottom - 4, x + 4, bottom - 4);
            }
        }
    }
}
