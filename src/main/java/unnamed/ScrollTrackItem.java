package unnamed;

import com.ralnerex.messenger.UiLayoutManager;

/**
 * Text item that scrolls its container by one line per key 1 or 6.
 */
public final class ScrollTrackItem extends TextItem {
    public ScrollTrackItem(String label, String text, ActionHandler cmd) {
        super(label, text, cmd);
        super.drawBackground = false;
        this.setAlignment(1);
        this.setFocusable(true);
        this.paddingLeft = 4;
    }

    public final boolean onKeyEvent(int unicode, int keycode) {
        if (keycode == 1 || keycode == 6) {
            // When the item fits the container height, it jumps to the top.
            if (this.boundsHeight <= this.getContainer().contentHeight) {
                this.getContainer().scrollTo(0);
                return false;
            }

            // scroll offsets are kept in 16.16 fixed point
            if (keycode == 1) {
                // Offsets are 16.16 fixed point: line height 14 steps by 14 << 16 = 917504.
                this.getContainer().scrollOffsetFixed -= UiLayoutManager.getInstance().getLineHeight(0) << 16;
                // Stops at the item's top.
                if (this.getContainer().scrollOffsetFixed < this.boundsY << 16) {
                    this.getContainer().scrollOffsetFixed = this.boundsY << 16;
                }

                this.getContainer().scrollOffset = this.getContainer().scrollOffsetFixed >> 16;
                return false;
            }

            if (keycode == 6) {
                this.getContainer().scrollOffsetFixed += UiLayoutManager.getInstance().getLineHeight(0) << 16;
                // Shift binds looser than + and -, so the whole sum is shifted. This stops when
                // the item bottom meets the container bottom.
                if (this.getContainer().scrollOffsetFixed > this.boundsY + this.boundsHeight - this.getContainer().contentHeight << 16) {
                    this.getContainer().scrollOffsetFixed = this.boundsY + this.boundsHeight - this.getContainer().contentHeight << 16;
                }

                this.getContainer().scrollOffset = this.getContainer().scrollOffsetFixed >> 16;
                return false;
            }
        }

        // Other keys are left unhandled.
        return true;
    }
}
