/*
 * Wraps a CumulateAllocationsPanel in a dialog for the allocation call tree, delegating load and
 * apply to it entirely. Because it passes false as the cumulate flag, the inner panel edits the
 * allocations monitor settings, the same object returned as settings model.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.config.views.ViewSettings;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

public class AllocationCallTreeSettingsPanel extends ConfigurableViewPanel {

    private CumulateAllocationsPanel settingsPanel;
    private boolean showViewMode;

    public AllocationCallTreeSettingsPanel(FrontendContext frontend, boolean showViewMode) {
        super(frontend);
        // Assigned before initialize(); an overridden method reached from there would otherwise
        // still see false.
        this.showViewMode = showViewMode;
        setShowHeader(false);
        initialize();
    }

    @Override
    public ViewSettings getSettingsModel() {
        return getSession().getAllocationsMonitorView();
    }

    @Override
    protected void loadSettings() {
        settingsPanel.load();
    }

    @Override
    protected boolean applySettings() {
        // The inner panel's apply result becomes the dialog's result.
        return settingsPanel.apply();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // false selects the allocations monitor settings rather than the heap walker settings;
        // showViewMode decides whether the cumulate check box section is laid out.
        settingsPanel = new CumulateAllocationsPanel(this, false, showViewMode);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setTitle(FrontendMessages.getMessage("allocation.call.tree.settings.title"));
        getContentPanel().add(settingsPanel);
    }
}
