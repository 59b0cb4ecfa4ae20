/*
 * Asks whether a method should go into a new method invocation trigger or into one of the existing
 * ones. The radio group built in initComponents drives the list: each radio event reaches
 * actionPerformed, which enables the trigger list only for EXISTING. Callers fill the list with
 * setTriggers before showing the dialog and read getChoice and getSelectedTrigger afterwards, and
 * validateInput refuses EXISTING without a selection.
 */
package com.zendeno.frontend.callstack.actions;

import com.sylanex.widgets.EnumRadioGroup;
import com.welneria.framework.gui.SizeConstants;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.standard.MethodInvocationTrigger;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.triggers.TriggerCellRenderer;
import com.zendeno.frontend.views.cpu.dialogs.MessageDialog;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class AddToTriggerDialog extends MessageDialog {

    private static final String DIALOG_KEY = "zendeno.sessions.triggers.addToTriggerDialog";

    private static final int DIALOG_WIDTH = 500;
    private static final int DIALOG_HEIGHT = 400;

    private EnumRadioGroup<TriggerChoice> choices;
    private JList triggerList;
    private JScrollPane scrollPane;

    public AddToTriggerDialog(MainWindow mainWindow) {
        super(mainWindow, "Select target trigger");
    }

    public TriggerChoice getChoice() {
        return choices.getSelected();
    }

    public MethodInvocationTrigger getSelectedTrigger() {
        // The cast holds because setTriggers puts only MethodInvocationTrigger elements into the
        // list; the result is null when nothing is selected.
        return (MethodInvocationTrigger) triggerList.getSelectedValue();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Radio events only toggle the list, and every other event goes to the inherited handler.
        if (choices.isSourceOf(source)) {
            updateListEnabled();
        } else {
            super.actionPerformed(e);
        }
    }

    public void setTriggers(List<MethodInvocationTrigger> triggers) {
        // The old selection is read before the model is replaced so it can be restored. If the
        // same trigger is still in the new list, it is reselected and scrolled into view;
        // otherwise the new model leaves nothing selected.
        Trigger selectedTrigger = (Trigger) triggerList.getSelectedValue();
        DefaultListModel model = new DefaultListModel();
        for (MethodInvocationTrigger methodInvocationTrigger : triggers) {
            model.addElement(methodInvocationTrigger);
        }
        triggerList.setModel(model);

        if (selectedTrigger != null) {
            triggerList.setSelectedValue(selectedTrigger, true);
        }
    }

    @Override
    protected String getDialogKey() {
        return DIALOG_KEY;
    }

    @Override
    protected String getMessage() {
        return "Select the trigger for which the selected method should be intercepted:";
    }

    @Override
    protected int getDialogWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected int getDialogHeight() {
        return DIALOG_HEIGHT;
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        choices = new EnumRadioGroup<TriggerChoice>(TriggerChoice.values());
        triggerList = new JList();
        triggerList.setCellRenderer(new TriggerCellRenderer());

        scrollPane = new JScrollPane(triggerList);

        // Matches the list's enabled state to the radio group's starting selection, since no
        // action event has fired yet.
        updateListEnabled();
    }

    @Override
    protected void attachListeners() {
        super.attachListeners();

        choices.addActionListener(this);
    }

    @Override
    protected JComponent createContentPanel() {
        // A single wrapping column: the two radio buttons sit on rows with zero gap, and the third
        // row grows and fills so the indented trigger list takes the remaining height.
        JPanel contentPanel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[]0[]0[grow, fill]"));

        contentPanel.add(choices.getButton(TriggerChoice.NEW));
        contentPanel.add(choices.getButton(TriggerChoice.EXISTING));
        contentPanel.add(scrollPane, "grow, gapbefore" + SizeConstants.INDENT);

        return contentPanel;
    }

    private void updateListEnabled() {
        triggerList.setEnabled(choices.isEnabledFor(TriggerChoice.EXISTING));
    }

    @Override
    protected boolean validateInput() {
        // Example: with EXISTING chosen and no list selection, the warning appears, focus moves to
        // the list and false is returned; with NEW, the list is not checked.
        if (getChoice() == TriggerChoice.EXISTING && getSelectedTrigger() == null) {
            GuiHelper.showMessage(getDialogOwner(), "Please select an existing method invocation trigger.", JOptionPane.WARNING_MESSAGE);
            triggerList.requestFocus();
            return false;
        }

        return true;
    }
}
