/*
 * Shows a caption over a row of ten bars of rising height, selecting a step from 0 to 10. Steps
 * change with the left and right keys, a press near either edge, or a horizontal drag. keyPressed
 * and onPointerDrag move selectedStep one step at a time within those bounds. paintButton draws
 * the bars up to the selected one in black and the rest in light grey, adding a gradient band and
 * arrows while selected.
 */
package unnamed;

import com.ralnerex.messenger.UiLayoutManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StepSlider extends ButtonComponent {
    private final TextItem label;
    private int selectedStep;
    private final int stepWidth;
    private final int stepHeight;
    private final int stepGap;
    private final Image leftArrow;
    private final Image rightArrow;
    private int dragX;

    public StepSlider(String name, String caption, ActionHandler actionHandler) {
        super(name, actionHandler);
        this.setState(0);
        this.setFocusable(true);
        this.insetX = 4;
        this.insetY = 2;
        // Sizes are ceiling fractions of the screen width. At 240 px, 3/128 gives 6 px bars,
        // 12/128 a 23 px band and 1/128 a 2 px gap.
        this.stepWidth = (AppCanvas.getScreenWidth() * 3 + 127) / 128;
        this.stepHeight = (AppCanvas.getScreenWidth() * 12 + 127) / 128;
        this.stepGap = (AppCanvas.getScreenWidth() * 1 + 127) / 128;
        this.label = new TextItem("", caption, null);
        this.label.setFocusable(false);
        this.label.insetX = 0;
        this.label.setMaxLines(1);
        this.label.setTextColor(6710886);
        this.addItem(this.label);
        this.leftArrow = UiLayoutManager.getInstance().getImage("arrow_left");
        this.rightArrow = UiLayoutManager.getInstance().getImage("arrow_right");
    }

    public final void onSizeChanged(int newWidth) {
        super.onSizeChanged(newWidth);
        this.relayout();
        // The bar row sits directly under the caption. height keeps 4 px of extra room.
        this.viewHeight = this.label.posY + this.label.height + this.stepHeight;
        this.height = this.viewHeight + 4;
    }

    public final void onPointerDrag(int pointerX, int pointerY, int action) {
        if(action == 1) {
            // A press (action 1) near either edge acts like the matching arrow key.
            if(pointerX < this.posX + 30 + this.leftArrow.getWidth()) {
                this.keyPressed(-1, Canvas.LEFT);
            } else if(pointerX > this.posX + this.width - 30 - this.rightArrow.getWidth()) {
                this.keyPressed(-1, Canvas.RIGHT);
            } else {
                this.dragX = pointerX;
            }

            // Every press is reported to the handler as a CommandEvent with 1 as its second
            // argument, whatever it did to the step.
            if(this.handler != null)
                this.handler.dispatch(new CommandEvent(this, 1, null));
        } else if(action == 2) {
            // A drag moves one step once the pointer is more than one bar pitch from the last
            // anchor, then re-anchors. With an 8 px pitch, a press at 100 and a drag to 109 give
            // one step up.
            if(pointerX < this.dragX - (this.stepWidth + this.stepGap)) {
                if(this.selectedStep > 0) {
                    --this.selectedStep;
                }

                this.dragX = pointerX;
            } else if(pointerX > this.dragX + (this.stepWidth + this.stepGap)) {
                if(this.selectedStep < 10) {
                    ++this.selectedStep;
                }

                this.dragX = pointerX;
            }
        }

    }

    public final boolean keyPressed(int keyCode, int gameAction) {
        if(gameAction == Canvas.LEFT) {
            if(this.selectedStep > 0) {
                --this.selectedStep;
            }

            // Returns false for LEFT and RIGHT and true for any other action.
            return false;
        } else if(gameAction == Canvas.RIGHT) {
            if(this.selectedStep < 10) {
                ++this.selectedStep;
            }

            return false;
        } else {
            return true;
        }
    }

    public final void paintButton(Graphics graphics) {
        super.paintButton(graphics);
        // Centres the ten bar pitches in viewWidth. baseY is the common bottom edge of the bars.
        int barX = this.posX + this.insetX + (this.viewWidth >> 1) - (10 * (this.stepWidth + this.stepGap) >> 1);
        int baseY = this.posY + this.insetY + this.viewHeight - 2;
        if(this.isSelected()) {
            int gradientY = this.posY + this.label.posY + this.label.height + 2;
            UiLayoutManager.drawGradient(graphics, this.posX, gradientY, this.width, this.stepHeight, ColorUtil.pickColor(UiLayoutManager.paletteAlternate), ColorUtil.pickColor(UiLayoutManager.paletteOcean));
        }

        graphics.setColor(0);
        // bar heights are kept in 8-bit fixed point
        int stepIncrement = this.stepHeight - 1 << 8;
        // With a 12 px band, (11 << 8) / 10 = 281, so the bars are 0, 1, 2, ... 9 px high and the
        // first bar has no height.
        stepIncrement /= 10;
        int barHeight = 0;

        for(int step = 0; step < 10; ++step) {
            graphics.fillRect(barX, baseY - (barHeight >> 8), this.stepWidth, barHeight >> 8);
            // The colour switches after the selected bar is drawn, so bars 0 to selectedStep stay
            // black. At step 10 every bar stays black.
            if(step == this.selectedStep) {
                graphics.setColor(12303291);
            }

            barHeight += stepIncrement;
            barX += this.stepWidth + this.stepGap;
        }

        if(this.isSelected()) {
            // The arrows are centred vertically in the band under the caption.
            int arrowY = this.posY + this.label.posY + this.label.height + 2 + (this.stepHeight - this.leftArrow.getHeight()) / 2;
            graphics.drawImage(this.leftArrow, this.posX + 3, arrowY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.rightArrow, this.posX + this.width - 3 - this.rightArrow.getWidth(), arrowY, Graphics.TOP | Graphics.LEFT);
        }

    }

    public final int getSelectedStep() {
        return this.selectedStep;
    }

    public final void setSelectedStep(int selectedStep) {
        this.selectedStep = selectedStep;
    }
}
