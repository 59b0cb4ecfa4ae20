/*
 * Trigger settings dialog with two tabs, one listing the triggers and one for message output.
 */
package com.zendeno.frontend.trigger;

import com.welneria.framework.gui.StackedDialog;
import com.zendeno.frontend.session.AbstractConfigDialog;
import com.zendeno.frontend.views.ProfilerWindow;

public class TriggerSettingsPage extends AbstractConfigDialog
{
    /**
     * Constructor for trigger settings dialog.
     * @param parent parent component
     * @param mainFrame main frame
     */
    public TriggerSettingsPage(StackedDialog parent, ProfilerWindow mainFrame) {
        super(parent, mainFrame);
        // Run after the parent constructor so that the tabs from createTabs are built once the
        // base dialog exists.
        initDialog();
    }

    protected String getDialogTitle() {
        return "Trigger Settings";
    }

    protected void createTabs() {
        super.createTabs();
        addTab("Triggers", new TriggersPage(this));
        addTab("Output", new OutputSettingsPanel(this));
    }
}
