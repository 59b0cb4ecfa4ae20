/*
 * Trigger editor for the CPU threshold type; it reports TriggerType.CPU_THRESHOLD and supplies a
 * CpuThresholdPanel built from its context, which ThresholdTrigger places first among its panels.
 */
package com.zendeno.frontend.settings.triggers.types;

import com.zendeno.frontend.settings.triggers.panels.CpuThresholdPanel;
import com.zendeno.frontend.settings.triggers.panels.ThresholdPanel;
import com.zendeno.trigger.TriggerType;

/**
 * @view <b>Trigger: CPU Threshold</b>
 */
public class CpuThresholdTrigger extends ThresholdTrigger {
    @Override
    public TriggerType getTriggerType() {
        return TriggerType.CPU_THRESHOLD;
    }

    @Override
    protected ThresholdPanel createThresholdPanel() {
        return new CpuThresholdPanel(getContext());
    }
}
