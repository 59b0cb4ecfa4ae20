/*
 * Defines the contract for one profiling session, whether a live agent connection or a loaded
 * snapshot, which extends ProbeContext, FormatOptions and ModelListener. Commands go out through
 * send with a CommandType, and results come back asynchronously as ProfilingData through a
 * Consumer callback. The default execute overloads fill the unused arguments with null and all
 * funnel into the full send. executeSync turns that callback style into a blocking call with a
 * SyncExecutor. The request form and its execute shortcuts return an ExecutionResult instead of a
 * callback. The remaining methods expose session state, recording flags, filters, triggers,
 * monitors and the loaded model data.
 */
package com.zendeno.core.base;

import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.ProbeContext;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.snapshot.ClassDescRegistry;
import com.zendeno.core.snapshot.MethodDescStore;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.base.snapshot.SettingsData.AdditionalInfo;
import com.zendeno.core.snapshot.SnapshotHeader;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.snapshot.SnapshotWriter;
import com.zendeno.core.engine.EngineConfig;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.snapshot.ValueLookup;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.model.ModelListener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface AgentConnection extends ProbeContext, FormatOptions, ModelListener
{
	/**
	 * Boolean.getBoolean is true only when the system property "zendeno.commDebug" is set and
	 * equals "true", ignoring case. The value is read once, when the interface is initialized, so
	 * changing the property later has no effect.
	 */
	static final boolean COMM_DEBUG = Boolean.getBoolean("zendeno.commDebug");

	/**
	 * Gibt <code>true</code> zurück, wenn die Verbindung hergestellt und verwendbar ist
	 */
	boolean isReady();
	
	/**
	 * Schließt die Verbindung.
	 */
	void close();

	/**
	 * Starts loading or connecting; the progress and the result arrive as events.
	 */
	void start();

	/**
	 * Closes the connection; with wait set, blocks until the reading thread has ended.
	 */
	void shutdown(boolean wait) throws IOException, InterruptedException;

	/**
	 * The latest time the recorded data reaches, and the end time of the recording.
	 */
	long getCurrentTime();
	long getEndTime();

	List<TelemetryData.AdditionalInfo> getTelemetryEvents();

	void setSuspended(boolean suspended) throws IOException, InterruptedException;
	void reset();

	ProbeType getVmState();
	
	FilterLevel getSettings();

	long getBytesSent();
	long getBytesReceived();
	long getStartTime();
	long getUptime();
	long getLastActivity();

	boolean open(File file, GcSnapshot gcSnapshot, boolean unpackHprof, boolean noOpen, Consumer<SnapshotWriter> completer, Consumer<AgentComEvent> connectionListener, ProgressListener calcOptions);

	ClassDescRegistry getRecording();
	MethodDescStore getTelemetry();
	Map<Integer, String> getThreadNames();
	Map<String, FrontendProbeMetaData> getProbes();

	<T extends ProfilingData> void send(CommandType commandType, ObjectReadable context, Object data,
										Class<T> resultType,
										Consumer<T> callback, Consumer<AgentComEvent> eventConsumer,
										ProgressListener options);

	/**
	 * The second argument goes into send's second slot and the third into send's third slot. The
	 * event consumer and the progress listener are passed as null.
	 */
	default <T extends ProfilingData> void execute(CommandType commandType, ObjectReadable data,
										 Object context,
										 Class<T> resultType,
										 Consumer<T> callback)
	{
		this.send(commandType, data, context, resultType, callback, null, null);
	}

	/**
	 * Like the overload above, but send's third argument, the untyped Object, is null.
	 */
	default <T extends ProfilingData> void execute(CommandType commandType, ObjectReadable data,
												   Class<T> resultType,
												   Consumer<T> callback)
	{
		this.send(commandType, data, null, resultType, callback, null, null);
	}

	/**
	 * SyncExecutor calls this overload. The ProgressListener given here reaches send as its last
	 * argument, which is how that executor learns about progress events as well as results.
	 */
	default <T extends ProfilingData> void execute(CommandType commandType, ObjectReadable data,
												   Class<T> resultType,
												   Consumer<T> callback,
												   ProgressListener options)
	{
		this.send(commandType, data, null, resultType, callback, null, options);
	}

	/**
	 * A new SyncExecutor is built for each call, so concurrent callers never share a latch. The
	 * calling thread blocks until the callback or the progress listener fires. The result can be
	 * null, for example when a progress event arrives before the result.
	 */
	default <T extends ProfilingData> T executeSync(CommandType commandType, ObjectReadable data, Class<T> resultType)
	{
		return new SyncExecutor(this).executeAndWait(commandType, data, resultType);
	}

	void send(CommandType commandType);
	<T extends ProfilingData> void send(CommandType commandType, Class<T> resultType, Consumer<T> callback);

	/**
	 * The chain is execute(type) to execute(type, null) to request(type, null, null), so both data
	 * and context are null.
	 */
	default ExecutionResult execute(CommandType commandType) {
		return execute(commandType, null);
	}
	/**
	 * The abstract form that both ExecutionResult-returning execute defaults delegate to.
	 */
	ExecutionResult request(CommandType commandType, ObjectReadable data, Object context);
	default ExecutionResult execute(CommandType commandType, ObjectReadable data) {
		return request(commandType, data, null);
	}

	void flush();

	SessionDescriptor getDescriptor();

    boolean isDebug();

	int getSessionId();

	OperatingSystem getOs();

	Architecture getArchitecture();

	int getTimeout();
	
	void release();
	
    List<AdditionalInfo> getFilters();
    List<AdditionalInfo> getTriggers();
    List<AdditionalInfo> getMonitors();
	
	void setFilters(List<AdditionalInfo> filters);
	void setTriggers(List<AdditionalInfo> triggers);
	void setMonitors(List<AdditionalInfo> monitors);
	
	MethodCallRecordingType getProfilingOptions();

	boolean isRecording();
	
	ErrorCode getErrorCode();

	int getRetryCount();

	boolean isAttached();

	int getSampleInterval();
	
	EngineConfig getConfig();

	boolean isAllocationRecording();
	
	boolean isCpuRecording();

	boolean isMonitorRecording();

	boolean isThreadRecording();

	SnapshotHeader getLoadInfo();
	
	boolean isTelemetryEnabled();

	int getCount();

	MethodDescriptor2 getHeapInfo();

	ValueLookup getClassInfo();

	boolean isTriggersEnabled();

	CallTree getConnectionInfo();

    /**
     * ExecutionResult has no members; it is used only as a type for request's return value.
     */
    interface ExecutionResult {
    }

    boolean isProbing();

	Probe2 createProbe(ProbeEvent listener2);

	void onClose(Runnable runnable);

	List<ObjectLocation> getHeapItems(long itemID, int heapItemCount);
}
