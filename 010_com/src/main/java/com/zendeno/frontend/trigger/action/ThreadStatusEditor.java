/*
 * Edits an override-thread-status action with a single combo box of thread states, placed after a
 * caption. Load selects the action's stored status, and save writes the combo's selected status
 * back.
 */
package com.zendeno.frontend.trigger.action;

import com.zendeno.trigger.action.OverrideThreadStatusAction;
import com.zendeno.core.model.threads.ThreadState;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.common.threads.ThreadStatusComboBox;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThreadStatusEditor extends ActionEditor {
    private ThreadStatusComboBox statusCombo;

    public ThreadStatusEditor(ActionSelector parent) {
        super(parent);
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        // Writes whatever status the combo reports as selected.
        getStatusModel().setThreadStatus(statusCombo.getSelectedStatus());
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        OverrideThreadStatusAction model = getStatusModel();
        statusCombo.setSelectedItem(model.getThreadStatus());
    }

    private OverrideThreadStatusAction getStatusModel() {
        return (OverrideThreadStatusAction)getItem();
    }


    @Override
    protected void createComponents() {
        super.createComponents();
        statusCombo = new ThreadStatusComboBox(ThreadState.NET_IO, true);
        registerComponent(statusCombo);
    }

    @Override
    protected JComponent createPanel() {
        // Two columns, so the caption and the combo share one row.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][]", "[]"));
        registerComponent(panel);
        panel.add(registerComponent(new JLabel(FrontendMessages.getMessage("set.thread.status.label"))));
        panel.add(statusCombo);
        return panel;
    }
}
