/*
 * A wizard page where the user picks the trigger's type from a combo box whose first entry is a
 * "Choose one" placeholder. Each selection change runs two steps. updateExplanation shows the
 * type's description and Java requirements. onTypeChanged rejects a second one-shot trigger of a
 * kind the session already has, and asks for confirmation before an existing trigger of another
 * type is replaced. The last accepted selection is kept as a client property on the combo box so
 * that a rejected choice can be undone. The updating flag stops the selection made in
 * refreshValues from triggering these checks.
 */
package com.zendeno.frontend.sessions.triggers.wizard.pages;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.MessageLabel;
import com.app.ui.YesNoOption;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.triggers.JavaRequirement;
import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers.TriggerType;
import com.zendeno.frontend.triggers.ui.SetItemRenderer;
import com.zendeno.frontend.triggers.ui.TriggerWizard;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TriggerTypePage extends SettingsPanel {

    private static final String pageName = TriggerTypePage.class.getName();
    // client property holding the last accepted selection of the type box
    private static final Object selectedItemKey = "lastSelectedItem";


    /**
     * Holds the placeholder string at index 0, followed by all TriggerType values; getSelectedType
     * maps the placeholder to null.
     */
    private JComboBox typeBox;

    private JPanel explanationPanel;
    private MessageLabel explanationLabel;

    // set while the selection is loaded from the trigger
    private boolean updating = false;


    public TriggerTypePage(TriggerWizard parent) {
        super(parent, pageName);
    }


    // begin ActionListener ========================================================

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == typeBox) {
            updateExplanation();
            onTypeChanged();
        } else {
            super.actionPerformed(e);
        }
    }

    // end ActionListener ==========================================================


    // begin SettingsPanel =========================================================

    public void refreshValues() {
        super.refreshValues();

        // JComboBox also fires action events when the selection is set in code. The flag stops
        // onTypeChanged from warning or prompting while the stored type is shown. A null trigger
        // selects the placeholder.
        updating = true;
        Trigger trigger = getWizard().getTrigger();
        if (trigger == null) {
            typeBox.setSelectedIndex(0);
        } else {
            typeBox.setSelectedItem(TriggerType.fromTrigger(trigger));
        }
        updating = false;
        updateExplanation();
    }


    public void updateState() {
        // The type can't be changed while the wizard reports isRest; the base update runs after
        // this.
        controlsPanel.setEnabled(!getWizard().isRest());
        super.updateState();
    }


    public boolean validateInput() {
        // The placeholder yields null, so leaving "Choose one" selected blocks the page with a
        // warning and moves focus to the box.
        if (getSelectedType() == null) {
            typeBox.requestFocus();
            FrontendUtil.showMessage(this, "Please select a trigger type", JOptionPane.WARNING_MESSAGE);
            return false;
        } else {
            return super.validateInput();
        }
    }

    // end SettingsPanel ===========================================================


    private void onTypeChanged() {
        TriggerType selected = getSelectedType();
        TriggerWizard wizard = getWizard();
        List triggers = wizard.getTriggers();
        if (selected != null && !updating) {
            // The duplicate check is skipped when the selected type equals the wizard's trigger
            // kind, so the trigger being edited is not counted against itself. Otherwise, any
            // session trigger of that one-shot type causes the choice to be rejected. The last
            // accepted item is restored, or the placeholder if none was stored, and the method
            // returns before the new value is recorded.
            if (selected.isOneShot() && wizard.getTriggerKind() != selected) {

                Iterator it = triggers.iterator();
                while (it.hasNext()) {
                    Trigger trigger = (Trigger)it.next();
                    TriggerType type = TriggerType.fromTrigger(trigger);
                    if (selected == type) {
                        typeBox.hidePopup();
                        FrontendUtil.showMessage(this,
                                "The trigger type \"" + type.toString() + "\" can only occur once for each session.",
                                JOptionPane.WARNING_MESSAGE);
                        Object lastSelectedItem = typeBox.getClientProperty(selectedItemKey);
                        if (lastSelectedItem == null) {
                            typeBox.setSelectedIndex(0);
                        } else {
                            typeBox.setSelectedItem(lastSelectedItem);
                            updateExplanation();
                        }
                        return;
                    }
                }
            }
        }
        // Reached only when the choice was accepted; this is the value a later rejection restores.
        typeBox.putClientProperty(selectedItemKey, selected);

        // If a type is already defined and differs from the new one, the user must confirm,
        // because defineTrigger rebuilds the trigger and its following steps. Picking the
        // placeholder gives null, which skips the dialog and goes straight back to the old type,
        // just as answering No does. Both of these paths also reset the stored last selection to
        // the old type.
        if (wizard.getTriggerType() != null && !updating && !wizard.isRest()) {
            if (wizard.getTriggerType().getType() != selected) {
                typeBox.hidePopup();

                if (selected != null && FrontendApplication.showChoice(getPageComponent(),
                        "Changing the trigger type will delete the following steps. Continue?",
                        YesNoOption.YES, YesNoOption.NO,
                        JOptionPane.QUESTION_MESSAGE) == YesNoOption.YES) {
                    wizard.defineTrigger();
                    wizard.refreshPhase();
                    wizard.setModified(true);
                } else {
                    TriggerType oldSelection = wizard.getTriggerType().getType();
                    typeBox.setSelectedItem(oldSelection);
                    typeBox.putClientProperty(selectedItemKey, oldSelection);
                    updateExplanation();
                }
            }
        }
    }


    protected void createControls() {
        super.createControls();

        // The base class's extra controls are hidden and the controls panel starts out disabled;
        // updateState later enables it whenever the wizard does not report isRest.
        extraControls.setVisible(false);
        controlsPanel.setEnabled(false);

        typeBox = new JComboBox(TriggerType.values());
        DefaultComboBoxModel boxModel = (DefaultComboBoxModel)typeBox.getModel();
        boxModel.insertElementAt("Choose one", 0);
        typeBox.setRenderer(new SetItemRenderer());

        explanationPanel = new JPanel();
        explanationLabel = new MessageLabel();
    }


    protected void addListeners() {
        super.addListeners();
        typeBox.addActionListener(this);
    }


    public String getPageTitle() {
        return "Choose trigger type";
    }


    protected String getHint() {
        return "Choose the type of the trigger";
    }


    public TriggerType getSelectedType() {
        Object selectedItem = typeBox.getSelectedItem();
        if (selectedItem instanceof TriggerType) {
            return (TriggerType)selectedItem;
        } else {
            return null;
        }
    }


    protected JPanel createContent() {
        JPanel content = new JPanel(new MigLayout("fillx, insets 0",
                "[]rel[grow, fill]", "[nogrid][]unrel[]"));

        content.add(new MessageLabel(
                "There is a fixed sets of events that can be configured as triggers. "
                        + "For each trigger, you can configure a set of actions "
                        + "that will be performed when the event occurs.\n"
                        + "\n"), "growx, wrap");

        content.add(new JLabel("Trigger type:"));
        content.add(typeBox, "wrap");
        content.add(explanationPanel, "skip, wrap");

        explanationPanel.setLayout(new BorderLayout());
        explanationPanel.add(explanationLabel, BorderLayout.CENTER);

        // Called once here so that the panel starts out hidden or filled to match whatever the box
        // has selected at build time.
        updateExplanation();

        return content;
    }


    private void updateExplanation() {
        TriggerType selected = getSelectedType();
        if (selected == null) {
            explanationPanel.setVisible(false);
        } else {
            explanationPanel.setVisible(true);
            explanationPanel.setBorder(BorderFactory.createTitledBorder("\"" + selected + "\" explained"));

            // With two requirements A and B, this builds the description followed by "\n\nRequires
            // A, B". The first flag puts a comma before every item except the first. With no
            // requirements, only the description is shown.
            StringBuffer explanation = new StringBuffer(selected.getDescription());
            Set requirements = selected.getJavaRequirements();
            if (!requirements.isEmpty()) {
                explanation.append("\n\nRequires ");
                boolean first = true;
                Iterator it = requirements.iterator();
                while (it.hasNext()) {
                    if (first) {
                        first = false;
                    } else {
                        explanation.append(", ");
                    }
                    JavaRequirement req = (JavaRequirement)it.next();
                    explanation.append(req.toString());
                }
            }

            explanationLabel.setText(explanation.toString());
            // New label text can change the label's height, so the panel is invalidated and the
            // page revalidated to lay it out again.
            explanationPanel.invalidate();
            validate();
        }
    }

}
