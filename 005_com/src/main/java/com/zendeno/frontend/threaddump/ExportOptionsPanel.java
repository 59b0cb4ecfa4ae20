/*
 * Adds an export-scope choice to the thread dump export dialog and stores it in the dialog
 * settings. The combo box is built in wrapWithToolBar, and loadSettings and saveSettings
 * dereference it, so they depend on wrapWithToolBar having run first. Index 0 means the selected
 * thread dump and index 1 means all of them.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.d.display.ExportDialog;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExportOptionsPanel extends ExportDialog<ThreadDumpController> {
    private JComboBox<String> scopeCombo;

    public ExportOptionsPanel(Window window, ThreadDumpController c) {
        super(window, c);
    }

    @Override
    protected void wrapWithToolBar(JPanel jPanel) {
        this.scopeCombo = new JComboBox<>(new String[]{ThreadDumpMessages.getString("selected.thread.dump.label"), ThreadDumpMessages.getString("all.thread.dumps.label")});
        // The combo is created even when this row is not shown, so the settings methods still find
        // it.
        if (!this.getCredentials().validateInput()) {
            jPanel.add(new JLabel(ThreadDumpMessages.getString("export.label")), "split");
            jPanel.add(this.scopeCombo, "wrap unrel");
        }
        super.wrapWithToolBar(jPanel);
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        this.scopeCombo.setSelectedIndex(this.getSettings().isExportAll() ? 1 : 0);
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        this.getSettings().setExportAll(this.scopeCombo.getSelectedIndex() == 1);
    }
}
