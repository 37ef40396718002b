package com.ralnerex.messenger;

final class MessageDispatcher implements Runnable {
  private final UserProfile profile;
  
  private final UiEventHandler owner;
  
  MessageDispatcher(UiEventHandler owner, UserProfile profile) {
    this.owner = owner;
    this.profile = profile;
  }
  
  public final void run() {
    // In single-window mode the sign-in in progress is dropped before the new one starts. The
    // profile is made active, and its login is sent and kept with the pending requests.
    if (UiEventHandler.getClient(this.owner).getPreferences().isSingleWindow())
      UiEventHandler.getClient(this.owner).resetSignIn(); 
    UiEventHandler.getClient(this.owner).signIn(this.profile);

  }
}
