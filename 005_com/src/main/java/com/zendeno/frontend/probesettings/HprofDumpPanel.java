/*
 * Edits the heap dump action's referenced-only flag, snapshot name and unique-number flag.
 * ensureBuilt fills the three widgets from the action and updateColors writes them back. When the
 * trigger being edited is an AutomaticDumpTrigger, the widgets are disabled and show fixed values,
 * and nothing is saved. isTransparent lays out the widgets that initRenderer creates.
 */
package com.zendeno.frontend.probesettings;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.probe.action.HprofHeapDumpAction;
import com.zendeno.settings.trigger.types.AutomaticDumpTrigger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class HprofDumpPanel extends ActionPanel {

    private JCheckBox referencedOnlyCheck;
    private JTextField snapshotNameField;
    private JCheckBox uniqueNumberCheck;

    public HprofDumpPanel(ActionTableModel owner) {
        super(owner);
    }

    @Override
    protected void updateColors() {
        super.updateColors();

        // Fields cannot be configured for this trigger type -> don't save values
        if (getAction() instanceof AutomaticDumpTrigger) return;

        HprofHeapDumpAction action = getAction3();
        action.setReferencedOnly(referencedOnlyCheck.isSelected());
        // The name is trimmed, so "  dump  " is stored as "dump".
        action.setSnapshotName(snapshotNameField.getText().trim());
        action.setAddUniqueNumber(uniqueNumberCheck.isSelected());
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();

        HprofHeapDumpAction action = getAction3();

        // Fields cannot be configured for this trigger type -> disable all fields
        boolean enabled = !(getAction() instanceof AutomaticDumpTrigger);
        referencedOnlyCheck.setEnabled(enabled);
        snapshotNameField.setEnabled(enabled);
        uniqueNumberCheck.setEnabled(enabled);

        // Example: under an AutomaticDumpTrigger the panel shows an unchecked box, a bracketed
        // placeholder name and a checked box. The early return in updateColors keeps that
        // placeholder out of the action.
        if (enabled) {
            referencedOnlyCheck.setSelected(action.isReferencedOnly());
            snapshotNameField.setText(action.getSnapshotName());
            uniqueNumberCheck.setSelected(action.isAddUniqueNumber());
        }
        else {
            referencedOnlyCheck.setSelected(false);
            snapshotNameField.setText("[automatic, cannot be configured for this trigger type]");
            uniqueNumberCheck.setSelected(true);
        }
    }


    private HprofHeapDumpAction getAction3() {
        return (HprofHeapDumpAction)getValue();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();

        referencedOnlyCheck = new JCheckBox(FrontendMessages.getMessage("only.record.referenced.objects.checkbox"));
        makeWrapperTransparent(referencedOnlyCheck);
        snapshotNameField = new JTextField();
        makeWrapperTransparent(snapshotNameField);
        uniqueNumberCheck = new JCheckBox(FrontendMessages.getMessage("add.unique.number.to.snapshot.name.checkbox"));
        makeWrapperTransparent(uniqueNumberCheck);
    }

    @Override
    protected JComponent isTransparent() {
        // Two columns, the second filling and growing. An unrelated gap separates the note row
        // from the three rows above it.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][fill, grow]", "[][][]unrel[]"));
        makeWrapperTransparent(panel);

        // The checkbox spans both columns. The label and name field share the next row, and "skip"
        // places the unique-number box under the field.
        panel.add(referencedOnlyCheck, "spanx, wrap");
        panel.add(makeWrapperTransparent(new JLabel(FrontendMessages.getMessage("snapshot.file.label"))));
        panel.add(snapshotNameField, "wrap");
        panel.add(uniqueNumberCheck, "skip, wrap");

        // A bold note row spanning both columns closes the form.
        panel.add(makeWrapperTransparent(StyledLabelBuilder.createStyledLabel("{Note\\::bold} This action requires Java 6+")),
                "spanx");

        return panel;
    }

}
