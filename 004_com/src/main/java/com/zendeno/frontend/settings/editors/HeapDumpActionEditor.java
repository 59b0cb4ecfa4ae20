/*
 * Row editor for a heap dump action with three settings: record only referenced objects, the
 * snapshot file name, and whether a unique number is added to that name. When the edited trigger
 * is an AutoSnapshotTrigger, all three controls are disabled and show fixed placeholder values,
 * and saving leaves the action as it was. createComponents builds the controls, and
 * getEditorComponent lays them out in three rows plus a note row.
 */
package com.zendeno.frontend.settings.editors;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.trigger.actions.HeapDumpAction;
import com.zendeno.config.trigger.types.AutoSnapshotTrigger;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class HeapDumpActionEditor extends ActionEditor {
    private JCheckBox onlyReferencedCheckBox;
    private JTextField snapshotNameField;
    private JCheckBox uniqueNameCheckBox;

    public HeapDumpActionEditor(ActionTableModel model) {
        super(model);
    }

    @Override
    protected void saveToModel() {
        super.saveToModel();

        // Saving stops after the base save here so the placeholders shown for this trigger type
        // are never written into the action.
        if (getTriggerConfig() instanceof AutoSnapshotTrigger)
            return;

        HeapDumpAction heapDumpAction = getHeapDumpAction();
        heapDumpAction.setOnlyRecordReferenced(onlyReferencedCheckBox.isSelected());
        // The name is trimmed before storing, so leading and trailing spaces are dropped and an
        // all-blank entry is saved as an empty name.
        heapDumpAction.setSnapshotName(snapshotNameField.getText().trim());
        heapDumpAction.setAddUniqueNumber(uniqueNameCheckBox.isSelected());
    }

    @Override
    protected void loadFromModel() {
        super.loadFromModel();

        HeapDumpAction heapDumpAction = getHeapDumpAction();
        // Computed from the trigger on every load, so the same editor follows the trigger type
        // current at that load.
        boolean enabled = ! (getTriggerConfig() instanceof AutoSnapshotTrigger);

        onlyReferencedCheckBox.setEnabled(enabled);
        snapshotNameField.setEnabled(enabled);
        uniqueNameCheckBox.setEnabled(enabled);

        if (enabled) {
            onlyReferencedCheckBox.setSelected(heapDumpAction.isOnlyRecordReferenced());
            snapshotNameField.setText(heapDumpAction.getSnapshotName());
            uniqueNameCheckBox.setSelected(heapDumpAction.isAddUniqueNumber());
        }
        else {
            // These are display values only; saveToModel returns early for this trigger type, so
            // they never reach the action.
            onlyReferencedCheckBox.setSelected(false);
            snapshotNameField.setText("[automatic, cannot be configured for this trigger type]");
            uniqueNameCheckBox.setSelected(true);
        }
    }

    private HeapDumpAction getHeapDumpAction() {
        return (HeapDumpAction) getItem();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        onlyReferencedCheckBox = new JCheckBox(FrontendMessages.getMessage("only.record.referenced.objects.checkbox"));
        setupComponent(onlyReferencedCheckBox);

        snapshotNameField = new JTextField();
        setupComponent(snapshotNameField);

        uniqueNameCheckBox = new JCheckBox(FrontendMessages.getMessage("add.unique.number.to.snapshot.name.checkbox"));
        setupComponent(uniqueNameCheckBox);
    }

    @Override
    protected JComponent getEditorComponent() {
        // No insets; a label column and a growing fill column; four rows, the last set off by an
        // unrelated gap.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][fill, grow]", "[][][]unrel[]"));

        setupComponent(panel);

        // The first checkbox spans both columns, and the unique-number checkbox skips the label
        // cell so it lines up under the name field.
        panel.add(onlyReferencedCheckBox, "spanx, wrap");
        panel.add(setupComponent(new JLabel(FrontendMessages.getMessage("snapshot.file.label"))));
        panel.add(snapshotNameField, "wrap");
        panel.add(uniqueNameCheckBox,  "skip, wrap");
        panel.add(setupComponent(StyledLabelBuilder.createStyledLabel("{Note\\::bold} This action requires Java 6+")), "spanx");

        return panel;
    }
}
