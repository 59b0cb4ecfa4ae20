/*
 * Daemon worker that runs tree table searches off the event thread. requestSearch stores the mode
 * and wakes it, and run calls searchFromSelection and then stops the controller's blink with the
 * result. The owner's searching flag is cleared in finally.
 */
package com.welneria.framework.gui.quicksearch;

class QuickSearchThread extends Thread {
  private QuickSearchMode mode;
  private boolean ready = false;
  final QuickSearchTreeTable owner;

  public QuickSearchThread(QuickSearchTreeTable owner) {
    super();
    this.owner = owner;
    setDaemon(true);
    setName("Quicksearch daemon thread for tree table");
  }

  public synchronized void requestSearch(QuickSearchMode mode) {
    this.mode = mode;
    notify();
  }

  public synchronized void awaitReady() {
    if (!ready) {
      try {
        wait();
      } catch (InterruptedException e) {
        // no worries
      }
    }
  }

  @Override
  public void run() {
    while (true) {
      synchronized (this) {
        if (!ready) {
          // Set once, on the first pass, to release awaitReady so the first request's notify finds
          // the thread waiting.
          ready = true;
          notify();
        }
        try {
          wait();
        } catch (InterruptedException e) {
          break;
        }
      }
      owner.searching = true;
      try {
        boolean matched = owner.searchFromSelection(mode);
        owner.searchController.stopBlink(matched);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        owner.searching = false;
      }
    }
  }
}
