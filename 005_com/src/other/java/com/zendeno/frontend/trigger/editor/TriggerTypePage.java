/*
 * Lets the user pick a TriggerType from a combo box whose index 0 holds a placeholder string. Each
 * combo action refreshes a titled detail panel with the type's description and required Java
 * features, then applySelection checks the choice. A singleton type already used by another
 * trigger is refused and rolled back. Changing the type of an existing definition asks for
 * confirmation before the editor restarts it. The updating flag keeps both checks out of
 * selections made by loadSettings.
 */
package com.zendeno.frontend.trigger.editor;

import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.trigger.JavaFeature;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.triggers.ChooserCellRenderer;
import com.zendeno.frontend.triggers.TriggerEditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class TriggerTypePage extends TriggerConfigPage
{
    private static final String pageName = TriggerTypePage.class.getName();
    /**
     * Client property key on the combo under which the last accepted selection is kept, for
     * rolling back a refused choice.
     */
    private static final Object selectionKey = "lastSelectedItem";

    private GenericComboBox<Object> typeCombo;
    private JPanel detailPanel;
    private HtmlLabel detailText;
    /**
     * True only while loadSettings sets the combo, so that applySelection, if reached meanwhile,
     * skips the singleton check and the reset prompt.
     */
    private boolean updating = false;

    public TriggerTypePage(TriggerEditor parent)
    {
        super(parent, pageName);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == typeCombo)
        {
            updateDetails();
            // Details are refreshed first so they match the new choice; applySelection calls
            // updateDetails again if it rolls the choice back.
            applySelection();
        }
        else
        {
            super.actionPerformed(e);
        }
    }

    @Override
    public void loadSettings()
    {
        super.loadSettings();

        updating = true;
        Trigger trigger = getEditor().getTrigger();
        if (trigger == null)
        {
            // With no trigger the placeholder at index 0 is selected, which leaves getSelectedType
            // returning null.
            typeCombo.setSelectedIndex(0);
        }
        else
        {
            typeCombo.setSelectedItem(TriggerType.fromTrigger(trigger));
        }
        updating = false;
        updateDetails();
    }

    @Override
    public void updateControls()
    {
        // Next stays disabled while the editor reports a rest phase; this is set before the
        // superclass update runs.
        nextButton.setEnabled(!getEditor().hasRestPhase());

        super.updateControls();
    }

    @Override
    public boolean validatePage()
    {
        // The placeholder, or any item that is not a TriggerType, counts as no selection. Focus
        // returns to the combo, a warning is shown, and the page fails validation.
        if (getSelectedType() == null)
        {
            typeCombo.requestFocus();
            DialogUtil.showMessage(this, FrontendMessages.getMessage("select.trigger.type.alert"), null, JOptionPane.WARNING_MESSAGE);
            return false;
        }

        return super.validatePage();
    }

    private void applySelection()
    {
        TriggerType newSelection = getSelectedType();
        TriggerEditor editor = getEditor();
        // initSources is called on every selection, whether or not the singleton check below needs
        // its list.
        List<Trigger> allTriggers = editor.initSources();
        // The check applies only to singleton types that differ from the editor's current type, so
        // reselecting the type the trigger already has is never refused.
        if (newSelection != null && !updating && newSelection.isSingleton() && editor.getTriggerType() != newSelection)
        {
            for (Trigger trigger : allTriggers)
            {
                TriggerType triggerType = TriggerType.fromTrigger(trigger);
                if (newSelection == triggerType)
                {
                    typeCombo.hidePopup();
                    DialogUtil.showMessage(this, FrontendMessages.getMessage("trigger.type.0.only.once.alert", triggerType.toString()), null, JOptionPane.WARNING_MESSAGE);
                    // The rollback goes to the last accepted selection, or to the placeholder if
                    // no selection has been stored yet.
                    Object prevSelectedItem = typeCombo.getClientProperty(selectionKey);
                    if (prevSelectedItem == null)
                        typeCombo.setSelectedIndex(0);
                    else
                        typeCombo.setSelectedItem(prevSelectedItem);
                    updateDetails();
                    return;
                }
            }
        }
        // This is reached only when the choice was not refused, so the stored value is an accepted
        // selection, which is null for the placeholder.
        typeCombo.putClientProperty(selectionKey, newSelection);
        if (editor.getTypeInfo() != null && !updating)
        {
            // Choosing the placeholder restores the old type without asking. Any other differing
            // type asks first: YES restarts the definition, reloads the phase and marks the editor
            // modified, while NO restores the old type.
            if (!editor.hasRestPhase() && editor.getTypeInfo().getTriggerType() != newSelection)
            {
                typeCombo.hidePopup();
                if (newSelection != null && DialogUtil.confirm(getOwnerWindow(), Messages.getString("confirm.reset.alert"),
                    FrontendMessages.getMessage("confirm.reset.trigger.message"),
                    ConfirmChoice3.YES, ConfirmChoice3.NO, 3).isAffirmative())
                {
                    editor.startDefinition();
                    editor.reloadPhase();
                    editor.setModified(true);
                }
                else
                {
                    TriggerType oldTriggerType = editor.getTypeInfo().getTriggerType();
                    typeCombo.setSelectedItem(oldTriggerType);
                    typeCombo.putClientProperty(selectionKey, oldTriggerType);
                    updateDetails();
                }
            }
        }
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        helpButton.setVisible(false);
        // Next starts disabled; updateControls later sets it from the editor's rest phase state.
        nextButton.setEnabled(false);
        typeCombo = new GenericComboBox<Object>(TriggerType.values());
        ((DefaultComboBoxModel)typeCombo.getModel()).insertElementAt("[" + FrontendMessages.getMessage("choose.one.menu") + "]", 0);
        typeCombo.setRenderer(new ChooserCellRenderer());
        detailPanel = new JPanel();
        detailText = new HtmlLabel();
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();

        typeCombo.addActionListener(this);
    }

    @Override
    public String getIndexLabel()
    {
        return FrontendMessages.getMessage("choose.trigger.type.index.label");
    }

    @Override
    protected String getPageTitle()
    {
        return FrontendMessages.getMessage("choose.trigger.type.label");
    }

    public TriggerType getSelectedType()
    {
        Object selectedItem = typeCombo.getSelectedItem();
        return selectedItem instanceof TriggerType ? (TriggerType)selectedItem : null;
    }

    @Override
    protected JPanel createContentPanel()
    {
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0", "[]rel[grow, fill]", "[nogrid][]unrel[]"));
        panel.add(new MessageLabel(FrontendMessages.getText(
          "trigger.type.config",
          "There is a fixed sets of events that can be configured as triggers. " +
          "For each trigger, you can configure a set of actions that will be performed " +
          "when the event occurs.\n\n"
        )), "growx, wrap");
        panel.add(new JLabel(FrontendMessages.getMessage("trigger.type.label")));
        panel.add(typeCombo, "wrap");
        // skip places the detail panel in the second column under the combo, leaving the label
        // column empty in that row.
        panel.add(detailPanel, "skip");
        detailPanel.setLayout(new BorderLayout());
        detailPanel.add(detailText, BorderLayout.CENTER);
        // Called once here so the detail panel's visibility matches the combo's selection when the
        // panel is built.
        updateDetails();

        return panel;
    }

    private void updateDetails()
    {
        TriggerType type = getSelectedType();
        if (type == null)
        {
            detailPanel.setVisible(false);
        }
        else
        {
            detailPanel.setVisible(true);
            Border titledBorder = BorderFactory.createTitledBorder(FrontendMessages.getMessage(
                    "0.explained", type));
            // The title comes from a message formatted with the type, and the empty border adds 5
            // pixels of padding inside it.
            Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
            detailPanel.setBorder(BorderFactory.createCompoundBorder(titledBorder, emptyBorder));

            StringBuilder sb = new StringBuilder(type.getDescription());
            Set<JavaFeature> requiredFeatures = type.getRequiredFeatures();
            if (!requiredFeatures.isEmpty())
            {
                // With features F and G, the text becomes the description, two HTML line breaks,
                // the trigger.requires message, a space and "F, G". An empty feature set adds
                // nothing.
                sb.append("<br/><br/>");
                sb.append(FrontendMessages.getMessage("trigger.requires"));
                sb.append(" ");
                boolean first = true;
                for (JavaFeature javaFeature : requiredFeatures)
                {
                    if (!first)
                    {
                        sb.append(", ");
                    }
                    else
                    {
                        first = false;
                    }
                    sb.append(javaFeature.toString());
                }
            }
            detailText.setText(sb.toString());

            // The text length changes the panel's height, so the panel is invalidated and the page
            // revalidated to lay it out again.
            detailPanel.invalidate();
            validate();
        }
    }
}
