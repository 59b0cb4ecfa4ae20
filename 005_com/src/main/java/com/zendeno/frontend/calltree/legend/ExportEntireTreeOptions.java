/*
 * Adds an "export entire tree" checkbox to the tree export dialog and round-trips its state
 * through the dialog settings. The box is shown, and can load as checked, only when the
 * credentials report the tree as exportable.
 */
package com.zendeno.frontend.calltree.legend;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.ExportDialog;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ExportEntireTreeOptions
    extends ExportDialog<TreeExporter> {
  public static final String ENTIRE_TREE_CHECKBOX_NAME = "exportEntireTree";
  private JCheckBox entireTreeCheckBox;

  public ExportEntireTreeOptions(Window window, TreeExporter treeExporter) {
    super(window, treeExporter);
  }

  @Override
  protected void wrapWithToolBar(JPanel jPanel) {
    // The field is set here, and `loadSettings` and `saveSettings` dereference it, so this must
    // have run before them; it is created even when it is not shown.
    this.entireTreeCheckBox = new JCheckBox(FrontendMessages.getMessage("export.entire.tree.checkbox"));
    this.entireTreeCheckBox.setName(ENTIRE_TREE_CHECKBOX_NAME);
    if (this.getCredentials().isExportable()) {
      jPanel.add(this.entireTreeCheckBox);
    }
    super.wrapWithToolBar(jPanel);
  }

  @Override
  protected void loadSettings() {
    super.loadSettings();
    // Checked only if both the credentials allow it and the stored setting is on; when not
    // exportable it loads unchecked, so `saveSettings` then stores false.
    this.entireTreeCheckBox.setSelected(this.getCredentials().isExportable() && this.getSettings().isExportEntireTree());
  }

  @Override
  protected void saveSettings() {
    super.saveSettings();
    this.getSettings().setExportEntireTree(this.entireTreeCheckBox.isSelected());
  }
}
