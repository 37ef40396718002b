/*
 * Moves the parent's scroll position by one line of font 0, clamped so the view stays within this
 * item's own vertical extent. The fixed-point offset is changed first and the integer scrollOffset
 * is taken from it afterwards. Keys other than Up and Down return true, unhandled.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.UiLayoutManager;

/**
 * Text item that scrolls its container by one line per Up or Down key.
 */
public final class ScrollTrackItem extends TextItem {
    public ScrollTrackItem(String name, String text, ActionHandler cmd) {
        super(name, text, cmd);
        super.drawFocusFrame = false;
        this.setState(1);
        this.setFocusable(true);
        this.insetX = 4;
    }

    public final boolean keyPressed(int keyCode, int action) {
        if (action == Canvas.UP || action == Canvas.DOWN) {
            // When the text fits in the parent's view, the parent scrolls to the top and the key
            // is consumed.
            if (this.height <= this.getParent().viewHeight) {
                this.getParent().scrollTo(0);
                return false;
            }

            // scroll offsets are kept in 16.16 fixed point
            if (action == Canvas.UP) {
                this.getParent().scrollOffsetFixed -= UiLayoutManager.getInstance().getLineHeight(0) << 16;
                // Clamps at the item's top, so scrolling up never passes posY.
                if (this.getParent().scrollOffsetFixed < this.posY << 16) {
                    this.getParent().scrollOffsetFixed = this.posY << 16;
                }

                // The integer offset is the whole-pixel part of the fixed value.
                this.getParent().scrollOffset = this.getParent().scrollOffsetFixed >> 16;
                return false;
            }

            if (action == Canvas.DOWN) {
                this.getParent().scrollOffsetFixed += UiLayoutManager.getInstance().getLineHeight(0) << 16;
                // The shift binds looser than the sums, so the whole bottom limit is shifted: posY
                // 0, height 200 and view 120 give at most 80.
                if (this.getParent().scrollOffsetFixed > this.posY + this.height - this.getParent().viewHeight << 16) {
                    this.getParent().scrollOffsetFixed = this.posY + this.height - this.getParent().viewHeight << 16;
                }

                this.getParent().scrollOffset = this.getParent().scrollOffsetFixed >> 16;
                return false;
            }
        }

        return true;
    }
}
