/*
 * Adds one checkbox, for recording exceptions in filtered methods, beneath the common ProbePanel
 * controls and keeps it in step with the probe's ExceptionRecordingSettings. Each override calls
 * its super version first: the box is created in initRenderer, placed in isTransparent, loaded in
 * ensureBuilt and stored in commit.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ThemeColors;
import com.zendeno.agent.probe.hbase.ExceptionRecordingSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.Probe2;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ExceptionRecordingPanel extends ProbePanel {

    private JCheckBox recordExceptionsCheckBox;

    public ExceptionRecordingPanel(Probe2 probeItem, ProbeTableView view) {
        super(probeItem, view);
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        recordExceptionsCheckBox = addComponent(new JCheckBox(FrontendMessages.getMessage("record.exceptions.in.filtered.methods.checkbox")));
    }

    @Override
    protected JComponent isTransparent() {
        JPanel panel = (JPanel) super.isTransparent();
        panel.add(bindEnabledState(recordExceptionsCheckBox), "newline, spanx, gapleft " + ThemeColors.gap);
        return panel;
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        ExceptionRecordingSettings filteredMethodsConfig = getFilteredMethodsConfig();
        recordExceptionsCheckBox.setSelected(filteredMethodsConfig.isRecordExceptions());
    }

    @Override
    public void commit() {
        super.commit();
        ExceptionRecordingSettings filteredMethodsConf = getFilteredMethodsConfig();
        BuiltInProbesPanel s = getSettingsModel();
        // applyFlag gets the old stored value before setRecordExceptions replaces it. The probe
        // configuration must hold ExceptionRecordingSettings, or the cast in
        // getFilteredMethodsConfig fails.
        s.applyFlag(recordExceptionsCheckBox.isSelected(), filteredMethodsConf.isRecordExceptions());
        filteredMethodsConf.setRecordExceptions(recordExceptionsCheckBox.isSelected());
    }

    private ExceptionRecordingSettings getFilteredMethodsConfig() {
        return (ExceptionRecordingSettings) getProbeConfig().getConfiguration();
    }

}
