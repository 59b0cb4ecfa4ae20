/*
 * Timer task scheduled by LoadInfoConnection.handshake. On each tick it sends GET_VM_STATE, but
 * only while the connection reports itself attached.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.EvalRequestType;

import java.util.TimerTask;

class LoadInfoPollTask extends TimerTask {
    final LoadInfoConnection connection;

    LoadInfoPollTask(LoadInfoConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        if (this.connection.isAttached()) {
            this.connection.send(EvalRequestType.GET_VM_STATE);
        }

    }
}
