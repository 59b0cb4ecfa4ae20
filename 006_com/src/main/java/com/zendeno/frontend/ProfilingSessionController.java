package com.zendeno.frontend;

import com.welneria.framework.gui.ProgressDialog;
import com.zendeno.a.option.SessionType;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.CommunicationFactory;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.core.comm.VmState;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.BooleanResponse;
import com.zendeno.core.comm.c.request.ClassStatsFilterRequest;
import com.zendeno.core.comm.c.request.CountedListResponse;
import com.zendeno.core.comm.c.request.FilteredRequest;
import com.zendeno.core.comm.c.request.FlaggedClassStatsRequest;
import com.zendeno.core.comm.c.request.FlaggedResponse;
import com.zendeno.core.comm.c.request.ClassRequest;
import com.zendeno.core.comm.c.request.FlagsRequest;
import com.zendeno.core.comm.c.request.LongMessage;
import com.zendeno.core.comm.c.request.PathRequest;
import com.zendeno.core.comm.c.request.PathsRequest;
import com.zendeno.core.comm.c.request.ReferenceAnalysisRequest;
import com.zendeno.core.comm.c.request.SingleEntryListMessage;
import com.zendeno.core.comm.command.BooleanFlagRequest;
import com.zendeno.core.comm.command.BooleanIntRequest;
import com.zendeno.core.comm.command.BooleanRequest;
import com.zendeno.core.comm.command.CallingClassCommand;
import com.zendeno.core.comm.command.EnumSetRequest;
import com.zendeno.core.comm.command.FilteredCallTreeCommand;
import com.zendeno.core.comm.command.FlagRequest;
import com.zendeno.core.comm.command.IntRequest;
import com.zendeno.core.comm.command.ListCommand;
import com.zendeno.core.comm.command.LongValueCommand;
import com.zendeno.core.comm.command.MethodIdsCommand;
import com.zendeno.core.comm.command.MonitorTypeCommand;
import com.zendeno.core.comm.command.NamedFlagCommand;
import com.zendeno.core.comm.command.SetCallTreeCommand;
import com.zendeno.core.comm.command.StringListCommand;
import com.zendeno.core.comm.command.StringRequest;
import com.zendeno.core.comm.command.ThresholdCommand;
import com.zendeno.core.comm.command.ThresholdTreeCommand;
import com.zendeno.core.comm.command.ToggleRequest;
import com.zendeno.core.comm.command.TrackingRequest;
import com.zendeno.core.comm.event.AgentComEvent;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.event.AgentEventType;
import com.zendeno.core.comm.event.ProgressAvailableEvent;
import com.zendeno.core.comm.event.ProgressAvailableListener;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.internal.LoadInfoConnection;
import com.zendeno.core.comm.internal.RetryingSocketConnection;
import com.zendeno.core.comm.internal.SnapshotCommunication;
import com.zendeno.core.comm.response.CallTreeReader;
import com.zendeno.core.comm.response.ErrorResponse;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.core.comm.response.MapMessage;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.SingleWrapperMessage;
import com.zendeno.core.comm.response.SnapshotLoadResponse;
import com.zendeno.core.comm.response.TreeMergeResponse;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.ClassRef;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.TelemetryType;
import com.zendeno.frontend.attach.AttachDialog;
import com.zendeno.frontend.export.TokenFilter;
import com.zendeno.frontend.views.HeapWalkerView;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.session.Session;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Drives the profiling session of one main window: it opens the connection to the agent or the
 * snapshot file, receives the connection's events, passes each response to the handlers that
 * registered for its class, and sends the requests of the views. The small package-private tasks
 * (AttachTask, DisconnectTask, StartProfilingTask, the refresh timer tasks, ...) work on its
 * fields directly.
 */
public class ProfilingSessionController implements AgentComListener, SessionOwner {

	/** Every recordScale-th tick of the threads timer is a full refresh. */
	public static final int RECORD_SCALE = 10;

	private static final long REFRESH_PERIOD = 2000L;
	private static final long HEARTBEAT_PERIOD = 5000L;

	final FrontendFrame mainWindow;
	RetryingSocketConnection connection;
	ProgressDialog progressDialog;
	AttachDialog attachDialog;
	LoadInfo loadInfo;
	ProfileData sessionHandle;

	volatile boolean running;
	boolean snapshotLoading;
	boolean parametersPending;
	boolean profilingPending;
	boolean savingSnapshot;

	/** Request id to the listener that waits for the response of that request. */
	final Map<Integer, ResponseListener> pendingCallbacks = new HashMap<Integer, ResponseListener>();
	/** Whole seconds since the session started, written by ElapsedTimeTask. */
	int pendingCount;
	int recordScale = RECORD_SCALE;

	private final Map<Class, List<HandlerEntry>> messageHandlers = new HashMap<Class, List<HandlerEntry>>();
	private final List<ViewKeys> triggerListeners = new CopyOnWriteArrayList<ViewKeys>();
	private final List<ProgressAvailableListener> progressListeners = new CopyOnWriteArrayList<ProgressAvailableListener>();

	private SnapshotCommunication heapSnapshotConnection;
	/** The status bar action that opens the warning about the ended VM. */
	Action statusAction;
	private Timer timer;
	private Timer heartbeatTimer;
	private long startTime;
	private long startTimeMillis;
	private FileFormat fileFormat;
	private File snapshotFile;
	private AgentInterface agentInterface;
	private TokenFilter viewFilter;
	private ViewKeys source;
	private boolean allocRecording;
	private boolean triggersEnabled = true;
	private boolean probeTelemetryRecording;
	private boolean vmExited;
	private int sessionId;
	/** Protocol version of the open snapshot; 0 for HPROF and PHD files, no limit for a live session. */
	private int sessionLimit;

	public ProfilingSessionController(FrontendFrame mainWindow) {
		this.mainWindow = mainWindow;
	}

	// ------------------------------------------------------------------ session state

	public boolean isRunning() {
		return running;
	}

	/**
	 * True while a snapshot file is open instead of a live session.
	 */
	public boolean getDefaultAction() {
		return fileFormat != null;
	}

	/**
	 * True when the last open request did not end in an open session.
	 */
	public boolean getObject() {
		return !running;
	}

	public boolean isSessionAlive() {
		return running && !vmExited && connection != null && connection.isAlive();
	}

	public boolean isConnected() {
		return running && connection != null && connection.isConnectionEstablished();
	}

	public boolean isActive() {
		return running && !getDefaultAction();
	}

	public boolean isLive() {
		return isActive() && !vmExited;
	}

	public boolean isOffline() {
		return !isLive();
	}

	public boolean isProfiling() {
		return isLive() && !parametersPending;
	}

	public boolean isReady() {
		return running && !parametersPending && connection != null && connection.isReady();
	}

	public boolean isCommunicating() {
		return isLive() && connection != null && connection.getVmState() != VmState.DEAD;
	}

	public boolean isCommunicationStopped() {
		return !running || vmExited || getDefaultAction();
	}

	public boolean isReadOnly() {
		return !isLive();
	}

	public boolean isRecordable() {
		return isLive();
	}

	public boolean isEmpty() {
		return connection == null || !connection.hasBackend();
	}

	public boolean reset() {
		return connection != null && connection.hasBackendWarnings();
	}

	public boolean hasData() {
		return running && connection != null && connection.getMonitorUsage() != null;
	}

	public boolean isLocal() {
		Session session = mainWindow.getSession2();
		return session == null || !isRemote(session);
	}

	private static boolean isRemote(Session session) {
		return session.getConnectionType() == SessionType.REMOTE_ATTACH;
	}

	public boolean isProgressVisible() {
		return progressDialog != null && progressDialog.isVisible();
	}

	public boolean isExternalSnapshot() {
		return fileFormat == FileFormat.HPROF || fileFormat == FileFormat.PHD;
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}

	/**
	 * The format of the open heap snapshot, null for a live session.
	 */
	public FileFormat dispose() {
		return fileFormat;
	}

	public boolean isHeapDumpActive() {
		return connection != null && connection.hasBackend() && fileFormat != FileFormat.PHD;
	}

	public boolean isRetainedSizeDisabled() {
		return fileFormat == FileFormat.PHD;
	}

	public boolean isFeatureDisabled() {
		return loadInfo != null && !loadInfo.isArrayAllocation();
	}

	public boolean isFeatureUnavailable() {
		return getDefaultAction() && !isHeapDumpActive();
	}

	public boolean isGroupingEnabled() {
		return agentInterface == null || agentInterface.isAtLeast(AgentInterface.JVMTI10);
	}

	public boolean isProbeAttached() {
		return connection != null && !connection.getProbeDescriptions().isEmpty();
	}

	/**
	 * The probe state of the session; probe descriptions are requested again.
	 */
	public void resetProbeState() {
		send(EvalRequestType.GET_PROBE_DESCRIPTIONS);
	}

	public boolean getLabel() {
		return triggersEnabled;
	}

	public AgentInterface getAgentInterface() {
		return agentInterface;
	}

	/** SessionOwner (built): the agent interface of this session, as getAgentInterface(). */
	@Override
	public AgentInterface getConnection() {
		return getAgentInterface();
	}

	public int getPointerSize() {
		return connection == null ? 4 : connection.getLibraryId();
	}

	public LoadInfo getLoadInfo() {
		return loadInfo;
	}

	public int getSessionLimit() {
		return sessionLimit;
	}

	public int getRecordScale() {
		return recordScale;
	}

	public int getSessionId() {
		return sessionId;
	}

	/**
	 * The threads of the session by thread id.
	 */
	public Map getStatistics() {
		return connection == null ? Collections.emptyMap() : connection.getThreadMap();
	}

	// ------------------------------------------------------------------ times

	/**
	 * Start time of the profiled VM, in the VM's time.
	 */
	public long getStartTime() {
		return startTime;
	}

	public long getStartOffset() {
		return connection == null ? 0L : connection.getTimeOffset();
	}

	public long getStartTimeSeconds() {
		return startTimeMillis / 1000L;
	}

	public long getCurrentTime() {
		if (connection == null) {
			return 0L;
		}
		return connection.getVmTime() - startTime;
	}

	// ------------------------------------------------------------------ listeners

	public void addMessageHandler(Class responseClass, ResponseListener listener) {
		addMessageHandler(responseClass, listener, 0);
	}

	/**
	 * Handlers with a higher priority receive a response first.
	 */
	public void addMessageHandler(Class responseClass, ResponseListener listener, int priority) {
		synchronized (messageHandlers) {
			List<HandlerEntry> list = messageHandlers.get(responseClass);
			if (list == null) {
				list = new ArrayList<HandlerEntry>();
				messageHandlers.put(responseClass, list);
			}
			for (HandlerEntry entry : list) {
				if (entry.listener == listener) {
					return;
				}
			}
			int index = 0;
			while (index < list.size() && list.get(index).priority >= priority) {
				index++;
			}
			list.add(index, new HandlerEntry(listener, priority));
		}
	}

	public void removeMessageHandler(Class responseClass, ResponseListener listener) {
		synchronized (messageHandlers) {
			List<HandlerEntry> list = messageHandlers.get(responseClass);
			if (list != null) {
				for (Iterator<HandlerEntry> it = list.iterator(); it.hasNext();) {
					if (it.next().listener == listener) {
						it.remove();
					}
				}
			}
		}
	}

	public void removeMessageHandler(ResponseListener listener) {
		synchronized (messageHandlers) {
			for (Iterator<Class> it = messageHandlers.keySet().iterator(); it.hasNext();) {
				removeMessageHandler(it.next(), listener);
			}
		}
	}

	public void addTriggerListener(ViewKeys listener) {
		if (!triggerListeners.contains(listener)) {
			triggerListeners.add(listener);
		}
	}

	public void removeTriggerListener(ViewKeys listener) {
		triggerListeners.remove(listener);
	}

	/**
	 * The view that asks for probe data; it is dropped when it unregisters.
	 */
	public void setSource(ViewKeys source) {
		if (this.source == source) {
			this.source = null;
		}
	}

	public void addProgressListener(ProgressAvailableListener listener) {
		progressListeners.add(listener);
	}

	/**
	 * True if a registered view shows the data of the given view key (see ViewKeys).
	 */
	public boolean isViewRequested(String viewKey) {
		if (!running) {
			return false;
		}
		for (ViewKeys listener : triggerListeners) {
			if (listener.isViewEnabled(viewKey)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ connection events

	@Override
	public void onAgentEvent(AgentComEvent event) {
		AgentEventType type = event.getType();
		if (heapSnapshotConnection != null && event.getSource() == heapSnapshotConnection) {
			// the heap snapshot next to a live session only delivers responses
			if (event.getData() != null && !type.isFatal()) {
				dispatchResponse(event.getData());
			}
			return;
		}
		switch (type) {
			case CONNECTION_ESTABLISHED:
				running = true;
				startTime = connection.getStartTime();
				startTimeMillis = System.currentTimeMillis();
				agentInterface = connection.getProtocol();
				FrontendUtil.invokeSafely(new InitializeSessionTask(this));
				break;
			case PARAMETERS_SET:
				parametersPending = false;
				profilingPending = false;
				if (progressDialog != null) {
					FrontendUtil.invokeSafely(new CloseWindowTask(this));
				}
				break;
			case DATA_AVAILABLE:
			case COMMAND_PROCESSED:
				ProfilingData data = event.getData();
				if (data != null) {
					// The connection's class and method tables go to the snapshot view before the handlers
					// run, so that the ids in the response resolve to names.
					CallTreeReader classes = connection.getCounters();
					mainWindow.getSessionView().load(classes.getIndex(), classes.getByIdentity(), classes.getByAddress(),
							connection.getThreadDescriptions(), classes.getRoot(), classes.getArrayRoot());
					dispatchResponse(data);
				}
				break;
			case PROGRESS_INFO:
				ProgressAvailableEvent progressEvent = new ProgressAvailableEvent(this, event.getEventId(), event.getState(), event.getProgress());
				for (ProgressAvailableListener listener : progressListeners) {
					listener.onProgressAvailable(progressEvent);
				}
				break;
			case VM_STATE_CHANGED:
				if (connection != null && connection.getVmState() == VmState.DEAD) {
					vmExited = true;
				}
				break;
			case UNRECOVERABLE_ERROR:
				ErrorResponse error = (ErrorResponse) event.getData();
				if (error != null) {
					FrontendUtil.invokeSafely(new FatalErrorDialogTask(this, error.getError(), error.getFile()));
				}
				FrontendUtil.invokeSafely(new DisconnectTask(this, type));
				break;
			default:
				if (type.isFatal()) {
					FrontendUtil.invokeSafely(new DisconnectTask(this, type));
				}
				break;
		}
	}

	/**
	 * A response goes first to the listener that waits for its request id, then to the handlers
	 * registered for its class or a superclass.
	 */
	void dispatchResponse(ProfilingData data) {
		ResponseEvent event = new ResponseEvent(this, data);
		ResponseListener callback;
		synchronized (pendingCallbacks) {
			callback = pendingCallbacks.remove(data.getEventId());
		}
		if (callback != null) {
			callback.onResponse(event);
		}
		if (data instanceof SnapshotLoadResponse) {
			sessionLimit = ((SnapshotLoadResponse) data).getProtocolVersion();
		}
		if (savingSnapshot && data.getCommandType() == EvalRequestType.SAVE_SNAPSHOT) {
			FrontendUtil.invokeSafely(new ApplyUpdateTask(this, data));
		}
		List<HandlerEntry> handlers = new ArrayList<HandlerEntry>();
		synchronized (messageHandlers) {
			for (Class c = data.getClass(); c != null; c = c.getSuperclass()) {
				List<HandlerEntry> list = messageHandlers.get(c);
				if (list != null) {
					handlers.addAll(list);
				}
			}
		}
		for (HandlerEntry entry : handlers) {
			if (entry.listener == callback) {
				continue;
			}
			try {
				entry.listener.onResponse(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void onConnected() {
		running = true;
		vmExited = false;
		mainWindow.getStatusBar().refresh();
	}

	void onDisconnected() {
		running = false;
		parametersPending = false;
		synchronized (pendingCallbacks) {
			pendingCallbacks.clear();
		}
		mainWindow.getStatusBar().resetStatus();
	}

	void handleVmTermination() {
		vmExited = true;
		if (connection != null && connection.getVmState() == VmState.DEAD) {
			showVmExitWarning(true);
		} else {
			showVmCrashWarning(true);
		}
	}

	void showVmExitWarning(boolean statusOnly) {
		if (statusOnly) {
			statusAction = new FirstToggleAction(this);
			mainWindow.getStatusBar().setMessage("The profiled JVM has exited", statusAction);
		} else {
			FrontendUtil.showMessage(mainWindow.getWindowHandle(), "The profiled JVM has exited.", JOptionPane.WARNING_MESSAGE);
		}
	}

	void showVmCrashWarning(boolean statusOnly) {
		if (statusOnly) {
			statusAction = new SecondToggleAction(this);
			mainWindow.getStatusBar().setMessage("The connection to the profiled JVM was lost", statusAction);
		} else {
			FrontendUtil.showMessage(mainWindow.getWindowHandle(), "The connection to the profiled JVM was lost unexpectedly.\nThe JVM may have crashed.", JOptionPane.ERROR_MESSAGE);
		}
	}

	void reportHeapDumpStoreError(IOException e) {
		e.printStackTrace();
		FrontendUtil.showMessageLater(mainWindow.getWindowHandle(), "The heap dump could not be stored:\n" + e.getMessage(), JOptionPane.ERROR_MESSAGE);
	}

	// ------------------------------------------------------------------ opening and closing

	/**
	 * Starts a live session for the main window's session config. Returns false if the
	 * connection could not be set up.
	 */
	public boolean connectSession(boolean showProgress) {
		if (running) {
			disconnect();
		}
		Session session = mainWindow.getSession2();
		if (session == null) {
			return false;
		}
		fileFormat = null;
		snapshotFile = null;
		snapshotLoading = false;
		parametersPending = true;
		profilingPending = true;
		sessionLimit = Integer.MAX_VALUE;
		boolean remote = isRemote(session);
		int port = session.getPort();
		if (!remote) {
			// a local session attaches to the JVM that the user selects
			if (attachDialog == null) {
				attachDialog = new AttachDialog(mainWindow);
			}
			attachDialog.setVisible(true);
			if (attachDialog.isConfirmed()) { // OkCancelDialog: Cancel calls confirm(), so isConfirmed() means cancelled
				return false;
			}
			port = RetryingSocketConnection.findFreePort();
		}
		String host = remote ? session.getHost() : "localhost";
		connection = new LoadInfoConnection(host, port, 10000, new LoadInfoHandler(this, true), this, CommConfig.NONE);
		showProgressDialog("Connecting to the profiled JVM ...");
		new Thread(new AttachTask(this, remote ? SessionType.REMOTE_ATTACH : SessionType.LOCAL_ATTACH), "zendeno_Attach").start();
		if (showProgress) {
			progressDialog.setVisible(true);
		}
		return true;
	}

	/**
	 * Opens a snapshot file. reused tells whether the window showed a session before.
	 */
	public boolean openSnapshot(boolean reused, File file, FileFormat format, boolean showSettings) {
		if (running) {
			disconnect();
		}
		fileFormat = format;
		snapshotFile = file;
		sessionLimit = isExternalSnapshot() ? 0 : Integer.MAX_VALUE;
		snapshotLoading = true;
		// The snapshot view hears when the loaded data is complete; the reader is chosen by the file's format.
		sessionHandle = new ProfileData(mainWindow.getSessionView(), this);
		connection = (SnapshotCommunication) CommunicationFactory.open(this, CommConfig.NONE, file, 0, sessionHandle, null);
		showProgressDialog("Opening snapshot " + file.getName() + " ...");
		new Thread(new AttachTask(this, SessionType.LOCAL_ATTACH), "zendeno_OpenSnapshot").start();
		progressDialog.setVisible(true);
		return running;
	}

	/**
	 * Registers the load info handler for a restart of profiling on the same port.
	 */
	void registerLoadInfoHandler(com.zendeno.core.comm.event.LoadInfoHandler handler, int port) {
		Session session = mainWindow.getSession2();
		String host = session != null && isRemote(session) ? session.getHost() : "localhost";
		connection = new LoadInfoConnection(host, port, 10000, handler, this, CommConfig.NONE);
	}

	public void disconnect() {
		cancelTimers(false);
		if (connection != null) {
			try {
				connection.disconnect(false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		onDisconnected();
	}

	void tearDownSession() {
		disconnect();
		connection = null;
		fileFormat = null;
		snapshotFile = null;
		loadInfo = null;
	}

	/**
	 * Runs the task on a background thread once the connection has released its back end.
	 */
	public void runInBackground(Runnable runnable) {
		new Thread(new ReleaseAndRunTask(this, runnable), "zendeno_Background").start();
	}

	/**
	 * Stops the computation the connection is running for the last request (the wait dialog's skip
	 * and the heap walker's reset); the next request runs as usual.
	 */
	public void closeStream() {
		if (connection != null) {
			connection.requestInterrupt();
		}
	}

	void flushConnection() {
		if (connection != null) {
			connection.waitForPendingEvents();
		}
	}

	/**
	 * Waits until the requests sent so far have been processed, so that their data has arrived.
	 */
	public void flushPendingData() {
		flushConnection();
	}

	void refreshViews() {
		requestThreadDescriptions();
		requestClassList();
		requestTelemetryData();
		if (getDefaultAction()) {
			// an opened snapshot shows its heap dump in the heap walker (its snapshot path: no options dialog)
			((HeapWalkerView) mainWindow.getSessionView().findSection(HeapWalkerView.class)).getHeapWalker().takeHeapDump();
		}
	}

	public void refresh() {
		if (isLive()) {
			refreshViews();
		}
	}

	public void refreshControls() {
		mainWindow.getSessionView().refreshNavigator();
	}

	private void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(mainWindow.getWindowHandle(), "ZendeNo", false, message, null, true, null, null);
		progressDialog.setOnCancel(new Runnable() {
			@Override
			public void run() {
				disconnect();
			}
		});
	}

	// ------------------------------------------------------------------ timers

	void startTimers() {
		cancelTimers(false);
		timer = new Timer("zendeno_Refresh", true);
		timer.schedule(new ThreadsRefreshTask(this), REFRESH_PERIOD, REFRESH_PERIOD);
		timer.schedule(new TelemetryRefreshTask(this), REFRESH_PERIOD, REFRESH_PERIOD);
		timer.schedule(new ProbeRefreshTask(this), REFRESH_PERIOD, REFRESH_PERIOD * 2);
		timer.schedule(new ElapsedTimeTask(this, System.currentTimeMillis()), 1000L, 1000L);
	}

	void startHeartbeat() {
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
		}
		heartbeatTimer = new Timer("zendeno_Heartbeat", true);
		heartbeatTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				send(EvalRequestType.PING);
			}
		}, HEARTBEAT_PERIOD, HEARTBEAT_PERIOD);
	}

	/**
	 * Stops the refresh timers; with restart the heartbeat keeps running.
	 */
	void cancelTimers(boolean restart) {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (!restart && heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
	}

	// ------------------------------------------------------------------ sending

	private int send(EvalRequestType type) {
		if (!running || connection == null) {
			return -1;
		}
		return connection.send(type);
	}

	private int send(EvalRequestType type, Message message) {
		if (!running || connection == null) {
			return -1;
		}
		return connection.send(type, message);
	}

	/**
	 * Sends the request and passes its response to the listener alone.
	 */
	private int send(EvalRequestType type, Message message, ResponseListener listener) {
		if (!running || connection == null) {
			return -1;
		}
		synchronized (pendingCallbacks) {
			int requestId = connection.send(type, message);
			pendingCallbacks.put(requestId, listener);
			return requestId;
		}
	}

	/**
	 * Sends the request and blocks until the response of the given class arrives.
	 */
	public ProfilingData sendRequest(EvalRequestType type, Message message, Class responseClass) {
		if (!running || connection == null) {
			return null;
		}
		return new SyncResponseHandler(this).sendAndAwait(type, message, responseClass);
	}

	public int sendRequest(ThresholdCommand command) {
		return send(EvalRequestType.ALLOCATION_UPDATE, command);
	}

	public void sendRequest(SingleEntryListMessage request, ResponseListener listener) {
		send(EvalRequestType.HEAP_DUMP_DATA_TO_STRING, request, listener);
	}

	public int sendCommand(SetCallTreeCommand command) {
		return send(EvalRequestType.METHOD_GRAPH, command);
	}

	public int sendCommand(FilteredCallTreeCommand command) {
		return send(EvalRequestType.HOTSPOT_TREE_UPDATE, command);
	}

	public int sendCommand(ThresholdTreeCommand command) {
		return send(EvalRequestType.INVOCATION_TREE_UPDATE, command);
	}

	public int sendCommand(ListCommand command) {
		return send(EvalRequestType.EXPAND_INVOCATION_NODE, command);
	}

	public int sendListCommand(ListCommand command) {
		return send(EvalRequestType.EXPAND_ALLOCATION_NODE, command);
	}

	public int expandAllocationHotspotNode(ListCommand command) {
		return send(EvalRequestType.EXPAND_ALLOCATION_HOTSPOT_NODE, command);
	}

	public int expandHotspotNode(ListCommand command) {
		return send(EvalRequestType.EXPAND_HOTSPOT_NODE, command);
	}

	public int sendAllocationHotspotUpdate(CallingClassCommand command) {
		return send(EvalRequestType.ALLOCATION_HOTSPOT_UPDATE, command);
	}

	public int execute(LongValueCommand command) {
		return send(EvalRequestType.HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT, command);
	}

	public void expandAllBacktraces() {
		send(EvalRequestType.EXPAND_HOTSPOT_NODE, new IntRequest(-1));
	}

	/**
	 * Calls the runnable on the event thread once the agent has answered a ping, that is once all
	 * requests sent before have been answered.
	 */
	public void sendPing(Runnable runnable) {
		send(EvalRequestType.PING, null, new CompletionListener(this, runnable));
	}

	// ------------------------------------------------------------------ requests of the views

	public void requestClassList() {
		send(EvalRequestType.GET_CLASSES);
	}

	public void requestThreadDescriptions() {
		send(EvalRequestType.THREAD_DESCRIPTIONS);
	}

	public void requestThreadDump(boolean repeated) {
		send(EvalRequestType.THREAD_DUMP, new BooleanRequest(repeated));
	}

	public void requestHeapUsage() {
		send(EvalRequestType.HEAP_USAGE, new BooleanFlagRequest(allocRecording));
	}

	public void requestHeapUsageOnce() {
		if (running && connection != null) {
			connection.sendOnce(EvalRequestType.HEAP_USAGE, new BooleanFlagRequest(allocRecording));
		}
	}

	public void requestTotalHeapUsage() {
		send(EvalRequestType.TOTAL_HEAP_USAGE);
	}

	public void requestTelemetryData() {
		send(EvalRequestType.TELEMETRY_DATA);
	}

	public void requestProbeTelemetries() {
		send(EvalRequestType.GET_PROBE_TELEMETRIES_DATA);
	}

	public void requestMonitorUsageCurrent() {
		send(EvalRequestType.MONITOR_USAGE_CURRENT);
	}

	public void requestMonitorUsageHistory() {
		send(EvalRequestType.MONITOR_USAGE_HISTORY);
	}

	public int requestMonitorUsageStats(MonitorTypeCommand command) {
		return send(EvalRequestType.MONITOR_USAGE_STATS, command);
	}

	public void requestMethodStatistics() {
		send(EvalRequestType.GET_METHOD_STATISTICS);
	}

	public void requestTraces() {
		send(EvalRequestType.GET_TRACES);
	}

	public int requestProbeEventData(String probeName) {
		return send(EvalRequestType.GET_PROBE_EVENT_DATA, new StringRequest(probeName));
	}

	public void requestHprofDump(String fileName, boolean liveObjectsOnly) {
		send(EvalRequestType.HPROF_DUMP, new NamedFlagCommand(fileName, liveObjectsOnly), new HprofResultListener());
	}

	/**
	 * Asks the agent for its load info and waits for it.
	 */
	public LoadInfo requestLoadInfo() {
		Object response = sendRequest(EvalRequestType.GET_LOAD_INFO_CONNECTED, null, ProfilingData.class);
		if (response instanceof LoadInfo) {
			loadInfo = (LoadInfo) response;
		}
		return loadInfo;
	}

	/**
	 * Asks the agent for the execution sites of the given methods and waits for them. A session
	 * that is not connected has none.
	 */
	public List requestExecutionSites(MethodIdsCommand command) {
		TreeMergeResponse response = (TreeMergeResponse) sendRequest(EvalRequestType.GET_EXECUTION_SITES, command, TreeMergeResponse.class);
		return response == null ? Collections.EMPTY_LIST : response.getItems();
	}

	void requestSingleItemData(long objectId, ResponseListener listener) {
		send(EvalRequestType.HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA, new LongMessage(objectId), listener);
	}

	void requestHeapDumpToString(SingleEntryListMessage message, ResponseListener listener) {
		send(EvalRequestType.HEAP_DUMP_DATA_TO_STRING, message, listener);
	}

	/**
	 * Reads the object with the given id from the heap snapshot and waits for it.
	 */
	public HeapItemDump findObject(long objectId) {
		SingleWrapperMessage message = (SingleWrapperMessage) sendRequest(EvalRequestType.HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA,
				new LongMessage(objectId), SingleWrapperMessage.class);
		return message == null ? null : message.getWrapped();
	}

	/**
	 * Returns the display strings of the given objects, keyed by object id.
	 */
	public Map requestControlObjectTag(List items) {
		Map result = new MapResultCallback(this).fetchMap(items);
		return result == null ? Collections.emptyMap() : result;
	}

	public Integer requestSingleItemReferencesFiltered(long objectId, Set classNames, boolean heapFilter, int start, int limit) {
		return Integer.valueOf(send(EvalRequestType.HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES,
				new FilteredRequest(objectId, true, heapFilter, classNames, start, limit)));
	}

	public void requestCumulIncomingReferences(HeapDumpSetData result, ResponseListener listener, boolean holdersOnly, int requestSize, List path, boolean targetAvailable) {
		send(EvalRequestType.HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES,
				new CountedListResponse(result.getSetNumber(), holdersOnly, requestSize, path, targetAvailable), listener);
	}

	public void requestCumulOutgoingReferencesAsync(HeapDumpSetData result, boolean targetAvailable, ResponseListener listener) {
		send(EvalRequestType.HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES,
				new FlaggedResponse(result.getSetNumber(), targetAvailable), listener);
	}

	public void sendReferenceRequest(ReferenceAnalysisRequest request, ResponseListener listener) {
		send(EvalRequestType.HEAP_DUMP_CREATE_DATASET, request, listener);
	}

	// ------------------------------------------------------------------ heap walker

	/**
	 * Opens the heap snapshot that the agent has written, next to the live session.
	 */
	public void startSnapshotConnection(File file, ProfileData settings) {
		heapSnapshotConnection = new SnapshotCommunication(this, CommConfig.NONE, file, 0, settings, null);
		heapSnapshotConnection.start2();
	}

	/**
	 * True if the heap dump analysis of the open snapshot was read from its cache.
	 */
	public boolean isCacheAvailable() {
		return snapshotFile != null && connection instanceof SnapshotCommunication && ((SnapshotCommunication) connection).tryConnect();
	}

	public boolean isPaused() {
		return connection != null && connection.getVmState() != VmState.LIVE;
	}

	public boolean canTakeHeapDump() {
		return isLive() || (getDefaultAction() && isHeapDumpActive());
	}

	public long getSnapshotTimestamp() {
		return connection == null ? 0L : connection.getCommandTimestamp();
	}

	public int requestHeapDump(FlagsRequest request) {
		return send(EvalRequestType.HEAP_DUMP, request);
	}

	public int requestObjectDetails(BaseMessage request) {
		return send(EvalRequestType.HEAP_DUMP_CREATE_DATASET, request);
	}

	public int requestHeapDumpClasses(HeapDumpSetData set, boolean primitive) {
		return send(EvalRequestType.HEAP_DUMP_DATA_CLASSES, new BooleanResponse(set.getSetNumber(), primitive));
	}

	public int requestHeapItemData(HeapDumpSetData set, boolean primitive, int threadId, ClassRef ref, boolean inclusive) {
		return send(EvalRequestType.HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA, new ClassRequest(set.getSetNumber(), threadId, ref, inclusive));
	}

	public int requestAllocationHotspots(HeapDumpSetData set, int limit, boolean inclusive) {
		return send(EvalRequestType.HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS, new FlaggedClassStatsRequest(set.getSetNumber(), limit, inclusive));
	}

	public int requestHeapDumpAllocations(HeapDumpSetData set, int limit, int minCount, CallNode2 filter, List classIds) {
		return send(EvalRequestType.HEAP_DUMP_DATA_ALLOCATIONS, new ClassStatsFilterRequest(set.getSetNumber(), limit, minCount, Integer.MAX_VALUE, filter, classIds));
	}

	/** Asks the heap analysis for the biggest objects of the object set with the given number. */
	public int requestBiggestObjects(int setNumber) {
		return send(EvalRequestType.HEAP_DUMP_DATA_BIGGEST_OBJECTS, new BaseMessage(setNumber));
	}

	public int requestChronoAllocations(int threadId) {
		return send(EvalRequestType.HEAP_DUMP_DATA_CHRONO, new BaseMessage(threadId));
	}

	/** The heap walker's biggest-objects request (HeapWalkerDataCache.fetchBiggestObjects via requestSetByClass). */
	public int requestCumulIncomingReferences(HeapDumpSetData set) {
		return requestBiggestObjects(set.getSetNumber());
	}

	public int requestCumulIncomingReferencesAsync(HeapDumpSetData set, boolean ascending, int column, List path, boolean hideNested) {
		return send(EvalRequestType.HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES, new CountedListResponse(set.getSetNumber(), ascending, column, path, hideNested));
	}

	public int requestCumulOutgoingReferences(HeapDumpSetData set, boolean hideNested) {
		return send(EvalRequestType.HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES, new FlaggedResponse(set.getSetNumber(), hideNested));
	}

	public int requestClassData(HeapClassData classData) {
		return send(EvalRequestType.HEAP_DUMP_DATA_CLASS_DATA, new LongMessage(classData.getClassId()));
	}

	public int requestPathBetweenObjects(PathRequest request) {
		return send(EvalRequestType.HEAP_DUMP_PATH_BETWEEN_OBJECTS, request);
	}

	public int requestPathToRoot(Long id, int limit, boolean stopAtClasses, boolean includeWeak, boolean sortResult) {
		return send(EvalRequestType.HEAP_DUMP_PATH_TO_ROOT, new PathsRequest(id, limit, stopAtClasses, includeWeak, sortResult));
	}

	/** Asks the heap analysis for the objects the given object dominates (answered with a DominatedResponse). */
	public int requestDominatedSuccessors(long objectId) {
		return send(EvalRequestType.HEAP_DUMP_DATA_DOMINATED_SUCCESSORS, new LongMessage(objectId));
	}

	public int requestSingleItemData(long objectId) {
		return send(EvalRequestType.HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA, new LongMessage(objectId));
	}

	/**
	 * The id of the java.lang.Class object of a class, 0 if it is not found.
	 */
	public long findClassObjectId(int classId) {
		return new SyncLongResponseHandler(this).sendAndWait(EvalRequestType.GET_CONTROL_OBJECT_TAG, new IntRequest(classId));
	}

	/**
	 * The id of the object with the given key in a class, 0 if it is not found.
	 */
	public long findObjectId(int classId, long objectKey) {
		return new SyncLongResponseHandler(this).sendAndWait(EvalRequestType.GET_MONITOR_TAG, new LongMessage(objectKey));
	}

	public int submit(TrackingRequest request) {
		return send(EvalRequestType.SET_PROBE_TRACKING, request);
	}

	// ------------------------------------------------------------------ recording

	public void setCpuRecording(boolean recording) {
		send(EvalRequestType.SET_RECORD_CPU, new EnumSetRequest(recording, null));
	}

	public void setAllocRecording(boolean recording) {
		allocRecording = recording;
		send(EvalRequestType.SET_RECORD_ALLOC, new EnumSetRequest(recording, null));
	}

	public void setMonitorRecording(boolean recording) {
		send(EvalRequestType.SET_RECORD_MONITORS, new FlagRequest(recording));
	}

	public void setMethodStatisticsRecording(boolean recording) {
		send(EvalRequestType.SET_RECORD_METHOD_STATISTICS, new FlagRequest(recording));
	}

	public void setTraceRecording(boolean recording, boolean filtered, int limit) {
		send(EvalRequestType.SET_TRACE_RECORD, new BooleanIntRequest(recording, filtered, limit));
	}

	public void setProbeDataRecording(ToggleRequest request) {
		send(EvalRequestType.SET_RECORD_PROBE_DATA, request);
	}

	/**
	 * Switches the triggers of the session on or off.
	 */
	public void setExpanded(boolean enabled) {
		triggersEnabled = enabled;
		send(EvalRequestType.ENABLE_TRIGGERS, new FlagRequest(enabled));
	}

	/**
	 * Asks the agent to run a garbage collection in the profiled JVM (RunGarbageCollectorAction).
	 */
	public void runGc() {
		send(EvalRequestType.RUN_GC);
	}

	public void setTriggerGroupsEnabled(boolean enabled, List groups) {
		send(EvalRequestType.ENABLE_TRIGGER_GROUPS, new StringListCommand(enabled, groups));
	}

	public boolean isRecording() {
		return probeTelemetryRecording;
	}

	public void stopRecording() {
		probeTelemetryRecording = false;
		send(EvalRequestType.SET_RECORD_PROBE_DATA, new ToggleRequest(null, false, false));
	}

	public boolean isTelemetryActive(TelemetryType type) {
		return isLive() && isViewRequested("telemetry");
	}

	// ------------------------------------------------------------------ view filter

	public void setViewFilter(TokenFilter filter) {
		viewFilter = filter;
		send(EvalRequestType.SET_VIEW_FILTER, new StringListCommand(filter != null && filter != TokenFilter.EMPTY,
				filter == null ? Collections.emptyList() : filter.getTokens()));
	}

	/**
	 * True if the name passes the view filter (or there is none).
	 */
	public boolean isViewFilterMatch(String name) {
		return viewFilter == null || viewFilter.matches(name);
	}

	public boolean isRowHidden(String name) {
		return !isViewFilterMatch(name);
	}

	// ------------------------------------------------------------------ snapshots

	/**
	 * Saves the session's state into the snapshot's profile data; it is the handle the connection
	 * writes a snapshot with.
	 */
	/** The profile data the session was last saved to or loaded from; null before that. */
	public ProfileData getProfileData() {
		return sessionHandle;
	}

	public void saveTo(ProfileData profileData) {
		profileData.setIndex(sessionId);
		sessionHandle = profileData;
	}

	public void loadFrom(ProfileData profileData) {
		sessionId = profileData.getIndex();
		sessionHandle = profileData;
	}

	/**
	 * Saves the live session to the file on a background thread.
	 */
	public void saveSnapshot(File file) {
		if (savingSnapshot || connection == null) {
			return;
		}
		savingSnapshot = true;
		showProgressDialog("Saving snapshot ...");
		new Thread(new SaveSessionTask(this, file), "zendeno_SaveSnapshot").start();
		progressDialog.setVisible(true);
	}

	void showSnapshotSaveResult(ProfilingData result) {
		savingSnapshot = false;
		if (progressDialog != null) {
			progressDialog.setVisible(false);
		}
		if (result instanceof ErrorResponse) {
			FrontendUtil.showMessage(mainWindow.getWindowHandle(), "Error during saving: " + ((ErrorResponse) result).getError(), JOptionPane.ERROR_MESSAGE);
		}
	}

	void showHprofSaveResult(ProfilingData result) {
		if (result instanceof ErrorResponse) {
			FrontendUtil.showMessage(mainWindow.getWindowHandle(), "The HPROF snapshot could not be saved: " + ((ErrorResponse) result).getError(), JOptionPane.ERROR_MESSAGE);
		} else {
			FrontendUtil.showMessage(mainWindow.getWindowHandle(), "The HPROF snapshot has been saved.", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Applies changed profiling settings now: profiling is restarted on the same port.
	 */
	public void showApplyDialog(Window owner) {
		showProgressDialog("Applying profiling settings ...");
		new Thread(new StartProfilingTask(this), "zendeno_ApplySettings").start();
		progressDialog.setVisible(true);
	}

	/**
	 * Shows the result of an HPROF dump request on the event thread.
	 */
	class HprofResultListener implements ResponseListener {
		@Override
		public void onResponse(ResponseEvent event) {
			FrontendUtil.invokeSafely(new ApplyResultTask(ProfilingSessionController.this, event.getResponse()));
		}
	}

	/**
	 * Joins two parts of a progress message with a line break. A null part is left out; null is
	 * returned when both are null.
	 */
	public static String joinMessages(String first, String second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		return first + "<br>" + second;
	}

	/**
	 * A handler and its priority.
	 */
	static class HandlerEntry {
		final ResponseListener listener;
		final int priority;

		HandlerEntry(ResponseListener listener, int priority) {
			this.listener = listener;
			this.priority = priority;
		}
	}
}
