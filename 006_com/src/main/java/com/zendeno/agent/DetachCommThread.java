/*
 * Daemon thread that passes the shared Java collector and its detachCommId to Agent.runDetachComm0
 * when run.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;

final class DetachCommThread extends Thread {
    final int detachCommId;

    DetachCommThread(String s, int detachCommId) {
        super(s);
        this.detachCommId = detachCommId;
        setDaemon(true);
    }

    public void run() {
        Agent.runDetachComm0(ProbeHandler.getJavaCollector(), detachCommId);
    }
}
