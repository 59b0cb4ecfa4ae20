/*
 * Embeds a ClassSelectPanel in a DialogPane rather than a window, and always allows arrays;
 * packages and recursion stay optional. Becoming visible reloads the panel's tree data first. The
 * pane passes its OK button and confirm action to the panel through ClassSelectHost.
 */
package com.zendeno.frontend.classselect;

import com.zendeno.core.source.classes.EntryResolver;
import com.zendeno.core.source.selection.ClassSpec;
import com.zendeno.frontend.ui.ProbeData;
import com.zendeno.frontend.ui.stacktrace.DialogPane;

import javax.swing.JButton;
import javax.swing.JComponent;

public class ClassSelectPane extends DialogPane implements ClassSelectPanel.ClassSelectHost {
  private ClassSelectPanel panel;


  public ClassSelectPane(ProbeData myCallbacks, EntryResolver session, boolean recursiveSelected) {
    this(myCallbacks, session, recursiveSelected, true, true);
  }

  public ClassSelectPane(ProbeData myCallbacks, EntryResolver session, boolean recursiveSelected,
                         boolean packagesAllowed, boolean recursiveAllowed) {
    super(myCallbacks);
    // Arrays are always allowed here; this constructor takes no flag for them.
    panel = new ClassSelectPanel(this, session, recursiveSelected, packagesAllowed, true, recursiveAllowed);
    initLayout();
  }

  @Override
  public JButton getOkButton() {
    // Widened to public so the panel's trees can toggle OK.
    return super.getOkButton();
  }

  @Override
  public void confirm() {
    performOk();
  }

  @Override
  protected JComponent getContentComponent() {
    return panel;
  }

  @Override
  protected String getTitle() {
    return panel.getTitle();
  }

  public ClassSpec getSelection() {
    return panel.getSelection();
  }

  @Override
  public void setPaneVisible(boolean visible) {
    if(visible) {
      // Reloads before showing so the tree contents and OK button state match the session's
      // current statistics.
      panel.loadSelection();
    }
    super.setPaneVisible(visible);
  }

  @Override
  protected int getPreferredWidth() {
    return panel.getPreferredWidth();
  }

  @Override
  protected int getPreferredHeight() {
    return panel.getPreferredHeight();
  }
}
