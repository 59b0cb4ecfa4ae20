/*
 * Trigger action that starts each recording kind flagged by the parent class. Allocation and CPU
 * recording also pass their own reset flags.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StartRecordingAction extends RecordingAction
{

    public StartRecordingAction(XMLElement el)
    {
        super(el);
    }

    public void execute()
    {
        if(telemetry)
            ControllerImpl.startVMTelemetryRecording();
        if(thread)
            ControllerImpl.startThreadProfiling();
        if(allocation)
            ControllerImpl.startAllocRecording(allocationReset);
        if(cpu)
            ControllerImpl.startCPURecording(cpuReset);
        if(methodStats)
            ControllerImpl.startMethodStatsRecording();
        // Complexity recording is switched on through a setter instead of a start call.
        if(complexity)
            ControllerImpl.setComplexityRecording(true);
    }

}
