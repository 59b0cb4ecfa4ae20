package com.zendeno.core.config;

import com.zendeno.agent.channel.AgentChannel;
import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.agent.probe.ProbeProvider;
import com.zendeno.core.analysis.AnalysisSettings;
import com.zendeno.core.config.command.CommandPayload;
import com.zendeno.core.config.data.CallTreeData;
import com.zendeno.core.config.data.ClassDescriptions;
import com.zendeno.core.config.data.HeapData;
import com.zendeno.core.config.data.HeapDumpInfo;
import com.zendeno.core.config.data.JfrRecorder;
import com.zendeno.core.config.request.RecordingData;
import com.zendeno.core.events.Config;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.events.RecordFilter;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.support.DataSource;
import com.zendeno.core.support.ProgressMonitor;
import com.zendeno.core.util.collections.primitive.LongKeyMap;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * This interface contains the methods for querying the agent for information
 * which is not specific to one of the recorded functions, and for executing commands
 * that alter the state of the agent.
 */
public interface AgentSession extends ProbeProvider, DataSource {

    /**
     * Read once, when the interface is initialized. It is true only if the system property
     * zendeno.commDebug equals "true", ignoring case. Setting the property after that has no
     * effect.
     */
    public static final boolean COMM_DEBUG = Boolean.getBoolean("zendeno.commDebug");

    /**
     * Returns whether a connection to an agent still exists.
     * @return true if the connection still exists.
     */
    boolean isConnected();

    /**
     * Disconnects from the agent.
     */
    void disconnect();

    /**
     * Sets whether the agent is suspended.
     *
     * @param startSuspended whether the agent should be suspended.
     * @throws IOException           is thrown if an IO error occurs
     * @throws InterruptedException  is thrown if waiting is interrupted
     */
    void setSuspended(boolean startSuspended) throws IOException, InterruptedException;

    /**
     * SessionFactory returns both live connections and sessions read from snapshot files through
     * this interface. Callers therefore cannot assume that a running agent stands behind any of
     * these methods.
     */
    void update();

    /**
     * Inquires whether the VM is live or dead.
     * @return the VM state.
     */
    VmState getVmState();

    /**
     * Returns the full configuration of this connection.
     * @return the complete configuration.
     */
    Config getConfig();

    /**
     * @return the number of bytes sent until now.
     */
    long getBytesSent();

    /**
     * @return the number of bytes received until now.
     */
    long getBytesReceived();

    /**
     * Returns the start time in milliseconds.
     * @return time in milliseconds.
     */
    long getStartTime();

    /**
     * Returns the elapsed time in milliseconds.
     * @return the elapsed time in milliseconds.
     */
    long getElapsedTime();

    /**
     * Returns the CPU time in milliseconds.
     * @return the CPU time in milliseconds.
     */
    long getCpuTime();

    /**
     * Opens a snapshot file.
     *
     * @param snapshotFile the snapshot to open.
     * @param progressMonitor   the progress monitor to update the progress of long running operations.
     * @return true if the snapshot has successfully been opened.
     */
    boolean openSnapshot(File snapshotFile, ProgressMonitor progressMonitor, boolean checkSide, boolean reportErrors);
    /**
     * Returns the data store containing the available class descriptions.
     *
     * @return the class descriptions.
     */
    ClassDescriptions getDataStore();

    /**
     * Returns the heap data store.
     *
     * @return the heap data store.
     */
    HeapData getHeapData();

    /**
     * Returns the thread descriptions in the application.
     * @return the thread description mapping from thread id to thread description.
     */
    Map<Integer, String> getThreadDescriptions();

    /**
     * Returns the probe meta data for the installed probes.
     * @return the probe meta data.
     */
    Map<String, ProbeMetaData2> getProbes();

    /**
     * Returns how often the given command has been executed during the session.
     * @param commandType the command type to filter the count.
     * @return how often the command has been executed.
     */
    int getCommandCount(CommandType commandType);

    /**
     * Returns how often the given command has been executed for the specific channel
     * during the session.
     * @param commandType the command type to filter the count.
     * @param channelType the type of channel to filter the count.
     * @return how often the command has been executed on the specific channel.
     */
    int getCommandCountFor(CommandType commandType, AgentChannel channelType);

    /**
     * Executes a command through a channel.
     * @param commandType the type of command to execute.
     * @param agentChannel the channel to execute the command on.
     * @param commandPayload the payload of the command to execute.
     * @throws SessionClosedException if the session has been closed.
     */
    void execute(CommandType commandType, AgentChannel agentChannel, CommandPayload commandPayload) throws SessionClosedException;

    /**
     * Returns the number of pending commands of a given type.
     * @param commandType the type of command to query.
     * @return the pending command count.
     */
    int getPendingCount(CommandType commandType);

    /**
     * Returns the number of pending commands for a given type and channel.
     * @param commandType the type of command to query.
     * @param agentChannel the channel to filter the count.
     * @return the pending command count.
     */
    int getPendingCountFor(CommandType commandType, AgentChannel agentChannel);

    /**
     * Shuts down the instance of the agent session.
     */
    void shutdown();

    /**
     * AgentState defines only UNINITIALIZED and INITIALIZED, so the result is one of those two or
     * null.
     */
    AgentState getAgentState();

    boolean isInitialized();

    /**
     * Major and minor versions are separate ints. When ordering versions, compare the major one
     * first and use the minor one only when the majors are equal.
     */
    int getMajorVersion();

    int getMinorVersion();

    void flush();

    /**
     * Allocation, hotspot and monitor records are kept as three separate lists of the same
     * JfrRecorder.Entry type. Each getter has a matching setter below.
     */
    List<JfrRecorder.Entry> getAllocationRecords();

    List<JfrRecorder.Entry> getHotspotRecords();

    List<JfrRecorder.Entry> getMonitorRecords();

    void setAllocationRecords(List<JfrRecorder.Entry> entries);

    void setHotspotRecords(List<JfrRecorder.Entry> entries);

    void setMonitorRecords(List<JfrRecorder.Entry> entries);

    RecordingData getRecordingData();

    boolean isRecording();

    boolean isTracing();

    int getThreadCount();

    boolean isLive();

    int getSampleCount();

    AnalysisSettings getSettings();

    boolean isCpuRecording();

    boolean isAllocRecording();

    boolean isThreadRecording();

    boolean isMonitorRecording();

    HeapDumpInfo getHeapDumpInfo();

    boolean isProbeActive();

    int getEventCount();

    /**
     * The map is keyed by a primitive long, so lookups take long ids directly.
     */
    LongKeyMap<ThreadInfo2> getMonitorData();

    File getSnapshotFile();

    CallTreeData getCallTree();

    FrameRef getAllocationTree();

    boolean isCapReached();

    RecordFilter getHotspotTree();
}
