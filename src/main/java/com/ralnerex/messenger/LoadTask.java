/*
 * Runs a language load on its own thread, reporting progress to the progress bar of the loading
 * screen's root panel. Running out of memory shows the canvas's out-of-memory screen and skips the
 * final step; otherwise the bar is set to 100 once loading returns.
 */
package com.ralnerex.messenger;

import unnamed.ProgressPanel;
import unnamed.ScreenId;
import unnamed.TransferListener;

final class LoadTask extends Thread {
  private final LanguageLoader loader;
  
  private final String name;
  
  private final UiEventHandler owner;
  
  LoadTask(UiEventHandler owner, LanguageLoader loader, String name) {
    this.owner = owner;
    this.loader = loader;
    this.name = name;
  }
  
  public final void run() {
    TransferListener loadProgress = ((ProgressPanel)UiEventHandler.getScreens(this.owner).viewFor(ScreenId.LOADING).getRootItem())
      .getProgressBar();
    try {
      this.loader.loadLanguage(this.owner, this.name, loadProgress);

    } catch (OutOfMemoryError e) {
      UiEventHandler.getClient(this.owner).getCanvas().showOutOfMemory();
      return;
    } 
    loadProgress.onProgress(100);
  }
}
