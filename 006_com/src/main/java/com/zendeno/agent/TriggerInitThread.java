package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.triggers.TriggerManager;

/**
 * Daemon thread that reads the trigger configuration and applies it to the probes, so class
 * loading is not held up and the thread does not keep the JVM alive.
 */
final class TriggerInitThread extends Thread {
    TriggerInitThread(String s) {
        super(s);
        setDaemon(true);
    }

    public void run() {
        ProbeHandler.updateProbeConfig(TriggerManager.initialize());
    }
}
