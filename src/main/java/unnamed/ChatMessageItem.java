/*
 * Shows one chat entry whose subject (a String, Contact or Account) and colours, borders and time
 * stamp depend on a numeric display mode. setMode picks the colours, borders, text and subtext
 * from data, builds the parsed time text and calls refreshLayout, which fills compactRows and
 * fullRows. setWidth then places the time at the right edge of the text area, and paint draws the
 * mode background, the borders, the inherited text and, only while selected, the time. Key presses
 * scroll the parent in 16.16 fixed point when the item is taller than the parent's view.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Account;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.StringParser;
import com.ralnerex.messenger.UiLayoutManager;

public class ChatMessageItem extends TextItem {

    /**
     * Both borders are cleared by setMode and set again only in modes 2, 6 and 7.
     */
    private boolean topBorder = false;
	private boolean bottomBorder = false;
    /**
     * Set true by buildTimeText and by modes 1 and 2; setMode never clears it, so it stays true
     * after a switch to mode 6 or 7.
     */
    private boolean timeShown = false;

    /**
     * Produced by StringParser.parseAll(false); its total width is reserved on the subtext row and
     * sets timeX.
     */
    private Object[] timeChars; // parsed chars of time
    private int timeX; // X where time should be drawn
    private int timeY;

    /**
     * Starts at 0, so the first nonzero width always triggers a layout; paint also uses it as the
     * fill width for backgrounds and borders.
     */
    private int lastWidth = 0; //< last width that we were layouted for

    /**
     * setMode reads it as a String or a Contact in modes 0, 1, 2 and 5, and casts it to Account in
     * modes 3 and 4.
     */
    private Object data; // our chat subject, either String, Contact or Account

    protected UiLayoutManager resources;

    /** Display mode, see {@link #setMode(int)} */
    private int mode = 0;

    /** Time in ms when the message was created.
     *  If -1 is set, default system ms-time is assumed */
    private long timestamp = -1L;

    /**
     * Shared by every instance and loaded at most once with a non-empty value; while it is still
     * null, each new item retries the lookup.
     */
    private static String defaultLabel = null; // label shown in modes 3 and 4

    /**
     * Both are filled only by setMode from data, and both stay null for a String subject in modes
     * 6 and 7.
     */
    protected String text;
    protected String subtext;

    /**
     * Creates new ChatMessageItem
     *
     * @param   name        text of the item
     * @param   handler     event handler
     * @param   style       styles of this item
     * @param   mode        display mode, 0 to 7
     * @param   data        String, Contact or Account, depending on the mode
     * @param   timestamp   time in ms when this item was created
     *                      if -1 then System-ms time is taken
     */
    public ChatMessageItem(String name, ActionHandler handler, Network style, int mode, Object data, long timestamp) {
        super("", name, handler, style);

        this.data = data;
        this.timestamp = timestamp;
        setDisplayFlags(8);
        resources = UiLayoutManager.getInstance();
        setFocusable(true);

        // A value of -1 is replaced by the current time in milliseconds before setMode formats it.
        if (timestamp == -1L) {
            this.timestamp = Calendar.getInstance().getTime().getTime();
        }
        if (defaultLabel == null) {
            String label = resources.getString("", (String) null);
            if (label != null && !"".equals(label)) {
                defaultLabel = label;
            }
        }
        // Called last, because it reads data and timestamp and uses resources to lay out.
        setMode(mode);
    }

    public final void setData(Object chatSubject) {
        data = chatSubject;
    }

    public final Object getData() {
        return data;
    }

    /** If our width has changed, then re-layout all data */
    protected final void updateIfChanged() {
        // Avoids relayout on repeated setWidth calls with the same width.
        if (width != lastWidth) {
            lastWidth = width;
            refreshLayout();
        }
    }

    /** After width / contents changed, re-map data */
    protected void refreshLayout() {
        // Hidden items keep their previous rows until they are laid out again while visible.
        if (! isVisible()) {
            return;
        }
        
        Object[] secondRow = null;
        int secondRowWidth = 0;
        Object[] subrow = new Object[0];
        String mainPart = " " + getText();

        if (text != null && !text.equals("")) {
            // In modes 1, 2, 4 and 5 the subject text becomes a prefix capped at a quarter of the
            // text width. For example, a textWidth of 200 allows 50 pixels. The main part then
            // gets a colour tag built from the text colour in hex: 0x666666 gives "`c666666`".
            if (mode == 5
                    || mode == 4
                    || mode == 1
                    || mode == 2) {
                int rowW = textWidth / 4;

                secondRow = StringParser.layoutText(fontType, resources,
                        rowW, text + "", this.network);

                // calc full width of row2
                secondRowWidth = resources.measureTotalWidth(secondRow, fontType);

                mainPart = "`c" + Integer.toHexString(getTextColor()) + "`" + mainPart;
            }
            // parse in row 2
            // also consider subtext in row2
            String row2Text = text + "";
            // The subtext is appended only when it differs from the text, so a Contact whose name
            // equals its user is not shown twice.
            if (subtext != null && !text.equals(subtext)) {
                row2Text += "" + subtext;
            }
            // The subrow width leaves room for the time text plus 2 pixels, so both fit on one
            // line.
            subrow = StringParser.layoutText(fontType, resources,
                      // reserve space for the time text
                      textWidth - 2 - resources.measureTotalWidth(timeChars, 0),
                      row2Text, this.network);
        }

        // The main part is narrowed by the prefix width so that the prefix and the main part share
        // a single compact row.
        Object[] mainPartRow = StringParser.layoutText(fontType, resources,
        // leave room for the second row part
        textWidth - leftInset
        - secondRowWidth, mainPart, this.network);
        compactRows = new Object[1][];
        if (secondRow != null) {
            // The prefix tokens are copied first, so they render to the left of the message text.
            compactRows[0] = new Object[mainPartRow.length + (secondRow != null ? secondRow.length : 0)];
            System.arraycopy(secondRow, 0, compactRows[0], 0,  secondRow.length);
            System.arraycopy(mainPartRow, 0, compactRows[0], secondRow.length, mainPartRow.length);
        } else {
            compactRows[0] = mainPartRow;
        }
        compactRowsSize = resources.measureMaxHeight(compactRows[0], fontType);

        // With a time, the first full row is the subject row, and its height is the larger of that
        // row and the time. Each wrapped body line follows with a leading space, and its height is
        // measured with font 0.
        if (timeShown) {
            String[] myRows = resources.wrapText(
                    "`c" + Integer.toHexString(getTextColor()) + "`"
                    + "" + getText(),
                    // width without the styled prefix
                    textWidth - resources.measureText(
                    "", Network.DEFAULT, fontType),
                    network, 0);
            fullRows = new Object[myRows.length+1][];
            fullRows[0] = subrow;
        	fullRowsSize = Math.max(resources.measureMaxHeight(subrow, fontType), resources.measureMaxHeight(timeChars, fontType));
            for (int i = 0; i < myRows.length; i++) {
                //parse in line
                fullRows[i+1] = new StringParser(
                        " " + myRows[i], network).parseAll(true);
                fullRowsSize += resources.measureMaxHeight(fullRows[i+1], 0);
            }
        } else {
            String[] myRows = resources.wrapText(getText(),
            textWidth - leftInset, network, fontType);
            fullRows = new Object[myRows.length][];
            fullRowsSize = 0;
            for (int i = 0; i < myRows.length; i++) {
                //parse in line
                fullRows[i] = new StringParser(myRows[i], network).parseAll(true);
                fullRowsSize += resources.measureMaxHeight(fullRows[i], fontType);
            }
        }
        // Modes 6 and 7 show the complete wrapped text even when collapsed.
        if (mode == 7
                || mode == 6) {
            compactRows = fullRows;
            compactRowsSize = fullRowsSize;
        }
    }

    private void buildTimeText() {
        Calendar cal = Calendar.getInstance();
        // The timestamp is formatted as a zero-padded 24-hour "HH:MM", so 9 hours 5 minutes gives
        // "09:05".
        cal.setTime(new Date(ChatMessageItem.this.timestamp));
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        String t = (hours < 10 ? "0" + hours : "" + hours);
        int minutes = cal.get(Calendar.MINUTE);
        t += ":"
                + (minutes < 10 ? "0" + minutes : "" + minutes);
        t += "";
        // parse the schedule-String
        timeChars = new StringParser(t, network).parseAll(false);
        timeShown = true;
        refreshLayout();
    }

    public final void setWidth(int width) {
        // Only the selected item is expanded, and every other item is collapsed before the width
        // is applied.
        setCollapsed(!isSelected());
        int timeShownWidth = 0;
        if (timeShown) {
            timeShownWidth = resources.measureTotalWidth(
                    timeChars, 0);
        }
        super.setWidth(width);

        posX = 0;
        if (timeShown) {
            // The time is right-aligned inside the text area. With an insetX of 8, a textWidth of
            // 200 and a time 30 pixels wide, timeX is 8 + 200 - 30 - 2 = 176.
            timeX = posX + insetX
                    + textWidth - timeShownWidth - 2;
            timeY = posY + insetY;
            posX = 0;
        }
    }

    public final void setHeight(int height) {
        // The extra 2 pixels match the 2 added to contentHeight in adjustSize.
        super.setHeight(height + 2);
    }

    public final void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        // Focusable items get an 8-pixel horizontal inset, and others get 3 pixels.
        insetX = isFocusable() ? 8 : 3;

    }

    public final void onFocusChanged() {
        // Collapse state follows selection, so the parent must lay out again. Inside a TabPage,
        // the newly selected item is also scrolled into view.
        if (getParent() != null) {
            getParent().relayout();

            if (getParent() instanceof TabPage) {
                if (isSelected()) {
                    ((TabPage)getParent()).scrollToItem(ChatMessageItem.this);
                }
            }
        }
        super.onFocusChanged();
    }

    // pointer event handler
    public final void onPointerDrag(int x, int y, int type) {
        // Type 3 fires the item if it is already selected. Otherwise it dispatches command 11 with
        // this item as the source.
        if (type == 3) {
            if (isSelected()) {
                // act like the fire key
                keyPressed(-1, Canvas.FIRE);
            } else {
                handler.dispatch(new CommandEvent(
                        ChatMessageItem.this,
                        11, null));
            }
        }
    }

    protected final void adjustSize() {
        super.adjustSize();
        contentHeight += 2;
    }

    // key handler, scrolls through items taller than the parent's view
    public final boolean keyPressed(int keyCode, int action) {
        // Only items taller than the parent's view intercept UP and DOWN. Returning true leaves
        // the key unconsumed, and returning false means the scroll step consumed it.
        if (height > getParent().viewHeight) {
            if (action == Canvas.UP) {
                int maxY = (posY << 16);
                if (getParent().scrollOffsetFixed < maxY) {
                    return true;
                } else {
                    // Each step moves by one line height. If a step would pass the item's top, the
                    // offset is clamped to 5 pixels (327680 = 5 << 16) above it. For example, with
                    // posY 100, line height 12 and offset 105, 105 - 12 = 93 is below 100, so the
                    // offset becomes 95.
                    if (getParent().scrollOffsetFixed - (resources.getLineHeight(0) << 16) < maxY) {
                        getParent().scrollOffsetFixed = maxY - 327680;
                    } else {
                        getParent().scrollOffsetFixed -= resources.getLineHeight(0) << 16;
                    }
                    // The integer offset is kept in step with the fixed-point value by dropping
                    // its 16 fraction bits.
                    getParent().scrollOffset = (getParent().scrollOffsetFixed >> 16);
                    return false;
                }
            } else
            if (action == Canvas.DOWN) {
                // This is the lowest offset that still shows the item's bottom edge, and the step
                // and clamp mirror the UP case.
                int  minY = (posY + height - getParent().viewHeight) << 16;
                if (getParent().scrollOffsetFixed > minY) {
                    return true;
                } else {
                    if (getParent().scrollOffsetFixed + (resources.getLineHeight(0) << 16) > minY) {
                        getParent().scrollOffsetFixed = minY + 327680;
                    } else {
                        getParent().scrollOffsetFixed += resources.getLineHeight(0) << 16;
                    }
                    getParent().scrollOffset = (getParent().scrollOffsetFixed >> 16);
                    return false;
                }
            }
        }
        return super.keyPressed(keyCode, action);
    }

    // draw ourselves
    public void paint(Graphics g) {
        // Mode 6 gets a pale yellow background and modes 1, 2 and 7 get light grey; the other
        // modes keep whatever lies behind the item.
        if (mode == 6) {
            g.setColor(0xfffac2);
            g.fillRect(posX, posY, lastWidth, height);
        } else
        if (mode == 1
                || mode == 2
                || mode == 7
              ) {
            g.setColor(0xf0f0f0);
            g.fillRect(posX, posY, lastWidth, height);
        }
        if (topBorder) {
            g.setColor(0x999999);
            g.drawLine(posX, posY,
                posX + lastWidth - 1, posY);
        }
        if (bottomBorder) {
            g.setColor(0x999999);
            g.drawLine(posX, posY + height - 1,
                    posX + lastWidth - 1, posY + height - 1);
        }
        super.paint(g);
        // The time is drawn after super.paint so it lies on top of the text, and only on the
        // selected item.
        if (timeShown && isSelected()) {
            resources.setTextColor(0x666666);
            resources.drawRow(g, timeChars,
                timeX,
                timeY,
                false, false, 0);
        }
    }

    private void setColors(int color) {
        setTextColor(color);
        setFocusedColor(color);
    }

    /**
     * Change type of mode of this item
     * @param   newMode     display mode, 0 to 7
     */
    public final void setMode(int newMode) {
        mode = newMode;
        // The borders are reset here so that each case only has to turn on the ones it needs.
        topBorder = false;
        bottomBorder = false;
        switch (newMode) {
            case 0:
            case 5: {
                setColors(0x8090);
                if (data instanceof String) {
                    text = (String)data;
                } else if (data instanceof Contact) {
                    Contact c = (Contact)data;
                    text = c.getName();
                    subtext = c.getUser();
                }
                buildTimeText();
                break;
            }
            case 2 : {
                // There is no break here, so mode 2 continues into mode 1 and adds only the bottom
                // border.
                bottomBorder= true;
            }
            case 1: {
                setColors(0x666666);
                if (data instanceof String) {
                    text = (String)data;
                } else if (data instanceof Contact) {
                    Contact c = (Contact)data;
                    text = c.getName();
                    subtext = c.getUser();
                }
                // add date
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(timestamp));
                String t = "";
                t += cal.get(Calendar.DAY_OF_MONTH);
                t += "";
                // Calendar months are zero-based, hence the + 1; the date fields are joined by
                // empty strings and followed by the zero-padded "HH:MM".
                t += cal.get(Calendar.MONTH) + 1;
                t += "";
                t += cal.get(Calendar.YEAR);
                int hours = cal.get(Calendar.HOUR_OF_DAY);
                t += " " + (hours < 10 ? "0" + hours : "" + hours);
                int minutes = cal.get(Calendar.MINUTE);
                t += ":"
                        + (minutes < 10 ? "0" + minutes : "" + minutes);
                t += "";
                // parse the schedule-String
                timeChars = new StringParser(t, network).parseAll(false);
                timeShown = true;
                refreshLayout();
                break;
            }
            case 3:
            case 4: {
                setColors(0xF06000);  // orange
                // data must be an Account here, or the cast throws ClassCastException. The text
                // becomes the shared label, which may still be null.
                Account account = (Account)data;
                text = defaultLabel;
                subtext = account.getDisplayName();
                buildTimeText();
                break;
            }
            case 6: {
                setColors(0x666666);
                // Mode 6 is not focusable and mode 7 is, which also changes insetX through
                // setFocusable.
                setFocusable(false);
                topBorder = true;
                bottomBorder = true;
                break;
            }
            case 7: {
                setColors(0x808080);
                setFocusable(true);
                topBorder = true;
                bottomBorder = true;
                break;
            }
            default: {
            }
        }
        // adjust parsed text
        refreshLayout();
    }

    public final int getMode() {
        return mode;
    }
    
}
