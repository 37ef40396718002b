package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * Widget base that lays out and paints itself according to a numeric
 * style value. When its content is taller than the visible area it
 * draws a vertical scroll bar and supports scrolling by pointer drags.
 *
 * <p>The images used by style 6 are loaded lazily from
 * {@link UiLayoutManager}.</p>
 */
public class ButtonComponent extends Screen {
    /**
     * Twice the layout manager's line height, reduced by 4 unless the
     * large layout is active. Computed when the class is loaded.
     */
    public static int minButtonHeight;

    /**
     * Current visual style of the button. It determines how layout
     * insets are computed and how the component is painted.
     */
    protected int buttonState = 0;

    /** Size of the vertical scroll thumb. */
    private int scrollThumbSize;
    /** Pixel offset of the scroll thumb inside the scroll bar. */
    private int scrollThumbOffset;

    /**
     * Idle and hit images of a rounded button frame (left, repeater,
     * right). Loaded on demand when style 6 is set.
     */
    protected static Image[] buttonImages;

    /**
     * Whether the background should be filled to highlight the
     * component.
     */
    private boolean highlighted = false;

    /** Stretch flag set and read by callers. */
    private boolean stretch;

    /** Last recorded pointer y coordinate used for drag computations. */
    private int lastPointerY;

    /** Indicates whether the scroll bar is currently shown. */
    private boolean scrolling;

    /** Keeps the scrolling state while it is already active. */
    private boolean scrollLocked = false;

    /** Distance dragged since the last pointer event that was passed on. */
    private int dragDistance = 0;

    static {
        // Both branches overwrite the initial 25. With a line height of 14 the result is 28 in the
        // large layout and 24 otherwise.
        minButtonHeight = 25;
        int lineHeight = UiLayoutManager.getInstance().getLineHeight(0);
        if (UiLayoutManager.getInstance().hasLargeFont()) {
            minButtonHeight = 2 * lineHeight;
        } else {
            minButtonHeight = 2 * lineHeight - 4;
        }
    }

    /**
     * Builds the widget with default insets and compact mode disabled.
     *
     * @param name logical widget identifier
     * @param handler handler that receives the widget's events
     */
    public ButtonComponent(String name, ActionHandler handler) {
        super(name, handler);
        setFocusable(false);
        insetX = 2;
        insetY = 2;
    }

    /**
     * Sets the visual style and recalculates insets for it. The images
     * for style 6 are loaded on first use.
     *
     * @param state style identifier
     */
    public void setState(int state) {
        // Styles not listed in the switch keep the insets and posX of the previous style, but
        // updateLayout still runs for the new style.
        this.buttonState = state;
        switch (state) {
            case 0:
            case 1:
            case 15:
                insetX = 0;
                this.insetY = 1;
                break;
            case 5:
            case 14:
                this.posX = 4;
                insetX = 6;
                break;
            case 6:
                // The six images are shared by all instances and loaded only once. Painting style
                // 6 relies on this load having happened.
                if (buttonImages == null) {
                    buttonImages = new Image[6];
                    UiLayoutManager mgr = UiLayoutManager.getInstance();
                    buttonImages[0] = mgr.getImage("btn_blue_idle_left");
                    buttonImages[1] = mgr.getImage("btn_blue_idle_repeater");
                    buttonImages[2] = mgr.getImage("btn_blue_idle_right");
                    buttonImages[3] = mgr.getImage("btn_blue_hit_left");
                    buttonImages[4] = mgr.getImage("btn_blue_hit_repeater");
                    buttonImages[5] = mgr.getImage("btn_blue_hit_right");
                }
                this.posX = 0;
                insetX = 20;
                this.insetY = 0;
                break;
            case 8:
                // This depends on isFocusable at the moment the style is set. A later change to
                // focusability does not update the inset.
                insetX = isFocusable() ? 8 : 3;
                this.insetY = 3;
                break;
            case 9:
                insetX = 0;
                this.insetY = 0;
                break;
            case 10:
                this.posX = 4;
                insetX = 4;
                this.insetY = 4;
                break;
            case 11:
                insetX = 0;
                this.insetY = 0;
                break;
            default:
                break;
        }
        // View sizes depend on both style and insets, so they are recomputed after every style
        // change.
        updateLayout();
    }

    /**
     * Returns the current style value.
     *
     * @return active style identifier
     */
    public final int getState() {
        return buttonState;
    }

    /**
     * Computes the inner view dimensions for the current style and
     * reserves room for the scroll bar when the content exceeds the
     * visible height.
     */
    protected void updateLayout() {
        // Example for style 8 with width 100, height 50 and insets 3 and 3: viewWidth is 93 and
        // viewHeight is 40.
        switch (buttonState) {
            case 0:
            case 1:
            case 9:
            case 11:
            case 13:
            case 15:
                viewWidth = width - insetX;
                viewHeight = height - insetY;
                break;
            case 4:
            case 10:
            case 12:
                viewWidth = width - 2 * insetX;
                viewHeight = height - 2 - insetY;
                break;
            case 5:
            case 6:
            case 14:
                viewWidth = width - 2 - insetX;
                viewHeight = height - 2 - insetY;
                break;
            case 8:
                viewWidth = width - 4 - insetX;
                viewHeight = height - 4 - insetY - 2;
                break;
            default:
                viewWidth = width - 2 - insetX;
                viewHeight = height - 2 - insetY;
                break;
        }
        // This reserves 4 pixels of width for the scroll bar. While scrollLocked is set, an active
        // scroll bar stays even if the content no longer overflows. A zero or negative viewHeight
        // never starts scrolling.
        if (scrollable && (contentHeight > viewHeight && viewHeight > 0 || scrollLocked && scrolling)) {
            scrolling = true;
            viewWidth -= 4;
        } else {
            scrolling = false;
        }
    }

    /**
     * Re-lays out the component and repeats the pass when the scrolling
     * state no longer matches the content height.
     */
    public void relayout() {
        super.relayout();
        // updateLayout flips the scrolling flag and changes viewWidth by 4, which can change the
        // content height, so the pass runs again with the new width. Content exactly as tall as
        // the view matches neither branch and leaves the state as it is.
        if (scrollable && contentHeight > viewHeight && viewHeight > 0 && !scrolling) {
            updateLayout();
            relayout();
        } else if (scrollable && contentHeight < viewHeight && scrolling && !scrollLocked) {
            updateLayout();
            relayout();
        }
    }

    /**
     * Sets the horizontal position and refreshes the derived layout.
     *
     * @param x new x coordinate
     */
    public final void setX(int x) {
        super.setX(x);
        updateLayout();
    }

    /**
     * Sets the vertical position and refreshes the derived layout.
     *
     * @param y new y coordinate
     */
    public final void setY(int y) {
        super.setY(y);
        updateLayout();
    }

    /**
     * Handles width changes by re-running the style specific layout pass.
     *
     * @param w new width in pixels
     */
    public void onSizeChanged(int w) {
        super.onSizeChanged(w);
        updateLayout();
    }

    /**
     * Forwards the change to the superclass and refreshes the derived
     * layout.
     *
     * @param height value passed on to the superclass
     */
    public void onHeightChanged(int height) {
        super.onHeightChanged(height);
        updateLayout();
    }

    /**
     * Processes pointer events. Dragging on the scroll bar or, while no
     * other locked screen is current, on the content updates the scroll
     * offset within its valid range. Other events are forwarded to the
     * superclass unless the pointer moved 5 pixels or more while
     * dragging.
     *
     * @param x horizontal pointer position
     * @param y vertical pointer position
     * @param mode pointer mode (1 press, 2 drag)
     */
    public void onPointerDrag(int x, int y, int mode) {
        Screen current = AppContext.getInstance().getMainScreen().getFocusedItem();
        // A pointer inside the rightmost strip of the view, where the scroll bar is drawn, drags
        // the bar itself.
        if (scrollable && x > insetX + viewWidth - 2 && contentHeight > viewHeight && contentHeight > 0) {
            if (mode == 1) {
                // Only the y coordinate is kept, since only vertical movement matters.
                lastPointerY = y;
            } else if (mode == 2) {
                // The bar moves content in the pointer's direction at twice the pointer delta. For
                // example, a 10 pixel move shifts the offset by 20.
                scrollOffset += (y - lastPointerY) << 1;
                lastPointerY = y;
                // This keeps the offset within 0 to contentHeight - viewHeight.
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                } else if (scrollOffset > contentHeight - viewHeight) {
                    scrollOffset = contentHeight - viewHeight;
                }
            }
        } else if ((!scrollable) || (mode != 2) || (contentHeight <= viewHeight) || (contentHeight <= 0) || (current != null && current != this && ((current == null) || current.isLocked()))) {
            lastPointerY = y;
            // A gesture that moved 5 pixels or more in total is treated as a scroll and is not
            // passed on as a tap.
            if (dragDistance < 5) {
                super.onPointerDrag(x, y, mode);
            }
            // Each forwarded or suppressed event ends the gesture, so the next one counts from
            // zero.
            dragDistance = 0;
        } else {
            // Content drags scroll opposite to the pointer, so the content follows it one to one.
            scrollOffset -= y - lastPointerY;
            dragDistance += Math.abs(y - lastPointerY);
            lastPointerY = y;
            // This is the same clamp as for the scroll bar.
            if (scrollOffset < 0) {
                scrollOffset = 0;
            } else if (scrollOffset > contentHeight - viewHeight) {
                int max = contentHeight - viewHeight;
                scrollOffset = max;
            }
        }
    }

    /**
     * Paints the component according to its current style, then the
     * children, then the scroll bar when it is needed.
     *
     * @param graphics MIDP drawing surface
     */
    public void paintButton(Graphics graphics) {
        switch (buttonState) {
            case 0:
            case 1:
            case 11:
                if (highlighted) {
                    graphics.setColor(16777215);
                    graphics.fillRect(posX, posY, width, height);
                }
                break;
            case 2:
                graphics.setColor(14803427);
                graphics.drawRect(posX, posY, width - 1, height - 1);
                graphics.setColor(isSelected() ? ColorUtil.pickColor(UiLayoutManager.paletteAlternate) : 16777215);
                graphics.fillRect(posX + 1, posY + 1, width - 2, height - 2);
                break;
            case 3:
            case 7:
            case 15:
                if (highlighted || isSelected()) {
                    graphics.setColor(16777215);
                    graphics.fillRect(posX, posY, width, height);
                }
                if (isSelected() && !isDisabled()) {
                    UiLayoutManager.drawGradient(graphics, posX, posY, width, height, ColorUtil.pickColor(UiLayoutManager.paletteAlternate), ColorUtil.pickColor(UiLayoutManager.paletteOcean));
                }
                break;
            case 4:
            case 12: {
                // Selection of the parent also highlights this item.
                if (getParent() != null && getParent().isSelected() || isSelected()) {
                    if (getParent() instanceof DropDownItem && ((DropDownItem) getParent()).getOptionList().isEmpty()) {
                        UiLayoutManager.drawGradient(graphics, posX, posY, width, height, 11579568, 6052956);
                    } else {
                        UiLayoutManager.drawGradient(graphics, posX, posY, width, height, ColorUtil.pickColor(UiLayoutManager.paletteAlternate), ColorUtil.pickColor(UiLayoutManager.paletteOcean));
                    }
                } else if (this instanceof TextItem && ((TextItem) this).isClickable()) {
                    UiLayoutManager.drawGradient(graphics, posX, posY, width, height, 14737632, 10066329);
                }
                // The box starts 4 pixels left of the inset and extends 7 pixels past viewWidth.
                // For these styles viewWidth is the width minus both insets.
                int boxX = posX + insetX - 4;
                int boxY = posY + 2;
                int boxWidth = viewWidth + 7;
                int boxHeight = height - 5;
                graphics.setColor(16777215);
                graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
                graphics.setColor(6710886);
                // Style 4 gets a plain rectangle. Style 12 leaves the corners open by 2 pixels.
                if (buttonState == 4) {
                    graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                } else {
                    // rectangle with cut corners
                    graphics.drawLine(boxX + 2, boxY, boxX + boxWidth - 2, boxY);
                    graphics.drawLine(boxX + 2, boxY + boxHeight, boxX + boxWidth - 2, boxY + boxHeight);
                    graphics.drawLine(boxX, boxY + 2, boxX, boxY + boxHeight - 2);
                    graphics.drawLine(boxX + boxWidth, boxY + 2, boxX + boxWidth, boxY + boxHeight - 2);
                }
                break;
            }
            case 5:
            case 14: {
                int topColor;
                int bottomColor;
                if (isSelected()) {
                    topColor = ColorUtil.pickColor(UiLayoutManager.paletteAlternate);
                    bottomColor = ColorUtil.pickColor(UiLayoutManager.paletteOcean);
                } else {
                    topColor = 16711422;
                    bottomColor = 12500670;
                }
                int frameWidth = this.width;
                // A text item frames only its text plus 10 pixels, not the full width.
                if (this instanceof TextItem) {
                    frameWidth = ((TextItem) this).getTextWidth() + 10;
                }
                UiLayoutManager.drawGradient(graphics, posX + 1, posY + 1, frameWidth - 3, height - 2, topColor, bottomColor);
                graphics.setColor(isSelected() ? 0 : 6710886);
                // These eight lines outline the frame with bevelled corners.
                graphics.drawLine(posX, posY + 2, posX + 2, posY);
                graphics.drawLine(posX + 3, posY, posX + frameWidth - 3, posY);
                graphics.drawLine(posX + frameWidth - 3, posY, posX + frameWidth - 2, posY + 1);
                graphics.drawLine(posX, posY + 3, posX, posY + height - 3);
                graphics.drawLine(posX + frameWidth - 1, posY + 2, posX + frameWidth - 1, posY + height - 4);
                graphics.drawLine(posX + 1, posY + height - 2, posX + 2, posY + height - 1);
                graphics.drawLine(posX + 3, posY + height - 1, posX + frameWidth - 3, posY + height - 1);
                graphics.drawLine(posX + frameWidth - 1, posY + height - 3, posX + frameWidth - 3, posY + height - 1);
                break;
            }
            case 6: {
                int frameWidth = this.width;
                int frameX = posX;
                if (this instanceof TextItem) {
                    frameWidth = ((TextItem) this).getTextWidth() + 40;
                    if (((TextItem) this).isTextCentered()) {
                        // This centres the frame within the parent's width, shifted 2 pixels left.
                        frameX = (this.getParent().getWidth() - frameWidth) / 2 - 2;
                    }
                }
                if (isSelected()) {
                    UiLayoutManager.drawGradient(graphics, posX, posY, this.width, height - 2, ColorUtil.pickColor(UiLayoutManager.paletteAlternate), ColorUtil.pickColor(UiLayoutManager.paletteOcean));
                }
                // indices 0..2 hold the idle images, 3..5 the hit images
                int index = isSelected() ? 3 : 0;
                // This relies on setState(6) having loaded buttonImages. The left cap, a tiled
                // middle and the right cap together fill frameWidth. With caps 10 pixels wide and
                // frameWidth 100, the middle spans 80 pixels and the right cap starts at frameX +
                // 90.
                int left = ButtonComponent.buttonImages[index].getWidth();
                int right = ButtonComponent.buttonImages[index + 2].getWidth();
                graphics.drawImage(ButtonComponent.buttonImages[index], frameX, posY + 2, Graphics.TOP | Graphics.LEFT);
                UiLayoutManager.tileHorizontally(ButtonComponent.buttonImages[index + 1], frameX + left, posY + 2, frameWidth - left - right, graphics);
                graphics.drawImage(ButtonComponent.buttonImages[index + 2], frameX + left + (frameWidth - left - right), posY + 2, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 8:
                if (highlighted) {
                    graphics.setColor(16777215);
                    graphics.fillRect(posX, posY, width, height);
                }
                if (isFocusable() && isSelected()) {
                    graphics.setColor(15726071);
                    graphics.fillRect(posX + 4, posY + 2, insetX + viewWidth - 4, height - 4);
                    graphics.setColor(7196919);
                    graphics.drawRect(posX + 4, posY + 2, insetX + viewWidth - 4, height - 4);
                    graphics.setColor(10066329);
                    graphics.drawLine(posX + insetX + viewWidth + 1, posY + 3, posX + insetX + viewWidth + 1, posY + height - 1);
                    graphics.drawLine(posX + 5, posY + height - 1, posX + insetX + viewWidth + 1, posY + height - 1);
                }
                break;
            case 9:
                graphics.setColor(16777215);
                graphics.fillRect(posX, posY, width, height);
                UiLayoutManager.drawGradient(graphics, posX, posY - this.scrollThumbOffset, width, height / 3, ColorUtil.pickColor(UiLayoutManager.paletteDefault), ColorUtil.pickColor(UiLayoutManager.paletteWhite));
                break;
            case 10:
                if (highlighted || isSelected()) {
                    graphics.setColor(16777215);
                    graphics.fillRect(posX, posY, width, height);
                }
                if (isSelected() && !isDisabled()) {
                    UiLayoutManager.drawGradient(graphics, posX - 4, posY, width, height, ColorUtil.pickColor(UiLayoutManager.paletteAlternate), ColorUtil.pickColor(UiLayoutManager.paletteOcean));
                }
                graphics.setColor(14737632);
                graphics.fillRect(posX, posY + 2, viewWidth, height - 4);
                graphics.setColor(6710886);
                graphics.drawRect(posX, posY + 2, viewWidth, height - 5);
                break;
            case 13: {
                if (highlighted || isSelected()) {
                    graphics.setColor(16777215);
                    graphics.fillRect(posX, posY, width, height);
                }
                int gradientHeight = height;
                boolean open = this instanceof ExpandableItem && ((ExpandableItem) this).isExpanded();
                if (open) {
                    // When the item is open, the gradient covers only the title child, which must
                    // exist under this name.
                    gradientHeight = this.findChild("ex_panel_title_name").height;
                    graphics.setColor(ColorUtil.pickColor(UiLayoutManager.paletteSoft));
                    graphics.fillRect(posX, posY, width, height + 2);
                }
                if (isSelected() && !isDisabled()) {
                    graphics.setColor(16777215);
                    UiLayoutManager.drawGradient(graphics, posX, posY, width, gradientHeight, ColorUtil.pickColor(UiLayoutManager.paletteAlternate), ColorUtil.pickColor(UiLayoutManager.paletteOcean));
                }
                break;
            }
            default:
                break;
        }
        // Children are painted after the background so they appear on top of it.
        super.paintButton(graphics);
        // Both alternatives require contentHeight > viewHeight. This keeps scrollMax below
        // positive, so the divisions cannot divide by zero.
        if (scrollable && (contentHeight > viewHeight && contentHeight != 0 || scrollLocked && scrolling && contentHeight > viewHeight)) {
            final int scrollMax = contentHeight - viewHeight;
            // Thumb size and offset scale with the visible fraction. With viewHeight 100,
            // contentHeight 400 and scrollOffset 300, the thumb is 25 pixels and its offset is 75.
            this.scrollThumbSize = viewHeight * viewHeight / contentHeight;
            this.scrollThumbOffset = (viewHeight - scrollThumbSize) * scrollOffset / scrollMax;
            // The thumb is at least one sixteenth of AppCanvas.getScreenHeight().
            if (scrollThumbSize < AppCanvas.getScreenHeight() >> 4) {
                scrollThumbSize = AppCanvas.getScreenHeight() >> 4;
                // The offset is taken again from the enlarged size, so the thumb ends within the bar.
                this.scrollThumbOffset = (viewHeight - scrollThumbSize) * scrollOffset / scrollMax;
            }
            graphics.setColor(16777215);
            // The bar is a 5 pixel strip on the right edge, and the thumb inside it is 3 pixels
            // wide.
            graphics.fillRect(posX + width - 5, posY, 5, height);
            graphics.setColor(11316396);
            graphics.drawLine(posX + width - 5, posY, posX + width - 5, posY + height);
            graphics.drawLine(posX + width - 5, posY, posX + width - 1, posY);
            graphics.drawLine(posX + width - 1, posY, posX + width - 1, posY + height);
            graphics.setColor(0);
            graphics.fillRect(posX + width - 4, posY + 1 + scrollThumbOffset, 3, scrollThumbSize);
        }
    }

    /**
     * Toggles the highlight background fill.
     *
     * @param highlighted true to enable highlight styling
     */
    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Indicates whether the scroll bar is currently shown.
     *
     * @return true when the content exceeds the viewport
     */
    public final boolean isScrolling() {
        return scrolling;
    }

    /**
     * Locks the scrolling state so it is kept while already active. The
     * argument is ignored.
     *
     * @param b ignored
     */
    public final void lockScroll(boolean b) {
        scrollLocked = true;
    }

    /**
     * Returns the stretch flag (an inner panel that takes the remaining height).
     *
     * @return true if the component stretches
     */
    public final boolean isStretch() {
        return stretch;
    }

    /**
     * Sets the stretch flag without altering layout.
     *
     * @param stretch new stretch state
     */
    public final void setStretch(boolean stretch) {
        this.stretch = stretch;
    }
}
