package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppContext;

/**
 * One-line text editor drawn inside a chat form. Digit keys enter letters by multi-tap
 * (repeating a key within 1.5 s cycles its letters), other printable keys are entered as they
 * are, and the clear key deletes the last character.
 */
public final class TextInput extends ButtonComponent {

    /** Letters of the keys 0 to 9; the last one of each is the digit itself. */
    private static final String[] KEY_LETTERS = { " 0", ".,?!'-@1", "abc2", "def3", "ghi4", "jkl5",
            "mno6", "pqrs7", "tuv8", "wxyz9" };

    private final StringBuffer text = new StringBuffer();
    private TextInputListener listener;
    /** Key of the letter that can still be changed by pressing it again, or -1. */
    private int pendingKey = -1;
    private int pendingIndex;
    private long pendingUntil;

    public TextInput(String name, ActionHandler dispatcher) {
        super(name, dispatcher);
        setFocusable(true);
        height = layout.getLineHeight(0) + 6;
        updateLayout();
    }

    public void setListener(TextInputListener listener) {
        this.listener = listener;
    }

    public String getText() {
        return text.toString();
    }

    /** Empties the input. */
    public void clear() {
        super.clear();
        if (text.length() > 0) {
            text.setLength(0);
            textChanged();
        }
        pendingKey = -1;
    }

    /**
     * Enters or deletes characters.
     *
     * @return false if the key was consumed
     */
    public boolean keyPressed(int keyCode, int action) {
        long now = AppContext.currentTime();
        if (keyCode >= '0' && keyCode <= '9') {
            String letters = KEY_LETTERS[keyCode - '0'];
            if (keyCode == pendingKey && now <= pendingUntil && text.length() > 0) {
                pendingIndex = (pendingIndex + 1) % letters.length();
                text.setCharAt(text.length() - 1, letters.charAt(pendingIndex));
            } else {
                pendingKey = keyCode;
                pendingIndex = 0;
                text.append(letters.charAt(0));
            }
            pendingUntil = now + 1500L;
            textChanged();
            return false;
        }
        pendingKey = -1;
        if (keyCode == -8 || keyCode == 8) {
            if (text.length() == 0) {
                return true;
            }
            text.setLength(text.length() - 1);
            textChanged();
            return false;
        }
        if (keyCode >= 32 && keyCode <= 125 && keyCode != '`') {
            text.append((char) keyCode);
            textChanged();
            return false;
        }
        return true;
    }

    private void textChanged() {
        if (listener != null) {
            listener.setTyping(text.length() > 0);
        }
        // the centre key reads Send only while there is text
        AppContext.getInstance().getMainScreen().updateSoftKeys();
    }

    /** Draws the box, the end of the text that fits and, while focused, the cursor. */
    public void paintButton(Graphics g) {
        int boxX = posX + 2;
        int boxY = posY + 1;
        int boxW = width - 4;
        int boxH = height - 2;
        g.setColor(0xffffff);
        g.fillRect(boxX, boxY, boxW, boxH);
        g.setColor(isSelected() ? 0x666666 : 0xb3b3b3);
        g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
        Font font = layout.getFont(0);
        int room = boxW - 8;
        String shown = text.toString();
        while (shown.length() > 0 && font.stringWidth(shown) > room) {
            shown = shown.substring(1);
        }
        int textX = boxX + 3;
        int textY = boxY + (boxH - font.getHeight()) / 2;
        g.setFont(font);
        boolean pending = pendingKey != -1 && AppContext.currentTime() <= pendingUntil && shown.length() > 0;
        String fixed = pending ? shown.substring(0, shown.length() - 1) : shown;
        g.setColor(0);
        g.drawString(fixed, textX, textY, Graphics.TOP | Graphics.LEFT);
        int cursorX = textX + font.stringWidth(fixed);
        if (pending) {
            // the letter that another press of the same key would still change
            String last = shown.substring(shown.length() - 1);
            g.setColor(ColorUtil.pickColor(com.ralnerex.messenger.UiLayoutManager.paletteOcean));
            g.fillRect(cursorX, textY, font.stringWidth(last), font.getHeight());
            g.setColor(0xffffff);
            g.drawString(last, cursorX, textY, Graphics.TOP | Graphics.LEFT);
            cursorX += font.stringWidth(last);
        }
        if (isSelected() && (AppCanvas.getTime() / 500) % 2 == 0) {
            g.setColor(0);
            g.drawLine(cursorX, textY, cursorX, textY + font.getHeight() - 1);
        }
    }
}
