/*
 * Holds the state of one view, built from the theme node with its name: the root widget, the title
 * and its visibility, whether the view has chrome, and the current item. The current item starts
 * at the root's first focusable child. It also carries a key listener, a menu painter whose
 * refresh and centre command it forwards, a visited flag and a focus-wrap flag.
 */
package unnamed;

import java.util.Enumeration;

public final class ScreenState {
  private final boolean hasChrome;
  private Screen currentItem, rootItem;
  private String title;
  private boolean titleVisible = true;
  private MenuBuilder painter;
  private KeyListener listener;
  private final String viewName;
  private boolean visited;
  private boolean wrapFocus;
  
  public ScreenState(String viewName, ActionHandler actionHandler, CommandMap commandMap) {
      this.viewName = viewName;
      com.ralnerex.messenger.UiLayoutManager theme = com.ralnerex.messenger.UiLayoutManager.getInstance();
      XmlElement viewNode = theme.findById(viewName, null);
      if (viewNode != null) {
          rootItem = theme.createWidget(viewNode, actionHandler);
          title = theme.resolveText(viewNode, "title");
          // The title shows unless the titlevisible attribute reads false in any letter case.
          titleVisible = !"false".equals((viewNode.getAttribute("titlevisible")).toLowerCase());
          // The root stays current when none of its children is focusable.
          currentItem = rootItem;
          if (rootItem != null) {
              Enumeration items = rootItem.getChildren().elements();
              while (items.hasMoreElements()) {
                  Screen child;
                  if ((child = (Screen)items.nextElement()).isFocusable()) {
                      currentItem = child;
                      break;
                  }
              }
          }
          // Only a splash element goes without chrome; with no node found, the root, current item
          // and title stay null and chrome stays on.
          this.hasChrome = !"splash".equals(viewNode.getTagName().toLowerCase());
      } else {
          this.hasChrome = true;
      }
  }

  public final boolean hasChrome() {
    return this.hasChrome;
  }
  
  public final void setKeyListener(KeyListener listener) {
	  this.listener = listener;
  }
  
  public final Screen getCurrentItem() {
	  return currentItem;
  }
  
  public final void setCurrentItem(Screen item) {
	  currentItem = item;
  }
  
  public final Screen getRootItem() {
	  return rootItem;
  }
  
  public final boolean isTitleVisible() {
    return titleVisible;
  }
  
  public final String getTitle() {
	  return title;
  }
  
  /**
   * Only the key code reaches the listener; with no listener, true is returned.
   */
  public final boolean handleKey(int keyCode, int action) {
    if (listener != null)
      return listener.handleKey(keyCode);
    return true;
  }
  
  public final void updatePainter() {
    if (painter != null)
      painter.refresh(); 
  }

  final void setPainter(MenuBuilder painter) {
    this.painter = painter;
  }
  
  public final String toString() {
    return (new StringBuffer()).append("View: ").append(viewName).toString();
  }
  
  public final boolean isFlagged() {
    return visited;
  }
  
  public final void setFlagged(boolean visited) {
    this.visited = visited;
  }

  public final boolean isWrapFocus() {
    return wrapFocus;
  }

  public final void setWrapFocus(boolean wrap) {
    wrapFocus = wrap;
  }

  /** True when the view's menu puts a command on the centre soft key, which fire then triggers. */
  public final boolean hasDefaultAction() {
    return painter != null && painter.hasCenterCommand();
  }

}
