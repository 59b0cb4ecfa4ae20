/*
 * Shows the allocation call-tree view settings by wrapping a single AllocationPanel and delegating
 * loading and saving to it. The panel edits the global per-view allocation settings from
 * ConfigManager. getSettings, by contrast, reports the session's allocation call-tree config.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.backend.viewsettings.ComparisonConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class AllocationCallTreeSettings extends ValueSelector {
    private AllocationPanel callTreePanel;
    /**
     * createComponents passes this flag as AllocationPanel's third argument, which decides whether
     * the cumulate check box section is laid out.
     */
    private boolean cumulative;

    public AllocationCallTreeSettings(MainWindow frame, boolean cumulative) {
        super(frame);

        this.cumulative = cumulative;

        setApplyButtonVisible(false);

        setupDialog();
    }

    @Override
    public ComparisonConfig getSettings() {
        // This is a different object from the backend AllocationSettings that the embedded panel
        // edits.
        return getSession().getAllocationCallTreeConfig();
    }

    @Override
    protected void updateControls() {
        callTreePanel.loadSettings();
    }

    @Override
    protected boolean applyChanges() {
        // Passes on the panel's result, which in the shown code is always true.
        return callTreePanel.saveSettings();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The false argument makes the panel use getAllocationSettings rather than the total-value
        // settings.
        callTreePanel = new AllocationPanel(this, false, cumulative);
    }

    @Override
    protected void buildPanel() {
        super.buildPanel();

        setTitle(FrontendMessages.getMessage("allocation.call.tree.settings.title"));

        getContentPanel().add(callTreePanel);
    }
}
