/*
 * Trigger definition for the CPU_THRESHOLD type; its threshold page from ThresholdTrigger is a
 * CpuLoadPage tied to the owning editor.
 */
package com.zendeno.frontend.b.j.trigger;

import com.zendeno.trigger.TriggerType;
import com.zendeno.frontend.b.j.config.CpuLoadPage;
import com.zendeno.frontend.b.j.config.ThresholdConfigPanel;

public class CpuThresholdTrigger extends ThresholdTrigger {

    @Override
    public TriggerType getKind() {
        return TriggerType.CPU_THRESHOLD;
    }


    @Override
    protected ThresholdConfigPanel createThresholdPage() {
        return new CpuLoadPage(getOwner());
    }
}
