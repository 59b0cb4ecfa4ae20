/*
 * Editor for the JVM start trigger, which has no type-specific settings panel: it shows only the
 * actions, description, group and enabled panels from TriggerPanelBase, in that order.
 */
package com.zendeno.frontend.settings.triggers.types;

import com.zendeno.frontend.triggers.TriggerPanelBase;
import com.zendeno.frontend.settings.triggers.panels.TriggerPanel;
import com.zendeno.trigger.TriggerType;

/**
 * @view <b>Trigger: JVM Start</b>
 */
public class JvmStartTrigger extends TriggerPanelBase {
    @Override
    public TriggerType getTriggerType() {
        return TriggerType.JVM_START;
    }

    @Override
    protected TriggerPanel[] getPanels() {
        return new TriggerPanel[] { getActionsPanel(), getDescriptionPanel(), getGroupPanel(), getEnabledPanel() };
    }
}
