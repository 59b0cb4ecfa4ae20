/*
 * Edits a SaveSnapshot action: the snapshot file in a text field, and in a check box whether a
 * unique number is added to its name. ensureBuilt loads both values from the action and
 * updateColors writes them back, trimming the file name. The components carry the public
 * SNAPSHOT_FILE_KEY and NUMBER_SNAPSHOT_KEY names. focusField moves focus to the file field when
 * asked for the field called file.
 */
package com.zendeno.frontend.probesettings;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.probe.action.SaveSnapshot;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SnapshotSettingsPanel extends ActionPanel {

    public static final String SNAPSHOT_FILE_KEY = "snapshotFile";
    public static final String NUMBER_SNAPSHOT_KEY = "numberSnapshot";

    private JTextField snapshotFileField;
    private JCheckBox numberSnapshotBox;

    public SnapshotSettingsPanel( ActionTableModel actionTableModel ) {
        super(actionTableModel);
    }

    @Override
    public void focusField( String fieldName ) {
        super.focusField(fieldName);
        // Matches the literal "file", not SNAPSHOT_FILE_KEY; other names get only the base
        // handling, and a null name throws NullPointerException.
        if (fieldName.equals("file")) {
            snapshotFileField.requestFocus();
        }
    }

    @Override
    protected void updateColors() {
        super.updateColors();
        SaveSnapshot settings = getSettings();
        // Only surrounding whitespace is removed, so a blank entry is stored as an empty string.
        settings.setFile(snapshotFileField.getText().trim());
        settings.setNumbered(numberSnapshotBox.isSelected());
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        SaveSnapshot settings = getSettings();
        snapshotFileField.setText(settings.getFile());
        numberSnapshotBox.setSelected(settings.isNumbered());
    }

    private SaveSnapshot getSettings() {
        return (SaveSnapshot)getEditedAction();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        snapshotFileField = new JTextField();
        snapshotFileField.setName(SNAPSHOT_FILE_KEY);
        prepareComponent(snapshotFileField);
        numberSnapshotBox = new JCheckBox(FrontendMessages.getMessage("add.unique.number.to.snapshot.name.checkbox"));
        numberSnapshotBox.setName(NUMBER_SNAPSHOT_KEY);
        prepareComponent(numberSnapshotBox);
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));
        prepareComponent(panel);
        panel.add(prepareComponent(new JLabel(FrontendMessages.getMessage("snapshot.file.label"))));
        panel.add(snapshotFileField);
        // skip leaves the label column empty so the box sits under the field, and wrap para adds a
        // paragraph gap before the note.
        panel.add(numberSnapshotBox, "skip, wrap para");
        panel.add(prepareComponent(new HtmlLabel(
                SwingLafUtils.toBoldHtml(FrontendMessages.getMessage("note.label")) + " " + FrontendMessages.getMessage(
                        "trigger.save.snapshot.partial.content.warning"))),
                "spanx, growx");
        return panel;
    }
}
