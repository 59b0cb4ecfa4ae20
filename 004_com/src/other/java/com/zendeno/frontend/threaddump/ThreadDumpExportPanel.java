/*
 * Adds a scope choice to the export options dialog of a threads panel: export either the selected
 * thread dump or all of them. The combo box index maps to the panel's exportAll flag, with index 1
 * meaning all. loadSettings reads the flag into the combo box and saveSettings writes it back.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.ExportOptionsDialog;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ThreadDumpExportPanel extends ExportOptionsDialog<ThreadsPanel> {
    private JComboBox<String> exportChoice;

    public ThreadDumpExportPanel(Window owner, ThreadsPanel exportableComponent) {
        super(owner, exportableComponent);
    }

    @Override
    protected void addOptions(JPanel panel) {
        exportChoice = new JComboBox(new String[] {
                FrontendMessages.getMessage("selected.thread.dump.label"),
                FrontendMessages.getMessage("all.thread.dumps.label")
        });

        // With a fixed scope the combo box is still created but never added. loadSettings and
        // saveSettings can therefore still use it, and the panel's exportAll flag passes through
        // unchanged.
        if (!getExportConfig().isFixedScope()) {
            panel.add(new JLabel(FrontendMessages.getMessage("export.label")), "split");
            panel.add(exportChoice, "wrap unrel");
        }

        super.addOptions(panel);
    }


    @Override
    protected void loadSettings() {
        super.loadSettings();
        exportChoice.setSelectedIndex(getExportable().isExportAll() ? 1 : 0);
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        getExportable().setExportAll(exportChoice.getSelectedIndex() == 1);
    }
}
