/*
 * Wizard page that sets whether the trigger uses a group ID and what that ID is. A check box turns
 * the text field on or off through actionPerformed and updateFieldState. loadValues fills both
 * controls from the trigger, validatePage checks the field only while the box is ticked, and
 * saveValues stores the flag and the trimmed ID.
 */
package com.zendeno.frontend.b.j.config;

import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.trigger.Trigger;
import com.zendeno.frontend.trigger.TriggerEditor;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class GroupIdPage extends TriggerConfigBase {
    private static final String PANEL_ID = GroupIdPage.class.getName();

    private JCheckBox groupIdCheckBox;
    private JTextField groupIdField;

    public GroupIdPage(TriggerEditor owner) {
        super(owner, PANEL_ID);
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the check box turns the field on or off here; events from other sources go to the
        // base handler.
        if (e.getSource() == groupIdCheckBox) {
            updateFieldState();
        } else {
            super.actionPerformed(e);
        }
    }


    @Override
    protected String getDialogTitle() {
        return "Set group ID";
    }


    @Override
    public String getPageName() {
        return "Group ID";
    }


    @Override
    public void loadValues() {
        super.loadValues();
        Trigger trigger = getTrigger();
        groupIdCheckBox.setSelected(trigger.isUseGroupId());
        groupIdField.setText(trigger.getGroupId());
        // Matches the field's enabled state to the loaded flag; for example, an unticked box
        // leaves the field disabled.
        updateFieldState();
    }

    @Override
    public boolean validatePage() {
        // With the box unticked, the ID text is not validated at all. With it ticked,
        // validateField must succeed before the superclass check runs.
        return (!groupIdCheckBox.isSelected() ||
                validateField(PANEL_ID, groupIdField, "group ID")) &&
                super.validatePage();
    }


    @Override
    protected void saveValues() {
        super.saveValues();
        Trigger trigger = getTrigger();
        trigger.setUseGroupId(groupIdCheckBox.isSelected());
        // The ID text is saved, trimmed of surrounding spaces, even when the box is unticked.
        trigger.setGroupId(groupIdField.getText().trim());
    }

    private Trigger getTrigger() {
        return getProgram().getTrigger();
    }


    @Override
    protected void createControls() {
        super.createControls();
        groupIdCheckBox = new JCheckBox("Set Group ID for this trigger:");
        groupIdField = new JTextField();
    }


    @Override
    protected void addListeners() {
        super.addListeners();
        groupIdCheckBox.addActionListener(this);
    }


    @Override
    protected JPanel createPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0", "[][grow]", "[]"));
        PlainTextArea label = new PlainTextArea("You can use the controller API or in the ZendeNo MBean to enable and disable sets of triggers " +
                "with the same group ID.\n\nIf you wish to enable or disable this trigger in that way, please " +
                "configure a group ID below.\n\n");
        // The help text spans both columns and then wraps, so the check box and the field share
        // the next row and the field takes the extra width.
        p.add(label, "spanx, growx, wrap");
        p.add(groupIdCheckBox);
        p.add(groupIdField, "growx");

        return p;
    }

    private void updateFieldState() {
        groupIdField.setEnabled(groupIdCheckBox.isSelected());
    }
}
