package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;

/**
 * Daemon thread that hands the Java collector and the protocol version to the native offline
 * communication routine.
 */
final class OfflineCommThread extends Thread {
    final int protocolVersion;

    OfflineCommThread(String s, int protocolVersion) {
        super(s);
        this.protocolVersion = protocolVersion;
        setDaemon(true);
    }

    public void run() {
        Agent.runOfflineComm0(ProbeHandler.getJavaCollector(), protocolVersion);
    }
}
