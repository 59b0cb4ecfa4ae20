/*
 * Edits an MBean snapshot action: the label row from the base class plus a second text field
 * holding a regular expression for MBean object names. Save and load run through the base first
 * and then handle the regex, so the item has to be both a LabelledModel and a
 * TriggerMBeanSnapshotAction.
 */
package com.zendeno.frontend.trigger.action;

import com.welneria.framework.gui.SpinnerFactory;
import com.zendeno.trigger.action.TriggerMBeanSnapshotAction;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MBeanSnapshotEditor extends LabelledTextEditor {
    private JTextField regexField;

    public MBeanSnapshotEditor(ActionSelector parent) {
        super(parent);
    }

    @Override
    public void onFocusTarget(String target) {
        super.onFocusTarget(target);
        // Adds the "regexp" focus target; the base call has already handled "label".
        if (target.equals("regexp")) {
            regexField.requestFocus();
        }
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        // Trimmed like the label. Per the info text shown beside the field, an empty value
        // includes all MBeans.
        getLabelModel().setObjectNameRegex(regexField.getText().trim());
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        TriggerMBeanSnapshotAction labelModel = getLabelModel();
        regexField.setText(labelModel.getObjectNameRegex());
    }

    /**
     * Separate from the base class's private getter of the same name; this one casts to the
     * snapshot action to reach the regex.
     */
    private TriggerMBeanSnapshotAction getLabelModel() {
        return (TriggerMBeanSnapshotAction)getItem();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        regexField = new JTextField();
        registerComponent(regexField);
    }

    @Override
    protected void addComponents(JPanel panel) {
        super.addComponents(panel);
        // Added after the base rows, so the regex row sits under the label row.
        panel.add(registerComponent(new JLabel(FrontendMessages.getMessage("mbean.regex.label"))));
        SpinnerFactory.addLabeledRowDefault(regexField, "growx|", panel, FrontendMessages.getText("mbean.regex.info", "If empty, all MBeans will be included in the snapshot.<p>You can optionally specify a regular expression to filter MBean object names that should be included.</p>"));
    }

    @Override
    protected String getInfoText() {
        return FrontendMessages.getText("mbean.snapshot.label.info", "An optional label for the MBean snapshot. If you leave it empty, only the time of the dump will be shown in the UI.");

    }
}
