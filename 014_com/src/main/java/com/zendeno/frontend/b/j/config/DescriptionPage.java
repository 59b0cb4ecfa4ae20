/*
 * Wizard page where the trigger's description is set to automatic or typed by hand. The radio
 * buttons pick the DescriptionType, and each change goes through actionPerformed to
 * updateFieldState, which enables the text field only for MANUAL. loadValues fills both controls
 * from the trigger. validatePage checks the text only when MANUAL is selected, and saveValues
 * writes the mode and the trimmed text back.
 */
package com.zendeno.frontend.b.j.config;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.zendeno.config.trigger.DescriptionType;
import com.zendeno.trigger.Trigger;
import com.zendeno.frontend.trigger.TriggerEditor;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class DescriptionPage extends TriggerConfigBase {
    private static final String PANEL_ID = DescriptionPage.class.getName();
    private RadioButtonGroup<DescriptionType> descriptionModeGroup;
    private JTextField descriptionField;


    public DescriptionPage(TriggerEditor owner) {
        super(owner, PANEL_ID);
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Events from the radio buttons only switch the text field on or off; events from any
        // other source go to the base class handler.
        if (descriptionModeGroup.contains(source)) {
            updateFieldState();
        } else {
            super.actionPerformed(e);
        }
    }


    @Override
    protected String getDialogTitle() {
        return "Set description for this trigger";
    }


    @Override
    public String getPageName() {
        return "Description";
    }


    @Override
    public void loadValues() {
        super.loadValues();
        Trigger trigger = getTrigger();
        descriptionModeGroup.setSelected(trigger.getDescriptionType());
        descriptionField.setText(trigger.getManualDescription());
        // Runs after the mode is set, so the field's enabled state matches the loaded mode; for
        // example, AUTOMATIC leaves the field disabled.
        updateFieldState();
    }


    @Override
    public boolean validatePage() {
        // Short-circuits: with AUTOMATIC the field is never checked, so an empty description is
        // accepted. With MANUAL, validateField must pass first and then the superclass check.
        return ((descriptionModeGroup.getSelected() == DescriptionType.AUTOMATIC) ||
                validateField(PANEL_ID, descriptionField, "description")) &&
                super.validatePage();
    }


    @Override
    protected void saveValues() {
        super.saveValues();
        Trigger trigger = getTrigger();
        trigger.setDescriptionType(descriptionModeGroup.getSelected());
        // The text is stored trimmed in both modes, so leading and trailing spaces never reach the
        // trigger.
        trigger.setManualDescription(descriptionField.getText().trim());
    }

    private Trigger getTrigger() {
        return getProgram().getTrigger();
    }


    @Override
    protected void createControls() {
        super.createControls();
        descriptionModeGroup = new RadioButtonGroup<DescriptionType>(DescriptionType.values());
        descriptionField = new UndoableTextField();
    }


    @Override
    protected void addListeners() {
        super.addListeners();
        descriptionModeGroup.addActionListener(this);
    }


    @Override
    protected JPanel createPanel() {
        JPanel p = new JPanel(new MigLayout("fillx, insets 0, wrap", "[grow]", "[][]0[]0[]"));
        PlainTextArea label = new PlainTextArea("The description is displayed in the list of triggers.\n\n" +
                "By default, the trigger has an automatic description. If you have many triggers or if you " +
                "create trigger sets, you can enter an alternative description to document the purpose of " +
                "this trigger.\n\n");
        p.add(label, "growx");
        p.add(descriptionModeGroup.getButton(DescriptionType.AUTOMATIC));
        p.add(descriptionModeGroup.getButton(DescriptionType.MANUAL));
        // The inherited gap indents the text field under the two radio buttons.
        p.add(descriptionField, "growx, gapbefore " + gap);

        return p;
    }


    private void updateFieldState() {
        descriptionField.setEnabled(descriptionModeGroup.getSelected() == DescriptionType.MANUAL);
    }
}
