/*
 * Runs the native communication loop on the given port from a daemon thread, handing it the Java
 * collector.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AnnotationHandler;

/**
 * Daemon status is set in the constructor because it must be set before start; the thread then
 * never keeps the VM alive.
 */
class OfflineListenerThread extends Thread {
    private final int port;

    OfflineListenerThread(String name, int port) {
        super(name);
        this.port = port;
        setDaemon(true);
    }

    public void run() {
        Agent.enterCommunication(AnnotationHandler.getJavaCollector(), port);
    }
}
