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
  
  ProviderListBuilder(UiEventHandler instance, ScreenState screenState, ButtonComponent list, boolean addNewVisible) {
    this.owner = instance;
    this.screen = screenState;
    this.list = list;
    this.setupVisible = addNewVisible;
  }
  
  public final void run() {
    Screen item;
    // The current selection is kept only if it is a provider item. Otherwise the default
    // provider's item is preselected.
    String activeItemId = ((item = this.screen.getCurrentItem()) != null && item.getData() instanceof Network) ? this.screen.getCurrentItem().getName() : ("provider_" + Network.DEFAULT.toString());
    String providerId = "provider_";
    String setupId = "setup_";
    String addnewId = "addnew_";
    Vector providers = new Vector();
    Enumeration i = this.list.getChildren().elements();
    // Setup and add-new items are shown exclusively of each other.
    while (i.hasMoreElements()) {
      Screen tf;
      if ((tf = (Screen)i.nextElement()).getName().startsWith(providerId)) {
        providers.addElement(tf);
      } else if (tf.getName().startsWith(setupId)) {
        tf.setVisible(this.setupVisible);
      } else if (tf.getName().startsWith(addnewId)) {
        tf.setVisible(!this.setupVisible);
      } 
    } 
    // Provider items are collected first and removed afterwards, so the list is not changed while
    // its items are being enumerated.
    for (int j = 0; j < providers.size(); j++) {
      Screen tf;
      this.list.removeItem(tf = (Screen)providers.elementAt(j));
    } 
    TextItem selected = null;
    i = Network.elements();
    while (i.hasMoreElements()) {
      Network next = (Network)i.nextElement();
      String itemId = providerId + next.toString();
      Screen tf;
      (tf = new TextItem(itemId, next.getDisplayName(), this.owner)).setFocusable(true);
      tf.setData(next);
      this.list.addItem(tf);
      // The first provider is selected unless a later one matches activeItemId, which then wins.
      if (selected != null && (activeItemId == null || !itemId.equals(activeItemId)))
        continue; 
      selected = (TextItem)tf;
    } 
    if (selected != null)
      this.screen.setCurrentItem(selected); 
    UiEventHandler.getScreens(this.owner).showScreen(ScreenId.PROVIDER_LIST, true);

  }
}
