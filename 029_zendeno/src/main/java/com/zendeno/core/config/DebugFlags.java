/*
 * Defines the connection contract the client works with: lifecycle, traffic counters, registries,
 * filter lists, probes and command dispatch. Commands go through sendCommand, and the default
 * execute overloads only fill the parameters they omit with null before delegating to it.
 * executeSync wraps that same path in a BlockingCommandRunner so the caller can wait for the
 * answer. A handle-returning path goes through sendCommandHandle instead. Because it extends
 * NodeRegistry, ObjectLookup and ModelListener, one implementing object serves all four roles.
 */
package com.zendeno.core.config;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.event.ProbeEvent;
import app.filter.SettingsStore;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.b.connection.Session;
import com.zendeno.core.analysis.RemoteSession;
import com.zendeno.core.comm.data.ProfilingBuffer;
import com.zendeno.core.base.Architecture;
import com.zendeno.core.base.ErrorCode;
import com.zendeno.core.data.ClassRegistry;
import com.zendeno.core.data.MethodDescRegistry;
import com.zendeno.core.data.ObjectSnapshot;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.SeriesWriter;
import com.zendeno.core.data.SnapshotFileData;
import com.zendeno.core.model.events.AgentComEvent;
import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.messages.RecordingType;
import com.zendeno.core.heap2.ClassFilterLevel;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.model.SessionWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface DebugFlags extends NodeRegistry, ObjectLookup, ModelListener {

	/**
	 * Read once when the interface is initialized; Boolean.getBoolean is true only if the system
	 * property zendeno.commDebug is set to "true", ignoring case, so changing the property later
	 * has no effect.
	 */
	boolean COMM_DEBUG = Boolean.getBoolean("zendeno.commDebug");

	boolean isConnected();

	/**
	 * Opens the connection to the agent; the outcome arrives later as a connection event.
	 */
	void connect() throws IOException;

	/**
	 * Closes the connection; with killAgent the agent's VM is ended as well.
	 */
	void disconnect(boolean killAgent) throws IOException, InterruptedException;

	boolean isAvailable();

	long getVmStartTime();

	ProfilingBuffer getBuffer();

	ClassRegistry getClassRegistry();

	MethodDescRegistry getMethodDescRegistry();

	void close();

	void setSuspended(boolean suspended) throws IOException, InterruptedException;

	void reset();

	Session getSession();

	ClassFilterLevel getInfo();

	long getBytesSent();

	long getBytesReceived();

	long getRequestCount();

	long getStartTime();

	long getLastActivityTime();

	boolean openSource(File file, SessionWriter writer, boolean secure,
					   boolean fileLoadIsAsync, Consumer<SnapshotFileData> snapshotFileDataConsumer,
					   Consumer<AgentComEvent> eventConsumer, ProgressListener progressListener);

	ClassRegistry getSettings();

	MethodDescRegistry getDataStore();

	Map<Integer, String> getStringTable();

	Map<String, FrontendProbeMetaData> getProbes();

	<T extends ProfilingData> void sendCommand(CommandType commandType, ProfileSerializable argument,
											   Object userObject, Class<T> responseType,
											   Consumer<T> responseConsumer, Consumer<AgentComEvent> statusConsumer,
											   ProgressListener progressListener);

	/**
	 * Passes null for the status consumer and the progress listener, so the caller supplies only
	 * the user object and the response consumer.
	 */
	default <T extends ProfilingData> void execute(CommandType commandType, ProfileSerializable argument,
												   Object userObject, Class<T> responseType, Consumer<T> responseConsumer) {

		sendCommand(commandType, argument, userObject, responseType, responseConsumer, null, null);
	}

	/**
	 * Same as the overload above, but with a null user object as well.
	 */
	default <T extends ProfilingData> void execute(CommandType commandType, ProfileSerializable argument,
												   Class<T> responseType, Consumer<T> responseConsumer) {

		sendCommand(commandType, argument, null, responseType, responseConsumer, null, null);
	}

	/**
	 * The only execute overload that forwards a progress listener; BlockingCommandRunner uses it
	 * because its latch can be released by either the response or the progress callback.
	 */
	default <T extends ProfilingData> void execute(CommandType commandType, ProfileSerializable argument,
												   Class<T> responseType, Consumer<T> responseConsumer, ProgressListener progressListener) {

		sendCommand(commandType, argument, null, responseType, responseConsumer, null, progressListener);
	}

	/**
	 * Blocks the calling thread until the runner's latch is released. A fresh runner per call
	 * keeps the latch and the stored result of concurrent calls apart, which a shared runner would
	 * overwrite.
	 */
	default <T extends ProfilingData> T executeSync(CommandType commandType, ProfileSerializable argument, Class<T> responseType) {
		BlockingCommandRunner blockingCommandRunner = new BlockingCommandRunner(this);
		return blockingCommandRunner.executeBlocking(commandType, argument, responseType);
	}

	/**
	 * Takes only a command type and returns nothing, whereas execute(CommandType) goes through
	 * sendCommandHandle and returns a CommandHandle.
	 */
	void send(CommandType commandType);

	/**
	 * Resolves to the two-argument execute below with a null argument, which ends in
	 * sendCommandHandle with a null user object.
	 */
	default CommandHandle execute(CommandType commandType) {
		return execute(commandType, null);
	}

	/**
	 * CommandHandle declares no methods, so a caller can only hold or compare the object returned
	 * here.
	 */
	CommandHandle sendCommandHandle(CommandType commandType, ProfileSerializable argument, Object userObject);

	default CommandHandle execute(CommandType commandType, ProfileSerializable argument) {
		return sendCommandHandle(commandType, argument, null);
	}

	void cleanup();

	RemoteSession.ConnectionParams getConfig();

	boolean isLiveMode();

	int getPort();

	SettingsStore getSettingsStore();

	Architecture getCallbacks();

	int getProtocolVersion();

	void flushPending();

	/**
	 * Three filter lists, each with its own getter and setter; the interface sets no rule linking
	 * them, so any such rule lies with the implementation.
	 */
	List<SeriesWriter.Entry> getActiveFilters();

	List<SeriesWriter.Entry> getPendingFilters();

	List<SeriesWriter.Entry> getRemovedFilters();

	void setActiveFilters(List<SeriesWriter.Entry> activeFilters);

	void setPendingFilters(List<SeriesWriter.Entry> pendingFilters);

	void setRemovedFilters(List<SeriesWriter.Entry> removedFilters);

	RecordingType getSnapshotState();

	boolean isBusy();

	ErrorCode getRecorder();

	int getPollInterval();

	boolean isCompressed();

	int getBufferSize();

	boolean isClosed();

	CapabilityInfo getCapabilities();

	boolean isWaiting();

	boolean isReady();

	boolean isAttached();

	boolean isTracing();

	boolean isStarted();

	ObjectSnapshot getResponseHandler();

	boolean isSupportedByServer();

	int getSequenceNumber();

	MethodDescriptor2 getAgentInfo();

	FrameRef getTimeSource();

	boolean isActive();

	CallTree getFilterSet();

	boolean isSecure();

	boolean isReconnecting();

	ProbeDescriptor registerProbe(ProbeEvent probeEvent);

	void runOnConnectionThread(Runnable runnable);

	List<FrameLocation> readEvents(long threadId, int timeInterval);

	int submit(HeapItem heapItem);

	boolean cancel(HeapItem heapItem);

	/**
	 * Empty type returned by sendCommandHandle and by the execute overloads that return a handle.
	 */
	interface CommandHandle {
	}
}
