/*
 * Registers the owner as a file-explorer listener before it asks for the current folder's children
 * to be loaded asynchronously.
 */
package com.ralnerex.messenger;

import unnamed.FileExplorer;
import unnamed.FileItem;

final class WorkerThread extends Thread {
  private final UiEventHandler owner;
  
  WorkerThread(UiEventHandler owner) {
    this.owner = owner;
  }
  
  public final void run() {
    FileExplorer.getInstance().addListener(this.owner);

    FileItem folder = FileExplorer.getInstance().getCurrent();
    FileExplorer.getInstance().loadChildrenAsync(folder);
  }
}
