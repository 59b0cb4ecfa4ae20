package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * Per-thread state of SocketProbe: the payload and the byte count an intercepted read or write
 * carries from method entry to exit.
 */
class SocketState {
    BasePayloadInfo payload;
    int count;
}
