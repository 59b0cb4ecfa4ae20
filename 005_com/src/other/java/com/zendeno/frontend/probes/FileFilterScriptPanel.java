/*
 * Adds a field that holds a file filter script under the common ProbePanel controls. ensureBuilt
 * binds it under the key "fileFilter" and fills it from the table view, and commit binds it back
 * under the same key. makeTransparent is forwarded to the field.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ThemeColors;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.Probe2;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class FileFilterScriptPanel extends ProbePanel {

    private ProbePanel.ProbeBeanField scriptFilter;

    public FileFilterScriptPanel(Probe2 probeItem, ProbeTableView view) {
        super(probeItem, view);
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        scriptFilter = new ProbePanel.ProbeBeanField(FrontendMessages.getMessage("file.filter.script.header.label"));
    }

    @Override
    protected JComponent isTransparent() {
        JPanel panel = (JPanel) super.isTransparent();
        // The inner field is passed to bindEnabledState and the result is discarded. The wrapping
        // ProbeBeanField is what gets added to the panel.
        bindEnabledState(scriptFilter.getField());
        panel.add(scriptFilter, "newline, spanx, growx, gapleft " + ThemeColors.gap);
        return panel;
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        bindProbeItem(scriptFilter, "fileFilter");
        // Runs after bindProbeItem and takes the value from the table view's getFileFilterScript.
        scriptFilter.setValue(getTableView().getFileFilterScript());
    }

    @Override
    public void commit() {
        super.commit();
        bindProbeBean(scriptFilter, "fileFilter");
    }

    @Override
    public void makeTransparent() {
        super.makeTransparent();
        scriptFilter.makeTransparent();
    }

}
