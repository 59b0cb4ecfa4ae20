/*
 * Repaints the panel's table; posted to the event thread for each thread-info response.
 */
package com.zendeno.frontend.events;

class RepaintTask implements Runnable {
  final ThreadPanel view;

  RepaintTask(ThreadPanel view) {
    this.view = view;
  }

  @Override
  public void run() {
    view.getTable2().repaint();
  }
}
