/*
 * One thread's query state: the operation payload, an optional nested timing, and pending
 * telemetry. start and stop bracket a nested interval, during which recordPayload skips the query,
 * and endDuration subtracts that interval before emitting.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.api.agent.probe.InterceptorContext;

class RecordingState
{
    OperationPayload operation;
    BasePayloadInfo timing;
    boolean suspended;
    public PendingTelemetry pendingTelemetry;
    boolean paused;

    public void reset() {
        // Leaves paused and pendingTelemetry as they are.
        operation = null;
        timing = null;
    }

    public void start(InterceptorContextImpl contextImpl)
    {
        if(operation != null)
        {
            paused = true;
            timing = ProbeHandler.fillTiming(contextImpl, new BasePayloadInfo());
        }
    }

    public void stop(InterceptorContext contextImpl)
    {
        if(timing != null)
        {
            timing.calculateTime(contextImpl);
        }
        paused = false;
    }
}
