/*
 * Option dialog where the user chooses to create a new method trigger or to add to an existing
 * one, picking that trigger from a list. initComponents builds the radio group and list, and
 * addListeners routes the radio group's events to actionPerformed, which turns the list on or off.
 * setTriggers refills the list and keeps the earlier selection where it can. validateSelection
 * refuses EXISTING mode when no trigger is selected. Callers read getMode and getSelectedTrigger
 * once the dialog closes.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.SessionWindow;
import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers2.MethodInvocationTrigger;
import com.zendeno.frontend.triggers.ui.TriggerNameRenderer;
import com.zendeno.frontend.tables.OptionPanel;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class TriggerSelectionDialog extends OptionPanel {

    private static final String HELP_ID = "zendeno.sessions.triggers.addToTriggerDialog";

    private static final int DEFAULT_WIDTH  = 500;
    private static final int DEFAULT_HEIGHT = 400;

    private EnumRadioGroup<TriggerMode> modeSelector;
    private JList triggerList;
    private JScrollPane listScroll;

    public TriggerSelectionDialog(SessionWindow parent) {
        super(parent, "Select target trigger");
    }

    public TriggerMode getMode() {
        // Returns the TriggerMode of the selected radio button; AddTriggerAction compares it with
        // NEW.
        return modeSelector.getSelectedKey();
    }

    public MethodInvocationTrigger getSelectedTrigger() {
        // Null when nothing is selected. The cast holds because setTriggers fills the model only
        // with MethodInvocationTrigger objects.
        return (MethodInvocationTrigger) triggerList.getSelectedValue();
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // Only clicks on the mode buttons change the list state; all other events, such as the
        // base dialog's own buttons, go to the superclass.
        if (modeSelector.containsButton(src)) {
            updateListEnabled();
        } else {
            super.actionPerformed(e);
        }
    }

    public void setTriggers(List<MethodInvocationTrigger> triggers) {
        // The old selection is read before the model is replaced, because a new model drops it.
        // setSelectedValue then selects it again by equality; if the trigger is absent from the
        // new list, nothing stays selected.
        Trigger selectedTrigger = (Trigger) triggerList.getSelectedValue();
        DefaultListModel listModel = new DefaultListModel();
        for (MethodInvocationTrigger trigger : triggers) {
            listModel.addElement(trigger);
        }
        triggerList.setModel(listModel);
        if (selectedTrigger != null) {
            triggerList.setSelectedValue(selectedTrigger, true);
        }
    }

    protected String getDialogId() {
        return HELP_ID;
    }

    protected String getMessage() {
        return "Select the trigger for which the selected method should be intercepted:";
    }

    protected int getDialogWidth() {
        return DEFAULT_WIDTH;
    }

    protected int getDialogHeight() {
        return DEFAULT_HEIGHT;
    }

    protected void initComponents() {
        super.initComponents();
        modeSelector = new EnumRadioGroup<TriggerMode>(TriggerMode.values());
        triggerList = new JList();
        triggerList.setCellRenderer(new TriggerNameRenderer());
        listScroll = new JScrollPane(triggerList);
        // Called once at build time so the list's enabled state matches the initial radio
        // selection.
        updateListEnabled();
    }

    protected void addListeners() {
        super.addListeners();
        modeSelector.addActionListener(this);
    }

    protected JComponent createContentPane() {
        // One growing column and three rows: the two radio buttons stacked with no gap, then a
        // third row that grows and fills, giving the list all spare height.
        JPanel content = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[]0[]0[grow, fill]"));
        content.add(modeSelector.getButton(TriggerMode.NEW));
        content.add(modeSelector.getButton(TriggerMode.EXISTING));
        // The list is offset by the inherited GAP_BEFORE value, which sets it apart from the radio
        // buttons.
        content.add(listScroll, "grow, gapbefore" + GAP_BEFORE);
        return content;
    }

    // the trigger list is only usable when adding to an existing trigger
    private void updateListEnabled() {
        triggerList.setEnabled(modeSelector.isKeySelected(TriggerMode.EXISTING));
    }

    protected boolean validateSelection() {
        // On a false result the warning has been shown and focus moves to the list so the user can
        // pick a trigger; NEW mode always passes.
        if (getMode() == TriggerMode.EXISTING && getSelectedTrigger() == null) {
            FrontendUtil.showMessage(getOwner(), "Please select an existing method invocation trigger.",
                JOptionPane.WARNING_MESSAGE);
            triggerList.requestFocus();
            return false;
        }
        return true;
    }

}
