/*
 * Edits a SaveSnapshotAction's file name and unique-number flag. update loads both after
 * super.update(), and reset writes the trimmed name and the flag before super.reset(). A "file"
 * key passed to showMessage focuses the name field.
 */
package com.zendeno.frontend.probes.settings;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import com.zendeno.action.SaveSnapshotAction;

public class SaveSnapshotPanel extends TriggerPanel {
    private JTextField fileNameField;
    private JCheckBox uniqueNumberCheck;

    public SaveSnapshotPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    public void showMessage(String message) {
        super.showMessage(message);
        // Only the "file" key is acted on here; every message still reaches the superclass first.
        if (message.equals("file"))
            fileNameField.requestFocus();
    }

    @Override
    public void reset() {
        SaveSnapshotAction settings = getSettings();
        // Whitespace around the name is dropped, so "  snap " is stored as "snap".
        settings.setSnapshotFile(fileNameField.getText().trim());
        settings.setNumbered(uniqueNumberCheck.isSelected());
        super.reset();
    }

    @Override
    protected void update() {
        super.update();
        SaveSnapshotAction settings = getSettings();
        fileNameField.setText(settings.getSnapshotFile());
        uniqueNumberCheck.setSelected(settings.isNumbered());
    }

    private SaveSnapshotAction getSettings() {
        return (SaveSnapshotAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        fileNameField = new JTextField();
        styleTextField(fileNameField);
        uniqueNumberCheck = new JCheckBox("Add a unique number to the snapshot name");
        styleComponent(uniqueNumberCheck);
    }

    @Override
    protected JComponent createBody() {
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));
        styleComponent(result);
        result.add(styleComponent(new JLabel("Snapshot file:")));
        result.add(fileNameField);
        // With two columns the layout wraps the checkbox to a new row, where skip leaves the label
        // column empty so it aligns under the field.
        result.add(uniqueNumberCheck, "skip");
        return result;
    }
}
