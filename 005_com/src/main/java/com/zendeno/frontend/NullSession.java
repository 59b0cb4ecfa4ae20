/*
 * Stands in for an agent connection when no agent is attached: every query answers with a fixed
 * neutral value, and every command or setter does nothing. Status checks report not connected, not
 * recording and not failed. Yet isReady reports true and getMaxSize reports Integer.MAX_VALUE, so
 * code gated on readiness or size limits goes ahead instead of waiting. Several lookups return
 * null rather than empty collections, so callers must check for null. The only state is a
 * per-instance class registry and the method store built over it, and their getters return these
 * same objects every time.
 */
package com.zendeno.frontend;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.serialization.ObjectReadable;
import com.zendeno.core.base.AgentCapabilities;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.base.AgentMode;
import com.zendeno.core.base.AgentState;
import com.zendeno.core.base.ClientConnection;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.ErrorCode;
import com.zendeno.core.base.ProbeType;
import com.zendeno.core.base.descriptors.DefaultDescriptors;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.base.lookup.ValueSource;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.base.snapshot.AdditionalInfoData.AdditionalInfo;
import com.zendeno.core.snapshot.ClassDescRegistry;
import com.zendeno.core.snapshot.MethodDescStore;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotHeader;
import com.zendeno.core.snapshot.SnapshotWriter;
import com.zendeno.core.snapshot.ValueLookup;
import com.zendeno.core.engine.EngineStatus;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ResourceInfo;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.profile.GcSnapshot;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class NullSession implements AgentConnection {

    /**
     * Shared by all instances and returned from every execute call; its anonymous body overrides
     * nothing.
     */
    private static final ExecutionResult emptyResult = new ExecutionResult() {};

    /**
     * Empty registry owned by this instance; getClassDescRegistry hands out this one object, so
     * every caller shares it.
     */
    private final ClassDescRegistry data = new ClassDescRegistry();

    /**
     * The store is constructed over the registry above, and field initializers run top to bottom,
     * so the registry must stay declared first.
     */
    private final MethodDescStore dataView = new MethodDescStore(data);

    @Override
    public Probe2 findProbe(int id) {
        // No probes exist, so lookup by id yields null and callers must handle that.
        return null;
    }

    @Override
    public void setProbeName(int id, String name) {}

    @Override
    public Probe2 findProbe(String name) {
        return null;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void disconnect() {}

    /**
     * Connecting does nothing, so isConnected still answers false afterwards.
     */
    @Override
    public void connect(boolean notify) throws IOException, InterruptedException {}

    @Override
    public void close() {}

    @Override
    public ProbeType getProbeType() {
        return null;
    }

    @Override
    public FilterLevel getFilterLevel() {
        return FilterLevel.NONE;
    }

    @Override
    public long getFirstTimestamp() {
        // Timestamps, start and end times and data size are all zero, which gives an empty time
        // range.
        return 0;
    }

    @Override
    public long getLastTimestamp() {
        return 0;
    }

    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public long getEndTime() {
        return 0;
    }

    @Override
    public long getDataSize() {
        return 0;
    }

    @Override
    public boolean readSnapshot(
        File file,
        GcSnapshot gcSnapshot,
        boolean loadIdMaps,
        boolean runGc,
        Consumer<SnapshotWriter> writerInitializer,
        Consumer<AgentComEvent> listener,
        ProgressListener calcOptions) {
        // Nothing is read and neither listener nor progress callback is invoked; false reports
        // that no snapshot was loaded.
        return false;
    }

    @Override
    public ClassDescRegistry getClassDescRegistry() {
        return data;
    }

    @Override
    public MethodDescStore getMethodDescStore() {
        return dataView;
    }

    @Override
    public Map<Integer, String> getIdNames() {
        // Unlike getProbeConfigs below, this returns null rather than an empty map.
        return null;
    }

    @Override
    public Map<String, ProbeConfig> getProbeConfigs() {
        // Immutable empty map: callers may iterate it but cannot insert.
        return Collections.emptyMap();
    }

    @Override
    public <T extends ProfilingData> void send(
        CommandType commandType,
        ObjectReadable factory,
        Object payload,
        Class<T> clazz,
        Consumer<T> resultHandler,
        Consumer<AgentComEvent> listener,
        ProgressListener calcOptions) {}

    @Override
    public void send(CommandType commandType) {}

    @Override
    public <T extends ProfilingData> void request(CommandType commandType, Class<T> clazz, Consumer<T> resultHandler) {}

    @Override
    public ExecutionResult execute(CommandType commandType, ObjectReadable factory, Object payload) {
        // Nothing is sent anywhere; the same shared empty result comes back for any command type
        // and payload.
        return emptyResult;
    }

    @Override
    public void reset() {}

    @Override
    public ClientConnection getClient() {
        return null;
    }

    @Override
    public boolean isReady() {
        // Reports ready even though not connected, so ready-gated code runs against this empty
        // session.
        return true;
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public AgentState getState() {
        return AgentState.UNKNOWN;
    }

    @Override
    public AgentMode getMode() {
        return AgentMode.UNKNOWN;
    }

    @Override
    public int getThreadCount() {
        return 0;
    }

    @Override
    public void clear() {}

    @Override
    public List<AdditionalInfo> getAdditionalInfos() {
        return null;
    }

    @Override
    public List<AdditionalInfo> getCollectedInfos() {
        return null;
    }

    @Override
    public List<AdditionalInfo> getSampledInfos() {
        return null;
    }

    @Override
    public void setAdditionalInfos(List<AdditionalInfo> infos) {}

    @Override
    public void setCollectedInfos(List<AdditionalInfo> infos) {}

    @Override
    public void setSampledInfos(List<AdditionalInfo> infos) {}

    @Override
    public MethodCallRecordingType getRecordingType() {
        return null;
    }

    @Override
    public boolean isFailed() {
        return false;
    }

    @Override
    public ErrorCode getErrorCode() {
        return ErrorCode.NO_ERROR;
    }

    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public int getMaxSize() {
        // No size cap applies.
        return Integer.MAX_VALUE;
    }

    @Override
    public EngineStatus getEngineStatus() {
        return EngineStatus.NONE;
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public boolean isSuspended() {
        return false;
    }

    @Override
    public boolean isAttached() {
        return false;
    }

    @Override
    public SnapshotHeader getHeader() {
        return null;
    }

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    public int getSessionCount() {
        return 0;
    }

    @Override
    public ThreadRecord getThreadRecord(long threadId) {
        return null;
    }

    @Override
    public ValueLookup getValueLookup() {
        // A new lookup object is built on every call, and both its methods answer null for any
        // key.
        return new ValueLookup() {

            @Override
            public List<Object> lookupValues(String key) {
                return null;
            }

            @Override
            public String lookupValue(String key, ValueSource valueSource) {
                return null;
            }
        };
    }

    @Override
    public MethodDescriptor2 getDefaultDescriptor() {
        // Falls back to the shared default descriptor rather than null.
        return DefaultDescriptors.DEFAULT_DESCRIPTOR;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public ResourceInfo getResourceInfo() {
        return null;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public Probe2 findProbe(ProbeEvent eventListener) {
        // Unlike the other two findProbe overloads, this one returns a shared default probe
        // instead of null.
        return Probe2.DEFAULT;
    }

    /**
     * The runnable is discarded and never run.
     */
    @Override
    public void runLater(Runnable runnable) {}

    @Override
    public List<ObjectLocation> getLocations(long id, int address) {
        return null;
    }

    @Override
    public AgentCapabilities getCapabilities() {
        return AgentCapabilities.DEFAULT;
    }
}
