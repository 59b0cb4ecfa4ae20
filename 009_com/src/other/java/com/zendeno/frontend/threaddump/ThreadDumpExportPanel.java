/*
 * Export dialog for a ThreadDumpsView that adds a scope choice between the selected dump and all
 * dumps. restoreState and saveState keep that choice in the export settings.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.ui.stacktrace.ExportDialog;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ThreadDumpExportPanel extends ExportDialog<ThreadDumpsView> {
  private JComboBox<String> exportScope;

  public ThreadDumpExportPanel(Window parent, ThreadDumpsView owner) {
    super(parent, owner);
  }

  @Override
  protected void addControls(JPanel controlsPanel) {
    // The combo is created even when it is not shown, so restoreState and saveState can always
    // read it; index 0 means the selected dump and index 1 all dumps.
    this.exportScope = new JComboBox<>(new String[] { ThreadDumpMessages.getString("selected.thread.dump.label"), ThreadDumpMessages.getString("all.thread.dumps.label") });

    if (!getView().isExportScopeFixed()) {
      controlsPanel.add(new JLabel(ThreadDumpMessages.getString("export.label")), "split");
      controlsPanel.add(this.exportScope, "wrap unrel");
    }
    super.addControls(controlsPanel);
  }

  @Override
  protected void restoreState() {
    super.restoreState();
    // A true isExportAll selects index 1 and false selects index 0; saveState maps back the same
    // way.
    int index = getExportSettings().isExportAll() ? 1 : 0;
    this.exportScope.setSelectedIndex(index);
  }

  @Override
  protected void saveState() {
    super.saveState();
    getExportSettings().setExportAll(this.exportScope.getSelectedIndex() == 1);
  }
}
