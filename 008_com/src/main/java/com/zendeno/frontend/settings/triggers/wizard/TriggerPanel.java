/*
 * First wizard step, where the user picks the trigger type from a combo that starts with a "Choose
 * one" placeholder. Each selection updates an explanation box and then passes two guards. First, a
 * one-shot type already used by another trigger of the session is refused and the combo reverts.
 * Second, changing an already-set kind asks for confirmation before the wizard's kind is refreshed
 * and its steps are cleared. The updatingCombo flag lets loadFromSession set the combo without
 * running either guard, and the last accepted type is kept as a client property on the combo.
 */
package com.zendeno.frontend.settings.triggers.wizard;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.triggers.TriggerKindRenderer;
import com.zendeno.frontend.triggers.TriggerWizard;
import com.zendeno.trigger.JvmRequirement;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;
import com.welneria.framework.gui.YesNo;
import com.sylanex.gui.widgets.WrapTextArea;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TriggerPanel extends StepPanel {
    private static final String NAME = TriggerPanel.class.getName();

    private JComboBox triggerCombo;
    private JPanel explanationPanel;
    private WrapTextArea explanationArea;
    /**
     * True while loadFromSession sets the combo, so the action events that JComboBox fires for
     * that change skip the guards in applyTriggerChange.
     */
    private boolean updatingCombo = false;
    /**
     * Client property key under which the combo remembers the last accepted type, used to revert a
     * refused selection.
     */
    private static final Object LAST_SELECTED_KEY = "lastSelectedItem";


    public TriggerPanel(TriggerWizard wizard) {
        super(wizard, NAME);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == triggerCombo) {
            updateExplanation();
            applyTriggerChange();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void loadFromSession() {
        super.loadFromSession();
        
        updatingCombo = true;
        Trigger trigger = getWizard().getItem();
        if (trigger == null) {
            // Index 0 is the "Choose one" placeholder, shown when the wizard has no trigger yet.
            triggerCombo.setSelectedIndex(0);
        } else {
            triggerCombo.setSelectedItem(TriggerType.forTrigger(trigger));
        }
        updatingCombo = false;
        updateExplanation();
    }

    @Override
    public void updateEditable() {
        // The action button is disabled in createComponents and enabled here only when the wizard
        // is editable.
        actionButton.setEnabled(!getWizard().isReadOnly());
        super.updateEditable();
    }

    @Override
    public boolean validateInput() {
        TriggerType kind = getSelectedType();

        // A null type means the placeholder is still selected.
        if (kind == null) {
            triggerCombo.requestFocus();
            GuiHelper.showMessage(this, "Please select a trigger type", 2);
            return false;
        }
        
        return super.validateInput();
    }

    private void applyTriggerChange() {
        TriggerWizard wizard = getWizard();

        TriggerType newType = getSelectedType();
        List<Trigger> triggers = wizard.getTriggers();
        // a one-shot type that is already used by another trigger is rejected
        if (newType != null && !updatingCombo && newType.isOneShot() && wizard.getKind() != newType) {
            for (Trigger configService : triggers) {
                TriggerType existingType = TriggerType.forTrigger(configService);
                if (newType == existingType) {
                    triggerCombo.hidePopup();
                    GuiHelper.showMessage(this, "The trigger type \"" + existingType.toString() + "\" "
                            + "can only occur once for each session.", 2);
                    // Falls back to the placeholder when no type has been accepted before.
                    Object lastSelectedItem = triggerCombo.getClientProperty(LAST_SELECTED_KEY);
                    if (lastSelectedItem == null) {
                        triggerCombo.setSelectedIndex(0);
                    } else {
                        triggerCombo.setSelectedItem(lastSelectedItem);
                        updateExplanation();
                    }
                    return;
                }
            }
        }

        // Reached only if the one-shot check passed; choosing the placeholder stores null.
        triggerCombo.putClientProperty(LAST_SELECTED_KEY, newType);

        // Confirmation is needed only when kind info exists, no load is running, the wizard is
        // editable and the new selection differs from the kind's current type.
        if (wizard.getKindInfo() != null && !updatingCombo && !wizard.isReadOnly()
                && wizard.getKindInfo().getTriggerType() != newType) {

            triggerCombo.hidePopup();

            boolean changeOK;

            // Choosing the placeholder counts as a refusal without asking, so the combo returns to
            // the current kind.
            changeOK = newType != null
                && GuiHelper.selectEnum(getParentDialog(),
                                        "Changing the trigger type will delete the following steps. Continue?",
                                        YesNo.YES,
                                        YesNo.NO,
                                        3).isYes();

            if (changeOK) {
                // On confirmation the wizard takes the new kind, drops its steps and is marked
                // dirty.
                wizard.refreshKind();
                wizard.clearSteps();
                wizard.setDirty(true);
            } else {
                TriggerType lastType = wizard.getKindInfo().getTriggerType();
                triggerCombo.setSelectedItem(lastType);
                triggerCombo.putClientProperty(LAST_SELECTED_KEY, lastType);
                updateExplanation();
            }
        }
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        helpButton.setVisible(false);
        actionButton.setEnabled(false);
        triggerCombo = new JComboBox(TriggerType.values());
        ((DefaultComboBoxModel)triggerCombo.getModel()).insertElementAt("Choose one", 0);
        triggerCombo.setRenderer(new TriggerKindRenderer());

        explanationPanel = new JPanel();
        explanationArea = new WrapTextArea();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        triggerCombo.addActionListener(this);
    }

    @Override
    public String getTitle() {
        return "Choose trigger type";
    }

    @Override
    protected String getDescription() {
        return "Choose the type of the trigger";
    }

    public TriggerType getSelectedType() {
        Object selected = triggerCombo.getSelectedItem();
        if (selected instanceof TriggerType) {
            return (TriggerType) selected;
        } else {
            return null;
        }
    }

    @Override
    protected JPanel buildContent() {
        String cols = "[]rel[grow, fill]";

        // Three rows: the intro text, the type row, and the explanation in the second column.
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0", cols, "[nogrid][]unrel[]"));
        
        panel.add(new WrapTextArea("There is a fixed sets of events that can be configured as triggers. "
                        + "For each trigger, you can configure a set of actions that will be performed when "
                        + "the event occurs.\n\n"), "growx, wrap");

        panel.add(new JLabel("Trigger type:"));
        panel.add(triggerCombo, "wrap");

        panel.add(explanationPanel, "skip");
        explanationPanel.setLayout(new BorderLayout());
        explanationPanel.add(explanationArea, BorderLayout.CENTER);
        updateExplanation();

        return panel;
    }

    private void updateExplanation() {
        TriggerType type = getSelectedType();
        if (type == null) {
            explanationPanel.setVisible(false);
        } else {
            explanationPanel.setVisible(true);
            String title = "\"" + type + "\" explained";
            explanationPanel.setBorder(BorderFactory.createTitledBorder(title));
            StringBuilder text = new StringBuilder(type.getDescription());
            Set<JvmRequirement> platforms = type.getPlatforms();
            // Platform requirements are appended after a blank line and separated by commas, so
            // two requirements A and B give "Requires A, B".
            if (!platforms.isEmpty()) {
                text.append("\n\nRequires ");
                boolean first = true;
                for (JvmRequirement platform : platforms) {
                    if (first) {
                        first = false;
                    } else {
                        text.append(", ");
                    }
                    text.append(platform.toString());
                }
            }
            explanationArea.setText(text.toString());
            // Marks the box as stale and revalidates this panel so the new text and title are laid
            // out again.
            explanationPanel.invalidate();
            validate();
        }
    }
}
