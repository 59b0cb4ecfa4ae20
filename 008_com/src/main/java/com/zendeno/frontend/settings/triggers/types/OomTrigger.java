/*
 * Editor for the out-of-memory trigger, which has no type-specific settings panel: it shows only
 * the actions, description, group and enabled panels from TriggerPanelBase, in that order.
 */
package com.zendeno.frontend.settings.triggers.types;

import com.zendeno.frontend.triggers.TriggerPanelBase;
import com.zendeno.frontend.settings.triggers.panels.TriggerPanel;
import com.zendeno.trigger.TriggerType;

/**
 * @view <b>Trigger: OOM</b>
 */
public class OomTrigger extends TriggerPanelBase {
    @Override
    public TriggerType getTriggerType() {
        return TriggerType.OOM;
    }

    @Override
    protected TriggerPanel[] getPanels() {
        return new TriggerPanel[] { getActionsPanel(), getDescriptionPanel(), getGroupPanel(), getEnabledPanel() };
    }
}
