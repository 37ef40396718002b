/*
 * Fires when sign-in takes too long. If a sign-in is still pending while the signing-in screen is
 * current, the owner's retry-login step runs and a timeout warning is shown. The sign-in timer is
 * cancelled in every case.
 */
package com.ralnerex.messenger;

import java.util.TimerTask;

import unnamed.Notification;
import unnamed.ScreenId;

final class SignInTimeoutTask extends TimerTask {
  private final UiEventHandler owner;
  
  SignInTimeoutTask(UiEventHandler owner) {
    this.owner = owner;
  }
  
  public final void run() {
    if (UiEventHandler.getClient(this.owner).getPendingSignIn() != null && UiEventHandler.getScreens(this.owner).getCurrentScreen() == ScreenId.SIGNING_IN) {
      UiEventHandler.retryLoginFromStatic(this.owner);
      UiEventHandler.getDialogs(this.owner).show(new Notification("sigin_timeout", UiEventHandler.getLocalizer(this.owner).getString("%TXT_TIMEOUT%"), 
            UiEventHandler.getLocalizer(this.owner).getString("%TXT_SIGNIN_TIMEOUT%")
, "warning", 0, this.owner, 
            null));
    } 
    UiEventHandler.getClient(this.owner).cancelSignInTimer();
  }
}
