package unnamed;

import com.ralnerex.messenger.UiLayoutManager;

/**
 * Text item that scrolls its container by one line per key 1 or 6.
 */
public final class ScrollTrackItem extends TextItem {
    public ScrollTrackItem(String label, String text, ActionHandler cmd) {
        super(label, text, cmd);
        super.drawFocusFrame = false;
        this.setState(1);
        this.setFocusable(true);
        this.insetX = 4;
    }

    public final boolean keyPressed(int unicode, int keycode) {
        if (keycode == 1 || keycode == 6) {
            // When the item fits the container height, it jumps to the top.
            if (this.height <= this.getParent().viewHeight) {
                this.getParent().scrollTo(0);
                return false;
            }

            // scroll offsets are kept in 16.16 fixed point
            if (keycode == 1) {
                // Offsets are 16.16 fixed point: line height 14 steps by 14 << 16 = 917504.
                this.getParent().scrollOffsetFixed -= UiLayoutManager.getInstance().getLineHeight(0) << 16;
                // Stops at the item's top.
                if (this.getParent().scrollOffsetFixed < this.posY << 16) {
                    this.getParent().scrollOffsetFixed = this.posY << 16;
                }

                this.getParent().scrollOffset = this.getParent().scrollOffsetFixed >> 16;
                return false;
            }

            if (keycode == 6) {
                this.getParent().scrollOffsetFixed += UiLayoutManager.getInstance().getLineHeight(0) << 16;
                // Shift binds looser than + and -, so the whole sum is shifted. This stops when
                // the item bottom meets the container bottom.
                if (this.getParent().scrollOffsetFixed > this.posY + this.height - this.getParent().viewHeight << 16) {
                    this.getParent().scrollOffsetFixed = this.posY + this.height - this.getParent().viewHeight << 16;
                }

                this.getParent().scrollOffset = this.getParent().scrollOffsetFixed >> 16;
                return false;
            }
        }

        // Other keys are left unhandled.
        return true;
    }
}
