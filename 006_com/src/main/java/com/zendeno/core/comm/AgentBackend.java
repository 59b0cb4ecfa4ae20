package com.zendeno.core.comm;

import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.CallTreeReader;
import com.zendeno.core.comm.response.MonitorInfo;
import com.zendeno.core.comm.response.ObjectTable;
import com.zendeno.core.model2.ProfileData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The connection to a profiling agent or a loaded snapshot: queues commands, keeps the state of
 * the handshake and the tables read from the agent. Probe descriptors are looked up through its
 * NodeRegistry members.
 */
public interface AgentBackend extends NodeRegistry {

    boolean isAttached();

    /**
     * Starts the connection's thread.
     */
    void start2();

    /**
     * Closes the backend and sends a disconnect, or an interrupt if the agent should be killed.
     */
    void disconnect(boolean killAgent) throws IOException;

    void requestInterrupt();

    VmState getVmState();

    long getStartTime();

    long getVmTime();

    long getTimeOffset();

    long getCommandTimestamp();

    long getHeapSize();

    String getVmName();

    /**
     * @return false if a snapshot is already being saved
     */
    boolean requestSnapshot(File file, ProfileData data);

    CallTreeReader getCounters();

    ObjectTable getThreadDescriptions();

    Map getProbeDescriptions();

    Map getProbeTags();

    Map getThreadMap();

    void notifyProgress(ProgressState type, int progress, String info);

    /**
     * Stops passing events to the listener.
     */
    void detachBackend();

    /**
     * The send methods queue a command and return its request id; sendOnce returns -1 when a
     * command of the same type is still pending.
     */
    int send(EvalRequestType commandType);

    int sendOnce(EvalRequestType commandType);

    int sendOnce(EvalRequestType commandType, Message request);

    int sendOnce(EvalRequestType commandType, Message request, AgentComListener listener);

    int send(EvalRequestType commandType, Message request);

    int send(EvalRequestType commandType, Message request, AgentComListener listener);

    ConnectionState getConnectionState();

    AgentInterface getProtocol();

    boolean isCompact();

    boolean isHotspotAtLeast16();

    int getLibraryId();

    /**
     * Blocks until all queued commands have been processed.
     */
    void waitForPendingEvents();

    List getPendingPayloads();

    void setPendingPayloads(List pendingPayloads);

    RecordingType getInstrumentationMode();

    boolean isReady();

    boolean hasBackend();

    boolean hasBackendWarnings();

    boolean hasBackendTelemetry();

    MonitorInfo getMonitorUsage();

    boolean isConnectionEstablished();

    int getProbeSlotLimit();

    boolean isOmitSanitize();

    int getLibraryVersion();

    /**
     * The port of the agent (or of the snapshot loader) the connection talks to.
     */
    int getPort();
}
