/*
 * Stands in for an agent connection when no profiled process is behind it. It reports a
 * disconnected, detached, non-recording session and answers every query with null, zero, false, an
 * empty collection or a neutral constant. Requests, subscriptions, settings changes and lifecycle
 * calls do nothing, so callers can use the connection interface without checking for a live agent.
 * The only state is an empty data store and a view built over it, kept per instance so repeated
 * getters hand back the same objects.
 */
package com.zendeno.frontend;

import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.agent.probe.descriptor.ProbeDescriptor;
import com.zendeno.agent.protocol.Command;
import com.zendeno.core.connection.AgentConnection;
import com.zendeno.core.connection.AgentKind;
import com.zendeno.core.connection.ConnectionError;
import com.zendeno.core.connection.ConnectionInfo;
import com.welneria.remote.type.ConnectionSettings;
import com.zendeno.core.connection.ConnectionState;
import com.zendeno.core.connection.ConnectionType;
import com.zendeno.core.connection.Request;
import com.zendeno.core.connection.command.LibraryConnection;
import com.zendeno.core.connection.config.AgentConfig;
import com.zendeno.core.connection.data.DataStore;
import com.zendeno.core.connection.data.FilterSettings;
import com.zendeno.core.connection.data.ResponseData;
import com.zendeno.core.connection.data.ScriptEvaluator;
import com.zendeno.core.connection.data.SessionInfo;
import com.zendeno.core.connection.data.SnapshotSaver;
import com.zendeno.core.connection.data.StoreView;
import com.zendeno.core.connection.event.ConnectionEvent;
import com.zendeno.core.connection.event.ProgressListener;
import com.zendeno.core.connection.script.EvaluationContext;
import com.zendeno.core.model.MonitorInfo;
import com.zendeno.core.model.ObjectInfo;
import com.zendeno.core.model.RecordingType;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.core.settings.ProfilingMode;
import com.zendeno.core.snapshot.SnapshotOptions;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class NoOpAgentSession implements AgentConnection {

    /**
     * Shared token returned by every subscribe call; the anonymous class adds no members, so it
     * carries nothing to track or cancel.
     */
    private static final AgentConnection.Token NO_OP_LISTENER = new AgentConnection.Token() {
    };

    /**
     * Never filled by this class, so readers of the store see it empty rather than receiving null.
     */
    private final DataStore dataStore = new DataStore();
    /**
     * Wraps the store above, so getStoreView and getDataStore refer to the same data.
     */
    private final StoreView storeView = new StoreView(dataStore);

    @Override
    public Probe getProbe(int probeId) {
        // No probes are ever known, so lookups by id here and by name in findProbe both yield null
        // and callers must check for it.
        return null;
    }

    @Override
    public void registerProbe(int probeId, String name) {
    }

    @Override
    public Probe findProbe(String name) {
        return null;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void terminate(boolean flag) throws IOException, InterruptedException {
    }

    @Override
    public void reset() {
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return null;
    }

    @Override
    public RecordingType getRecordingType() {
        // NONE matches isRecording reporting false.
        return RecordingType.NONE;
    }

    @Override
    public long getStartTime() {
        // Start, update and offset times are zero, as are the byte counters below, since nothing
        // was ever connected.
        return 0;
    }

    @Override
    public long getLastUpdateTime() {
        return 0;
    }

    @Override
    public long getTimeOffset() {
        return 0;
    }

    @Override
    public long getReceivedBytes() {
        return 0;
    }

    @Override
    public long getSentBytes() {
        return 0;
    }

    @Override
    public boolean saveSnapshot(File file, SnapshotOptions options, boolean firstFlag, boolean secondFlag, Consumer<SnapshotSaver> saverConsumer, Consumer<ConnectionEvent> eventConsumer, ProgressListener listener) {
        // No file is written and none of the consumers or the listener is called; false tells the
        // caller that no snapshot was saved.
        return false;
    }

    @Override
    public DataStore getDataStore() {
        return dataStore;
    }

    @Override
    public StoreView getStoreView() {
        return storeView;
    }

    @Override
    public Map<Integer, String> getNameMap() {
        return null;
    }

    @Override
    public Map<String, ProbeInfo> getProbeInfos() {
        // Unlike getNameMap, which returns null, this gives the immutable empty map, so callers
        // may iterate over it but not add to it.
        return Collections.emptyMap();
    }

    @Override
    public <T extends ResponseData> void sendRequest(Request request, Command command, Object argument, Class<T> responseClass, Consumer<T> responseConsumer, Consumer<ConnectionEvent> eventConsumer, ProgressListener listener) {
    }

    @Override
    public void cancelRequest(Request request) {
    }

    @Override
    public <T extends ResponseData> void addListener(Request request, Class<T> responseClass, Consumer<T> responseConsumer) {
    }

    @Override
    public Token subscribe(Request request, Command command, Object argument) {
        // Returns the shared token instead of null, so callers can keep it without a check.
        return NO_OP_LISTENER;
    }

    @Override
    public void flush() {
    }

    @Override
    public ConnectionSettings getSettings() {
        return null;
    }

    @Override
    public boolean isDetached() {
        // Detached is true while isConnected, isAttached and isOffline are false, which marks a
        // session with no process behind it.
        return true;
    }

    @Override
    public int getProcessId() {
        return 0;
    }

    @Override
    public AgentKind getAgentKind() {
        return AgentKind.UNKNOWN;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.UNKNOWN;
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public void refresh() {
    }

    @Override
    public List<FilterSettings.Entry> getIncludedEntries() {
        // Filter lists are null and the setters below discard their input, so setting a list and
        // reading it back still yields null.
        return null;
    }

    @Override
    public List<FilterSettings.Entry> getExcludedEntries() {
        return null;
    }

    @Override
    public List<FilterSettings.Entry> getIgnoredEntries() {
        return null;
    }

    @Override
    public void setIncludedEntries(List<FilterSettings.Entry> entries) {
    }

    @Override
    public void setExcludedEntries(List<FilterSettings.Entry> entries) {
    }

    @Override
    public void setIgnoredEntries(List<FilterSettings.Entry> entries) {
    }

    @Override
    public AgentConfig getAgentConfig() {
        return null;
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public ConnectionError getError() {
        return ConnectionError.NO_ERROR;
    }

    @Override
    public int getErrorCount() {
        return 0;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public int getLimit() {
        // The largest int is reported, so no limit applies.
        return Integer.MAX_VALUE;
    }

    @Override
    public ProfilingMode getProfilingMode() {
        return ProfilingMode.NONE;
    }

    @Override
    public boolean isAttached() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    @Override
    public boolean isSampling() {
        return false;
    }

    @Override
    public SessionInfo getSessionInfo() {
        return null;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public int getThreadCount() {
        return 0;
    }

    @Override
    public ObjectInfo getObjectInfo(long id) {
        return null;
    }

    @Override
    public ScriptEvaluator getScriptEvaluator() {
        // A new evaluator is created on each call; completion and evaluation both return null for
        // any text and context.
        return new ScriptEvaluator() {
            @Override
            public List<Object> complete(String text) {
                return null;
            }

            @Override
            public String evaluate(String text, EvaluationContext context) {
                return null;
            }
        };
    }

    @Override
    public ThreadInfo getCurrentThread() {
        // Returns the shared unrecorded-thread constant rather than null.
        return LibraryConnection.UNRECORDED_THREAD;
    }

    @Override
    public boolean isHeapAvailable() {
        return false;
    }

    @Override
    public MonitorInfo getMonitorInfo() {
        return null;
    }

    @Override
    public boolean isCompressed() {
        return false;
    }

    @Override
    public Probe resolveProbe(ProbeDescriptor descriptor) {
        // Resolution yields Probe.EMPTY instead of null, unlike getProbe and findProbe.
        return Probe.EMPTY;
    }

    @Override
    public void invokeLater(Runnable run) {
    }

    @Override
    public ConnectionState getConnectionState() {
        return ConnectionState.DEFAULT;
    }

}
