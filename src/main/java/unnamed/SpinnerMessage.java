/*
 * Paints a centred spinner with a word-wrapped message below it, in an item that stretches to its
 * parent's bottom edge. paintButton rewraps the text on every paint against the current viewWidth
 * and viewHeight and drops lines that do not fit. It then centres spinner and text as one block in
 * the space below the item's top. onSizeChanged sets the viewHeight that this wrapping uses.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import com.ralnerex.messenger.UiLayoutManager;

public final class SpinnerMessage extends ButtonComponent {
    private final String text;
    /**
     * Blank font lines kept between the spinner and the first text line.
     */
    private int paddingLines = 2;
    private final Spinner spinner;
    private final Font font = UiLayoutManager.getInstance().getFont(2);
    private Vector lines = new Vector();

    public SpinnerMessage(String name, String text, ActionHandler actionHandler) {
        super(name, actionHandler);
        this.spinner = new AnimatedImage("spinner", 7);
        this.text = text;
    }

    public final void paintButton(Graphics graphics) {
        int availableHeight = this.viewHeight;
        int headerHeight = this.spinner.getFrameHeight();
        headerHeight += this.font.getHeight() * this.paddingLines;
        availableHeight -= headerHeight;
        Vector wrapped = new Vector();
        int unusedCount = 0;
        int start = 0;
        int lineCount = 0;
        int wordLength = 0;

        // wrap the text at spaces into lines that fit the available width
        do {
            int lineLength;
            // Each pass first measures what has been taken so far. If it is wider than viewWidth -
            // insetX, the last piece added is given back and the line ends. A piece is a run of
            // non-space characters or a single space.
            for(lineLength = 0; start + lineLength < this.text.length(); lineLength += wordLength) {
                if(this.font.stringWidth(this.text.substring(start, start + lineLength)) > this.viewWidth - this.insetX) {
                    lineLength -= wordLength;
                    break;
                }

                wordLength = 0;

                while(this.text.charAt(start + lineLength + wordLength) != 32) {
                    ++wordLength;
                    if(start + lineLength + wordLength == this.text.length()) {
                        // At the end of the text the last character is left out of this piece. The
                        // next pass checks the width first and then takes it as a one-character
                        // piece.
                        --wordLength;
                        break;
                    }
                }

                if(wordLength == 0) {
                    wordLength = 1;
                }
            }

            // A first word wider than the line is broken after its last character that fits,
            // taking at least one, so the text still advances.
            if(lineLength == 0 && start < this.text.length()) {
                do {
                    ++lineLength;
                } while(start + lineLength < this.text.length() && this.font.stringWidth(this.text.substring(start, start + lineLength + 1)) <= this.viewWidth - this.insetX);
            }

            wrapped.addElement(this.text.substring(start, start + lineLength));
            start += lineLength;
            ++lineCount;
            // Keeps at most availableHeight / font height lines: with 60 px left and 14 px lines,
            // 4 lines stay and a fifth is removed again before stopping. An empty text still
            // yields one empty line.
            if(lineCount > availableHeight / this.font.getHeight()) {
                wrapped.removeElementAt(wrapped.size() - 1);
                break;
            }
        } while(start < this.text.length());

        this.lines = wrapped;
        int contentHeight = this.spinner.getFrameHeight();
        contentHeight += this.font.getHeight() * (this.lines.size() + this.paddingLines);
        // Height from this item's content top down to the parent's bottom edge. The spinner and
        // text block is centred vertically in it.
        int visibleHeight = 0 + (this.getParent().getHeight() - (this.insetY + this.posY - this.getParent().getY()));
        int drawX = this.insetX + this.posX + (this.viewWidth - this.spinner.getFrameWidth()) / 2;
        int drawY = this.insetY + this.posY + (visibleHeight - contentHeight) / 2;
        this.spinner.paintFrame(graphics, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(this.font);
        graphics.setColor(0);
        drawX = this.insetX + this.posX;
        drawY = drawY + (this.spinner.getFrameHeight() + this.font.getHeight() * this.paddingLines);

        for(int index = 0; index < this.lines.size(); ++index) {
            String line = (String)this.lines.elementAt(index);
            // Each line is centred across viewWidth.
            int offsetX = this.viewWidth / 2 - this.font.stringWidth(line) / 2;
            int lineY = drawY + index * this.font.getHeight();
            graphics.drawString(line, drawX + offsetX, lineY, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * The height is derived after super.onSizeChanged and relayout, from the parent's current
     * height and this item's posY and insetY.
     */
    public final void onSizeChanged(int newWidth) {
        super.onSizeChanged(newWidth);
        this.relayout();
        synchronized(this) {
            this.spinner.getFrameHeight();
            // The item stretches to the owner's bottom edge, less 4 px. height adds those 4 px
            // back.
            this.viewHeight = this.getParent().getHeight() - (this.insetY + this.posY - this.getParent().getY());
            this.viewHeight -= 4;
            this.height = this.viewHeight + 4;
        }
    }
}
