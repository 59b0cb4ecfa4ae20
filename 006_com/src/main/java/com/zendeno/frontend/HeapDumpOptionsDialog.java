/*
 * Dialog with two heap dump analysis options, both checked by default, which callers read back
 * through isRemoveUnreferenced and isCalculateRetainedSizes. The retained-size box is enabled only
 * while the remove-unreferenced box is selected. createButtons sets that state once, and the
 * RetainedSizeActionListener registered in addListeners re-applies it through
 * updateRetainedSizesCheckbox on every toggle of the first box. createContent places both boxes in
 * a titled panel, each followed by an indented explanatory label.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ValidatingPanel;
import com.welneria.framework.gui.WrappingTextLabel;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HeapDumpOptionsDialog extends OkCancelDialog {
  /**
   * getHelpKey returns this same string.
   */
  public static final String SETTINGS_KEY = "zendeno.sessions.saving";
  private static final int PREFERRED_WIDTH = 430;
  private JCheckBox removeUnreferencedBox;
  private JCheckBox calculateRetainedBox;

  public HeapDumpOptionsDialog(FrontendFrame frontend) {
    super(frontend.getWindowHandle());
    this.buildDialog();
  }

  public boolean isRemoveUnreferenced() {
    return this.removeUnreferencedBox.isSelected();
  }

  /**
   * Reports only the selection, not whether the box is enabled. After the first box is cleared,
   * this box is disabled but still returns true unless it was unchecked before.
   */
  public boolean isCalculateRetainedSizes() {
    return this.calculateRetainedBox.isSelected();
  }

  @Override
  protected String getDialogTitle2() {
    return "Heap Dump Analysis Options";
  }

  @Override
  protected String getHelpKey() {
    return "zendeno.sessions.saving";
  }

  @Override
  protected void createButtons() {
    super.createButtons();
    // The boxes are built here, and createContent and addListeners dereference them, so both rely
    // on this method having run first.
    this.removeUnreferencedBox = new JCheckBox(
        "Remove unreferenced and weakly referenced objects", true);
    this.calculateRetainedBox = new JCheckBox("Calculate retained sizes", true);
    this.updateRetainedSizesCheckbox();
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    this.removeUnreferencedBox
        .addActionListener(new RetainedSizeActionListener(this));
  }

  /**
   * Example: clearing the first box disables this one while keeping its checked state; selecting
   * the first box again re-enables it.
   */
  final void updateRetainedSizesCheckbox() {
    this.calculateRetainedBox
        .setEnabled(this.removeUnreferencedBox.isSelected());
  }

  @Override
  protected JComponent createContent() {
    JPanel panel = new ValidatingPanel(new MigLayout("insets 0, wrap",
        "[grow]", "[]6[]8[]6[]"));
    panel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder("Overhead Options"),
        BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    panel.add(this.removeUnreferencedBox);
    panel.add(new WrappingTextLabel(
        "All objects that are only referenced through soft, weak or phantom references as well as objects that are queued for finalization will be removed from the heap snapshot. This is required for the retained size calculation.")
        .useSmallerFont(), "growx, gapleft " + buttonGap);
    panel.add(this.calculateRetainedBox);
    panel.add(SwingUtils.bindEnabledState(
        (JComponent)(new WrappingTextLabel(
            "You can choose not to calculate retained sizes in order to save memory and speed up the heap dump calculation. The \"Biggest objects\" view will not be available in that case.")
            .useSmallerFont()),
        (JComponent)this.calculateRetainedBox), "growx, gapleft " + buttonGap);
    return panel;
  }

  @Override
  protected int getContentWidth() {
    return 430;
  }

  @Override
  protected int getContentHeight() {
    return -1;
  }
}
