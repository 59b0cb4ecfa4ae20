/*
 * Editor for the method invocation trigger, which shows a MethodInvocationPanel ahead of the
 * shared actions, description, group and enabled panels.
 */
package com.zendeno.frontend.settings.triggers.types;

import com.zendeno.frontend.triggers.TriggerPanelBase;
import com.zendeno.frontend.settings.triggers.panels.MethodInvocationPanel;
import com.zendeno.frontend.settings.triggers.panels.TriggerPanel;
import com.zendeno.trigger.TriggerType;

/**
 * @view <b>Trigger: Method Invocation</b>
 */
public class MethodInvocationTrigger extends TriggerPanelBase {
    private MethodInvocationPanel methodInvocationPanel;

    @Override
    public TriggerType getTriggerType() {
        return TriggerType.METHOD_INVOCATION;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Created only after super.initComponents() has run. getPanels returns this field, so
        // calling getPanels before initComponents would put null in its first slot.
        methodInvocationPanel = new MethodInvocationPanel(getContext());
    }

    @Override
    protected TriggerPanel[] getPanels() {
        return new TriggerPanel[] { methodInvocationPanel, getActionsPanel(),
            getDescriptionPanel(), getGroupPanel(), getEnabledPanel() };
    }
}
