/*
 * Shows one check box per RecordingType2 constant and keeps the boxes in step with the enabled
 * types of a RecordingTypeAction. initRenderer builds the boxes into an EnumMap, and createContent
 * lays them out one per line, letting subclasses append option components after each. ensureBuilt
 * loads the enabled flags and updateColors stores them back. Subclasses react to clicks through
 * onSelectionChanged and can read a box with isOptionSelected.
 */
package com.zendeno.frontend.probesettings;

import com.zendeno.probe.action.RecordingType2;
import com.zendeno.probe.action.RecordingTypeAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CheckBoxSelectionPanel extends ActionPanel implements ActionListener {

    /**
     * EnumMap iterates in enum declaration order, so the boxes are laid out, loaded and stored in
     * that order.
     */
    private EnumMap<RecordingType2, JCheckBox> checkBoxes;

    public CheckBoxSelectionPanel( ActionTableModel actionTableModel ) {
        super(actionTableModel);
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        // Guards the hook against events from any other component this listener might be added to.
        if (checkBoxes.containsValue(source)) {
            onSelectionChanged();
        }
    }

    @Override
    protected void updateColors() {
        super.updateColors();
        RecordingTypeAction selectionModel = getSelectionModel();
        for (Map.Entry<RecordingType2, JCheckBox> entry : checkBoxes.entrySet()) {
            selectionModel.setTypeEnabled(entry.getKey(), entry.getValue().isSelected());
        }
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        RecordingTypeAction selectionModel = getSelectionModel();
        for (Map.Entry<RecordingType2, JCheckBox> entry : checkBoxes.entrySet()) {
            entry.getValue().setSelected(selectionModel.isTypeEnabled(entry.getKey()));
        }
        // setSelected does not fire ActionEvents, so the hook is called once here to let
        // subclasses react to the loaded state.
        onSelectionChanged();
    }

    private RecordingTypeAction getSelectionModel() {
        return (RecordingTypeAction)getEditedAction();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        checkBoxes = new EnumMap<RecordingType2, JCheckBox>(RecordingType2.class);
        for (RecordingType2 type : RecordingType2.values()) {
            JCheckBox checkBox = new JCheckBox(type.toString());
            // The component name is the constant name rather than its label, so it does not vary
            // with the displayed text.
            checkBox.setName(type.name());
            prepareComponent(checkBox);
            checkBox.addActionListener(this);
            checkBoxes.put(type, checkBox);
        }
    }

    @Override
    protected JComponent createContent() {
        JPanel checkBoxPanel = new JPanel(new MigLayout("insets 0, wrap, gapy 0", "[][]", ""));
        prepareComponent(checkBoxPanel);
        for (Map.Entry<RecordingType2, JCheckBox> entry : checkBoxes.entrySet()) {
            checkBoxPanel.add(entry.getValue(), "newline");
            addOptionComponents(checkBoxPanel, entry.getKey());
        }
        return checkBoxPanel;
    }

    protected void addOptionComponents( JPanel panel, RecordingType2 recordingType ) {
    }

    protected void onSelectionChanged() {
    }

    protected boolean isOptionSelected( RecordingType2 recordingType ) {
        // Every constant has a box after initRenderer, so get never returns null here; before
        // initRenderer the map itself is null.
        return checkBoxes.get(recordingType).isSelected();
    }
}
