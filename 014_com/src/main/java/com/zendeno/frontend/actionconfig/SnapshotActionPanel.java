/*
 * Edits a SnapshotAction: whether to record only referenced objects, the snapshot file name, and
 * whether a unique number is added. When the action's settings are an OutOfMemory trigger, all
 * three controls are disabled and show fixed values, and applyToAction leaves the action
 * unchanged.
 */
package com.zendeno.frontend.actionconfig;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.settings.trigger.action.SnapshotAction;
import com.zendeno.trigger2.OutOfMemory;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SnapshotActionPanel extends ActionPanel {
    private JCheckBox onlyReferenced;
    private JTextField snapshotName;

    private JCheckBox addUniqueNumber;

    public SnapshotActionPanel(ActionListPanel p) { super(p); }

    @Override
    protected void applyToAction() {
        super.applyToAction();
        // The write is skipped for OutOfMemory, so the placeholder text and forced checkbox states
        // never reach the configuration.
        if (!(getActionSettings() instanceof OutOfMemory)) {
            SnapshotAction c = getConfig();
            c.setOnlyReferenced(onlyReferenced.isSelected());
            c.setSnapshotName(snapshotName.getText().trim());
            c.setAddUniqueNumber(addUniqueNumber.isSelected());
        }
    }

    @Override
    protected void loadFromAction() {
        super.loadFromAction();
        SnapshotAction c = getConfig();
        // The same test as in applyToAction decides both the enabled state and which values are
        // shown.
        boolean isEnabled = !(getActionSettings() instanceof OutOfMemory);
        onlyReferenced.setEnabled(isEnabled);
        snapshotName.setEnabled(isEnabled);
        addUniqueNumber.setEnabled(isEnabled);
        if (isEnabled) {
            onlyReferenced.setSelected(c.isOnlyReferenced());
            snapshotName.setText(c.getSnapshotName());
            addUniqueNumber.setSelected(c.isAddUniqueNumber());
        } else {
            // These are display-only values: unchecked, a placeholder name, and checked.
            onlyReferenced.setSelected(false);
            snapshotName.setText("[automatic, cannot be configured for this trigger type]");
            addUniqueNumber.setSelected(true);
        }
    }

    private SnapshotAction getConfig() {
        return (SnapshotAction) getAction();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        onlyReferenced = new JCheckBox("Only record referenced objects");
        registerComponent(onlyReferenced);
        snapshotName = new JTextField();
        registerComponent(snapshotName);
        addUniqueNumber = new JCheckBox("Add a unique number to the snapshot name");
        registerComponent(addUniqueNumber);
    }

    @Override
    protected JComponent createPanel() {
        // The row constraints put an unrelated-size gap before the fourth row, which holds the
        // note.
        JPanel p = new JPanel(new MigLayout("insets 0", "[][fill, grow]", "[][][]unrel[]"));
        registerComponent(p);
        // The checkbox spans both columns, and wrap ends the row.
        p.add(onlyReferenced, "spanx, wrap");
        p.add(registerComponent(new JLabel("Snapshot file:")));
        p.add(snapshotName, "wrap");
        // skip leaves the first column empty, so this checkbox lines up under the text field.
        p.add(addUniqueNumber, "skip, wrap");

        // In StyledLabelBuilder markup "{Note\\::bold}" shows "Note:" in bold; the backslash
        // escapes the colon that would otherwise start the style part.
        p.add(registerComponent(StyledLabelBuilder.createStyledLabel("{Note\\::bold} This action requires Java 6+")),
              "spanx");

        return p;
    }
}
