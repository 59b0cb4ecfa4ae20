/*
 * When fired, stops the recordings selected by the enabled child elements that RecordingTrigger
 * parsed.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.api.agent.Controller;

public class StopRecordingTrigger extends RecordingTrigger {
    public StopRecordingTrigger(ConfigElement config) {
        super(config);
    }

    /**
     * Each flag is checked on its own, so any mix of recordings stops, always in this order. The
     * resetData flags play no part in stopping.
     */
    public void fire() {
        if (telemetryEnabled) {
            Controller.stopVMTelemetryRecording();
        }
        if (threadEnabled) {
            Controller.stopThreadProfiling();
        }
        if (allocationEnabled) {
            Controller.stopAllocRecording();
        }
        if (cpuEnabled) {
            Controller.stopCPURecording();
        }
        if (methodStatsEnabled) {
            Controller.stopMethodStatsRecording();
        }
    }
}
