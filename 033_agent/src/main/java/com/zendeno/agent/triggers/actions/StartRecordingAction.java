/*
 * Starts each recording kind whose flag the RecordingTrigger base class read from the config. The
 * kinds are independent, so any mix can be enabled. Allocation and CPU recordings also pass their
 * own reset-data flags.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.api.agent.Controller;

public class StartRecordingAction extends RecordingTrigger {

    public StartRecordingAction(ConfigElement configElement) {
        super(configElement);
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
        if (methodStatsEnabled)
            Controller.startMethodStatsRecording();
    }

}
