package com.zendeno.agent.probe.data;

import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeContext;

/**
 * The payload a script probe records for one call: the text its script returned, with the
 * probe's payload type.
 */
public class ProbePayload extends BasePayloadInfo {
    private final int type;

    public ProbePayload(ProbeContext context, String description, int type) {
        super(context, description);
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * The payload as it goes into the call tree.
     */
    public BasePayloadInfo getPayloadInfo() {
        return this;
    }
}
