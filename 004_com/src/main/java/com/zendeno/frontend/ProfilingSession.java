/*
 * Drives one profiling session in the desktop frontend: attaching to a running JVM, launching one,
 * or opening a snapshot file, and routing what the agent sends back to the views. Setup runs
 * resetSession, then a path that creates the SessionClient (attach, launch or snapshot), then
 * showConnectionDialog and finishConnecting, which wait on a ProgressDialog whose runnable starts
 * the client. Agent events arrive through comEventRaised and dispatchEventData hands them on,
 * first to a one-shot listener keyed by command number and otherwise to per-class callbacks sorted
 * by priority. While connected, daemon timers ask the views through isDue and send refresh
 * requests; the disconnect paths cancel the timers, close the client and reset the actions.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.DialogButtons;
import com.welneria.framework.gui.ErrorDetailsDialog;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.ProgressDialog2;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkOptions;
import com.welneria.framework.gui.status.StatusIcons;
import com.welneria.framework.net.ProxySocketFactory;
import com.welneria.framework.util.ArgumentSplitter;
import com.welneria.framework.util.FileLocation;
import com.welneria.framework.util.ResourceMonitor;
import com.welneria.ssh.config.RemoteType;
import com.welneria.ssh.tunnel.SshTunnel;
import com.install4j.api.Util;
import com.zendeno.agent.commands.AgentChannel;
import com.zendeno.agent.complexity.ComplexityMethodsPayload;
import com.zendeno.agent.config.ConfigComparison;
import com.zendeno.agent.mbean.comm.MBeanAttributeRequest;
import com.zendeno.agent.mbean.comm.MBeanOperationRequest;
import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.agent.probe.http.config.HttpClientTiming;
import com.zendeno.agent.sampler.MBeanTelemetriesPayload;
import com.zendeno.agent.sampler.ScriptTelemetriesPayload;
import com.zendeno.agent.util.FileSync;
import com.zendeno.attach.Attachable;
import com.zendeno.attach.AttachableInfo;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.ProfilingConfig;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.SessionProperty;
import com.zendeno.backend.complexity.ComplexityConfig;
import com.zendeno.settings3.Feature;
import com.zendeno.backend.script.MethodScriptConfig;
import com.zendeno.backend.script.ScriptConfig;
import com.zendeno.config.session.SessionType;
import com.zendeno.backend.ssh.TunnelMode;
import com.zendeno.backend.telemetry.MBeanTelemetryConfig;
import com.zendeno.backend.telemetry.ScriptTelemetryConfig;
import com.zendeno.backend.telemetry.TelemetryConfig;
import com.zendeno.backend.telemetry.TelemetryGroupConfig;
import com.zendeno.cli.AttachApplication;
import com.zendeno.core.events.AnalysisType;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.HeapItemSortOrder;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.events.ModeResolver;
import com.zendeno.core.events.ProbeRegistry;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.core.model.ConnectionState;
import com.zendeno.core.analysis.HeapIndexConfig;
import com.zendeno.core.recording.RecordingMode;
import com.zendeno.core.config.AgentCapabilities;
import com.zendeno.core.session.AllocationSettings;
import com.zendeno.core.session.CommandException;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.session.JfrAnalysisOption;
import com.zendeno.core.session.JvmState;
import com.zendeno.core.session.PortSupplier;
import com.zendeno.core.session.SessionClient;
import com.zendeno.core.session.SessionClientFactory;
import com.zendeno.core.session.SnapshotAnalysisOptions;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.session.events.CommandPayload;
import com.zendeno.core.session.events.LoadInfoCallback;
import com.zendeno.core.session.events.PhaseInfo;
import com.zendeno.core.session.events.ProfilingDataEvent;
import com.zendeno.core.session.events.ProfilingDataListener;
import com.zendeno.core.session.events.ProgressEvent;
import com.zendeno.core.session.events.ProgressEventListener;
import com.zendeno.core.session.events.ProgressInfo;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.events.AgentComEvent.EventType;
import com.zendeno.core.session.events.SkipOption;
import com.zendeno.core.communication.AgentCommunicationThread;
import com.zendeno.core.communication.JfrSession;
import com.zendeno.core.session.impl.LiveSession;
import com.zendeno.core.communication.SnapshotSession;
import com.zendeno.core.session.impl.SocketFactories;
import com.zendeno.core.session.mbean.MBeanDataRequest;
import com.zendeno.core.session.mbean.MBeanListRequest;
import com.zendeno.core.session.requests.CallTreeState;
import com.zendeno.core.session.requests.CallTreeThreadSearch;
import com.zendeno.core.session.requests.CallTreeTrackingRequest;
import com.zendeno.core.session.requests.ConfigModification;
import com.zendeno.core.session.requests.ControlObjectTagRequest;
import com.zendeno.core.session.requests.ExecutionSitesRequest;
import com.zendeno.core.session.requests.FilterOptions;
import com.zendeno.core.session.requests.FlagRequest;
import com.zendeno.core.session.requests.HotspotExpansion;
import com.zendeno.core.session.requests.HotspotThreadSearch;
import com.zendeno.core.session.requests.HotspotTreeUpdate;
import com.zendeno.core.session.requests.HprofDumpRequest;
import com.zendeno.core.session.requests.HttpClientTimingRequest;
import com.zendeno.core.session.requests.IndependentCpuTreeRequest;
import com.zendeno.core.session.requests.InvocationTreeUpdate;
import com.zendeno.core.session.requests.MonitorRecordingRequest;
import com.zendeno.core.session.requests.MonitorStatsRequest;
import com.zendeno.core.session.requests.MonitorTagRequest;
import com.zendeno.core.session.requests.NodeExpansion;
import com.zendeno.core.session.requests.OutlierDetectionRequest;
import com.zendeno.core.session.requests.PayloadCallTreeUpdate;
import com.zendeno.core.session.requests.PayloadHotspotUpdate;
import com.zendeno.core.session.requests.ProbeEventRequest;
import com.zendeno.core.session.requests.ProbeRecordingRequest;
import com.zendeno.core.session.requests.ProbeTrackingRequest;
import com.zendeno.core.session.requests.ProfilingSettings;
import com.zendeno.core.session.requests.ThreadDumpRequest;
import com.zendeno.core.session.requests.TraceRecordRequest;
import com.zendeno.core.session.requests.TriggerGroupsRequest;
import com.zendeno.core.session.requests.ViewFilterRequest;
import com.zendeno.core.session.requests.allocations.AllocationHotspotUpdate;
import com.zendeno.core.session.requests.allocations.AllocationUpdate;
import com.zendeno.core.session.requests.heap.AllocationHotspotsRequest;
import com.zendeno.core.session.requests.heap.AllocationsRequest;
import com.zendeno.core.session.requests.heap.BiggestObjectsRequest;
import com.zendeno.core.session.requests.heap.ClassesRequest;
import com.zendeno.core.session.requests.heap.DatasetRequest;
import com.zendeno.core.session.requests.heap.DominatedSuccessorsRequest;
import com.zendeno.core.session.requests.heap.ExpandMergedRequest;
import com.zendeno.core.session.requests.heap.HeapDumpRequest;
import com.zendeno.core.session.requests.heap.HeapItemRequest;
import com.zendeno.core.session.requests.heap.MergedReferencesRequest;
import com.zendeno.core.session.requests.heap.ObjectIdRequest;
import com.zendeno.core.session.requests.heap.PathBetweenObjectsRequest;
import com.zendeno.core.session.requests.heap.PathToRootRequest;
import com.zendeno.core.session.requests.heap.ReferencesRequest;
import com.zendeno.core.session.requests.heap.ToStringRequest;
import com.zendeno.core.session.responses.AgentParameters;
import com.zendeno.core.session.responses.AllocationHotspotsResponse;
import com.zendeno.core.session.responses.AllocationTreeResponse;
import com.zendeno.core.session.responses.AnalysisError;
import com.zendeno.core.session.responses.ArchiveWriter;
import com.zendeno.core.session.responses.CountedResponse;
import com.zendeno.core.session.responses.DataRequest;
import com.zendeno.core.session.responses.ExecutionSitesResponse;
import com.zendeno.core.session.responses.HeapItemResponse;
import com.zendeno.core.session.responses.HprofDumpResult;
import com.zendeno.core.session.responses.JfrRecorder;
import com.zendeno.core.session.responses.LoadInfo;
import com.zendeno.core.session.responses.LongResponse;
import com.zendeno.core.session.responses.ObjectListResult;
import com.zendeno.core.session.responses.ProbeInfo;
import com.zendeno.core.session.responses.ProbesResponse;
import com.zendeno.core.session.responses.RecordingStatus;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.session.responses.SaveResult;
import com.zendeno.core.session.responses.StringResponse;
import com.zendeno.core.session.responses.TotalHeapUsageResponse;
import com.zendeno.core.session.responses.merged.MergedPathNode;
import com.zendeno.core.snapshot.ProgressMonitor;
import com.zendeno.core.snapshot.SessionListener;
import com.zendeno.core.snapshot.SnapshotOptions;
import com.zendeno.core.util.collections.LongMaps;
import com.zendeno.core.util.collections.maps.LongKeyHashMap;
import com.zendeno.core.util.collections.maps.LongKeyMap;
import com.zendeno.core.util.collections.sets.LongSet;
import com.zendeno.core.util.fileio.FileUtils;
import com.zendeno.elevation.HelperConnection;
import com.zendeno.frontend.actions.MarkHeapAction;
import com.zendeno.frontend.actions.RunGcAction;
import com.zendeno.frontend.actions.SaveSnapshotAction2;
import com.zendeno.frontend.actions.SessionAction;
import com.zendeno.frontend.attach.AttachType;
import com.zendeno.frontend.attach.AttachToJvmDialog;
import com.zendeno.frontend.attach.AttachToJvmDialog2;
import com.zendeno.frontend.config.SessionSettings;
import com.zendeno.frontend.console.ConsoleWindow;
import com.zendeno.frontend.display.base.DisplaySettings;
import com.zendeno.frontend.display.base.FormatOptions;
import com.zendeno.frontend.datarequest.DataRequestHandler;
import com.zendeno.frontend.datarequest.FrontendHandler;
import com.zendeno.frontend.datarequest.IdeCommunicator;
import com.zendeno.frontend.docker.ErrorReporter;
import com.zendeno.frontend.docker.ProgressListener;
import com.zendeno.frontend.docker.RemoteAttach;
import com.zendeno.frontend.views.CpuViewSection;
import com.zendeno.frontend.views.HeapWalkerViewSection;
import com.zendeno.frontend.views.MBeanViewSection;
import com.zendeno.frontend.views.MemoryViewSection;
import com.zendeno.frontend.views.ProbeViewSection;
import com.zendeno.frontend.views.UpdatableView;
import com.zendeno.frontend.graph.FilteredMethodGraph;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.DataCommand;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.ProbeDescriptor;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;
import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import static com.welneria.framework.gui.SwingUtils.runLater;
import static com.welneria.framework.gui.SwingUtils.runOnEdt;
import static com.welneria.framework.gui.GuiUtils.toSmallHtml;
import static com.zendeno.frontend.FrontendMessages.buildText;
import static com.zendeno.frontend.FrontendMessages.getBoldArgumentsHtml;
import static com.zendeno.frontend.FrontendMessages.getHtml;
import static com.zendeno.frontend.FrontendMessages.getMessage;
import static com.zendeno.frontend.FrontendMessages.getText;

public class ProfilingSession implements CommandPayload, ProfilingDataListener, SessionListener {

    /**
     * Delay before the first run of the CPU, sampling and telemetry timers, so polling starts two
     * seconds after they are scheduled.
     */
    private static final int DEFAULT_DELAY_MS = 2000;
    /**
     * Multiplier applied to result counts to derive a throttling interval; both getRefreshInterval
     * and the sampling timer's isIntervalElapsed scale by it.
     */
    public static final int TIME_SCALE = 10;

    /**
     * Resolved once when the class loads and reused as the progress message while a snapshot is
     * extracted and whenever a progress event carries no phase.
     */
    private static final String EXTRACTING_SNAPSHOT_LABEL = getMessage("extracting.snapshot.label");

    /**
     * Current connection to an agent or snapshot. It is replaced on every connect, reconnect and
     * snapshot open and cleared by resetSession; many methods dereference it without a null check
     * and assume a session was started.
     */
    private SessionClient sessionClient;

    /**
     * Unbounded pool for work that must not hold up the caller, such as closing a remote attach,
     * the delayed process destruction and the wait in restartWith.
     */
    private final Executor executor = Executors.newCachedThreadPool();

    private Timer statusTimer;
    private Timer cpuTimer;
    private Timer samplingTimer;
    private Timer telemetryTimer;

    /**
     * Views consulted by isDue. Iteration also locks the set explicitly, because a synchronized
     * set does not guard iteration on its own.
     */
    private final Set<UpdatableView> dataListeners;
    /**
     * Listeners per response class, kept sorted by ascending priority; every access synchronizes
     * on the map itself.
     */
    private final Map<Class<? extends ProfilingData>, List<ListenerEntry>> dataCallbacks;
    /**
     * One-shot listeners keyed by the command number that send returns. dispatchEventData removes
     * the entry when the matching response arrives, and a hit keeps the per-class callbacks from
     * seeing that response.
     */
    private final Map<Integer, ProfilingDataListener> pendingResponses;

    private Set<ProgressEventListener> listeners;
    /**
     * Runnables run once at the end of disconnectWithReason and then discarded; as a HashSet it
     * ignores duplicates and has no run order.
     */
    private Set<Runnable> pendingActions = new HashSet<>();
    private boolean connected = false;
    private boolean openingSnapshot = false;
    private SnapshotFormat connectionType;
    private EventType connectionResult;
    private SessionUtils sessionUtils;
    private SessionLauncher sessionLauncher;
    private ProgressDialog progressDialog;
    private StringResultCallback stringCallback = new StringResultCallback();
    /**
     * Whole seconds since the status timer started; written by the timer thread and read through
     * getElapsedSeconds.
     */
    private int elapsedSeconds;
    /**
     * Set when the user backs out of attaching, launching or confirming load info, and for the
     * HPROF path of connectSession; resetSession clears it.
     */
    private boolean aborted;
    /**
     * Latest positive count per CountedResponse class, used to throttle requests whose earlier
     * results were large; a zero count never overwrites an earlier value.
     */
    private Map<Class<? extends CountedResponse>, Integer> resultCounts = new HashMap<>();
    private ProbeResolver typeResolver = new ProbeResolver();
    private KeepAliveThread keepAliveThread;
    private ProgressMonitor progressMonitor;

    private HeapIndexDialog heapIndexDialog;
    private SnapshotOptionsDialog recordingDialog;
    private JfrSettingsDialog jfrSettingsDialog;
    /**
     * Set by applyNewSettings before reconnecting. While set, CONNECTION_ESTABLISHED is ignored
     * and the next PARAMETERS_SET completes the settings change instead.
     */
    private boolean applyingSettings;
    /**
     * Set when a snapshot progress phase offers a skip option and keepExisting is false;
     * isRecording also requires skipCache to be false.
     */
    private boolean recording;
    /**
     * Copy of the saveToFile flag given when a snapshot is opened; while true, skippable phases do
     * not set recording.
     */
    private boolean keepExisting;

    private AttachToJvmDialog attachDialog;
    private LoadInfo loadInfo;
    /**
     * Work queued by runAfterDialog while the progress dialog is showing; closeProgressDialog runs
     * it on the event thread and only resetSession empties it.
     */
    private List<Runnable> pendingEdtRunnables = new ArrayList<>();

    /**
     * JVM chosen before connecting. When set, configureAttach skips the attach dialog and
     * getConnectableJvmOrNull prefers it over the dialog's selection.
     */
    private AttachableInfo attachable;
    /**
     * Options captured by startHprofDump and passed on when the finished HPROF dump is opened or
     * sent to the IDE.
     */
    private boolean hprofFlagOne;
    private boolean hprofFlagTwo;
    /**
     * Together with hprofDumpDone, records whether an HPROF dump and a dump through heapDump have
     * each been taken, so the format warning appears when the second kind is first used.
     */
    private boolean hprofDumpStarted;
    private boolean hprofDumpDone;
    /**
     * Set from isRestart by the public startSession after resetSession clears it; while true,
     * isRecording returns false.
     */
    private boolean skipCache;

    private SshTunnel sshTunnel;
    /**
     * Factory for agent connections: reset to the default, replaced by a SOCKS proxy factory when
     * configured, and finally by the SSH tunnel's factory when tunnelling.
     */
    private SocketFactory socketFactory;
    /**
     * Target of a save started by startSnapshotSave. While set, startSession skips its initial
     * save, controlsSessionAction may return false and disconnect reports snapshotSaved to the
     * IDE; handleSaveResult clears it.
     */
    private File pendingSnapshotFile;
    /**
     * Guards startTimers so repeated connection events do not stack duplicate timers; cancelTimers
     * clears it.
     */
    private boolean timersStarted;
    private ModeResolver viewFilter = ModeResolver.DEFAULT;
    /**
     * Set by deliberate disconnects and by cancelled or failed connects, so that a following
     * CONNECTION_LOST updates the UI without raising the connection-lost alert.
     */
    private boolean connectionLost = false;

    /**
     * Creates helpers bound to the main window and registers this object for ProfilingSettings and
     * ProbesResponse, which profilingDataAvailable handles.
     */
    public ProfilingSession(MainWindow frontend) {
        this.frontend = frontend;
        this.sessionUtils = new SessionUtils(frontend);
        this.sessionLauncher = new SessionLauncher(frontend);

        dataListeners = Collections.synchronizedSet(new HashSet<>());
        dataCallbacks = new HashMap<>();
        pendingResponses = new HashMap<>();

        listeners = new HashSet<>();

        addCallback(ProfilingSettings.class, this);
        addCallback(ProbesResponse.class, this);
    }

    /**
     * Defers work until the progress dialog closes so a message is not shown behind it; when no
     * dialog is visible the runnable is posted to the event thread at once.
     */
    public void runAfterDialog(Runnable edtCode) {
        if (progressDialog != null && progressDialog.isVisible()) {
            pendingEdtRunnables.add(edtCode);
        } else {
            runLater(edtCode);
        }
    }

    public void setAttachable(AttachableInfo attachable) {
        this.attachable = attachable;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isSnapshotOpening() {
        return openingSnapshot;
    }

    public boolean isSnapshotAnalyzing() {
        // Relies on progressMonitor, which resetSession creates before any snapshot is opened.
        return isSnapshotOpening() && progressMonitor.isAnalyzing();
    }

    public boolean isLoadingSnapshot() {
        return connectionType != null && connectionType.isHeapDump();
    }

    public SnapshotFormat getConnectionType() {
        return connectionType;
    }

    public boolean isSnapshotViewable() {
        // The cast is reached only while a snapshot is opening, when the client was created as a
        // snapshot client.
        return openingSnapshot && ((SnapshotSession)sessionClient).hasCpuData();
    }

    public ThresholdSettings getChunkReader() {
        // The index exists only for JFR snapshots; other formats, or no client, give null.
        if (frontend.getSessionState().getSnapshotFormat() == SnapshotFormat.JFR && sessionClient != null) {
            return ((JfrSession)sessionClient).getIndex();
        }
        return null;
    }

    public boolean isAborted() {
        return aborted;
    }

    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    @SafeVarargs
    public final int getRefreshInterval(Class<? extends CountedResponse>... types) {
        // Returns the larger of the update interval and the count interval scaled by
        // TIME_SCALE/1000. With an update interval of 2 and a count interval of 500, 500*10/1000 =
        // 5 is returned; with 100 the result 1 is smaller, so 2 is returned. No count interval
        // leaves the update interval.
        int refreshIntervalMs = frontend.getUpdateInterval();
        Integer countIntervalMs = frontend.getSessionState().getCountInterval(types);
        if(countIntervalMs != null) {
            int countRefreshMs = (countIntervalMs * TIME_SCALE / 1000);
            if(countRefreshMs > refreshIntervalMs) {
                return countRefreshMs;
            }
        }
        return refreshIntervalMs;
    }

    @SafeVarargs
    private final Integer maxCountFor(Class<? extends CountedResponse>... types) {
        // Largest count recorded in resultCounts among the given classes, skipping classes with no
        // entry; null when none has one. For counts A=40 and B=90 and types A, B, C the result is
        // 90.
        Integer maxCount = null;
        for (Class<? extends CountedResponse> aClass : types) {
            Integer count = resultCounts.get(aClass);
            if(count != null) {
                if(maxCount != null) {
                    if(count > maxCount) {
                        maxCount = count;
                    }
                }
                else {
                    maxCount = count;
                }
            }
        }
        return maxCount;
    }

    public boolean isRecording() {
        // A recording flagged by a skippable phase does not count while skipCache is set for a
        // restarted session.
        return recording && !skipCache;
    }

    public LoadInfo getLoadInfo() {
        return loadInfo;
    }

    public EventType getConnectionResult() {
        return connectionResult;
    }

    public void addDataListener(UpdatableView dataListener) {
        // Locks the set as isDue does, so a view is never added while isDue iterates over it.
        synchronized (dataListeners) {
            dataListeners.add(dataListener);
        }
    }

    public void removeDataListener(UpdatableView dataListener) {
        synchronized (dataListeners) {
            dataListeners.remove(dataListener);
        }
    }

    public void addCallback(Class<? extends ProfilingData> type, ProfilingDataListener callback) {
        // Registers with priority 0, which awaitResponse's priority -1 precedes.
        addCallback(type, callback, 0);
    }

    /**
     * Adds a callback listener to receive profiling data.<p>
     *
     * If the same listener is registered twice for the same class, only the first priority is used.
     * Listeners are notified in ascending order of their priority.
     *
     * @param type     the response class
     * @param callback a listener that receives the profiling data
     * @param priority the listener priority
     */
    public void addCallback(Class<? extends ProfilingData> type, ProfilingDataListener callback, int priority) {
        // Collections.sort is stable, so listeners of equal priority keep registration order:
        // adding priorities 0, -1 and 0 in that order moves the -1 entry first and keeps the two 0
        // entries in order.
        synchronized (dataCallbacks) {
            List<ListenerEntry> listenerList = dataCallbacks.computeIfAbsent(type, key -> new ArrayList<>());
            ListenerEntry listener = new ListenerEntry(callback, priority);
            if(!listenerList.contains(listener)) {
                listenerList.add(listener);
            }
            if(listenerList.size() > 1) {
                Collections.sort(listenerList);
            }
        }
    }

    public void removeCallback(Class<? extends ProfilingData>  type, ProfilingDataListener callback) {
        synchronized (dataCallbacks) {
            List<ListenerEntry> listeners = dataCallbacks.get(type);
            if(listeners != null) {
                // The priority given here does not matter, because ListenerEntry equality ignores
                // it; the entry is removed whatever priority it was registered with.
                listeners.remove(new ListenerEntry(callback, 0));
            }
        }
    }

    public void removeCallbacks(ProfilingDataListener callback) {
        synchronized (dataCallbacks) {
            // Removes the listener from every response class it was registered for.
            for (List<ListenerEntry> listenerList : dataCallbacks.values()) {
                if(listenerList != null) {
                    listenerList.remove(new ListenerEntry(callback, 0));
                }
            }
        }
    }

    public void addConnectionListener(ProgressEventListener listener) {
        listeners.add(listener);
    }

    public void addPendingAction(Runnable action) {
        pendingActions.add(action);
    }

    public void resetStatus() {
        // Releases the current client without discarding the reference; paths that create a new
        // client call this first.
        if(sessionClient != null) {
            sessionClient.release();
        }
    }

    public boolean startSession(boolean startSameSession, File sessionFile, SnapshotFormat type, boolean saveToFile, boolean analyze, SnapshotOptions options, boolean isRestart) {
        ProfilingSession session = this;
        // Order matters: resetSession clears skipCache, so isRestart is applied only afterwards.
        session.resetSession(type);
        session.skipCache = isRestart;
        // False here means a snapshot dialog was cancelled; otherwise the result comes from
        // showing and waiting on the connection dialog, and startSameSession decides whether a
        // failure marks the session disconnected.
        if(!session.startSession(sessionFile, saveToFile, analyze, options)) {
            return false;
        }
        return session.connectAndCheck(startSameSession);
    }

    public boolean connectSession() {
        // Starts a live session from the current session config: attach modes go through
        // selectAttachTarget, launch mode through launchLocalJvm, and any other mode throws.
        SessionConfig sessionConfig = frontend.getSessionConf();
        SessionType attachMode = sessionConfig.getConnectionType();

        resetSession((SnapshotFormat)null);

        switch (attachMode.getMode()) {
        case ATTACH:
            AttachResult result = selectAttachTarget();
            if(result == AttachResult.CANCEL) {
                aborted = true;
                return false;
            }
            else if(result == AttachResult.HPROF) {
                aborted = true;
                return true;
            }
            break;
        case LAUNCH:
            if(!launchLocalJvm()) {
                aborted = true;
                return false;
            }
            break;
        default:
            throw new RuntimeException(attachMode.getMode().toString());
        }

        // Both modes end here with check set, so a failed connection marks the session
        // disconnected.
        return connectAndCheck(true);
    }

    private boolean connectAndCheck(boolean check) {
        // Headless runs have no dialog to wait on, since showConnectionDialog already ran the
        // start runnable directly, so success is returned at once.
        boolean result = showConnectionDialog(check);
        if (!result) {
            return false;
        }
        if (FrontendApplication.getInstance().isHeadless()) {
            return true;
        }
        return finishConnecting(check);
    }

    private void resetSession(SnapshotFormat type) {
        // Puts every per-session field back to its start value and reflects that in the main
        // window; a fresh ProgressMonitor is created for each session.
        resetStatus();
        sessionClient = null;
        sshTunnel = null;
        // The SOCKS or SSH factories chosen by selectAttachTarget start again from this default
        // for each connection.
        socketFactory = SocketFactories.DEFAULT;
        pendingEdtRunnables.clear();
        loadInfo = null;
        openingSnapshot = false;
        connectionType = type;
        recording = false;
        keepExisting = false;
        skipCache = false;
        hprofDumpStarted = false;
        hprofDumpDone = false;
        connectionResult = null;
        // errorMessage is cleared so a message from an earlier session is never shown for this
        // one.
        errorMessage = null;
        progressMonitor = new ProgressMonitor(frontend.getViewHolder(), this);
        resultCounts.clear();
        aborted = false;

        SessionConfig sessionConfig = frontend.getSessionConf();
        viewFilter = ModeResolver.DEFAULT;
        connectionLost = false;

        frontend.setProcess((Process)null);
        frontend.setConsole((ConsoleWindow)null);
        frontend.getStatusBar().setElapsedSeconds(-1);
        frontend.getViewHolder().setLoading(true);
        frontend.getRestartAction().update();
        frontend.getNewSessionAction().setEnabled(true);

        SessionType attachMode = sessionConfig.getConnectionType();

        // Skipped when an IDE communicator exists and a snapshot save is pending; then the session
        // action is not touched here.
        if (controlsSessionAction()) {
            SessionAction sessionAction = frontend.getSessionAction();
            // Terminating is offered only for launched JVMs and for remote attach with remote
            // launch.
            boolean terminate = attachMode.getMode() == com.zendeno.config.session.LaunchMode.LAUNCH ||
                    (attachMode == SessionType.REMOTE_ATTACH) && sessionConfig.isRemoteLaunch();
            sessionAction.setTerminateEnabled(terminate);
        }

        DisplaySettings.apply(sessionConfig.getViewSettings().getViewMode(), frontend);
    }

    private boolean startSession(File sessionFile, boolean saveToFile, boolean analyze, SnapshotOptions options) {
        // Collects snapshot options through dialogs and then creates the snapshot client; false
        // means the user cancelled a dialog. Heap dumps switch to the heap walker, and heap dumps
        // and JFR files name the session after the file.
        openingSnapshot = true;

        ResourceMonitor.reset();
        this.keepExisting = saveToFile;
        if (connectionType.isHeapDump()) {
            frontend.getViewHolder().getSectionSelector().select(HeapWalkerViewSection.class);
            frontend.getSessionConf().setName(connectionType.toString() + " snapshot \"" + sessionFile.getName() + "\"");
        }
        else if (connectionType == SnapshotFormat.JFR) {
            frontend.getSessionConf().setName(connectionType.toString() + " snapshot \"" + sessionFile.getName() + "\"");
        }

        boolean reuseAnalysis = ConfigManager.getInstance().getPreferences().isAnalysisCachingEnabled();
        // JFR files are exempt from this check. For other files the dialog's option 0 proceeds
        // without caching; any other answer, including closing the dialog, cancels opening.
        if (connectionType != SnapshotFormat.JFR && reuseAnalysis && !FileLocation.isLocal(sessionFile)) {
            int response = FrontendUi.showOptions(frontend.getFrame(), getMessage("snapshot.on.network.drive.alert"),
                    getText("snapshot.on.network.drive.message",
                            "The snapshot is not located on a local drive.\n\n" +
                                    "This means that the heap dump analysis cannot be cached in the same directory.\n" +
                                    "It is recommended that you copy the snapshot file to a local directory first."
                    ), new String[]{
                            getMessage("proceed.without.caching.action"), Messages.getString("cancel.action")
                    }, 2);

            if (response != 0) {
                return false;
            }

            reuseAnalysis = false;
        }

        EnumSet<JfrAnalysisOption> jfRecordingOptions = JfrAnalysisOption.defaults();
        HeapIndexConfig dumpIndexOptions = null;

        // With saveToFile, JFR files get JFR analysis options and other formats reuse an existing
        // analysis or ask for heap index options; without it the defaults apply and no heap index
        // options are passed.
        if (saveToFile) {
            if (connectionType == SnapshotFormat.JFR) {
                jfRecordingOptions = selectJfrSettings();
            }
            else {
                boolean analysisExists = FileSync.hasAnalysis(sessionFile);
                if (analysisExists) {
                    CommandLinkOptions commandLink = new CommandLinkOptions(Arrays.asList(
                            new CommandLink("Keep existing analysis").setDescription(getHtml(
                                    "heap.dump.analysis.keep",
                                    "The existing analysis will be used. " +
                                            "The snapshot will be opened much more quickly.")).setResult(DialogButtons.NO).setDefault(true),
                            new CommandLink("Customize heap dump analysis options").setDescription(getHtml(
                                            "heap.dump.analysis.discard",
                                            "The existing analysis will be discarded and a new analysis your will be calculated."
                                    )).setResult(DialogButtons.YES)
                    ))
                            .setTitle(getMessage("heap.dump.analysis.exists.title"))
                            .setMessage(getHtml("heap.dump.analysis.exists",
                                    "The analysis of the heap dump can take a long time for large snapshots." +
                                            "<p>Do you wish to recalculate the existing heap dump analysis with different options?</p>"));

                    Object choice = FrontendUi.showCommandLinks(frontend.getFrame(), commandLink, true);

                    // A null choice means the command-link dialog was dismissed, which cancels
                    // opening; YES discards the existing analysis and leads to the heap index
                    // dialog, NO keeps it.
                    if (choice == null) {
                        return false;
                    }
                    else if (choice == DialogButtons.YES) {
                        analysisExists = false;
                    } else {
                        MainWindow.useExistingAnalysis();
                    }
                }

                if (!analysisExists) {
                    dumpIndexOptions = chooseHeapDumpAnalysis();
                }
            }
        }

        // Analysis options are asked for only when analysis is requested and the caller supplied
        // none.
        if (analyze && options == null) {
            options = chooseAnalysisOptions();
        }

        HashMap<String, Object> propertiesForSnapshot = new HashMap<>();
        if (options != null) {
            options.writeTo(propertiesForSnapshot);
        }
        // The snapshot properties are written here only for interactive opens that are not a save
        // started by startSnapshotSave.
        if (this.pendingSnapshotFile == null && !FrontendApplication.getInstance().isHeadless()) {
            SnapshotFacade.saveSnapshot(sessionFile, propertiesForSnapshot);
        }
        FrontendApplication frontendApplication = FrontendApplication.getInstance();
        // Headless runs ignore dialog choices and take the recording mode and properties file from
        // the application instance.
        if (frontendApplication.isHeadless()) {
            options = new SnapshotOptions(frontendApplication.getRecordingMode(), frontendApplication.getPropertiesFile());
        }
        // The last argument is the caching decision made above, which the client receives as its
        // keepExisting flag.
        startSession(sessionFile, new SnapshotAnalysisOptions(dumpIndexOptions, jfRecordingOptions), options, reuseAnalysis);
        return true;
    }

    private SnapshotOptions chooseAnalysisOptions() {
        if (recordingDialog == null) {
            recordingDialog = new SnapshotOptionsDialog(frontend);
        }

        recordingDialog.setVisible(true);

        return recordingDialog.getOptions();
    }

    private EnumSet<JfrAnalysisOption> selectJfrSettings() {
        if (jfrSettingsDialog == null) {
            jfrSettingsDialog = new JfrSettingsDialog(frontend);
        }

        jfrSettingsDialog.setVisible(true);

        return jfrSettingsDialog.getSelection();
    }

    private HeapIndexConfig chooseHeapDumpAnalysis() {
        if (heapIndexDialog == null) {
            heapIndexDialog = new HeapIndexDialog(frontend);
        }

        heapIndexDialog.setVisible(true);

        return heapIndexDialog.getConfig();
    }

    private synchronized void startSession(File snapshotFile, SnapshotAnalysisOptions heapDumpOptions, SnapshotOptions profilingSettings, boolean keepExisting) {
        // Without options no properties file is used and RecordingMode.NONE applies. The method is
        // synchronized like the client creation in connectWith, so the client field is swapped
        // under the same lock.
        resetStatus();
        File propertiesFile = null;
        RecordingMode recordingTrigger = RecordingMode.NONE;
        if (profilingSettings != null) {
            propertiesFile = profilingSettings.getPropertiesFile();
            recordingTrigger = profilingSettings.getRecordingMode();
        }
        sessionClient = SessionClientFactory.createSnapshotClient(this, keepExisting, snapshotFile, heapDumpOptions, progressMonitor, null, ConfigManager.getInstance().getGlobalSettings().getHeapIndexDirectory(), true, recordingTrigger, propertiesFile);
    }

    private AttachResult selectAttachTarget() {
        // For local attach, configureAttach may turn the session into a remote attach, which is
        // why the remote branch below is a separate if rather than an else.
        SessionConfig sessionConfig = frontend.getSessionConf();

        if (sessionConfig.getConnectionType() == SessionType.LOCAL_ATTACH) {
            AttachResult result = configureAttach(sessionConfig);
            if (result != AttachResult.CONTINUE) {
                return result;
            }
        }

        // Remote attach may route connections through a SOCKS proxy; SSH mode builds a tunnel over
        // that proxy and then sends agent connections through the tunnel's own factory.
        if (sessionConfig.getConnectionType() == SessionType.REMOTE_ATTACH) {
            if (sessionConfig.isUseSocks()) {
                // An empty SOCKS host leaves the default factory even when SOCKS is enabled.
                if (!sessionConfig.getSocksHost().isEmpty()) {
                    socketFactory = new ProxySocketFactory(new InetSocketAddress(sessionConfig.getSocksHost(), sessionConfig.getSocksPort()));
                }
            }

            if (sessionConfig.getRemoteType() == RemoteType.SSH) {
                // Incomplete SSH settings are reported and cancel the attach before any tunnel is
                // built.
                if (sessionConfig.getSshConfig().isIncomplete()) {
                    DialogUtil.showMessage(frontend.getFrame(), getMessage("ssh.config.incomplete.alert"), null, 0);
                    return AttachResult.CANCEL;
                }

                if (sessionConfig.isUseSocks()) {
                    if (!sessionConfig.getSocksHost().isEmpty()) {
                        socketFactory = new ProxySocketFactory(new InetSocketAddress(sessionConfig.getSocksHost(), sessionConfig.getSocksPort()));
                    }
                }

                // The tunnel receives the proxy factory for its own SSH connection before the
                // session factory is switched to the tunnel.
                sshTunnel = new SshTunnel(sessionConfig.getSshConfig(), socketFactory);
                socketFactory = SshTunnel.SOCKET_FACTORY;
            }
        }

        // The port argument -1 leaves the choice of port to connectWith.
        return connectWith(new ConnectionHandler(), -1);
    }

    private boolean launchLocalJvm() {
        // The launch path asks for confirmation first and a refusal cancels; the JVM itself is
        // started later by showConnectionDialog, using the client's port.
        if (!frontend.confirmLoadInfo((LoadInfo)null)) {
            return false;
        }
        // The AttachResult is not inspected; launching reports success once the client exists.
        connectWith(new LoadInfoHandler(), -1);
        return true;
    }

    private AttachResult connectWith(LoadInfoCallback callback, int port) {
        // Creates a live client after resolving host and port and, in SSH attach mode, attaching
        // to the remote JVM first. Any result other than CONTINUE returns before a client is
        // created.
        resetStatus();

        SessionConfig sessionConfig = frontend.getSessionConf();
        SessionType attachMode = sessionConfig.getConnectionType();
        String host;

        // Port precedence: an explicit non-negative port, then the profiling port of an already
        // profiled local JVM, then the configured port for remote attach, else the given value.
        // applyNewSettings passes the old client's port, so the reconnection reuses it.
        int connectionPort = port >= 0
                ? port
                : (attachMode == SessionType.LOCAL_ATTACH && requireConnectableJvm().isProfiled()
                        ? requireConnectableJvm().getProfilingPort()
                        : (attachMode == SessionType.REMOTE_ATTACH ? sessionConfig.getPort() : port));

        PortSupplier portSupplier = null;

        // Host is the configured host for unsecured remote attach, the tunnel's local end for SSH,
        // and the loopback address otherwise.
        if (attachMode == SessionType.REMOTE_ATTACH) {
            if (sessionConfig.getRemoteType() == RemoteType.UNSECURE) {
                host = sessionConfig.getHostName();
            }
            else {
                host = SshTunnel.LOCAL_HOST;

                // With SSH the port exists only once the tunnel is open, so it is supplied lazily
                // and a tunnel failure becomes PortSupplier.UnavailableException.
                portSupplier = () -> {
                    try {
                        return sshTunnel.getLocalPort();
                    }
                    catch (SshTunnel.TunnelException e) {
                        throw new PortSupplier.UnavailableException();
                    }
                };

                // In attach tunnel mode without a target, the remote JVM is picked and attached
                // over SSH before the client is created.
                if (sessionConfig.getSshConfig().getTunnelMode() == TunnelMode.ATTACH) {
                    if (!sshTunnel.hasTarget()) {
                        AttachResult result = attachViaSsh(sessionConfig.getAttachOptions());
                        if (result != AttachResult.CONTINUE) {
                            return result;
                        }
                    }
                }
            }
        }
        else {
            host = "127.0.0.1";
        }

        synchronized (this) {
            // The last lambda forwards JVM lists to the IDE communicator when one exists, reading
            // the frontend field at call time.
            sessionClient = SessionClientFactory.createConnection(host, connectionPort, sessionConfig.getTimeout(), callback, this, socketFactory, portSupplier, true, collection -> {
                MainWindow frontend = this.frontend;
                if (frontend != null) {
                    IdeCommunicator communicator = frontend.getIdeCommunicator();
                    if (communicator != null) {
                        communicator.sendJvmList(collection);
                    }
                }
            });
        }

        return AttachResult.CONTINUE;
    }

    private AttachResult attachViaSsh(String attachOptions) {
        // Connects over SSH, lists the remote JVMs under a progress dialog, lets the user pick one
        // and an attach type, then sets the tunnel's remote port and session. Every exception path
        // reports or drops the problem and returns CANCEL.
        RemoteAttach remoteAttach = new RemoteAttach(sshTunnel);
        boolean hprof = false;

        try {
            BaseFrame frame = getFrontend().getFrame();

            List<AttachableInfo> jvms = ProgressDialog2.runWithProgress(() -> {
                remoteAttach.connect(frame, new ProgressListener(frontend.getFrame()));
                // The listing stops early when the progress dialog for the frame is cancelled.
                return remoteAttach.listJvms(() -> ProgressDialog2.forFrame(frame).isCanceled());
            }, getMessage("attaching.via.ssh.title"), frame);

            AttachToJvmDialog2 dlg = new AttachToJvmDialog2(getFrontend(), remoteAttach, jvms);
            dlg.setVisible(true);

            AttachableInfo ai = dlg.getSelectedJvm();
            dlg.dispose();
            // No selection means the dialog was cancelled; the SSH connection is closed before
            // returning.
            if (ai == null) {
                remoteAttach.close();
                return AttachResult.CANCEL;
            }

            // Recorded before attaching, so the error message below can suggest the remedy that
            // fits HPROF or attach.
            hprof = dlg.getAttachType() == AttachType.TYPE_ATTACH_HPROF;

            if (hprof) {
                // The callback downloads the dump, closes the connection and opens the file; its
                // result decides between HPROF and CANCEL, and a selection that is not an
                // Attachable never shows the dialog.
                boolean b = ai instanceof Attachable &&
                        ValueKind.showHprofDialog((hprofFile, zipped, includeObjectsWithoutRefs, separateClassloaderTree, window) -> {
                            ProgressDialog2.runWithProgress(() -> {
                                remoteAttach.downloadHprof((Attachable)ai, hprofFile, !zipped,
                                        new ProgressListener(frontend.getFrame()));
                                return null;
                            }, ValueKind.getProgressMessage(this), frame);
                            remoteAttach.close();
                            return getFrontend().openHprofSnapshot(hprofFile, includeObjectsWithoutRefs, separateClassloaderTree);
                        }, frontend.getFrame(), this);
                remoteAttach.close();
                return b ? AttachResult.HPROF : AttachResult.CANCEL;
            }

            // An already profiled JVM only needs the tunnel pointed at its profiling port; an
            // unprofiled one is attached first and the port returned by the attach is used.
            if (ai.isProfiled()) {
                sshTunnel.setRemotePort(ai.getProfilingPort());
                sshTunnel.setSession(remoteAttach.getSession());
            }
            else if (ai instanceof Attachable) {
                ProgressDialog2.runWithProgress(() -> {
                    sshTunnel.setRemotePort(remoteAttach.attach((Attachable)ai, attachOptions));
                    sshTunnel.setSession(remoteAttach.getSession());
                    return null;
                }, getMessage("attaching.to.jvm.title"), frame);
            }
            return AttachResult.CONTINUE;
        }
        catch (ProgressDialog2.CanceledException | SshTunnel.TunnelException e) {
            // Cancellation and tunnel failures are not reported; the connection is closed on the
            // executor instead of on this thread.
            executor.execute(remoteAttach::close);
        }
        catch (RemoteAttach.AttachException e) {
            // A user on the AttachException means the JVM runs under another account, so the
            // message explains switching user, worded for HPROF or attach.
            String anotherUser = e.getUser();
            if (anotherUser != null && !anotherUser.isEmpty()) {
                StringBuilder message = new StringBuilder();
                message.append(getMessage("selected.jvm.started.by.0", anotherUser)).append("\n\n");
                message.append(hprof ?
                        getMessage("connect.as.user.via.ssh") :
                        getMessage("click.switch.user")
                );
                message.append("\n\nThe error was: ").append(e.getType()).append(": ").append(e.getDetail());
                ErrorReporter.showError(getMessage("ssh.error.different.user.required"), message.toString());
            }
            else {
                ErrorReporter.showError(
                        getMessage("ssh.error.attach"),
                        getMessage("ssh.error.content.attach") +
                                "\n\n" + getMessage("error.message.was") + " " + e.getType() + ": " + e.getDetail());
            }
        }
        catch (RemoteAttach.ConnectionException e) {
            ErrorReporter.showException(e);
        }
        catch (IOException e) {
            ErrorReporter.showException(e);
        }
        catch (Exception e) {
            ErrorReporter.showException(e);
        }

        return AttachResult.CANCEL;
    }

    private boolean showConnectionDialog(boolean check) {
        // Chooses the dialog text for the session kind and starts a launched or remotely launched
        // JVM first; a failed start returns false after marking the session disconnected when
        // check is set.
        SessionConfig sessionConfig = frontend.getSessionConf();
        SessionType attachMode = sessionConfig.getConnectionType();
        String title;
        String message;

        if (openingSnapshot) {
            message = EXTRACTING_SNAPSHOT_LABEL;
            title = getMessage("opening.snapshot.file.title");
        }
        else {
            if (attachMode.getMode() == com.zendeno.config.session.LaunchMode.LAUNCH) {
                // The launched JVM is given the client's port; a null result means the launch
                // failed.
                if (sessionUtils.launch(sessionClient.getPort(), sessionConfig) == null) {
                    if (check) {
                        markDisconnected();
                    }
                    return false;
                }

                message = getMessage("connecting.to.locally.started.label");
                title = getMessage("connection.status.title");
            }
            else {
                if (attachMode == SessionType.LOCAL_ATTACH) {
                    // Long JVM display names are truncated to 70 characters for the label.
                    message = getMessage("connection.to.0.label",
                            ArgumentSplitter.truncate(requireConnectableJvm().getDisplayName(), 70));
                }
                else if (attachMode == SessionType.REMOTE_ATTACH) {
                    if (sessionConfig.isRemoteLaunch() && sessionLauncher.start(sessionConfig) == null) {
                        if (check) {
                            markDisconnected();
                        }
                        return false;
                    }
                    message = getMessage("connection.to.0.label", sessionConfig.getRemoteAddress());
                }
                else {
                    message = getMessage("connection.in.progress.label");
                }

                title = getMessage("connection.status.title");
            }
        }

        // The runnable handed to the dialog validates a snapshot or attaches the agent and then
        // starts the client. A corrupt snapshot or a failed attach cancels the dialog, shows an
        // error on the event thread and returns without starting the client.
        Runnable cancelHandler = () -> {
            if (openingSnapshot) {
                SnapshotSession session = (SnapshotSession)sessionClient;
                if (!session.isValid()) {
                    runOnEdt(() -> {
                        progressDialog.cancel();
                        DialogUtil.showMessage(frontend.getFrame(), getMessage("cannot.open.snapshot.alert"),
                                getMessage("snapshot.file.0.corrupted", session.getSnapshotFile()), 0);
                    });
                    return;
                }
            }
            else {
                if (attachMode == SessionType.LOCAL_ATTACH) {
                    AttachableInfo ai = requireConnectableJvm();
                    // Only unprofiled JVMs need the agent attached; it receives the client's port
                    // and the trimmed attach options.
                    if (!ai.isProfiled()) {
                        try {
                            ((Attachable)ai).attach(sessionClient.getPort(), frontend.getSessionConf().getAttachOptions().trim());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            runOnEdt(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.cancel();

                                    String message = buildMessage();
                                    FrontendUi.showMessageBox(frontend.getFrame(), getMessage("attach.failed.alert"),
                                            message, 0);
                                }

                                private String buildMessage() {
                                    // Picks the most specific explanation: a JVM owned by another
                                    // user, with a sudo hint except on Windows; an access-denied
                                    // message in English or German, meaning an elevated target;
                                    // otherwise the exception text plus any incompatible VM
                                    // options the attachable reports.
                                    String anotherUser = attachable == null ? null :
                                            AttachApplication.findOwner(attachable.getPid());
                                    if (anotherUser != null) {
                                        return getMessage("attach.different.user.message") +
                                                "\n\n" + (Util.isWindows() ? "" : getMessage("run.with.sudo.u.0", anotherUser));
                                    }

                                    if (e.getMessage() != null && (e.getMessage().contains("Zugriff verweigert") ||
                                            e.getMessage().contains("Access is denied"))) {
                                        return getText("attach.restart.elevated", "It is not possible to attach to an elevated process, " +
                                                "if the ZendeNo GUI is not elevated itself.\n\n" +
                                                "Please restart the ZendeNo GUI as an administrator.");
                                    }

                                    String message = e.getMessage();

                                    // Falls back to the exception's toString so the shown message
                                    // is never the literal null.
                                    if (message == null) {
                                        message = e.toString();
                                    }

                                    if (attachable instanceof Attachable) {
                                        Collection<String> badVmArguments = ((Attachable)attachable).getIncompatibleVmOptions();
                                        if (!badVmArguments.isEmpty()) {
                                            message += "\n\n" + getMessage("remove.vm.options");
                                            for (String badVmArgument : badVmArguments) {
                                                message += "\n" + badVmArgument;
                                            }
                                        }
                                    }
                                    return getMessage("error.while.attaching") + " " + message;
                                }
                            });
                            return;
                        }
                    }
                }
            }

            this.sessionClient.start();
        };

        // In headless mode nothing waits on a dialog, so the client is started on the calling
        // thread.
        if (FrontendApplication.getInstance().isHeadless()) {
            cancelHandler.run();
        }
        else {
            // Any earlier dialog is disposed before the field is replaced.
            disposeProgressDialog();

            progressDialog = new ProgressDialog(frontend.getFrame(), title, false, message,
                    null, true, cancelHandler, null) {
                @Override
                public void setVisible(boolean visible) {
                    super.setVisible(visible);
                    // Hiding the dialog of a WEBSTART session clears the launching flag in
                    // SessionUtils.
                    if (!visible && sessionConfig.getConnectionType() == SessionType.WEBSTART) {
                        SessionUtils.setLaunching(false);
                    }
                }
            };
            // Closing the dialog during local attach also shuts down HelperConnection.
            if (attachMode == SessionType.LOCAL_ATTACH) {
                progressDialog.setCloseHook(HelperConnection::shutdown);
            }
            // The dialog's cancel action aborts the client connection.
            progressDialog.setCancelAction(this::abortConnection);
        }

        return true;
    }

    private AttachResult configureAttach(SessionConfig sessionConfig) {
        // Shows the attach dialog unless a JVM was preset, then applies the choice; the dialog is
        // created once and reused, so its selection stays readable later.
        if (attachable != null) {
            return AttachResult.CONTINUE;
        }

        if (attachDialog == null) {
            attachDialog = new AttachToJvmDialog(frontend);
        }

        attachDialog.setVisible(true);

        if (attachDialog.isCanceled()) {
            return AttachResult.CANCEL;
        }

        AttachType type = attachDialog.getAttachType();
        // Remote attach copies the remote connection settings into the session config and changes
        // its type, which selectAttachTarget then handles.
        if (type == AttachType.TYPE_ATTACH_REMOTE) {
            sessionConfig.setSessionType(SessionType.REMOTE_ATTACH);
            SessionConfig attachSessionConfig = attachDialog.getRemoteSessionConfig();
            sessionConfig.setRemoteType(attachSessionConfig.getRemoteType());
            sessionConfig.setHost(attachSessionConfig.getHostName());
            sessionConfig.setPort(attachSessionConfig.getPort());
            sessionConfig.setSshConfig(attachSessionConfig.getSshConfig());
            sessionConfig.setUseSocks(attachSessionConfig.isUseSocks());
            sessionConfig.setSocksPort(attachSessionConfig.getSocksPort());
            sessionConfig.setSocksHost(attachSessionConfig.getSocksHost());
        }
        else if (type == AttachType.TYPE_ATTACH) {
            AttachableInfo attachable = attachDialog.getSelectedJvm();
            if (attachable != null && attachable.isProfiled()) {
                // A profiled JVM without a valid profiling port cannot be connected to, so the
                // attach is cancelled.
                if (attachable.getProfilingPort() < 0) {
                    DialogUtil.showMessage(frontend.getFrame(),
                            getMessage("profiled.jvm.no.profiling.port.alert"), null, 0);
                    return AttachResult.CANCEL;
                }
            }
        }
        else if (type == AttachType.TYPE_ATTACH_HPROF) {
            // HPROF records the dump target on the frontend and returns HPROF, which makes
            // connectSession return without connecting.
            AttachableInfo attachable = attachDialog.getSelectedJvm();
            if (attachable instanceof Attachable) {
                frontend.setHprofTarget((Attachable)attachable);
            }
            return AttachResult.HPROF;
        }
        else {
            throw new IllegalStateException(type.name());
        }

        return AttachResult.CONTINUE;
    }

    private boolean finishConnecting(boolean check) {
        SessionConfig sessionConfig = frontend.getSessionConf();
        // Shows the progress dialog; the state checks that follow read its cancelled and failed
        // flags once setVisible returns.
        progressDialog.setVisible(true);

        // Cancellation or failure stops timers, aborts the client and sets connectionLost so the
        // resulting event raises no lost-connection alert; only an open connection is closed.
        if(progressDialog.isCancelled() || progressDialog.isFailed()) {
            cancelTimers(false);
            sessionClient.abort();
            connectionLost = true;
            if(sessionClient.isConnected()) {
                try {
                    sessionClient.close(false);
                }
                catch (InterruptedException | IOException e) {
                    reportError(e);
                }
            }
        }

        if(progressDialog.isFailed()) {
            // Snapshot failures show the stored error message if there is one; connection failures
            // are reported except SSH cancellation.
            if(openingSnapshot) {
                if(errorMessage != null) {
                    DialogUtil.showMessage(frontend.getFrame(), getMessage("error.loading.snapshot.alert"),
                            errorMessage, 0);
                }
            }
            else if(connectionResult != EventType.SSH_CANCEL) {
                String errorHtml = getConnectionErrorMessage(sessionConfig);
                // A null message falls back to ConnectionErrorDialog with the configured host and
                // port joined by a colon.
                if(errorHtml != null) {
                    DialogUtil.showMessage(frontend.getFrame(), getMessage("connection.error.alert"),
                            errorHtml, 0);
                }
                else {
                    ConnectionErrorDialog.show(sessionConfig.getHostName() + ":" + sessionConfig.getPort(), frontend.getFrame());
                }
            }
        }

        // Success depends only on the cancelled flag.
        boolean success = !progressDialog.isCancelled();

        if(!success && check) {
            markDisconnected();
        }

        if (success) {
            SessionType attachMode = sessionConfig.getConnectionType();
            // The keep-alive thread is started only for live APPLICATION or REMOTE_ATTACH sessions
            // with keep-alive enabled.
            if ((!openingSnapshot) && (attachMode == SessionType.APPLICATION || attachMode == SessionType.REMOTE_ATTACH) &&
                    sessionConfig.isKeepAlive()) {
                keepAliveThread = new KeepAliveThread(frontend);
                keepAliveThread.start();
            }
            // Snapshots that contain CPU data open on the CPU section.
            if(openingSnapshot && ((SnapshotSession)sessionClient).hasCpuData()) {
                frontend.getViewHolder().getSectionSelector().select(CpuViewSection.class);
            }
        }

        return !progressDialog.isCancelled();
    }

    private String getConnectionErrorMessage(SessionConfig sessionConfig) {
        // Maps the stored connectionResult to a message; null means no specific message, and the
        // caller then falls back to a generic dialog.
        if (connectionResult == EventType.WRONG_LIBRARY_VERSION) {
            String message;

            message = getText("connection.error.different.version",
                    "A different version of ZendeNo has been detected on the remote side.\n" +
                            "Please synchronize both installations to the same version.");
            // The library path hint is added unless the session is a remote attach to a host other
            // than the local machine.
            if (!(sessionConfig.getConnectionType() == SessionType.REMOTE_ATTACH && !isLocalHost(sessionConfig.getHostName()))) {
                message = message + "\n\n" + buildText("connection.error.environment.variable",
                        "Please check your {0,comment:environment variable name} environment variable,\n" +
                                "it might contain a different version of the native library.").format(PlatformDetector.getLibraryPathVariable());
            }

            return message;
        }
        else if (connectionResult == EventType.INVALID_LIBRARY_VERSION_ANSWER) {
            // With a tunnel, an invalid version answer is explained by the tunnel state; live
            // sessions are explained by their port, and snapshots as unreadable.
            if (sshTunnel != null) {
                if (sshTunnel.isForwardingProhibited()) {
                    return buildText("connection.error.port.forwarding",
                            "Could not connect to remote host on port {0,comment:port}.\n\n" +
                                    "Port forwarding was administratively prohibited by the remote SSH server.\n\n" +
                                    "Please ask your administrator to enable SSH port forwarding.")
                            .format(sshTunnel.getRemotePort());
                }
                else {
                    return getMessage("connection.error.profiling.agent", String.valueOf(sshTunnel.getRemotePort()));
                }
            }

            if (sessionClient.isLive()) {
                int port = sessionClient.getPort();

                // Port 8849 gets a message that also mentions the native library path variable;
                // other ports get the port message alone.
                if (port == 8849) {
                    return buildText("connection.error.old.or.different.application",
                            "Either an old version of the native library is used\n" +
                                    "or another application is listening on port {0,comment:port number}.\n" +
                                    "Please check your {1,comment:environment variable name} environment variable " +
                                    "and your port configuration.")
                            .format(port, PlatformDetector.getLibraryPathVariable());
                }
                else {
                    return buildText("connection.error.different.application",
                        "Another application is listening on port {0,comment:port}.\n" +
                            "Please check your port configuration.")
                            .format(port);
                }
            }
            else {
                return getMessage("could.not.read.snapshot");
            }
        }
        else if(connectionResult == EventType.NO_VALID_PORT) {
            return getText("connection.error.local.port",
                    "No local port could be initialized for communicating with the profiled JVM.\n" +
                            "Please check the configuration of your local firewall.");
        }
        else if(connectionResult == EventType.SSH_ERROR) {
            // SSH errors append the detail stored by onConnectionFailed.
            return getMessage("connection.error.ssh") + "\n\n" + errorMessage;
        }

        // Results not matched above give a message only in launch mode.
        if (sessionConfig.getConnectionType().getMode() == com.zendeno.config.session.LaunchMode.LAUNCH) {
            return getText("connection.error.launch", "The program could not be " +
                    "started locally.\nPlease check your class path settings and your main class.");
        }
        else {
            return null;
        }
    }

    private void reportError(Throwable t) {
        t.printStackTrace();
        DialogUtil.showMessage(frontend.getFrame(), getMessage("heap.dump.analysis.store.error.alert"), null, 2);
    }

    private boolean isLocalHost(String host) {
        // Case and surrounding spaces are ignored, so " LocalHost " matches; only these two
        // spellings count as local.
        host = host.trim().toLowerCase();
        return host.equals("127.0.0.1") || host.equals("localhost");
    }

    public void disconnectSession() {
        String currentMode = frontend.getCurrentViewName();

        // When the client is connected and busy, the disconnect runs under a blocking progress
        // dialog.
        if(sessionClient.isConnected() && sessionClient.isBusy()) {
            ProgressDialog2.runBlocking(() -> {
                reportUnrecoverableError();
                return null;
            }, getMessage("disconnecting.session.label"), frontend.getFrame());
        }
        else {
            reportUnrecoverableError();
        }

        // Afterwards the current view is shown again if the window is not closing and the CPU
        // section still holds recorded data.
        if(!frontend.isClosing()) {
            if(frontend.getViewHolder().getSection(CpuViewSection.class).hasRecordedData(false)) {
                frontend.showView(currentMode);
            }
        }
    }

    private void reportUnrecoverableError() {
        disconnectWithReason(EventType.UNRECOVERABLE_ERROR, null);
    }

    private void disconnectWithReason(EventType eventType, String message) {
        // Captured before closing, because close changes the connected state and the launcher stop
        // below depends on it.
        boolean local = sessionClient.isConnected();

        // Set first so that the UI update from onConnectionFailed does not raise the
        // lost-connection alert.
        connectionLost = true;

        cancelTimers(false);

        SessionConfig sessionConfig = frontend.getSessionConfOrNull();
        SessionType attachMode = sessionConfig != null ? sessionConfig.getConnectionType() : SessionType.UNKNOWN;
        // Termination is forced for launched JVMs and for remote launches the launcher does not
        // manage.
        boolean forceConnectionTermination = sessionConfig != null &&
                (attachMode.getMode() == com.zendeno.config.session.LaunchMode.LAUNCH
                        || (attachMode == SessionType.REMOTE_ATTACH && sessionConfig.isRemoteLaunch() && !sessionConfig.isLauncherManaged()));

        resetStatus();
        try {
            sessionClient.close(forceConnectionTermination);
        }
        catch (InterruptedException | IOException e) {
            reportError(e);
        }

        // Reports the reason as a failed connection, which tears down the connected UI on the
        // event thread.
        onConnectionFailed(eventType, message);

        // closeSnapshot runs on the event thread and completes before openingSnapshot is cleared.
        if (openingSnapshot) {
            Runnable runnable = () -> frontend.closeSnapshot();
            if (EventQueue.isDispatchThread()) {
                runnable.run();
            }
            else {
                try {
                    SwingUtilities.invokeAndWait(runnable);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            openingSnapshot = false;
        }
        else {
            // A launcher-managed remote JVM is stopped through the launcher, and only if the
            // connection was open when this method started.
            if (sessionConfig != null && attachMode == SessionType.REMOTE_ATTACH && sessionConfig.isLauncherManaged()) {
                if (local) {
                    sessionLauncher.stop();
                }
            }
            else {
                // The process is detached now and destroyed only after a 7000 ms wait on the
                // executor; an interrupted wait is logged and the process is still destroyed.
                Process previousProcess = frontend.removeProcess();
                executor.execute(() -> {
                    try {
                        Thread.sleep(7000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (previousProcess != null) {
                        previousProcess.destroy();
                    }
                });
            }
        }

        // Pending actions run exactly once per disconnect and are then discarded.
        for (Runnable pendingAction : pendingActions) {
            pendingAction.run();
        }
        pendingActions.clear();
    }

    public void restartWith(Runnable followUp) {
        // Asks for fresh telemetry, heap usage and telemetry settings, then waits for all
        // responses on an executor thread and runs followUp there rather than on the event thread.
        requestTelemetryData();
        requestHeapUsage();
        updateTelemetries();

        executor.execute(() -> {
            sessionClient.waitForResponses();
            followUp.run();
        });
    }

    public void resetGcAllocations() {
        SessionClient client = sessionClient;
        if(client != null) {
            client.send(CommandType.RESET_GC_ALLOCATIONS, null);
        }
    }

    @Override
    public void comDisableCancel() {
        // The field is read once into a local so the check and the call act on the same dialog.
        ProgressDialog dlg = progressDialog;
        if (dlg != null && dlg.isVisible()) {
            dlg.disableCancel();
        }
    }

    @Override
    public void comEventRaised(AgentComEvent event) {
        // Entry point for agent events: settings and connection events drive the connection state,
        // error types go to onConnectionFailed, data to dispatchEventData and progress to
        // handleProgressInfo; other types are ignored.
        EventType eventType = event.getType();

        switch (eventType) {
        case PARAMETERS_SET:
            // PARAMETERS_SET only matters while applyNewSettings is running; it closes the dialog,
            // restarts the timers and refreshes the views.
            if (applyingSettings) {
                applyingSettings = false;
                frontend.getViewHolder().settingsApplied();
                closeProgressDialog();
                startTimers();
                frontend.getViewHolder().refresh();
            }
            break;

        case CONNECTION_ESTABLISHED:
            // During applyNewSettings the reconnection is finished by PARAMETERS_SET instead, so
            // the connected UI is not set up twice.
            if (!applyingSettings) {
                onConnectionEstablished();
            }
            break;

        case RETRANSFORMATION_INCOMPLETE:
            FrontendUi.showMessageBox(frontend.getFrame(), getMessage("incomplete.profiling.alert"),
                    getText("incomplete.profiling.message",
                            "Not all selected classes are profiled because the PermGen space of the garbage collector was too small.\n\n" +
                            "Please increase the PermGen space with the \"-XX:MaxPermSize\" VM parameter."), 2);
            break;

        case BACKGROUND_ERROR:
            // Only analysis errors raise the status bar alert; its action shows the failed phase
            // and the full stack trace.
            if (event.getData() instanceof AnalysisError) {
                final AnalysisError backgroundError = (AnalysisError)event.getData();
                runLater(() ->
                        frontend.getStatusBar().showAlert(
                                getMessage("heap.snapshot.analysis.error.label"),
                                new AbstractAction() {
                                    {
                                        putValue(SMALL_ICON, Icons.WARNING);
                                    }
                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        ErrorDetailsDialog gui = new ErrorDetailsDialog(frontend.getFrame());
                                        gui.setMessage(getMessage("error.in.background.phase.0", backgroundError.getPhase()));

                                        StringWriter writer = new StringWriter();
                                        backgroundError.getThrowable().printStackTrace(new PrintWriter(writer));
                                        gui.setDetails(writer.toString());

                                        gui.setVisible(true);
                                    }
                                }));
            }
            break;

        // No break: after an analysis error is reported, UNRECOVERABLE_ERROR falls into the
        // failure cases and is also passed to onConnectionFailed.
        case UNRECOVERABLE_ERROR:
            if (event.getData() instanceof AnalysisError) {
                AnalysisError error = (AnalysisError)event.getData();
                reportAnalysisError(error.getMessage(), error.getThrowable(), error.getHeapIndexDir(), false);
            }
        case CONNECTION_LOST:
        case TIMED_OUT:
        case UNKNOWN_HOST:
        case SSH_ERROR:
        case SSH_CANCEL:
        case NO_VALID_PORT:
        case WRONG_LIBRARY_VERSION:
        case INVALID_LIBRARY_VERSION_ANSWER:
            onConnectionFailed(eventType, event.getDetail());
            break;

        case DATA_AVAILABLE:
        case COMMAND_PROCESSED:
            dispatchEventData(event);
            break;

        case PROGRESS_INFO:
            handleProgressInfo(event);
            break;

        default:
            break;
        }
    }

    public void reportAnalysisError(String message, Throwable throwable, File heapIndexDir, boolean headless) {
        // Deferred through runAfterDialog, so the error does not appear behind a visible progress
        // dialog.
        runAfterDialog(() -> showAnalysisError(message, throwable, heapIndexDir, headless));
    }

    public void showAnalysisError(String message, Throwable throwable, File heapIndexDir, boolean headless) {
        // OutOfMemoryError gets its own report; other errors show a message whose dialog type
        // depends on headless.
        if (throwable instanceof OutOfMemoryError) {
            OutOfMemoryReporter.report(!headless);
        }
        else {
            message = buildErrorMessage(message, throwable, heapIndexDir, headless);
            DialogUtil.showMessage(BaseFrame.findActiveFrame(), getMessage("analysis.error.alert"), message,
                    headless ? 2 : 0);
        }
    }

    private String buildErrorMessage(String message, Throwable throwable, File heapIndexDir, boolean headless) {
        // Builds the text from a header, the throwable with a pointer to the log file or terminal,
        // a hint about the heap index directory, and for IOExceptions outside Windows and macOS an
        // open-file hint. A null message and an IOException on Linux without index directory give
        // header, exception, log pointer and that hint.
        StringBuilder builder = new StringBuilder();
        if (message == null) {
            if(!headless) {
                builder.append(getMessage("unrecoverable.error.occurred"));
            } else {
                builder.append(getMessage("error.occurred"));
            }
        }
        else {
            builder.append(message);
        }
        if (throwable != null) {
            builder.append("\n\n");
            builder.append(throwable);
            builder.append("\n\n");
            File errorFile = FrontendApplication.getInstance().getLogFile();
            if (errorFile != null) {
                builder.append(buildText("see.0.for.details", "Please see \n\n{0,comment:file path}\n\nfor more details.")
                        .format(errorFile));
            }
            else {
                builder.append(getMessage("see.terminal.for.details"));
            }
        }

        if (heapIndexDir != null) {
            builder.append("\n");

            builder.append(buildText("heap.dump.analysis.0.corrupted",
                    "The heap dump analysis at\n\n{0}\n\nmight be corrupted. You can delete it and try again.")
                    .format(heapIndexDir.getAbsolutePath()));
        }

        if (!PlatformDetector.isWindows() &&
                !PlatformDetector.isMacOs() &&
                (throwable instanceof IOException)) {
            builder.append("\n\n");
            builder.append(getMessage("increase.open.file.descriptors"));
        }

        return builder.toString();
    }

    private void handleProgressInfo(AgentComEvent event) {
        // Events without progress data are ignored.
        ProgressInfo progressData = event.getProgressInfo();
        if (progressData == null) {
            return;
        }

        PhaseInfo phaseInfo = progressData.getPhase();

        int progress = progressData.getProgress();

        // While the progress dialog is visible it shows the progress; otherwise a ProgressEvent
        // goes to the listener waiting on that command, or to all connection listeners when that
        // listener does not take progress events.
        if (progressDialog != null && progressDialog.isVisible()) {
            if (progressData.disablesCancel()) {
                progressDialog.disableCancel();
            }

            if (phaseInfo != null) {
                progressDialog.setMessage(phaseInfo.getLabel());
                progressDialog.setProgress(progress);
                SkipOption option = phaseInfo.getSkipOption();
                progressDialog.setSkippable(option.isSkippable());
                progressDialog.setSkipText(describeSkipOption(option));
                // A skippable phase switches recording on, unless keepExisting is set.
                if (option != SkipOption.NONE && !keepExisting) {
                    recording = true;
                }
            }
            else{
                // Without a phase the dialog falls back to the extraction label with indeterminate
                // progress.
                progressDialog.setMessage(EXTRACTING_SNAPSHOT_LABEL);
                progressDialog.setProgress(0);
                progressDialog.setIndeterminate(true);
            }
        }
        else {
            ProgressEvent generalEvent = new ProgressEvent(this, progressData);

            // The entry stays in pendingResponses; only the final response removes it.
            ProfilingDataListener listener = pendingResponses.get(progressData.getCommandId());

            if (listener instanceof ProgressEventListener) {
                ((ProgressEventListener)listener).progressChanged(generalEvent);
            }
            else {
                for (ProgressEventListener eventListener : listeners) {
                    eventListener.progressChanged(generalEvent);
                }
            }
        }
    }

    public static String describeSkipOption(SkipOption option) {
        // INTERACTIVE names the skip action in bold inside the label.
        return toSmallHtml(skipOptionLabel(option));
    }

    private static String skipOptionLabel(SkipOption option) {
        switch (option) {
            case OPTION:
                return getMessage("heap.walker.skip.option.label");
            case GENERAL_SETTING:
                return getMessage("heap.walker.skip.general_setting.label");
            case INTERACTIVE:
                return getBoldArgumentsHtml("heap.walker.skip.interactive.label", Messages.getString("skip.action"));
            default:
                return null;
        }
    }

    private synchronized void onConnectionEstablished() {
        // beforeConnected runs on the calling thread and the rest is posted to the event thread;
        // snapshots keep their progress dialog open and start no timers here.
        frontend.beforeConnected();

        runLater(() -> {
            updateConnectedUi();
            frontend.afterConnected();

            if(!openingSnapshot) {
                closeProgressDialog();

                startStatusTimer();
                startTimers();
            }
            frontend.getViewHolder().setLoading(false);
        });
    }

    public void closeProgressDialog() {
        if (progressDialog != null) {
            // Runs on the event thread: the dialog is hidden first, then the work queued by
            // runAfterDialog runs, with exceptions logged so one failure does not stop the rest.
            runOnEdt(() -> {
                progressDialog.setVisible(false);
                for (Runnable pendingEdtRunnable : pendingEdtRunnables) {
                    try {
                        pendingEdtRunnable.run();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public boolean isProgressDialogVisible() {
        return progressDialog != null && progressDialog.isVisible();
    }

    private synchronized void onConnectionFailed(EventType result, String errorMessage) {
        // Closes any tunnel and stores the result and message that finishConnecting and
        // getConnectionErrorMessage read later.
        if (sshTunnel != null) {
            sshTunnel.close();
        }
        connectionResult = result;
        this.errorMessage = errorMessage;

        runLater(() -> {
            ConsoleWindow console = frontend.getConsole();

            // A visible progress dialog is marked failed and closed, which finishConnecting then
            // reports; otherwise a connected session is torn down in the UI.
            if (progressDialog != null && progressDialog.isVisible()) {
                progressDialog.markFailed();
                closeProgressDialog();
            }
            else if(connected) {
                boolean agentDebuggerRunning = frontend.getIdeCommunicator() != null;

                markDisconnected();
                cancelTimers(false);
                frontend.getViewHolder().connectionClosed();
                if (console != null) {
                    console.append("\nZendeNo> Disconnected.\n");
                }
                if(!openingSnapshot) {
                    frontend.setSessionEnded(true);
                }
                // The lost-connection alert appears only for CONNECTION_LOST, when no deliberate
                // disconnect set connectionLost and no IDE communicator is present.
                if(result == EventType.CONNECTION_LOST && !connectionLost
                        && !agentDebuggerRunning
                ) {
                    handleConnectionLost();
                }
            }

            if (console != null) {
                console.flush();
            }
        });
    }

    @Override
    public AgentCapabilities getCapabilities() {
        // Without a client, JFR sessions report the JFR capability set and every other session the
        // default set.
        if(sessionClient != null) {
            return sessionClient.getCapabilities();
        }
        else {
            if(connectionType == SnapshotFormat.JFR) {
                return AgentCapabilities.JFR;
            }
            else{
                return AgentCapabilities.DEFAULT;
            }
        }
    }

    public int getMajorVersion() {
        return sessionClient == null? 0 : sessionClient.getMajorVersion();
    }

    public boolean containsAnalysis(AnalysisType type) {
        // True when any recorded JFR setting has this analysis type; a client without JFR settings
        // gives false.
        List<JfrRecorder.Setting> jfrSettings = sessionClient.getJfrSettings();
        if (jfrSettings == null) {
            return false;
        }
        for (JfrRecorder.Setting jfrSetting : jfrSettings) {
            if (jfrSetting.getAnalysisType() == type) {
                return true;
            }
        }
        return false;
    }

    public void startHprofDump(final File hprofFile, final boolean zipped, final boolean includeObjectsWithoutRefs,
                               final boolean separateClassloaderTree, Window parent) {
        // After a dump through heapDump, hprofDumpDone is true and hprofDumpStarted false, so the
        // first call here warns; setting hprofDumpStarted below stops later warnings.
        if (hprofDumpDone && !hprofDumpStarted) {
            showHeapDumpWarning();
        }
        hprofDumpStarted = true;
        // Stored for handleHprofResult, which passes them on when the dump is opened or sent to
        // the IDE.
        hprofFlagOne = includeObjectsWithoutRefs;
        hprofFlagTwo = separateClassloaderTree;

        final String hprofFilePath = hprofFile.getPath();
        // The dump command is the progress dialog's work, so it runs when the dialog does.
        Runnable task = () -> sessionClient.send(CommandType.HPROF_DUMP, new HprofDumpRequest(hprofFilePath, zipped));

        disposeProgressDialog();
        progressDialog = new ProgressDialog(parent, Messages.getString("please.wait.title"), false,
                ValueKind.getProgressMessage(this), null, false, task, null);
        progressDialog.setVisible(true);
    }

    private void showHeapDumpWarning() {
        FrontendUi.showSuppressibleMessage(frontend.getFrame(),
                    getMessage("heap.dumps.different.results.alert"),
                    getText("heap.dumps.different.results.message", "The HPROF snapshot format does not contain " +
                        "the complete set of references.\n\n" +
                        "Because of this deficiency, the dominator tree will have a markedly different " +
                        "top-level structure.\n\n" +
                        "Other views may show slightly different data as well."),
                    1, Feature.SNAPSHOT_TYPE_WARNING);
    }

    public File getSnapshotFile() {
        return sessionClient == null ? null : sessionClient.getSnapshotFile();
    }

    public void resetSplittingCap() {
        // Only sent when a client exists; the notification confirms the reset to the user.
        if(sessionClient != null) {
            sessionClient.send(CommandType.RESET_SPLITTING_CAP);
            frontend.getNotificationBar().showNotification(getMessage("splitting.cap.counters.reset.to.zero.label"), StatusIcons.INFO);
        }
    }

    public void setComplexityRecord(boolean complexityRecord) {
        sessionClient.send(CommandType.SET_COMPLEXITY_RECORD, new FlagRequest(complexityRecord));
    }

    public void requestComplexityData() {
        sessionClient.send(CommandType.GET_COMPLEXITY_DATA);
    }

    public ProbeInfo resolveProbe(String probeName) {
        return typeResolver.resolve(this, probeName);
    }

    public void requestClasses() {
        // Periodic polling requests use sendIfIdle; elsewhere the int that send returns is the
        // command number that responses carry in getCommandId.
        sessionClient.sendIfIdle(CommandType.GET_CLASSES);
    }

    public void requestThreadDescriptions() {
        sessionClient.sendIfIdle(CommandType.THREAD_DESCRIPTIONS);
    }

    public void requestMonitorUsageCurrent() {
        sessionClient.sendIfIdle(CommandType.MONITOR_USAGE_CURRENT);
    }

    public void requestMonitorUsageHistory() {
        sessionClient.sendIfIdle(CommandType.MONITOR_USAGE_HISTORY);
    }

    public void requestHeapUsage() {
        sessionClient.sendIfIdle(CommandType.HEAP_USAGE);
    }

    public void requestTotalHeapUsage() {
        sessionClient.sendIfIdle(CommandType.TOTAL_HEAP_USAGE);
    }

    public int setAllocationUpdate(AllocationUpdate settings) {
        // The returned command number lets callers match the response by its command id.
        return sessionClient.send(CommandType.ALLOCATION_UPDATE, settings);
    }

    public int setAllocationHotspotUpdate(AllocationHotspotUpdate settings) {
        return sessionClient.send(CommandType.ALLOCATION_HOTSPOT_UPDATE, settings);
    }

    public int expandInvocationNode(NodeExpansion nodeInfo) {
        return sessionClient.send(CommandType.EXPAND_INVOCATION_NODE, nodeInfo);
    }

    public int expandPayloadCallTreeNode(NodeExpansion nodeInfo) {
        return sessionClient.send(CommandType.EXPAND_PAYLOAD_CALLTREE_NODE, nodeInfo);
    }

    public int expandHotspotNode(NodeExpansion nodeInfo) {
        return sessionClient.send(CommandType.EXPAND_HOTSPOT_NODE, nodeInfo);
    }

    public int expandAllocationNode(final NodeExpansion cmd) {
        return sessionClient.send(CommandType.EXPAND_ALLOCATION_NODE, cmd);
    }

    public int expandAllocationHotspotNode(NodeExpansion nodeInfo) {
        return sessionClient.send(CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE, nodeInfo);
    }

    public int heapDumpDataExpandAllocationNode(final NodeExpansion cmd) {
        return sessionClient.send(CommandType.HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE, cmd);
    }

    public int heapDumpDataExpandAllocationHotspot(final HotspotExpansion cmd) {
        return sessionClient.send(CommandType.HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT, cmd);
    }

    public int invocationTreeUpdate(InvocationTreeUpdate update) {
        return sessionClient.send(CommandType.INVOCATION_TREE_UPDATE, update);
    }

    public void independentCpuTree(IndependentCpuTreeRequest payload, CommandPayload feedbackPayload) throws CommandException {
        // Unlike send, sendWithCallback delivers the agent's events for this command to
        // feedbackPayload and may throw CommandException, which reaches the caller.
        sessionClient.sendWithCallback(CommandType.INDEPENDENT_CPU_TREE, payload, feedbackPayload);
    }

    public int payloadHotspotUpdate(PayloadHotspotUpdate update) {
        return sessionClient.send(CommandType.PAYLOAD_HOTSPOT_UPDATE, update);
    }

    public int payloadCallTreeUpdate(PayloadCallTreeUpdate update) {
        return sessionClient.send(CommandType.PAYLOAD_CALLTREE_UPDATE, update);
    }

    public int hotspotTreeUpdate(HotspotTreeUpdate request) {
        return sessionClient.send(CommandType.HOTSPOT_TREE_UPDATE, request);
    }

    public void mbeanList(MBeanListRequest cmd) {
        sessionClient.send(CommandType.MBEAN_LIST, cmd);
    }

    public void mbeanData(MBeanDataRequest cmd) {
        sessionClient.send(CommandType.MBEAN_DATA, cmd);
    }

    public void mbeanOperation(MBeanOperationRequest cmd) {
        sessionClient.send(CommandType.MBEAN_OPERATION, cmd);
    }

    public void mbeanSetAttribute(MBeanAttributeRequest cmd) {
        sessionClient.send(CommandType.MBEAN_SET_ATTRIBUTE, cmd);
    }

    public void updateTelemetries() {
        // Sends the MBean and script telemetry definitions, then records the custom telemetry
        // configuration with the agent as a config modification under "customTelemetries".
        sendMBeanTelemetries();
        setScriptTelemetries(sessionClient, getFrontend().getSessionConf());

        ConfigModification addConfigModification = new ConfigModification("customTelemetries",
                getFrontend().getSessionConf().getCustomTelemetries().serialize());
        sessionClient.send(CommandType.ADD_CONFIG_MODIFICATION, addConfigModification);
    }

    private void sendMBeanTelemetries() {
        // Only telemetries in named groups with a value path, an attribute name and an object name
        // are included; the list is sent even when empty.
        List<MBeanTelemetriesPayload.Telemetry> mbeanTelemetries = new ArrayList<>();
        for (TelemetryGroupConfig telemetryGroup : getFrontend().getSessionConf().getTelemetryGroups()) {
            if (!telemetryGroup.getName().isEmpty()) {
                for (TelemetryConfig telemetry : telemetryGroup.getTelemetries()) {
                    if (telemetry instanceof MBeanTelemetryConfig) {
                        MBeanTelemetryConfig attribute = (MBeanTelemetryConfig)telemetry;
                        if (!attribute.getValuePath().isEmpty() && !attribute.getAttributeName().isEmpty() && attribute.getObjectName() != null) {
                            mbeanTelemetries.add(new MBeanTelemetriesPayload.Telemetry(telemetryGroup.getName(), attribute.getObjectName(), attribute.getAttributeName(), attribute.getValuePath()));
                        }
                    }
                }
            }
        }
        sessionClient.send(CommandType.SET_MBEAN_TELEMETRIES, new MBeanTelemetriesPayload(mbeanTelemetries));
    }

    public void onSessionActivated(boolean complain) {
        // Sends the complexity methods, warns about limited support when asked to complain and the
        // capabilities are not fully supported, then saves the config and updates the session
        // settings.
        setComplexityMethods(sessionClient, getFrontend().getSessionConf());

        if(!getCapabilities().isFullySupported() && complain) {
            MainWindow.showLimitedSupportWarning(frontend.getFrame(), false);
        }

        ConfigManager.getInstance().saveConfig();

        SessionSettings.update(getFrontend().getSessionConf());
    }

    public static void setComplexityMethods(SessionClient clientSession, SessionConfig sessionConfig) {
        // Static so it works with any client and config. Disabled methods and methods with no
        // class files are left out, and an IOException while building one entry drops only that
        // entry.
        ComplexityMethodsPayload payload = new ComplexityMethodsPayload();
        for (ComplexityConfig complexityConfig : sessionConfig.getComplexityConfig().getMethods()) {
            MethodScriptConfig methodRef = complexityConfig.getMethod();
            if (!methodRef.isEnabled()) {
                continue;
            }
            File[] classFiles = findClassFiles(sessionConfig, methodRef);
            if (classFiles.length > 0) {
                try {
                    payload.getMethods().add(
                            new ComplexityMethodsPayload.Method(methodRef.getClassName(),
                                    classFiles,
                                    complexityConfig.getTitle(),
                                    complexityConfig.getScriptText(),
                                    complexityConfig.getValueType()));
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        clientSession.send(CommandType.SET_COMPLEXITY_METHODS, payload);

        // The serialized complexity configuration is recorded with the agent after the methods
        // themselves.
        ConfigModification addConfigModification = new ConfigModification("complexityMethods",
                sessionConfig.getComplexityConfig().serialize());
        clientSession.send(CommandType.ADD_CONFIG_MODIFICATION, addConfigModification);
    }

    public static int setScriptTelemetries(SessionClient clientSession, SessionConfig sessionConfig) {
        // Collects every script telemetry whose class files exist in the script class directory;
        // the command number of the send is returned.
        ScriptTelemetriesPayload payload = new ScriptTelemetriesPayload();
        for (TelemetryGroupConfig groupConfig : sessionConfig.getTelemetryGroups()) {
            for (TelemetryConfig tConfig : groupConfig.getTelemetries()) {
                if (tConfig instanceof ScriptTelemetryConfig) {
                    ScriptTelemetryConfig telemetry = (ScriptTelemetryConfig)tConfig;
                    File[] classFiles = findClassFiles(sessionConfig, telemetry.getScript());
                    if (classFiles.length > 0) {
                        try {
                            payload.getTelemetries().add(
                                    new ScriptTelemetriesPayload.Telemetry(telemetry.getScript().getClassName(),
                                            classFiles, groupConfig.getName(), telemetry.getName()));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return clientSession.send(CommandType.SET_SCRIPT_TELEMETRIES, payload);
    }

    private static File[] findClassFiles(SessionConfig sessionConfig, ScriptConfig methodRef) {
        // An empty class name matches nothing rather than every file.
        if (methodRef.getClassName().isEmpty()) {
            return new File[0];
        }
        // Matches the class file and its nested classes: for Foo, "Foo.class" and "Foo$1.class"
        // match but "FooBar.class" does not. listFiles returns null for a missing or unreadable
        // directory, which becomes an empty array.
        File[] classFiles = sessionConfig.getScriptClassDirectory().listFiles((dir, name) ->
                name.equals(methodRef.getClassName() + ".class") ||
                        (name.startsWith(methodRef.getClassName() + "$") && name.endsWith(".class")));
        return classFiles != null ? classFiles : new File[0];
    }

    public int setDeepSize(int deepSizeLimit) {
        return sessionClient.send(CommandType.HEAP_DUMP_DATA_DEEP_SIZE_SET, new DatasetRequest(deepSizeLimit));
    }

    public int heapDump(final HeapDumpRequest cmd) {
        // Mirror of startHprofDump: warns when an HPROF dump came first and this is the first dump
        // through heapDump.
        if(hprofDumpStarted && !hprofDumpDone) {
            showHeapDumpWarning();
        }
        hprofDumpDone = true;
        return sessionClient.send(CommandType.HEAP_DUMP, cmd);
    }

    public int heapDumpCreateDataset(DatasetRequest cmd) {
        return sessionClient.send(CommandType.HEAP_DUMP_CREATE_DATASET, cmd);
    }

    public int heapDumpDataClasses(ObjectListResult list, boolean clearSelection) {
        return sessionClient.send(CommandType.HEAP_DUMP_DATA_CLASSES, new ClassesRequest(list.getId(), clearSelection));
    }

    public int heapDumpDataAllocations(ObjectListResult objectList, int limit, int referenceDepth,
                                       CallTreeNode2 callTree, List<CallTreeNode2> siblings, FilterOptions options) {
        return sessionClient.send(CommandType.HEAP_DUMP_DATA_ALLOCATIONS, new AllocationsRequest(objectList.getId(),
                limit, 0, referenceDepth, callTree, siblings).withOptions(options));
    }

    public int heapDumpDataBiggestObjects(int count, boolean containingObject, boolean mergeByClass) {
        return sessionClient.send(CommandType.HEAP_DUMP_DATA_BIGGEST_OBJECTS, new BiggestObjectsRequest(count, containingObject, mergeByClass));
    }

    public void heapDumpDataDominatedSuccessors(HeapItem dominator) {
        sessionClient.send(CommandType.HEAP_DUMP_DATA_DOMINATED_SUCCESSORS, new DominatedSuccessorsRequest(dominator));
    }

    public int heapDumpDataAllocationHotspots(ObjectListResult objectList, int limit, boolean merged, FilterOptions options, List<Long> containingObjectIds) {
        AllocationHotspotsRequest cmd = new AllocationHotspotsRequest(objectList.getId(), limit, merged, containingObjectIds);
        return sessionClient.send(CommandType.HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS, cmd.withOptions(options));
    }

    public int heapDumpDataChrono(ObjectListResult objectList) {
        return sessionClient.send(CommandType.HEAP_DUMP_DATA_CHRONO, new DatasetRequest(objectList.getId()));
    }

    public int heapDumpMergedOutgoing(ObjectListResult objectList, boolean collectStatistics, boolean mergeById) {
        return sessionClient.send(CommandType.HEAP_DUMP_MERGED_OUTGOING, new MergedReferencesRequest(objectList.getId(), collectStatistics, mergeById));
    }

    public int heapDumpMergedIncoming(ObjectListResult objectList, boolean collectStatistics, boolean mergeById) {
        return sessionClient.send(CommandType.HEAP_DUMP_MERGED_INCOMING, new MergedReferencesRequest(objectList.getId(), collectStatistics, mergeById));
    }

    public int heapDumpMergedIncomingDominators(ObjectListResult objectList, boolean collectStatistics) {
        return sessionClient.send(CommandType.HEAP_DUMP_MERGED_INCOMING_DOMINATORS, new MergedReferencesRequest(objectList.getId(), collectStatistics, true));
    }

    public int heapDumpReverseIncomingDominators(ObjectListResult objectList, boolean collectStatistics) {
        return sessionClient.send(CommandType.HEAP_DUMP_REVERSE_INCOMING_DOMINATORS, new MergedReferencesRequest(objectList.getId(), collectStatistics, true));
    }

    public void heapDumpExpandMerged(MergedPathNode initialPathObjectId, ProfilingDataListener dataListener) {
        // Sending and registering happen under the pendingResponses lock, which dispatchEventData
        // also takes to remove listeners, so a fast response cannot miss its listener.
        synchronized (pendingResponses) {
            int cmdNumber = sessionClient.send(CommandType.HEAP_DUMP_EXPAND_MERGED, new ExpandMergedRequest(initialPathObjectId));
            pendingResponses.put(cmdNumber, dataListener);
        }
    }

    public int heapDumpDataSingleIncomingReferences(final long objectId, final boolean mergeByClass, final int offset, final int count) {
        return sessionClient.send(CommandType.HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES,
                new ReferencesRequest(objectId, mergeByClass, null, offset, count));
    }

    public int heapDumpDataSingleOutgoingReferences(final long objectId, Set<Long> incomingObjectIds, final boolean mergeByClass, final int offset, final int count) {
        return sessionClient.send(CommandType.HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES,
                new ReferencesRequest(objectId, mergeByClass, incomingObjectIds, offset, count));
    }

    private void heapDumpDataStringData(long objectId, ProfilingDataListener dataListener) {
        synchronized(pendingResponses) {
            // Same registration under the lock; the shared stringCallback waits for this response.
            int cmdNumber = sessionClient.send(CommandType.HEAP_DUMP_DATA_STRING_DATA, new ObjectIdRequest(objectId));
            pendingResponses.put(cmdNumber, dataListener);
        }
    }

    public void heapDumpDataToString(ToStringRequest objectId, ProfilingDataListener dataListener) {
        synchronized(pendingResponses) {
            int cmdNumber = sessionClient.send(CommandType.HEAP_DUMP_DATA_TO_STRING, objectId);
            pendingResponses.put(cmdNumber, dataListener);
        }
    }

    public synchronized LongKeyMap<String> getStringValues(LongSet objectIds) {
        // Without a heap dump an empty map is returned and no request is sent.
        if(!sessionClient.isHeapDumpAvailable()) {
            return LongMaps.empty();
        }

        final LongKeyHashMap<String> result = new LongKeyHashMap<>();

        // Synchronized so the shared stringCallback serves one request at a time; each id blocks
        // until its string arrives, and without a connection the callback returns at once with
        // null, which is left out of the map.
        objectIds.forEach(objectId -> {
            stringCallback.request(objectId);
            if(stringCallback.getValue() != null) {
                result.put(objectId, stringCallback.getValue());
            }
        });
        return result;
    }

    public synchronized HeapItem getHeapItem(long objectId) {
        // Blocks until the heap item response arrives; null when the command cannot be sent or a
        // recoverable event ends the wait without data.
        HeapItemResponse data = new BlockingRequest().request(
                CommandType.HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA,
                new ObjectIdRequest(objectId),
                HeapItemResponse.class);
        if(data != null) {
            return data.getHeapItem();
        }
        else {
            return null;
        }
    }

    public int heapDumpDataHeapItem(ObjectListResult list, boolean isFirst, int itemIndex,
                                    HeapItemSortOrder sortType, boolean ascending) {
        // The first request of a list and its follow-ups use different commands.
        return sessionClient.send(isFirst ? CommandType.HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA :
                CommandType.HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA,
                new HeapItemRequest(list.getId(),
                itemIndex, sortType, ascending));
    }

    public void heapDumpPathToRoot(long objectId, int limit, boolean usePhantomReferences,
                                   boolean nonStrongReferences, boolean weakSoftReferences) {
        sessionClient.send(CommandType.HEAP_DUMP_PATH_TO_ROOT,
                new PathToRootRequest(objectId, limit, usePhantomReferences, nonStrongReferences, weakSoftReferences));
    }

    public int heapDumpPathBetweenObjects(PathBetweenObjectsRequest request) {
        return sessionClient.send(CommandType.HEAP_DUMP_PATH_BETWEEN_OBJECTS, request);
    }

    public void requestJavaScriptTree() {
        sessionClient.send(CommandType.GET_JAVA_SCRIPT_TREE, null);
    }

    public void requestTelemetryData() {
        sessionClient.sendIfIdle(CommandType.TELEMETRY_DATA);
    }

    public int monitorUsageStats(final MonitorStatsRequest statsInvocation) {
        return sessionClient.send(CommandType.MONITOR_USAGE_STATS, statsInvocation);
    }

    public void requestProbeTelemetries() {
        sessionClient.send(CommandType.GET_PROBE_TELEMETRIES_DATA, null);
    }

    public int getProbeEventData(String probeName) {
        return sessionClient.send(CommandType.GET_PROBE_EVENT_DATA, new ProbeEventRequest(probeName));
    }

    public int setProbeTracking(final ProbeTrackingRequest cmd) {
        return sessionClient.send(CommandType.SET_PROBE_TRACKING, cmd);
    }

    public void runGc() {
        sessionClient.send(CommandType.RUN_GC);
        frontend.getNotificationBar().showNotification(getMessage("garbage.collection.triggered.label"),
                RunGcAction.smallIcon);
    }

    public void markHeap() {
        try {
            // The notification is shown from the command's callback once the agent processes it.
            sessionClient.sendWithCallback(CommandType.HEAP_DUMP_MARK_OLD, null, event -> {
                frontend.getNotificationBar().showNotification(
                        getHtml("all.instances.old",
                                "All instances that are currently on the heap<br/>" +
                                "have been marked as old."),
                        MarkHeapAction.smallIcon);
            });

            // The bookmark is added only if sending succeeded, because a CommandException skips
            // the rest of the block and is ignored.
            AnalysisViewHolder viewHolder = frontend.getViewHolder();
            viewHolder.addBookmark(new Bookmark(BookmarkType.MARK_HEAP, viewHolder.getCurrentTime()),
                    viewHolder);
        }
        catch (CommandException e) {
        }
    }

    public void setViewFilter(ModeResolver filter) {
        // Stored locally for isFilterEnabled and getViewFilter, sent to the agent, then the views
        // refresh.
        viewFilter = filter;
        ViewFilterRequest cmd = new ViewFilterRequest(viewFilter);

        sessionClient.send(CommandType.SET_VIEW_FILTER, cmd);

        frontend.getViewHolder().refresh();
    }

    public ModeResolver getViewFilter() {
        return viewFilter;
    }

    public void enableTriggers(boolean enable) {
        FlagRequest cmd = new FlagRequest(enable);
        sessionClient.send(CommandType.ENABLE_TRIGGERS, cmd);
    }

    public void enableTriggerGroups(boolean enable, List<String> guids) {
        TriggerGroupsRequest cmd = new TriggerGroupsRequest(enable, guids);
        sessionClient.send(CommandType.ENABLE_TRIGGER_GROUPS, cmd);
    }

    public void setRecordAlloc(boolean record) {
        sessionClient.send(CommandType.SET_RECORD_ALLOC, new FlagRequest(record));
    }

    public void setRecordCpu(boolean record) {
        sessionClient.send(CommandType.SET_RECORD_CPU, new FlagRequest(record));

        // Enabling CPU recording also refreshes the CPU section at once.
        if(record) {
            frontend.getViewHolder()
                    .getSection(CpuViewSection.class)
                    .update(false, false);
        }
    }

    public void setTraceRecord(boolean includeStackTraces, boolean recordLocalVariables,
                               int maxTimeSpentDuringStackTraceRecordingMs) {
        sessionClient.send(CommandType.SET_TRACE_RECORD, new TraceRecordRequest(
                includeStackTraces, recordLocalVariables,
                maxTimeSpentDuringStackTraceRecordingMs));

        // Disabling stack traces also sends GET_TRACES.
        if(!includeStackTraces) {
            requestTraces();
        }
    }

    public void requestTraces() {
        sessionClient.send(CommandType.GET_TRACES);
    }

    public LoadInfo fetchLoadInfo() {
        // Blocks until the load info response arrives; null when the command cannot be sent or a
        // recoverable event ends the wait.
        return new BlockingRequest().request(
                CommandType.GET_LOAD_INFO_CONNECTED,
                null, LoadInfo.class);
    }

    public ExecutionSitesResponse getExecutionSites(ExecutionSitesRequest request) {
        return new BlockingRequest().request(CommandType.GET_EXECUTION_SITES,
                request, ExecutionSitesResponse.class);
    }

    /**
     * The main window this session belongs to; set in the constructor and used by nearly every
     * method.
     */
    private MainWindow frontend;

    public MainWindow getFrontend() {
        return frontend;
    }

    public void setRecordMonitors(boolean record) {
        SessionConfig sessionConfig = frontend.getSessionConf();

        // The monitor thresholds from the session config travel with the recording flag.
        sessionClient.send(CommandType.SET_RECORD_MONITORS, new MonitorRecordingRequest(record,
                sessionConfig.getMonitorBlockingThreshold(),
                sessionConfig.getMonitorWaitingThreshold()));
    }

    public void getOutlierDetection(OutlierDetectionRequest request) {
        sessionClient.send(CommandType.GET_OUTLIER_DETECTION, request);
    }

    public void requestThreadDump(boolean detectLocks) {
        sessionClient.send(CommandType.THREAD_DUMP, new ThreadDumpRequest(detectLocks));
    }

    public void setRecordProbeData(ProbeRecordingRequest request) {
        sessionClient.send(CommandType.SET_RECORD_PROBE_DATA, request);
    }

    public boolean isFilterEnabled(String filterName) {
        return viewFilter.isEnabled(filterName);
    }

    // Handles save results, failed data requests and HPROF dump results
    private void dispatchResponse(AgentComEvent event) {
        // Runs before any listener sees the event, because dispatchEventData calls it first; save
        // and HPROF results move to the event thread.
        ProfilingData response = event.getData();
        if (response instanceof ArchiveWriter) {
            runOnEdt(() -> handleSaveResult(response));
        }
        else if (response instanceof DataRequest) {
            DataRequest request = (DataRequest)response;
            // Only fatal failures disconnect; other failed requests still reach the listeners.
            if(request.isFatal()) {
                disconnectWithReason(EventType.UNRECOVERABLE_ERROR,
                        request.getErrorMessage());
            }
        }
        else if (response instanceof HprofDumpResult) {
            runOnEdt(() -> handleHprofResult(response));
        }
    }

    private void handleHprofResult(ProfilingData response) {
        HprofDumpResult result = (HprofDumpResult)response;
        // The progress dialog of startHprofDump closes whatever the outcome.
        closeProgressDialog();

        // LOCAL_RECOVERABLE shows where the dump was saved and still goes on to open it; any other
        // status except OK only reports the error.
        if(result.getStatus() == SaveResult.Status.LOCAL_RECOVERABLE) {
            FrontendUi.showMessageBox(frontend.getFrame(),
                    getMessage("hprof.snapshot.not.saved.alert"),
                    describeHprofError(result) +
                            (result.getErrorMessage() != null ? ("\n\n" + result.getErrorMessage()) : "") +
                            "\n\n" + buildText("hprof.snapshot.saved.to",
                                    "Snapshot was saved to\n{0,comment:file path}").format(result.getFile()), 0);
        }
        else if(result.getStatus() != SaveResult.Status.OK) {
            FrontendUi.showMessageBox(frontend.getFrame(),
                    getMessage("hprof.snapshot.not.saved.alert"), describeHprofError(result) +
                            (result.getErrorMessage() != null ? ("\n\n" + result.getErrorMessage()) : ""), 0);
            return;
        }

        // The dump goes to a connected IDE that has a profiling command; otherwise it opens in the
        // main window with the options saved by startHprofDump.
        if(frontend.getIdeCommunicator() != null && frontend.getProfilingCommand() != null &&
                frontend.getIdeCommunicator().isConnected()) {
            frontend.getIdeCommunicator().sendHeapDump(frontend.getProfilingCommand(), result.getFile(),
                    hprofFlagOne, hprofFlagTwo);
        }
        else {
            FrontendApplication.getInstance().getMainWindow(false).openHeapDump(
                    result.getFile(), hprofFlagOne, hprofFlagTwo, true);
        }
    }

    private String describeHprofError(HprofDumpResult result) {
        return buildText("hprof.snapshot.not.saved.message",
                "An error occurred while saving the HPROF snapshot to\n{0,comment:file path}").format(result.getTargetPath());
    }

    private void handleSaveResult(final ProfilingData response) {
        // Closes the progress dialog left open by saveSnapshotFile and reports the outcome;
        // pendingSnapshotFile is cleared at the end whatever the status.
        closeProgressDialog();
        frontend.setCursorOverride((Cursor)null);

        final ArchiveWriter result = (ArchiveWriter)response;
        switch (result.getStatus()) {
            case OK:
                File backupFile = result.getBackupFile();
                // A backup file means a name collision with the analysis cache location; the
                // template picks "directory" for 0 and "file" for 1.
                if (backupFile != null) {
                    FrontendUi.showMessageBox(frontend.getFrame(),
                        getMessage("snapshot.saved.to.file.alert"),
                        buildText("snapshot.saved.to.file.message",
                                "There was an existing {0,choice,0#directory|1#file} " +
                                "whose name collided with " +
                                "the {0,choice,0#directory|1#file} name\n" +
                                "for the heap dump analysis cache. " +
                                "A backup has been created at\n\n" +
                                "{1,comment:file path}" +
                                "\n\n" +
                                "with the original contents of the {0,choice,0#directory|1#file}.").format(backupFile.isDirectory() ? 0 : 1, backupFile),
                        1);
                } else {
                    if (pendingSnapshotFile != null) {
                        runLater(() -> {
                            frontend.setSavedSnapshotFile(pendingSnapshotFile);

                            File calculatedAnalysis = result.getAnalysisDirectory();
                            if (calculatedAnalysis != null && calculatedAnalysis.isDirectory()) {
                                frontend.getSessionState().runAfterLoad(renameAnalysisFolder(calculatedAnalysis, pendingSnapshotFile));
                            }

                            frontend.updateTitle();

                            frontend.addRecentSnapshot(pendingSnapshotFile);

                            frontend.getNotificationBar().showNotification(getMessage("snapshot.taken.before.jvm.exit.label"),
                                    SaveSnapshotAction2.smallIcon);
                        });
                    } else {
                        frontend.getNotificationBar().showNotification(getMessage("snapshot.saved.successfully.label"),
                                SaveSnapshotAction2.smallIcon);
                    }
                }
                break;

            case GENERAL:
                FrontendUi.showMessageBox(frontend.getFrame(), getMessage("error.occurred.during.saving.alert"), null, 0);
                break;

            case TEMP_FILE:
                FrontendUi.showMessageBox(frontend.getFrame(), getMessage("error.saving.snapshot.alert"),
                        buildText("error.saving.snapshot.temp.file.message",
                                "The selected file could not be created. " +
                                        "The snapshot has been saved to\n\n{0,comment:file path}").format(result.getTempFile()), 0);
                break;

            default:
                break;
        }

        pendingSnapshotFile = null;
    }

    private static Runnable renameAnalysisFolder(File calculatedAnalysis, File pendingSnapshotFile) {
        // Returns a task that moves the computed analysis next to the snapshot: for /data/run.snap
        // the target is /data/run.snap.analysis, and an existing directory there is deleted first.
        return () -> {
            File target = new File(pendingSnapshotFile.getAbsolutePath() + ".analysis");
            if (target.isDirectory()) {
                FileUtils.delete(target, false);
            }

            // When renaming fails, the folder is copied instead, and the source is deleted in
            // finally even if copying fails.
            if (!calculatedAnalysis.renameTo(target)) {
                System.err.println("could not rename " + calculatedAnalysis);
                try {
                    FileUtils.copy(calculatedAnalysis, target);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    FileUtils.delete(calculatedAnalysis, true);
                }
            }
        };
    }

    private void dispatchEventData(final AgentComEvent event) {
        // Handles special responses, widens the time range and records counts, then delivers the
        // event.
        dispatchResponse(event);

        frontend.getViewHolder().updateTimeRange(sessionClient.getFirstTimestamp(), sessionClient.getLastTimestamp());

        ProfilingData response = event.getData();
        ProfilingDataEvent eventObject = new ProfilingDataEvent(this, response);

        if (response instanceof CountedResponse) {
            final CountedResponse counted = (CountedResponse)response;
            final int count = counted.getCount();

            // A zero count leaves the previous count in place.
            if(count > 0) {
                resultCounts.put(counted.getClass(), count);
            }
        }

        ProfilingDataListener listener;

        // A listener registered for this command number takes the event alone and is removed;
        // otherwise every callback for the response's exact class gets it in priority order.
        synchronized (pendingResponses) {
            listener = pendingResponses.remove(response.getCommandId());
        }

        if(listener != null) {
            listener.profilingDataAvailable(eventObject);
        }
        else {
            List<ListenerEntry> listenerList = null;

            synchronized (dataCallbacks) {
                List<ListenerEntry> list = dataCallbacks.get(response.getClass());

                if(list != null) {
                    // The list is copied under the lock and notified outside it, so callbacks can
                    // add or remove listeners while being notified.
                    listenerList = new ArrayList<>(list);
                }
            }

            if(listenerList != null) {
                for (ListenerEntry listener1 : listenerList) {
                    listener1.getListener().profilingDataAvailable(eventObject);
                }
            }
        }
    }

    private String errorMessage;

    private void updateConnectedUi() {
        // Marks the session connected and enables the actions that fit a live session or a
        // snapshot.
        frontend.getViewHolder().refresh();

        connected = true;

        SessionAction sessionAction = frontend.getSessionAction();
        if(controlsSessionAction()) {
            sessionAction.setConnected();
        }

        frontend.getRestartAction().update();

        boolean snapshotSession = openingSnapshot;

        frontend.getFindAction().setEnabled(true);
        frontend.getAddBookmarkAction().setEnabled(true);
        frontend.getEditBookmarksAction().setEnabled(true);
        frontend.getExportViewAction().setEnabled(true);

        frontend.getProfilingSettingsAction().refresh();

        frontend.getStatusBar().setStartTime(getTimestamp());
        // The heap dump format follows the agent's capabilities.
        frontend.getHeapDumpAction().setFormat(getCapabilities().usesPhdFormat() ? SnapshotFormat.PHD : SnapshotFormat.HPROF);

        // Live sessions get status 1 and all live actions; snapshots get status 4 and allow saving
        // only when a file is open.
        if(!snapshotSession) {
            frontend.getStatusBar().setStatus(1);
            frontend.getSaveSnapshotAction().setEnabled(true);
            frontend.getHeapDumpAction().setEnabled(true);
            frontend.getRunGcAction().setEnabled(true);
            frontend.getMarkHeapAction().setEnabled(true);
            frontend.getThreadDumpAction().setEnabled(true);
            frontend.getProfilingSettingsAction().setEnabled(true);
            frontend.getTriggerAction().setEnabled(true);
        }
        else {
            frontend.getSaveSnapshotAction().setEnabled(frontend.getOpenedFile() != null);
            frontend.getStatusBar().setStatus(4);
        }
    }

    private boolean controlsSessionAction() {
        // False only when an IDE communicator exists and a save started by startSnapshotSave is
        // pending.
        return frontend.getIdeCommunicator() == null || pendingSnapshotFile == null;
    }

    public int getSentBytes() {
        return sessionClient.getSentBytes();
    }

    public long getReceivedBytes() {
        return sessionClient.getReceivedBytes();
    }

    public long getReadBytes() {
        return sessionClient == null ? 0 : sessionClient.getReadBytes();
    }

    public long getWrittenBytes() {
        return sessionClient == null ? 0 : sessionClient.getWrittenBytes();
    }

    public long getTimeInServer() {
        return sessionClient == null ? 0 : sessionClient.getTimeInServer();
    }

    public void waitForResponses() {
        sessionClient.waitForResponses();
    }

    public void awaitResponse(Class<? extends ProfilingData> type) {
        // Blocks the caller until the next response of this class arrives, then unregisters; an
        // interrupt ends the wait early with the stack trace printed.
        CountDownLatch latch = new CountDownLatch(1);
        ProfilingDataListener callback = event -> latch.countDown();
        // Priority -1 places this listener before callbacks registered with the default 0.
        addCallback(type, callback, -1);
        try {
            latch.await();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        removeCallback(type, callback);
    }

    public void ping(Runnable edtCode) {
        // edtCode runs on the event thread once the agent answers this ping; registration happens
        // under the lock before the response can be dispatched.
        synchronized (pendingResponses) {
            int cmdNumber = sessionClient.send(CommandType.PING, null);
            pendingResponses.put(cmdNumber, (ProfilingDataListener)event -> runLater(edtCode));
        }
    }

    public void abortConnection() {
        sessionClient.abort();
    }

    public boolean isReconnectable() {
        return sessionClient.isReconnectable();
    }

    public void applyNewSettings(Window parent) {
        // The progress dialog's work reconnects with the new settings; a bookmark marks the change
        // in the timeline.
        Runnable task = () -> {
            // Immediate cancellation keeps the status timer running, so the elapsed time keeps
            // counting across the reconnect.
            cancelTimers(true);
            resetStatus();
            // The tunnel is suspended around the close and resumed afterwards, so the new
            // connection can reuse it.
            if (sshTunnel != null) {
                sshTunnel.suspend();
            }
            try {
                sessionClient.close(false);
            }
            catch (InterruptedException | IOException e) {
                reportError(e);
            }
            if (sshTunnel != null) {
                sshTunnel.resume();
            }
            // The views are cleared on the event thread while this task continues.
            runLater(() -> {
                AnalysisViewHolder viewHolder = frontend.getViewHolder();
                viewHolder.clearData();
                viewHolder.resetViews();
            });
            try {
                Thread.sleep(300);
            }
            catch (InterruptedException e) {
            }
            // Set before the new client starts, so its PARAMETERS_SET finishes the change and
            // CONNECTION_ESTABLISHED is ignored.
            applyingSettings = true;
            // The old client's port is passed so the reconnection goes to the same agent port.
            connectWith(new LoadInfoHandler(), sessionClient.getPort());
            sessionClient.start();
            AnalysisViewHolder viewHolder = frontend.getViewHolder();
            viewHolder.addBookmark(new Bookmark(BookmarkType.PROFILING_SETTINGS_UPDATED, viewHolder.getCurrentTime()),
                    frontend.getViewHolder());
        };

        disposeProgressDialog();
        progressDialog = new ProgressDialog(parent, Messages.getString("please.wait.title"), false,
                getMessage("applying.new.profiling.settings.label"), null, false, task, null);
        progressDialog.setVisible(true);
    }

    public long getMonitorTag(int monitorId) {
        // Blocks until the tag arrives; without a connection it returns 0, the callback's initial
        // value.
        return new LongResultCallback().request(CommandType.GET_MONITOR_TAG, new MonitorTagRequest(monitorId));
    }

    public long getControlObjectTag(int controlObjectId, String className) {
        return new LongResultCallback().request(CommandType.GET_CONTROL_OBJECT_TAG, new ControlObjectTagRequest(className, controlObjectId));
    }

    public boolean isRecordingActive() {
        return sessionClient.getRecordingStatus().isRecording();
    }

    public void resetRecordingStatus() {
        sessionClient.getRecordingStatus().reset();
    }

    public RecordingStatus getRecordingStatus() {
        return sessionClient.getRecordingStatus();
    }

    public boolean isBusy() {
        return sessionClient.isBusy();
    }

    public boolean canReconnect() {
        // Requires a client with a known port whose session supports reconnecting.
        return sessionClient != null && sessionClient.getPort() > -1 && sessionClient.supportsReconnect();
    }

    public boolean isClosed() {
        return sessionClient == null || sessionClient.isClosed();
    }

    public void updateCallTreeTracking() {
        frontend.getProfilingSettingsAction().refresh();
        if (sessionClient != null) {
            SessionConfig sessionConfig = getFrontend().getSessionConf();
            if (sessionConfig != null) {
                EnumSet trackingTypes = sessionConfig.getCallTreeTrackingTypes();
                frontend.getNotificationBar().updateSessionConfig(sessionConfig);
                sessionClient.send(CommandType.CONFIGURE_CALL_TREE_TRACKING,
                        new CallTreeTrackingRequest(trackingTypes, sessionConfig.getTrackingOptions(), sessionConfig.getTrackingLimit()));
            }
        }
    }

    public synchronized void markDisconnected() {
        // Same as disconnect(false), which also notifies an IDE integration.
        disconnect(false);
    }

    public synchronized void disconnect(boolean keepDebugger) {
        // Updates the UI for a closed session: clears loading, marks disconnected, disables the
        // live actions and stops the keep-alive thread.
        AnalysisViewHolder viewHolder = frontend.getViewHolder();
        if(viewHolder.isLoading()) {
            viewHolder.setLoading(false);
        }

        connected = false;

        // Wakes any thread waiting in StringResultCallback, which would otherwise wait for a
        // response that no longer comes; it returns a null value.
        synchronized (stringCallback) {
            stringCallback.notifyAll();
        }

        frontend.onDisconnected();
        frontend.getRestartAction().setEnabled(true);

        frontend.getStatusBar().setStatus(2);

        ConsoleWindow console = frontend.getConsole();
        if (console != null) {
            console.flush();
        }

        SessionAction sessionAction = frontend.getSessionAction();

        if(controlsSessionAction()) {
            sessionAction.setDisconnected();
        }
        // Snapshot sessions leave the session action's enabled state alone.
        if(!openingSnapshot) {
            sessionAction.setEnabled(true);
        }

        frontend.getSaveSnapshotAction().setEnabled(false);
        frontend.getHeapDumpAction().setEnabled(false);
        frontend.getRunGcAction().setEnabled(false);
        frontend.getMarkHeapAction().setEnabled(false);
        frontend.getThreadDumpAction().setEnabled(false);
        frontend.getProfilingSettingsAction().setEnabled(false);
        frontend.getTriggerAction().setEnabled(false);
        frontend.getStopAction().setEnabled(false);

        frontend.getAddBookmarkAction().setEnabled(false);
        frontend.getEditBookmarksAction().setEnabled(false);

        frontend.getMainPanel().repaint();

        if (keepAliveThread != null) {
            keepAliveThread.interrupt();
        }

        IdeCommunicator communicator = frontend.getIdeCommunicator();
        AbstractProfilingCommand request = frontend.getProfilingCommand();
        // Unless keepDebugger is set, an IDE integration hears that the snapshot was saved when a
        // save is pending, or that the session closed otherwise.
        if (!keepDebugger && communicator != null && request != null) {
            if (pendingSnapshotFile != null) {
                communicator.snapshotSaved(request);
            }
            else {
                communicator.sessionClosed(request);
            }
        }
    }

    private void startTimers() {
        // The flag is set in finally, so a failure in one timer still counts as started and later
        // calls do not retry.
        if(!timersStarted) {
            try {
                startCpuTimer();
                startSamplingTimer();
                startTelemetryTimer();
            }
            finally {
                timersStarted = true;
            }
        }
    }

    private void cancelTimers(boolean immediate) {
        try {
            // With immediate set, the status timer keeps running; Timer.cancel does not interrupt
            // a task that is already running.
            if(!immediate && statusTimer != null) {
                statusTimer.cancel();
            }
            if(cpuTimer != null) {
                cpuTimer.cancel();
            }

            if(samplingTimer != null) {
                samplingTimer.cancel();
            }

            if (telemetryTimer != null) {
                telemetryTimer.cancel();
            }
        }
        finally {
            timersStarted = false;
        }
    }

    private void startStatusTimer() {
        // Daemon timer at a fixed rate of one second, starting now.
        statusTimer = new Timer(true);
        final long startTime = System.currentTimeMillis();
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Derived from the scheduled time rather than the actual run time, so the run
                // scheduled at 3000 ms shows 3 even if it executes late.
                elapsedSeconds = (int)((scheduledExecutionTime() - startTime) / 1000);

                runLater(() -> frontend.getStatusBar().setElapsedSeconds(elapsedSeconds));
            }
        }, 0, 1000);
    }

    private void startCpuTimer() {
        // Uses the CPU update interval in seconds, converted to milliseconds, as a fixed delay
        // after DEFAULT_DELAY_MS; each run refreshes only what some view reports as due.
        cpuTimer = new Timer(true);
        int cpuInterval = frontend.getSessionConf().getCpuUpdateInterval() * 1000;
        cpuTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isDue("cpu")) {
                    frontend.getViewHolder().getSection(CpuViewSection.class).update(false, false);
                }
                if (isDue("javaScript")) {
                    requestJavaScriptTree();
                }
                if (isDue("probeHotSpots") || isDue("probeCallTree")) {
                    // Probe time lines are refreshed on the event thread from this timer.
                    runLater(() -> refreshProbeTimeLines());
                }
            }
        }, DEFAULT_DELAY_MS, cpuInterval);
    }

    private void refreshProbeTimeLines() {
        for (ProbeViewSection view : frontend.getViewHolder().getSectionsOf(ProbeViewSection.class)) {

            view.refreshTimeLine();

            // Time lines always refresh; events only for probe views with auto refresh on.
            if(view.getSettings().isAutoRefresh()) {
                view.refreshEvents();
            }
        }
    }

    private void startSamplingTimer() {
        // Polls thread, monitor and heap data on the session's update interval; total heap usage
        // and allocation data are additionally throttled by isIntervalElapsed.
        samplingTimer = new Timer(true);

        int samplingInterval = frontend.getSessionConf().getUpdateInterval() * 1000;
        samplingTimer.schedule(new TimerTask() {
            // Remaining wait in milliseconds per set of response classes; an entry exists only
            // while a throttled request is waiting.
            Map<Set<Class<? extends CountedResponse>>, Integer> lastRun = new HashMap<>();
            @Override
            public void run() {
                if (isDue("threads")) {
                    requestThreadDescriptions();
                }
                if (isDue("monitorCurrent")) {
                    requestMonitorUsageCurrent();
                }
                if (isDue("monitorHistory")) {
                    requestMonitorUsageHistory();
                }
                if (isDue("heapUsage")) {
                    requestHeapUsage();
                }
                if (isDue("allObjects") &&
                        isIntervalElapsed(TotalHeapUsageResponse.class)) {
                    requestTotalHeapUsage();
                }
                if (isDue("allocations") &&
                        isIntervalElapsed(AllocationTreeResponse.class, AllocationHotspotsResponse.class)) {
                    frontend.getViewHolder().getSection(MemoryViewSection.class).update(true);
                }
            }

            // Throttles requests for responses whose previous results were large
            @SafeVarargs
            private final boolean isIntervalElapsed(Class<? extends CountedResponse>... types) {
                // With a largest count of 1000 and a 2000 ms interval, the first call stores
                // 10*1000-2000 = 8000 and returns false; later calls store 6000, 4000, 2000, and
                // the fifth reaches 0, removes the entry and returns true, so the request runs
                // every fifth tick. A count of 100 gives -1000, so every tick runs; no recorded
                // count never throttles.
                Integer countIntervalMs = maxCountFor(types);

                if(countIntervalMs != null) {
                    int intervalMs;
                    Set<Class<? extends CountedResponse>> requestTypes = new HashSet<>(Arrays.asList(types));
                    Integer dueAfterMs = lastRun.get(requestTypes);
                    if(dueAfterMs != null) {
                        intervalMs = dueAfterMs - samplingInterval;
                    }
                    else {
                        intervalMs = TIME_SCALE * countIntervalMs - samplingInterval;
                    }

                    if(intervalMs > 0) {
                        lastRun.put(requestTypes, intervalMs);
                        return false;
                    }
                    else {
                        if(dueAfterMs != null) {
                            lastRun.remove(requestTypes);
                        }
                        return true;
                    }
                }
                else {
                    return true;
                }
            }
        }, DEFAULT_DELAY_MS, samplingInterval);
    }

    private void startTelemetryTimer() {
        // Shares the update interval with the sampling timer but runs on its own thread; here
        // probe time lines are refreshed on the timer thread itself.
        telemetryTimer = new Timer(true);
        int samplingInterval = frontend.getSessionConf().getUpdateInterval() * 1000;
        telemetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isDue("telemetry")) {
                    requestTelemetryData();
                }
                if (isDue("probeTelemetries")) {
                    requestProbeTelemetries();
                }

                if (isDue("probeTimeLine")) {
                    refreshProbeTimeLines();
                }

                if (isDue("mbeanData")) {
                    frontend.getViewHolder().getSection(MBeanViewSection.class).getBrowser().refreshTelemetries();
                }
            }
        }, DEFAULT_DELAY_MS, samplingInterval);
    }

    private boolean isDue(String id) {
        // True as soon as any registered view needs the update with this id; debug output names
        // the first such view.
        synchronized (dataListeners) {
            for (UpdatableView dataListener : dataListeners) {
                if(dataListener.needsUpdate(id)) {
                    if(SessionClient.DEBUG) {
                        System.err.println(dataListener.getClass().getName() + " triggers " + id);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    private void handleConnectionLost() {
        // Separates an exited JVM from an unexpected loss. With the matching warning preference
        // enabled, a dialog with a suppress checkbox appears; otherwise a status bar alert appears
        // whose action shows the same dialog without the checkbox.
        if (sessionClient.getJvmState() == JvmState.DEAD) {
            if (ConfigManager.getInstance().getPreferences().getDialogSetting(Feature.VM_EXIT_WARNING).isEnabled()) {
                showJvmExitedAlert(true);
            }
            else {
                frontend.getStatusBar().showAlert(getMessage("jvm.has.exited.label"), new AbstractAction() {
                    {
                        putValue(SMALL_ICON, Icons.WARNING);
                    }
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        showJvmExitedAlert(false);
                    }
                });
            }
        }
        else {
            if (ConfigManager.getInstance().getPreferences().getDialogSetting(Feature.VM_CRASH_WARNING).isEnabled()) {
                showConnectionLostAlert(true);
            }
            else {
                // The status text blames the network only for remote attach.
                String message = frontend.getSessionConf().getConnectionType() != SessionType.REMOTE_ATTACH ?
                        getMessage("jvm.terminated.unexpectedly.label") :
                        getMessage("network.connection.lost.label");

                frontend.getStatusBar().showAlert(message, new AbstractAction() {
                    {
                        putValue(SMALL_ICON, Icons.ERROR);
                    }
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        showConnectionLostAlert(false);
                    }
                });
            }
        }
    }

    private void showJvmExitedAlert(boolean checkbox) {
        FrontendUi.showSuppressibleMessageBox(frontend.getFrame(), getMessage("jvm.exited.alert"),
            getText("jvm.exited.message", "The JVM has exited. Some profiling information will not be available.\n\n" +
                    "You can prevent the JVM from exiting or automatically switch to a snapshot\n" +
                    "by changing the \"JVM exit action\" in the \"Session Startup\" dialog."),
                2, checkbox ? Feature.VM_EXIT_WARNING : null);
    }

    private void showConnectionLostAlert(boolean checkbox) {
        FrontendUi.showSuppressibleMessageBox(frontend.getFrame(), getMessage("connection.lost.alert"),
            buildConnectionLostMessage(),
            0, checkbox ? Feature.VM_CRASH_WARNING : null);
    }

    private String buildConnectionLostMessage() {
        // The remote text ends in its own blank line, so strategies are appended directly; the
        // local text gets a blank line added first.
        String message;
        if (frontend.getSessionConf().getConnectionType() == SessionType.REMOTE_ATTACH) {
            message = getText(
                    "connection.lost.remote.attach.message",
                    "The network connection has been lost. The JVM might have terminated unexpectedly.\n\n" +
                            "If the JVM has crashed, please try the following strategies:\n\n");
            message += buildRecoveryStrategies();
        }
        else {
            message = getText("connection.lost.message",
                    "The JVM has terminated unexpectedly. Please try the following strategies:");
            message += "\n\n" + buildRecoveryStrategies();
        }
        return message;
    }

    private String buildRecoveryStrategies() {
        // Local attach suggests turning off class sharing when the JVM uses it and a local attach
        // strategy otherwise; other live sessions get the class sharing strategy only when the
        // session reports it. The heap and settings strategies are added in every case.
        StringBuilder recoveryStrategies = new StringBuilder();

        if (frontend.getSessionConf().getConnectionType() == SessionType.LOCAL_ATTACH) {
            AttachableInfo ai = getConnectableJvmOrNull();
            if (ai != null && ai.usesClassSharing()) {
                appendStrategy(getMessage("connection.lost.strategy.xshare.off"), recoveryStrategies);
            }
            else{
                appendStrategy(getMessage("connection.lost.strategy.local.attach"), recoveryStrategies);
            }
        }
        else if (sessionClient instanceof LiveSession && ((LiveSession)sessionClient).usesClassSharing()) {
            appendStrategy(getMessage("connection.lost.strategy.xshare.off"), recoveryStrategies);
        }

        appendStrategy(getMessage("connection.lost.strategy.reduce.xmx"), recoveryStrategies);

        appendStrategy(getMessage("connection.lost.strategy.change.profiling.settings"), recoveryStrategies);

        return recoveryStrategies.toString();
    }

    private void appendStrategy(String label, StringBuilder recoveryStrategies) {
        // Separates entries with a blank line only between them, so three labels give "* a", blank
        // line, "* b", blank line, "* c".
        if(recoveryStrategies.length() > 0) {
            recoveryStrategies.append("\n\n");
        }
        recoveryStrategies.append("* ").append(label);
    }

    private AttachableInfo getConnectableJvmOrNull() {
        // A preset JVM wins over the attach dialog's selection; null when neither exists.
        if(attachable != null) {
            return attachable;
        }
        if (attachDialog != null) {
            return attachDialog.getSelectedJvm();
        }
        return null;
    }

    private AttachableInfo requireConnectableJvm() {
        AttachableInfo result = getConnectableJvmOrNull();
        if(result != null) {
            return result;
        }
        else {
            // Fails with a named NullPointerException instead of letting a null reach the attach
            // code.
            throw new NullPointerException("ConnectableJvm");
        }
    }

    public void startSnapshotSave(File selectedFile) {
        // Marks the file as pending, which handleSaveResult, controlsSessionAction and disconnect
        // read, then saves it as a recent file.
        pendingSnapshotFile = selectedFile;
        saveSnapshotFile(selectedFile, true);
    }

    public void saveSnapshotFile(final File selectedFile, final boolean addAsRecent) {
        // Bookmarks the save and runs it as the progress dialog's work.
        AnalysisViewHolder viewHolder = frontend.getViewHolder();
        viewHolder.addBookmark(new Bookmark(BookmarkType.SNAPSHOT_SAVED, viewHolder.getCurrentTime()),
                viewHolder);

        final Runnable task = () -> {
            // A disconnected session or a failed start shows an error and closes the dialog; on
            // success the dialog stays open until handleSaveResult closes it when the save result
            // is dispatched.
            if(!connected || !sessionClient.saveSnapshot(selectedFile, progressMonitor, addAsRecent,
                    ConfigManager.getInstance().getPreferences().isAnalysisCachingEnabled())) {
                FrontendUi.showMessageBox(
                        frontend.getFrame(), getMessage("error.during.saving.alert"), null, 0);
                closeProgressDialog();
            }
            else {
                FrontendApplication.getInstance().addRecentFile(selectedFile);

            }
        };

        disposeProgressDialog();
        progressDialog = new ProgressDialog(frontend.getFrame(),
                Messages.getString("please.wait.title"), false,
                getMessage("saving.snapshot.label"),
                null, false, task, null);
        progressDialog.setVisible(true);
    }

    @Override
    public void profilingDataAvailable(ProfilingDataEvent event) {
        // Handles the two types registered in the constructor.
        ProfilingData response = event.getResponse();
        if (response instanceof ProfilingSettings) {
            // Non-attach live sessions on a JVM that uses class sharing with a major version below
            // 12 get a status bar warning.
            if (frontend.getSessionConf().getConnectionType().getMode() != com.zendeno.config.session.LaunchMode.ATTACH &&
                    sessionClient instanceof LiveSession) {
                if (((LiveSession)sessionClient).usesClassSharing() &&
                        sessionClient.getMajorVersion() < 12) {
                    frontend.getStatusBar().showWarning(getHtml("class.sharing.warning",
                            "DANGER! The selected JVM uses class sharing." +
                                    "<br/><br/>Under some circumstances, a bug in the " +
                                    "JVM can cause the JVM to crash." +
                                    "<br/>Start the JVM with the VM parameter" +
                                    "<br/><br/><b>-Xshare:off</b><br/><br/>" +
                                    "to avoid this problem."
                    ), Icons.WARNING, 10000);
                }
            }
        }
        else if (response instanceof ProbesResponse) {
            ProbesResponse info = (ProbesResponse)response;
            // Probe responses update the IDE's probe descriptors and the probe list.
            applyProbeDescriptors(info);

            frontend.getViewHolder().getProbeList().setProbes(info.getMetaData());
        }
    }

    private void applyProbeDescriptors(ProbesResponse info) {
        // Only changed probe sets are processed, and only when an IDE communicator exists.
        if(info.hasChanged()) {
            IdeCommunicator communicator = getFrontend().getIdeCommunicator();
            if(communicator != null) {
                List<ProbeMetaData2> sortedProbes = new ArrayList<>(info.getProbes().values());
                // Known probe types sort first by enum order and unknown ones after them by name;
                // with ordinals 3 and 1 the comparator returns 2, putting the second probe first.
                sortedProbes.sort((first, second) -> {
                    ProbeType type1 = ProbeType.findByName(first.getProbeKey());
                    ProbeType type2 = ProbeType.findByName(second.getProbeKey());
                    if (type1 == null && type2 == null) {
                        return first.getName().compareTo(second.getName());
                    }
                    if (type1 == null) {
                        return 1;
                    }
                    if (type2 == null) {
                        return -1;
                    }
                    return type1.ordinal() - type2.ordinal();
                });
                List<ProbeDescriptor> descriptors = new ArrayList<>();
                for (ProbeMetaData2 probe : sortedProbes) {
                    // Only payload probes become descriptors: known types from their ProbeType,
                    // unknown ones under the PROBES category when they have a payload name.
                    if(probe.isPayload()) {
                        ProbeType probeType = ProbeType.findByName(probe.getProbeKey());
                        if(probeType != null) {
                            descriptors.add(new ProbeDescriptor(probeType.getName(), probeType.toString(),
                                    probeType.getCategory().toString(), probeType.isServletProbe()));
                        }
                        else if(probe.getPayloadName() != null) {
                            descriptors.add(new ProbeDescriptor(probe.getProbeKey(), probe.getName(), ConfigCategory.PROBES.toString(), false));
                        }
                    }
                }
                communicator.send(new DataCommand.ProbeNameDataCommand(frontend.getProfilingCommand().getSessionId(), descriptors));
                frontend.getIdeIntegration().update();
            }
        }
    }

    public long getTimestamp() {
        return sessionClient.getStartTime();
    }

    public <P extends ProfilingData> P request(CommandType cmd, AgentChannel filter, Class<P> responseClass) {
        // Blocks until a response of responseClass arrives; null when sending fails or a
        // recoverable event ends the wait.
        return new BlockingRequest().request(cmd, filter, responseClass);
    }

    public List<Object> requestListData(String arraySchema) {
        return sessionClient == null ? null : sessionClient.getSchemaAccess().getList(arraySchema);
    }

    public String getStringValue(String objectSchema) {
        return sessionClient == null ? null : sessionClient.getSchemaAccess()
                .getString(objectSchema, new FormatOptions(true));
    }

    public ProbeRegistry getProbeRegistry() {
        return sessionClient == null ? ProbeRegistry.NONE : sessionClient.getProbeRegistry();
    }

    public FrameRef getTriggerState() {
        return sessionClient == null ? AgentCommunicationThread.UNRECORDED_CLASS : sessionClient.getTriggerState();
    }

    public DataRequest.JfrState getJfrState() {
        return sessionClient instanceof SnapshotSession ? ((SnapshotSession)sessionClient).getJfrState() : null;
    }

    public Map<String, ProbeMetaData2> getProbes() {
        return sessionClient.getProbes();
    }

    public boolean isCompressed() {
        return sessionClient == null ? false : sessionClient.isCompressed();
    }

    public DataRequestHandler createCpuGraphRequester() {
        SessionClient client = sessionClient;
        // Null without a client; otherwise graph results for CPU graph requests are shown in the
        // CPU section and probe changes refresh the probe time lines.
        return client == null ? null : new DataRequestHandler(client, new FrontendHandler() {
            @Override
            public void dataReceived(DataRequestCommand requestCommand, Object result, AgentChannel filter, CallTreeNode2 callTree) {
                if(result instanceof FilteredMethodGraph &&
                        (requestCommand instanceof DataRequestCommand.CpuGraphRequestCommand)) {
                    frontend.getViewHolder().getSection(CpuViewSection.class).getGraphView().showGraph((FilteredMethodGraph)result,
                            (DataRequestCommand.CpuGraphRequestCommand)requestCommand);
                }
            }

            @Override
            public void probeDataChanged(String localUrl) {
                refreshProbeTimeLines();
            }
        });
    }

    public void setRecordingState(AllocationSettings traceSettings) {
        // Ignored for snapshots; live sessions store the settings in the config, send them to the
        // agent and save the config.
        if(!openingSnapshot) {
            frontend.getSessionConf().setAllocationSettings(traceSettings);

            changeAllocationSettings(traceSettings);
            ConfigManager.getInstance().saveConfig();
        }
    }

    public void changeHttpClientTiming(HttpClientTiming timingConfig) {
        if(sessionClient != null) {
            sessionClient.send(CommandType.CHANGE_HTTP_CLIENT_TIMING, new HttpClientTimingRequest(timingConfig));
        }
    }

    public void changeAllocationSettings(AllocationSettings traceSettings) {
        if(sessionClient != null) {
            sessionClient.send(CommandType.CHANGE_ALLOCATION_SETTINGS, traceSettings);
        }
    }

    public boolean hasSharingState() {
        return sessionClient == null ? false : sessionClient.isHeapDumpAvailable();
    }

    public int getMaxHeapSize() {
        return sessionClient == null ? Integer.MAX_VALUE : sessionClient.getMaxHeapSize();
    }

    public ConnectionState getConnectionState() {
        return sessionClient == null ? ConnectionState.NONE : sessionClient.getConnectionState();
    }

    public CallTreeState getCallTreeState() {
        return sessionClient == null ? null : sessionClient.getCallTreeState();
    }

    public boolean isLocalAttachUnknown() {
        AgentCapabilities.Tristate local = getCapabilities().isLocal();
        // When the agent cannot tell whether it is local, the session type decides, counting only
        // local attach; otherwise the agent's answer is used.
        if (local == AgentCapabilities.Tristate.UNKNOWN) {
            SessionConfig sessionConf = frontend.getSessionConfOrNull();
            return sessionConf != null ? sessionConf.getConnectionType() == SessionType.LOCAL_ATTACH : false;
        }
        else {
            return local == AgentCapabilities.Tristate.TRUE;
        }
    }

    public boolean hasPendingData() {
        return sessionClient == null ? false : sessionClient.hasPendingData();
    }

    public boolean isHeapDumpRunning() {
        return sessionClient == null ? false : sessionClient.isHeapDumpRunning();
    }

    public LongKeyMap<ThreadInfo2> getPayloadState() {
        return sessionClient == null ? LongMaps.empty() : sessionClient.getThreadInfos();
    }

    public void findCallTreeThread(CallTreeThreadSearch request) {
        sessionClient.send(CommandType.FIND_CALL_TREE_THREAD, request);
    }

    public void findHotspotThread(HotspotThreadSearch request) {
        sessionClient.send(CommandType.FIND_HOTSPOT_THREAD, request);
    }

    public void showPendingDialogs() {
        // Disposes the current progress dialog, if any.
        disposeProgressDialog();
    }

    private void disposeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dispose();
        }
    }

    /**
     * Pairs a listener with its priority. Equality and hash use only the listener, so lookups and
     * removals ignore priority, while ordering uses only priority, so two unequal entries can
     * compare as equal.
     */
    private static class ListenerEntry implements Comparable {
        private ProfilingDataListener listener;
        private int priority;

        private ListenerEntry(ProfilingDataListener listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }

        public ProfilingDataListener getListener() {
            return listener;
        }

        public int getPriority() {
            return priority;
        }

        public int comparePriority(ListenerEntry e) {
            // Ascending order: priorities -1 and 0 give -1, so the -1 entry sorts first.
            return priority - e.priority;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) { return true; }
            if (obj == null || getClass() != obj.getClass()) { return false; }
            return listener == ((ListenerEntry)obj).listener;
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }

        @Override
        public int compareTo(Object o) {
            return comparePriority((ListenerEntry)o);
        }
    }

    /**
     * One shared instance serves getStringValues: request sends the command with this object as
     * one-shot listener and waits until the response or disconnect notifies it.
     */
    private class StringResultCallback implements ProfilingDataListener {
        String stringValue;

        public void request(long objectId) {
            stringValue = null;
            // The send happens while holding this object's monitor, and the response handler must
            // take the same monitor to notify, so the notification cannot arrive before wait
            // releases it.
            synchronized(this) {
                if(connected) {
                    heapDumpDataStringData(objectId,
                            this);
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }

        public String getValue() {
            return stringValue;
        }

        @Override
        public void profilingDataAvailable(ProfilingDataEvent event) {
            try {
                stringValue = ((StringResponse)event.getResponse()).getValue();
            }
            catch (Exception e) {
                e.printStackTrace();
                // A response that cannot be read still wakes the waiter, with "[Error]" as the
                // value.
                stringValue = "[Error]";
            }
            finally {
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }
    }

    private class LongResultCallback implements ProfilingDataListener {
        /**
         * A new instance per request; the value stays 0 when not connected or when the response
         * cannot be read.
         */
        private long pendingValue;

        public long request(CommandType cmd, AgentChannel agentChannelFilter) {
            synchronized(this) {
                if(connected) {
                    // Registered under the pendingResponses lock so the response cannot be
                    // dispatched before this listener is in place.
                    synchronized (pendingResponses) {
                        int commandId = sessionClient.send(cmd, agentChannelFilter);
                        pendingResponses.put(commandId, this);
                    }
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
            return pendingValue;
        }

        @Override
        public void profilingDataAvailable(ProfilingDataEvent event) {
            try {
                pendingValue = ((LongResponse)event.getResponse()).getValue();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }
    }

    /**
     * CONTINUE lets connecting proceed, HPROF means a dump is opened instead of a live connection,
     * and CANCEL stops.
     */
    private enum AttachResult {
        CONTINUE,
        HPROF,
        CANCEL
    }

    /**
     * Used for launched JVMs and for the reconnect in applyNewSettings: the load info is shown on
     * the event thread, this thread waits for that, and the current config becomes the settings to
     * apply.
     */
    private class LoadInfoHandler implements LoadInfoCallback {
        @Override
        public ProfilingSettings handleLoadInfo(LoadInfo info) {
            try {
                EventQueue.invokeAndWait(() -> frontend.showLoadInfo(info));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return frontend.getSessionConf().toProfilingSettings(frontend.getProfilingContext());
        }
    }

    /**
     * Sends one command and blocks until a response of the wanted class arrives or a recoverable
     * event ends the wait, which leaves null; a new instance is used per request.
     */
    private class BlockingRequest implements CommandPayload {
        private CountDownLatch latch;
        private ProfilingData result;
        private Class<? extends ProfilingData> resultClass;

        public <P extends ProfilingData> P request(CommandType cmd, AgentChannel filter, Class<P> cls) {
            this.resultClass = cls;
            result = null;
            reset();
            try {
                sessionClient.sendWithCallback(cmd, filter, this);
            }
            catch (CommandException e) {
                return null;
            }
            awaitResult();
            return cls.cast(result);
        }

        @Override
        public void comEventRaised(AgentComEvent e) {
            // isAssignableFrom also accepts subclasses of the requested class; other data is
            // ignored and the wait continues unless the event type is recoverable.
            if(e.getData() != null &&
                    resultClass.isAssignableFrom(e.getData().getClass())) {
                result = e.getData();
                latch.countDown();
            }
            else if(e.getType().isRecoverable()) {
                latch.countDown();
            }
        }

        private void reset() {
            latch = new CountDownLatch(1);
        }

        private void awaitResult() {
            try {
                latch.await();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used for attach: when load info arrives, agent parameters are merged into the config, the
     * agent's running settings are compared with the config and possibly adopted, the user
     * confirms, and an IDE hears the outcome.
     */
    private class ConnectionHandler implements LoadInfoCallback {
        /**
         * Written inside the runOnEdt block and read after it, possibly by another thread, hence
         * volatile.
         */
        private volatile boolean failed;
        private volatile SessionConfig sessionConfig;

        @Override
        public ProfilingSettings handleLoadInfo(LoadInfo info) {
            loadInfo = info;
            sessionConfig = frontend.getSessionConf();

            AgentParameters profilingParameters = info.getAgentParameters();
            if (profilingParameters != null && !profilingParameters.isEmpty()) {
                sessionConfig.applyAgentParameters(profilingParameters.getParameters());
            }

            try {
                runOnEdt(() -> {
                    // The progress dialog is hidden while the user decides and shown again further
                    // down when connecting continues.
                    closeProgressDialog();
                    if(frontend.getSessionConf() == null) {
                        failed = true;
                    }
                    else {
                        ProfilingSettings debuggerCapabilities = info.getProfilingSettings();
                        if (debuggerCapabilities != null) {
                            SessionConfig profiledSessionConfig = ConfigManager.createSessionConfig(debuggerCapabilities, 64,
                                    getCapabilities());
                            boolean hasPersistedConf = ConfigManager.getInstance().isPersisted(sessionConfig);

                            // When the differences can be applied, the running settings are
                            // adopted for a persisted config that does not ignore them, or when
                            // adoptProfiledSettings agrees; the prompt appears only if the first
                            // test fails.
                            boolean allEnabled = ConfigComparison.isApplicable(
                                    profiledSessionConfig.diff((ProfilingConfig)frontend.getSessionConf()));
                            if (allEnabled && (hasPersistedConf && !sessionConfig.isIgnoreProfiledSettings() ||
                                    adoptProfiledSettings(info.supportsRetransform()))) {
                                // A config that is not persisted is replaced by a transient copy,
                                // which then becomes the frontend's config.
                                if (!hasPersistedConf) {
                                    SessionConfig newConfig = new SessionConfig();
                                    newConfig.setTransient(true);
                                    sessionConfig.copyTo(newConfig);
                                    sessionConfig = newConfig;
                                }
                                sessionConfig.setPromptForSettings(false);
                                sessionConfig.setChanged(false);
                                profiledSessionConfig.copyPropertiesTo(sessionConfig, SessionProperty.PROFILING_SETTINGS);
                                if (!hasPersistedConf) {
                                    frontend.setSessionConf(sessionConfig);
                                }
                            }
                            else if (!allEnabled) {
                                // When the differences cannot be applied, the config is only
                                // marked unchanged.
                                sessionConfig.setChanged(false);
                            }
                        }

                        frontend.showLoadInfo(info);
                        // Refusing the load info sets both aborted and failed; an IDE then hears
                        // of the failure and the agent is sent KILL.
                        aborted = failed = !frontend.confirmLoadInfo(info);

                        IdeCommunicator communicator = frontend.getIdeCommunicator();
                        AbstractProfilingCommand request = frontend.getProfilingCommand();
                        if (failed) {
                            if (communicator != null && request != null) {
                                communicator.sessionFailed(request);
                                sessionClient.send(CommandType.KILL);
                            }
                        }
                        else {
                            if (communicator != null && request != null) {
                                communicator.sessionStarted(request);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
            }

            // On failure the tunnel is closed and null is returned instead of settings.
            if (failed) {
                if (sshTunnel != null) {
                    sshTunnel.close();
                }
                return null;
            }
            else {
                // Shows again the dialog hidden above, posted to the event queue instead of
                // blocking here.
                EventQueue.invokeLater(() -> progressDialog.setVisible(true));
            }

            // Settings come from sessionConfig, which may be the transient copy set above.
            return sessionConfig.toProfilingSettings(frontend.getProfilingContext());
        }

        private boolean adoptProfiledSettings(boolean differentSettings) {
            // Returns whether the running settings are kept. The argument is the agent's
            // retransform support: with it the user chooses, and KEEP_PREVIOUS keeps them; without
            // it an information message is shown and they are kept.
            if (differentSettings) {
                Object choice = FrontendUi.showChoice(
                        BaseFrame.findActiveFrame(),
                        getMessage("different.session.settings.alert"),
                        getText("different.session.settings.message",
                                "The JVM is already being profiled with different session " +
                                        "settings. Applying new settings takes longer than keeping the " +
                                        "current settings.\n\nDo you wish to keep the previous settings?"), SettingsChoice.KEEP_PREVIOUS,
                        SettingsChoice.KEEP_PREVIOUS, 3);
                return choice == SettingsChoice.KEEP_PREVIOUS;
            }
            else {
                DialogUtil.showMessage(BaseFrame.findActiveFrame(), getMessage("different.session.settings.alert"),
                        getText("different.session.settings.no.retransform.message",
                                "The JVM is already being profiled with different session " +
                                        "settings and does not support class retransformation.\n\n" +
                                        "To apply new settings you would have to restart the JVM."),
                        1);
                return true;
            }
        }
    }

    /**
     * Choices offered by the settings dialog; toString supplies the localized label the dialog
     * shows.
     */
    public enum SettingsChoice {
        APPLY_NEW(getMessage("apply.new.action")),
        KEEP_PREVIOUS(getMessage("keep.previous.action"));
        private String label;
        SettingsChoice(String label) {
            this.label = label;
        }
        @Override
        public String toString() {
            return label;
        }
    }
}
