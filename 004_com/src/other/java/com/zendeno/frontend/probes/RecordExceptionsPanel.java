/*
 * Extends the generic probe editor with one box that chooses whether exceptions in filtered
 * methods are recorded; the value is stored on the probe's RecordExceptionsConfig.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.UiConstants;
import com.zendeno.agent.probe.apache5.RecordExceptionsConfig;
import com.zendeno.backend.ProbeType;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class RecordExceptionsPanel extends ProbeEditorPanel {

    private JCheckBox recordExceptionsBox;

    public RecordExceptionsPanel(ProbeType probeType, ProbeTable probeTable) {
        super(probeType, probeTable);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        recordExceptionsBox = register(new JCheckBox(FrontendMessages.getMessage("record.exceptions.in.filtered.methods.checkbox")));
    }

    @Override
    protected JComponent createPanel() {
        JPanel panel = (JPanel) super.createPanel();
        // Spans the row, indented by one check box width and bound to the probe's enable box.
        panel.add(bindToCheckBox(recordExceptionsBox), getRowConstraints() + ", spanx, gapleft " + UiConstants.checkBoxWidth);
        return panel;
    }

    @Override
    protected void load() {
        super.load();
        recordExceptionsBox.setSelected(getProbe().getRecordExceptions());
    }

    @Override
    public void save() {
        super.save();
        RecordExceptionsConfig probe = getProbe();
        // The stored value is read for trackChange before the setter replaces it.
        getProbesView().trackChange(recordExceptionsBox.isSelected(), probe.getRecordExceptions());
        probe.setRecordExceptions(recordExceptionsBox.isSelected());
    }

    /**
     * Casts the settings' config, so it is only valid for a probe whose config is a
     * RecordExceptionsConfig.
     */
    private RecordExceptionsConfig getProbe() {
        return (RecordExceptionsConfig) getSettings().getConfig();
    }

}
