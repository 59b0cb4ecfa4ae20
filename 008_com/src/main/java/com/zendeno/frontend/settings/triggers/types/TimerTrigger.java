/*
 * Editor for the timer trigger: initComponents adds a TimerPanel after the base components, and
 * getPanels puts it before the actions, description, group and enabled panels.
 */
package com.zendeno.frontend.settings.triggers.types;

import com.zendeno.frontend.triggers.TriggerPanelBase;
import com.zendeno.frontend.settings.triggers.panels.TimerPanel;
import com.zendeno.frontend.settings.triggers.panels.TriggerPanel;
import com.zendeno.trigger.TriggerType;

/**
 * @view <b>Trigger: Timer</b>
 */
public class TimerTrigger extends TriggerPanelBase {
    private TimerPanel timerPanel;

    @Override
    public TriggerType getTriggerType() {
        return TriggerType.TIMER;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // getPanels reads this field, so it holds null until initComponents has run.
        timerPanel = new TimerPanel(getContext());
    }

    @Override
    protected TriggerPanel[] getPanels() {
        return new TriggerPanel[] { timerPanel, getActionsPanel(), getDescriptionPanel(), getGroupPanel(),
            getEnabledPanel() };
    }
}
