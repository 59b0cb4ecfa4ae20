/*
 * Stops each recording type that its config enabled, in the same order as the start action:
 * telemetry, thread, allocation and CPU; the stop calls take no reset flag.
 */
package com.zendeno.agent.trigger.action;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.api.agent.Controller;

public class StopRecordingAction extends RecordingAction {

    public StopRecordingAction(ConfigElement agentConfig) {
        super(agentConfig);
    }

    public void execute() {
        if (telemetryEnabled)
            Controller.stopVMTelemetryRecording();
        if (threadEnabled)
            Controller.stopThreadProfiling();
        if (allocationEnabled)
            Controller.stopAllocRecording();
        if (cpuEnabled)
            Controller.stopCPURecording();
    }
}
