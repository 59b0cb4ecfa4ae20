/*
 * Shared base for threshold trigger editors: a subclass supplies its threshold panel through
 * createThresholdPanel, initComponents calls that once, and getPanels lists the panel first,
 * followed by the common panels.
 */
package com.zendeno.frontend.settings.triggers.types;

import com.zendeno.frontend.triggers.TriggerPanelBase;
import com.zendeno.frontend.settings.triggers.panels.ThresholdPanel;
import com.zendeno.frontend.settings.triggers.panels.TriggerPanel;

public abstract class ThresholdTrigger extends TriggerPanelBase {
    private ThresholdPanel thresholdPanel;

    protected ThresholdTrigger() {
    }

    /**
     * Called from initComponents after the base components exist; the result is kept in a field
     * and reused rather than rebuilt on each getPanels call.
     */
    protected abstract ThresholdPanel createThresholdPanel();

    @Override
    protected void initComponents() {
        super.initComponents();
        thresholdPanel = createThresholdPanel();
    }

    @Override
    protected TriggerPanel[] getPanels() {
        return new TriggerPanel[] { thresholdPanel, getActionsPanel(), getDescriptionPanel(), getGroupPanel(),
            getEnabledPanel() };
    }
}
