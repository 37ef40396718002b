/*
 * A row of two text columns, left and right, one of which can hold column focus. Each cell caches
 * parsed text runs and their width; setters clear the cache, and relayout parses cells whose cache
 * is empty. Keys and pointer move focusedColumn, and FIRE dispatches command 1 carrying the column
 * index. paintButton draws an optional gradient, a highlight or border per column, and the text
 * placed by the centring flag. Each focus change resets column focus to 0.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.StringParser;
import com.ralnerex.messenger.UiLayoutManager;

public final class TabBarItem extends ButtonComponent {
    private int focusedColumn = 0;
    /**
     * Per column: [0] source text, [1] parsed runs, [2] their width as an Integer; null runs mean
     * the cell needs layout.
     */
    private final Object[][] cells;
    private int fontIndex = 0;
    private int textColor = 6710886;
    private int highlightTextColor = 16777215;
    private boolean centered = true;
    private boolean bordered = true;
    private int[] gradientColors;
    private boolean columnHighlight = true;

    public TabBarItem(String name, String left, String right, ActionHandler cmd) {
        super(name, cmd);
        this.cells = new Object[2][3];
        this.cells[0][0] = left;
        this.cells[1][0] = right;
    }

    /**
     * Like disableBorder and disableCentering, this ignores its argument and always turns the
     * feature off.
     */
    public final void disableHighlight(boolean disabled) {
        this.columnHighlight = false;
    }

    public final void setGradient(int topColor, int bottomColor) {
        // The colour pair is allocated once and then overwritten in place.
        synchronized(this) {
            if (this.gradientColors == null) {
                this.gradientColors = new int[2];
            }

            this.gradientColors[0] = topColor;
            this.gradientColors[1] = bottomColor;
        }
    }

    public final void disableBorder(boolean disabled) {
        this.bordered = false;
    }

    public final void disableCentering(boolean disabled) {
        this.centered = false;
    }

    public final void setLeftText(String text) {
        this.setCellText(0, text);
    }

    public final void setRightText(String text) {
        this.setCellText(1, text);
    }

    /**
     * Clearing runs and width makes relayout parse this cell again.
     */
    protected final void setCellText(int index, String text) {
        this.cells[index][0] = text;
        this.cells[index][1] = null;
        this.cells[index][2] = null;
        this.relayout();
    }

    protected final void onFocusChanged() {
        super.onFocusChanged();
        // Every focus change returns column focus to the left cell.
        this.setFocusColumn(0);
    }

    public final void onSizeChanged(int width) {
        super.onSizeChanged(width);
        this.relayout();
    }

    public final void relayout() {
        super.relayout();
        UiLayoutManager ui = UiLayoutManager.getInstance();
        // The screen width minus one ellipsis is split equally: 240 and 12 give 228 / 2 = 114 per
        // column.
        int totalWidth = AppCanvas.getScreenWidth() - UiLayoutManager.ellipsisWidths[this.fontIndex];
        int count = this.cells.length;
        int colWidth = totalWidth / count;

        for (int i = 0; i < count; ++i) {
            // Cached cells are skipped; null or empty text leaves runs null, and paint then draws
            // no text in that cell.
            if (this.cells[i][1] == null) {
                String text = (String) this.cells[i][0];
                if (text != null && text.length() > 0) {
                    Object[] runs = (new StringParser(text, com.ralnerex.messenger.Network.DEFAULT)).parseAll(true);
                    int textWidth;
                    // Text wider than its column is wrapped to the column width, unless it
                    // contains `i markup, the form icon markup such as the star icons uses.
                    if ((textWidth = ui.measureTotalWidth(runs, this.fontIndex)) > colWidth && text.indexOf("`i") == -1) {
                        runs = StringParser.layoutText(this.fontIndex, ui, colWidth, text, com.ralnerex.messenger.Network.DEFAULT);
                        textWidth = ui.measureTotalWidth(runs, this.fontIndex);
                    }

                    this.cells[i][1] = runs;
                    this.cells[i][2] = new Integer(textWidth);
                }
            }
        }

        // One line plus 2 px, and the view adds half again: a 14 px line gives 16 and 24.
        this.contentHeight = ui.getLineHeight(this.fontIndex) + 2;
        this.viewHeight = this.contentHeight + this.contentHeight / 2;
        this.height = this.viewHeight;
    }

    final void setPrimaryText(String text) {
        this.cells[0][0] = text;
        this.cells[0][1] = null;
        this.cells[0][2] = null;
        this.relayout();
    }

    public final void setFontIndex(int fontIndex) {
        // Does not relayout; cells parsed earlier keep the old font until their text is set again.
        this.fontIndex = fontIndex;
    }

    public final void setTextColor(int color) {
        this.textColor = color;
    }

    /**
     * Always restores 16777215, whatever the argument.
     */
    public final void resetHighlightTextColor(int color) {
        this.highlightTextColor = 16777215;
    }

    private void setFocusColumn(int focusedColumn) {
        if (this.focusedColumn != focusedColumn) {
            this.focusedColumn = focusedColumn;
        }

    }

    public final int getFocusedColumn() {
        return this.focusedColumn;
    }

    /**
     * A press in the left half focuses column 0, in the right half column 1.
     */
    public final void onPointerDrag(int x, int y, int type) {
        // Type 3 acts as FIRE; type 1 chooses the column, then focuses the bar.
        if (type == 3) {
            this.keyPressed(-1, Canvas.FIRE);
        } else if (type == 1) {
            if (x <= this.getWidth() / 2) {
                this.setFocusColumn(0);
            } else {
                this.setFocusColumn(1);
            }

            AppContext.getInstance().getMainScreen().focusItem(this);
        }
    }

    /**
     * Right past the last column wraps focus to 0 and returns true, unhandled. Left wraps to the
     * last column and is consumed. Fire without a handler returns true.
     */
    public final boolean keyPressed(int keyCode, int action) {
        int colIndex = this.focusedColumn;
        if (action == Canvas.RIGHT) {
            ++colIndex;
            if (colIndex > this.cells.length - 1) {
                this.setFocusColumn(0);
                return true;
            }

            this.setFocusColumn(colIndex);
        } else if (action == Canvas.LEFT) {
            --colIndex;
            if (colIndex < 0) {
                colIndex = this.cells.length - 1;
            }

            this.setFocusColumn(colIndex);
        } else if (action == Canvas.FIRE && this.handler != null) {
            // The payload is the focused column index, boxed.
            this.handler.dispatch(new CommandEvent(this, 1, new Integer(this.focusedColumn)));
        } else {
            return true;
        }

        return false;
    }

    public final void paintButton(Graphics g) {
        boolean isSelected = this.isSelected();
        if (this.gradientColors != null) {
            // A set gradient replaces the selection gradient, which is drawn only with column
            // highlighting off and neither the item nor its parent disabled.
            UiLayoutManager.drawGradient(g, this.posX, this.posY, this.width, this.height, this.gradientColors[0], this.gradientColors[1]);
        } else if (isSelected && !this.columnHighlight && !this.isDisabled() && !this.getParent().isDisabled()) {
            UiLayoutManager.drawGradient(g, this.posX, this.posY, this.width, this.height, this.layout.selectByTheme(UiLayoutManager.paletteAlternate), this.layout.selectByTheme(UiLayoutManager.paletteOcean));
        }

        int count = this.cells.length;
        // Paint splits the item's width, while relayout sizes text from the screen width.
        int cellWidth = this.getWidth() / count;
        int left = 0;
        int textY = this.getY() + this.height / 2 + 2;

        for (int i = 0; i < count; ++i) {
            if (isSelected && i == this.focusedColumn && this.columnHighlight) {
                g.setColor(this.layout.selectByTheme(UiLayoutManager.paletteMidnight));
                // Each cell's rectangle starts 2 px left of its column.
                g.fillRect(left - 2, this.posY, cellWidth, this.height);
                if (this.bordered) {
                    g.setColor(this.layout.selectByTheme(UiLayoutManager.paletteOcean));
                    g.drawRect(left - 2, this.posY, cellWidth, this.height - 1);
                }
            } else if (this.bordered) {
                g.setColor(11776947);
                g.drawRect(left - 2, this.posY, cellWidth, this.height - 1);
            }

            Object[] runs;
            if ((runs = (Object[]) this.cells[i][1]) != null) {
                int w = (Integer) this.cells[i][2];
                if (this.centered) {
                    // Centring shifts by half the free space: cell 120 and text 60 give +30.
                    // Otherwise the left cell is inset 2 px and the right cell is right-aligned 2
                    // px from its edge.
                    left += cellWidth / 2 - w / 2;
                } else if (i == 0) {
                    left += 2;
                } else if (i == 1) {
                    left += cellWidth - w - 2;
                }

                boolean useHighlight;
                // With a gradient set, only the focused column gets the highlight colour;
                // otherwise every cell does while the item or parent is selected and enabled.
                if (useHighlight = !this.isDisabled() && !this.getParent().isDisabled() && (isSelected || this.getParent().isSelected()) && (this.gradientColors == null || i == this.focusedColumn)) {
                    this.layout.setTextColor(this.highlightTextColor);
                } else {
                    this.layout.setTextColor(this.textColor);
                }

                this.layout.drawRow(g, runs, left, textY, false, true, this.fontIndex);
            }

            // left is recomputed from the column index so alignment shifts do not carry into the
            // next cell.
            left = (i + 1) * cellWidth;
        }

    }
}
