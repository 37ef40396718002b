package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiLayoutManager;

public final class DropDownItem extends TextInputItem {

    private final OptionList optionList;
    private final AnimatedImage dropdownIcon;
    private Image[] cornerImages;

    private int dropdownWidth;
    private boolean openedByTouch = false;

    public DropDownItem(String name,
                        String label,
                        String options[],
                        ActionHandler handler) {
        super(name,
                label,
                // our main item is TextInputItem which shows only selected option
                (options == null || options.length == 0 ? "" : options[0]),

                handler);

        // try to load corner images
        UiLayoutManager manager = UiLayoutManager.getInstance();

        cornerImages = new Image[4];
        cornerImages[0] = manager.getImage("");
        cornerImages[1] = manager.getImage("");
        cornerImages[2] = manager.getImage("dd-botr");
        cornerImages[3] = manager.getImage("dd-botl");

        dropdownIcon = new AnimatedImage("dropdown", 1, true);

        // create new option-list
        optionList = new OptionList("", options, null, handler, false, 1, null);
        optionList.setPopup(true);
        optionList.setOpen(false);
        // get icon dimensions of 'down' icon
        dropdownWidth = 10 + UiLayoutManager.getInstance().getImage("dropdown").getWidth();
        // try to display 3+  option list entries
        optionList.setMaxHeight(super.inputItem.height + 3*UiLayoutManager.getInstance().getLineHeight(0));

        addItem(optionList);
        super.inputItem.setDisplayFlags(12);
    }

     public final void setWidth(int newWidth) {
        // size the input and the option list to the new width
        super.inputItem.setWidth(newWidth);
        optionList.setWidth(super.inputItem.width);
        super.setWidth(newWidth);
        viewHeight = contentHeight;

        height = viewHeight + 4 + 3;
     }

     public final void selectIndex(int index) {
         optionList.setSelectedIndex(index);
         // set text string with currently selected value
         super.inputItem.setText(((TextItem)optionList.findChild("" + optionList.getSelectedIndex())).getText());
     }

     public final void selectByText(String text) {
        int i = 0;
        Enumeration enums = optionList.getChildren().elements();
        while (enums.hasMoreElements()) {
            TextItem elem = (TextItem)enums.nextElement();
            if (elem.getText().toLowerCase().equals(text.toLowerCase())) {
                selectIndex(i);
                return;
            }
            i++;
        }
     }

     public final boolean addOption(Object object) {
         boolean result = optionList.addOption(object);
         if (result) {
             super.inputItem.setText(((TextItem) optionList.findChild("" + optionList.getSelectedIndex())).getText());
         }
         return result;
     }

     protected final void onFocusChanged() {
         super.onFocusChanged();
         if (!isSelected()) {
             if (optionList.isOpen()) {
                 keyPressed(0, Canvas.FIRE);
             }
         }
         dropdownIcon.setFrameIndex((isSelected() && optionList.getChildren().size() > 0
                 ? 1 : 0));
     }

     public final void onPointerDrag(int x, int y, int type) {
         // indicates if the list was opened by touch
         if (type == 1) {
             openedByTouch = false;
         }
         if (!optionList.isOpen()) {
             if (type == 3) {
                 super.onPointerDrag(x, y, type);
             }
         } else {
             if (type == 1
                     || type == 2) {
                 if (type == 2) {
                     openedByTouch = true;
                 }
                 optionList.onPointerDrag(x, y, type);
             } else if (type == 3 && !openedByTouch) {
                 keyPressed(-1, Canvas.FIRE);
             }
         }
     }

     public final boolean keyPressed(int keyCode, int action) {
        // process (and occlude key-press event) only if we're editable
        if (isEditable()) {
             // the fire key opens or closes the option list
             if (action == Canvas.FIRE && optionList.getChildren().size() > 0) {
                 // should we open or close option list?
                 optionList.setOpen(!optionList.isOpen());

                 // option list closed , should put string of selected option
                 if (!optionList.isOpen()) {
                     setState(0);
                     // close option list, put selected value into input box
                     String caption = ((TextItem) optionList.findChild("" + optionList.getSelectedIndex())).getText();
                     inputItem.setText(caption);
                     notifyChange();
                 } else {
                     setState(1);
                     // compute our bounds
                     optionList.setX(super.inputItem.posX);
                     optionList.setY(super.inputItem.posY);
                     optionList.setWidth(super.inputItem.width);
                 }

                 // layout again option list
                 if (getParent() != null) {
                     getParent().relayout();
                     getParent().scrollTo(posY + (height >> 1));
                 }

                 return false;
             } else
             // events handler should be passed to the option list
             if (optionList.isOpen()) {
                 // pass key-press event to the option list
                 return optionList.keyPressed(keyCode, action);
             }
        }
        // on default let this item handle the call
        return true;
    }

    public final void notifyChange() {
        // notify owner that option list selected state changed
        if (handler != null) {
            String note = inputItem.getText();
            handler.dispatch(new CommandEvent(
                    this,
                    11,
                    note));
        }
    }

    public final void paint(Graphics g) {
        // draw text input
        super.paint(g);
        // while the option list is closed, draw the down-arrow icon here
        if (!optionList.isOpen()) {
            int x = posX + insetX + super.inputItem.posX +
                    super.inputItem.width - dropdownWidth - 5;
            int y = posY + insetY + super.inputItem.posY + 3;
            int iconH = super.inputItem.height - 6;

            UiLayoutManager.drawGradient(g,
                    x,
                    y + 1,
                    dropdownWidth - 1,
                    iconH - 1,
                    0xfefefe,
                    0xcdcdcd);

            // draw dropdown-button border
            g.setColor(0x666666);
            g.drawLine(x, y, x, y + iconH);
            // draw an down-arrow icon for option list
            dropdownIcon.paintFrame(g, x + (dropdownWidth >> 1) -(dropdownIcon.getFrameWidth() >> 1),
                    y + ((iconH >> 1) - (dropdownIcon.getFrameHeight() >> 1)),
                    Graphics.TOP | Graphics.LEFT);

            // draw the corner images around the input box
            x = posX + insetX + super.inputItem.posX + 4;
            // top-left
            g.drawImage(cornerImages[1], x, y - 1, Graphics.TOP | Graphics.LEFT);
            // bottom-left
            g.drawImage(cornerImages[3], x, y + super.inputItem.height - 5 - cornerImages[3].getHeight(), Graphics.TOP | Graphics.LEFT);
            // top-right
            g.drawImage(cornerImages[0], x + super.inputItem.width - cornerImages[0].getWidth() - 8, y - 1, Graphics.TOP | Graphics.LEFT);
            // bottom-right
            g.drawImage(cornerImages[2], x + super.inputItem.width - cornerImages[2].getWidth() - 8, y + super.inputItem.height - 5 - cornerImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final OptionList getOptionList() {
        return optionList;
    }

    public final boolean isEmpty() {
        return optionList.isEmpty();
    }
    
}
