/*
 * Scrolls the dialog's text area to its top-left corner by asking it to show a small rectangle at
 * the origin.
 */
package com.zendeno.frontend.controlobjects;

import java.awt.Rectangle;

class ScrollToTopTask
  implements Runnable
{
  final DetailDialog dialog;

  ScrollToTopTask(DetailDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void run() {
    this.dialog.detailText.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
  }
}
