/*
 * Edits a thread dump action: the inherited label field plus a checkbox for including virtual
 * threads. The checkbox is loaded from and saved to the action after the base class handles the
 * label.
 */
package com.zendeno.frontend.trigger.action;

import com.zendeno.trigger.action.ThreadDumpAction;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ThreadDumpTriggerEditor extends LabelledTextEditor {
    /**
     * Component name given to the checkbox, so other code can find it by name.
     */
    public static final String INCLUDE_VIRTUAL_THREADS_CHECKBOX = "includeVirtualThreadsCheckBox";

    private JCheckBox includeVirtualThreadsCheckBox;

    public ThreadDumpTriggerEditor(ActionSelector parent) {
        super(parent);
    }

    @Override
    protected String getInfoText() {
        return FrontendMessages.getText("thread.dump.label.info", "An optional label for the thread dump. If you leave it empty, only the time of the dump will be shown in the UI.");
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        // Stores the checkbox state directly on the action.
        getLabelModel().setIncludeVirtualThreads(includeVirtualThreadsCheckBox.isSelected());
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        ThreadDumpAction labelModel = getLabelModel();
        includeVirtualThreadsCheckBox.setSelected(labelModel.isIncludeVirtualThreads());
    }

    private ThreadDumpAction getLabelModel() {
        return (ThreadDumpAction)getItem();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        includeVirtualThreadsCheckBox = new JCheckBox(FrontendMessages.getMessage("include.virtual.threads.checkbox"));
        includeVirtualThreadsCheckBox.setName(INCLUDE_VIRTUAL_THREADS_CHECKBOX);
        registerComponent(includeVirtualThreadsCheckBox);
    }

    @Override
    protected void addComponents(JPanel panel) {
        super.addComponents(panel);
        // spanx puts the checkbox on its own row across both columns, under the label row.
        panel.add(includeVirtualThreadsCheckBox, "spanx");
    }
}
