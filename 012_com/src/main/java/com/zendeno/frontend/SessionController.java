/*
 * Connects a profiling window to an agent connection, either live over the network or replaying a
 * snapshot file, and keeps that window's views supplied with data. startSession builds the
 * connection, runs the settings and connection-progress dialogs, and waits for a CONNECTED event.
 * That event enables the views and starts daemon timers, which periodically enqueue data requests
 * whenever a registered ViewNames handler wants that kind of data. Each incoming MESSAGE event
 * goes to a one-shot callback registered under its request id if there is one, and otherwise to
 * every handler registered for the payload's class. State-change events end the session on the
 * Swing event thread, and shared flags such as active, frozen and snapshotMode decide which
 * refreshes run and which actions are enabled.
 */
package com.zendeno.frontend;

import com.zendeno.app.ApplicationUtil;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.SwingLafUtils;
import com.app.core.PlatformInfo;
import com.app.ui.MessageDialogs;
import com.app.ui.ProgressDialog2;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.comm.AgentListener;
import com.zendeno.core.comm.AgentState;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.Event;
import com.zendeno.core.comm.LiveConnection;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.SnapshotConnection;
import com.zendeno.core.comm.Status;
import com.zendeno.core.comm.StreamConnection;
import com.zendeno.core.comm.request.AddressRequest;
import com.zendeno.core.comm.request.AllocationRequest;
import com.zendeno.core.comm.request.BooleanRequest;
import com.zendeno.core.comm.request.ContextFlagRequest;
import com.zendeno.core.comm.message.ProfilingSettings;
import com.zendeno.core.comm.request.DescriptorRequest;
import com.zendeno.core.comm.request.FilterRequest;
import com.zendeno.core.comm.request.FilteredRequest;
import com.zendeno.core.comm.request.FlagRequest;
import com.zendeno.core.comm.request.FreezeRequest;
import com.zendeno.core.comm.request.HeapDumpRequest;
import com.zendeno.core.comm.request.LongRequest;
import com.zendeno.core.comm.request.MonitorRequest;
import com.zendeno.core.comm.request.MonitorStatsRequest;
import com.zendeno.core.comm.request.ObjectRequest;
import com.zendeno.core.comm.request.RangeRequest;
import com.zendeno.core.comm.request.ReferenceRequest;
import com.zendeno.core.comm.request.SampleRequest;
import com.zendeno.core.comm.request.StringFlagRequest;
import com.zendeno.core.comm.request.TraceRecordRequest;
import com.zendeno.core.comm.request.TreeRequest;
import com.zendeno.core.comm.request.UpdateRequest;
import com.zendeno.core.comm.request.ValueRequest;
import com.zendeno.core.comm.messages.ContextHolder;
import com.zendeno.core.comm.messages.ErrorCommand;
import com.zendeno.core.comm.messages.EventCommand;
import com.zendeno.core.comm.messages.FileOutput;
import com.zendeno.core.comm.messages.MarkerCommand;
import com.zendeno.core.comm.messages.ObjectSetHandle;
import com.zendeno.core.comm.response.ObjectValueResponse;
import com.zendeno.core.comm.messages.PayloadHolder;
import com.zendeno.core.comm.messages.ReferenceIndexMessage;
import com.zendeno.core.comm.messages.SessionCommand;
import com.zendeno.core.comm.calltree.PathNode;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.Node;
import com.zendeno.core.model.TelemetryType;
import com.zendeno.core.trace.TraceStream;
import com.zendeno.core.trace.TraceStreamOwner;
import com.zendeno.frontend.actions2.FreezeSessionAction;
import com.zendeno.frontend.actions.StopAction;
import com.zendeno.frontend.settings.AppServices;
import com.zendeno.frontend.settings.profiling.SessionStatus;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.sessiontypes.SessionType;
import com.zendeno.frontend.terminal.ProcessTerminal;
import com.zendeno.frontend.view.MessageListener;
import com.zendeno.frontend.view.ProfileView;
import com.zendeno.frontend.view.Refreshable;
import com.zendeno.frontend.view.ViewNames;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * This class controls all communication with the native agent. It is also responsible for updating the views.
 */
public class SessionController implements AgentListener, ResponseListener, TraceStreamOwner {
    /**
     * Converts the second-based intervals from the session settings into timer periods, and
     * elapsed milliseconds back into whole seconds.
     */
    private static final int MS_PER_SECOND = 1000;
    /**
     * Returned by getPortFor in place of the configured port number for WEBSTART sessions, and
     * passed as the third LiveConnection argument.
     */
    private static final int WEBSTART_SAMPLE_INTERVAL_MS = 1000;

    /**
     * Divisor used by updateRefreshFactor: every full 100000 instances in a heap report adds one
     * step to the refresh factor, and the factor is capped at 10.
     */
    private static final int INSTANCES_PER_STEP = 100000;

    /**
     * Status bar icons used by handleConnectionLoss: the warning triangle when the JVM exited and
     * the error icon when it terminated or the network was lost.
     */
    private static final Icon warningIcon = FrontendUtil.loadImage("warning_triangle_16.png");
    private static final Icon errorIcon = FrontendUtil.loadImage("error_16.png");

    /**
     * Window whose actions, status bar, main view panel, process terminal and session settings
     * this controller reads and updates.
     */
    private SessionFrame frontend;

    /**
     * Current agent connection. It is null until the first startSession and is replaced by
     * createCommunicator. Most request methods dereference it without a null check, so they need a
     * session to have been started.
     */
    private AgentCommunication connection;

    /**
     * Each timer is created as a daemon in its start method and is never reused after cancel.
     * cancelTimers(true) leaves the uptime timer running, so a frozen session still counts elapsed
     * time.
     */
    private Timer uptimeTimer;
    private Timer cpuTimer;
    private Timer threadTimer;
    private Timer telemetryTimer;

    /**
     * Views registered here decide, per data kind string, whether the polling timers send a
     * request. The set is synchronized because timer threads read it while UI code adds and
     * removes entries.
     */
    private Set<ViewNames> triggerHandlers;
    /**
     * Notified through update() after setFilterPatterns has installed new filters.
     */
    private Set<Refreshable> viewListeners;

    /**
     * Handlers keyed by payload class, used by handleIncoming only when no one-shot callback
     * claims a message. The lookup uses the payload's exact runtime class, so a handler registered
     * for a superclass gets nothing.
     */
    private Map<Class, Set<ResponseListener>> messageHandlers;
    /**
     * One-shot callbacks keyed by the request sequence number that enqueue returns. The map's own
     * monitor guards both the insert in sendObjectQuery and the remove in handleIncoming.
     */
    private final Map<Integer, ResponseListener> pendingCallbacks;

    /**
     * Set only by setFrozenAndSend. stopSession sends an unfreeze first when this is still true.
     */
    private boolean frozen = false;
    /**
     * True from enableViews until stopSession. refreshViews does nothing while it is false, and
     * ResultWaiter stops querying once it turns false.
     */
    private boolean active = false;
    private boolean snapshotMode = false;
    /**
     * True only for a snapshot file whose name ends with the HPROF extension, ignoring case.
     */
    private boolean nativeSnapshot = false;
    /**
     * Consumed by the next requestHeapUsage, which then asks for a heap report with garbage
     * collection.
     */
    private boolean gcRequested = false;
    /**
     * True for every snapshot, and for live sessions taken from the profiling config.
     * setAllocationTracking changes it. refreshViews refreshes the ProfileView only while it is
     * true.
     */
    private boolean allocationTracking = false;

    /**
     * Last state kind recorded by handleStateChange. finishConnection reads it to choose the error
     * text after an aborted connection dialog.
     */
    private Event.Kind connectionState;
    private int elapsedSeconds;

    private LaunchCommandBuilder localLauncher;
    private ProcessLauncher remoteConnector;

    private String[] filters;
    /**
     * Set to true by finishConnection on cancel or abort, by retryConnection and by setConnected,
     * and reset to false by resetView. While it is true, a CONNECTION_LOST state change skips
     * handleConnectionLoss.
     */
    private boolean connected = false;

    /**
     * Single helper shared by all readString calls. stopSession wakes any thread blocked in it.
     */
    private final ResultWaiter snapshotWaiter;
    /**
     * Set when canStart refuses the session. startSession still returns true in that case.
     */
    private boolean startupFailed;
    /**
     * The thread timer requests ALL_OBJECTS only on every refreshFactor-th tick. startSession
     * resets it to 1, and updateRefreshFactor only ever raises it.
     */
    private int refreshFactor = 1;

    private UrlOpenThread urlOpenThread;
    /**
     * New per startSession. It is handed to the snapshot connection and to saveTo when saving.
     */
    private TraceStream sessionInfo;

    /**
     * Receives SessionCommand messages that require a reload, through notifyEventListeners.
     */
    private List<MessageListener> eventListeners;
    /**
     * Only assigned when not running headless. finishConnection and handleStateChange use it to
     * detect and end the connection phase.
     */
    private ProgressDialog2 statusDialog;

    /**
     * Class objects cached lazily on first use and shared by all instances. Each is obtained
     * through an empty array's component type, which gives the same Class as the class literal.
     */
    static Class profileViewClass;
    static Class sessionCommandClass;
    static Class markerCommandClass;

    /**
     * Registers this controller for MarkerCommand and SessionCommand payloads, so responseReceived
     * sees those messages whenever no one-shot callback claims them.
     */
    public SessionController(SessionFrame frame) {
        frontend = frame;
        localLauncher = new LaunchCommandBuilder(frontend);
        remoteConnector = new ProcessLauncher(frontend);
        triggerHandlers = Collections.synchronizedSet(new HashSet());
        viewListeners = Collections.synchronizedSet(new HashSet());
        messageHandlers = new HashMap();
        pendingCallbacks = new HashMap();
        eventListeners = Collections.synchronizedList(new ArrayList());
        snapshotWaiter = new ResultWaiter();

        Class markerClass = markerCommandClass;
        if (markerClass == null) {
            markerClass = new MarkerCommand[0].getClass().getComponentType();
            markerCommandClass = markerClass;
        }

        registerHandler(markerClass, this);
        Class sessionClass = sessionCommandClass;
        if (sessionClass == null) {
            sessionClass = new SessionCommand[0].getClass().getComponentType();
            sessionCommandClass = sessionClass;
        }
        registerHandler(sessionClass, this);
    }

    public boolean isFrozen() {
        return frozen;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSnapshotMode() {
        return snapshotMode;
    }

    public boolean isNativeSnapshot() {
        // A native snapshot only counts while snapshot mode is on, even if nativeSnapshot was left
        // set by an earlier session.
        return snapshotMode && nativeSnapshot;
    }

    public boolean hasStartupFailed() {
        return startupFailed;
    }

    public String[] getFilters() {
        return filters;
    }

    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    public int getRefreshFactor() {
        return refreshFactor;
    }

    public void setConnected(boolean flag) {
        connected = flag;
    }

    public void addTriggerHandler(ViewNames handler) {
        triggerHandlers.add(handler);
    }

    public void removeTriggerHandler(ViewNames handler) {
        triggerHandlers.remove(handler);
    }

    public void addViewListener(Refreshable listener) {
        viewListeners.add(listener);
    }

    public void removeViewListener(Refreshable listener) {
        viewListeners.remove(listener);
    }

    public void addEventListener(MessageListener listener) {
        eventListeners.add(listener);
    }

    public void removeEventListener(MessageListener listener) {
        eventListeners.remove(listener);
    }

    /**
     * Creates the handler set for a type on first registration. Registering the same handler twice
     * has no effect because the set ignores duplicates.
     */
    public void registerHandler(Class type, ResponseListener handler) {
        Set set = messageHandlers.get(type);
        if (set == null) {
            set = new HashSet();
            messageHandlers.put(type, set);
        }
        set.add(handler);
    }

    /**
     * Does nothing when no handler was ever registered for the type. An emptied set stays in the
     * map.
     */
    public void unregisterHandler(Class<ReferenceIndexMessage> type, ResponseListener handler) {
        Set set = messageHandlers.get(type);
        if (set != null) {
            set.remove(handler);
        }
    }

    /**
     * createCommunicator and retryConnection call this first, so the previous connection stops
     * delivering events to this controller.
     */
    public void disconnectComm() {
        if (connection != null) {
            connection.detachListener();
            // the connection is kept, later calls still use it
        }
    }

    /**
     * Temporarily display the connection dialog, start the connection and the timers.
     * @return true if the session should be displayed
     */
    public boolean startSession(boolean forcePrompt, File file) {
        // A non-null file means a snapshot is being opened, and the trace file is prepared before
        // anything else.
        if (file != null) {
            PlatformInfo.prepareTraceFile();
        }
        sessionInfo = new TraceStream(frontend.getMainPanel(), this);

        // Any session type other than REMOTE counts as a first start, which makes
        // startConnectionDialog launch the program locally.
        boolean firstStart = frontend.getSession().getSessionType() != SessionType.REMOTE;
        snapshotMode = file != null;
        // The && short-circuits, so file.getName() is only reached when a file was given.
        nativeSnapshot = snapshotMode && file.getName().toLowerCase().endsWith(SnapshotFormat.HPROF.getDottedExtension());
        if (nativeSnapshot) {
            // Fires the window's HotSpot action with a synthetic event before the views are reset.
            frontend.getHotSpotAction().actionPerformed(new ActionEvent(this, 0, null));
        }

        refreshFactor = 1;
        // Views and actions are reset before the settings dialog, so a refused start still leaves
        // the window in a clean state.
        resetView(firstStart);

        startupFailed = false;
        // createCommunicator must run before initSession and the connection dialog, because both
        // read the new connection. A refused start sets startupFailed but still returns true so
        // the window is shown.
        if (canStart(forcePrompt)) {
            createCommunicator(file);
            frontend.initSession();

            showFrozenHint();

            if (startConnectionDialog(firstStart, forcePrompt)) {
                // Headless mode already ran the connection threads synchronously in
                // startConnectionDialog and has no status dialog, so it skips finishConnection.
                if (SwingUtils.isHeadless()) {
                    return true;
                } else {
                    return finishConnection(firstStart, forcePrompt);
                }
            } else {
                return false;
            }
        } else {
            startupFailed = true;
            return true;
        }
    }

    /**
     * Determine if this session can be started by showing the settings dialog.
     *
     * @param forcePrompt if true, the session is stopped when the settings are not confirmed
     * @return true if the session may be started
     */
    private boolean canStart(boolean forcePrompt) {
        // Snapshots never show the settings dialog. A live session whose settings are not
        // confirmed is refused, and it is also stopped when forcePrompt is true.
        if (!snapshotMode && !frontend.showSettings()) {
            if (forcePrompt) {
                stopSession();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reset the views, then disable most action buttons until the connection is established.
     */
    private void resetView(boolean firstStart) {
        SessionConfig2 settings = frontend.getSession();
        filters = null;
        connected = false;
        frontend.setProcess(null);
        frontend.setListener(null);
        frontend.getStatusBar().setElapsed(-1);
        frontend.getMainPanel().setBusy(true);
        frontend.getStartAction().setEnabled(true);
        // && binds tighter than ||, so the stop action is enabled for any first start, or for a
        // REMOTE session that uses remote connect.
        frontend.getStopAction().updateState(firstStart || settings.getSessionType() == SessionType.REMOTE && settings.isRemoteConnect());
    }

    /**
     * Create a communicator object (live or snapshot).
     */
    private void createCommunicator(File file) {
        disconnectComm();
        if (snapshotMode) {
            connection = new SnapshotConnection(this, file, sessionInfo, null);
            // Snapshots always count as having allocation data.
            allocationTracking = true;
        } else {
            SessionConfig2 settings = frontend.getSession();
            // initLaunch runs before host, port and profiling config are read for the connection.
            settings.initLaunch();

            connection = new LiveConnection(settings.getHost(), settings.getPort(), getPortFor(settings),
                                             settings.getProfilingConfig(), this);
            // File output is started for every non-REMOTE session. The cast requires the
            // LiveConnection to be a StreamConnection.
            if (settings.getSessionType() != SessionType.REMOTE) {
                ((StreamConnection)connection).startFileOutput();
            }
            allocationTracking = settings.getProfilingConfig().isAllocationRecording();
        }
    }

    /**
     * Picks the third LiveConnection argument: WEBSTART sessions get the constant, every other
     * type gets the configured port number.
     */
    private static int getPortFor(SessionConfig2 settings) {
        if (settings.getSessionType() == SessionType.WEBSTART) {
            return WEBSTART_SAMPLE_INTERVAL_MS;
        } else {
            return settings.getPortNumber();
        }
    }

    /**
     * If requested, show information which views are frozen on startup and
     * how the user can change that setting.
     */
    private void showFrozenHint() {
        SessionConfig2 settings = frontend.getSession();
        SessionStatus sessionStatus = AppServices.getInstance().getProfilingSettings().getSessionStatus();
        // The hint appears only when the session attaches on startup and the frozen-on-startup
        // preference is on. Ticking "don't show again" clears that preference and saves the
        // settings.
        if (settings.isAttachOnStartup()
                && sessionStatus.isFrozenOnStartup()) {
            FrontendApplication.showMessageInternal(frontend.getOwnerWindow(),
                    "All dynamic views are frozen on startup. To view data, toggle\n" +
                            "the freeze button in the tool bar. You can change this behaviour \n" +
                            "on the miscellaneous tab of the profiling settings dialog.",
                    JOptionPane.WARNING_MESSAGE, true);
            if (MessageDialogs.isDontShowAgainSelected()) {
                sessionStatus.setFrozenOnStartup(false);
                AppServices.getInstance().saveSettings();
            }
        }
    }

    /**
     * Prepare for an incoming connection, show the connection dialog.
     * @return true if the connection was started
     */
    private boolean startConnectionDialog(boolean firstStart, boolean forcePrompt) {
        SessionConfig2 settings = frontend.getSession();
        String title;
        if (snapshotMode) {
            title = "Opening snapshot file ...";
        } else if (firstStart) {
            // A null result from the local launcher means the program did not start. No dialog is
            // built then, and with forcePrompt the session is stopped.
            if (localLauncher.launch(((LiveConnection)connection).getPort(), settings) == null) {
                if (forcePrompt) {
                    stopSession();
                }
                return false;
            } else {
                title = "Connecting to locally started program ...";
            }
        } else {
            // A remote launch is attempted only with remote connect. Otherwise the code goes
            // straight to connecting to host and port.
            if (settings.isRemoteConnect() && remoteConnector.launch(settings) == null) {
                if (forcePrompt) {
                    stopSession();
                }
                return false;
            } else {
                title = "Connection to " + settings.getHost() + ":" + settings.getPort() + " ...";
            }
        }
        // Starts the connection's threads. Headless mode runs this at once on the caller's thread;
        // otherwise it is handed to the progress dialog that finishConnection shows.
        final Runnable r = new Runnable() {
            public void run() {
                connection.startThreads();
            }
        };

        if (SwingUtils.isHeadless()) {
            r.run();
        } else {
            statusDialog = new ProgressDialog2(frontend.getOwnerWindow(), "Connection status",
                    false, title, null, true, r, null);
        }
        return true;
    }

    /**
     * Show the connection dialog and evaluate how the connection attempt ended.
     * @return true if the session should be displayed
     */
    private boolean finishConnection(boolean firstStart, boolean forcePrompt) {
        SessionConfig2 settings = frontend.getSession();
        // The result is read from the dialog's cancelled and aborted flags right after
        // setVisible(true) returns.
        statusDialog.setVisible(true);
        if (statusDialog.isCancelled() || statusDialog.isAborted()) {
            // Both a user cancel and an abort triggered by handleStateChange stop all timers and
            // request a stop. Setting connected suppresses the lost-connection dialog, and an
            // agent that did connect is resumed.
            cancelTimers(false);
            connection.requestStop();
            connected = true;
            if (connection.isConnected()) {
                connection.setSuspended(false);
            }
        }

        // Snapshot failures get no message here. For live sessions the text depends on
        // connectionState. For example, VERSION_MISMATCH on a REMOTE session with host " LocalHost
        // " passes isLocalHost and gets the environment variable hint appended.
        if (statusDialog.isAborted() && !snapshotMode) {
            String text;
            if (connectionState == Event.Kind.VERSION_MISMATCH) {
                text = "A different version of ZendeNo has been detected on the remote side.\n" +
                        "Please synchronize both installations to the same version.";
                if (settings.getSessionType() != SessionType.REMOTE || isLocalHost(settings.getHost())) {
                    text += "\n\nPlease check your " + PlatformInfo.getEnvVariableName() + " environment variable,\n" +
                                "it might contain a different version of the native library.";
                }
            } else if (connectionState == Event.Kind.PROTOCOL_ERROR) {
                if (connection instanceof LiveConnection) {
                    int port = ((LiveConnection)connection).getPort();
                    // When the live port equals 8849, the protocol error text also mentions the
                    // native library; any other port gets only the port configuration hint.
                    if (port == 8849) {
                        text = "Either an old version of the native library is used\n" +
                                "or another application is listening on port " + port + ".\n" +
                                "Please check your " + PlatformInfo.getEnvVariableName() +
                                " environment variable and your port configuration.";
                    } else {
                        text = "Another application is listening on port " + port + ".\n" +
                                "Please check your port configuration.";
                    }
                } else {
                    text = "Could not read snapshot.";
                }
            } else if (firstStart) {
                text = "The program could not be started locally." +
                        "\nPlease check your class path settings and your main class.";
            } else {
                text = "Could not connect to " + settings.getHost() + ":" + settings.getPort() +
                        ".\n" +
                        "Please make sure that the remote address is correct, \n" +
                        "the remote program is started properly and the\n" +
                        "network route allows socket connections.";
            }
            FrontendUtil.showMessage(frontend.getOwnerWindow(), text, JOptionPane.ERROR_MESSAGE);
        }
        // Success means only "not cancelled", so an aborted dialog still reaches this branch.
        // Recording is switched on only if the agent reports INITIALIZED.
        boolean success = !statusDialog.isCancelled();
        if (!success && forcePrompt) {
            stopSession();
        } else if (success) {
            if (connection.getAgentState() == AgentState.INITIALIZED) {
                if (settings.getProfilingConfig().isAllocationRecording()) {
                    setAllocationTracking(true);
                }
                if (settings.getProfilingConfig().isCpuRecording()) {
                    setCpuProfiling(true);
                }
            }
            SessionType sessionType = settings.getSessionType();
            // The URL-opening thread runs only for LOCAL or REMOTE sessions that need a URL check.
            // stopSession interrupts it.
            if ((sessionType == SessionType.LOCAL || sessionType == SessionType.REMOTE)
                    && settings.isUrlCheckNeeded()) {
                urlOpenThread = new UrlOpenThread(frontend);
                urlOpenThread.start();
            }
        }

        return !statusDialog.isCancelled();
    }

    /**
     * Trims and lowercases the host, then accepts exactly two spellings. For example, " LOCALHOST
     * " matches, while "::1" or a machine name does not.
     */
    private boolean isLocalHost(String host) {
        host = host.trim().toLowerCase();
        return host.equals("127.0.0.1") || host.equals("localhost");
    }

    /**
     * Stop the connection, suspending the agent where applicable, and terminate a
     * locally started process after a delay.
     */
    public void retryConnection() {
        // The connection state is read before the listener is detached. It decides below whether a
        // launched remote process is stopped.
        boolean wasConnected = connection.isConnected();
        connected = true;
        cancelTimers(false);

        SessionConfig2 settings = frontend.getDisplaySession();
        // The agent is suspended for every non-REMOTE session, for remote-connect sessions that
        // are not launchable, and whenever the application is embedded.
        boolean suspend = settings.getSessionType() != SessionType.REMOTE
            || (settings.isRemoteConnect() && !settings.isLaunchable())
            || ApplicationUtil.isEmbedded();

        disconnectComm();
        connection.setSuspended(suspend);
        // The listener was just detached, so the STOPPED transition is fed in directly instead of
        // waiting for an event from the connection.
        handleStateChange(Event.Kind.STOPPED);

        if (!snapshotMode) {
            // A launchable remote session has its launcher stopped only if it was connected.
            // Otherwise the locally started process, if any, is destroyed by a background thread
            // after 7000 ms, and an interrupt during the sleep still leads to destroy.
            if (settings.getSessionType() == SessionType.REMOTE && settings.isLaunchable()) {
                if (wasConnected) {
                    remoteConnector.stop();
                }
            } else {
                final Process process = frontend.getProcess();
                new Thread() {
                    public void run() {
                        try {
                            sleep(7000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (process != null) {
                            process.destroy();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Freeze the views: stop the update timers and notify the agent.
     */
    public void onConnectionEstablished() {
        frontend.getMainPanel().onViewsStopped();
        // Passing true leaves the uptime timer running while the polling timers stop.
        cancelTimers(true);
        setFrozenAndSend(true);
    }

    /**
     * Unfreeze the views: refresh them, restart the update timers and notify the agent.
     */
    public void onDisconnected() {
        frontend.getMainPanel().onViewsDetached();
        // The views are refreshed once before the timers restart, so they have data without
        // waiting for the first tick.
        refreshViews();
        startTimers();
        setFrozenAndSend(false);
    }

    /**
     * Refreshes the views, then waits on a new thread until the connection has no pending requests
     * and runs the action on that thread, not on the Swing thread.
     */
    public void runWhenIdle(final Runnable action) {
        refreshViews();
        new Thread() {
            public void run() {
                connection.waitForPending();
                action.run();
            }
        }.start();
    }

    /**
     * Request an update for all views.
     */
    public void refreshViews() {
        if (!active) {
            return;
        }

        SessionConfig2 settings = frontend.getSession();
        // Thread data is always requested on refresh. The ProfileView refresh depends on the
        // skip-refresh setting and on allocation tracking, and findView must return a ProfileView
        // for the cast.
        requestThreads();

        if (!settings.isSkipRefresh() && allocationTracking) {
            MainViewPanel viewPanel = frontend.getMainPanel();
            Class viewClass = profileViewClass;
            if (viewClass == null) {
                viewClass = new ProfileView[0].getClass().getComponentType();
                profileViewClass = viewClass;
            }
            ProfileView pv = (ProfileView)viewPanel.findView(viewClass);
            pv.refreshViews(false, true);
        }

        requestAllObjects();
        requestHeapUsage();
        requestMonitorCurrent();
        requestMonitorHistory();
        requestTelemetry();
    }

    /**
     * Tell the communication thread to garbage collect before the next heap status request.
     */
    public void requestGc() {
        // Only sets a flag. Nothing is sent until the next requestHeapUsage, from a refresh or a
        // thread-timer tick.
        gcRequested = true;
    }

    //-----------------------------------------------------------------------------------------------
    // Handle events
    //-----------------------------------------------------------------------------------------------

    /**
     * Handle incoming events: connection start, state changes and messages.
     */
    public void handleResponse(Event event) {
        // CONNECTED starts the views, the six terminal kinds all go through handleStateChange,
        // MESSAGE is dispatched to handlers, and any other kind is ignored.
        Event.Kind kind = event.getKind();
        switch (kind) {
            case CONNECTED:
                onConnectionReady();
                break;
            case STOPPED:
            case CONNECTION_LOST:
            case CONNECT_FAILED:
            case PROTOCOL_ERROR:
            case TERMINATED:
            case VERSION_MISMATCH:
                handleStateChange(kind);
                break;
            case MESSAGE:
                handleIncoming(event);
                break;
            default:
                break;
        }
    }

    private synchronized void onConnectionReady() {
        // The real work runs on the Swing thread. enableViews comes first because with
        // attach-on-startup it freezes the views; then only the uptime timer starts and the detach
        // action offers unfreeze. Snapshots skip the dialog and all timers.
        SwingLafUtils.runOnEdt(new Runnable() {
            public void run() {
                enableViews();
                frontend.getMainPanel().clearData();
                if (!snapshotMode) {
                    closeStatusDialog();
                    startUptimeTimer();

                    if (!frontend.getSession().isAttachOnStartup()) {
                        startTimers();
                    } else {
                        frontend.getDetachAction().showUnfreezeAction();
                    }
                }
                frontend.getMainPanel().setBusy(false);
            }
        });
    }

    /**
     * statusDialog is null when running headless, so this is then a no-op.
     */
    public void closeStatusDialog() {
        if (statusDialog != null) {
            statusDialog.setVisible(false);
            statusDialog.dispose();
        }
    }

    /**
     * Handle the transition into a stopped state.
     */
    private synchronized void handleStateChange(final Event.Kind kind) {
        // Recorded before the Swing work is posted, so a finishConnection that returns from its
        // dialog can read it. A visible dialog means the connection phase is still running and is
        // aborted; otherwise an active session is stopped.
        connectionState = kind;
        SwingLafUtils.runOnEdt(new Runnable() {
            public void run() {
                ProcessTerminal listener = frontend.getListener();
                if (statusDialog != null && statusDialog.isVisible()) {
                    statusDialog.abort();
                } else if (active) {
                    stopSession();
                    cancelTimers(false);
                    frontend.getMainPanel().onLoadFinished();
                    if (listener != null) {
                        listener.appendOutput("\nZendeNo> Disconnected.\n");
                    }
                    // The lost-connection handling runs only for CONNECTION_LOST, and only when no
                    // user-driven stop set connected first.
                    if (kind == Event.Kind.CONNECTION_LOST && !connected) {
                        handleConnectionLoss();
                    }
                }
                if (listener != null) {
                    listener.onInterrupt();
                }
            }
        });
    }

    /**
     * The next three queries return false before any connection exists instead of failing.
     */
    public boolean isCommReady() {
        return connection != null && connection.isSecondaryFlag();
    }

    public boolean isLocal() {
        return connection != null && connection.isPrimaryFlag();
    }

    public boolean isHotSpotJvm() {
        return connection != null && connection.isHotSpotJvm();
    }

    /**
     * Scans the connection's pending event entries for one of the given telemetry type. A null
     * list gives false.
     */
    public boolean hasSetting(TelemetryType type) {
        List vect = connection.getPendingEvents();
        if (vect != null) {
            Iterator i = vect.iterator();
            while (i.hasNext()) {
                EventCommand.Entry entry = (EventCommand.Entry) i.next();
                if (entry.getType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    //-----------------------------------------------------------------------------------------------
    // Send requests
    //-----------------------------------------------------------------------------------------------

    public void sendStringFlag(String option, boolean enabled) {
        connection.enqueue(CommandType.SET_OPTION, new StringFlagRequest(option, enabled));
    }

    /**
     * Triggers a request for all classes.
     */
    public void requestClasses() {
        // These parameterless requests go through sendIfIdle on the connection. The send methods
        // below use enqueue and return its sequence number, which callers can match with a
        // response's request id.
        connection.sendIfIdle(CommandType.CLASSES);
    }

    /**
     * Triggers a request for thread information.
     */
    public void requestThreads() {
        connection.sendIfIdle(CommandType.THREADS);
    }

    /**
     * Triggers a request for current monitor status information.
     */
    public void requestMonitorCurrent() {
        connection.sendIfIdle(CommandType.MONITOR_CURRENT);
    }

    /**
     * Triggers a request for the monitor status history.
     */
    public void requestMonitorHistory() {
        connection.sendIfIdle(CommandType.MONITOR_HISTORY);
    }

    /**
     * Triggers a request for new heap usage data, with a garbage collection if one was requested.
     */
    public void requestHeapUsage() {
        // A requested garbage collection is enqueued unconditionally with the flag set, and the
        // flag is then cleared. A plain heap report uses sendUnlessPending.
        if (gcRequested) {
            connection.enqueue(CommandType.HEAP_USAGE, new FlagRequest(true));
            gcRequested = false;
        } else {
            connection.sendUnlessPending(CommandType.HEAP_USAGE, new FlagRequest(false));
        }
    }

    /**
     * Request that all objects of all classes are read.
     */
    public void requestAllObjects() {
        connection.sendIfIdle(CommandType.ALL_OBJECTS);
    }

    public int sendUpdateRequest(UpdateRequest request) {
        return connection.enqueue(CommandType.UPDATE, request);
    }

    public int sendAllocationRequest(AllocationRequest request) {
        return connection.enqueue(CommandType.ALLOCATIONS, request);
    }

    public int sendObjectListRequest(ObjectRequest request) {
        return connection.enqueue(CommandType.OBJECT_LIST, request);
    }

    public int sendObjectDetailRequest(ObjectRequest request) {
        return connection.enqueue(CommandType.OBJECT_DETAIL, request);
    }

    public int sendObjectGraphRequest(ObjectRequest request) {
        return connection.enqueue(CommandType.OBJECT_GRAPH, request);
    }

    public int sendRequestThreadInfo(ObjectRequest request) {
        return connection.enqueue(CommandType.THREAD_INFO, request);
    }

    public int sendObjectSelectionRequest(ObjectRequest request) {
        return connection.enqueue(CommandType.OBJECT_SELECTION, request);
    }

    public int sendDescriptorRequest(DescriptorRequest request) {
        return connection.enqueue(CommandType.DESCRIPTOR, request);
    }

    public int sendRequestMonitor(MonitorRequest request) {
        return connection.enqueue(CommandType.MONITOR, request);
    }

    public int sendReferenceRequest(ReferenceRequest request) {
        return connection.enqueue(CommandType.REFERENCES, request);
    }

    public int sendTreeRequest(TreeRequest request) {
        return connection.enqueue(CommandType.TREE, request);
    }

    public int sendIndexRequest(int index) {
        return connection.enqueue(CommandType.INDEX, new LongRequest(index));
    }

    public int sendHeapDumpRequest(HeapDumpRequest request) {
        return connection.enqueue(CommandType.HEAP_DUMP, request);
    }

    public int sendLongRequest(LongRequest request) {
        return connection.enqueue(CommandType.LONG_VALUE, request);
    }

    public int sendSnapshotRequest(ObjectSetHandle ptr) {
        return connection.enqueue(CommandType.SNAPSHOT, new LongRequest(ptr.getHandleId()));
    }

    public int sendFilteredRequest(ObjectSetHandle ptr, int index, boolean flag, CallTreeNode node, List<CallTreeNode.NodeData> vect) {
        return connection.enqueue(CommandType.FILTERED, new FilteredRequest(ptr.getHandleId(), index, flag, node, vect));
    }

    public int sendSampleRequest(ObjectSetHandle ptr, int index, boolean flag) {
        return connection.enqueue(CommandType.SAMPLE, new SampleRequest(ptr.getHandleId(), index, flag));
    }

    public int sendAgentRequest(ObjectSetHandle ptr) {
        return connection.enqueue(CommandType.AGENT, new LongRequest(ptr.getHandleId()));
    }

    public int sendFlagRequest(ObjectSetHandle ptr, boolean flag) {
        return connection.enqueue(CommandType.CONTEXT_FLAG, new ContextFlagRequest(ptr.getHandleId(), flag));
    }

    public int sendIdRequest(ObjectSetHandle ptr) {
        return connection.enqueue(CommandType.ID, new LongRequest(ptr.getHandleId()));
    }

    public int sendValueQuery(long id) {
        return connection.enqueue(CommandType.VALUE, new ValueRequest(id));
    }

    public int requestObjectData(long id) {
        return connection.enqueue(CommandType.OBJECT_DATA, new ValueRequest(id));
    }

    public void sendObjectQuery(long id, ResponseListener handler) {
        // Enqueue and insert run under the map's lock, and handleIncoming removes callbacks under
        // the same lock. This keeps a fast response from being looked up before its callback is
        // stored.
        synchronized (pendingCallbacks) {
            int seq = connection.enqueue(CommandType.OBJECT_DATA, new ValueRequest(id));
            pendingCallbacks.put(Integer.valueOf(seq), handler);
        }
    }

    /**
     * Synchronized because the shared ResultWaiter holds one request's state at a time. Returns
     * null when the session is not active.
     */
    public synchronized String readString(long id) {
        snapshotWaiter.waitForValue(id);
        return snapshotWaiter.getValue();
    }

    public int sendClassRequest(ClassInfo ci) {
        return connection.enqueue(CommandType.CLASS, new ValueRequest(ci.getId()));
    }

    public int sendRangeRequest(ObjectSetHandle handle, boolean alternate, int start, int end) {
        // alternate selects RANGE_ALTERNATE instead of RANGE. Both carry the handle id and the
        // start and end indices.
        return connection.enqueue(alternate ? CommandType.RANGE_ALTERNATE : CommandType.RANGE, new RangeRequest(handle.getHandleId(), start, end));
    }

    public int sendValueRequest(Long address, int index, boolean flag, boolean secondFlag, int limit) {
        return connection.enqueue(CommandType.ADDRESS, new AddressRequest(address, index, flag, secondFlag, limit));
    }

    /**
     * Triggers a request for telemetry information.
     */
    public void requestTelemetry() {
        connection.sendIfIdle(CommandType.TELEMETRY);
    }

    public int sendMonitorStatsRequest(MonitorStatsRequest request) {
        return connection.enqueue(CommandType.MONITOR_STATS, request);
    }

    public void requestStop() {
        connection.sendSilently(CommandType.STOP);
    }

    /**
     * Register a list of filters in the VM, refresh the views and notify the listeners.
     */
    public void setFilterPatterns(String patterns) {
        // Splits on commas, semicolons, colons and spaces, and strips one trailing '*'. For
        // example, "com.a.*, -com.a.b" becomes ["com.a.", "-com.a.b"]. An empty string gives an
        // empty array, which matchesFilters treats as no filtering.
        List<String> vect = new ArrayList<String>();
        StringTokenizer tok = new StringTokenizer(patterns, ",;: ");
        while (tok.hasMoreTokens()) {
            String filter = tok.nextToken().trim();
            if (filter.endsWith("*")) {
                filter = filter.substring(0, filter.length() - 1);
            }
            vect.add(filter);
        }

        // The filters are stored locally before the FILTERS request is enqueued, so matchesFilters
        // uses them at once. Then the views refresh and every view listener is updated.
        filters = vect.toArray(new String[vect.size()]);

        FilterRequest request = new FilterRequest(filters);
        connection.enqueue(CommandType.FILTERS, request);

        refreshViews();

        for (Refreshable listener : viewListeners) {
            listener.update();
        }
    }

    public void setCpuProfiling(boolean enable) {
        BooleanRequest request = new BooleanRequest(enable);
        connection.enqueue(CommandType.CPU_PROFILING, request);
    }

    public void setAllocationTracking(boolean enable) {
        // The flag is set before the request is enqueued. When tracking is enabled, the
        // ProfileView is refreshed right away.
        allocationTracking = enable;
        BooleanRequest request = new BooleanRequest(enable);
        connection.enqueue(CommandType.ALLOCATION_TRACKING, request);

        if (enable) {
            MainViewPanel viewPanel = frontend.getMainPanel();
            ProfileView pv = (ProfileView)viewPanel.findView(ProfileView.class);
            pv.refreshViews(false, false);
        }
    }

    public void setSamplingOptions(boolean enable, boolean immediate, int sampleInterval) {
        TraceRecordRequest request = new TraceRecordRequest(enable, immediate, sampleInterval);
        connection.enqueue(CommandType.TRACE_RECORDING, request);
        // Turning recording off enqueues the TRACE_RECORDING request with enable false, then also
        // sends TRACE_RECORDING_OFF.
        if (!enable) {
            connection.sendSilently(CommandType.TRACE_RECORDING_OFF);
        }
    }

    /**
     * Check whether the given class name passes the current filters.
     * Filters starting with "-" exclude matching names.
     *
     * @param name a fully qualified class name
     * @return true if there are no filters or the name passes them, false otherwise
	 */
	public boolean matchesFilters(String name) {
		// Filters apply in order and later ones override earlier ones. A leading exclusion makes
		// the default "match". For ["-com.a", "com.a.b"], "org.X" matches, "com.a.Y" is excluded,
		// and "com.a.b.Z" is excluded then included again by the second filter.
		if (filters != null && filters.length != 0) {
			int len = filters.length;
			boolean matches = false;
			for (int i = 0; i < len; i++) {
				String filter = filters[i];
				if (filter.startsWith("-")) {
					if (i == 0) {
						matches = true;
					}
					// Compares the start of the name with the filter minus its leading '-'.
					if (name.regionMatches(0, filter, 1, filter.length() - 1)) {
						matches = false;
					}
				}
				if (name.startsWith(filter)) {
					matches = true;
				}
			}
			return matches;
		} else {
			return true;
		}
	}

    //-----------------------------------------------------------------------------------------------
    // Handle responses
    //-----------------------------------------------------------------------------------------------

    /**
     * Show the result of a snapshot save operation.
     */
    private void showSaveResult(Event event) {
        // Only FileOutput and ErrorCommand payloads are reported. Either one clears the window's
        // pending callback, and every other payload passes through untouched.
        MessagePayload payload = event.getPayload();
        if (payload instanceof FileOutput) {
            frontend.setPendingCallback(null);
            FileOutput msg = (FileOutput)payload;
            switch (msg.getResult()) {
                case SUCCESS:
                    // The save messages are shown later rather than immediately, since this runs
                    // on the thread that delivers responses.
                    FrontendUtil.showMessageLater(frontend.getOwnerWindow(), "Snapshot was saved to file.",
                            JOptionPane.INFORMATION_MESSAGE);
                    break;
                case FAILURE:
                    FrontendUtil.showMessageLater(frontend.getOwnerWindow(), "An error occured during saving.",
                            JOptionPane.ERROR_MESSAGE);
                    break;
                case OVERWRITE:
                    FrontendUtil.showMessageLater(frontend.getOwnerWindow(),
                            "The selected file could not be created. The snapshot has been saved to\n" +
                                    msg.getFallbackPath(), JOptionPane.ERROR_MESSAGE);
            }
        } else if (payload instanceof ErrorCommand) {
            frontend.setPendingCallback(null);
            ErrorCommand errorCommand = (ErrorCommand)payload;
            if (!errorCommand.isSuccess()) {
                FrontendUtil.showMessageLater(frontend.getOwnerWindow(),
                        "An error occured while saving the HPROF snapshot to\n" + errorCommand.getPath(),
                        JOptionPane.ERROR_MESSAGE);
            } else {
                FrontendUtil.showMessageLater(frontend.getOwnerWindow(),
                        "HPROF snapshot was saved to\n\n" + errorCommand.getPath() +
                                (frontend.getSession().getSessionType() == SessionType.REMOTE ?
                                        "\n\non the computer where the profiled JVM is running." : ""),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    private void handleIncoming(Event event) {
        // The cached class and method maps are pushed to the main panel before any handler runs,
        // so handlers see the maps current for this message.
        showSaveResult(event);

        pushCachedData();
        MessagePayload payload = event.getPayload();
        ResponseEvent responseEvent = new ResponseEvent(this, payload);
        if (payload instanceof PayloadHolder) {
            updateRefreshFactor((PayloadHolder)payload);
        }
        ResponseListener listener;
        synchronized (pendingCallbacks) {
            // The callback is removed as it is read, so it fires for exactly one response. Only
            // messages without a callback reach the class-based handlers.
            listener = pendingCallbacks.remove(Integer.valueOf(payload.getRequestId()));
        }
        if (listener != null) {
            listener.responseReceived(responseEvent);
        } else {
            Set vect = messageHandlers.get(payload.getClass());
            if (vect != null) {
                Iterator iter = vect.iterator();
                while (iter.hasNext()) {
                    ResponseListener mh = (ResponseListener)iter.next();
                    mh.responseReceived(responseEvent);
                }
            }
        }

    }

    private void updateRefreshFactor(PayloadHolder holder) {
        long totalInstances = 0;
        for (ClassHeapStats info : holder.getClassStats()) {
            totalInstances += info.getInstanceCount();
        }
        // Instances are summed, divided by the step and clamped to 1..10, and the factor never
        // falls below its current value. For example, 350000 gives 3, 50000 gives 1, and 2000000
        // gives 10.
        refreshFactor = Math.max(refreshFactor, Math.min(10, Math.max(1, (int)(totalInstances / INSTANCES_PER_STEP))));
    }

    /**
     * Pass the cached class and method data to the main panel.
     */
    private void pushCachedData() {
        ContextHolder holder = connection.getContext();
        Map clsMap, clsmethMap, clsFqnMap;
        PathNode treeNode;
        // Without a context holder, empty maps and an empty PathNode are passed, so the main panel
        // never receives nulls.
        if (holder != null) {
            clsMap = holder.getClassesById();
            clsmethMap = holder.getClassesByKey();
            clsFqnMap = holder.getClassesByName();
            treeNode = holder.getCallTree();
        } else {
            clsMap = new HashMap();
            clsmethMap = new HashMap();
            clsFqnMap = new HashMap();
            treeNode = new PathNode();
        }
        Map methodMap;
        if (connection.getSessionInfo() != null) {
            methodMap = connection.getSessionInfo().getMethods();
        } else {
            methodMap = new HashMap();
        }
        frontend.getMainPanel().setData(clsMap, clsmethMap, clsFqnMap, methodMap, treeNode);
    }

    private void enableViews() {
        // Marks the session active before the actions are enabled. Snapshot sessions get only
        // stop, start and refresh.
        active = true;
        frontend.getStopAction().enableAll();
        frontend.getStartAction().setEnabled(true);

        frontend.getRefreshAction().setEnabled(true);
        if (!snapshotMode) {
            frontend.getLiveSessionAction().setEnabled(true);
            frontend.getStatusBar().setState(1);
            frontend.getSaveAction().setEnabled(true);
            frontend.getSnapshotAction().setEnabled(true);
            frontend.getNextAction().setEnabled(true);
            frontend.getPreviousAction().setEnabled(true);

            // Attach-on-startup freezes the views at once, which also cancels the polling timers.
            if (frontend.getSession().isAttachOnStartup()) {
                onConnectionEstablished();
            }
        } else {
            frontend.getStatusBar().setState(4);
        }
    }

    /**
     * Stop all session subviews, allow to start new sessions.
     */
    public synchronized void stopSession() {

        MainViewPanel viewPanel = frontend.getMainPanel();
        // An unfreeze is sent first if the session is frozen, and it is still delivered because
        // the connection object is kept.
        if (frozen) {
            viewPanel.onViewsDetached();
            setFrozenAndSend(false);
        }

        if (viewPanel.isBusy()) {
            viewPanel.setBusy(false);
        }

        // active is cleared before the waiter is woken, so ResultWaiter's active check fails and
        // no second query is sent.
        active = false;

        synchronized (snapshotWaiter) {
            // wake up a thread waiting for a string value
            snapshotWaiter.notifyAll();
        }

        frontend.getMainPanel().onViewsStarted();
        frontend.getStartAction().setEnabled(true);
        frontend.getStatusBar().setState(2);
        ProcessTerminal listener = frontend.getListener();
        if (listener != null) {
            listener.clearProcess();
        }

        StopAction stopAction = frontend.getStopAction();
        stopAction.disableAll();
        // After disabling all stop-action states, live sessions get the stop action back.
        if (!snapshotMode) {
            stopAction.setEnabled(true);
        }
        FreezeSessionAction detachAction = frontend.getDetachAction();
        detachAction.showFreezeAction();
        detachAction.setEnabled(false);

        frontend.getLiveSessionAction().setEnabled(false);
        frontend.getSaveAction().setEnabled(false);
        frontend.getSnapshotAction().setEnabled(false);
        frontend.getNextAction().setEnabled(false);
        frontend.getPreviousAction().setEnabled(false);

        if (urlOpenThread != null) {
            urlOpenThread.interrupt();
        }
    }

    private void startTimers() {
        startCpuTimer();
        startThreadTimer();
        startTelemetryTimer();
    }

    /**
     * The parameter shadows the frozen field. true keeps the uptime timer running. The null checks
     * cover timers that were never started.
     */
    private void cancelTimers(boolean frozen) {
        if (!frozen && uptimeTimer != null) {
            uptimeTimer.cancel();
        }

        if (cpuTimer != null) {
            cpuTimer.cancel();
        }
        if (threadTimer != null) {
            threadTimer.cancel();
        }
        if (telemetryTimer != null) {
            telemetryTimer.cancel();
        }
    }

    private void startUptimeTimer() {
        uptimeTimer = new Timer(true);
        final long startTime = System.currentTimeMillis();
        uptimeTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // Uses the scheduled time, not the real run time, so late runs still report whole
                // seconds on schedule. The run scheduled at start+5000 ms reports 5.
                elapsedSeconds = (int)((scheduledExecutionTime() - startTime) / MS_PER_SECOND);
                frontend.getStatusBar().setElapsed(elapsedSeconds);
            }
        }, 0, MS_PER_SECOND);
    }

    private void startCpuTimer() {
        cpuTimer = new Timer(true);
        // Fixed-delay schedule, first run after one second. A refresh interval of 0 gives a period
        // of 0, which Timer.schedule rejects.
        int cpuRate = frontend.getSession().getRefreshInterval() * MS_PER_SECOND;
        cpuTimer.schedule(new TimerTask() {
            public void run() {
                if (triggerListeners("cpu")) {
                    MainViewPanel viewPanel = frontend.getMainPanel();
                    Class viewClass = profileViewClass;
                    if (viewClass == null) {
                        viewClass = new ProfileView[0].getClass().getComponentType();
                        profileViewClass = viewClass;
                    }
                    ProfileView pv = (ProfileView)viewPanel.findView(viewClass);
                    pv.refreshViews(false, false); 
                }
            }
        }, MS_PER_SECOND, cpuRate);
    }

    private void startThreadTimer() {
        threadTimer = new Timer(true);
        int threadRate = frontend.getSession().getThreadInterval() * MS_PER_SECOND;
        threadTimer.schedule(new TimerTask() {
            // Tick counter of this timer instance, restarted whenever startTimers creates a new
            // timer. For example, with a 2-second interval and refreshFactor 3, ALL_OBJECTS is
            // requested on ticks 3, 6 and so on, every 6 seconds.
            int count = 0;
            public void run() {
                count++;

                if (triggerListeners("threads")) {
                    requestThreads();
                }
                if (triggerListeners("monitorCurrent")) {
                    requestMonitorCurrent();
                }
                if (triggerListeners("monitorHistory")) {
                    requestMonitorHistory();
                }
                if (triggerListeners("heapUsage")) {
                    requestHeapUsage();
                }
                if (triggerListeners("allObjects")) {
                    // refreshFactor is read on each tick, so a factor raised by a heap report
                    // applies from the next tick on.
                    if (count % refreshFactor == 0) {
                        requestAllObjects();
                    }
                }
            }
        }, MS_PER_SECOND, threadRate);
    }

    private void startTelemetryTimer() {
        telemetryTimer = new Timer(true);

        SessionConfig2 settings = frontend.getSession();
        // Telemetry uses the thread interval, not a separate setting.
        int threadRate = settings.getThreadInterval() * MS_PER_SECOND;
        telemetryTimer.schedule(new TimerTask() {
            public void run() {
                if (triggerListeners("telemetry")) {
                    requestTelemetry();
                }
            }
        }, MS_PER_SECOND, threadRate);
    }

    /**
     * Check whether any registered handler needs data of the given kind.
     */
    private boolean triggerListeners(String flag) {
        // Returns on the first handler whose hasView accepts the kind. With no registered
        // handlers, nothing is requested.
        Iterator iter = triggerHandlers.iterator();
        while (iter.hasNext()) {
            ViewNames vn = (ViewNames)iter.next();
            if (vn.hasView(flag)) {
                if (AgentCommunication.COMM_DEBUG) {
                    System.out.println(vn.getClass().getName() + " triggers " + flag);
                }
                return true;
            }
        }
        return false;
    }

    private void setFrozenAndSend(boolean freeze) {
        frozen = freeze;
        MainViewPanel viewPanel = frontend.getMainPanel();
        Class viewClass = profileViewClass;
        if (viewClass == null) {
            viewClass = new ProfileView[0].getClass().getComponentType();
            profileViewClass = viewClass;
        }
        ProfileView pv = (ProfileView)viewPanel.findView(viewClass);
        // The freeze request carries the current ProfileView selection items, whether freezing or
        // unfreezing.
        Set items = pv.getSelection().getItems();
        FreezeRequest request = new FreezeRequest(freeze, items);
        connection.enqueue(CommandType.FREEZE, request);
    }

    private void handleConnectionLoss() {
        SessionStatus status = AppServices.getInstance().getProfilingSettings().getSessionStatus();
        // EXITED is reported as a JVM exit, and any other status as a termination or lost network.
        // The keep-alive setting decides whether the dialog appears now or behind a status bar
        // warning that opens it on click.
        if (connection.getStatus() == Status.EXITED) {
            if (status.isKeepVmAlive()) {
                showExitDialog(true);
            } else {
                frontend.getStatusBar().showWarning("The JVM has exited", new AbstractAction() {
                    {
                        putValue(SMALL_ICON, warningIcon);
                    }

                    public void actionPerformed(ActionEvent e) {
                        showExitDialog(false);
                    }
                });
            }
        } else {
            if (status.isKeepSessionAlive()) {
                showTerminatedDialog(true);
            } else {
                String message;
                if (frontend.getSession().getSessionType() != SessionType.REMOTE) {
                    message = "The JVM has terminated unexpectedly";
                } else {
                    message = "Network connection has been lost";
                }
                frontend.getStatusBar().showWarning(message, new AbstractAction() {
                    {
                        putValue(SMALL_ICON, errorIcon);
                    }

                    public void actionPerformed(ActionEvent e) {
                        showTerminatedDialog(false);
                    }
                });
            }
        }
    }

    private void showExitDialog(final boolean immediate) {
        final SessionStatus status = AppServices.getInstance().getProfilingSettings().getSessionStatus();
        // Only the immediate dialog gets a callback. If "don't show again" is ticked, it clears
        // the keep-VM-alive preference and saves the settings.
        final Runnable callback = immediate ? new Runnable() {
            public void run() {
                if (MessageDialogs.isDontShowAgainSelected()) {
                    status.setKeepVmAlive(false);
                    AppServices.getInstance().saveSettings();
                }
            }
        } : null;
        FrontendApplication.showMessageThen(frontend.getOwnerWindow(),
                "The JVM has exited. Some profiling information will not be available.\n" +
                        "You can prevent the JVM from exiting by selecting \"Keep VM alive\"\n" +
                        "on the \"Miscellaneous\" tab of the profiling settings.",
                JOptionPane.WARNING_MESSAGE, immediate, callback);
    }

    private void showTerminatedDialog(final boolean immediate) {
        final SessionStatus status = AppServices.getInstance().getProfilingSettings().getSessionStatus();
        // Same pattern for the keep-session-alive preference, which is cleared only from the
        // immediately shown dialog.
        final Runnable callback = immediate ? new Runnable() {
            public void run() {
                if (MessageDialogs.isDontShowAgainSelected()) {
                    status.setKeepSessionAlive(false);
                    AppServices.getInstance().saveSettings();
                }
            }
        } : null;
        FrontendApplication.showMessageThen(frontend.getOwnerWindow(), getTerminationMessage(),
                JOptionPane.ERROR_MESSAGE, immediate, callback);
    }

    private String getTerminationMessage() {
        // REMOTE sessions say the network connection was lost and the JVM might have crashed.
        // Other types state that it terminated. Both append the same hints.
        if (frontend.getSession().getSessionType() == SessionType.REMOTE) {
            return "The network connection has been lost. The JVM might have terminated unexpectedly.\n\n" +
                    "If the JVM has crashed, please try the following strategies:\n\n" +
                    getTerminationHints();
        } else {
            return "The JVM has terminated unexpectedly.\n\n" +
                    "Please try the following strategies:\n\n" +
                    getTerminationHints();
        }
    }

    private String getTerminationHints() {
        return "* reduce the -Xmx value of the profiled application" +
                "\n* profile in interpreted mode" +
                "\n* change your profiling settings (e.g. from dynamic instrumentation to sampling)";
    }

    /**
     * Save the snapshot to disk and remember the file as opened.
     */
    public void saveSnapshot(File file) {
        // A failed save shows an error. A successful one adds the file to the application's
        // opened-file list.
        if (!connection.saveTo(file, sessionInfo)) {
            FrontendUtil.showMessage(frontend.getOwnerWindow(), "Error during saving.",
                    JOptionPane.ERROR_MESSAGE);
        } else {
            FrontendApplication.getInstance().addOpenedFile(file);
        }
    }

    public void responseReceived(ResponseEvent event) {
        MessagePayload payload = event.getResponse();
        // A MarkerCommand matters only for REMOTE sessions. The config the agent reports is
        // resolved from stored sessions, and on mismatch the user is warned, the display session
        // takes that config and the current view is refreshed.
        if (payload instanceof MarkerCommand) {
            SessionType sessionType = frontend.getDisplaySession().getSessionType();
            if (sessionType == SessionType.REMOTE) {
                ProfilingSettings config = applyRemoteConfig(((MarkerCommand)payload).getProfilingConfig());
                if (!config.matchesConfig(frontend.getSession().getProfilingConfig(), connection.isPrimaryFlag())) {
                    // some settings could not be applied
                    FrontendUtil.showMessageLater(frontend.getOwnerWindow(),
                            "Some profiling settings could not be set, since the application was\n" +
                                    "already running with different profiling settings.",
                            JOptionPane.WARNING_MESSAGE);
                    frontend.getDisplaySession().getProfilingConfig().apply(config);
                    frontend.getMainPanel().refreshCurrentView();
                }
            }
        } else if (payload instanceof SessionCommand) {
            SessionCommand sessionCommand = (SessionCommand)payload;
            // Every SessionCommand updates the view state with its session id. Only those flagged
            // as needing a reload reach the event listeners.
            frontend.getMainPanel().getViewState().update(sessionCommand.getSessionId());
            if (sessionCommand.isReloadRequired()) {
                notifyEventListeners(sessionCommand);
            }
        }
    }

    private ProfilingSettings applyRemoteConfig(ProfilingSettings config) {
        // Looks up the stored session by the config's name and its version converted to a string,
        // and resolves it before returning its profiling config.
        SessionConfig2 session = AppServices.getSessionCollection(config.getName())
                .getSessionConfig(String.valueOf(config.getVersion()));
        session.resolve();
        return session.getProfilingConfig();
    }

    private void notifyEventListeners(SessionCommand sessionCommand) {
        // The iteration is over the synchronized list, so the order is the registration order.
        Iterator iter = eventListeners.iterator();
        while (iter.hasNext()) {
            MessageListener listener = (MessageListener)iter.next();
            listener.onMessage(sessionCommand);
        }
    }

    public int getSentCount() {
        return connection.getRemoteVersion();
    }

    public long getReceivedCount() {
        return connection.getStartTime();
    }

    public long getPendingCount() {
        // Returns 0 before any connection exists. The two getters above dereference the connection
        // directly.
        return connection == null ? 0 : connection.getServerTime();
    }

    public void flush() {
        // Blocks the caller until the connection reports no pending requests.
        connection.waitForPending();
    }

    //-----------------------------------------------------------------------------------------------
    // Inner classes
    //-----------------------------------------------------------------------------------------------

    /**
     * Reads the characters of a string object from the agent, following the
     * "value" reference of the string instance if necessary.
     */
    private class ResultWaiter implements ResponseListener {

        /**
         * Built string, null until a reply sets it, "" for an out-of-range offset or count, and
         * "[Error]" after an exception.
         */
        String value;
        /**
         * Id of the character array taken from the instance's "value" field. It triggers the
         * second query in waitForValue.
         */
        Long valueOffsetHolder;
        int offset;
        int count;
        /**
         * Set when a reply's root node is not extended. It skips the second query.
         */
        boolean answered;

        /**
         * Two phases: the first query fetches the string instance and records its array id, offset
         * and count; the second fetches the array and builds the string. Sending under this
         * monitor means the reply's notifyAll, which needs the same monitor, cannot fire before
         * wait() releases it.
         */
        public void waitForValue(long id) {
            answered = false;
            value = null;
            valueOffsetHolder = null;
            synchronized (this) {
                if (active) {
                    sendObjectQuery(id, this);
                    try {
                        wait();
                    } catch (InterruptedException ix) {
                    }
                    // The second query is skipped when the session stopped meanwhile, when no
                    // "value" field was found, or when the first reply was not extended.
                    if (active && valueOffsetHolder != null && !answered) {
                        sendObjectQuery(valueOffsetHolder, this);
                        try {
                            wait();
                        } catch (InterruptedException ix) {
                        }
                    }
                }
            }
        }

        public String getValue() {
            return value;
        }

        public void responseReceived(ResponseEvent event) {
            try {
                ObjectValueResponse go = (ObjectValueResponse)event.getResponse();
                Node root = go.getRootNode();
                // A non-extended root returns right away, but the finally block still wakes the
                // waiting thread.
                if (root.isExtended()) {
                    if (root.getKind() != HeapItemType.INSTANCE_OF_CLASS) {
                        // Characters are copied until the first String element. The string is then
                        // cut using the offset and count from the instance reply. For example,
                        // values 'h','e','y' with offset 0 and count 2 give "he".
                        char items[] = new char[root.getValues().size()];
                        for (int i = 0; i < root.getValues().size(); i++) {
                            Object obj = root.getValues().get(i);
                            if (!(obj instanceof String)) {
                                items[i] = ((Character)obj).charValue();
                            } else {
                                break;
                            }
                        }
                        try {
                            value = new String(items, offset, count);
                        } catch (StringIndexOutOfBoundsException ex) {
                            value = "";
                        }
                    } else {
                        // Field names are matched by position, so the i-th entry of getAllFields
                        // must line up with the i-th value.
                        ArrayList fields = root.getClassInfo().getAllFields();
                        for (int i = 0; i < fields.size(); i++) {
                            FieldInfo field = (FieldInfo)fields.get(i);
                            if (field.getName().equals("value")) {
                                valueOffsetHolder = (Long)root.getValues().get(i);
                            } else if (field.getName().equals("offset")) {
                                offset = ((Integer)root.getValues().get(i)).intValue();
                            } else if (field.getName().equals("count")) {
                                count = ((Integer)root.getValues().get(i)).intValue();
                            }
                        }
                    }
                } else {
                    answered = true;
                    return;
                }
            } catch (Exception ev) {
                ev.printStackTrace();
                value = "[Error]";
            } finally {
                // Runs on every path, including the early return and exceptions, so a waiting
                // thread is always released.
                synchronized (this) {
                    notifyAll();
                }
            }
        }
    }
}
