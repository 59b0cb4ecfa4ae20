package com.zendeno.core.model;

/**
 * What the probe list asks of the connection to a profiled JVM: which probes its VM supports,
 * how to name that VM in messages, and whether the agent was attached to a running JVM.
 */
public interface AgentConnection {

    /**
     * Whether the agent was loaded at startup or attached later.
     */
    enum AttachState {
        TRUE,
        FALSE
    }

    boolean isProcessIoSupported();

    boolean isFileProbeSupported();

    boolean isExceptionProbeSupported();

    boolean isJava6OrHigher();

    /**
     * A short description of the profiled VM for messages, for example "IBM VMs".
     */
    String getVmDescription();

    AttachState getAttachState();
}
