/*
 * Starts each recording type that its config enabled, in the fixed order telemetry, thread,
 * allocation and CPU, and passes the parsed resetData flags to the allocation and CPU starts.
 */
package com.zendeno.agent.trigger.action;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.api.agent.Controller;

public class StartRecordingAction extends RecordingAction {

    public StartRecordingAction(ConfigElement agentConfig) {
        super(agentConfig);
    }

    public void execute() {
        if (telemetryEnabled)
            Controller.startVMTelemetryRecording();
        if (threadEnabled)
            Controller.startThreadProfiling();
        if (allocationEnabled)
            Controller.startAllocRecording(allocationResetData);
        if (cpuEnabled)
            Controller.startCPURecording(cpuResetData);
    }
}
