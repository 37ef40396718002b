/*
 * Keeps a list of tab pages but shows only the selected one, which selectIndex installs as the
 * sole child of this page and sizes to match it. A selectedIndex of -1 means nothing is shown, and
 * the first tab added is selected automatically. Tabs are found by name for replacement, selection
 * and lookup. Removing a tab keeps the selected index pointing at the same tab where it can.
 * refreshActive then picks the focus target from the shown tab and its direct children.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class TabContainer extends TabPage {

    /**
     * All tabs in order. Only the one at selectedIndex is also a child of this page.
     */
    private final Vector items;
    private int selectedIndex;
    private boolean flagged;

    public TabContainer(String key, String title, String shortTitle, ActionHandler handler) {
        super(key, title, shortTitle, handler);
        items = new Vector();
        selectedIndex = -1;
        scrollable = false;
        setState(11);
    }

    public final void addItem(Screen item) {
        item.setFocusable(false);
        if(item instanceof ButtonComponent)
            ((ButtonComponent)item).setState(11);
        items.addElement(item);
        if(items.size() == 1)
            selectIndex(0);
    }

    /**
     * Swaps item in for the first tab with the same name, keeping its position, and installs it
     * again when that tab is the one shown. Returns false when no name matches.
     */
    public final boolean replaceItem(Screen item) {
        for (int index = 0; index < items.size();) {
            Screen tab = (Screen)items.elementAt(index);
            if(item.getName().equals(tab.getName())) {
                items.removeElementAt(index);
                items.insertElementAt(item, index);
                if(selectedIndex == index)
                    selectIndex(index);
                return true;
            }

            index++;
        }

        return false;
    }

    /**
     * An index at or past the end is ignored. The tab is resized only when its size differs, but
     * it is always relaid out before refreshActive picks a focus target from its children.
     */
    private void selectIndex(int index) {
        if(items.size() > index) {
            super.clear();
            Screen item = (Screen)items.elementAt(index);
            super.addItem(item);
            // match this container's size
            if(item.getHeight() != height)
                item.setHeight(height);

            if(item.getWidth() != width)
                item.setWidth(width);


            item.relayout();
            selectedIndex = index;
            refreshActive();
            relayout();
        }
    }

    public final void selectByKey(String key) {
        for (int index = 0; index < items.size();) {
            Screen tab;
            if((tab = (Screen)items.elementAt(index)).getName().equals(key)) {
                selectIndex(index);
                return;
            }

            index++;
        }

    }

    public final ButtonComponent findTab(String key) {
        for (int i = 0; i < items.size(); i++) {
            ButtonComponent tab;
            if((tab = (ButtonComponent)items.elementAt(i)).getName().equals(key))
                return tab;
        }

        return null;
    }

    /**
     * With tabs A, B and C and C shown at index 2, removing A leaves C shown at index 1. Removing
     * the shown tab instead shows tab 0, or clears the page when no tabs remain.
     */
    public final void removeItem(Screen item) {
        Screen currentItem =  getActive();
        int index = items.indexOf(item);
        items.removeElement(item);
        // A tab removed before the selected one moves the selection down with it.
        if(index != -1 && index < selectedIndex)
            selectedIndex--;
        if(selectedIndex != -1 && currentItem == item)
            if(items.size() > 0)
                selectIndex(0);
            else {
                super.clear();
                selectedIndex = -1;
            }
    }

    public final void clear() {
        items.removeAllElements();
        super.clear();
        selectedIndex = -1;
    }

    /**
     * Searches only the direct children of each tab, in tab order, and returns the first name
     * match or null.
     */
    public final Screen findItemByKey(String key) {
        for (int i = 0; i < items.size(); i++) {
            Screen tab = (Screen)items.elementAt(i);
            Vector children = tab.getChildren();
            Enumeration enumeration = children.elements();
            while(enumeration.hasMoreElements()) {
                Screen child;
                if((child = (Screen)enumeration.nextElement()).getName().equals(key))
                    return child;
            }
        }

        return null;
    }

    /**
     * The shown tab is resized and relaid out before the container itself.
     */
    public final void setHeight(int height) {
        if(selectedIndex != -1) {
            getActive().setHeight(height);
            getActive().relayout();
        }
        super.setHeight(height);
    }

    public final void setWidth(int width) {
        if(selectedIndex != -1) {
            getActive().setWidth(width);
            getActive().relayout();
        }
        super.setWidth(width);
    }

    public final boolean isFirstSelected() {
        if(selectedIndex == 0)
            return true;
        return false;
    }

    /**
     * The shown tab becomes the candidate when it is focusable. If the tab has children and they
     * don't include the candidate, the first focusable child replaces it and every other child is
     * deselected. The tab is kept only when none of its children can take focus. With no tab
     * shown, active is returned unchanged.
     */
    public final Screen refreshActive() {
        if(selectedIndex >= 0 && selectedIndex < items.size()) {
            Vector children = getActive().getChildren();
            if(active != null)
                active.setSelected(false);
            active = null;
            if(getActive().isFocusable())
                active = getActive();
            if(!children.isEmpty() && !(children.contains(active))) {
                boolean found = false;
                for (int i = 0; i < children.size(); i++) {
                    Screen item = (Screen)children.elementAt(i);
                    if(!found && item.isFocusable()) {
                        found = true;
                        active = item;
                    } else {
                        item.setSelected(false);
                    }
                }

                getActive().refresh();
            }
            if(active != null)
                active.setSelected(true);
        }
        return active;
    }

    /**
     * Requires a valid selectedIndex, because Vector.elementAt throws for -1. getActiveKey checks
     * the range first for this reason.
     */
    public final Screen getActive() {
        return (Screen)items.elementAt(selectedIndex);
    }

    public final String getActiveKey() {
    	if (selectedIndex >= 0 && selectedIndex < items.size()) {
    		return getActive().getName();
    	} else {
    		return null;
    	}
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
