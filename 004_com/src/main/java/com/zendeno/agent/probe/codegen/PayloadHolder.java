/*
 * Holds one payload and a counter; takePayload hands the payload out once and leaves the slot
 * null.
 */
package com.zendeno.agent.probe.codegen;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * holder to store payload if needed
 */
public class PayloadHolder {
    public BasePayloadInfo payload;
    public int count = 0;

    public BasePayloadInfo takePayload() {
        BasePayloadInfo result = payload;
        payload = null;
        return result;
    }
}
