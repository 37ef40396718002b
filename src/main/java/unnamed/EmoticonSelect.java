package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.EmoticonManager;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * Emoticon picker ("emoticonselector"): the emoticons of one network in a grid whose rows take
 * the focus in turn; left and right move the cursor along the focused row. Fire sends
 * EMOTICON_INSERT with the text of the emoticon, which goes into the message being written or,
 * when the picker has a recipient, is sent to it.
 */
public class EmoticonSelect extends ButtonComponent {

    private Network network;
    private Object recipient;
    /** The distinct emoticon sprites of the network, and the text each one inserts. */
    private final Vector sprites = new Vector();
    private final Vector texts = new Vector();
    private int column;
    private int cellSize = 26;
    private int columns;

    public EmoticonSelect(String id, ActionHandler handler) {
        super(id, handler);
        setState(11);
        setTarget(Network.DEFAULT, null);
    }

    /**
     * Shows the emoticons of the network. The recipient is the chat to send the chosen emoticon
     * to, or null to insert it into the text being written.
     */
    public final void setTarget(Network network, Object recipient) {
        this.network = network;
        this.recipient = recipient;
        sprites.removeAllElements();
        texts.removeAllElements();
        int size = 20;
        EmoticonManager table = EmoticonManager.forOwner(network);
        if (table != null) {
            Vector keys = table.getSortedKeys();
            for (int i = 0; i < keys.size(); i++) {
                SpriteImage sprite = table.getToken(keys.elementAt(i));
                if (sprite != null && !sprites.contains(sprite)) {
                    String text = sprite.getValue(network);
                    sprites.addElement(sprite);
                    texts.addElement(text != null ? text : (String) keys.elementAt(i));
                    size = Math.max(size, Math.max(sprite.getFrameWidth(), sprite.getFrameHeight()));
                }
            }
        }
        cellSize = size + 6;
        column = 0;
        columns = 0;
        relayout();
    }

    public final Object getRecipient() {
        return recipient;
    }

    /** True when there is no emoticon set for the network here. */
    public final boolean needsDownload() {
        return sprites.isEmpty();
    }

    /** The text of the emoticon under the cursor in the focused row (or the first row), or null. */
    public final String getSelectedText() {
        Vector rows = getChildren();
        Row row = null;
        for (int i = 0; i < rows.size(); i++) {
            if (((Screen) rows.elementAt(i)).isSelected()) {
                row = (Row) rows.elementAt(i);
            }
        }
        if (row == null && !rows.isEmpty()) {
            row = (Row) rows.firstElement();
        }
        if (row == null) {
            return null;
        }
        int index = row.first + Math.min(column, row.count - 1);
        return index < texts.size() ? (String) texts.elementAt(index) : null;
    }

    /** One row per as many emoticons as fit across. */
    public void relayout() {
        int fit = Math.max(1, (viewWidth - 4) / cellSize);
        if (fit != columns || getChildren().isEmpty() != sprites.isEmpty()) {
            columns = fit;
            clear();
            for (int first = 0; first < sprites.size(); first += columns) {
                addItem(new Row(this, first, Math.min(columns, sprites.size() - first)));
            }
            if (column >= columns) {
                column = columns - 1;
            }
        }
        super.relayout();
    }

    private void insert(int index) {
        if (handler != null && index < texts.size()) {
            handler.dispatch(new CommandEvent(this, CommandEvent.EMOTICON_INSERT, texts.elementAt(index)));
        }
    }

    public void paintButton(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(posX, posY, width, height);
        super.paintButton(g);
    }

    /** A row of the grid; it takes the focus and draws the cursor while focused. */
    private static final class Row extends ButtonComponent {
        private final EmoticonSelect owner;
        final int first;
        final int count;
        private int pressed = -1;

        Row(EmoticonSelect owner, int first, int count) {
            super("", null);
            this.owner = owner;
            this.first = first;
            this.count = count;
            setState(11);
            setFocusable(true);
            drawFocusFrame = false;
            height = owner.cellSize;
            updateLayout();
        }

        public void relayout() {
            height = owner.cellSize;
            updateLayout();
        }

        public boolean keyPressed(int keyCode, int action) {
            int column = Math.min(owner.column, count - 1);
            switch (action) {
            case Canvas.LEFT:
                owner.column = column > 0 ? column - 1 : 0;
                return false;
            case Canvas.RIGHT:
                owner.column = column < count - 1 ? column + 1 : column;
                return false;
            case Canvas.FIRE:
                owner.insert(first + column);
                return false;
            default:
                return true;
            }
        }

        /** A press puts the cursor on the emoticon, a release on the same one sends it. */
        public void onPointerDrag(int x, int y, int type) {
            int column = (x - 2) / owner.cellSize;
            if (column < 0 || column >= count) {
                return;
            }
            if (type == 1) {
                owner.column = column;
                pressed = column;
                AppContext.getInstance().getMainScreen().focusItem(this);
            } else if (type == 3 && pressed == column) {
                owner.insert(first + column);
                pressed = -1;
            }
        }

        public void paintButton(Graphics g) {
            int size = owner.cellSize;
            int cursor = Math.min(owner.column, count - 1);
            for (int i = 0; i < count; i++) {
                int x = posX + 2 + i * size;
                if (i == cursor && isSelected()) {
                    UiLayoutManager.drawGradient(g, x, posY, size, size,
                            ColorUtil.pickColor(UiLayoutManager.paletteAlternate),
                            ColorUtil.pickColor(UiLayoutManager.paletteOcean));
                    g.setColor(ColorUtil.pickColor(UiLayoutManager.paletteOcean));
                    g.drawRect(x, posY, size - 1, size - 1);
                }
                SpriteImage sprite = (SpriteImage) owner.sprites.elementAt(first + i);
                sprite.paintFrame(g, x + (size - sprite.getFrameWidth()) / 2,
                        posY + (size - sprite.getFrameHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
