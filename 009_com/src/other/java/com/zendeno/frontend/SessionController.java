/*
 * Runs one profiling session for a main frame: opening snapshot files, attaching to a local,
 * container or remote JVM or launching one, showing a progress dialog until the connection
 * settles, and reacting to what the session reports until it is disconnected. The session field
 * starts as a DisconnectedSession and is disposed and replaced by each open or connect, so callers
 * go through resetSessionState, then a source-creating step, then finishConnect, which builds the
 * dialog in showConnectionDialog and waits in waitForConnection. Core events reach comEventRaised,
 * which enables the UI and refresh timers once connected, passes data events to consumers
 * registered per event class, and routes failures into handleErrorState. Swing timers poll
 * registered TelemetryKeys listeners to decide which requests to send, and saving, heap dumps and
 * settings changes each run their work inside a fresh progress dialog.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.ActiveWindows;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.BackgroundTask;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.MessageOption;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkPanel;
import com.welneria.framework.gui.notification.NotificationStyle;
import com.welneria.framework.net.ProxySocketFactory;
import com.welneria.framework.util.CollectionUtils;
import com.welneria.framework.util.LocalDriveCheck;
import com.welneria.framework.util.MemoryUtil;
import com.welneria.remote.auth.AuthType;
import com.welneria.remote.ssh.tunnel.ConnectionTarget;
import com.welneria.remote.ssh.tunnel.SshTunnel;
import com.welneria.remote.ssh.tunnel.TunnelException;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.complexity.ComplexityMethods;
import com.zendeno.agent.data.RequestResult;
import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.agent.sampler.MBeanTelemetries;
import com.zendeno.agent.sampler.ScriptTelemetries;
import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.attach.AgentBootstrap;
import com.zendeno.attach.AttachException;
import com.zendeno.attach.JvmInstance;
import com.zendeno.attach.jfr.AttachVersions;
import com.zendeno.attach.jfr.JfrRecording;
import com.zendeno.core.agent.AgentMode;
import com.zendeno.core.analysis.SshSettings;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.ModelEvent;
import com.zendeno.core.heap.ModelEventType;
import com.zendeno.core.heap.ProbeKind;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.core.launch.FeedHost;
import com.zendeno.core.launch.PortConfig;
import com.zendeno.core.launch.SessionState;
import com.zendeno.core.events.ProbeSession;
import com.zendeno.core.events.ProfilerServices;
import com.zendeno.core.source.AllocationSettings;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.ConnectionTunnelHandler;
import com.zendeno.core.source.FileFormat;
import com.zendeno.core.source.JfrOption;
import com.zendeno.core.source.Liveness;
import com.zendeno.core.source.ProfileSource;
import com.zendeno.core.source.SnapshotOptions;
import com.zendeno.core.source.SourceFactory;
import com.zendeno.core.source.SourceState;
import com.zendeno.core.source.comm.ConnectionListener;
import com.zendeno.core.source.comm.CoreEvent;
import com.zendeno.core.source.comm.CoreEvent.CoreEventType;
import com.zendeno.core.source.comm.ErrorListener;
import com.zendeno.core.source.comm.EventHolder;
import com.zendeno.core.source.comm.EventSink;
import com.zendeno.core.source.comm.ProgressEvent;
import com.zendeno.core.source.comm.ProgressMessage;
import com.zendeno.core.source.comm.SkipReason;
import com.zendeno.core.source.comm.SourceContext;
import com.zendeno.core.source.commands.AmHello;
import com.zendeno.core.source.commands.CallTreeTracking;
import com.zendeno.core.source.commands.ConfigModification;
import com.zendeno.core.source.commands.HprofDumpCommand;
import com.zendeno.core.source.commands.MonitorUsageRequest;
import com.zendeno.core.source.commands.ViewFilterCommand;
import com.zendeno.core.source.commands.heap.HeapDumpRequest;
import com.zendeno.core.source.events.AllocationCounter;
import com.zendeno.core.source.events.CallTreeEvent;
import com.zendeno.core.source.events.CounterEvent;
import com.zendeno.core.source.events.DataProvider;
import com.zendeno.core.source.events.ErrorEvent;
import com.zendeno.core.source.events.GroupedResult;
import com.zendeno.core.source.events.HprofSaveEvent;
import com.zendeno.core.source.events.LiveObjectCounter;
import com.zendeno.core.source.events.ProbeBuffer;
import com.zendeno.core.source.events.ProbeEvent2;
import com.zendeno.core.source.events.ProfilingRequest;
import com.zendeno.core.source.events.SaveFeedback;
import com.zendeno.core.source.events.SaveResultEvent;
import com.zendeno.core.source.events.SessionEvent;
import com.zendeno.core.session.ZendeNoSource;
import com.zendeno.core.session.JfrSession;
import com.zendeno.core.session.RemoteSource;
import com.zendeno.core.source.impl.SocketFactories;
import com.zendeno.core.util.files.FileOps;
import com.zendeno.elevation.ElevationHelper;
import com.zendeno.frontend.actions.ActionBar;
import com.zendeno.frontend.actions.StatusType;
import com.zendeno.frontend.attach.AddInsChoice;
import com.zendeno.frontend.attach.dialogs.AttachChooser;
import com.zendeno.frontend.attach.dialogs.AttachDialogs;
import com.zendeno.frontend.console.Console;
import com.zendeno.frontend.container.AttachAbort;
import com.zendeno.frontend.container.AttachErrors;
import com.zendeno.frontend.container.AttachRequest;
import com.zendeno.frontend.container.AttachSession;
import com.zendeno.frontend.container.Container;
import com.zendeno.frontend.container.ContainerType;
import com.zendeno.frontend.container.LocalInstaller;
import com.zendeno.frontend.container.RemoteSetupException;
import com.zendeno.frontend.container.WindowProgressReporter;
import com.zendeno.frontend.feedback.AttachFailureNotice;
import com.zendeno.frontend.commands.DataRequestHandler;
import com.zendeno.frontend.ide.link.protocol.DataRequestListener;
import com.zendeno.frontend.commands.IdeCommunicator;
import com.zendeno.frontend.stacktrace.SessionManager;
import com.zendeno.frontend.dialogs.ConfigSync;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.HeapWalkerView;
import com.zendeno.frontend.views.LiveMemoryView;
import com.zendeno.frontend.views.MBeanView;
import com.zendeno.frontend.views.ProbeView;
import com.zendeno.frontend.sections.TelemetryKeys;
import com.zendeno.frontend.views.cpu.graph.CpuGraphResult;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.util.IdeMessages;
import com.zendeno.platform.Platform;
import com.zendeno.model.CategoryType;
import com.zendeno.profiling.GlobalConfig;
import com.zendeno.model.Probe2;
import com.zendeno.model.SessionConfig;
import com.zendeno.profiling.alerts.AlertKind;
import com.zendeno.profiling.complexity.ComplexityConfig;
import com.zendeno.profiling.options.ConnectionMode;
import com.zendeno.profiling.options.KubectlMode;
import com.zendeno.profiling.options.SessionType;
import com.zendeno.script.ConditionalScriptConfig;
import com.zendeno.profiling.script.ScriptConfig;
import com.zendeno.profiling.ssh.SshMode;
import com.zendeno.profiling.telemetry.MBeanItem;
import com.zendeno.profiling.telemetry.MBeanTelemetryGroup;
import com.zendeno.profiling.telemetry.ScriptItem;
import com.zendeno.profiling.telemetry.ScriptTelemetryGroup;
import com.zendeno.profiling.telemetry.TelemetryGroup;
import com.zendeno.profiling.telemetry.TelemetryItem;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.SocketFactory;
import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * Acts as the callback target of every source it creates (the overridden comEventRaised,
 * comDisableCancel and getLiveness) and also as an EventSink, which the constructor registers for
 * AmHello and ProbeEvent2 so that onEvent is reached through the same dispatchDataEvent path as
 * any other consumer.
 */
public class SessionController implements SourceContext, EventSink, FeedHost {
    /**
     * Resolved once when the class loads; showConnectionDialog uses it as the opening message for
     * snapshots and updateProgress falls back to it whenever a progress event carries no message.
     */
    private static final String extractingSnapshotLabel =
            ProgressMessage.EXTRACTING_SNAPSHOT.getText();
    /**
     * Multiplier applied to counter refresh intervals in two places: getRefreshSeconds computes
     * interval * 10 / 1000, and shouldRefreshCounter starts its countdown budget at 10 times the
     * largest recorded interval.
     */
    public static final int REFRESH_FACTOR = 10;

    /**
     * Result of the attach steps: CONTINUE goes on to build a connection, EXTERNAL means the work
     * was handed to another flow (a heap dump or a JFR recording being opened) so connect returns
     * true with cancelled set, and CANCEL makes connect return false.
     */
    enum AttachOutcome {
        CONTINUE,
        EXTERNAL,
        CANCEL
    }

    /**
     * The owning frame; nearly every UI change, action enablement and configuration lookup in this
     * class goes through it.
     */
    MainFrame environment;

    /**
     * Current source; replaced by resetSessionState, createSnapshotSource and submitConnection,
     * each of which disposes the previous one first. Never null, since the constructor and
     * resetSessionState install a DisconnectedSession.
     */
    private ProfileSource session;
    /**
     * Background work that must not block the caller: installer and attach cleanup after
     * cancellation, the delayed process destroyer in handleSessionError, and the flush-then-run
     * task in refreshAndRun.
     */
    private final Executor executor = Executors.newCachedThreadPool();
    /**
     * A daemon java.util.Timer, unlike the three Swing timers below; its task runs off the event
     * dispatch thread, which is why startElapsedTimer posts the status-bar update back with
     * EdtRunner.runLater.
     */
    private Timer elapsedTimer;
    private javax.swing.Timer cpuTimer;
    private javax.swing.Timer threadTimer;
    private javax.swing.Timer telemetryTimer;
    /**
     * TelemetryKeys registered by views; isRefreshRequested asks each one whether it wants a given
     * refresh key, and iteration over the synchronized set is done inside a synchronized block as
     * the collection requires.
     */
    private final Set<TelemetryKeys> listeners;
    /**
     * Consumers per exact event class, each list kept sorted by ascending priority; access is
     * guarded by locking the map itself, and dispatchDataEvent copies the list before calling out.
     */
    private final Map<Class<? extends SessionEvent>, java.util.List<ConsumerEntry>> consumers;
    /**
     * Guards startTimers so a second CONNECTION_ESTABLISHED or PARAMETERS_SET does not create
     * duplicate Swing timers; stopTimers clears it in a finally block.
     */
    private boolean timersStarted;
    private boolean connected = false;
    private boolean openingSnapshot = false;
    private FileFormat sessionType;
    private CoreEventType lastError;
    private String errorMessage;
    /**
     * Written by the elapsed timer thread and read by getElapsedSeconds; it holds whole seconds
     * since startElapsedTimer ran.
     */
    private int elapsedSeconds;
    private LocalConnector localConnector;
    private RemoteConnector remoteConnector;
    /**
     * Package-private and reassigned by each flow that shows progress (connecting, saving, HPROF
     * dump, applying settings); the latest dialog is the one that events, pending actions and
     * closeProgressDialog act on.
     */
    ProgressDialog progressDialog;
    private ViewFilter viewFilter = ViewFilter.DEFAULT;
    /**
     * Set once teardown has begun so that handleErrorState does not show the connection-lost
     * warning for a disconnect this class started itself.
     */
    private boolean disconnecting = false;
    private final DataProviders dataProviders;
    private boolean cancelled;
    /**
     * Latest positive refresh interval reported per CounterEvent subclass, filled in
     * dispatchDataEvent and cleared by resetSessionState; getMaxCounter reads it to slow down
     * allocation refreshes.
     */
    private Map<Class<? extends CounterEvent>, Integer> counters =
            new HashMap<>();
    private PingThread pingThread;
    private SessionState sessionState;
    private SshOptionsDialog sshDialog;
    private JvmOptionsDialog jvmDialog;
    private JfrOptionsDialog jfrDialog;
    /**
     * Set by applyProfilingSettings before reconnecting; while true, CONNECTION_ESTABLISHED is
     * ignored and the next PARAMETERS_SET restores view state, closes the dialog and restarts
     * timers instead.
     */
    private boolean profilingSettingsPending;
    /**
     * Set in updateProgress when a skippable analysis step is reported for a snapshot not opened
     * from a file; isMonitorEnabled combines it with skipPrompts.
     */
    private boolean analysisPending;
    private boolean fromSnapshotFile;
    private AttachChooser attachChooser;
    private ProfilingRequest profilingRequest;
    /**
     * Work deferred by runAfterDialog while a progress dialog is visible; closeProgressDialog runs
     * these entries and resetSessionState empties the list.
     */
    private java.util.List<Runnable> pendingActions = new ArrayList<>();
    JvmInstance connectableJvm;
    /**
     * This and heapDumpOptionB keep the last two options given to saveSnapshotDump so that
     * handleHprofResult can pass them on when it opens the written dump.
     */
    private boolean heapDumpOptionA;
    private boolean heapDumpOptionB;
    private boolean skipPrompts;
    /**
     * This flag and heapDumpRequested together make warnDifferentHeapResults fire only when both
     * kinds of heap snapshot are taken in one session, and only once: whichever kind comes second
     * triggers the warning.
     */
    private boolean hprofDumpStarted;
    private boolean heapDumpRequested;
    /**
     * Either an SshTunnel for SSH-based remote attach, or a plain ConnectionTarget used as a
     * holder for the port, IPv6 flag and attach info of a local installer attach; null for direct
     * connections. closeSshTunnel and describeConnectionError read it.
     */
    private ConnectionTarget sshTunnel;
    /**
     * Target file of a user-requested snapshot save; set only by saveSnapshot and cleared at the
     * end of handleSnapshotSaved. While it is set, initializeUi returns false if an IDE link
     * exists, and updateDisconnected reports snapshotSaved instead of sessionClosed to the IDE.
     */
    private File snapshotTarget;

    /**
     * Starts disconnected; sessionState stays null until resetSessionState runs. Registering
     * itself for AmHello and ProbeEvent2 routes those two events through dispatchDataEvent into
     * onEvent.
     */
    public SessionController(MainFrame environment) {
        this.environment = environment;
        session = new DisconnectedSession();
        localConnector = new LocalConnector(environment);
        remoteConnector = new RemoteConnector(environment);
        listeners = Collections.synchronizedSet(new HashSet<>());
        consumers = new HashMap<>();
        dataProviders = new DataProviders();
        addConsumer(AmHello.class, this);
        addConsumer(ProbeEvent2.class, this);
    }

    public MainFrame getEnvironment() {
        return environment;
    }

    public ProfileSource getSession() {
        return session;
    }

    /**
     * Defers r while the current progress dialog is visible so that messages do not pop up behind
     * or inside it; the queued runnables execute when closeProgressDialog runs. Otherwise r is
     * posted to the event thread right away.
     */
    public void runAfterDialog(Runnable r) {
        if (progressDialog != null && progressDialog.isVisible()) {
            pendingActions.add(r);
        } else {
            EdtRunner.runLater(r);
        }
    }

    public void setConnectableJvm(JvmInstance connectableJvm) {
        this.connectableJvm = connectableJvm;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isOpeningSnapshot() {
        return openingSnapshot;
    }

    /**
     * True only while a snapshot is being opened and the SessionState created in resetSessionState
     * reports completion.
     */
    public boolean isSnapshotLoaded() {
        return isOpeningSnapshot() && sessionState.isComplete();
    }

    public boolean isSnapshotType() {
        return sessionType != null && sessionType.isHeapDump();
    }

    public FileFormat getSessionType() {
        return sessionType;
    }

    /**
     * Meaningful only while opening a snapshot; the cast relies on the snapshot source type
     * created by createSnapshotSource.
     */
    public boolean isSnapshotWithTelemetry() {
        return openingSnapshot &&
                ((ZendeNoSource) session).hasCpuData();
    }

    public ProfilerServices getSnapshotData() {
        ProbeSession session = getJfrSession();
        return session != null ? session.getServices() : null;
    }

    /**
     * Returns the probe session only when the frame's snapshot info says JFR and the active source
     * really is a JfrSession; any other combination gives null, and getSnapshotData then also
     * gives null.
     */
    public ProbeSession getJfrSession() {
        if (environment.getSnapshotInfo().getFormat() == FileFormat.JFR &&
                session instanceof JfrSession) {
            return ((JfrSession) session).getProbeSession();
        } else {
            return null;
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    /**
     * Takes the frame's minimum refresh seconds and raises it when the snapshot info reports a
     * larger scaled interval for the given classes. Example: minimum 5 and max interval 2500 gives
     * 2500 * 10 / 1000 = 25, so 25 is returned; an interval of 300 gives 3, so 5 stays.
     */
    @SafeVarargs
    public final int getRefreshSeconds(Class<? extends CounterEvent>... klasses) {
        int result = environment.getMinRefreshSeconds();
        Integer i = environment.getSnapshotInfo().getMaxInterval(klasses);
        if (i != null) {
            int q = i * REFRESH_FACTOR / 1000;
            if (q > result) {
                result = q;
            }
        }
        return result;
    }

    @SafeVarargs
    private Integer getMaxCounter(Class<? extends CounterEvent>... klasses) {
        Integer result = null;
        for (Class klass : klasses) {
            Integer counter = counters.get(klass);
            if (counter != null) {
                if (result != null) {
                    if (counter > result) {
                        result = counter;
                    }
                } else {
                    result = counter;
                }
            }
        }
        return result;
    }

    /**
     * True only when an analysis step was reported as skippable during a non-file snapshot load
     * and prompts were not suppressed by startSnapshotSession.
     */
    public boolean isMonitorEnabled() {
        return analysisPending && !skipPrompts;
    }

    public ProfilingRequest getProfilingRequest() {
        return profilingRequest;
    }

    void setProfilingRequest(ProfilingRequest profilingRequest) {
        this.profilingRequest = profilingRequest;
    }

    public CoreEventType getLastStatus() {
        return lastError;
    }

    public void addListener(TelemetryKeys listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(TelemetryKeys listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void addConsumer(Class<? extends SessionEvent> klass,
                            EventSink consumer) {
        addConsumerWithPriority(klass, consumer, 0);
    }

    /**
     * Lists are created on first use and stay sorted by ascending priority; since ConsumerEntry
     * equality ignores priority, adding a consumer already present for this class keeps its
     * original priority. Collections.sort is stable, so entries with equal priority keep their
     * registration order.
     */
    public void addConsumerWithPriority(Class<? extends SessionEvent> klass,
                                        EventSink consumer,
                                        int priority) {
        synchronized (consumers) {
            java.util.List<ConsumerEntry> list =
                    consumers.computeIfAbsent(klass, k -> new ArrayList<>());
            ConsumerEntry entry = new ConsumerEntry(consumer, priority);
            if (!list.contains(entry)) {
                list.add(entry);
            }
            if (list.size() > 1) {
                Collections.sort(list);
            }
        }
    }

    /**
     * The probe entry uses priority 0, which still matches because ConsumerEntry equality compares
     * only the consumer identity.
     */
    public void removeConsumer(Class<? extends SessionEvent> klass,
                               EventSink consumer) {
        synchronized (consumers) {
            java.util.List<ConsumerEntry> list = consumers.get(klass);
            if (list != null) {
                list.remove(new ConsumerEntry(consumer, 0));
            }
        }
    }

    /**
     * Removes the consumer from every event class's list; empty lists stay in the map.
     */
    public void removeConsumerEverywhere(EventSink consumer) {
        synchronized (consumers) {
            for (java.util.List<ConsumerEntry> list : consumers.values()) {
                if (list != null) {
                    list.remove(new ConsumerEntry(consumer, 0));
                }
            }
        }
    }

    public void runInSession(Runnable r) {
        session.invoke(r);
    }

    private void disposeSession() {
        session.dispose();
    }

    /**
     * Order matters: resetSessionState clears skipPrompts along with the rest, so the caller's
     * value must be stored after it. A false result from openSnapshotFile means the user cancelled
     * a prompt or the format was not recognized, and no dialog is shown.
     */
    public boolean startSnapshotSession(boolean disconnectOnFailure,
                                        File snapshotFile,
                                        FileFormat format,
                                        boolean fromSnapshotFile,
                                        boolean showJvmOptions,
                                        PortConfig portConfig,
                                        boolean skipPrompts) {
        resetSessionState(format);
        this.skipPrompts = skipPrompts;

        if (!openSnapshotFile(snapshotFile, fromSnapshotFile, showJvmOptions, portConfig)) {
            return false;
        }

        return finishConnect(disconnectOnFailure);
    }

    /**
     * resetSessionState receives null because no file format applies to a live connection;
     * sessionType stays null, so isSnapshotType is false.
     */
    public boolean connect() {
        SessionConfig sessionConf = environment.getSessionConf();
        SessionType sessionType = sessionConf.getSessionType();
        resetSessionState(null);

        ConnectionMode mode = sessionType.getMode();
        // The ATTACH block ends with break after its braces; the EXTERNAL outcome returns true
        // while setting cancelled, so callers can tell that the connection itself was not made
        // even though nothing failed.
        switch(mode) {
            case ATTACH: {
                AttachOutcome outcome = chooseConnectionMode();
                if (outcome == AttachOutcome.CANCEL) {
                    cancelled = true;
                   return false;
                } else if (outcome == AttachOutcome.EXTERNAL) {
                    cancelled = true;
                    return true;
                }
            }
            break;
            case LAUNCH: {
                if (!launchJvm()) {
                    cancelled = true;
                    return false;
                }
            }
            break;
            default:
                throw new RuntimeException(mode.toString());
        }

        return finishConnect(true);
    }

    /**
     * In non-interactive mode showConnectionDialog has already run the connect action inline, so
     * there is no dialog to wait for and success is reported immediately.
     */
    private boolean finishConnect(boolean disconnectOnFailure) {
        if (!showConnectionDialog(disconnectOnFailure)) {
            return false;
        }

        FrontendApplication application =
                FrontendApplication.getInstance();
        if (application.isNonInteractive()) {
            return true;
        }

        return waitForConnection(disconnectOnFailure);
    }

    /**
     * Puts every per-session field back to its starting state before a new session is created;
     * snapshotTarget is left alone here and is only cleared after a save completes.
     */
    private void resetSessionState(FileFormat sessionType) {
        // The old source must be disposed before its reference is dropped, since nothing else
        // keeps track of it afterwards.
        disposeSession();

        session = new DisconnectedSession();
        sshTunnel = null;
        pendingActions.clear();
        profilingRequest = null;
        openingSnapshot = false;
        this.sessionType = sessionType;
        analysisPending = false;
        fromSnapshotFile = false;
        skipPrompts = false;
        hprofDumpStarted = false;
        heapDumpRequested = false;
        lastError = null;
        errorMessage = null;
        // A fresh SessionState per session, bound to the view manager and to this controller, is
        // later handed to SourceFactory.openSnapshot and to saveSnapshot.
        sessionState = new SessionState(environment.getViewManager(), this);
        counters.clear();
        cancelled = false;

        SessionConfig sessionConf = environment.getSessionConf();

        viewFilter = ViewFilter.DEFAULT;
        disconnecting = false;
        environment.setProcess((Process) null);
        environment.setConsole((Console) null);
        environment.getStatusBar().setElapsedSeconds(-1);
        environment.getViewManager().setBusy(true);
        environment.getStartAction().reset();
        environment.getNewSessionAction().setEnabled(true);
        SessionType configuredType = sessionConf.getSessionType();
        // Launch mode is set for LAUNCH sessions and for remote attach with remote launch enabled,
        // but only when initializeUi allows action-bar changes.
        if (initializeUi()) {
            environment.getActionBar().setLaunchMode(
                    configuredType.getMode() ==
                    ConnectionMode.LAUNCH ||
                            configuredType == SessionType.REMOTE_ATTACH &&
                                    sessionConf.isRemoteLaunch());
        }

        SessionManager.apply(
                sessionConf.getStartupSettings().getType(), environment);
    }


    /**
     * Returns false when the user cancels any prompt (network-drive warning, JFR options, analysis
     * choice) or when the source cannot be created; openingSnapshot is set first so later steps
     * and dialogs treat the session as a snapshot.
     */
    private boolean openSnapshotFile(File snapshotFile,
                                     boolean fromSnapshotFile,
                                     boolean showJvmOptions,
                                     PortConfig portConfig) {
        openingSnapshot = true;
        MemoryUtil.freeCaches();
        this.fromSnapshotFile = fromSnapshotFile;
        // Heap dumps switch straight to the heap walker view; heap dumps and JFR files both rename
        // the session to the format followed by the quoted file name.
        if (sessionType.isHeapDump()) {
            environment.getViewManager().getViewSelector().select(
                    HeapWalkerView.class);
            SessionConfig sessionConf = environment.getSessionConf();
            sessionConf.setName(sessionType + " snapshot \"" +
                    snapshotFile.getName() + "\"");
        } else if (sessionType == FileFormat.JFR) {
            SessionConfig sessionConf = environment.getSessionConf();
            sessionConf.setName(sessionType + " snapshot \"" +
                    snapshotFile.getName() + "\"");
        }
        boolean useCache =
                GlobalConfig.getInstance().getGeneralSettings().isCacheHeapAnalysis();
        // For a file not on a local drive, JFR asks for confirmation and stops if refused; other
        // formats only ask when analysis caching is on, because the cache lives next to the
        // snapshot file.
        if (!LocalDriveCheck.isLocal(snapshotFile)) {
            if (sessionType == FileFormat.JFR) {
                if (!Resources.confirm(
                        environment.getWindow(),
                        Messages.get("snapshot.on.network.drive.alert"),
                        Messages.text("jft.snapshot.on.network.drive.message",
                                "The JFR snapshot is not located on a local drive.\n\n" +
                                        "While working with the snapshot, ZendeNo will scan the entire file repeatedly.\n" +
                                        "It is recommended that you copy the snapshot file to a local directory first."),
                        DialogOption.PROCEED, DialogOption.CANCEL,
                        2,
                        AlertKind.JFR_SNAPSHOT_ON_NETWORK_DRIVE).isConfirmed()) {
                    return false;
                }
            } else {
                if (useCache) {
                    // Option 0 is proceeding without caching, which turns useCache off; any other
                    // answer, including closing the dialog, aborts the open.
                    if (Resources.showOptions(
                            environment.getWindow(),
                            Messages.get("snapshot.on.network.drive.alert"),
                            Messages.text("snapshot.on.network.drive.message",
                                    "The snapshot is not located on a local drive.\n\n" +
                                            "This means that the heap dump analysis cannot be cached in the same directory.\n" +
                                            "It is recommended that you copy the snapshot file to a local directory first."),
                            new String[] {
                                    Messages.get(
                                            "proceed.without.caching.action"),
                                    ActionLabels.get("cancel.action")
                            },
                            2) != 0) {
                        return false;
                    } else {
                        useCache = false;
                    }
                }
            }
        }
        EnumSet<JfrOption> jfrOptions = JfrOption.defaults();
        SshSettings sshSettings = null;
        // Only snapshots opened from a file get these prompts; otherwise the defaults stand, with
        // default JFR options and no settings object from the options dialog.
        if (fromSnapshotFile) {
            if (sessionType == FileFormat.JFR) {
                jfrOptions = askJfrOptions();
                if (jfrOptions == null) {
                    return false;
                }
            } else {
                boolean reuseAnalysis =
                        AnalysisFiles.hasAnalysis(snapshotFile);
                // With an existing analysis the user chooses between keeping it (the default,
                // value NO) and recalculating (value YES); closing the panel returns null and
                // aborts.
                if (reuseAnalysis) {
                    CommandLinkPanel panel = new CommandLinkPanel(
                            Arrays.asList(new CommandLink(
                                    "Keep existing analysis")
                                    .withDescription(
                                            Messages.inline(
                                                    "heap.dump.analysis.keep",
                                                    "The existing analysis will be used. The snapshot will be opened much more quickly."))
                                    .withValue(MessageOption.NO)
                                    .withDefault(true),
                                    new CommandLink(
                                            "Customize heap dump analysis options")
                                            .withDescription(
                                                    Messages.inline(
                                                            "heap.dump.analysis.discard",
                                                            "The existing analysis will be discarded, and a new analysis your will be calculated."))
                                            .withValue(
                                                    MessageOption.YES)))
                            .withTitle(
                                    Messages.get("heap.dump.analysis.exists.title"))
                            .withMessage(
                                    Messages.inline("heap.dump.analysis.exists",
                                            "The analysis of the heap dump can take a long time for large snapshots.<p>Do you wish to recalculate the existing heap dump analysis with different options?</p>"));
                    Object choice = Resources.showCommandLinks(
                            environment.getWindow(), panel, true);
                    if (choice == null) {
                        return false;
                    } else if (choice == MessageOption.YES) {
                        reuseAnalysis = false;
                    } else {
                        // Keeping the existing analysis clears any analysis settings held by
                        // MainFrame, and reuseAnalysis stays true so no options dialog follows.
                        MainFrame.clearAnalysisSettings();
                    }
                }
                // The options dialog appears only when a new analysis will be computed; its
                // result, possibly null, goes into SnapshotOptions.
                if (!reuseAnalysis) {
                    sshSettings = askSshOptions();
                }
            }
        }
        // A caller-supplied port configuration takes precedence, so the JVM options dialog is
        // shown only when asked for and none was given.
        if (showJvmOptions && portConfig == null) {
            portConfig = askJvmOptions();
        }

        Map sysProps = new HashMap<>();
        if (portConfig != null) {
            portConfig.addSystemProperties(sysProps);
        }
        // Snapshot properties are applied when prompts are allowed or the file is HPROF, no save
        // target is pending, and the application is interactive.
        if ((!skipPrompts || sessionType == FileFormat.HPROF) &&
                snapshotTarget == null) {
            if (!FrontendApplication.getInstance().isNonInteractive()) {
                SnapshotProperties.apply(
                        snapshotFile,
                        sysProps);
            }
        }

        FrontendApplication application =
                FrontendApplication.getInstance();
        // In non-interactive mode the port configuration is rebuilt from the application's launch
        // mode and directory, replacing whatever the dialog or caller supplied.
        if (application.isNonInteractive()) {
            portConfig = new PortConfig(
                    application.getLaunchMode(), application.getLaunchDirectory());
        }

        if (!createSnapshotSource(
                snapshotFile,
                new SnapshotOptions(sshSettings, jfrOptions),
                portConfig,
                useCache)) {
            return false;
        }
        return true;
    }

    /**
     * Each options dialog is created on first use and reused afterwards, so the three ask methods
     * return whatever the shared dialog holds once setVisible returns.
     */
    private PortConfig askJvmOptions() {
        if (jvmDialog == null) {
            jvmDialog = new JvmOptionsDialog(environment);
        }
        jvmDialog.setVisible(true);
        return jvmDialog.getResult();
    }


    private EnumSet<JfrOption> askJfrOptions() {
        if (jfrDialog == null) {
            jfrDialog = new JfrOptionsDialog(environment);
        }
        jfrDialog.setVisible(true);
        return jfrDialog.getResult();
    }

    private SshSettings askSshOptions() {
        if (sshDialog == null) {
            sshDialog = new SshOptionsDialog(environment);
        }
        sshDialog.setVisible(true);
        return sshDialog.getResult();
    }

    /**
     * Disposes the current source before opening the file; without a port configuration the agent
     * mode is NONE and no application directory is used. The new source is stored only when
     * SourceFactory returns one; null is treated as an unreadable format.
     */
    private synchronized boolean createSnapshotSource(File snapshotFile,
                                                      SnapshotOptions options,
                                                      PortConfig portConfig,
                                                      boolean useCache) {
        disposeSession();

        File applicationDir = null;
        AgentMode mode = AgentMode.NONE;
        if (portConfig != null) {
            applicationDir = portConfig.getDirectory();
            mode = portConfig.getAgentMode();
        }

        ProfileSource session = SourceFactory.openSnapshot(
                this, useCache, snapshotFile, options,
                sessionState, null,
                GlobalConfig.getInstance().getHeapSettings().getAnalysisOptions(),
                true, mode, applicationDir);
        if (session == null) {
            Resources.showMessage(
                    environment.getWindow(),
                    Messages.get("snapshot.format.error.message"), null, 0);
            return false;
        }
        this.session = session;
        return true;
    }

    /**
     * Builds a RemoteConnection for the configured attach type and submits it, returning CANCEL or
     * EXTERNAL early when a dialog is cancelled or the user picks a heap dump or JFR recording
     * instead of live profiling.
     */
    private AttachOutcome chooseConnectionMode() {
        SessionConfig sessionConf = environment.getSessionConf();

        if (sessionConf.getSessionType() ==
                SessionType.LOCAL_ATTACH) {
            AttachOutcome attachOutcome =
                    chooseAttachTarget(sessionConf);
            if (attachOutcome != AttachOutcome.CONTINUE) {
                return attachOutcome;
            }
        }

        // The session type is read again because chooseAttachTarget may have switched the
        // configuration from local attach to a remote type.
        SessionType sessionType = sessionConf.getSessionType();
        boolean kubernetes = sessionType == SessionType.KUBERNETES;
        RemoteSource.RemoteConnection connection;
        // Remote path: plain remote attach, or KUBERNETES with kubectl running remotely.
        // Everything else, including local KUBERNETES, takes the local branch below.
        if (sessionType == SessionType.REMOTE_ATTACH ||
                kubernetes &&
                        sessionConf.getKubectlMode() ==
                        KubectlMode.KUBECTL_REMOTE) {
            SocketFactory socketFactory = SocketFactories.DEFAULT;
            ConnectionTunnelHandler tunnelHandler = null;
            if (sessionConf.isUseProxy() &&
                    !sessionConf.getProxyHost().isEmpty()) {
                socketFactory = new ProxySocketFactory(
                        new InetSocketAddress(
                                sessionConf.getProxyHost(),
                                sessionConf.getProxyPort()));
            }
            String host;
            // LOCAL authentication connects to the loopback address, UNSECURE to the configured
            // host, and any other type goes through an SSH tunnel, which needs a complete SSH
            // configuration.
            if (sessionConf.getAuthType() ==
                    AuthType.LOCAL) {
                host = "127.0.0.1";
            } else if (sessionConf.getAuthType() ==
                    AuthType.UNSECURE) {
                host = sessionConf.getHost();
            } else {
                host = ConnectionTarget.TUNNEL_HOST;
                if (sessionConf.getSshConfig().isIncomplete()) {
                    Resources.showMessage(environment.getWindow(), Messages.get("ssh.config.incomplete.alert"), null, 0);
                    return AttachOutcome.CANCEL;
                }
                if (sessionConf.isUseProxy() &&
                        !sessionConf.getProxyHost().isEmpty()) {
                    socketFactory = new ProxySocketFactory(new InetSocketAddress(sessionConf.getProxyHost(),
                            sessionConf.getProxyPort()));
                }
                // The proxy socket factory, when configured, is used for the SSH connection
                // itself; the profiling connection then switches to the tunnel socket factory and
                // a handler that opens forwarding channels.
                sshTunnel = SshTunnel.create(
                        sessionConf.getSshConfig(),
                        tunnelModeFor(sessionConf),
                        socketFactory);
                AttachOutcome outcome;
                socketFactory = ConnectionTarget.TUNNEL_SOCKET_FACTORY;
                tunnelHandler = createTunnelHandler();
                // In SSH attach mode with no JVM already known on the tunnel, a container JVM is
                // chosen and attached first; any outcome other than CONTINUE ends here.
                if (sessionConf.getSshConfig().getMode() == SshMode.ATTACH &&
                        !sshTunnel.hasJvm()) {
                    outcome = attachToContainer(
                            sessionConf.getAttachArguments(),
                            kubernetes ? ContainerType.KUBERNETES
                                    : ContainerType.DOCKER);
                    if (outcome != AttachOutcome.CONTINUE) {
                        return outcome;
                    }
                }
            }
            connection = new RemoteSource.RemoteConnection(
                    host, socketFactory,
                    sessionConf.getPort(),
                    tunnelHandler);
        } else {
            // Local KUBERNETES shows a selection dialog driven by a LocalInstaller; HPROF and JFR
            // choices leave the live connection path, and any exception is shown and treated as
            // cancel.
            JvmInstance jvm;
            if (kubernetes) {
                try {
                    AttachDialogs.AttachSelection attachSelection =
                            AttachDialogs.select(
                                    environment,
                                    new LocalInstaller(
                                            ContainerType.KUBERNETES,
                                            createOutputConsumer()), false);
                    jvm = attachSelection.getJvm();
                    if (jvm == null) {
                        return AttachOutcome.CANCEL;
                    }
                    Container container = attachSelection.getContainer();
                    if (container != null &&
                            GlobalConfig.getInstance().hasDefaultName(sessionConf)) {
                        environment.getSessionConf().setName(
                                Messages.format("kubernetes.attach.to.0.session.name", new Object[]{container.getName()}));
                        environment.updateTitle();
                    }
                    AddInsChoice addInsChoice = attachSelection.getType();
                    if (addInsChoice == AddInsChoice.TYPE_ATTACH_HPROF) {
                        return takeHprofDump(jvm);
                    } else if (addInsChoice == AddInsChoice.TYPE_ATTACH_JFR) {
                        return launchExternal(
                                jvm,
                                attachSelection.getRecording());
                    }
                } catch (Exception ex) {
                    AttachErrors.show(ex);
                    return AttachOutcome.CANCEL;
                }
            } else {
                // For plain local attach the JVM must already be known, either preset through
                // setConnectableJvm or chosen in the attach chooser; otherwise a
                // NullPointerException is thrown.
                jvm = requireConnectableJvm();
            }

            LocalInstaller installer =
                    LocalInstaller.forJvm(jvm);

            // An already profiled JVM is reached on its own profiling port; -1 is passed for a JVM
            // that is not yet profiled.
            int attachPort;
            if (jvm.isProfiled()) {
                attachPort = jvm.getProfilingPort();
            } else {
                attachPort = -1;
            }
            // Without an installer the connection goes straight to the loopback address matching
            // the JVM's IPv6 flag.
            if (installer == null) {
                connection = new RemoteSource.RemoteConnection(
                        localAddress(jvm.isIpv6()), SocketFactories.DEFAULT, attachPort, null);
            } else {
                // With an installer, a ConnectionTarget is created only to collect the port, IPv6
                // flag and attach info that attachToJvm fills in.
                sshTunnel = new ConnectionTarget(attachPort);
                try {
                    AttachOutcome outcome =
                            attachToJvm(
                                    installer, jvm, sessionConf.getAttachArguments());
                    if (outcome != AttachOutcome.CONTINUE) {
                        return outcome;
                    }
                } catch (BackgroundTask.CancelledException ex) {
                    // On cancel, installer cleanup runs on the executor so the dialog thread is
                    // not held up.
                    executor.execute(installer::cleanup);
                    return AttachOutcome.CANCEL;
                } catch (RemoteSetupException ex) {
                    AttachErrors.show(ex);
                    return AttachOutcome.CANCEL;
                } catch (IOException ex) {
                    AttachErrors.show(ex);
                    return AttachOutcome.CANCEL;
                } catch (Exception ex) {
                    AttachErrors.show(ex);
                    return AttachOutcome.CANCEL;
                }
                // A tunneled installer connects through the tunnel host and handler with port -1;
                // otherwise the port recorded by attachToJvm is used directly and the holder is
                // dropped, so describeConnectionError and closeSshTunnel later see no tunnel.
                if (installer.isTunneled()) {
                    connection =
                            new RemoteSource.RemoteConnection(
                                    ConnectionTarget.TUNNEL_HOST,
                                    ConnectionTarget.TUNNEL_SOCKET_FACTORY,
                                    -1,
                                    createTunnelHandler());
                } else {
                    connection =
                            new RemoteSource.RemoteConnection(
                                    localAddress(
                                            sshTunnel.isIpv6()),
                                    SocketFactories.DEFAULT,
                                    sshTunnel.getPort(),
                                    null);
                    sshTunnel = null;
                }
            }
        }
        SessionConnectionAdapter listener =
                new SessionConnectionAdapter(this);
        return submitConnection(listener, connection);
    }

    /**
     * SSH attach mode yields NETCAT when netcat is configured and SSH_WITH_NETCAT_AVAILABLE
     * otherwise; any other SSH mode yields SSH_ONLY. describeConnectionError picks its
     * port-forwarding message by this mode.
     */
    private static SshTunnel.TunnelMode tunnelModeFor(SessionConfig sessionConf) {
        if (sessionConf.getSshConfig().getMode() == SshMode.ATTACH) {
            if (sessionConf.getSshConfig().isNetcat()) {
                return SshTunnel.TunnelMode.NETCAT;
            } else {
                return SshTunnel.TunnelMode.SSH_WITH_NETCAT_AVAILABLE;
            }
        } else {
            return SshTunnel.TunnelMode.SSH_ONLY;
        }
    }

    private static String localAddress(boolean ipv6)
    {
        return ipv6 ? "::1" : "127.0.0.1";
    }

    /**
     * The handler reads the sshTunnel field each time a channel is opened or closed, not when it
     * is created; a TunnelException while opening is converted into FetchException.
     */
    private ConnectionTunnelHandler createTunnelHandler()
    {
        return new ConnectionTunnelHandler() {
            @Override
            public int openChannel() throws IOException, FetchException {
                try {
                    return sshTunnel.openForwarding();
                } catch (TunnelException ex) {
                    throw new FetchException();
                }
            }

            @Override
            public void closeChannel() {
                sshTunnel.closeForwarding();
            }
        };
    }

    /**
     * Returns false when the frame declines to start a launch; otherwise a loopback connection
     * with port -1 is submitted, and showConnectionDialog later passes that source's port to the
     * local launcher.
     */
    private boolean launchJvm() {
        if (!environment.startLaunch((ProfilingRequest)null)) {
            return false;
        }

        ConnectionListener launchListener =
                new LaunchListener(environment);
        submitConnection(launchListener,
                new RemoteSource.RemoteConnection(
                        "127.0.0.1",
                        SocketFactories.DEFAULT,
                        -1,
                        null));
        return true;
    }

    /**
     * Disposes the old source and creates a connected one under this object's monitor, the same
     * lock that guards createSnapshotSource. The callback forwards tags to the IDE communicator
     * when one exists, reading the environment at callback time; CONTINUE is returned in every
     * case.
     */
    private AttachOutcome submitConnection(
            ConnectionListener listener,
            RemoteSource.RemoteConnection connection) {
        disposeSession();

        synchronized (SessionController.this) {
            session =
                    SourceFactory.connect(
                            connection, environment.getSessionConf().getProtocolOptions(),
                            listener, this,
                            true, tags -> {
                        MainFrame environment = this.environment;
                        if (environment != null) {
                            IdeCommunicator ideCommunicator =
                                    environment.getIdeCommunicator();
                            if (ideCommunicator != null) {
                                ideCommunicator.updateCallers(tags);
                            }
                        }
                    });
        }
        return AttachOutcome.CONTINUE;
    }

    /**
     * Expects sshTunnel to hold the SshTunnel created just before in chooseConnectionMode. Each
     * exception kind gets its own error display and the method then returns CANCEL; cancellation
     * and tunnel failures only schedule cleanup.
     */
    private AttachOutcome attachToContainer(String argumentString,
                                            ContainerType type) {
        AttachRequest attachRequest =
                new AttachRequest(type, createOutputConsumer(),
                        (SshTunnel)sshTunnel);
        boolean hprofAttach = false;
        boolean jfrAttach = false;
        try {
            boolean kubernetes =
                    environment.getSessionConf().getSessionType() ==
                            SessionType.KUBERNETES;
            AttachDialogs.AttachSelection attachSelection =
                    AttachDialogs.select(
                            getEnvironment(),
                            attachRequest, !kubernetes);
            JvmInstance jvm = attachSelection.getJvm();
            if (jvm == null) {
                attachRequest.cleanup();
                return AttachOutcome.CANCEL;
            }
            Container container = attachSelection.getContainer();
            SessionConfig sessionConf = environment.getSessionConf();
            if (container != null &&
                    GlobalConfig.getInstance().hasDefaultName(sessionConf)) {
                sessionConf.setName(
                        Messages.format("container.attach.to.0.session.name", new Object[]{container.getName()}));
                environment.updateTitle();
            }
            hprofAttach = attachSelection.getType() == AddInsChoice.TYPE_ATTACH_HPROF;
            jfrAttach = attachSelection.getType() == AddInsChoice.TYPE_ATTACH_JFR;
            // An HPROF dump is possible only from an AgentBootstrap; the dialog callback writes
            // the dump under a progress dialog, cleans up and opens the file, and the outcome is
            // EXTERNAL when the dialog reports success.
            if (hprofAttach) {
                boolean saved =
                        jvm instanceof AgentBootstrap &&
                                HprofDumpDialog.show((file, binary, includeLeakSuspects, useExisting, owner) ->
                                {
                                    BackgroundTask.callWithProgress(() ->
                                    {
                                        attachRequest.dumpHeap((AgentBootstrap)jvm, file, !binary, new WindowProgressReporter(environment.getWindow()));
                                        return null;
                                    }, HprofDumpDialog.getTitle(((AgentBootstrap)jvm).getDumpFormat()),
                                            getEnvironment().getWindow());
                                    attachRequest.cleanup();
                                    return getEnvironment().openHeapDump(file, includeLeakSuspects, useExisting);
                                }, environment.getWindow(),
                                        ((AgentBootstrap)jvm).getDumpFormat());
                // Cleanup runs after the dialog whatever its result, including after the callback
                // already ran it.
                attachRequest.cleanup();
                return saved ? AttachOutcome.EXTERNAL : AttachOutcome.CANCEL;
            } else if (jfrAttach) {
                // The recording is written to a new temporary .jfr file; with an AgentBootstrap
                // that lists recordings, the first listed recording is dumped, otherwise dumpJfr
                // produces the file.
                File tmpFile = BackgroundTask.callWithProgress(() ->
                {
                    File file = File.createTempFile("jpdump", ".jfr",
                            AgentEnvironment.getTempDir());
                    if (jvm instanceof AgentBootstrap) {
                        AttachVersions attachVersions =
                                attachRequest.listRecordings((AgentBootstrap)jvm);
                        if (!attachVersions.getRecordings().isEmpty()) {
                            attachRequest.dumpRecording((AgentBootstrap)jvm, file,
                                    attachVersions.getRecordings().getFirst().getId(),
                                    new WindowProgressReporter(environment.getWindow()));
                            return file;
                        }
                    }
                    attachRequest.dumpJfr(jvm, file, new WindowProgressReporter(environment.getWindow()));
                    return file;
                }, Messages.get("saving.jfr.dump"), getEnvironment().getWindow());
                attachRequest.cleanup();
                // A null temp file or a failed open gives CANCEL; a successfully opened snapshot
                // gives EXTERNAL.
                boolean saved = tmpFile != null && getEnvironment().openSnapshot(tmpFile,false);
                return saved ? AttachOutcome.EXTERNAL : AttachOutcome.CANCEL;
            } else {
                return attachToJvm(attachRequest, jvm, argumentString);
            }
        } catch (BackgroundTask.CancelledException | TunnelException ex) {
            executor.execute(attachRequest::cleanup);
        } catch (AttachException ex) {
            AttachFailureNotice.show();
        } catch (AttachAbort ex) {
            AttachErrors.showAbort(ex, hprofAttach, jfrAttach, attachRequest);
        } catch (RemoteSetupException ex) {
            AttachErrors.show(ex);
        } catch (IOException ex) {
            AttachErrors.show(ex);
        } catch (Exception ex) {
            AttachErrors.show(ex);
        }
        return AttachOutcome.CANCEL;
    }

    /**
     * Command output is appended only when the active window on top of the frame is a visible
     * ProgressDialog, between the header and footer labels; output arriving at any other time is
     * dropped.
     */
    private Consumer<String> createOutputConsumer() {
        return str -> {
            ActiveWindows top =
                    ActiveWindows.getActive(
                            getEnvironment().getWindow());
            if (top instanceof ProgressDialog) {
                ProgressDialog dlg = (ProgressDialog)top;
                if (top.isVisible()) {
                    dlg.appendOutput(
                            Messages.get("command.line.output.header.label"), str,
                            Messages.get("command.line.output.footer.label"));
                }
            }
        };
    }

    /**
     * Fills the shared sshTunnel holder: an already profiled JVM contributes its own port and IPv6
     * flag, while an AgentBootstrap is attached under a progress dialog and contributes the attach
     * result. A JVM that is neither leaves the holder untouched and still returns CONTINUE.
     */
    private AttachOutcome attachToJvm(AttachSession attachRequest,
                                      JvmInstance jvm,
                                      String argumentString)
            throws Exception {
        try {
            if (jvm.isProfiled()) {
                sshTunnel.setPort(jvm.getProfilingPort());
                sshTunnel.setIpv6(jvm.isIpv6());
                sshTunnel.setAttachInfo(attachRequest.getAttachInfo());
            } else {
                if (jvm instanceof AgentBootstrap) {
                    BackgroundTask.callWithProgress(() ->
                    {
                        AttachSession.AttachResult attachResult =
                                attachRequest.attach(
                                        (AgentBootstrap)jvm,
                                        argumentString);
                        sshTunnel.setPort(attachResult.getPort());
                        sshTunnel.setIpv6(attachResult.isIpv6());
                        sshTunnel.setAttachInfo(attachRequest.getAttachInfo());
                        return null;
                    }, Messages.get("attaching.to.jvm.title"),
                            getEnvironment().getWindow());
                }
            }
            return AttachOutcome.CONTINUE;
        } catch (AttachAbort ex) {
            // Native library directory and extra errors from an abort are written to standard
            // error before the abort is rethrown to the caller's handlers.
            if (ex.getNativeLibDir() != null ||
                    ex.getAdditionalErrors() != null) {
                System.err.println(ex.getTitle() + ": " + ex.getDetail());
                System.err.println(
                        "native lib directory: " + ex.getNativeLibDir());
                System.err.println(
                        "additional errors: " + ex.getAdditionalErrors());
            }
            throw ex;
        }
    }

    /**
     * Picks the message and title for the progress dialog and builds the work it will run; for
     * launched or remotely started JVMs the process is started here first, and a failed start
     * disconnects when asked and returns false. The dialog is not shown here; waitForConnection
     * does that.
     */
    private boolean showConnectionDialog(boolean disconnectOnFailure) {
        SessionConfig sessionConf = environment.getSessionConf();
        SessionType sessionType = sessionConf.getSessionType();
        String message;
        String title;
        if (openingSnapshot) {
            message = extractingSnapshotLabel;
            title = Messages.get("opening.snapshot.file.title");
        } else if (sessionType.getMode() ==
                ConnectionMode.LAUNCH) {
            // session here is the loopback source created by launchJvm, so its port tells the
            // local launcher where the profiled JVM should connect.
            if (localConnector.launch(session.getPort(), sessionConf) == null) {
                if (disconnectOnFailure) {
                    disconnectNow();
                }
                return false;
            }
            message = Messages.get("connecting.to.locally.started.label");
            title = Messages.get("connection.status.title");
        } else {
            if (sessionType == SessionType.LOCAL_ATTACH) {
                JvmInstance jvm = requireConnectableJvm();
                // The display name is shortened to 70 characters by CollectionUtils.abbreviate
                // before it goes into the message.
                message = Messages.format(
                        "connection.to.0.label", new Object[]{CollectionUtils.abbreviate(jvm.getDisplayName(), 70)});
            } else if (sessionType == SessionType.REMOTE_ATTACH) {
                // A remote launch that fails to start aborts like a failed local launch; without
                // remote launch only the address message is prepared.
                if (sessionConf.isRemoteLaunch() &&
                        remoteConnector.start(sessionConf) == null) {
                    if (disconnectOnFailure) {
                        disconnectNow();
                    }
                    return false;
                }
                message = Messages.format(
                        "connection.to.0.label", new Object[]{sessionConf.getDisplayAddress()});
            } else {
                message = Messages.get("connection.in.progress.label");
            }
            title = Messages.get("connection.status.title");
        }
        // Runs as the dialog's work: snapshots load first and abort the dialog with a corruption
        // message on failure, and an unprofiled local JVM gets the agent loaded on the session's
        // port with trimmed attach arguments. Both failure paths return before session.start.
        Runnable connectAction = () ->
        {
            if (openingSnapshot) {
                if (!((ZendeNoSource)session).load()) {
                    EdtRunner.runNow(() ->
                    {
                        progressDialog.abort();
                        Resources.showMessage(
                                environment.getWindow(),
                                Messages.get("cannot.open.snapshot.alert"),
                                Messages.format("snapshot.file.0.corrupted",
                                        getSnapshotFile()), 0);
                    });

                    return;
                }
            } else if (sessionType == SessionType.LOCAL_ATTACH) {
                // sessionType in this lambda is the local SessionType variable, not the FileFormat
                // field of the same name.
                JvmInstance jvm = requireConnectableJvm();
                if (!jvm.isProfiled()) {
                    try {
                        ((AgentBootstrap)jvm).loadAgent(
                                session.getPort(),
                                environment.getSessionConf().getAttachArguments().trim());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        EdtRunner.runNow(new K2Closure2(this, ex));
                        return;
                    }
                }
            }

            session.start();
        };
        FrontendApplication application =
                FrontendApplication.getInstance();
        // Non-interactive mode runs the work on the calling thread and never creates a dialog, so
        // progressDialog keeps any earlier value.
        if (application.isNonInteractive()) {
            connectAction.run();
        } else {
            progressDialog = new ProgressDialog(
                    environment.getWindow(),
                    title, false, message, null,
                    true, connectAction, null);
            // Only local attach installs ElevationHelper.elevate as the start hook; JFR snapshots
            // hide the progress bar, and cancelling the dialog cancels the source.
            if (sessionType == SessionType.LOCAL_ATTACH) {
                progressDialog.setStartHook(ElevationHelper::elevate);
            }
            if (openingSnapshot &&
                    session instanceof JfrSession) {
                progressDialog.setShowProgress(false);
            }
            progressDialog.setCancelHandler(() -> session.cancel());
        }
        return true;
    }

    /**
     * Skipped when a JVM was preset via setConnectableJvm. A remote choice rewrites the active
     * configuration from the chooser's configuration, which is why chooseConnectionMode re-reads
     * the session type afterwards.
     */
    private AttachOutcome chooseAttachTarget(SessionConfig sessionConf) {
        if (connectableJvm != null) {
            return AttachOutcome.CONTINUE;
        }
        if (attachChooser == null) {
            attachChooser =
                    new AttachChooser(environment);
        }
        attachChooser.setVisible(true);
        if (attachChooser.isCanceled()) {
            return AttachOutcome.CANCEL;
        }
        AddInsChoice addInsType = attachChooser.getType();
        // Copies session type (defaulting to REMOTE_ATTACH), authentication, kubectl mode, host,
        // port, SSH settings and proxy settings, so the remote branch of chooseConnectionMode sees
        // exactly what the chooser collected.
        if (addInsType == AddInsChoice.TYPE_ATTACH_REMOTE) {
            SessionType sessionType = attachChooser.getSessionType();
            sessionConf.setSessionType(
                    sessionType != null ? sessionType :
                            SessionType.REMOTE_ATTACH);

            SessionConfig otherConf = attachChooser.getSessionConfig();
            sessionConf.setAuthType(otherConf.getAuthType());
            sessionConf.setKubectlMode(
                    otherConf.getKubectlMode());
            sessionConf.setHost(otherConf.getHost());
            sessionConf.setPort(otherConf.getPort());
            sessionConf.setSshConfig(otherConf.getSshConfig());
            sessionConf.setUseProxy(otherConf.isUseProxy());
            sessionConf.setProxyPort(otherConf.getProxyPort());
            sessionConf.setProxyHost(otherConf.getProxyHost());
        } else if (addInsType == AddInsChoice.TYPE_ATTACH) {
            JvmInstance jvm = attachChooser.getJvm();
            if (jvm != null) {
                // A JVM reported as profiled but with a negative profiling port cannot be reached,
                // so the attach is cancelled with a message.
                if (jvm.isProfiled()) {
                    if (jvm.getProfilingPort() < 0) {
                        Resources.showMessage(
                                environment.getWindow(),
                                Messages.get("profiled.jvm.no.profiling.port.alert"), null, 0);
                        return AttachOutcome.CANCEL;
                    }
                }
            }
        } else if (addInsType == AddInsChoice.TYPE_ATTACH_HPROF) {
            return takeHprofDump(attachChooser.getJvm());
        } else if (addInsType == AddInsChoice.TYPE_ATTACH_JFR) {
            return launchExternal(attachChooser.getJvm(), attachChooser.getRecording());
        } else {
            // Any chooser type not handled above is treated as a programming error.
            throw new IllegalStateException(addInsType.name());
        }
        return AttachOutcome.CONTINUE;
    }

    /**
     * Only an AgentBootstrap can dump externally; any other JVM is ignored, yet EXTERNAL is still
     * returned.
     */
    private AttachOutcome takeHprofDump(
            JvmInstance jvm) {
        if (jvm instanceof AgentBootstrap) {
            environment.dumpHeapExternally((AgentBootstrap)jvm);
        }
        return AttachOutcome.EXTERNAL;
    }

    private AttachOutcome launchExternal(JvmInstance jvm,
                                         JfrRecording recording) {
        environment.openJfrRecording(jvm, recording);
        return AttachOutcome.EXTERNAL;
    }


    /**
     * Shows the dialog built by showConnectionDialog and inspects it once setVisible returns.
     * Cancelled or failed dialogs stop timers, cancel the source and close it if open; failure
     * then explains itself using lastError and errorMessage set by handleErrorState.
     */
    private boolean waitForConnection(boolean disconnectOnFailure)  {
        SessionConfig sessionConf = environment.getSessionConf();
        progressDialog.setVisible(true);
        if (progressDialog.isCancelled() ||
                progressDialog.isFailed()) {
            stopTimers(false);
            session.cancel();
            disconnecting = true;
            if (session.isOpen()) {

                try {
                    // false is passed here, unlike handleSessionError, which passes whether the
                    // JVM was started by this frontend.
                    session.close(false);
                } catch (InterruptedException | IOException e) {
                    showStoreError(e);
                }
            }
        }
        if (progressDialog.isFailed()) {
            if (openingSnapshot) {
                if (this.errorMessage != null) {
                    Resources.showMessage(environment.getWindow(),
                            Messages.get("error.loading.snapshot.alert"),
                            errorMessage, 0);
                }
            } else {
                // SSH_CANCEL means the user cancelled the SSH step, so no error dialog follows;
                // other errors show describeConnectionError's text or, when it returns null, the
                // generic dialog with host:port.
                if (lastError != CoreEventType.SSH_CANCEL) {
                    String description =
                            describeConnectionError(sessionConf);
                    if (description != null) {
                        Resources.showMessage(
                                environment.getWindow(),
                                Messages.get("connection.error.alert"), description, 0);
                    } else {
                        ConnectionFailedDialog.show(
                                sessionConf.getHost() + ":" +
                                        sessionConf.getPort(),
                                environment.getWindow());
                    }
                }
            }
        }
        // Only the cancelled flag decides the outcome here, so disconnectOnFailure applies to
        // cancelled dialogs and the return value matches this flag.
        boolean connectionEstablished = !progressDialog.isCancelled();
        if (!connectionEstablished) {
            if (disconnectOnFailure) {
                disconnectNow();
            }
        }
        if (connectionEstablished) {
            SessionType sessionType = sessionConf.getSessionType();
            if (!openingSnapshot) {
                // Pinging is set up only for live APPLICATION and REMOTE_ATTACH sessions with ping
                // enabled; updateDisconnected interrupts the thread later.
                if (sessionType == SessionType.APPLICATION ||
                        sessionType == SessionType.REMOTE_ATTACH) {
                    if (sessionConf.isPingEnabled()) {
                        pingThread =
                                new PingThread(environment);
                        pingThread.start();
                    }
                }
            }
            // A snapshot carrying CPU data opens on the CPU view instead of the default selection.
            if (openingSnapshot) {
                if (((ZendeNoSource)session).hasCpuData()) {
                    environment.getViewManager().getViewSelector().select(
                            CpuView.class);
                }
            }
        }

        return !progressDialog.isCancelled();
    }

    /**
     * Maps lastError to a user message; null means no specific text applies and the caller falls
     * back to the generic connection-failed dialog.
     */
    private String describeConnectionError(SessionConfig sessionConf) {
        String message = null;
        if (lastError ==
                CoreEventType.WRONG_LIBRARY_VERSION) {
            message =
                    Messages.text("connection.error.different.version",
                            "A different version of ZendeNo has been detected on the remote side.\n" +
                                    "Please synchronize both installations to the same version.");
            // The environment-variable hint is added unless this is remote attach to a non-local
            // host, since only a local JVM would pick up the native library from that variable.
            if (sessionConf.getSessionType() !=
                    SessionType.REMOTE_ATTACH ||
                    SessionConfig.isLocalHost(sessionConf.getHost())) {
                message += "\n\n" + Messages.pattern("connection.error.environment.variable",
                        "Please check your {0,comment:environment variable name} environment variable,\n" +
                                "it might contain a different version of the native library.")
                        .with(Platform.getLibraryPathVariable());
            }
        } else if (lastError ==
                CoreEventType.INVALID_LIBRARY_VERSION_ANSWER) {
            // With an SSH tunnel the base message names the tunnel port; a forwarding status of
            // YES or MAYBE replaces it with a prohibited or possibly prohibited forwarding message
            // for SSH_ONLY and SSH_WITH_NETCAT_AVAILABLE, while NETCAT mode and status NO keep the
            // base message.
            if (sshTunnel instanceof SshTunnel) {
                SshTunnel tunnel = (SshTunnel)sshTunnel;
                message = Messages.format("connection.error.profiling.agent",
                        new Object[]{String.valueOf(sshTunnel.getPort())});

                switch(tunnel.getForwardingStatus()) {

                    case NO:
                        break;
                    case YES:
                        switch(tunnel.getTunnelMode()) {
                            case SSH_ONLY:
                                message =
                                        Messages.pattern(
                                                "connection.error.port.forwarding.ssh.only",
                                                "Could not connect to the remote host on port {0,comment:port}.\n" +
                                                        "\n" +
                                                        "Port forwarding was administratively prohibited by the remote SSH server.\n" +
                                                        "\n" +
                                                        "Please ask your administrator to enable SSH port forwarding.")
                                                .with(sshTunnel.getPort());
                                break;
                            case SSH_WITH_NETCAT_AVAILABLE:
                                message = Messages.pattern("connection.error.port.forwarding.netcat",
                                        "Could not connect to the remote host on port {0,comment:port}.\n" +
                                                "\n" +
                                                "Port forwarding was administratively prohibited by the remote SSH server.\n" +
                                                "\n" +
                                                "Please switch to netcat mode in the ssh connection setting or ask your administrator to enable SSH port forwarding.").with(sshTunnel.getPort());
                                break;
                            case NETCAT:
                                break;
                        }
                        break;
                    case MAYBE:
                        switch(tunnel.getTunnelMode()) {
                            case SSH_ONLY:
                                message = Messages.pattern(
                                        "connection.error.port.forwarding.maybe.ssh.only",
                                        "Could not connect to the remote host on port {0,comment:port}.\n" +
                                                "\n" +
                                                "Port forwarding might be administratively prohibited by the remote SSH server.\n" +
                                                "\n" +
                                                "Please ask your administrator to enable SSH port forwarding.").with(
                                        sshTunnel.getPort());
                                break;
                            case SSH_WITH_NETCAT_AVAILABLE:
                                message = Messages.pattern("connection.error.port.forwarding.maybe.netcat",
                                        "Could not connect to the remote host on port {0,comment:port}.\n" +
                                                "\n" +
                                                "Port forwarding might be administratively prohibited by the remote SSH server.\n" +
                                                "\n" +
                                                "Please switch to netcat mode in the ssh connection setting or ask your administrator to enable SSH port forwarding.")
                                        .with(sshTunnel.getPort());
                                break;
                            case NETCAT:
                                break;
                        }
                        break;
                }
            } else {
                // Without an SSH tunnel the message depends on whether the source has a port: port
                // 8849 gets the text mentioning an old native library and the environment
                // variable, any other port the plain port-conflict text, and no port the
                // unreadable-snapshot text.
                if (session.hasPort()) {
                    int port = session.getPort();
                    if (port == 8849) {
                        message = Messages.pattern("connection.error.old.or.different.application",
                                "Either an old version of the native library is used,\n" +
                                        "or another application is listening on port {0,comment:port number}.\n" +
                                        "Please check your {1,comment:environment variable name} environment variable and your port configuration.")
                                .with(port, Platform.getLibraryPathVariable());
                    } else {
                        message =
                                Messages.pattern("connection.error.different.application",
                                        "Another application is listening on port {0,comment:port}.\n" +
                                                "Please check your port configuration.")
                                        .with(port);
                    }
                } else {
                    message = Messages.get("could.not.read.snapshot");
                }
            }
        } else if (lastError == CoreEventType.NO_VALID_PORT) {
            message =
                    Messages.text("connection.error.local.port",
                            "No local port could be initialized for communicating with the profiled JVM.\n" +
                                    "Please check the configuration of your local firewall.");
        } else if (lastError == CoreEventType.SSH_ERROR) {
            // The SSH error text is followed by the raw message from the failing event stored by
            // handleErrorState.
            message =
                    Messages.get("connection.error.ssh") + "\n\n" +
                            errorMessage;
        } else {
            // Any other error yields a message only for launched sessions; attach sessions return
            // null here.
            if (sessionConf.getSessionType().getMode() ==
                    ConnectionMode.LAUNCH) {
                message =
                        Messages.text("connection.error.launch",
                                "The program could not be started locally.\n" +
                                        "Please check your class path settings and your main class.");
            }
        }
        return message;
    }

    /**
     * Prints the stack trace and shows the analysis-store error; used wherever closing a source
     * throws.
     */
    private void showStoreError(Throwable e) {
        e.printStackTrace();
        Resources.showMessage(
                environment.getWindow(),
                Messages.get("heap.dump.analysis.store.error.alert"), null, 2);
    }

    /**
     * The selected view id is taken before teardown so it can be reselected afterwards, which
     * happens only when the frame is not closing and the CPU view still holds data. Teardown runs
     * under a progress dialog only when the open source says it needs one.
     */
    public void disconnect() {
        String selectTreeNodeId = environment.getSelectedViewId();
        if (session.isOpen() &&
                session.needsDisconnectProgress()) {
            BackgroundTask.runWithProgress(() ->
            {
                closeAfterError();
                return null;
            }, Messages.get("disconnecting.session.label"),
                    environment.getWindow());
        } else {
            closeAfterError();
        }
        if (!environment.isClosing() &&
                environment.getViewManager().getView(CpuView.class).hasData(false)) {
            environment.selectView(selectTreeNodeId);
        }
    }

    /**
     * A user disconnect reuses the error path with UNRECOVERABLE_ERROR and no message; because
     * that type is not CONNECTION_LOST, no lost-connection warning follows.
     */
    private void closeAfterError() {
        handleSessionError(CoreEventType.UNRECOVERABLE_ERROR, null);
    }

    /**
     * Tears the session down and then updates UI state through handleErrorState. Snapshots are
     * closed in the frame; for live sessions either the remote connector is stopped or the
     * launched process is destroyed after a delay.
     */
    private void handleSessionError(CoreEventType type, String message) {
        boolean wasActive = session.isOpen();
        disconnecting = true;
        stopTimers(false);
        SessionConfig sessionConf = environment.getActiveSessionConf();
        SessionType sessionType = sessionConf != null ?
                sessionConf.getSessionType() : SessionType.UNKNOWN;
        // The JVM counts as started here for launched sessions and for remote launches not marked
        // keep-running; that flag tells close whether the process belongs to this frontend.
        boolean locallyStarted =
                sessionConf != null &&
                        (sessionType.getMode() ==
                                ConnectionMode.LAUNCH ||
                        sessionType == SessionType.REMOTE_ATTACH &&
                                sessionConf.isRemoteLaunch() &&
                                !sessionConf.isKeepRunning());
        disposeSession();

        try {
            session.close(locallyStarted);
        } catch (InterruptedException | IOException e) {
            showStoreError(e);
        }

        handleErrorState(type, message);
        if (openingSnapshot) {
            Runnable r =
                    () -> environment.closeSnapshot();
            // closeSnapshot must run on the event thread; from any other thread invokeAndWait
            // blocks until it has finished, so openingSnapshot is cleared only after the frame has
            // closed the snapshot.
            if (EventQueue.isDispatchThread()) {
                r.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(r);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            openingSnapshot = false;
        } else {
            if (sessionConf != null &&
                    sessionType == SessionType.REMOTE_ATTACH &&
                    sessionConf.isKeepRunning()) {
                // A keep-running remote JVM is left alive; only the remote connector is stopped,
                // and only if the session was open when teardown began.
                if (wasActive) {
                    remoteConnector.stop();
                }
            } else {
                // The process is captured now and destroyed seven seconds later on the executor,
                // giving it time to exit on its own after the session closes; a null process is
                // skipped.
                Process process = environment.getProcess();
                // Destroy the process only after a delay.
                Runnable destroyer = () ->
                {
                    try {
                        Thread.sleep(7000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    if (process != null) {
                        process.destroy();
                    }
                };
                executor.execute(destroyer);
            }
        }
    }
    /**
     * Queues telemetry, heap usage and telemetry configuration requests, then on an executor
     * thread flushes the source before running r, so r runs after those requests have been flushed
     * rather than on the caller's thread.
     */
    public void refreshAndRun(Runnable r) {
        telemetryData();
        requestHeapUsage();
        sendTelemetryConfig();
        executor.execute(() ->
        {
            session.flush();
            r.run();
        });
    }

    @Override
    public void comDisableCancel() {
        // The field is copied once because other flows replace progressDialog; the null check and
        // the call then use the same dialog.
        ProgressDialog dlg = progressDialog;
        if (dlg != null && dlg.isVisible()) {
            dlg.disableCancel();
        }
    }

    @Override
    public void comEventRaised(CoreEvent event) {
        CoreEventType type = event.getType();
        switch (type) {
            // Only acts after applyProfilingSettings reconnected: restores view state, closes the
            // dialog, restarts timers and refreshes views. Without the pending flag this event is
            // ignored.
            case PARAMETERS_SET: {
                if (profilingSettingsPending) {
                    profilingSettingsPending = false;
                    environment.getViewManager().restoreState();
                    closeProgressDialog();
                    startTimers();
                    environment.getViewManager().refreshAll();
                }
                break;
            }
            // While a settings reapply is pending, the reconnect's CONNECTION_ESTABLISHED must not
            // re-enable the UI or start the elapsed timer again; PARAMETERS_SET finishes that path
            // instead.
            case CONNECTION_ESTABLISHED: {
                if (!profilingSettingsPending) {
                    onConnectionEstablished();
                }
                break;
            }
            case RETRANSFORMATION_INCOMPLETE: {
                Resources.showMessageAsync(
                        environment.getWindow(),
                        Messages.get("incomplete.profiling.alert"),
                        Messages.text("incomplete.profiling.message",
                                "Not all selected classes are profiled because the PermGen space of the garbage collector was too small.\n\n" +
                                        "Please increase the PermGen space with the \"-XX:MaxPermSize\" VM parameter."),
                        2);
                break;
            }
            // The analysis error is shown first (deferred until any progress dialog closes) and,
            // with no break, control falls through so the unrecoverable error is also recorded by
            // handleErrorState.
            case UNRECOVERABLE_ERROR: {
                SessionEvent sessionEvent = event.getEvent();
                if (sessionEvent instanceof ErrorEvent) {
                    ErrorEvent errorEvent = (ErrorEvent)sessionEvent;
                    showAnalysisError(
                            errorEvent.getMessage(),
                            errorEvent.getThrowable(), errorEvent.getTocFile(),
                            false);
                }
            }
            case CONNECTION_LOST:
            case TIMED_OUT:
            case UNKNOWN_HOST:
            case SSH_ERROR:
            case SSH_CANCEL:
            case NO_VALID_PORT:
            case WRONG_LIBRARY_VERSION:
            case INVALID_LIBRARY_VERSION_ANSWER: {
                handleErrorState(type, event.getMessage());
                break;
            }
            // Data and command-completion events go through dispatchDataEvent, which also checks
            // for fatal call-tree events and HPROF results.
            case DATA_AVAILABLE:
            case COMMAND_PROCESSED: {
                dispatchDataEvent(event);
                break;
            }
            case PROGRESS_INFO: {
                updateProgress(event.getProgress());
                break;
            }
            // Background analysis errors do not interrupt the user; a status-bar link is shown
            // instead and K2Closure3 receives the error event.
            case BACKGROUND_ERROR: {
                final SessionEvent sessionEvent = event.getEvent();
                if (sessionEvent instanceof ErrorEvent) {
                    ErrorEvent errorEvent = (ErrorEvent)sessionEvent;
                    EdtRunner.runLater(() ->
                    {
                        environment.getStatusBar().showLink(
                                Messages.get("heap.snapshot.analysis.error.label"),
                                new K2Closure3(this, errorEvent));
                    });
                }
                break;
            }
        }
    }

    public void showAnalysisError(final String message,
                                  final Throwable t,
                                  final File tocFile,
                                  final boolean fromBackground) {
        runAfterDialog(() -> showAnalysisErrorNow(
                message, t, tocFile, fromBackground));
    }

    /**
     * An OutOfMemoryError goes to the dedicated handler, told whether the error happened in the
     * foreground; anything else shows the composed message over the active window.
     */
    public void showAnalysisErrorNow(String message, Throwable t,
                                     File tocFile, boolean fromBackground) {
        if (t instanceof OutOfMemoryError) {
            OutOfMemoryHandler.show(!fromBackground);
        } else {
            String dialogMessage =
                    buildErrorMessage(
                            message, t, tocFile, fromBackground);
            Resources.showMessage(
                    AppFrame.getActiveWindow(),
                    Messages.get("analysis.error.alert"),
                    dialogMessage,
                    fromBackground ? 2 : 0);
        }
    }

    /**
     * Builds the dialog text: the given message or a generic one (unrecoverable for foreground
     * errors), then the throwable with a pointer to the log file or terminal, then a corruption
     * hint when a TOC file is known, and for IOExceptions outside Windows and macOS an
     * open-file-descriptor hint.
     */
    private String buildErrorMessage(String message,
                                     Throwable t,
                                     File tocFile,
                                     boolean fromBackground) {
        StringBuilder builder = new StringBuilder();
        if (message == null) {
            if (!fromBackground) {
                builder.append(
                        Messages.get("unrecoverable.error.occurred"));
            } else {
                builder.append(Messages.get("error.occurred"));
            }
        } else {
            builder.append(message);
        }
        if (t != null) {
            builder.append("\n\n");
            builder.append(t);
            builder.append("\n\n");
            FrontendApplication frontendApplication =
                    FrontendApplication.getInstance();
            File file = frontendApplication.getLogFile();
            if (file != null) {
                builder.append(
                        Messages.pattern("see.0.for.details",
                                "Please see \n\n{0,comment:file path}\n\nfor more details.")
                                .with(file));
            } else {
                builder.append(
                        Messages.get("see.terminal.for.details"));
            }
        }
        if (tocFile != null) {
            builder.append("\n");
            builder.append(
                    Messages.pattern("heap.dump.analysis.0.corrupted",
                            "The heap dump analysis at\n\n{0}\n\n" +
                                    "might be corrupted. You can delete it and try again.")
                            .with(tocFile.getAbsolutePath()));
        }
        if (!Platform.isWindows() && !Platform.isMacOs() &&
                t instanceof IOException) {
            builder.append("\n\n");
            builder.append(Messages.get("increase.open.file.descriptors"));
        }
        return builder.toString();
    }

    /**
     * Ignored when the event is null or no progress dialog is visible; otherwise it updates
     * message, percentage and skip controls.
     */
    private void updateProgress(ProgressEvent progressEvent) {
        if (progressEvent == null) {
            return;
        }

        ProgressMessage message = progressEvent.getMessage();
        int progress = progressEvent.getPercent();
        if (progressDialog != null && progressDialog.isVisible()) {
            if (progressEvent.isUncancelable()) {
                progressDialog.disableCancel();
            }
            if (message != null) {
                progressDialog.setMessage(message.getText());
                progressDialog.setProgress(progress);
                SkipReason reason = message.getSkipReason();
                progressDialog.setSkipEnabled(reason.isSkippable());
                progressDialog.setSkipText(getSkipLabel(reason));
                // Any skip reason other than NONE marks an analysis step as skippable, recorded
                // only for snapshots not opened from a file.
                if (reason != SkipReason.NONE) {
                    if (!fromSnapshotFile) {
                        analysisPending = true;
                    }
                }
            } else {
                // An event without a message puts the dialog back to the extracting label in
                // indeterminate mode with zero progress.
                progressDialog.setMessage(extractingSnapshotLabel);
                progressDialog.setProgress(0);
                progressDialog.setIndeterminate(true);
            }
        }
    }

    public static String getSkipLabel(SkipReason skipReason) {
        return EdtRunner.toHtml(getSkipReasonText(skipReason));
    }

    /**
     * Label for each skippable reason; NONE and any other value give null, and INTERACTIVE embeds
     * the skip action's label.
     */
    private static String getSkipReasonText(SkipReason skipReason) {
        switch (skipReason) {
            case OPTION:
                return Messages.get("heap.walker.skip.option.label");
            case GENERAL_SETTING:
                return Messages.get(
                        "heap.walker.skip.general_setting.label");
            case INTERACTIVE:
                return Messages.formatHtml(
                        "heap.walker.skip.interactive.label",
                        new Object[]{ActionLabels.get("skip.action")});
            default:
                return null;
        }
    }

    /**
     * The frame is notified at once; the rest runs later on the event thread: enabling connected
     * UI, then for live sessions closing the dialog and starting the elapsed and refresh timers,
     * and finally clearing the busy state. Snapshots leave the dialog to waitForConnection.
     */
    private synchronized void onConnectionEstablished() {
        environment.connectionEstablished();
        EdtRunner.runLater(() ->
        {
            enableConnectedUi();

            environment.connectionReady();
            if (!openingSnapshot) {
                closeProgressDialog();
                startElapsedTimer();
                startTimers();
            }
            environment.getViewManager().setBusy(false);
        });
    }

    /**
     * Hides and disposes the current dialog through EdtRunner.runNow, then runs the actions queued
     * by runAfterDialog; each action's exception is printed so one failing action does not stop
     * the rest.
     */
    public void closeProgressDialog() {
        if (progressDialog != null) {
            EdtRunner.runNow(() ->
            {
                progressDialog.setVisible(false);
                progressDialog.dispose();

                for (Runnable action : pendingActions) {
                    try {
                        action.run();
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }
    void showProgressDialog() {
        EventQueue.invokeLater(() -> progressDialog.setVisible(true));
    }

    public boolean isProgressVisible() {
        return progressDialog != null && progressDialog.isVisible();
    }

    /**
     * Records the error and message read later by waitForConnection and describeConnectionError,
     * closes any tunnel, then on the event thread either fails the visible progress dialog or, for
     * a connected session, performs the full disconnect.
     */
    private synchronized void handleErrorState(CoreEventType type,
                                               String unrecoverableError) {
        closeSshTunnel();
        lastError = type;
        errorMessage = unrecoverableError;
        EdtRunner.runLater(() ->
        {
            Console console = environment.getConsole();
            // A visible dialog is failed and closed, which lets waitForConnection see isFailed and
            // report the error; no disconnect warning is shown in that case.
            if (progressDialog != null &&
                    progressDialog.isVisible()) {
                progressDialog.fail();

                closeProgressDialog();
            } else if (connected) {
                boolean hadIdeConnection =
                        environment.getIdeCommunicator() != null;
                disconnectNow();
                stopTimers(false);
                environment.getViewManager().disconnected();
                if (console != null) {
                    console.append("\nZendeNo> Disconnected.\n");
                }
                if (!openingSnapshot) {
                    environment.setTerminated(true);
                }
                if (type == CoreEventType.CONNECTION_LOST &&
                        !disconnecting && !hadIdeConnection) {
                    showDisconnectWarning();
                }
            }
            if (console != null) {
                console.finish();
            }
        });
    }

    void closeSshTunnel() {
        if (sshTunnel != null) {
            sshTunnel.close();
        }
    }

    /**
     * A JFR file that did not become a JfrSession reports NOT_SUPPORTED; every other case asks the
     * source.
     */
    @Override
    public Liveness getLiveness() {
        if (sessionType == FileFormat.JFR &&
                !(session instanceof JfrSession)) {
            return Liveness.NOT_SUPPORTED;
        }
        return session.getLiveness();
    }

    /**
     * Linear scan of the source's probe entries; a null list counts as having none.
     */
    public boolean hasProbeKind(ProbeKind probeKind) {
        java.util.List<ProbeBuffer.ProbeEntry> probes = session.getProbes();
        if (probes == null) {
            return false;
        }
        for (ProbeBuffer.ProbeEntry probeEntry : probes) {
            if (probeEntry.getKind() == probeKind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Warns once if an in-process heap dump already happened in this session, records the options
     * for handleHprofResult, then shows a progress dialog whose work sends HPROF_DUMP with the
     * file path; the HprofSaveEvent later closes it.
     */
    public void saveSnapshotDump(File selectedFile,
                                 final boolean automatic,
                                 final boolean includeLeakSuspectInfo,
                                 final boolean keepExisting,
                                 Window owner) {
        if (heapDumpRequested && !hprofDumpStarted) {
            warnDifferentHeapResults();
        }
        hprofDumpStarted = true;
        heapDumpOptionA = includeLeakSuspectInfo;
        heapDumpOptionB = keepExisting;
        final String path = selectedFile.getPath();
        Runnable progressAction =
                () -> session.execute(
                        CommandType.HPROF_DUMP,
                        new HprofDumpCommand(path, automatic));
        progressDialog = new ProgressDialog(
                owner,
                ActionLabels.get("please.wait.title"), false,
                HprofDumpDialog.getTitle(HprofDumpDialog.getFormat(this)), null, false,
                progressAction, null);
        progressDialog.setVisible(true);
    }

    /**
     * The text names PHD when the source's liveness says PHD and HPROF otherwise.
     */
    private void warnDifferentHeapResults() {
        String format =
                session.getLiveness().isPhd() ?
                        "PHD" : "HPROF";
        Resources.showAlert(
                environment.getWindow(),
                Messages.format("heap.dumps.different.results.alert",
                        new Object[]{ format }),
                Messages.pattern("heap.dumps.different.results.message",
                        "The {0,comment:file type HPROF or PHD} snapshot format does not contain the complete set of references.\n\n" +
                                "Because of this deficiency, the dominator tree will have a markedly different top-level structure.\n\n" +
                                "Other views may show slightly different data as well.")
                .with(format),
                1, AlertKind.SNAPSHOT_TYPE_WARNING);
    }

    public File getSnapshotFile() {
        return session instanceof ZendeNoSource ?
                ((ZendeNoSource)session).getFile() : null;
    }

    public void resetSplittingCap() {
        session.execute(CommandType.RESET_SPLITTING_CAP);
        environment.getNotifier().show(
                Messages.get("splitting.cap.counters.reset.to.zero.label"),
                NotificationStyle.INFO);
    }

    public DataProvider getDataProvider(String id) {
        return dataProviders.get(this, id);
    }

    public void requestClasses() {
        session.request(CommandType.GET_CLASSES);
    }

    public void requestThreadDescriptions() {
        session.request(CommandType.THREAD_DESCRIPTIONS);
    }

    public void requestMonitorUsage(boolean runDeadlockDetection) {
        session.execute(
                CommandType.MONITOR_USAGE_CURRENT,
                new MonitorUsageRequest(runDeadlockDetection, true));
    }

    public void requestMonitorHistory() {
        session.request(CommandType.MONITOR_USAGE_HISTORY);
    }

    public void requestHeapUsage() {
        session.request(CommandType.HEAP_USAGE);
    }

    /**
     * Sends three things in order: MBean telemetries, script telemetries, and the custom telemetry
     * configuration as XML under the customTelemetries key.
     */
    public void sendTelemetryConfig() {
        sendMBeanTelemetries();

        sendScriptTelemetries(session, getEnvironment().getSessionConf());

        session.execute(
                CommandType.ADD_CONFIG_MODIFICATION,
                new ConfigModification(
                        "customTelemetries",
                        getEnvironment().getSessionConf().getCustomTelemetries().toXml())
        );
    }

    /**
     * Only MBean groups with a non-empty name contribute, and only items with attribute name,
     * object name and value type all set; the command is sent even when the list ends up empty.
     */
    private void sendMBeanTelemetries() {
        List<MBeanTelemetries.MBeanTelemetry> telemetries = new ArrayList<>();
        for (TelemetryGroup group :
                getEnvironment().getSessionConf().getTelemetries()) {
            if (group instanceof MBeanTelemetryGroup) {
                if (!group.getName().isEmpty()) {
                    for (TelemetryItem item :
                            ((MBeanTelemetryGroup) group).getItems()) {
                        if (item instanceof MBeanItem) {
                            MBeanItem mbeanItem = (MBeanItem) item;
                            if (!mbeanItem.getAttributeName().isEmpty()) {
                                if (!mbeanItem.getObjectName().isEmpty()) {
                                    if (mbeanItem.getValueType() != null) {
                                        MBeanTelemetries.MBeanTelemetry mbeanTelemetry =
                                                new MBeanTelemetries.MBeanTelemetry(group.getName(),
                                                        mbeanItem.getValueType(),
                                                        mbeanItem.getObjectName(),
                                                        mbeanItem.getAttributeName());
                                        telemetries.add(mbeanTelemetry);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        MBeanTelemetries command = new MBeanTelemetries(telemetries);
        session.execute(
                CommandType.SET_MBEAN_TELEMETRIES, command);
    }

    /**
     * Sends complexity methods first, hints about recording when asked and nothing is recording,
     * then saves the global configuration and syncs the session configuration.
     */
    public void startProfiling(boolean checkRecording) {
        setComplexityMethods(
                session, getEnvironment().getSessionConf());
        if (!getLiveness().isRecording()) {
            if (checkRecording) {
                MainFrame.showRecordingHint(environment.getWindow(), false);
            }
        }
        GlobalConfig.getInstance().save();
        ConfigSync.sync(getEnvironment().getSessionConf());
    }

    /**
     * Static so it can be applied to any source. Each active script with at least one compiled
     * class file becomes a method entry; an IOException drops only that entry. The configuration
     * is also sent as XML under the complexityMethods key.
     */
    public static void setComplexityMethods(ProfileSource session,
                                            SessionConfig sessionConf) {
        ComplexityMethods complexityMethods = new ComplexityMethods();
        for (ComplexityConfig config : sessionConf.getComplexityConfig().getEntries()) {
            ConditionalScriptConfig methodConfig = config.getScript();
            if (methodConfig.isActive()) {
                File[] classFiles =
                        findClassFiles(sessionConf, methodConfig);
                if (classFiles.length > 0) {
                    try {
                        complexityMethods.getMethods().add(
                                new ComplexityMethods.ComplexityMethod(
                                        methodConfig.getClassName(), classFiles,
                                        config.getMethodName(), config.getSignature(),
                                        config.getInterfaceName()));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        session.execute(
                CommandType.SET_COMPLEXITY_METHODS, complexityMethods);
        session.execute(
                CommandType.ADD_CONFIG_MODIFICATION,
                new ConfigModification(
                        "complexityMethods", sessionConf.getComplexityConfig().toXml()));
    }

    /**
     * Every script item whose class files are found is sent with its group name and line name;
     * items without class files are skipped and the command is sent regardless.
     */
    public static void sendScriptTelemetries(ProfileSource session,
                                             SessionConfig sessionConf) {
        ScriptTelemetries scriptTelemetries = new ScriptTelemetries();
        for (ScriptTelemetryGroup group :
                sessionConf.getTelemetries()) {
            for (TelemetryItem item : group.getItems()) {
                if (item instanceof ScriptItem) {
                    ScriptItem scriptItem = (ScriptItem) item;
                    File[] classFiles =
                            findClassFiles(sessionConf, scriptItem.getScript());
                    if (classFiles.length > 0) {
                        try {
                            scriptTelemetries.getTelemetries().add(
                                    new ScriptTelemetries.ScriptTelemetry(
                                            scriptItem.getScript().getClassName(),
                                            classFiles, group.getName(),
                                            scriptItem.getLineName()));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        session.execute(CommandType.SET_SCRIPT_TELEMETRIES, scriptTelemetries);
    }

    /**
     * An empty class name yields no files. Otherwise the script directory is listed for the class
     * file and its nested classes: for class Foo, Foo.class, Foo$1.class and Foo$Inner.class
     * match, FooBar.class does not. listFiles returns null when the directory cannot be read,
     * which becomes an empty array.
     */
    private static File[] findClassFiles(
            SessionConfig sessionConf, ScriptConfig scriptConfig) {
        if (scriptConfig.getClassName().isEmpty()) {
            return new File[0];
        }

        File classPath = sessionConf.getScriptDirectory();
        File[] result =
                classPath.listFiles((dir, name) -> name.equals(scriptConfig.getClassName() + ".class") ||
                        name.startsWith(scriptConfig.getClassName() + "$") &&
                                name.endsWith(".class"));
        return result != null ? result : new File[0];
    }

    /**
     * Mirror of saveSnapshotDump's check: warns once when an HPROF dump was already taken in this
     * session, then sends HEAP_DUMP with callbacks for the grouped result and errors.
     */
    public void requestHeapDump(HeapDumpRequest heapDumpRequest,
                                Consumer<GroupedResult> callback,
                                ErrorListener errorListener) {
        if (hprofDumpStarted && !heapDumpRequested) {
            warnDifferentHeapResults();
        }
        heapDumpRequested = true;
        session.execute(
                CommandType.HEAP_DUMP, heapDumpRequest, GroupedResult.class,
                callback, errorListener);
    }

    public void telemetryData() {
        session.request(CommandType.TELEMETRY_DATA);
    }

    public void requestProbeTelemetries() {
        session.request(CommandType.GET_PROBE_TELEMETRIES_DATA);
    }

    /**
     * The filter is stored locally for matchesViewFilter, sent to the source, and all views are
     * refreshed so they apply it.
     */
    public void setViewFilter(ViewFilter viewFilter) {
        this.viewFilter = viewFilter;
        ViewFilterCommand command =
                new ViewFilterCommand(viewFilter);

        session.execute(CommandType.SET_VIEW_FILTER, command);
        environment.getViewManager().refreshAll();
    }

    public ViewFilter getViewFilter() {
        return viewFilter;
    }

    public boolean matchesViewFilter(String fqn) {
        return viewFilter.matches(fqn);
    }

    /**
     * Called for every data event and as the event callback of a snapshot save: a fatal call-tree
     * event tears the session down, and an HPROF save result is handled through EdtRunner.runNow.
     */
    private void handleEvent(CoreEvent event) {
        SessionEvent e = event.getEvent();
        if (e instanceof CallTreeEvent) {
            CallTreeEvent cte = (CallTreeEvent)e;
            if (cte.isFatal()) {
                handleSessionError(CoreEventType.UNRECOVERABLE_ERROR, cte.getErrorMessage());
            }
        } else if (e instanceof HprofSaveEvent) {
            EdtRunner.runNow(() -> handleHprofResult(e));
        }
    }

    /**
     * Closes the dump dialog and reports failures. LOCAL_RECOVERABLE shows an error naming where
     * the file was still saved and then goes on to open it; any other non-OK status shows the
     * error and stops.
     */
    private void handleHprofResult(SessionEvent e) {
        HprofSaveEvent hprofFeedback = (HprofSaveEvent)e;
        closeProgressDialog();

        if (hprofFeedback.getStatus() ==
                SaveFeedback.Status.LOCAL_RECOVERABLE) {
            Resources.showMessageAsync(environment.getWindow(),
                    Messages.format("hprof.snapshot.not.saved.alert",
                            new Object[]{hprofFeedback.getFormatName()}),
                    describeHprofFailure(hprofFeedback) + (
                            hprofFeedback.getErrorDetail() != null ?
                                    "\n\n" + hprofFeedback.getErrorDetail() : "") +
                            "\n\n" +
                            Messages.pattern("hprof.snapshot.saved.to", "Snapshot was saved to\n{0,comment:file path}").with(
                                    hprofFeedback.getFile()), 0);
        } else if (hprofFeedback.getStatus() !=
                SaveFeedback.Status.OK) {
            Resources.showMessageAsync(environment.getWindow(),
                    Messages.format("hprof.snapshot.not.saved.alert",
                            new Object[]{hprofFeedback.getFormatName()}),
                    describeHprofFailure(hprofFeedback) + (
                            hprofFeedback.getErrorDetail() != null ?
                                    "\n\n" + hprofFeedback.getErrorDetail() : ""), 0);
            return;
        }

        // With a connected IDE and a profiling command the IDE opens the dump; otherwise a new
        // frame opens it, each with the options stored by saveSnapshotDump.
        if (environment.getIdeCommunicator() != null &&
                environment.getProfilingCommand() != null &&
                environment.getIdeCommunicator().isConnected()) {
            environment.getIdeCommunicator().openHeapDump(environment.getProfilingCommand(),
                    hprofFeedback.getFile(),
                    heapDumpOptionA, heapDumpOptionB);
        } else {
            FrontendApplication.getInstance().createFrame(
                    false).openHeapDumpFile(
                    hprofFeedback.getFile(), heapDumpOptionA, heapDumpOptionB,
                    true);
        }
    }

    private String describeHprofFailure(HprofSaveEvent hprofFeedback) {
        return Messages.pattern("hprof.snapshot.not.saved.message",
                "An error occurred while saving the {0,comment:file type HPROF or PHD} snapshot to\n{1,comment:file path}").with(
                hprofFeedback.getFormatName(), hprofFeedback.getTargetPath());
    }


    /**
     * Closes the save dialog, resets the frame cursor and reports the save status; OK with a
     * backup file explains the name collision, choosing "directory" or "file" by argument 0 or 1.
     */
    private void handleSnapshotSaved(SessionEvent event) {
        closeProgressDialog();
        environment.setFrameCursor((Cursor)null);
        SaveResultEvent savedFeedback = (SaveResultEvent)event;
        switch (savedFeedback.getStatus()) {
            case OK: {
                File tempFile = savedFeedback.getBackupFile();
                if (tempFile != null) {
                    Resources.showMessageAsync(environment.getWindow(),
                            Messages.get("snapshot.saved.to.file.alert"),
                            Messages.pattern("snapshot.saved.to.file.message",
                                    "There was an existing {0,choice,0#directory|1#file} whose name collided with the {0,choice,0#directory|1#file} name\n" +
                                            "for the heap dump analysis cache. " +
                                            "A backup has been created at\n\n" +
                                            "{1,comment:file path}\n\n" +
                                            "with the original contents of the {0,choice,0#directory|1#file}.").with(
                                    Integer.valueOf(tempFile.isDirectory() ? 0 : 1), tempFile), 1);
                } else {
                    // A non-null target means the save came from saveSnapshot, which leads to
                    // switching the frame to that snapshot; a save through saveSnapshotTo alone
                    // only shows a success notice.
                    if (snapshotTarget != null) {
                        EdtRunner.runLater(() ->
                        {
                            environment.setSnapshotFile(snapshotTarget);
                            if (savedFeedback.getAnalysisDirectory() != null && savedFeedback.getAnalysisDirectory().isDirectory()) {
                                environment.getSnapshotInfo().addBackgroundTask(renameAnalysisTask(
                                        savedFeedback.getAnalysisDirectory(), snapshotTarget));
                            }
                            environment.closeSession();
                            environment.loadSnapshot(snapshotTarget);
                            environment.getNotifier().show(
                                    Messages.get("snapshot.taken.before.jvm.exit.label"),
                                    StatusType.SUCCESS);
                        });
                    } else {
                        environment.getNotifier().show(
                                Messages.get("snapshot.saved.successfully.label"),
                                StatusType.SUCCESS);
                    }
                }
            }
            break;
            case GENERAL: {
                Resources.showMessageAsync(environment.getWindow(),
                        Messages.get("error.occurred.during.saving.alert"), null,
                        0);
                break;
            }
            case TEMP_FILE: {
                Resources.showMessageAsync(environment.getWindow(),
                        Messages.get("error.saving.snapshot.alert"),
                        Messages.pattern("error.saving.snapshot.temp.file.message",
                                "The selected file could not be created. " +
                                        "The snapshot has been saved to\n\n" +
                                        "{0,comment:file path}").with(
                                savedFeedback.getSavedFile()), 0);
                break;
            }
        }

        // Cleared after every status, so a later save that does not go through saveSnapshot takes
        // the plain path.
        snapshotTarget = null;
    }

    /**
     * Moves the analysis directory next to the target, named target path plus ".analysis" (x.snap
     * gives x.snap.analysis), deleting an existing directory of that name first. If rename fails
     * it copies instead, and the finally block deletes the source directory even when the copy
     * throws.
     */
    private static Runnable renameAnalysisTask(
            File analysisDir, File target) {
        return () ->
        {
            File renamedDir =
                    new File(target.getAbsolutePath() + ".analysis");
            if (renamedDir.isDirectory()) {
                FileOps.delete(renamedDir, false);
            }
            boolean success = analysisDir.renameTo(renamedDir);
            if (!success) {
                System.err.println(
                        "could not rename " + analysisDir);
                try {
                    FileOps.copy(analysisDir, renamedDir);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    FileOps.delete(analysisDir, true);
                }
            }
        };
    }

    /**
     * handleEvent runs before consumers so fatal errors and HPROF results are handled first; the
     * view time range is then updated from the source on every data event.
     */
    private void dispatchDataEvent(CoreEvent coreEvent) {

        handleEvent(coreEvent);

        environment.getViewManager().setTimeRange(
                session.getStartTime(), session.getEndTime());

        SessionEvent sessionEvent = coreEvent.getEvent();
        EventHolder holder = new EventHolder(
                this, sessionEvent);
        // Only positive refresh intervals are stored, keyed by the event's exact class, which is
        // what getMaxCounter looks up for the allocation views.
        if (sessionEvent instanceof CounterEvent) {
            CounterEvent counterEvent =
                    (CounterEvent)sessionEvent;
            int counter = counterEvent.getRefreshInterval();
            if (counter > 0) {
                counters.put(
                        counterEvent.getClass(),
                        counter);
            }
        }
        // Consumers are looked up by the event's exact class, with no superclass matching, and the
        // list is copied under the lock; calling them outside the lock lets a consumer add or
        // remove consumers without deadlock or concurrent modification.
        java.util.List<ConsumerEntry> relevantConsumers = null;
        synchronized (consumers) {
            java.util.List<ConsumerEntry> list =
                    consumers.get(sessionEvent.getClass());
            if (list != null) {
                relevantConsumers = new ArrayList<>(list);
            }
        }
        if (relevantConsumers != null) {
            for (ConsumerEntry consumer : relevantConsumers) {
                consumer.getConsumer().onEvent(holder);
            }
        }
    }

    /**
     * Refreshes views, marks connected, and enables actions common to live sessions and snapshots;
     * the heap-dump action format follows the source's liveness (PHD or HPROF).
     */
    private void enableConnectedUi() {
        environment.getViewManager().refreshAll();
        connected = true;
        ActionBar bar =
                environment.getActionBar();
        if (initializeUi()) {
            bar.connected();
        }
        environment.getStartAction().reset();
        environment.getSaveSnapshotAction().setEnabled(true);
        environment.getBookmarkAction().setEnabled(true);
        environment.getExportAction().setEnabled(true);
        environment.getCompareAction().setEnabled(true);
        environment.getRecordingAction().updateState();
        environment.getStatusBar().setSourceDescription(session.getDescription());
        environment.getHeapDumpAction().setFormat(getLiveness().isPhd() ?
                FileFormat.PHD : FileFormat.HPROF);
        // Live sessions enable the control actions; snapshots enable call tracking only when the
        // frame has call-tracking data.
        if (!openingSnapshot) {
            environment.getStatusBar().setState(1);
            environment.getCallTrackingAction().setEnabled(true);
            environment.getHeapDumpAction().setEnabled(true);
            environment.getRunGcAction().setEnabled(true);
            environment.getProfilingSettingsAction().setEnabled(true);
            environment.getTriggerSettingsAction().setEnabled(true);
            environment.getRecordingAction().setEnabled(true);
            environment.getMarkHeapAction().setEnabled(true);
        } else {
            environment.getCallTrackingAction().setEnabled(
                    environment.getCallTrackingData() != null);
            environment.getStatusBar().setState(4);
        }
    }

    /**
     * False only when an IDE link exists and a save target is pending; action-bar changes in
     * resetSessionState, enableConnectedUi and updateDisconnected are skipped in that case.
     */
    private boolean initializeUi() {
        return environment.getIdeCommunicator() == null ||
                snapshotTarget == null;
    }

    public synchronized void disconnectNow() {
        updateDisconnected(false);
    }

    /**
     * Resets UI and actions to disconnected, interrupts the ping thread, and unless new settings
     * are being applied tells the IDE either that the snapshot was saved (pending save target) or
     * that the session closed.
     */
    public synchronized void updateDisconnected(boolean applyNewSettings) {
        ViewManager viewManager =
                environment.getViewManager();
        if (viewManager.isBusy()) {
            viewManager.setBusy(false);
        }

        connected = false;
        environment.connectionClosed();

        environment.getStartAction().setEnabled(true);
        environment.getStatusBar().setState(2);
        Console console = environment.getConsole();
        if (console != null) {
            console.finish();
        }
        ActionBar bar =
                environment.getActionBar();
        if (initializeUi()) {
            bar.disconnected();
        }
        // The action bar is re-enabled only for live sessions; snapshots leave it as it was.
        if (!openingSnapshot) {
            bar.setEnabled(true);
        }
        environment.getCallTrackingAction().setEnabled(false);
        environment.getHeapDumpAction().setEnabled(false);
        environment.getRunGcAction().setEnabled(false);
        environment.getProfilingSettingsAction().setEnabled(false);
        environment.getTriggerSettingsAction().setEnabled(false);
        environment.getRecordingAction().setEnabled(false);
        environment.getMarkHeapAction().setEnabled(false);
        environment.getStopAction().setEnabled(false);
        environment.getBookmarkAction().setEnabled(false);
        environment.getExportAction().setEnabled(false);
        environment.getContentPanel().repaint();
        if (pingThread != null) {
            pingThread.interrupt();
        }

        IdeCommunicator ide =
                environment.getIdeCommunicator();
        AbstractProfilingCommand profilingCommand =
                environment.getProfilingCommand();
        if (!applyNewSettings &&
                ide != null &&
                profilingCommand != null) {
            if (snapshotTarget != null) {
                ide.snapshotSaved(profilingCommand);
            } else {
                ide.sessionClosed(profilingCommand);
            }
        }
    }

    /**
     * The finally block marks timers started even if one start throws, so a later call does not
     * create a second set.
     */
    private void startTimers() {
        if (!timersStarted) {
            try {
                startCpuTimer();
                startThreadTimer();
                startTelemetryTimer();
            } finally {
                timersStarted = true;
            }
        }
    }

    /**
     * Swing timers are stopped, and the elapsed timer is cancelled unless keepElapsedTimer is
     * true; applyProfilingSettings keeps it so elapsed time continues across the reconnect.
     */
    private void stopTimers(boolean keepElapsedTimer) {
        try {
            if (!keepElapsedTimer) {
                if (elapsedTimer != null) {
                    elapsedTimer.cancel();
                }
            }
            if (cpuTimer != null) {
                cpuTimer.stop();
            }
            if (threadTimer != null) {
                threadTimer.stop();
            }
            if (telemetryTimer != null) {
                telemetryTimer.stop();
            }
        } finally {
            timersStarted = false;
        }
    }

    /**
     * Counts from the moment the session connected. scheduledExecutionTime is used rather than the
     * current time, so with fixed-rate scheduling the value follows the schedule: the tick planned
     * 3000 ms after start reports 3 even if it runs late.
     */
    private void startElapsedTimer() {
        elapsedTimer = new java.util.Timer(true);
        final long l = System.currentTimeMillis();
        java.util.TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                elapsedSeconds =
                        (int)((scheduledExecutionTime() - l) / 1000);
                EdtRunner.runLater(() -> environment.getStatusBar().setElapsedSeconds(elapsedSeconds));
            }
        };
        elapsedTimer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * Period in milliseconds from the configured CPU refresh seconds; Swing timers fire on the
     * event thread, so the view refreshes here run there directly.
     */
    private void startCpuTimer() {
        int delay = environment.
                getSessionConf().
                getCpuRefreshSeconds() * 1000;
        cpuTimer = new javax.swing.Timer(delay, event -> {
            if (isRefreshRequested("cpu")) {
                environment.getViewManager().getView(
                        CpuView.class).refresh(
                        false, false);
            }
            if (isRefreshRequested("javaScript")) {
                environment.getViewManager().getView(
                        CpuView.class).refreshJavaScript();
            }
            if (isRefreshRequested("probeHotSpots") ||
                    isRefreshRequested("probeCallTree")) {
                refreshProbeViews();
            }
        });
        cpuTimer.start();
    }

    /**
     * Every probe view refetches its data, but only views set to auto-update redraw.
     */
    private void refreshProbeViews() {
        for (ProbeView probeView : environment.getViewManager().getViews(ProbeView.class)) {
            probeView.refreshData();
            if (probeView.getSettings().isAutoUpdate()) {
                probeView.updateView();
            }
        }
    }

    /**
     * The countdown map belongs to this timer, so the allocation throttling starts over whenever
     * timers are restarted.
     */
    private void startThreadTimer() {
        int delay =
                environment.getSessionConf().
                        getRefreshSeconds() * 1000;
        Map<Set<Class<?extends CounterEvent>>, Integer> remaining =
                new HashMap<>();
        threadTimer = new javax.swing.Timer(delay, event -> {
            if (isRefreshRequested("threads")) {
                requestThreadDescriptions();
            }
            if (isRefreshRequested("monitorHistory")) {
                requestMonitorHistory();
            }
            if (isRefreshRequested("heapUsage")) {
                requestHeapUsage();
            }
            // Allocation views refresh at the timer period unless the agent reported slow
            // counters, in which case shouldRefreshCounter skips ticks.
            if (isRefreshRequested("allocations")) {
                if (shouldRefreshCounter(
                        delay, remaining,
                        AllocationCounter.class,
                        LiveObjectCounter.class)) {
                    environment.getViewManager().getView(
                            LiveMemoryView.class).refresh(true);
                }
            }
        });
        threadTimer.start();
    }

    /**
     * Skips ticks while a countdown of REFRESH_FACTOR times the largest reported interval runs
     * out. Example: max 2000 and delay 5000 start at 20000; ticks leave 15000, 10000, 5000
     * (skipped) and then 0, which refreshes and removes the entry, so every fourth tick refreshes.
     * With no recorded interval every tick refreshes.
     */
    @SafeVarargs
    private boolean shouldRefreshCounter(
            int delay, Map<Set<Class<? extends CounterEvent>>, Integer> remaining,
            Class<? extends CounterEvent>... klasses) {
        Integer max = getMaxCounter(klasses);

        if (max != null) {
            Set<Class<? extends CounterEvent>> key =
                    new HashSet<>(Arrays.asList(klasses));
            Integer remainingObject = remaining.get(key);
            int remainingCount =
                    Objects.requireNonNullElseGet(remainingObject,() -> REFRESH_FACTOR * max);
            remainingCount -= delay;
            if (remainingCount > 0) {
                remaining.put(key, remainingCount);
                return false;
            }
            // When the first tick already exhausts the budget (for example max 100, delay 5000),
            // nothing is stored and every tick refreshes.
            if (remainingObject != null) {
                remaining.remove(key);
            }
        }
        return true;
    }

    /**
     * Same period as the thread timer; telemetry, probe telemetries, probe time lines and MBean
     * data each refresh only when some listener asks for their key.
     */
    private void startTelemetryTimer() {
        int delay = environment.
                getSessionConf().
                getRefreshSeconds() * 1000;
        telemetryTimer =
                new javax.swing.Timer(delay, event ->
                {
                    if (isRefreshRequested("telemetry")) {
                        telemetryData();
                    }
                    if (isRefreshRequested("probeTelemetries")) {
                        requestProbeTelemetries();
                    }
                    if (isRefreshRequested("probeTimeLine")) {
                        refreshProbeViews();
                    }
                    if (isRefreshRequested("mbeanData")) {
                        environment.getViewManager().getView(
                                MBeanView.class).getBrowser().refresh();
                    }
                });
        telemetryTimer.start();
    }

    /**
     * True as soon as any registered listener wants the key; with ProfileSource.DEBUG_COMM set,
     * the triggering listener is printed.
     */
    private boolean isRefreshRequested(String s) {
        synchronized (listeners) {
            for (TelemetryKeys listener : listeners) {
                if (listener.wantsRefresh(s)) {
                    if (ProfileSource.DEBUG_COMM) {
                        System.err.println(
                                listener.getClass().getName() +
                                        " triggers " + s);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A DEAD source means the JVM exited, anything else is treated as a crash or lost connection;
     * each case shows its alert when that alert is enabled and otherwise only a status-bar link
     * that opens it without the don't-ask option.
     */
    private void showDisconnectWarning() {
        if (session.getState() ==
                SourceState.DEAD) {
            if (GlobalConfig.getInstance().getGeneralSettings().
                    getAlert(AlertKind.VM_EXIT_WARNING).isEnabled()) {
                showVmExitAlert(true);
            } else {
                environment.getStatusBar().showLink(
                        Messages.get("jvm.has.exited.label"),
                        new AbstractAction() {
                            {
                                this.putValue(SMALL_ICON, Icons.WARNING);
                            }

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                showVmExitAlert(false);
                            }
                        });
            }
        } else {
            if (GlobalConfig.getInstance().getGeneralSettings().
                    getAlert(AlertKind.VM_CRASH_WARNING).isEnabled()) {
                showConnectionLostAlert(true);
            } else {
                String linkLabel;
                SessionConfig sessionConf =
                        environment.getSessionConf();
                // Only remote attach describes the loss as a network problem; other types report
                // an unexpected JVM termination.
                if (sessionConf.getSessionType() !=
                        SessionType.REMOTE_ATTACH) {
                    linkLabel =
                            Messages.get("jvm.terminated.unexpectedly.label");
                } else {
                    linkLabel = Messages.get("network.connection.lost.label");
                }
                environment.getStatusBar().showLink(linkLabel,
                        new AbstractAction() {
                            {
                                this.putValue(SMALL_ICON, Icons.ERROR);
                            }
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                showConnectionLostAlert(false);
                            }
                        });
            }
        }
    }

    private void showVmExitAlert(boolean withDontAskMeAgain) {
        Resources.showAlertAsync(environment.getWindow(),
                Messages.get("jvm.exited.alert"),
                Messages.text("jvm.exited.message",
                        "The JVM has exited. " +
                                "Some profiling information will not be available.\n\n" +
                                "You can prevent the JVM from exiting " +
                                "or automatically switch to a snapshot\nby changing the " +
                                "\"JVM exit action\" in the " +
                                "\"Session Startup\" dialog."), 2,
                withDontAskMeAgain ? AlertKind.VM_EXIT_WARNING : null);
    }


    private void showConnectionLostAlert(boolean withDontAskMeAgain) {
        Resources.showAlertAsync(environment.getWindow(),
                Messages.get("connection.lost.alert"),
                buildConnectionLostMessage(), 0,
                withDontAskMeAgain ? AlertKind.VM_CRASH_WARNING : null);
    }

    /**
     * Remote attach explains that the network was lost and the JVM may have crashed; other types
     * say the JVM terminated. Both end with the strategies list.
     */
    private String buildConnectionLostMessage() {
        SessionConfig sessionConf =
                environment.getSessionConf();
        if (sessionConf.getSessionType() ==
                SessionType.REMOTE_ATTACH) {
            return Messages.text("connection.lost.remote.attach.message",
                    "The network connection has been lost. " +
                            "The JVM might have terminated unexpectedly.\n\n" +
                            "If the JVM has crashed, please try the following strategies:\n\n") + buildRecoveryStrategies();
        } else {
            return Messages.text("connection.lost.message",
                    "The JVM has terminated unexpectedly. " + "Please try the following strategies: ") + "\n\n" +
                    buildRecoveryStrategies();
        }
    }

    /**
     * Local attach gets the class-sharing advice when the active JVM uses class sharing and the
     * local-attach advice otherwise; remote sources add class-sharing advice only when they report
     * it. Heap-size and settings advice is always appended.
     */
    private String buildRecoveryStrategies() {
        StringBuilder sb = new StringBuilder();
        SessionConfig sessionConf =
                environment.getSessionConf();
        if (sessionConf.getSessionType() ==
                SessionType.LOCAL_ATTACH) {
            JvmInstance jvm = getActiveJvm();
            if (jvm != null &&
                    jvm.usesClassSharing()) {
                appendStrategy(
                        Messages.get("connection.lost.strategy.xshare.off"),
                        sb);
            } else {
                appendStrategy(
                        Messages.get("connection.lost.strategy.local.attach"),
                        sb);
            }
        } else {
            if (session instanceof RemoteSource) {
                if (((RemoteSource)session).usesClassSharing()) {
                    appendStrategy(
                            Messages.get("connection.lost.strategy.xshare.off"),
                            sb);
                }
            }
        }
        appendStrategy(
                Messages.get("connection.lost.strategy.reduce.xmx"), sb);
        appendStrategy(
                Messages.get("connection.lost.strategy.change.profiling.settings"),
                sb);
        return sb.toString();
    }

    /**
     * Entries are separated by a blank line: two calls give "* A", a blank line, then "* B".
     */
    private void appendStrategy(String description,
                                StringBuilder sb) {
        if (!sb.isEmpty()) {
            sb.append("\n\n");
        }
        sb.append("* ");
        sb.append(description);
    }

    /**
     * Prefers a JVM preset through setConnectableJvm and falls back to the chooser's last
     * selection; null when neither exists.
     */
    private JvmInstance getActiveJvm() {
        if (connectableJvm != null) {
            return connectableJvm;
        }
        if (attachChooser != null) {
            return attachChooser.getJvm();
        }
        return null;
    }

    private JvmInstance requireConnectableJvm() {
        JvmInstance connectableJvm =
                getActiveJvm();
        if (connectableJvm != null) {
            return connectableJvm;
        }
        throw new NullPointerException("ConnectableJvm");
    }

    /**
     * Setting the target before saving makes handleSnapshotSaved switch the frame to the saved
     * file and makes updateDisconnected report a saved snapshot to the IDE; caching is on for this
     * path.
     */
    public void saveSnapshot(File selectedFile) {
        snapshotTarget = selectedFile;
        saveSnapshotTo(selectedFile, true);
    }

    public void saveSnapshotTo(File selectedFile, boolean caching) {
        ViewManager viewManager =
                environment.getViewManager();
        // The SNAPSHOT_SAVED model event is fired before the save starts so views can react before
        // their state is written.
        viewManager.fireEvent(
                new ModelEvent(ModelEventType.SNAPSHOT_SAVED,
                        viewManager.getModel()),
                viewManager);

        final File finalSelectedFile = selectedFile;
        Runnable progressAction = () ->
        {
            // Fails at once when not connected or when the source refuses the save; otherwise the
            // result callback handles the outcome through EdtRunner.runNow, an error callback
            // shows the save error, and events go to handleEvent.
            if (!isConnected() ||
                    !session.saveSnapshot(
                            finalSelectedFile,
                            sessionState, caching,
                            GlobalConfig.getInstance().
                                    getGeneralSettings().isCacheHeapAnalysis(),
                            savedFeedback ->
                                    EdtRunner.runNow(
                                            () ->
                                                    handleSnapshotSaved(
                                                            savedFeedback)),
                            errorEvent -> showSaveError(),
                            this::handleEvent)) {
                showSaveError();
            } else {
                FrontendApplication.getInstance().snapshotSaved(
                        finalSelectedFile);
            }
        };

        progressDialog = new ProgressDialog(
                environment.getWindow(),
                ActionLabels.get("please.wait.title"), false,
                Messages.get("saving.snapshot.label"), null, false,
                progressAction, null);
        progressDialog.setVisible(true);
    }

    private void showSaveError() {
        closeProgressDialog();

        Resources.showMessageAsync(environment.getWindow(),
                Messages.get("error.during.saving.alert"), null, 0);
    }
    /**
     * Reached through dispatchDataEvent for the two event classes registered in the constructor.
     */
    @Override
    public void onEvent(EventHolder event) {
        SessionEvent se = event.getEvent();
        if (se instanceof AmHello) {

            // The class-sharing warning applies only to non-attach remote sources running a Java
            // version below 12.
            if (environment.getSessionConf().getSessionType().getMode() !=
                    ConnectionMode.ATTACH) {
                if (session instanceof RemoteSource) {
                    if (((RemoteSource)session).usesClassSharing()) {
                        if (session.getJavaVersion() < 12) {
                            environment.getStatusBar().showMessage(
                                    Messages.inline("class.sharing.warning",
                                            "DANGER! The selected JVM uses class sharing." +
                                                    "<br/><br/>" +
                                                    "Under some circumstances, a bug in the JVM can cause the JVM to crash.<br/>" +
                                                    "Start the JVM with the VM parameter<br/><br/><b>-Xshare:off</b><br/><br/>to avoid this problem."),
                                    Icons.WARNING, 10000);
                        }
                    }
                }
            }
        } else if (se instanceof ProbeEvent2) {
            ProbeEvent2 pe = (ProbeEvent2)se;
            showProbePayloads(pe);
            environment.getViewManager().getProbeRegistry().update(pe.getDescriptors());
        }
    }

    /**
     * Only changed probe sets with an IDE present are sent; payload probes known to Probe2 use its
     * name, category and default flag, while unknown ones with a payload name use JVM_AND_CUSTOM
     * and are not marked default.
     */
    private void showProbePayloads(ProbeEvent2 pe) {
        if (pe.hasChanges()) {
            IdeCommunicator ide = getEnvironment().getIdeCommunicator();
            if (ide != null) {
                java.util.List<ProbeInfo> probes =
                        sortProbes(pe);
                java.util.List commands = new ArrayList<>();
                for (ProbeInfo pi : probes) {
                    if (pi.isPayload()) {
                        Probe2 probe =
                                Probe2.forId(pi.getId());
                        if (probe != null) {
                            commands.add(IdeMessages.probeEntry(probe.getId(),
                                    probe.toString(),
                                    probe.getCategory().toString(),
                                    probe.isDefault()));
                        } else if (pi.getPayloadName() != null) {
                            commands.add(IdeMessages.probeEntry(pi.getId(),
                                    pi.getName(),
                                    CategoryType.JVM_AND_CUSTOM.toString(),
                                    false));
                        }
                    }
                }
                ide.send(IdeMessages.probesMessage(
                        environment.getProfilingCommand(), commands));
                environment.getIdePanel().refresh();
            }
        }
    }

    /**
     * Known probes come first in Probe2 declaration order, unknown probes after them sorted by
     * name; an unknown probe always compares greater than a known one.
     */
    private static java.util.List<ProbeInfo> sortProbes(ProbeEvent2 pe) {
        java.util.List<ProbeInfo> probes =
                new ArrayList<>(pe.getProbes().values());
        probes.sort((p1, p2) ->
        {
            Probe2 k1 = Probe2.forId(p1.getId());
            Probe2 k2 = Probe2.forId(p2.getId());
            if (k1 == null && k2 == null) {
                return p1.getName().compareTo(p2.getName());
            } else {
                if (k1 == null) {
                    return 1;
                } else if (k2 == null) {
                    return -1;
                } else {
                    return k1.ordinal() - k2.ordinal();
                }
            }
        });
        return probes;
    }

    /**
     * onSuccess is posted to the event thread when the PING command returns a result.
     */
    public void pingSession(Runnable onSuccess) {
        session.execute(
                CommandType.PING, null, SessionEvent.class, o -> EdtRunner.runLater(onSuccess));
    }

    /**
     * Reconnects over the same RemoteConnection so the agent picks up new settings; non-remote
     * sources return at once. Runs as the work of a fresh progress dialog that PARAMETERS_SET
     * closes.
     */
    public void applyProfilingSettings(Window owner) {
        Runnable progressAction = () ->
        {
            if (!(session instanceof RemoteSource)) {
                return;
            }

            RemoteSource.RemoteConnection conn =
                    ((RemoteSource)session).getConnection();
            // The elapsed timer keeps running across the reconnect, and the tunnel is suspended
            // around close so that closing the source does not close the tunnel it will be reused
            // through.
            stopTimers(true);
            disposeSession();
            if (sshTunnel != null) {
                sshTunnel.suspend();
            }
            try {
                this.session.close(false);
            } catch (InterruptedException | IOException e) {
                showStoreError(e);
            }
            if (sshTunnel != null) {
                sshTunnel.resume();
            }
            // Views are cleared and reset on the event thread while the old connection winds down.
            EdtRunner.runLater(() ->
            {
                ViewManager viewManager =
                        environment.getViewManager();
                viewManager.clear();
                viewManager.reset();
            });

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }

            // The pending flag must be set before submitConnection and start, so the new source's
            // CONNECTION_ESTABLISHED is ignored and PARAMETERS_SET completes the switch.
            profilingSettingsPending = true;
            ConnectionListener listener =
                    new LaunchListener(environment);
            submitConnection(listener, conn);
            session.start();

            ViewManager viewManager =
                    environment.getViewManager();
            viewManager.fireEvent(
                    new ModelEvent(ModelEventType.PROFILING_SETTINGS_UPDATED,
                            viewManager.getModel()),
                    environment.getViewManager());
        };
        progressDialog = new ProgressDialog(owner,
                ActionLabels.get("please.wait.title"), false,
                Messages.get("applying.new.profiling.settings.label"),
                null, false,
                progressAction, null);
        progressDialog.setVisible(true);
    }

    /**
     * Updates the recording action and notifier first, then sends the configured tracking types,
     * scope and limit; a null session configuration sends nothing.
     */
    public void configureCallTreeTracking() {
        environment.getRecordingAction().updateState();
        SessionConfig sessionConf =
                getEnvironment().getSessionConf();
        if (sessionConf != null) {
            EnumSet status =
                    sessionConf.getCallTreeTrackingTypes();
            environment.getNotifier().updateSessionConfig(sessionConf);
            session.execute(CommandType.CONFIGURE_CALL_TREE_TRACKING,
                    new CallTreeTracking(status,
                            sessionConf.getTrackingScope(),
                            sessionConf.getTrackingLimit()));
        }
    }

    /**
     * Only the snapshot-capable source type knows its call tree mode; other sources give null.
     */
    public CallTreeEvent.Mode getCallTreeMode() {
        if (session instanceof ZendeNoSource) {
            return ((ZendeNoSource)session).getCallTreeMode();
        }
        return null;
    }

    /**
     * No handler exists without a real source. The handler is bound to the source current at
     * creation, routes CPU graph results to the CPU view's graph panel, and refreshes probe views
     * on reset.
     */
    public DataRequestHandler createDataRequestHandler() {
        ProfileSource session = this.session;
        if (session instanceof DisconnectedSession) {
            return null;
        }
        return new DataRequestHandler(
                session,
                new DataRequestListener() {
                    @Override
                    public void onResult(
                            DataRequestCommand command,
                            Object payload,
                            RequestResult result,
                            CallTreeNode methodNode) {
                        if (payload instanceof CpuGraphResult &&
                                command instanceof DataRequestCommand.CpuGraphRequestCommand) {
                            DataRequestCommand.CpuGraphRequestCommand graphCommand =
                                    (DataRequestCommand.CpuGraphRequestCommand)command;
                            environment.getViewManager().getView(
                                    CpuView.class).getGraphPanel().showGraph(
                                    (CpuGraphResult)payload, graphCommand);
                        }
                    }

                    @Override
                    public void onReset(String id) {
                        refreshProbeViews();
                    }
                });
    }

    /**
     * Ignored for snapshots; for live sessions the settings are stored in the configuration, sent
     * to the source and saved globally.
     */
    public void changeAllocationSettings(AllocationSettings allocationSettings) {
        if(!openingSnapshot) {
            environment.getSessionConf().setAllocationSettings(allocationSettings);
            session.execute(CommandType.CHANGE_ALLOCATION_SETTINGS, allocationSettings);
            GlobalConfig.getInstance().save();
        }
    }

    /**
     * A liveness answer of TRUE or FALSE is used as is; UNKNOWN falls back to whether the active
     * configuration is LOCAL_ATTACH, with no configuration counting as false.
     */
    public boolean isLocalAttach() {
        Liveness.LivenessState state =
                getLiveness().getLocalState();
        if (state == Liveness.LivenessState.UNKNOWN) {
            SessionConfig sessionConf =
                    environment.getActiveSessionConf();
            return sessionConf != null ?
                    sessionConf.getSessionType() ==
                            SessionType.LOCAL_ATTACH : false;
        } else {
            return state == Liveness.LivenessState.TRUE;
        }
    }

    /**
     * Pairs a consumer with its priority; equality and hash use only the consumer, so the same
     * consumer cannot appear twice in one list and can be removed with any priority.
     */
    private static class ConsumerEntry implements Comparable {
        private EventSink consumer;
        private int priority;

        private ConsumerEntry(EventSink consumer, int priority) {
            this.consumer = consumer;
            this.priority = priority;
        }

        public EventSink getConsumer() {
            return consumer;
        }

        /**
         * Negative when this entry has the lower priority, so lists sort with lower priorities
         * first and are called first.
         */
        public int comparePriority(ConsumerEntry other) {
            return priority - other.priority;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            return consumer == ((ConsumerEntry)obj).consumer;
        }

        @Override
        public int hashCode() {
            return consumer.hashCode();
        }

        @Override
        public int compareTo(Object o) {
            return comparePriority((ConsumerEntry)o);
        }
    }
}
