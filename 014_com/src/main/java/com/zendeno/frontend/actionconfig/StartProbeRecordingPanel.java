/*
 * Adds a "Record events" box and a JDBC-only "Record connection leaks" box to the probe action
 * editor. The leaks box is shown only while the probe type selector holds JDBC. It is refreshed by
 * a listener and after every buildContent, and its value lives in element 0 of getRecordSpecial.
 * That element is read and written only while JDBC is selected.
 */
package com.zendeno.frontend.actionconfig;

import com.zendeno.settings.ProbeType;
import com.zendeno.trigger.action.ProbeAction;
import com.zendeno.trigger.action.StartProbeRecording;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Renderer/editor for {@link StartProbeRecording}.
 */
public class StartProbeRecordingPanel extends ProbeActionPanel {
    private JCheckBox recordEventsBox;
    private JCheckBox recordLeaksBox;

    public StartProbeRecordingPanel(ActionListPanel owner) {
        super(owner);
    }
    
    protected StartProbeRecording getProbeAction() {
        // getConfig is overridden below to return this same object, so code in ProbeActionPanel
        // sees it as the StartProbeRecording.
        return (StartProbeRecording)super.getConfig();
    }

    @Override
    protected void createRenderer() {
        super.createRenderer();
        
        recordEventsBox = registerControl(new JCheckBox("Record events"));
        recordLeaksBox = registerControl(new JCheckBox("Record connection leaks"));
        // Hidden until updateLeaksVisibility runs against the selected probe type.
        recordLeaksBox.setVisible(false);
    }
    
    @Override
    protected void addFocusBehavior() {
        super.addFocusBehavior();
        
        // The leaks box is shown or hidden the moment the user picks another probe type, without
        // reloading the action.
        getProbeTypeSelector().addActionListener(e -> updateLeaksVisibility());
    }

    private void updateLeaksVisibility() {
        recordLeaksBox.setVisible(isJdbc());
    }
    
    @Override
    protected JComponent isSkinEnabled() {
        JComponent panel = super.isSkinEnabled();
        
        // "spanx, split" puts both boxes on one row spanning all columns of the panel built by the
        // superclass.
        panel.add(recordEventsBox, "spanx, split");
        panel.add(recordLeaksBox);
        
        return panel;
    }
    
    @Override
    protected void buildContent() {
        super.buildContent();
        
        StartProbeRecording startRecording = getProbeAction();
        recordEventsBox.setSelected(startRecording.isEvents());
        
        if (isJdbc()) {
            // For other probe types the box keeps its previous state, which is hidden and not
            // saved.
            recordLeaksBox.setSelected(startRecording.getRecordSpecial()[0]);
        }
        
        // Visibility is set from the selected type on every load, not only on user changes.
        updateLeaksVisibility();
    }
    
    @Override
    protected void applySelectionColors() {
        super.applySelectionColors();
        
        StartProbeRecording startRecording = getProbeAction();
        startRecording.setEvents(recordEventsBox.isSelected());
        
        if (isJdbc()) {
            // The flag is stored straight into the array from getRecordSpecial, so for JDBC that
            // array must have at least one element.
            startRecording.getRecordSpecial()[0] = recordLeaksBox.isSelected();
        }
    }

    private boolean isJdbc() {
        return getProbeTypeSelector().getSelectedType() == ProbeType.JDBC;
    }

    @Override
    protected ProbeAction getConfig() {
        return getProbeAction();
    }
}
