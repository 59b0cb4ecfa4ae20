/*
 * Declares the client-side contract for talking to an agent: connection lifecycle, traffic and
 * timing counters, snapshot saving, probe registration and the pending-command lists, on top of
 * the probe-host, connection and series-source roles it extends. Reply-bearing commands all go
 * through the abstract enqueueCommand. The execute overloads are defaults that fill in null for
 * the command object, event consumer or progress dialog and forward to it. executeSync wraps the
 * connection in a SyncExecutor so the reply comes back as a return value. A second,
 * token-returning path runs through enqueue, which the one- and two-argument execute defaults
 * forward to.
 */
package com.zendeno.core.connection;

import com.zendeno.agent.comm.CommandModule;
import com.zendeno.agent.probe.ProbeHandle;
import com.zendeno.agent.probe.ProbeHost;
import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.agent.probe.descriptor.ProbeDescriptor;
import com.zendeno.core.connection.data.AgentState;
import com.zendeno.core.connection.data.FilterInfo;
import com.zendeno.core.connection.data.HeaderReader;
import com.zendeno.core.connection.data.PendingCommands;
import com.zendeno.core.connection.data.Reply;
import com.zendeno.core.connection.data.SnapshotSaver;
import com.zendeno.core.connection.data.SnapshotWriter;
import com.zendeno.core.connection.progress.ConnectionEvent;
import com.zendeno.core.connection.progress.ProgressDialog;
import com.zendeno.core.connection.session.Session;
import com.zendeno.core.dump.DumpHandler;
import com.zendeno.core.dump.DumpStatus;
import com.zendeno.core.dump.DumpWriter;
import com.zendeno.core.io.Clock;
import com.zendeno.core.series.FrontendState;
import com.zendeno.core.series.SeriesSource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface AgentConnection extends ProbeHost, Connection, SeriesSource {

	/**
	 * Read once when the interface is initialized, from the zendeno.commDebug system property; it
	 * is false unless that property equals "true" (case ignored), and SnapshotSaver checks it
	 * before printing progress messages to standard error.
	 */
	static final boolean commDebug = Boolean.getBoolean("zendeno.commDebug");
	
	boolean isConnected();
	
	void disconnect();
	
	void setPaused(boolean paused) throws IOException, InterruptedException;
	
	void reconnect();
	
	RequestQueue getRequestQueue();
	
	DumpStatus getStatus();
	
	long getBytesSent();

	long getBytesReceived();

	long getIdleTime();
	
	long getLastActivity();
	
	long getUptime();
	
	
	/**
	 * Empty marker type returned by enqueue and the token-returning execute defaults; it declares
	 * no members, so callers can only hold or compare it.
	 */
	public interface Token {
		
	}

	
	
	
	
	/**
	 * Besides the target file and frontend state, takes separate consumers for the SnapshotSaver
	 * and for connection events, plus an optional progress dialog, and reports the outcome as a
	 * boolean.
	 */
	boolean saveSnapshot(
			File snapshotFile,
			FrontendState restoreInfo, 
			boolean compress,  
			boolean includeHeapDump,
			Consumer<SnapshotSaver> saverConsumer,
			Consumer<ConnectionEvent> eventConsumer,
			ProgressDialog dialog);
	
	SnapshotWriter getSnapshotWriter();
	
	HeaderReader getHeaderReader();
	
	Map<Integer, String> getErrorMessages();
	
	Map<String, ProbeInfo> getProbes();
	
	
	
	<T extends Reply> void enqueueCommand(
			CommandType commandType, 
			CommandModule module, 
			Object commandObject, 
			Class<T> replyType, 
			Consumer<T> replyConsumer, 
			Consumer<ConnectionEvent> eventConsumer,
			ProgressDialog dialog);
	
	
	/**
	 * Fire-and-forget form: the reply goes to replyConsumer, with no event consumer and no
	 * progress dialog.
	 */
	default <T extends Reply> void execute(
			CommandType commandType, 
			CommandModule module, 
			Object commandObject, 
			Class<T> replyType, 
			Consumer<T> replyConsumer) {
		enqueueCommand(commandType, module, commandObject, replyType, replyConsumer, null /* no consumer */, null);
	}

	
	/**
	 * Same as the previous overload but passes null as the command object, for commands that carry
	 * no payload.
	 */
	default <T extends Reply> void execute(
			CommandType commandType, 
			CommandModule module, 
			Class<T> replyType, 
			Consumer<T> replyConsumer) {
		enqueueCommand(commandType, module, null, replyType, replyConsumer, null /* no consumer */, null);
	}
	
	
	/**
	 * Payload-free variant that still reports through a progress dialog; the event consumer stays
	 * null.
	 */
	default <T extends Reply> void execute(
			CommandType commandType, 
			CommandModule module, 
			Class<T> replyType, 
			Consumer<T> replyConsumer,
			ProgressDialog dialog) {
		enqueueCommand(commandType, module, null, replyType, replyConsumer, null /* no consumer */, dialog);
	}
	
	
	/**
	 * Blocking variant: a new SyncExecutor is built around this connection on every call and its
	 * run result is returned; no command object, event consumer or dialog is passed, and how long
	 * it waits depends on SyncExecutor.
	 */
	default <T extends Reply> T executeSync(
			CommandType commandType, 
			CommandModule module, 
			Class<T> replyType) {
		
		SyncExecutor connectionWrapper = new SyncExecutor(this);
		
		return connectionWrapper.run(commandType, module, replyType);
	}


	void send(CommandType commandType);

	<T extends Reply> void send(CommandType commandType, Class<T> replyType, Consumer<T> replyConsumer);

	default Token execute(CommandType cmdType) {
		// The cast to CommandModule selects the two-argument execute overload below, so the call
		// ends in enqueue with a null module and a null object.
		return execute(cmdType, (CommandModule) null);
	}
	
	Token enqueue(CommandType cmdType, CommandModule module, Object obj);

	/**
	 * Token-returning path: forwards to enqueue with no command object.
	 */
	default Token execute(CommandType cmdType, CommandModule module) {
		return enqueue(cmdType, module, null);
	}

	void flush();

	ConnectionSettings getSettings();

	boolean isPaused();

	int getPriority();

	ConnectionTimer getTimer();

	ConnectionListener getListener();

	int getRetryCount();
	
	void clearPending();
	
	List<PendingCommands.Entry> getPendingAll();
	
	List<PendingCommands.Entry> getPendingSent();
	
	List<PendingCommands.Entry> getPendingReply();
	
	void setPendingAll(List<PendingCommands.Entry> pendingAll);
	
	void setPendingSent(List<PendingCommands.Entry> pendingSent);
	
	void setPendingReply(List<PendingCommands.Entry> pendingReply);

	Session getSession();

	boolean getBuffer();

	ConnectionCounters getCounters();

	int getMaxSize();

	boolean isEnabled();

	int getLimit();

	Clock getClock();

	boolean isReady();

	boolean isClosed();

	boolean isBusy();

	boolean isRunning();

	AgentState getState();

	boolean isSynced();

	int getDepth();

	FilterInfo getFilter();

	DumpHandler getHandler();

	boolean isLocked();
	
	DumpWriter getWriter();
	
	boolean isStarted();
	
	ProbeHandle registerProbe(ProbeDescriptor descriptor);
	
	void schedule(Runnable task);

}
