/*
 * A button showing a percentage bar, optionally under a wrapped text label. As a TransferListener
 * it stores progress for the next paint and turns completion into command 1 and cancellation into
 * command 2 for its handler. With a label, the bar is a framed 3 px strip below the text and the
 * item's height follows the label; without one, the bar fills the content height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.UiLayoutManager;

public final class ProgressBarItem extends ButtonComponent implements TransferListener {
    private TextItem label;
    private int progress;

    public ProgressBarItem(String name, ActionHandler handler) {
        super(name, handler);
        this.setFocusable(false);
        this.setState(2);
        super.setLayout(1);
        super.drawFocusFrame = false;
        this.posX = 6;
    }

    /**
     * The titled form resets state and layout to 0 and adds the label.
     */
    public ProgressBarItem(String name, String title, ActionHandler handler) {
        this(name, handler);
        this.setState(0);
        super.setLayout(0);
        this.createLabel(title);
    }

    /**
     * The first call on an unlabelled bar creates the label; later calls only replace its text.
     */
    public final void setText(String text) {
        if (this.label == null) {
            this.createLabel(text);
        } else {
            this.label.setText(text);
        }
    }

    private void createLabel(String text) {
        this.label = new TextItem("", text, null);
        this.label.setFocusable(false);
        this.label.insetX = 0;
        this.label.setTextColor(0);
        this.label.setWrapText(true);
        this.addItem(this.label);
    }

    public final void onSizeChanged(int width) {
        // The content is 12 px narrower than offered; with a label, viewHeight is the label bottom
        // plus 3 and height adds 4 more.
        super.onSizeChanged(width - 12);
        if (this.label != null) {
            this.relayout();
            this.viewHeight = this.label.posY + this.label.height + 3;
            super.height = this.viewHeight + 4;
        }

    }

    public final void paintButton(Graphics g) {
        super.paintButton(g);
        // Multiplying before dividing keeps small percentages visible: 50% of viewWidth 103
        // with a label gives 50 * 100 / 100 = 50 px.
        int progressPixels = this.progress * (this.viewWidth - (this.label == null ? 2 : 3)) / 100;
        // Without a label the bar starts at the content top; with one it sits 4 px below the
        // label.
        int progressY = this.label == null ? super.posY + super.insetY : super.posY + this.label.posY + this.label.height + 4;
        if (this.label != null) {
            g.setColor(14078940);
            // The frame and track are drawn first, 6 and 5 px high, so the 3 px fill lands inside
            // them.
            g.drawRect(super.posX + super.insetX, progressY - 2, this.viewWidth, 6);
            g.setColor(16777215);
            g.fillRect(super.posX + super.insetX + 1, progressY - 1, this.viewWidth - 1, 5);
        }

        g.setColor(super.layout.selectByTheme(UiLayoutManager.paletteOcean));
        // Without a label the fill starts 1 px in and spans the whole viewHeight.
        g.fillRect(super.posX + super.insetX + (this.label == null ? 1 : 2), progressY, progressPixels, this.label == null ? this.viewHeight : 3);
    }

    public final void onProgress(int percent) {
        this.progress = percent;
    }

    public final void onComplete() {
        // Both callbacks need a handler to be set.
        super.handler.dispatch(new CommandEvent(this, 1, null));
    }

    public final void onCancel() {
        super.handler.dispatch(new CommandEvent(this, 2, null));
    }
}
