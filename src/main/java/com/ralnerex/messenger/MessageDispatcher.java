package com.ralnerex.messenger;

final class MessageDispatcher implements Runnable {
  private final UserProfile profile;
  
  private final UiEventHandler owner;
  
  MessageDispatcher(UiEventHandler instance, UserProfile profile) {
    this.owner = instance;
    this.profile = profile;
  }
  
  public final void run() {
    // In single-window mode the active chat is closed before the new one opens. The profile is
    // made active before its chat is opened and appended to the open chats.
    if (UiEventHandler.getClient(this.owner).getPreferences().isSingleWindow())
      UiEventHandler.getClient(this.owner).getChatManager().closeActive(); 
    UiEventHandler.getClient(this.owner).setActiveProfile((Profile)this.profile);
    UiEventHandler.getClient(this.owner).getOpenChats().addElement(UiEventHandler.getClient(this.owner).getChatManager().openChat(this.profile));
  }
}
