/*
 * Export dialog for thread dump views that adds a choice between exporting the selected dump
 * (index 0) and all dumps (index 1), kept in the export settings' exportAll flag. addOptions
 * always builds the combo box but adds it to the panel only when the view's export is not
 * restricted. loadSettings and saveSettings still use the combo box, so addOptions must run before
 * them.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.frontend.ui.common.ExportDialog;
import com.zendeno.frontend.threaddump.Messages2;
import com.zendeno.frontend.views.threaddump.ThreadDumpView;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Export panel for Thread Dump views.
 */
public class ThreadDumpExportPanel extends ExportDialog<ThreadDumpView> {
    private JComboBox<String> exportChoice;

    public ThreadDumpExportPanel(Window owner, ThreadDumpView view) {
        super(owner, view);
    }

    @Override
    protected void addOptions(JPanel panel) {
        final String[] choices = {
                Messages2.getString("selected.thread.dump.label"),
                Messages2.getString("all.thread.dumps.label"),
        };
        exportChoice = new JComboBox<String>(choices);

        if (!getView().isExportRestricted()) {
            panel.add(new JLabel(Messages2.getString("export.label")), "split");
            panel.add(exportChoice, "wrap unrel");
        }

        super.addOptions(panel);
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();

        // true maps to index 1 and false to index 0, matching the order of the choices array.
        final int index = getExportSettings().isExportAll() ? 1 : 0;
        exportChoice.setSelectedIndex(index);
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        getExportSettings().setExportAll(exportChoice.getSelectedIndex() == 1);
    }
}
