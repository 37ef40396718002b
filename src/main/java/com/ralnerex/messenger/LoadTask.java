package com.ralnerex.messenger;

import unnamed.ProgressPanel;
import unnamed.ScreenId;
import unnamed.TransferListener;

final class LoadTask extends Thread {
  private final LanguageLoader task;
  
  private final String name;
  
  private final UiEventHandler owner;
  
  LoadTask(UiEventHandler instance, LanguageLoader task, String name) {
    this.owner = instance;
    this.task = task;
    this.name = name;
  }
  
  public final void run() {
    TransferListener loadProgress = ((ProgressPanel)UiEventHandler.getScreens(this.owner).viewFor(ScreenId.LOADING).getRootItem())
      .getProgressBar();
    try {
      this.task.loadLanguage(this.owner, this.name, loadProgress);

    } catch (OutOfMemoryError e) {
      UiEventHandler.getClient(this.owner).getCanvas().showOutOfMemory();
      return;
    } 
    loadProgress.onProgress(100);
  }
}
