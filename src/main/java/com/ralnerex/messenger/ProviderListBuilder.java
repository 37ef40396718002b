/*
 * Rebuilds the provider list inside a button component, then shows the provider-list screen.
 * Existing provider entries are removed, and one focusable text item is added for each network,
 * carrying that network as its data. Setup entries are shown and add-new entries hidden when
 * setupVisible is true, and the reverse when it is false.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.ButtonComponent;
import unnamed.Screen;
import unnamed.ScreenId;
import unnamed.ScreenState;
import unnamed.TextItem;

final class ProviderListBuilder implements Runnable {
  private final ScreenState screen;
  
  private final ButtonComponent list;
  
  private final boolean setupVisible;
  
  private final UiEventHandler owner;
  
  ProviderListBuilder(UiEventHandler owner, ScreenState screenState, ButtonComponent list, boolean setupVisible) {
    this.owner = owner;
    this.screen = screenState;
    this.list = list;
    this.setupVisible = setupVisible;
  }
  
  public final void run() {
    Screen item;
    // The focused item's name is kept only when its data is a network; otherwise the default
    // network's entry name becomes the target.
    String activeItemId = ((item = this.screen.getCurrentItem()) != null && item.getData() instanceof Network) ? this.screen.getCurrentItem().getName() : ("provider_" + Network.DEFAULT.toString());
    String providerPrefix = "provider_";
    String setupPrefix = "setup_";
    String addnewPrefix = "addnew_";
    Vector providers = new Vector();
    Enumeration i = this.list.getChildren().elements();
    while (i.hasMoreElements()) {
      Screen child;
      if ((child = (Screen)i.nextElement()).getName().startsWith(providerPrefix)) {
        providers.addElement(child);
      } else if (child.getName().startsWith(setupPrefix)) {
        child.setVisible(this.setupVisible);
      } else if (child.getName().startsWith(addnewPrefix)) {
        child.setVisible(!this.setupVisible);
      } 
    } 
    // Providers are collected during the walk and removed only after the enumeration has finished.
    for (int j = 0; j < providers.size(); j++) {
      this.list.removeItem((Screen)providers.elementAt(j));
    } 
    TextItem selected = null;
    i = Network.elements();
    while (i.hasMoreElements()) {
      Network next = (Network)i.nextElement();
      String itemId = providerPrefix + next.toString();
      Screen providerItem;
      (providerItem = new TextItem(itemId, next.getDisplayName(), this.owner)).setFocusable(true);
      providerItem.setData(next);
      this.list.addItem(providerItem);
      // The first item added is kept as a fallback, and a later item whose name equals the active
      // id replaces it; e.g. with the active id naming the third network, the third item ends up
      // selected.
      if (selected != null && (activeItemId == null || !itemId.equals(activeItemId)))
        continue; 
      selected = (TextItem)providerItem;
    } 
    if (selected != null)
      this.screen.setCurrentItem(selected); 
    UiEventHandler.getScreens(this.owner).showScreen(ScreenId.PROVIDER_LIST, true);

  }
}
