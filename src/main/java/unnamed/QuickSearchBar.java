/*
 * Multi-tap letter entry over a ContactsTree. Digit keys 2 to 9 cycle through their letters within
 * a 1500 ms window, and paint draws the letter strip centred on the host while the window is open.
 * The pending letter is committed by the first paint after the window lapses, so commitment
 * depends on paint being called. Other printable characters are committed at once. commitLetter
 * counts the use, passes the letter to the host only if the host has focus, and clears the pending
 * state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.UiLayoutManager;
import com.ralnerex.messenger.UsageCounter;

public final class QuickSearchBar {
    private final Image leftImage;
    private final Image middleImage;
    private final Image selectedMiddleImage;
    private final Image rightImage;
    private final int fontHeight;
    /**
     * Row i holds the letters of digit i + 2; digits 7 and 9 have four letters.
     */
    private static final char[][] KEY_LETTERS = new char[][]{{'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
    /**
     * 0 means no pending key; any other value is 2 to 9, since paint indexes the table with
     * currentKey - 2.
     */
    private int currentKey;
    private long expiryTime;
    private int letterIndex;
    private final UiLayoutManager theme;
    private final ContactsTree host;

    public QuickSearchBar(ContactsTree host) {
        this.host = host;
        this.theme = UiLayoutManager.getInstance();
        this.leftImage = this.theme.getImage("quicksearch_left");
        this.middleImage = this.theme.getImage("quicksearch_middle");
        this.selectedMiddleImage = this.theme.getImage("quicksearch_middle_selected");
        this.rightImage = this.theme.getImage("quicksearch_right");
        this.fontHeight = this.theme.getLineHeight(0);
    }

    /**
     * Returns false when the key is consumed. Codes 50 to 57 are ASCII '2' to '9'.
     */
    public final boolean handleKey(int keyCode) {
        int digit = 0;
        switch (keyCode) {
            case 50 -> {
                digit = 2;
            }
            case 51 -> {
                digit = 3;
            }
            case 52 -> {
                digit = 4;
            }
            case 53 -> {
                digit = 5;
            }
            case 54 -> {
                digit = 6;
            }
            case 55 -> {
                digit = 7;
            }
            case 56 -> {
                digit = 8;
            }
            case 57 -> {
                digit = 9;
            }
        }

        if (digit == 0) {
            // Printable ASCII except the backtick is committed directly, including '0' and '1';
            // digits 2 to 9 never reach this branch.
            if (keyCode >= 32 && keyCode <= 125 && keyCode != 96) {
                this.commitLetter((char) keyCode);
                return false;
            }
        } else {
            long now = AppContext.currentTime();
            // The same digit inside the window advances cyclically: pressing 7 five times gives p,
            // q, r, s, p. A different digit replaces the pending letter with its first letter
            // without committing it.
            if (this.expiryTime >= now && digit == this.currentKey) {
                this.letterIndex = (this.letterIndex + 1) % KEY_LETTERS[digit - 2].length;
            } else {
                this.currentKey = digit;
                this.letterIndex = 0;
            }

            // Every digit press restarts the window 1500 ms from now.
            this.expiryTime = now + 1500L;
            return false;
        }

        return true;
    }

    public final void paint(Graphics g) {
        if (this.expiryTime - AppContext.currentTime() > 0L) {
            int count = KEY_LETTERS[this.currentKey - 2].length;
            int ih = this.leftImage.getHeight();
            // Left cap, one middle tile per letter, then right cap: with 6 px caps and 20 px
            // tiles, 3 letters take 72 px.
            int totalw = this.leftImage.getWidth() + count * this.middleImage.getWidth() + this.rightImage.getWidth();
            int x = this.host.getX() + (this.host.getWidth() - totalw) / 2;
            int y = this.host.getY() + (this.host.getHeight() - ih) / 2;
            g.drawImage(this.leftImage, x, y, Graphics.TOP | Graphics.LEFT);
            x += this.leftImage.getWidth();
            int ty = y + (ih - this.fontHeight) / 2;

            for (int i = 0; i < count; ++i) {
                String pre;
                String letter;
                boolean selected;
                if (this.letterIndex == i) {
                    selected = true;
                    // Colour prefixes in the theme's text markup distinguish the current letter
                    // from the others.
                    pre = "`cffffff`";
                } else {
                    selected = false;
                    pre = "`c0`";
                }

                letter = String.valueOf(KEY_LETTERS[this.currentKey - 2][i]).toUpperCase();
                int subw = this.theme.measureText(letter, com.ralnerex.messenger.Network.DEFAULT, 0);
                // Centres the letter in its tile, 2 px left of true centre.
                int subx = (this.middleImage.getWidth() - subw - 2) / 2;
                Image img = selected ? this.selectedMiddleImage : this.middleImage;
                g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                this.theme.drawText(g, pre + letter, x + subx, ty, false, false, com.ralnerex.messenger.Network.DEFAULT);
                x += this.middleImage.getWidth();
            }

            g.drawImage(this.rightImage, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (this.currentKey != 0) {
            // The window has lapsed with a letter pending, so it is committed from inside paint.
            this.commitLetter(KEY_LETTERS[this.currentKey - 2][this.letterIndex]);
        }
    }

    /**
     * The state is reset even when the host lacks focus, so the strip stops drawing either way.
     */
    private void commitLetter(char ch) {
        UsageCounter.getInstance().increment("qsearch");
        if (AppContext.getInstance().getMainScreen().getFocusedItem() == this.host) {
            this.host.selectByLetter(ch);
        }

        this.currentKey = 0;
        this.letterIndex = 0;
        this.expiryTime = 0L;
    }
}
