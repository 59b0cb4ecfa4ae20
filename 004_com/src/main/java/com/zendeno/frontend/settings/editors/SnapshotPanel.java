/*
 * Edits a save snapshot action: a text field for the snapshot file and a checkbox for adding a
 * unique number to the snapshot name, followed by a bold-prefixed note about partial snapshot
 * content. load copies the file and flag into the widgets, and save writes the trimmed file text
 * and the flag back. onFocusRequest moves focus to the file field for the "file" attribute.
 */
package com.zendeno.frontend.settings.editors;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.backend.triggers.actions.SaveSnapshotAction;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Editor panel for the snapshot file of a save snapshot action.
 */
public class SnapshotPanel extends ActionEditor {
    /**
     * Public constants that init sets as the component names of the file field and the checkbox.
     */
    public static final String SNAPSHOT_FILE_NAME = "snapshotFile";
    public static final String NUMBER_SNAPSHOT_NAME = "numberSnapshot";

    private JTextField fileField;
    private JCheckBox numberSnapshotBox;

    public SnapshotPanel(ActionTableModel model) {
        super(model);
    }

    @Override
    public void onFocusRequest(String attribute) {
        super.onFocusRequest(attribute);
        // attribute must be non-null; only "file" is handled here, and anything else is left to
        // the base editor.
        if (attribute.equals("file")) {
            fileField.requestFocus();
        }
    }

    @Override
    protected void save() {
        super.save();
        SaveSnapshotAction action = getModel();
        // Surrounding blanks are trimmed, so "  snap.bin " is stored as "snap.bin".
        action.setFile(fileField.getText().trim());
        action.setNumberSnapshot(numberSnapshotBox.isSelected());
    }

    @Override
    protected void load() {
        super.load();
        SaveSnapshotAction action = getModel();
        fileField.setText(action.getFile());
        numberSnapshotBox.setSelected(action.isNumberSnapshot());
    }

    private SaveSnapshotAction getModel() {
        return (SaveSnapshotAction) getAction();
    }

    @Override
    protected void init() {
        super.init();
        fileField = new JTextField();
        fileField.setName(SNAPSHOT_FILE_NAME);
        registerComponent(fileField);

        numberSnapshotBox = new JCheckBox(FrontendMessages.getMessage("add.unique.number.to.snapshot.name.checkbox"));
        numberSnapshotBox.setName(NUMBER_SNAPSHOT_NAME);
        registerComponent(numberSnapshotBox);
    }

    @Override
    protected JComponent createPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));
        registerComponent(p);

        p.add(registerComponent(new JLabel(FrontendMessages.getMessage("snapshot.file.label"))));
        p.add(fileField);
        // skip leaves the label column empty so the checkbox lines up under the file field, and
        // wrap para adds a paragraph gap before the note.
        p.add(numberSnapshotBox, "skip, wrap para");
        // spanx lets the note run across both columns below the field and checkbox.
        p.add(registerComponent(
            new MultiLineLabel(
                SwingLafUtils.toBoldHtml(FrontendMessages.getMessage("note.label")) + " " +
                    FrontendMessages.getMessage("trigger.save.snapshot.partial.content.warning")
            )), "spanx, growx"
        );

        return p;
    }
}
