/*
 * Row editor for an action that sets a thread status, shown as a labelled combo box of statuses.
 * loadFromModel selects the action's stored status in the box, and saveToModel writes the box's
 * selected status back to the action; each runs only after the base class version.
 */
package com.zendeno.frontend.settings.editors;

import com.zendeno.config.trigger.actions.ThreadStatusAction;
import com.zendeno.core.config.threads.ThreadStatusInfo;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.monitor.threads.status.ThreadStatusComboBox;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThreadStatusActionEditor extends ActionEditor {
    private ThreadStatusComboBox statusBox;

    public ThreadStatusActionEditor(ActionTableModel model) {
        super(model);
    }

    @Override
    protected void saveToModel() {
        super.saveToModel();

        ThreadStatusAction action = getThreadStatusAction();
        action.setThreadStatus(statusBox.getSelectedStatus());
    }

    @Override
    protected void loadFromModel() {
        super.loadFromModel();

        ThreadStatusAction action = getThreadStatusAction();
        statusBox.setSelectedItem(action.getThreadStatus());
    }

    private ThreadStatusAction getThreadStatusAction() {
        return (ThreadStatusAction) getItem();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        statusBox = new ThreadStatusComboBox(ThreadStatusInfo.NET_IO, true);
        setupComponent(statusBox);
    }

    @Override
    protected JComponent getEditorComponent() {
        // wrap in the layout constraints breaks after the two columns, so the label and box sit
        // side by side in one row.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][]", "[]"));

        setupComponent(panel);

        panel.add(setupComponent(new JLabel(FrontendMessages.getMessage("set.thread.status.label"))));
        panel.add(statusBox);

        return panel;
    }
}
