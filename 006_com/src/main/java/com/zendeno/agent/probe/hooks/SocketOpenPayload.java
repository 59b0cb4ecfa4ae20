/*
 * Payload for socket open, read and write events that wraps a control object descriptor and
 * reports type -11.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

class SocketOpenPayload extends BasePayloadInfo {

    SocketOpenPayload(Object controlObject) {
        super(controlObject);
    }

    @Override
    public int getType() {
        return -11;
    }
}
