/*
 * Trigger action that stops each recording kind whose flag the parent class set from XML:
 * telemetry, thread profiling, allocation, CPU, method statistics and complexity. The checks are
 * independent, so one run can stop several kinds.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StopRecordingAction extends RecordingAction
{

    public StopRecordingAction(XMLElement el)
    {
        super(el);
    }

    public void execute()
    {
        if(telemetry)
            ControllerImpl.stopVMTelemetryRecording();
        if(thread)
            ControllerImpl.stopThreadProfiling();
        if(allocation)
            ControllerImpl.stopAllocRecording();
        if(cpu)
            ControllerImpl.stopCPURecording();
        if(methodStats)
            ControllerImpl.stopMethodStatsRecording();
        // Complexity recording has no stop call; it is switched off by passing false to its
        // setter.
        if(complexity)
            ControllerImpl.setComplexityRecording(false);
    }

}
