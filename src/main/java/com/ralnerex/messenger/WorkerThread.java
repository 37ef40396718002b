package com.ralnerex.messenger;

import unnamed.FileExplorer;
import unnamed.FileItem;

final class WorkerThread extends Thread {
  private final UiEventHandler owner;
  
  WorkerThread(UiEventHandler instance) {
    this.owner = instance;
  }
  
  public final void run() {
    // Registers the owner as handler before starting the child load of the current folder.
    FileExplorer.getInstance().addListener(this.owner);

    FileItem root = FileExplorer.getInstance().getCurrent();
    FileExplorer.getInstance().loadChildrenAsync(root);
  }
}
