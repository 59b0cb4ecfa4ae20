/*
 * Extends the generic probe editor with one extra check box, stored as the record-filtered flag on
 * the probe's ExceptionProbeConfig definition.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.Dimens;
import com.zendeno.agent.probe.jdbc.ExceptionProbeConfig;
import com.zendeno.settings.ProbeType;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ExceptionProbePanel extends ProbeSettingsPanel {
    private JCheckBox recordExceptionsBox;

    public ExceptionProbePanel(ProbeType probeType, ProbeTablePanel list) {
        super(probeType, list);
    }

    @Override
    protected void createRenderer() {
        super.createRenderer();
        // Built after super.createRenderer, because bindEnabled in the layout step needs the base
        // Enabled box to exist.
        recordExceptionsBox = applyCellStyle(new JCheckBox("Record exceptions thrown and caught in filtered methods"));
    }

    @Override
    protected JComponent isSkinEnabled() {
        JPanel panel = (JPanel) super.isSkinEnabled();
        {
            // Starts a new row with no gap, spans all columns, and is indented like the base
            // sub-options; its enabled state is tied to the Enabled box.
            panel.add(bindEnabled(recordExceptionsBox), "newline 0, spanx, gapleft " + Dimens.GAP_LEFT);
        }
        return panel;
    }

    @Override
    protected void buildContent() {
        super.buildContent();
        recordExceptionsBox.setSelected(getExceptionProbe().isRecordFiltered());
    }

    @Override
    public void commit() {
        super.commit();
        ExceptionProbeConfig exceptionProbeConfig = getExceptionProbe();
        ProbesPanel probesPanel = getProbeConf();
        {
            // The change is reported with the new and old values before the setter overwrites the
            // old one.
            probesPanel.recordChange(recordExceptionsBox.isSelected(), exceptionProbeConfig.isRecordFiltered());
            exceptionProbeConfig.setRecordFiltered(recordExceptionsBox.isSelected());
        }
    }

    /**
     * Assumes the edited probe's definition is an ExceptionProbeConfig; any other type throws
     * ClassCastException.
     */
    private ExceptionProbeConfig getExceptionProbe() {
        return (ExceptionProbeConfig) getValue().getProbeDefinition();
    }

}
