/*
 * Trigger definition for the HEAP_THRESHOLD type; its threshold page from ThresholdTrigger is a
 * HeapSizePage tied to the owning editor.
 */
package com.zendeno.frontend.b.j.trigger;

import com.zendeno.trigger.TriggerType;
import com.zendeno.frontend.b.j.config.HeapSizePage;
import com.zendeno.frontend.b.j.config.ThresholdConfigPanel;

public class HeapThresholdTrigger extends ThresholdTrigger {

    @Override
    public TriggerType getKind() {
        return TriggerType.HEAP_THRESHOLD;
    }


    @Override
    protected ThresholdConfigPanel createThresholdPage() {
        return new HeapSizePage(getOwner());
    }
}
