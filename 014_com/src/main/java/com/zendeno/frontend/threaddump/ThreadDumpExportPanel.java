/*
 * Adds an export-scope choice to the thread dump export dialog: a combo where index 0 means the
 * selected dump and index 1 means all dumps. The choice is read from and written to the settings'
 * export-all flag whenever settings load and save.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.widgets.ExportDialog;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ThreadDumpExportPanel extends ExportDialog<ThreadDumpView> {
    private JComboBox<String> formatCombo;

    public ThreadDumpExportPanel(Window w, ThreadDumpView view) {
	super(w, view);
    }

    protected void wrapWithToolBar(JPanel p) {
	formatCombo = new JComboBox<>(new String[]{"Selected thread dump", "All thread dumps"});

	// The combo is created even in compact layout, where it is not shown, so loadSettings and
	// saveSettings can always read and write it.
	if (!getLayoutConstraints().isCompact()) {
	    p.add(new JLabel("Export:"), "split"); //$NON-NLS-1$
	    p.add(formatCombo, "wrap unrel"); //$NON-NLS-1$
	}
	super.wrapWithToolBar(p);
    }

    protected void loadSettings() {
	super.loadSettings();
	formatCombo.setSelectedIndex(getSettings().isExportAll() ? 1 : 0);
    }

    protected void saveSettings() {
	super.saveSettings();
	getSettings().setExportAll(formatCombo.getSelectedIndex() == 1);
    }
}
