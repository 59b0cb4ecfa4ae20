/*
 * Adds a "Reset data" checkbox to each FlagsPanel recording option whose hasResetData() is true,
 * and stores their state in a StartRecordingAction. The EnumMap holds only those options, so
 * reset, update and onFlagsChanged touch nothing else. addExtraControls places each checkbox next
 * to its option, and each checkbox is enabled only while isFlagSet reports that option as set.
 */
package com.zendeno.frontend.probes.settings;

import java.util.EnumMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import com.zendeno.action.RecordingOption;
import com.zendeno.action.StartRecordingAction;

public class StartRecordingPanel extends FlagsPanel {
    private EnumMap<RecordingOption, JCheckBox> checkBoxes;

    public StartRecordingPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    public void reset() {
        StartRecordingAction settings = getSettings();
        for (Map.Entry<RecordingOption, JCheckBox> e : checkBoxes.entrySet()) {
            // Options without a reset checkbox are not in the map, so they are never written here.
            settings.setOption(e.getKey(), e.getValue().isSelected());
        }
        super.reset();
    }

    @Override
    protected void update() {
        super.update();
        StartRecordingAction settings = getSettings();
        for (Map.Entry<RecordingOption, JCheckBox> e : checkBoxes.entrySet()) {
            e.getValue().setSelected(settings.isOption(e.getKey()));
        }
    }

    private StartRecordingAction getSettings() {
        return (StartRecordingAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        checkBoxes = new EnumMap<RecordingOption, JCheckBox>(RecordingOption.class);
        for (RecordingOption option : RecordingOption.values()) {
            if (option.hasResetData()) {
                JCheckBox checkBox = new JCheckBox("Reset data");
                styleComponent(checkBox);
                checkBoxes.put(option, checkBox);
            }
        }
    }

    @Override
    protected void addExtraControls(JPanel panel, RecordingOption option) {
        // Uses the same hasResetData test that filled the map, so the lookup finds a checkbox.
        if (option.hasResetData())
            panel.add(checkBoxes.get(option));
    }

    @Override
    protected void onFlagsChanged() {
        super.onFlagsChanged();
        for (Map.Entry<RecordingOption, JCheckBox> e : checkBoxes.entrySet()) {
            e.getValue().setEnabled(isFlagSet(e.getKey()));
        }
    }
}
