/*
 * Lets the user choose between an automatic and a manual description for the editor's trigger, and
 * type the manual text. The radio group drives the text field's enabled state through
 * actionPerformed. loadSettings pushes the trigger's values into the controls, and validatePage
 * demands text only in manual mode. saveSettings copies the choice and the trimmed text back to
 * the trigger.
 */
package com.zendeno.frontend.trigger.editor;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.undo.BasePanel;
import com.zendeno.trigger.DescriptionType;
import com.zendeno.trigger.Trigger;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.triggers.TriggerEditor;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class DescriptionPage
    extends TriggerConfigPage
{
    private static final String pageName = DescriptionPage.class.getName();

    private EnumRadioButtonGroup<DescriptionType> modeSelector;
    private JTextField descriptionField;

    public DescriptionPage(TriggerEditor editor)
    {
        super(editor, pageName);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // Events from the radio group only toggle the field; events from any other source go to
        // the superclass handler.
        if (modeSelector.isSourceOf(source))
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
        return FrontendMessages.getMessage("set.trigger.description.label");
    }

    @Override
    public String getIndexLabel()
    {
        return FrontendMessages.getMessage("description.column.index.label");
    }

    @Override
    public void loadSettings()
    {
        super.loadSettings();

        Trigger trigger = getTrigger();
        modeSelector.setSelectedValue(trigger.getDescriptionType());
        descriptionField.setText(trigger.getManualDescription());
        // Refreshing here keeps the field's enabled state matched to the loaded mode, whether or
        // not setting the value fired an event.
        updateFieldState();
    }

    @Override
    public boolean validatePage()
    {
        // In AUTOMATIC mode the required-text check is skipped; otherwise checkRequired must pass.
        // The superclass check runs only if this first part holds, since && short-circuits.
        return (modeSelector.getSelectedValue() == DescriptionType.AUTOMATIC || checkRequired(pageName, descriptionField, FrontendMessages.getMessage("enter.description.alert"))) &&
                super.validatePage();
    }

    @Override
    protected void saveSettings()
    {
        super.saveSettings();

        Trigger trigger = getTrigger();
        trigger.setDescriptionType(modeSelector.getSelectedValue());
        // The text is stored even in AUTOMATIC mode, with leading and trailing spaces dropped,
        // e.g. "  nightly  " becomes "nightly".
        trigger.setManualDescription(descriptionField.getText().trim());
    }

    private Trigger getTrigger()
    {
        return getEditor().getTrigger();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        modeSelector = new EnumRadioButtonGroup<DescriptionType>(DescriptionType.values());
        descriptionField = new BasePanel();
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();

        modeSelector.addActionListener(this);
    }

    @Override
    protected JPanel createContentPanel()
    {
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0, wrap", "[grow]"));
        panel.add(new MessageLabel(FrontendMessages.getText(
          "trigger.description.config",
          "The description is displayed in the list of triggers.\n\n" +
          "By default, the trigger has an automatic description. If you have many triggers or if you " +
          "create trigger sets, you can enter an alternative description to document the purpose of this trigger.\n"
        )), "growx");
        panel.add(modeSelector.getButton(DescriptionType.AUTOMATIC));
        panel.add(modeSelector.getButton(DescriptionType.MANUAL));
        // The field is indented by the inherited indentGap so it sits under the MANUAL option
        // above it.
        panel.add(descriptionField, "growx, gapbefore " + indentGap);

        return panel;
    }

    private void updateFieldState()
    {
        // The text field is editable only while MANUAL is selected.
        descriptionField.setEnabled(modeSelector.getSelectedValue() == DescriptionType.MANUAL);
    }
}
