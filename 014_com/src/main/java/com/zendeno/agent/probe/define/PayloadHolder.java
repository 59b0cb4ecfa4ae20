/*
 * Holds one payload and a mode; takePayload hands the payload out once and leaves the field null.
 */
package com.zendeno.agent.probe.define;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadHolder {
    public BasePayloadInfo payload;
    public int mode;

    public PayloadHolder() {
    }

    public BasePayloadInfo takePayload() {
        BasePayloadInfo temp = this.payload;
        this.payload = null;
        return temp;
    }
}
