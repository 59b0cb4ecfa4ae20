/*
 * Connects to a running profiling agent at a host and port: at session start it sends settings to
 * an uninitialized agent, asks for parameter data and starts a timer that polls the VM state until
 * disconnect cancels it.
 */
package com.zendeno.core.comm;

import com.zendeno.core.comm.message.ProfilingSettings;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LiveConnection extends AbstractConnection {
    private ProfilingSettings config;
    private Timer timer;

    public LiveConnection(String host, int port, int configInfo, ProfilingSettings config, AgentListener domAdapter) {
        super(domAdapter, host, port, configInfo, false);
        this.config = config;
    }

    /**
     * Fails with an IOException when the agent is still uninitialized but no settings were given,
     * since nothing could be sent to set it up.
     */
    protected void initSession() throws IOException {
        if (getAgentState() == AgentState.UNINITIALIZED) {
            if (config == null) {
                System.err.println("Error: can only connect to profiling agents started with the nowait option");
                throw new IOException("Error: can only connect to profiling agents started with the nowait option.");
            }
            enqueue(CommandType.SET_CONNECTION_PARAMETERS, config);
        }

        // request the parameter data
        if (config != null) {
            send(CommandType.GET_PARAMETER_DATA);
        }

        // Daemon timer, so it does not keep the JVM alive; the first poll runs at once, then every
        // 500 ms.
        timer = new Timer(true);
        timer.schedule(
            new TimerTask() {
                public void run() {
                    // poll the VM state while connected
                    if (isConnected()) {
                        send(CommandType.GET_VM_STATE); 
                    }
                }
            },
            0,
            500
        );
    }

    protected void onDisconnect() {
        if (timer != null) timer.cancel();
        super.onDisconnect();
    }
}
