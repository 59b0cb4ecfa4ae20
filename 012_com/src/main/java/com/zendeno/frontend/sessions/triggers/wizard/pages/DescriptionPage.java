/*
 * A wizard page that chooses between an automatic and a manual description for the trigger and
 * holds the manual text. The mode radio group and the text field are created in createControls,
 * wired in addListeners and laid out in createContent. refreshValues loads both values from the
 * wizard's trigger, and beforeValidate stores them back. Mode changes from a click and from a
 * refresh both go through updateDescriptionEnabled, so the text field is editable only in manual
 * mode.
 */
package com.zendeno.frontend.sessions.triggers.wizard.pages;

import com.app.ui.EnumRadioGroup;
import com.app.ui.MessageLabel;
import com.A.A.B.undo.UndoableTextField;
import com.zendeno.frontend.triggers.DescriptionType;
import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers.ui.TriggerWizard;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class DescriptionPage extends SettingsPanel {

    private static final String pageName = DescriptionPage.class.getName();


    private EnumRadioGroup<DescriptionType> modeSelector;
    private JTextField descriptionField;


    // constructors ================================================================

    public DescriptionPage(TriggerWizard parent) {
        super(parent, pageName);
    }


    // begin ActionListener ========================================================

    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        // A click on any radio button of the mode group only toggles the text field; every other
        // event goes to the base class.
        if (modeSelector.containsButton(source)) {
            updateDescriptionEnabled();
        }
        else {
            super.actionPerformed(event);
        }
    }

    // end ActionListener ==========================================================


    // begin SettingsPanel =========================================================

    protected String getHint() {
        return "Set description for this trigger";
    }

    public String getPageTitle() {
        return "Description";
    }


    public void refreshValues() {
        super.refreshValues();
        Trigger trigger = getTrigger();
        modeSelector.selectKey(trigger.getDescriptionType());
        descriptionField.setText(trigger.getManualDescription());
        // Called explicitly so that the field's enabled state matches the loaded mode, whether or
        // not selectKey notifies listeners.
        updateDescriptionEnabled();
    }


    public boolean validateInput() {
        boolean manualIsValid;
        // In automatic mode the text is not checked, so an empty field passes; in manual mode
        // validateField must accept it. Because of the && order, the base validation runs only
        // after the manual check has succeeded.
        if (modeSelector.getSelectedKey() == DescriptionType.AUTOMATIC) {
            manualIsValid = true;
        }
        else {
            manualIsValid = validateField(pageName, descriptionField, "description");
        }
        return manualIsValid && super.validateInput();
    }

    // end SettingsPanel ===========================================================


    protected void beforeValidate() {
        super.beforeValidate();
        Trigger trigger = getTrigger();
        trigger.setDescriptionType(modeSelector.getSelectedKey());
        // Both values are stored even in automatic mode, so text typed earlier is kept if the user
        // switches back to manual. The text is saved trimmed: "  nightly " is stored as "nightly".
        trigger.setManualDescription(descriptionField.getText().trim());
    }


    // private helper elements =================================================

    private Trigger getTrigger() {
        return getWizard().getTrigger();
    }

    // end private helper elements =============================================


    protected void createControls() {
        super.createControls();
        modeSelector = new EnumRadioGroup<DescriptionType>(DescriptionType.values());
        descriptionField = new UndoableTextField();
    }


    protected void addListeners() {
        super.addListeners();
        modeSelector.addActionListener(this);
    }


    protected JPanel createContent() {
        // The zero row gaps keep the two radio buttons and the text field together as one block
        // below the explanation.
        JPanel content = new JPanel(new MigLayout("fillx, insets 0, wrap", "[grow]", "[][]0[]0[]"));

        content.add(new MessageLabel("The description is displayed in the list of triggers.\n"
                + "\n"
                + "By default, the trigger has an automatic description. If you have many triggers or "
                + "if you create trigger sets, you can enter an alternative description to "
                + "document the purpose of this trigger.\n"
                + "\n"), "growx");

        content.add(modeSelector.getButton(DescriptionType.AUTOMATIC));
        content.add(modeSelector.getButton(DescriptionType.MANUAL));

        // Indents the field by the inherited gapBefore amount, which sets it off under the manual
        // option.
        content.add(descriptionField, "growx, gapbefore " + gapBefore);

        return content;
    }


    private void updateDescriptionEnabled() {
        descriptionField.setEnabled(modeSelector.getSelectedKey() == DescriptionType.MANUAL);
    }

}
