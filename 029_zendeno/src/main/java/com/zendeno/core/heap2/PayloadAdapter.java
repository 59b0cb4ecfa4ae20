/*
 * Presents a BasePayloadInfo through the Payload interface by forwarding each getter to the
 * wrapped info. It keeps no state of its own, so every value reflects the info at the moment it is
 * asked for.
 */
package com.zendeno.core.heap2;

import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.api.platform.structures.Payload;

public class PayloadAdapter implements Payload {
    private final BasePayloadInfo info;

    public PayloadAdapter(BasePayloadInfo info) {
        this.info = info;
    }

    @Override
    public int getType() {
        return info.getType();
    }

    @Override
    public String getDescription() {
        return info.getDescription();
    }

    @Override
    public int getCount() {
        // The Payload count is taken from the info's primary count.
        return info.getPrimaryCount();
    }

    @Override
    public long getRunnableMicro() {
        return info.getRunnableMicro();
    }

    @Override
    public long getWaitingMicro() {
        return info.getWaitingMicro();
    }

    @Override
    public long getBlockedMicro() {
        return info.getBlockedMicro();
    }

    @Override
    public long getNetioMicro() {
        return info.getNetioMicro();
    }

    @Override
    public long getTimeStampMicro() {
        return info.getTimeStampMicro();
    }
}
