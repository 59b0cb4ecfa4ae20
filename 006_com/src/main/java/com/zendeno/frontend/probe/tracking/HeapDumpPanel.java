/*
 * Edits an HprofHeapdumpAction: a full-GC flag shown as "Only record referenced objects", a
 * snapshot file name and a unique-number flag. When the edited trigger is an OomTrigger, the
 * fields are disabled and filled with fixed values, and commit leaves the action untouched. build
 * and commit both decide this by asking getSettings for the current trigger.
 */
package com.zendeno.frontend.probe.tracking;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.action.HprofHeapdumpAction;
import com.zendeno.trigger2.OomTrigger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class HeapDumpPanel extends ActionPanel {
    private JCheckBox onlyReferencedBox;
    private JTextField snapshotNameField;
    private JCheckBox uniqueNumberBox;

    public HeapDumpPanel(ActionEditor host) {
        super(host);
    }

    /**
     * For an OomTrigger, commit returns before super.commit as well, so nothing from this panel is
     * committed. Otherwise all three fields are written, with surrounding whitespace dropped from
     * the file name.
     */
    @Override
	public void commit() {
        // out-of-memory triggers configure their heap dump automatically
        if (getSettings() instanceof OomTrigger) return;

        HprofHeapdumpAction action = getHeapDumpAction();
        action.setFullGc(onlyReferencedBox.isSelected());
        action.setFile(snapshotNameField.getText().trim());
        action.setNumber(uniqueNumberBox.isSelected());
        super.commit();
    }

    @Override
	protected void build() {
        super.build();
        HprofHeapdumpAction action = getHeapDumpAction();
        boolean editable = !(getSettings() instanceof OomTrigger);
        onlyReferencedBox.setEnabled(editable);
        snapshotNameField.setEnabled(editable);
        uniqueNumberBox.setEnabled(editable);
        if (editable) {
            onlyReferencedBox.setSelected(action.isFullGc());
            snapshotNameField.setText(action.getFile());
            uniqueNumberBox.setSelected(action.isNumber());
        } else {
            // These are display-only values; the action's own settings are not read in this case.
            onlyReferencedBox.setSelected(false);
            snapshotNameField.setText("[automatic, cannot be configured for this trigger type]");
            uniqueNumberBox.setSelected(true);
        }
    }

    private HprofHeapdumpAction getHeapDumpAction() {
        return (HprofHeapdumpAction) getItem();
    }

    @Override
	protected void initCellRenderer() {
        super.initCellRenderer();
        onlyReferencedBox = new JCheckBox("Only record referenced objects");
        styleComponent(onlyReferencedBox);
        snapshotNameField = new JTextField();
        styleTextField(snapshotNameField);
        uniqueNumberBox = new JCheckBox("Add a unique number to the snapshot name");
        styleComponent(uniqueNumberBox);
    }

    @Override
	protected JComponent createExtraComponent() {
        // Two columns (labels, and a growing field column) and four rows, with an unrelated-size
        // gap before the last row. The checkboxes span or skip the label column so they line up
        // with the field.
        JPanel p = new JPanel(new MigLayout("insets 0", "[][fill, grow]", "[][][]unrel[]"));
        styleComponent(p);
        p.add(onlyReferencedBox, "spanx, wrap");
        p.add(styleComponent(new JLabel("Snapshot file:")));
        p.add(snapshotNameField, "wrap");
        p.add(uniqueNumberBox, "skip, wrap");
        // The escaped colon keeps the colon in the bold text instead of ending the style markup.
        p.add(styleComponent(StyledLabelBuilder.createStyledLabel("{Note\\::bold} This action requires Java 6+")), "spanx");
        return p;
    }
}
