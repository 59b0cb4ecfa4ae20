/*
 * Adds a "Reset data" checkbox to EnumCheckboxPanel for each RecordingOption whose isResettable is
 * true. The boxes are created in createRenderer and placed next to their option by
 * addExtraControls. They are loaded with isFlagSet, saved with setFlag, and enabled only while
 * their own option is checked.
 */
package com.zendeno.frontend.actionconfig;

import com.zendeno.action.RecordingOption;
import com.zendeno.trigger.action.StartRecording;

import java.util.EnumMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Renderer/editor for {@link StartRecording}.
 */
public class StartRecordingPanel extends EnumCheckboxPanel {
    /**
     * Holds only resettable options; get for any other option returns null, which is why
     * addExtraControls checks isResettable first.
     */
    private EnumMap<RecordingOption, JCheckBox> resetBoxes;

    public StartRecordingPanel(ActionListPanel owner) {
        super(owner);
    }
    
    @Override
    protected void applySelectionColors() {
        super.applySelectionColors();
        
        StartRecording startRecording = getStartRecording();
        for (Map.Entry<RecordingOption, JCheckBox> entry: resetBoxes.entrySet()) {
            // Each box is written with setFlag under its own option; options with no box are left
            // as the superclass saved them.
            startRecording.setFlag(entry.getKey(), entry.getValue().isSelected());
        }
    }

    @Override
    protected void buildContent() {
        super.buildContent();
        
        StartRecording recording = getStartRecording();
        for (Map.Entry<RecordingOption, JCheckBox> entry: resetBoxes.entrySet()) {
            entry.getValue().setSelected(recording.isFlagSet(entry.getKey()));
        }
    }

    private StartRecording getStartRecording() {
        return (StartRecording)getValue();
    }

    @Override
    protected void createRenderer() {
        super.createRenderer();
        
        resetBoxes = new EnumMap<>(RecordingOption.class);
        for (RecordingOption o: RecordingOption.values()) {
            if (o.isResettable()) {
                // Every box has the same text, "Reset data", and is placed beside its option by
                // addExtraControls.
                JCheckBox addBox = new JCheckBox("Reset data");
                registerControl(addBox);
                resetBoxes.put(o, addBox);
            }
        }
    }
    
    @Override
    protected void addExtraControls(JPanel panel, RecordingOption option) {
        if (option.isResettable()) {
            panel.add(resetBoxes.get(option));
        }
    }

    @Override
    protected void onSelectionChanged() {
        super.onSelectionChanged();
        
        for (Map.Entry<RecordingOption, JCheckBox> entry: resetBoxes.entrySet()) {
            // An unchecked option disables its box but keeps its selection, and
            // applySelectionColors still saves that selection.
            entry.getValue().setEnabled(isChecked(entry.getKey()));
        }
    }
}
