/*
 * Hosts a ClassSelectPanel inside a BaseDialog. The dialog takes its title, size and content from
 * the panel. The panel uses the ClassSelectHost callbacks to enable the OK button and to confirm
 * on double-click. Each time the dialog is shown, the panel reloads its tree data first. After
 * closing, callers read getSelection for the chosen spec and getSelectedTypes for the statistics
 * loaded at that last show.
 */
package com.zendeno.frontend.classselect;

import com.welneria.framework.gui.BaseDialog;
import com.zendeno.core.source.classes.EntryResolver;
import com.zendeno.core.source.classes.tree.Statistics;
import com.zendeno.core.source.selection.ClassSpec;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;

public class ClassSelectDialog extends BaseDialog implements ClassSelectPanel.ClassSelectHost {
  private final ClassSelectPanel panel;


  /**
   * Convenience form that allows packages, arrays and recursive selection.
   */
  public ClassSelectDialog(Window parent, EntryResolver session, boolean recursiveSelected) {
    this(parent, session, recursiveSelected, true, true, true);
  }

  public ClassSelectDialog(Window parent, EntryResolver session, boolean recursiveSelected,
                           boolean packagesAllowed, boolean arraysAllowed, boolean recursiveAllowed) {
    super(parent);
    panel = new ClassSelectPanel(this, session, recursiveSelected, packagesAllowed, arraysAllowed, recursiveAllowed);
    initLayout();
  }

  @Override
  public JButton getOkButton() {
    // Widened to public so the tree panels can enable or disable OK through the host interface.
    return super.getOkButton();
  }

  @Override
  public void confirm() {
    performOk();
  }

  @Override
  protected String getDialogTitle() {
    return panel.getTitle();
  }

  @Override
  protected JComponent getContentComponent() {
    return panel;
  }

  public ClassSpec getSelection() {
    return panel.getSelection();
  }

  @Override
  public void setVisible(boolean visible) {
    if(visible) {
      // Runs before super so the trees, focus request and OK state are refreshed from the session
      // before the window appears.
      panel.loadSelection();
    }
    super.setVisible(visible);
  }

  @Override
  protected int getPreferredWidth() {
    return panel.getPreferredWidth();
  }

  @Override
  protected int getPreferredHeight() {
    return panel.getPreferredHeight();
  }

  public Statistics getSelectedTypes() {
    // Statistics fetched at the last show; null if the dialog was never made visible.
    return panel.getResult();
  }
}
