package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * Base widget and container of the canvas toolkit: a node of the widget tree with a position
 * relative to its parent's top-left corner, insets, a stacked vertical layout of its children,
 * focus, key and pointer dispatch, scrolling and painting.
 */
public class Screen {

    /** Widget name, used to find it in the tree. */
    protected String name;
    /** Receiver of the widget's command events. */
    protected ActionHandler handler;
    /** Theme: fonts, colours, images and texts. */
    protected UiLayoutManager layout;

    /** Position relative to the parent's top-left corner, and outer size. */
    public int posX;
    public int posY;
    public int width;
    public int height;
    /** Left and top inset of the content area. */
    public int insetX;
    public int insetY;
    /** Size of the visible content area. */
    public int viewWidth;
    public int viewHeight;
    /** Height of the stacked content (the scroll extent). */
    public int contentHeight;
    /** Scroll position in pixels, and the same position in 16.16 fixed point. */
    public int scrollOffset;
    public int scrollOffsetFixed;
    /** Whether overflowing content of this container can be scrolled. */
    protected boolean scrollable = true;
    /** Whether a focus frame is drawn around the item while it is selected. */
    protected boolean drawFocusFrame = true;
    /** Child layout: 0 stacked, 1 keep own size, 2 stacked and centred. */
    protected int layoutMode;

    /** Set once an owner gives the widget its height; it then keeps it when laid out. */
    private boolean heightFixed;
    private Screen parent;
    private final Vector children = new Vector();
    private boolean visible = true;
    private boolean focusable = true;
    private boolean selected;
    private boolean enabled = true;
    private Object data;
    private Hashtable properties;

    public Screen(String name) {
        this(name, null);
    }

    public Screen(String name, ActionHandler handler) {
        this.name = name;
        this.handler = handler;
        this.layout = UiLayoutManager.getInstance();
    }

    // ---------------------------------------------------------------- identity and data

    public final String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public final void setProperty(String key, Object value) {
        if (properties == null) {
            properties = new Hashtable();
        }
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public final Object getProperty(String key) {
        return properties == null ? null : properties.get(key);
    }

    // ---------------------------------------------------------------- tree

    public final Screen getParent() {
        return parent;
    }

    public final void setParent(Screen parent) {
        this.parent = parent;
    }

    public final Vector getChildren() {
        return children;
    }

    public void addItem(Screen item) {
        insertItem(item, children.size());
    }

    public final void insertItem(Screen item, int index) {
        if (index < 0 || index > children.size()) {
            index = children.size();
        }
        children.insertElementAt(item, index);
        item.parent = this;
    }

    public void removeItem(Screen item) {
        if (children.removeElement(item) && item.parent == this) {
            item.parent = null;
        }
    }

    public void clear() {
        for (int i = 0; i < children.size(); i++) {
            Screen item = (Screen) children.elementAt(i);
            if (item.parent == this) {
                item.parent = null;
            }
        }
        children.removeAllElements();
        contentHeight = 0;
        scrollTo(0);
    }

    /** Finds a descendant (or this widget) by name, depth first. */
    public final Screen findChild(String key) {
        if (key == null) {
            return null;
        }
        if (key.equals(name)) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            Screen found = ((Screen) children.elementAt(i)).findChild(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** True if the item is this widget or one of its descendants. */
    public final boolean contains(Screen item) {
        for (Screen s = item; s != null; s = s.parent) {
            if (s == this) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- state flags

    public final boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean isSelected() {
        return selected;
    }

    /** Gives or takes the focus; the focus hook runs on every change. */
    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            onFocusChanged();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isDisabled() {
        return !enabled;
    }

    /** True while the item scrolls its own overflowing content, so drags belong to it. */
    public boolean isLocked() {
        return scrollable && contentHeight > viewHeight && viewHeight > 0;
    }

    /** Called when the focus flag changes: a focused item is scrolled into view. */
    protected void onFocusChanged() {
        if (selected) {
            scrollIntoView();
        }
    }

    /** Scrolls the scrolling ancestors so that this item is inside their visible area. */
    public final void scrollIntoView() {
        int top = posY;
        for (Screen p = parent; p != null; p = p.parent) {
            if (p.scrollable && p.contentHeight > p.viewHeight && p.viewHeight > 0) {
                int viewTop = p.scrollOffset + p.insetY;
                int bottom = top + height;
                if (top < viewTop) {
                    p.scrollTo(top - p.insetY);
                } else if (bottom > viewTop + p.viewHeight) {
                    p.scrollTo(Math.min(top - p.insetY, bottom - p.insetY - p.viewHeight));
                }
            }
            top = p.posY + top - p.scrollOffset;
        }
    }

    // ---------------------------------------------------------------- geometry

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public void setX(int x) {
        posX = x;
    }

    public void setY(int y) {
        posY = y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        onSizeChanged(width);
    }

    public void setHeight(int height) {
        heightFixed = true;
        onHeightChanged(height);
    }

    /** Width hook: stores the width and lays out the children for it. */
    public void onSizeChanged(int width) {
        this.width = width;
        updateLayout();
        if (!children.isEmpty()) {
            relayout();
        }
    }

    /** Height hook: stores the height and the view height derived from it. */
    public void onHeightChanged(int height) {
        this.height = height;
        updateLayout();
    }

    /** Derives the view size from the outer size and the insets. */
    protected void updateLayout() {
        viewWidth = width - 2 * insetX;
        viewHeight = height - 2 * insetY;
    }

    public final void setLayout(int mode) {
        layoutMode = mode;
    }

    /**
     * Lays the visible children out one below the other inside the insets, each as wide as the
     * view (centred in layout mode 2). A widget whose height no owner has set then takes the
     * height of its content plus its insets.
     */
    public void relayout() {
        int y = 0;
        for (int i = 0; i < children.size(); i++) {
            Screen item = (Screen) children.elementAt(i);
            if (!item.visible) {
                continue;
            }
            item.setWidth(viewWidth);
            if (layoutMode == 2) {
                item.setX(insetX + (viewWidth - item.width) / 2);
            } else {
                item.setX(insetX);
            }
            item.setY(insetY + y);
            y += item.height;
        }
        contentHeight = y;
        if (!heightFixed && layoutMode != 1) {
            // the overhead of the style (insets, frame) is the difference to the view height
            height = contentHeight;
            updateLayout();
            height = 2 * contentHeight - viewHeight;
            updateLayout();
        }
        scrollTo(scrollOffset);
    }

    /** Re-lays out and repaints the widget. */
    public void refresh() {
        relayout();
        repaint();
    }

    /** Scrolls the content to y, kept within 0 and the scroll extent. */
    public final void scrollTo(int y) {
        int max = contentHeight - viewHeight;
        if (y > max) {
            y = max;
        }
        if (y < 0) {
            y = 0;
        }
        scrollOffset = y;
        scrollOffsetFixed = y << 16;
    }

    public final void repaint() {
        Displayable current = Display.getDisplay(AppMIDlet.getInstance()).getCurrent();
        if (current instanceof Canvas) {
            ((Canvas) current).repaint();
        }
    }

    // ---------------------------------------------------------------- focus traversal

    /** The next widget in tree order; at the end the root if wrap is set, else this widget. */
    public final Screen nextFocusable(boolean wrap) {
        if (visible && !children.isEmpty()) {
            return (Screen) children.firstElement();
        }
        Screen node = this;
        while (node.parent != null) {
            Vector siblings = node.parent.children;
            int index = siblings.indexOf(node);
            if (index >= 0 && index + 1 < siblings.size()) {
                return (Screen) siblings.elementAt(index + 1);
            }
            node = node.parent;
        }
        return wrap ? node : this;
    }

    /** The previous widget in tree order; at the start the last one if wrap is set. */
    public final Screen previousFocusable(boolean wrap) {
        if (parent == null) {
            return wrap ? lastDescendant() : this;
        }
        Vector siblings = parent.children;
        int index = siblings.indexOf(this);
        if (index > 0) {
            return ((Screen) siblings.elementAt(index - 1)).lastDescendant();
        }
        return parent;
    }

    private Screen lastDescendant() {
        Screen node = this;
        while (node.visible && !node.children.isEmpty()) {
            node = (Screen) node.children.lastElement();
        }
        return node;
    }

    // ---------------------------------------------------------------- input

    /**
     * Handles a key (code and game action, 8 = fire) sent to the focused widget.
     *
     * @return true if the key was not consumed
     */
    public boolean keyPressed(int keyCode, int action) {
        return true;
    }

    /**
     * Handles a pointer event (type 1 press, 2 drag, 3 release) at x, y relative to this widget's
     * top-left corner by passing it to the child under the pointer.
     */
    public void onPointerDrag(int x, int y, int type) {
        int contentY = y + scrollOffset;
        for (int i = children.size() - 1; i >= 0; i--) {
            Screen item = (Screen) children.elementAt(i);
            if (item.visible && x >= item.posX && x < item.posX + item.width
                    && contentY >= item.posY && contentY < item.posY + item.height) {
                item.onPointerDrag(x - item.posX, contentY - item.posY, type);
                return;
            }
        }
    }

    /** Called when the screen is hidden; passed on to the children. */
    protected void onHide() {
        for (int i = 0; i < children.size(); i++) {
            ((Screen) children.elementAt(i)).onHide();
        }
    }

    /** Called when the screen is shown again; passed on to the children. */
    protected void onShow() {
        for (int i = 0; i < children.size(); i++) {
            ((Screen) children.elementAt(i)).onShow();
        }
    }

    // ---------------------------------------------------------------- painting

    /** True for the button styles that paint their own selected look. */
    private boolean drawsOwnFocus() {
        if (this instanceof ButtonComponent) {
            int style = ((ButtonComponent) this).getState();
            return style != 0 && style != 1 && style != 8 && style != 9 && style != 11;
        }
        return false;
    }

    /** Paints the widget in its parent's coordinates. */
    public void paint(Graphics g) {
        paintButton(g);
    }

    /**
     * Paints the focus frame and the visible children, translated to this widget's corner and
     * scroll position and clipped to its bounds.
     */
    public void paintButton(Graphics g) {
        if (drawFocusFrame && selected && focusable && !drawsOwnFocus()) {
            g.setColor(ColorUtil.pickColor(UiLayoutManager.paletteOcean));
            g.drawRect(posX, posY, width - 1, height - 1);
        }
        if (children.isEmpty()) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(posX, posY, width, height);
        int dy = posY - scrollOffset;
        g.translate(posX, dy);
        for (int i = 0; i < children.size(); i++) {
            Screen item = (Screen) children.elementAt(i);
            if (item.visible && item.posY + item.height > scrollOffset && item.posY < scrollOffset + height) {
                item.paint(g);
            }
        }
        g.translate(-posX, -dy);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
