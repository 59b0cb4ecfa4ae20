package com.zendeno.agent.trigger.action;

import com.zendeno.agent.trigger.config.AgentConfig;
import com.zendeno.api.agent.Controller;

/**
 * Stops only the recordings whose config element was marked enabled, mirroring the start action.
 */
public class StopRecordingAction extends RecordingAction {

    public StopRecordingAction(AgentConfig agentConfig) {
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
