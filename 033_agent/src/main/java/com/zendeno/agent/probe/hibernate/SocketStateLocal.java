/*
 * Gives each thread its own SocketState, created on the first get, for SocketProbe's enter-to-exit
 * bookkeeping.
 */
package com.zendeno.agent.probe.hibernate;

class SocketStateLocal extends ThreadLocal {
    private final SocketProbe this$0;

    SocketStateLocal(SocketProbe socketProbe) {
        this$0 = socketProbe;
    }

    protected Object initialValue() {
        return new SocketState();
    }
}
