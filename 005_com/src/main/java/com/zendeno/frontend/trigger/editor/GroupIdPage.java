/*
 * Edits whether the editor's trigger uses a group ID, and what that ID is. The check box enables
 * the text field through actionPerformed, and loadSettings fills both controls from the trigger.
 * validatePage requires a non-empty ID only when the box is ticked. saveSettings writes the box
 * state and the trimmed ID back.
 */
package com.zendeno.frontend.trigger.editor;

import com.welneria.framework.gui.MessageLabel;
import com.zendeno.trigger.Trigger;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.triggers.TriggerEditor;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class GroupIdPage
    extends TriggerConfigPage
{
    private static final String pageName = GroupIdPage.class.getName();

    private JCheckBox groupCheckBox;
    private JTextField groupIdField;

    public GroupIdPage(TriggerEditor editor)
    {
        super(editor, pageName);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == groupCheckBox)
        {
            updateFieldState();
        }
        else
        {
            super.actionPerformed(e);
        }
    }

    @Override
    protected String getPageTitle()
    {
        return FrontendMessages.getMessage("set.group.id.label");
    }

    @Override
    public String getIndexLabel()
    {
        return FrontendMessages.getMessage("group.id.index.label");
    }

    @Override
    public void loadSettings()
    {
        super.loadSettings();

        Trigger trigger = getTrigger();
        groupCheckBox.setSelected(trigger.isUseGroupId());
        groupIdField.setText(trigger.getGroupId());
        // JCheckBox.setSelected fires no ActionEvent, so the field's enabled state is set here
        // explicitly after loading.
        updateFieldState();
    }

    @Override
    public boolean validatePage()
    {
        // An unticked box passes without checking the field. A ticked box needs checkRequired to
        // succeed, and only then is the superclass check evaluated.
        return (!groupCheckBox.isSelected() ||
                checkRequired(pageName, groupIdField, FrontendMessages.getMessage("enter.group.id.alert"))) &&
               super.validatePage();
    }

    @Override
    protected void saveSettings()
    {
        super.saveSettings();

        Trigger trigger = getTrigger();
        trigger.setUseGroupId(groupCheckBox.isSelected());
        // The ID is saved, trimmed, even when the box is off, so the trigger keeps it alongside a
        // false useGroupId.
        trigger.setGroupId(groupIdField.getText().trim());
    }

    private Trigger getTrigger()
    {
        return getEditor().getTrigger();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        groupCheckBox = new JCheckBox(FrontendMessages.getMessage("set.group.id.for.trigger.checkbox"));
        groupIdField = new JTextField();
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();

        groupCheckBox.addActionListener(this);
    }

    @Override
    protected JPanel createContentPanel()
    {
        // The layout has two columns: the check box sits in the first and the field grows in the
        // second. The message label spans both columns and wraps to start the next row.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][grow]", "[]"));
        panel.add(new MessageLabel(FrontendMessages.getText(
          "trigger.group.config",
          "You can use the controller API or in the ZendeNo MBean to enable and disable sets of triggers with the same group ID.\n\n" +
          "If you wish to enable or disable this trigger in that way, please configure a group ID below.\n\n"
        )), "spanx, growx, wrap");
        panel.add(groupCheckBox);
        panel.add(groupIdField, "growx");

        return panel;
    }

    private void updateFieldState()
    {
        groupIdField.setEnabled(groupCheckBox.isSelected());
    }
}
