/*
 * A payload record for one RMI client or server call; it is filled with timing and an id when
 * constructed and reports a fixed type code.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class RmiPayloadInfo extends BasePayloadInfo {
    public RmiPayloadInfo(ProbeContext contextImpl, String operation) {
        super(contextImpl, operation);
        ProbeHandler.fillTimingAndId(contextImpl, this);
    }

    @Override
    public int getType() {
        return -32;
    }
}
