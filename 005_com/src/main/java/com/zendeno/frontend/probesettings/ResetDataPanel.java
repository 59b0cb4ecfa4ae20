/*
 * A panel that shows one "reset data" check box beside each recording type that is enabled by
 * default, and stores the choices in a StartRecordingCommand. initRenderer builds the boxes,
 * addOptionComponents places them into the superclass's per-type rows, ensureBuilt loads them from
 * the command and updateColors writes them back. onSelectionChanged greys out a box whenever its
 * recording type is not selected in the superclass.
 */
package com.zendeno.frontend.probesettings;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.probe.action.RecordingType2;
import com.zendeno.probe.action.StartRecordingCommand;

import java.util.EnumMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ResetDataPanel extends CheckBoxSelectionPanel {
    /**
     * Holds boxes only for types whose isEnabledByDefault is true, so a lookup for any other type
     * returns null.
     */
    private EnumMap<RecordingType2, JCheckBox> checkBoxes;

    public ResetDataPanel(ActionTableModel model) {
        super(model);
    }

    @Override
    protected void updateColors() {
        super.updateColors();
        StartRecordingCommand command = getSelectionModel();
        for (Map.Entry<RecordingType2, JCheckBox> entry : checkBoxes.entrySet()) {
            // Each box sets the reset flag of its own type; types without a box are never touched
            // here.
            command.setModeEnabled(entry.getKey(), entry.getValue().isSelected());
        }
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        StartRecordingCommand command = getSelectionModel();
        for (Map.Entry<RecordingType2, JCheckBox> entry : checkBoxes.entrySet()) {
            entry.getValue().setSelected(command.isModeEnabled(entry.getKey()));
        }
    }

    private StartRecordingCommand getSelectionModel() {
        return (StartRecordingCommand) getAction();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // EnumMap keeps the boxes in enum declaration order, so every loop over entrySet visits
        // the types in that order.
        checkBoxes = new EnumMap<>(RecordingType2.class);
        for (RecordingType2 recordingType : RecordingType2.values()) {
            if (recordingType.isEnabledByDefault()) {
                // Every box uses the same label text, because each sits in the row of its own
                // recording type.
                JCheckBox box = new JCheckBox(FrontendMessages.getMessage("reset.data.checkbox"));
                registerComponent(box);
                checkBoxes.put(recordingType, box);
            }
        }
    }

    @Override
    protected void addOptionComponents(JPanel panel, RecordingType2 recordingType) {
        // Without this check, checkBoxes.get would return null for types that have no box, and
        // null would be added to the panel.
        if (recordingType.isEnabledByDefault()) {
            panel.add(checkBoxes.get(recordingType));
        }
    }

    @Override
    protected void onSelectionChanged() {
        super.onSelectionChanged();
        for (Map.Entry<RecordingType2, JCheckBox> entry : checkBoxes.entrySet()) {
            // A box stays usable only while isOptionSelected is true for its type; its checked
            // state is kept while it is disabled.
            entry.getValue().setEnabled(isOptionSelected(entry.getKey()));
        }
    }
}
