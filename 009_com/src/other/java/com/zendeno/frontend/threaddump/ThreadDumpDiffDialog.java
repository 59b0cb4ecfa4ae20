/*
 * Dialog that shows two thread dumps side by side in a read-only ThreadDumpDiffPane. showDiff
 * loads both texts, computes the differences, moves to the first change and only then displays the
 * window.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.ui.stacktrace.ContentDialog;

import javax.swing.JComponent;

public class ThreadDumpDiffDialog extends ContentDialog {
  private ThreadDumpDiffPane diffPane;

  public ThreadDumpDiffDialog(MainFrame owner) {
    super(owner);
    initDialog();
    getBottomBar().setVisible(false);
  }

  public void showDiff(String title1, String text1, String title2, String text2) {
    ContentDialog.DialogWindow dialog = getDialog();
    // addNotify makes the window displayable before the pane is filled and diffed.
    if (!dialog.isDisplayable())
      dialog.addNotify();
    this.diffPane.setFromTitle(title1);
    this.diffPane.setFromText(text1);
    this.diffPane.setToTitle(title2);
    this.diffPane.setToText(text2);
    // diff must follow all four setters so it compares the new texts, and firstChange depends on
    // its result.
    this.diffPane.diff();
    this.diffPane.firstChange();
    showDialog(true);
  }

  @Override
  protected int getDefaultWidth() {
    return 1000;
  }

  @Override
  protected int getDefaultHeight() {
    return 800;
  }

  @Override
  protected String getDialogKey() {
    return "diff";
  }

  @Override
  protected JComponent createContent() {
    // diffPane is assigned only here, so showDiff depends on createContent having run.
    this.diffPane = new ThreadDumpDiffPane();
    this.diffPane.setReadOnly(true);
    return this.diffPane;
  }

  @Override
  protected String getTitle() {
    return ThreadDumpMessages.getString("view.differences.title");
  }
}
