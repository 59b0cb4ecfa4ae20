/*
 * Runnable that DetailPanel.showDetails queues on the event thread; it replaces the dialog's text
 * and scrolls it to the top.
 */
package com.zendeno.frontend.export;

class SetTextTask implements Runnable {
  
  final String text;
  final DetailPanel dialog;

  SetTextTask(DetailPanel dialog, String text) {
    this.dialog = dialog;
    this.text = text;
  }

  public void run() {
    dialog.textArea.setText(text);
    dialog.scrollToTop();
  }
}
