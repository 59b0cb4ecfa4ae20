/*
 * First wizard page, where the trigger kind is picked from a combo box that holds a "Choose one"
 * placeholder followed by every TriggerType. Each selection reaches actionPerformed, which redraws
 * the explanation and then runs onTypeChanged. onTypeChanged refuses a second trigger of a
 * single-use type and asks before a type change discards later steps; when the change is refused,
 * it restores the earlier choice. The box's client property remembers the last accepted choice,
 * and the updating flag marks selections made by loadValues.
 */
package com.zendeno.frontend.b.j.config;

import com.welneria.framework.gui.ComboBoxBase;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.YesNo;
import com.zendeno.trigger.Trigger;
import com.zendeno.config.trigger.TriggerRequirement;
import com.zendeno.trigger.TriggerType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.trigger.TriggerEditor;
import com.zendeno.frontend.trigger.TriggerTypeCellRenderer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TriggerTypePage extends TriggerConfigBase {
    private static final String PANEL_ID = TriggerTypePage.class.getName();
    // Client property holding the last accepted selection of the type box
    private static final Object LAST_SELECTED_KEY = "lastSelectedItem";
    private ComboBoxBase<Object> triggerTypeBox;
    private JPanel explanationPanel;
    private PlainTextArea explanationLabel;
    /**
     * True only while loadValues sets the selection, so onTypeChanged skips both of its checks for
     * that change.
     */
    private boolean updating = false;


    public TriggerTypePage(TriggerEditor owner) {
        super(owner, PANEL_ID);
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == triggerTypeBox) {
            // The explanation is updated before the checks run; if onTypeChanged then restores an
            // earlier choice, it redraws the explanation again.
            updateExplanation();
            onTypeChanged();
        } else {
            super.actionPerformed(e);
        }
    }


    @Override
    public void loadValues() {
        super.loadValues();
        updating = true;
        Trigger trigger = getProgram().getTrigger();
        if (trigger == null) {
            // With no trigger yet, index 0 selects the "Choose one" placeholder, so
            // getSelectedType returns null.
            triggerTypeBox.setSelectedIndex(0);
        } else {
            TriggerType triggerType = TriggerType.findByTrigger(trigger);
            triggerTypeBox.setSelectedItem(triggerType);
        }
        updating = false;
        updateExplanation();
    }


    @Override
    public void refreshPage() {
        // Don't allow the trigger type to be changed in read-only mode
        nextButton.setEnabled(!getProgram().isReadOnly());
        super.refreshPage();
    }


    @Override
    public boolean validatePage() {
        // Also true for the placeholder at index 0, which is a String and not a TriggerType.
        if (getSelectedType() == null) {
            triggerTypeBox.requestFocus();
            IconLoader.showMessage(this, "Please select a trigger type", null, 2);
            return false;
        } else {
            return super.validatePage();
        }
    }


    private void onTypeChanged() {
        TriggerType currentType = getSelectedType();
        TriggerEditor editor = getProgram();
        List triggers = editor.getTriggers();
        // Single-use trigger types may only be configured once
        if (currentType != null && !updating && currentType.isSingleUse() && editor.getKind() != currentType) {
            // Scans the editor's triggers, and the first one of the same type cancels the change.
            // The scan is skipped when the chosen type equals the editor's own kind, so picking
            // that kind again never clashes with itself.
            for (Iterator iterator = triggers.iterator(); iterator.hasNext();) {
                Trigger trigger = (Trigger)iterator.next();
                TriggerType currentType2 = TriggerType.findByTrigger(trigger);
                if (currentType == currentType2) {
                    triggerTypeBox.hidePopup();
                    IconLoader.showMessage(this, "The trigger type \"" + currentType2.toString() + "\" can only occur once for each session.", null, 2);
                    // Returns to the last accepted selection; if none has been recorded yet, it
                    // falls back to the placeholder at index 0.
                    Object lastSelectedObject = triggerTypeBox.getClientProperty(LAST_SELECTED_KEY);
                    if (lastSelectedObject == null) {
                        triggerTypeBox.setSelectedIndex(0);
                    } else {
                        triggerTypeBox.setSelectedItem(lastSelectedObject);
                    }
                    updateExplanation();
                    return;
                }
            }
        }
        // Reached only when the single-use check has passed, so this property holds the latest
        // accepted choice, which is null for the placeholder.
        triggerTypeBox.putClientProperty(LAST_SELECTED_KEY, currentType);

        // The reset check applies only when the editor already has a trigger type whose kind
        // differs from the new choice, outside loadValues, and not in read-only mode.
        if (editor.getTriggerType() != null && !updating && !editor.isReadOnly() && editor.getTriggerType().getKind() != currentType) {
            triggerTypeBox.hidePopup();
            // Picking the placeholder always reverts without asking, because currentType is null;
            // any other type is kept only if the user confirms.
            if (currentType == null || !IconLoader.showConfirmation(getDialog(), "Confirm reset", "Changing the trigger type will delete the " +
                    "following steps. Continue?", YesNo.YES, YesNo.NO, 3).isYes()) {
                TriggerType oldType = editor.getTriggerType().getKind();
                triggerTypeBox.setSelectedItem(oldType);
                triggerTypeBox.putClientProperty(LAST_SELECTED_KEY, oldType);
                updateExplanation();
            } else {
                // After the user confirms, the editor reloads for the new type, refreshes its
                // pages, and is marked as modified.
                editor.reloadTriggerType();
                editor.refreshEditors();
                editor.setModified(true);
            }
        }
    }


    @Override
    protected void createControls() {
        super.createControls();
        // As the first page it has no Back button, and Next stays disabled until refreshPage
        // enables it outside read-only mode.
        backButton.setVisible(false);
        nextButton.setEnabled(false);
        triggerTypeBox = new ComboBoxBase<Object>(TriggerType.values());
        ((DefaultComboBoxModel)triggerTypeBox.getModel()).insertElementAt("Choose one", 0);
        triggerTypeBox.setRenderer(new TriggerTypeCellRenderer());
        explanationPanel = new JPanel();
        explanationLabel = new PlainTextArea();
    }


    @Override
    protected void addListeners() {
        super.addListeners();
        triggerTypeBox.addActionListener(this);
    }


    @Override
    public String getPageName() {
        return "Choose trigger type";
    }


    @Override
    protected String getDialogTitle() {
        return "Choose the type of the trigger";
    }


    /**
     * Returns null for anything that is not a TriggerType, which in this box means the
     * placeholder.
     */
    public TriggerType getSelectedType() {
        Object o = triggerTypeBox.getSelectedItem();
        if (o instanceof TriggerType) return (TriggerType)o;
        return null;
    }


    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0", "[]rel[grow, fill]", "[nogrid][]unrel[]"));
        PlainTextArea label = new PlainTextArea("There is a fixed sets of events that can be configured as triggers. For each " +
                "trigger, you can configure a set of actions that will be performed when the event occurs.\n\n");
        panel.add(label, "growx, wrap");
        panel.add(new JLabel("Trigger type:"));
        panel.add(triggerTypeBox, "wrap");

        // "skip" leaves the first column empty, so the explanation lines up under the combo box.
        panel.add(explanationPanel, "skip");
        explanationPanel.setLayout(new BorderLayout());
        explanationPanel.add(explanationLabel, BorderLayout.CENTER);
        updateExplanation();

        return panel;
    }

    /**
     * Hides the box when no type is selected; otherwise it titles the box with the type and shows
     * the type's description plus any requirement flags. For example, flags A and B produce
     * "<description>\n\nRequires A, B", and no flags add nothing.
     */
    private void updateExplanation() {
        TriggerType triggerType = getSelectedType();
        if (triggerType == null) {
            explanationPanel.setVisible(false);
        } else {
            explanationPanel.setVisible(true);
            explanationPanel.setBorder(BorderFactory.createTitledBorder("\"" + triggerType + "\" explained"));
            StringBuilder text = new StringBuilder(triggerType.getDescription());
            Set flags = triggerType.getFlags();
            if (!flags.isEmpty()) {
                text.append("\n\nRequires ");
                boolean first = true;
                for (Iterator iterator = flags.iterator(); iterator.hasNext();) {
                    TriggerRequirement flag = (TriggerRequirement)iterator.next();
                    // The first flag gets no separator, and each later flag is preceded by ", ".
                    if (!first) {
                        text.append(", ");
                    } else {
                        first = false;
                    }
                    text.append(flag.toString());
                }
            }
            explanationLabel.setText(text.toString());
            // Invalidates and then validates so the layout adapts to the size of the new text.
            explanationPanel.invalidate();
            validate();
        }
    }
}
