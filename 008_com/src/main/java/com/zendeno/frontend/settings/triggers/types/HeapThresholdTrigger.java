/*
 * Trigger editor for the heap threshold type; it reports TriggerType.HEAP_THRESHOLD and supplies a
 * HeapThresholdPanel built from its context, which ThresholdTrigger places first among its panels.
 */
package com.zendeno.frontend.settings.triggers.types;

import com.zendeno.frontend.settings.triggers.panels.HeapThresholdPanel;
import com.zendeno.frontend.settings.triggers.panels.ThresholdPanel;
import com.zendeno.trigger.TriggerType;

/**
 * @view <b>Trigger: Heap Threshold</b>
 */
public class HeapThresholdTrigger extends ThresholdTrigger {
    @Override
    public TriggerType getTriggerType() {
        return TriggerType.HEAP_THRESHOLD;
    }

    @Override
    protected ThresholdPanel createThresholdPanel() {
        return new HeapThresholdPanel(getContext());
    }
}
