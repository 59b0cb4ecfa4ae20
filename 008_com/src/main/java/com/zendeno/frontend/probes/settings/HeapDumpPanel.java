/*
 * Edits a SnapshotAction: whether only referenced objects are recorded, the snapshot file name,
 * and whether a unique number is appended. Both directions depend on the trigger returned by
 * getConfigService(). For an OomTrigger, update disables the three controls and shows fixed
 * placeholder values, and reset returns before writing anything or calling super.reset(), so the
 * action keeps its stored values. For any other trigger, update loads the action's values and
 * reset writes the trimmed file name and both flags back.
 */
package com.zendeno.frontend.probes.settings;

import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import com.zendeno.action.SnapshotAction;
import com.zendeno.trigger.standard.OomTrigger;

public class HeapDumpPanel extends TriggerPanel {
    private JCheckBox referencedOnlyCheck;
    private JTextField snapshotNameField;
    private JCheckBox uniqueNumberCheck;

    public HeapDumpPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    public void reset() {
        // The heap dump settings of out-of-memory triggers cannot be configured
        if (getConfigService() instanceof OomTrigger)
            return;

        SnapshotAction settings = getSettings();
        settings.setOnlyReferenced(referencedOnlyCheck.isSelected());
        // Leading and trailing whitespace is trimmed, so "  heap " is stored as "heap".
        settings.setSnapshotFile(snapshotNameField.getText().trim());
        settings.setNumbered(uniqueNumberCheck.isSelected());

        super.reset();
    }

    @Override
    protected void update() {
        super.update();
        SnapshotAction settings = getSettings();

        // Computed once so that the enabled state and the choice of displayed values below always
        // agree.
        boolean enabled = !(getConfigService() instanceof OomTrigger);

        referencedOnlyCheck.setEnabled(enabled);
        snapshotNameField.setEnabled(enabled);
        uniqueNumberCheck.setEnabled(enabled);

        if (enabled) {
            referencedOnlyCheck.setSelected(settings.isOnlyReferenced());
            snapshotNameField.setText(settings.getSnapshotFile());
            uniqueNumberCheck.setSelected(settings.isNumbered());
        }
        else {
            referencedOnlyCheck.setSelected(false);
            // This placeholder is only displayed; for such triggers reset never reads it back,
            // because it returns early.
            snapshotNameField.setText("[automatic, cannot be configured for this trigger type]");
            uniqueNumberCheck.setSelected(true);
        }
    }

    private SnapshotAction getSettings() {
        return (SnapshotAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        referencedOnlyCheck = new JCheckBox("Only record referenced objects");
        styleComponent(referencedOnlyCheck);

        snapshotNameField = new JTextField();
        styleTextField(snapshotNameField);
        uniqueNumberCheck = new JCheckBox("Add a unique number to the snapshot name");
        styleComponent(uniqueNumberCheck);
    }

    @Override
    protected JComponent createBody() {
        JPanel result = new JPanel(
                new MigLayout("insets 0", "[][fill, grow]", "[][][]unrel[]"));
        styleComponent(result);
        result.add(referencedOnlyCheck, "spanx, wrap");
        result.add(styleComponent(new JLabel("Snapshot file:")));
        result.add(snapshotNameField, "wrap");
        // skip leaves the label column empty, so the checkbox lines up under the text field.
        result.add(uniqueNumberCheck, "skip, wrap");
        result.add(styleComponent(StyledLabelBuilder.createStyledLabel("{Note\\::bold} This action requires Java 6+")),
                "spanx");
        return result;
    }
}
