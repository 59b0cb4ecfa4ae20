/*
 * Detail panel for recording actions that shows one checkbox per RecordingOption and keeps the
 * boxes in step with the action. initRenderer creates the boxes, createBody lays them out, update
 * loads the action's option states into them and reset writes those states back. Subclasses can
 * place extra controls after each box and react to changes through onFlagsChanged and isFlagSet.
 */
package com.zendeno.frontend.probes.settings;

import com.zendeno.action.RecordingAction;
import com.zendeno.action.RecordingOption;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FlagsPanel extends ActionPanel implements ActionListener {
    private EnumMap<RecordingOption, JCheckBox> flagBoxes;

    public FlagsPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        // Only clicks on the flag boxes fire the hook; events from any other source are ignored.
        if (flagBoxes.containsValue(source)) {
            onFlagsChanged();
        }
    }

    @Override
    public void reset() {
        RecordingAction recordingEvent = getAction();

        for (Map.Entry<RecordingOption, JCheckBox> entry : flagBoxes.entrySet()) {
            recordingEvent.setOptionSelected(entry.getKey(), entry.getValue().isSelected());
        }
        super.reset();
    }

    @Override
    protected void update() {
        super.update();
        RecordingAction recordingEvent = getAction();

        for (Map.Entry<RecordingOption, JCheckBox> entry : flagBoxes.entrySet()) {
            entry.getValue().setSelected(recordingEvent.isOptionSelected(entry.getKey()));
        }
        // Needed because setSelected does not fire action events, so subclasses would otherwise
        // never see the loaded states.
        onFlagsChanged();
    }

    private RecordingAction getAction() {
        return (RecordingAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // The EnumMap iterates in RecordingOption declaration order, which fixes the order of the
        // boxes on screen and in reset.
        flagBoxes = new EnumMap<RecordingOption, JCheckBox>(RecordingOption.class);
        for (RecordingOption option : RecordingOption.values()) {
            JCheckBox flagBox = new JCheckBox(option.toString());
            styleComponent(flagBox);
            flagBox.addActionListener(this);
            flagBoxes.put(option, flagBox);
        }
    }

    @Override
    protected JComponent createBody() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap, gapy 0", "[][]", ""));
        styleComponent(panel);

        for (Map.Entry<RecordingOption, JCheckBox> entry : flagBoxes.entrySet()) {
            // Each box starts a new row, and addExtraControls can append controls for the same
            // option on that row.
            panel.add(entry.getValue(), "newline");
            addExtraControls(panel, entry.getKey());
        }

        return panel;
    }

    // hooks for subclasses
    protected void addExtraControls(JPanel panel, RecordingOption flag) {}
    protected void onFlagsChanged() {}

    protected boolean isFlagSet(RecordingOption flag) {
        // Reads the checkbox rather than the action, so the result includes edits not yet written
        // back by reset.
        JCheckBox checkBox = flagBoxes.get(flag);
        return checkBox.isSelected();
    }
}
