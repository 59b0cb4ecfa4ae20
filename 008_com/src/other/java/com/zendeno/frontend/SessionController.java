/*
 * Runs one profiling session for the main window. It opens a connection for a launched program, a
 * local or remote attach, or a snapshot file, shows progress while the connection comes up, and
 * then turns connection events into UI updates. Callers send commands through the request methods,
 * most of which return the connection's transaction id. dispatchResponse hands each result either
 * to a one-shot listener stored under that id in pendingResponses or, failing that, to every
 * handler registered for the result's exact class, in ascending priority. After connecting, timers
 * poll the agent only for properties that some registered QuickSearchHandler reports as needing an
 * update. The fields connected, loadingSnapshot, progressDialog and connection are read by the
 * event thread, timer threads, executor threads and connection callbacks alike, and both
 * openSnapshot and connect call resetState before opening a connection.
 */
package com.zendeno.frontend;

import com.sylanex.widgets.BusyDialogRunner;
import com.sylanex.widgets.DialogResult;
import com.common.lib.gui.ProgressDialog;
import com.common.lib.gui.SwingHelper;
import com.common.lib.gui.options.Option;
import com.common.lib.gui.options.OptionList;
import com.common.lib.io.FileUtil;
import com.common.lib.util.Flags;
import com.common.lib.util.JavaVersion;
import com.common.lib.util.StringUtil;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorProvider;
import com.zendeno.agent.util.HeapDumpAnalysisFiles;
import com.zendeno.model.AnalysisCache;
import com.zendeno.model.FilterSettings;
import com.zendeno.config.monitors.MonitorSettings;
import com.zendeno.launch.SessionKind;
import com.zendeno.launch.SessionType;
import com.zendeno.settings.HelpTopics;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.core.statistics.SnapshotSource;
import com.zendeno.core.comm.AgentVersion;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.CommandSink;
import com.zendeno.core.comm.ConnectionFactory;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.RequestData;
import com.zendeno.core.comm.SnapshotConnection;
import com.zendeno.core.comm.VmState;
import com.zendeno.core.comm.events.AnalysisMode;
import com.zendeno.core.comm.events.CommEvent;
import com.zendeno.core.comm.events.CommEventKind;
import com.zendeno.core.comm.events.CommEventListener;
import com.zendeno.core.comm.events.Message;
import com.zendeno.core.comm.events.MessageListener;
import com.zendeno.core.comm.events.ProgressEvent;
import com.zendeno.core.comm.events.RequestHandler;
import com.zendeno.core.comm.events.ResultListener;
import com.zendeno.core.comm.internal.FileConnection;
import com.zendeno.core.comm.requests.AllocationHotspotRequest;
import com.zendeno.core.comm.requests.AllocationUpdateRequest;
import com.zendeno.core.comm.requests.BooleanRequest;
import com.zendeno.core.comm.requests.ExecutionSitesRequest;
import com.zendeno.core.comm.requests.ExpandNodeRequest;
import com.zendeno.core.comm.requests.HeapDumpHotspotExpandRequest;
import com.zendeno.core.comm.requests.HeapUsageRequest;
import com.zendeno.core.comm.requests.HotspotTreeRequest;
import com.zendeno.core.comm.requests.HprofDumpRequest;
import com.zendeno.core.comm.requests.InvocationTreeRequest;
import com.zendeno.core.comm.requests.MethodGraphRequest;
import com.zendeno.core.comm.requests.MonitorIdRequest;
import com.zendeno.core.comm.requests.MonitorRecordingRequest;
import com.zendeno.core.comm.requests.MonitorUsageStatsRequest;
import com.zendeno.core.comm.requests.PayloadHotspotRequest;
import com.zendeno.core.comm.requests.ProbeEventRequest;
import com.zendeno.core.comm.requests.ProbeRecordingRequest;
import com.zendeno.core.comm.requests.ProbeTrackingRequest;
import com.zendeno.core.comm.requests.ProfilingParameters;
import com.zendeno.core.comm.requests.RecordingRequest;
import com.zendeno.core.comm.requests.ThreadDumpRequest;
import com.zendeno.core.comm.requests.TraceRecordRequest;
import com.zendeno.core.comm.requests.TriggerGroupsRequest;
import com.zendeno.core.comm.requests.ViewFilterRequest;
import com.zendeno.core.comm.requests.heap.AllocationsRequest;
import com.zendeno.core.comm.requests.heap.DatasetRequest;
import com.zendeno.core.comm.requests.heap.HeapAllocationHotspotsRequest;
import com.zendeno.core.comm.requests.heap.HeapDumpRequest;
import com.zendeno.core.comm.requests.heap.HeapItemRequest;
import com.zendeno.core.comm.requests.heap.IncomingReferencesRequest;
import com.zendeno.core.comm.requests.heap.ObjectIdRequest;
import com.zendeno.core.comm.requests.heap.PathBetweenObjectsRequest;
import com.zendeno.core.comm.requests.heap.ReferencesRequest;
import com.zendeno.core.comm.requests.heap.Request;
import com.zendeno.core.comm.requests.heap.ShapeBase;
import com.zendeno.core.comm.response.ClassIdContext;
import com.zendeno.core.comm.response.ClassListResponse;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.ExecutionSitesResponse;
import com.zendeno.core.comm.response.HeapDumpDataToStringResponse;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.HeapItemResponse;
import com.zendeno.core.comm.response.HprofDumpResponse;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.core.comm.response.MonitorIdResponse;
import com.zendeno.core.comm.response.ObjectTrackingData;
import com.zendeno.core.comm.response.PayloadInfoResponse;
import com.zendeno.core.comm.response.SnapshotResponse;
import com.zendeno.core.comm.response.SubscriptionList;
import com.zendeno.core.comm.response.UnrecoverableErrorInfo;
import com.zendeno.core.comm.response.data.DataSet;
import com.zendeno.core.model.AllocationFilter;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.FieldFilter;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapObjectRef;
import com.zendeno.core.model.ObjectKind;
import com.zendeno.core.model.SubscriptionType;
import com.zendeno.core.model.ViewEvent;
import com.zendeno.core.model.ViewEventType;
import com.zendeno.core.util.Latch;
import com.zendeno.core.util.collections.maps.HashIdNameMap;
import com.zendeno.core.util.collections.maps.IdNameMap;
import com.zendeno.frontend.actions.AttachDetachAction;
import com.zendeno.frontend.attach.AttachPanel;
import com.zendeno.frontend.attach.JvmProcess;
import com.zendeno.frontend.elevation.ElevationHelper;
import com.zendeno.frontend.filters.matching.ViewFilterMatcher;
import com.zendeno.frontend.ide.IdeCommunicator;
import com.zendeno.frontend.output.AgentOutputDialog;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.views.MemoryView;
import com.zendeno.frontend.views.ProbeView;
import com.zendeno.frontend.views.QuickSearchHandler;
import com.zendeno.frontend.views.probes.ProbeViews;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import static javax.swing.JOptionPane.ERROR_MESSAGE;
import static javax.swing.JOptionPane.INFORMATION_MESSAGE;
import static javax.swing.JOptionPane.WARNING_MESSAGE;

/**
 * Serves as the connection's event listener, as a message handler for its own ProfilingParameters
 * and PayloadInfoResponse results, and as the source of agent version and probe descriptors for
 * other components.
 */
public class SessionController implements CommEventListener, MessageListener, SnapshotSource, DescriptorProvider {
  /**
   * Delay in milliseconds before the first run of the CPU, thread and telemetry timers. The memory
   * timer ignores it and fires at once.
   */
  private static final int INITIAL_DELAY_MS = 2000;
  /**
   * Divisor used by updateInstanceScale: every full 100000 instances in a class list adds one step
   * to pollDivisor, up to a cap of 10.
   */
  private static final int INSTANCES_PER_PRIORITY_STEP = 100000;

  /**
   * Shared by the snapshot branch of showConnectionProgress and by the fallback in
   * handleProgressInfo, so both show the same text.
   */
  private static final String EXTRACTING_MESSAGE = "Extracting snapshot ...";

  private MainWindow frontend;
  /**
   * Replaced by each call to startSnapshotLoad or openConnection. Many methods below dereference
   * it without a null check, so they can be used only after a session has been opened.
   */
  private SnapshotConnection connection;

  /**
   * Cached pool that runs executeOnConnection tasks and the delayed process kill in
   * performDisconnect, so neither blocks the caller.
   */
  private final Executor executor = Executors.newCachedThreadPool();

  /**
   * Ticks once per second and only updates the elapsed time. cancelTimers(true) leaves it running,
   * so the elapsed time continues across a reconfiguration.
   */
  private Timer memoryTimer;
  private Timer cpuTimer;
  private Timer threadTimer;
  private Timer telemetryTimer;

  /**
   * Synchronized set of handlers polled by isTriggered. Iteration in isTriggered holds the set's
   * own lock, which is the lock the synchronized-set wrapper uses for its methods.
   */
  private final Set<QuickSearchHandler> triggerListeners;
  /**
   * Handler lists keyed by the exact result class. dispatchResponse looks up result.getClass(), so
   * a handler registered for a superclass does not receive subclass results.
   */
  private final Map<Class<? extends CommResult>, List<PrioritizedListener>> messageHandlers;
  /**
   * Maps a transaction id to a one-shot listener. dispatchResponse removes the entry when the
   * matching result arrives, so each listener sees at most one result.
   */
  private final Map<Integer, MessageListener> pendingResponses;
  /**
   * Plain HashSet without locking. It receives progress events that have no ResultListener pending
   * for their transaction.
   */
  private Set<ResultListener> sessionListeners;
  /**
   * Set to true in enableSessionControls and to false in endSession. The blocking reader classes
   * check it before they wait, so they return at once when no session is up.
   */
  private boolean connected = false;
  private boolean loadingSnapshot = false;
  private boolean hprofSnapshot = false;
  /**
   * One-shot flag set by requestHeapUsageUpdate and consumed by the next requestHeapUsage call.
   */
  private boolean heapUsageRequested = false;
  /**
   * requestMonitoringData and refreshConnection read this flag and recordAlloc to decide what to
   * refresh or re-enable.
   */
  private boolean recordCpu = false;
  private boolean recordAlloc = false;
  /**
   * Last error type passed to handleConnectionError. finishConnection reads it to choose the
   * failure text after the progress dialog closes.
   */
  private CommEvent.Type lastError;
  /**
   * Written by the memory timer's thread and read through getElapsedSeconds.
   */
  private int elapsedSeconds;
  private LocalLauncher launchHelper;
  private ProcessLauncher remoteAttachHelper;
  private ProgressDialog progressDialog;
  /**
   * A null value means that no view filter was set in this session. resetState clears it.
   */
  private String[] viewFilter;
  /**
   * Set by disconnects and by a cancelled or failed progress dialog. When true,
   * handleConnectionError does not show the JVM exit or crash notice for a lost connection.
   */
  private boolean cancelled = false;

  private final StringContentReader stringReader;
  private final StringResolver heapStringResolver;

  private boolean launchFailed;
  /**
   * The thread timer runs the total-heap and allocation updates only on ticks divisible by this
   * value. It only grows within a session and is reset to 1 by resetState.
   */
  private int pollDivisor = 1;

  private KeepAliveThread keepAliveThread;
  /**
   * Created anew by each resetState. It is passed both to the snapshot connection and to
   * saveSnapshot.
   */
  private AnalysisSettings snapshotSession;
  private AnalysisOptionsDialog reuseDialog;
  /**
   * While true, PROGRESS_INFO events are not routed to handleProgressInfo, so save progress does
   * not overwrite the saving dialog.
   */
  private boolean saving;
  /**
   * True while showApplyingSettings reconnects. It makes comEventRaised ignore
   * CONNECTION_ESTABLISHED and finish the reconnect on PARAMETERS_SET instead.
   */
  private boolean reconfiguring;
  /**
   * Cache mode read from the general snapshot settings in resetState. loadSnapshotFile downgrades
   * it to NONE for a snapshot that is not on a local drive.
   */
  private CommandSink cacheLocation;
  /**
   * cachingHeapDump becomes true once a progress event reports an analysis mode other than NONE
   * during a load that does not reuse an existing analysis.
   */
  private boolean cachingHeapDump, reuseAnalysis;
  /**
   * Created lazily by selectLocalAttachTarget. The LOCAL_ATTACH branches below read its selected
   * process and so depend on that method having run.
   */
  private AttachPanel attachDialog;
  /**
   * LoadInfo received in the last attach handshake. resetState clears it.
   */
  private LoadInfo attachRequest;

  /**
   * Registers this object at priority 0 for ProfilingParameters and PayloadInfoResponse results,
   * so onEvent receives them through the normal class dispatch.
   */
  public SessionController(MainWindow frontend) {
    this.frontend = frontend;

    launchHelper = new LocalLauncher(frontend);
    remoteAttachHelper = new ProcessLauncher(frontend);

    triggerListeners = Collections.synchronizedSet(new HashSet<QuickSearchHandler>());
    messageHandlers = new HashMap<Class<? extends CommResult>, List<PrioritizedListener>>();
    pendingResponses = new HashMap<Integer, MessageListener>();
    sessionListeners = new HashSet<ResultListener>();

    stringReader = new StringContentReader();
    heapStringResolver = new StringResolver();

    registerHandler(ProfilingParameters.class, this);
    registerHandler(PayloadInfoResponse.class, this);
  }

  public MainWindow getFrontend() {
    return frontend;
  }

  public boolean isConnected() {
    return connected;
  }

  public boolean isLoadingSnapshot() {
    return loadingSnapshot;
  }

  /**
   * True only while a snapshot load is in progress for a file without the ZendeNo extension.
   */
  public boolean isHprofSnapshotLoading() {
    return loadingSnapshot && hprofSnapshot;
  }

  public boolean isLaunchFailed() {
    return launchFailed;
  }

  public String[] getViewFilter() {
    return viewFilter;
  }

  public int getElapsedSeconds() {
    return elapsedSeconds;
  }

  public int getPollDivisor() {
    return pollDivisor;
  }

  public boolean isCachingHeapDump() {
    return cachingHeapDump;
  }

  public LoadInfo getAttachRequest() {
    return attachRequest;
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  /**
   * Locks the set explicitly, matching the lock that isTriggered holds while it iterates.
   */
  public void addTriggerListener(QuickSearchHandler handler) {
    synchronized (triggerListeners) {
      triggerListeners.add(handler);
    }
  }

  public void removeTriggerListener(QuickSearchHandler handler) {
    synchronized (triggerListeners) {
      triggerListeners.remove(handler);
    }
  }

  /**
   * Registers at priority 0, which is dispatched after negative priorities and before positive
   * ones.
   */
  public void registerHandler(Class<? extends CommResult> messageClass, MessageListener handler) {
    registerPrioritizedHandler(messageClass, handler, 0);
  }

  /**
   * Creates the list on first use and skips a handler that is already registered. Because equality
   * compares only the handler, a second registration keeps the old priority. The list is sorted
   * ascending after each add. Example: priorities 5, -1 and 0 end up in the order -1, 0, 5.
   * Collections.sort is stable, so handlers with equal priority keep their registration order.
   */
  public void registerPrioritizedHandler(Class<? extends CommResult> messageClass, MessageListener handler, int prio) {
    synchronized (messageHandlers) {
      List<PrioritizedListener> list = messageHandlers.get(messageClass);

      if (list == null) {
        list = new ArrayList<PrioritizedListener>();
        messageHandlers.put(messageClass, list);
      }

      PrioritizedListener ph = new PrioritizedListener(handler, prio);

      if (!list.contains(ph)) {
        list.add(ph);
      }

      if (list.size() > 1) {
        Collections.sort(list);
      }
    }
  }

  public void unregisterHandler(Class<? extends CommResult> messageClass, MessageListener handler) {
    synchronized (messageHandlers) {
      List<PrioritizedListener> list = messageHandlers.get(messageClass);

      if (list != null) {
        // The priority in the probe object does not matter, because PrioritizedListener.equals
        // compares only the handler.
        list.remove(new PrioritizedListener(handler, 0));
      }
    }
  }

  /**
   * Removes the handler from the list of every result class. Empty lists stay in the map.
   */
  public void unregisterAllHandlers(MessageListener handler) {
    synchronized (messageHandlers) {
      for (List<PrioritizedListener> l : messageHandlers.values()) {
        if (l != null) {
          l.remove(new PrioritizedListener(handler, 0));
        }
      }
    }
  }

  /**
   * Not synchronized, unlike the handler maps. handleProgressInfo iterates this set.
   */
  public void addSessionListener(ResultListener handler) {
    sessionListeners.add(handler);
  }

  public void removeSessionListener(ResultListener handler) {
    sessionListeners.remove(handler);
  }

  /**
   * Only closes the connection. The field keeps pointing at the closed object, which
   * performDisconnect and showApplyingSettings still use afterwards.
   */
  public void closeConnection() {
    if (connection != null) {
      connection.close();
    }
  }

  /**
   * Returns false when the user cancels a dialog in loadSnapshotFile. Otherwise it returns the
   * result of startSession, which depends on the progress dialog.
   */
  public boolean openSnapshot(boolean wait, File snapshotFile, boolean reuseAnalysis) {
    resetState();

    if (!loadSnapshotFile(snapshotFile, reuseAnalysis)) {
      return false;
    }

    return startSession(wait);
  }

  /**
   * Returns true on the early exits too: a rejected local attach on an old Java, no attach target
   * chosen, or a cancelled launch dialog (which also sets launchFailed). Only startSession can
   * make it return false.
   */
  public boolean connect(boolean wait) {
    FilterSettings filterSettings = frontend.getSessionSettings();
    SessionKind kind = filterSettings.getSessionKind();

    // This check runs before resetState, so a rejected local attach leaves the previous session
    // state untouched.
    if (kind == SessionKind.LOCAL_ATTACH && !JavaVersion.isJava6OrHigher()) {
      MessageDialogs.showMessage(frontend.getFrame(), "Local attach sessions are only supported if you run " +
          "the ZendeNo GUI with Java 1.6 or higher.", ERROR_MESSAGE);
      return true;
    }

    resetState();

    SessionType sessionType = kind.getType();

    switch (sessionType) {
      case ATTACH:
        if (!attachLocalSession(wait)) {
          return true;
        }

        break;

      case LAUNCH:
        if (!launchLocalProgram(wait)) {
          launchFailed = true;
          return true;
        }

        break;

      default:
        // Any session type other than ATTACH or LAUNCH throws, with the type's name as the
        // message.
        throw new RuntimeException(sessionType.toString());
    }

    return startSession(wait);
  }

  /**
   * showConnectionProgress prepares the dialog, or in no-GUI mode starts the connection directly.
   * In no-GUI mode this returns true without waiting. Otherwise finishConnection shows the dialog
   * and reports whether it was not cancelled.
   */
  private boolean startSession(boolean wait) {
    if (!showConnectionProgress(wait)) {
      return false;
    }

    if (FrontendApplication.getInstance().isNoGui()) {
      return true;
    }
    else {
      return finishConnection(wait);
    }
  }

  /**
   * Clears all per-session state and UI before a new connection. Both openSnapshot and connect
   * call it before opening a connection.
   */
  private void resetState() {
    attachRequest = null;
    loadingSnapshot = false;
    hprofSnapshot = false;
    cachingHeapDump = false;
    reuseAnalysis = false;
    snapshotSession = new AnalysisSettings(frontend.getViewManager(), this);
    pollDivisor = 1;
    // Re-reading the cache mode here means a previous snapshot's downgrade to NONE does not carry
    // over into the next session.
    cacheLocation = AnalysisCache.getInstance().getGeneralSettings().getSnapshotSettings().getCacheMode();
    launchFailed = false;

    final FilterSettings filterSettings = frontend.getSessionSettings();
    viewFilter = null;
    cancelled = false;
    frontend.setCurrentFile(null);
    frontend.setSessionInfo(null);
    frontend.getStatusBar().setElapsedTime(-1);
    frontend.getViewManager().setConnecting(true);
    frontend.getStartSessionAction().setEnabled(true);

    SessionKind k = filterSettings.getSessionKind();

    // Detach is enabled for launched sessions, or for a remote attach that starts the remote side.
    // The && binds tighter than ||, so isRemoteStart only qualifies REMOTE_ATTACH.
    frontend.getAttachDetachAction().setDetachEnabled(
        k.getType() == SessionType.LAUNCH ||
        k == SessionKind.REMOTE_ATTACH && filterSettings.isRemoteStart()
    );

    // Probe views are rebuilt from the current probe configuration each time a session starts.
    ProbeViews.initialize(filterSettings.getProbeConfig().getProbes(), frontend);
  }

  /**
   * Returns false if the user cancels either the non-local-drive prompt, the keep-or-recalculate
   * choice, or the options dialog. On success the file connection is already being opened.
   */
  private boolean loadSnapshotFile(File snapshotFile, boolean reuseAnalysis) {
    loadingSnapshot = true;
    Flags.reset();
    this.reuseAnalysis = reuseAnalysis;
    // Any file not ending in the ZendeNo snapshot extension, compared case-insensitively, is
    // treated as HPROF.
    hprofSnapshot = !snapshotFile.getName().toLowerCase().endsWith(SnapshotFormat.ZENDENO.getDottedExtension());

    if (hprofSnapshot) {
      // An HPROF file switches the main window to its HPROF views through a synthetic action event
      // and names the session after the file.
      frontend.getHprofViewsAction().actionPerformed(new ActionEvent(this, 0, null));
      frontend.getSessionSettings().setName("HPROF snapshot \"" + snapshotFile.getName() + "\"");
    }

    // Asked only when caching is enabled. Answer 0 means "Proceed Without Caching", and any other
    // answer, including closing the dialog, cancels the load.
    if (cacheLocation != CommandSink.NONE && !FileUtil.isLocal(snapshotFile)) {
      int answer = MessageDialogs.showOptionDialog(frontend.getFrame(),
          "<html>The snapshot is <b>not located on a local drive</b>." +
              "<br><br>" +
              "This means that the heap dump analysis cannot be cached in the same directory." +
              "<br>" +
              "It is recommended that you copy the snapshot file to a local directory first.",
          new String[] { "Proceed Without Caching", "Cancel" }, 2);

      if (answer != 0) {
        return false;
      }

      cacheLocation = CommandSink.NONE;
    }

    // Stays null when an existing analysis is kept or when reuseAnalysis is false.
    // startSnapshotLoad then takes its no-options branch.
    SnapshotOptions options = null;

    if (reuseAnalysis) {
      boolean analysisExists = HeapDumpAnalysisFiles.exists(snapshotFile);

      if (analysisExists) {
        OptionList list = new OptionList(
            Arrays.asList(
                new Option("Keep existing analysis")
                    .setDescription("The existing analysis will be used. The snapshot will be opened much more quickly.")
                    .setResult(DialogResult.NO)
                    .setDefault(true),

                new Option("Customize heap dump analysis options")
                    .setDescription("The existing analysis will be discarded and " +
                        "a new analysis your will be calculated.")
                    .setResult(DialogResult.YES)))
            .setTitle("Heap Dump Analysis Exists")
            .setMessage("The analysis of the heap dump can take a long time for large snapshots." +
                "<br><br>" +
                "Do you wish to recalculate the existing heap dump analysis with different options?");

        // A null answer means the dialog was dismissed, and the load is aborted. YES discards the
        // existing analysis and falls through to the options dialog. Any other answer, such as the
        // default NO, keeps the existing analysis.
        Object answer = MessageDialogs.showOptionList(frontend.getFrame(), list, true);

        if (answer == null) {
          return false;
        }
        else if (answer == DialogResult.YES) {
          analysisExists = false;
        }
        else {
          MainWindow.useExistingAnalysis();
        }
      }

      if (!analysisExists) {
        // The options dialog is created once and reused for later snapshot loads.
        if (reuseDialog == null) {
          reuseDialog = new AnalysisOptionsDialog(frontend);
        }

        reuseDialog.setVisible(true);

        if (reuseDialog.isCancelled()) {
          return false;
        }

        options = new SnapshotOptions(reuseDialog.isSkipAnalysis(), reuseDialog.isForceRecalculation());
      }
    }

    startSnapshotLoad(snapshotFile, options);
    return true;
  }

  /**
   * Synchronized like openConnection, so two threads cannot replace the connection field at the
   * same time.
   */
  private synchronized void startSnapshotLoad(File snapshotFile, SnapshotOptions options) {
    closeConnection();

    // bit flags for the snapshot connection
    int flags = 31;

    if (options != null) {
      // Whenever the user chose new analysis options, the stored analysis files for the snapshot
      // are deleted before it is opened.
      HeapDumpAnalysisFiles.delete(snapshotFile);
      flags |= 0x180;

      if (options.skipAnalysis) {
        flags |= 0x20;
      }

      if (options.forceRecalculation) {
        flags |= 0x40;
      }
    }
    else {
      flags |= 0x20 | 0x40;
    }

    connection = ConnectionFactory.openSnapshot(this, cacheLocation, snapshotFile, flags, snapshotSession, null);
    // Both recording flags are set for snapshots, so requestMonitoringData and refreshConnection
    // treat CPU and allocation data as recorded.
    recordCpu = true;
    recordAlloc = true;
  }

  /**
   * Only LOCAL_ATTACH needs a chosen process. REMOTE_ATTACH goes straight to openConnection. The
   * port -1 lets openConnection resolve the port from the session kind.
   */
  private boolean attachLocalSession(boolean wait) {
    if (frontend.getSessionSettings().getSessionKind() == SessionKind.LOCAL_ATTACH && selectLocalAttachTarget() == null) {
      return false;
    }

    openConnection(new AttachRequestHandler(wait), -1);

    return true;
  }

  /**
   * The startup dialog is shown without LoadInfo. If it is cancelled, the session is ended only
   * when the caller asked to wait.
   */
  private boolean launchLocalProgram(boolean wait) {
    if (!frontend.showStartupDialog(null)) {
      if (wait) {
        endSession();
      }

      return false;
    }

    openConnection(new LaunchRequestHandler(), -1);

    return true;
  }

  /**
   * A negative port is resolved as follows. A local attach to an already profiled JVM uses the
   * port that JVM published, and a remote attach uses the configured port. In all other cases it
   * stays negative and is passed on as is. The host is the loopback address for every kind except
   * REMOTE_ATTACH.
   */
  private synchronized void openConnection(RequestHandler requestHandler, int port) {
    closeConnection();

    FilterSettings fs = frontend.getSessionSettings();
    SessionKind kind = fs.getSessionKind();

    if (port < 0) {
      // For LOCAL_ATTACH this reads attachDialog, which exists only after selectLocalAttachTarget
      // has run.
      if (kind == SessionKind.LOCAL_ATTACH && attachDialog.getSelectedProcess().isProfiled()) {
        port = attachDialog.getSelectedProcess().getPort();
      }
      else if (kind == SessionKind.REMOTE_ATTACH) {
        port = fs.getPort();
      }
    }

    String host = kind == SessionKind.REMOTE_ATTACH ? fs.getHost() : "127.0.0.1";

    connection = ConnectionFactory.connect(host, port, fs.getTimeout(), requestHandler, this, cacheLocation);
    // Live sessions take their recording flags from the startup settings, whereas snapshots force
    // both to true.
    recordCpu = fs.isRecordCpuOnStartup();
    recordAlloc = fs.isRecordAllocOnStartup();
  }

  /**
   * Builds the dialog texts and, for launch or remote-start sessions, starts the target process
   * first. It returns false only when that start returns null. finishAction does the remaining
   * checks and then starts the connection.
   */
  private boolean showConnectionProgress(final boolean wait) {
    String statusText, progressText;
    final FilterSettings fs = frontend.getSessionSettings();
    final SessionKind kind = fs.getSessionKind();

    if (loadingSnapshot) {
      progressText = EXTRACTING_MESSAGE;
      statusText = "Opening snapshot file ...";
    }
    else {
      if (kind.getType() == SessionType.LAUNCH) {
        // launchHelper receives the port of the connection that openConnection has just created,
        // so openConnection must run before this method.
        if (launchHelper.launch(connection.getPort(), fs) == null) {
          if (wait) {
            endSession();
          }

          return false;
        }

        progressText = "Connecting to locally started program ...";
      }
      else if (kind == SessionKind.LOCAL_ATTACH) {
        progressText = "Connection to " + StringUtil.abbreviate(attachDialog.getSelectedProcess().getDisplayName(), 70) + " ...";
      }
      else if (kind == SessionKind.REMOTE_ATTACH) {
        if (fs.isRemoteStart() && remoteAttachHelper.startRemote(fs) == null) {
          if (wait) {
            endSession();
          }

          return false;
        }

        progressText = "Connection to " + fs.getHost() + ":" + fs.getPort() + " ...";
      }
      else {
        progressText = "Connection in progress ...";
      }

      statusText = "Connection status";
    }

    // Checks that the snapshot file is valid, or attaches the agent to an unprofiled local JVM,
    // and only then starts the connection. Each early return aborts the dialog on the event thread
    // and skips connection.start().
    Runnable finishAction = new Runnable() {
      public void run() {
        if (loadingSnapshot) {
          final FileConnection fileConnection = (FileConnection)connection;

          if (!fileConnection.isValid()) {
            SwingHelper.invokeLater(new Runnable() {
              public void run() {
                progressDialog.abort();
                MessageDialogs.showMessage(frontend.getFrame(), "The snapshot file " + fileConnection.getFileName() + " is corrupted.",
                    ERROR_MESSAGE);
              }
            });

            return;
          }
        }
        else if (kind == SessionKind.LOCAL_ATTACH) {
          JvmProcess p = attachDialog.getSelectedProcess();

          if (!p.isProfiled()) {
            try {
              // The agent options are trimmed before being passed to attach. The connection's port
              // tells the agent where to connect back.
              p.attach(connection.getPort(), frontend.getSessionSettings().getAgentOptions().trim());
            }
            catch (final Exception e) {
              e.printStackTrace();

              SwingHelper.invokeLater(new Runnable() {
                public void run() {
                  progressDialog.abort();
                  // If the exception message contains either of the two access-refusal texts, the
                  // elevation hint is shown. Any other message is shown inside the generic attach
                  // error text.
                  MessageDialogs.showMessageLater(frontend.getFrame(),
                      !e.getMessage().contains("Zugriff verweigert") && !e.getMessage().contains("Access is denied") ?
                        "There was an error while attaching to the selected JVM: " + e.getMessage() :
                        "<html>It is not possible to attach to an elevated process, if the ZendeNo " +
                        "GUI is not elevated itself." +
                        "<br><br>" +
                        "Please restart the ZendeNo GUI as an administrator.",
                      ERROR_MESSAGE);
                }
              });

              return;
            }
          }
        }

        connection.start();
      }
    };

    // In no-GUI mode the finish action runs synchronously on the caller's thread and no dialog is
    // created.
    if (FrontendApplication.getInstance().isNoGui()) {
      finishAction.run();
    }
    else {
      progressDialog = new ProgressDialog(
          frontend.getFrame(),
          statusText,
          false,
          progressText,
          null,
          true,
          finishAction,
          null);

      // Only local attach sessions get the extra action that shows the elevation hint.
      if (kind == SessionKind.LOCAL_ATTACH) {
        progressDialog.setAdditionalAction(new Runnable() {
          public void run() {
            ElevationHelper.showElevationHint();
          }
        });
      }

      // Cancelling the dialog only calls connection.cancel(). finishConnection does the rest once
      // the dialog has closed.
      progressDialog.setCancelAction(new Runnable() {
        public void run() {
          pauseConnection();
        }
      });
    }

    return true;
  }

  /**
   * Shows the attach panel and reads its selection afterwards. Returns null when nothing is
   * selected, or when a profiled JVM reports a negative port, which is treated as an internal
   * error.
   */
  private JvmProcess selectLocalAttachTarget() {
    if (attachDialog == null) {
      attachDialog = new AttachPanel(frontend);
    }

    attachDialog.setVisible(true);

    JvmProcess result = attachDialog.getSelectedProcess();

    if (result != null && result.isProfiled() && result.getPort() < 0) {
      MessageDialogs.showMessage(frontend.getFrame(),
          "Internal error: The profiled JVM did not publish a profiling port.",
          ERROR_MESSAGE);
      return null;
    }

    return result;
  }

  /**
   * Shows the progress dialog and afterwards reads its outcome. A cancelled or failed dialog stops
   * the connection, an error text is chosen from lastError, and startup recording and keep-alive
   * are applied on success. Returns true unless the dialog was cancelled.
   */
  private boolean finishConnection(boolean wait) {
    FilterSettings fs = frontend.getSessionSettings();

    progressDialog.setVisible(true);

    if (progressDialog.isCancelled() || progressDialog.isFailed()) {
      // With reset false, the memory timer is cancelled as well. The cancelled flag keeps a later
      // CONNECTION_LOST from showing the crash notice.
      cancelTimers(false);
      connection.cancel();
      cancelled = true;

      if (connection.isConnected()) {
        try {
          connection.disconnect(false);
        }
        catch (IOException e) {
          reportStoreError(e);
        }
      }
    }

    // Snapshot loads get no text here. A corrupt snapshot is reported by finishAction in
    // showConnectionProgress.
    if (progressDialog.isFailed() && !loadingSnapshot) {
      String text;

      if (lastError == CommEvent.Type.WRONG_LIBRARY_VERSION) {
        text = "A different version of ZendeNo has been detected on the remote side.\n" +
            "Please synchronize both installations to the same version.";

        if (fs.getSessionKind() != SessionKind.REMOTE_ATTACH || isLocalHost(fs.getHost())) {
          text += "\n\nPlease check your " + Flags.getLibraryPathVariable() + " environment variable,\n" +
              "it might contain a different version of the native library.";
        }
      }
      else if (lastError == CommEvent.Type.INVALID_LIBRARY_VERSION_ANSWER) {
        if (connection.isLive()) {
          int port = connection.getPort();

          // Port 8849 gets the text that names both the native library and the port. Any other
          // port gets the port-only text.
          if (port == 8849) {
            text = "Either an old version of the native library is used\n" +
                "or another application is listening on port " + port +".\n" +
                "Please check your " + Flags.getLibraryPathVariable() + " environment variable and " +
                "your port configuration.";
          }
          else {
            text = "Another application is listening on port " + port + ".\n" +
                "Please check your port configuration.";
          }
        }
        else {
          // A connection that is not live is a file connection, so this answer type means the
          // snapshot could not be read.
          text = "Could not read snapshot.";
        }
      }
      else if (lastError == CommEvent.Type.NO_VALID_PORT) {
        text = "No local port could be initialized for communicating " +
            "with the profiled JVM.\n" +
            "Please check the configuration of your local firewall.";
      }
      else {
        text = fs.getSessionKind().getType() == SessionType.LAUNCH ?
          "The program could not be started locally.\n" +
          "Please check your class path settings and your main class." :

          "Could not connect to " + fs.getHost() + ":" + fs.getPort() + ".\n" +
          "Please make sure that the remote address is correct, \n" +
          "the remote program is started properly and the\n" +
          "network route allows socket connections.";
      }

      MessageDialogs.showMessage(frontend.getFrame(), text, ERROR_MESSAGE);
    }

    // success depends only on cancellation. A dialog that failed without being cancelled still
    // counts as success here, after its error text has been shown.
    boolean success = !progressDialog.isCancelled();

    if (!success && wait) {
      endSession();
    }

    if (success) {
      // Startup recording is sent only if the connection is in the INITIALIZED state. For attach
      // sessions, onEvent starts recording when ProfilingParameters arrive.
      if (connection.getState() == ConnectionState.INITIALIZED) {
        if (fs.isRecordCpuOnStartup()) {
          setCpuRecording(true);
        }

        if (fs.isRecordAllocOnStartup()) {
          setAllocRecording(true);
        }
      }

      SessionKind kind = fs.getSessionKind();

      // Keep-alive runs only for APPLICATION and REMOTE_ATTACH sessions with keep-alive enabled.
      // endSession interrupts the thread.
      if ((kind == SessionKind.APPLICATION || kind == SessionKind.REMOTE_ATTACH) && fs.isKeepAlive()) {
        keepAliveThread = new KeepAliveThread(frontend);
        keepAliveThread.start();
      }
    }

    return !progressDialog.isCancelled();
  }

  private void reportStoreError(IOException e) {
    e.printStackTrace();
    MessageDialogs.showMessage(frontend.getFrame(), "The heap dump analysis could not be stored.", WARNING_MESSAGE);
  }

  private boolean isLocalHost(String host) {
    host = host.trim().toLowerCase();
    return host.equals("127.0.0.1") || host.equals("localhost");
  }

  /**
   * Discards the current connection.
   */
  public void disconnect() {
    // When the connection is busy, the disconnect runs behind a busy dialog instead of blocking
    // the UI without feedback.
    if (connection.isConnected() && connection.isBusy()) {
      Callable<Object> task = new Callable<Object>() {
        public Object call() {
          performDisconnect();
          return null;
        }
      };

      BusyDialogRunner.run(task, "Disconnecting session ...", frontend.getFrame());
    }
    else {
      performDisconnect();
    }

    // Switches back to the CPU view unless the main window is closing.
    if (!frontend.isClosing()) {
      frontend.getViewManager().getView(CpuView.class).activate();
    }
  }

  private void performDisconnect() {
    // This local variable shadows the field and captures the state before closeConnection, because
    // the reuse-remote branch below needs it.
    boolean connected = connection.isConnected();
    cancelled = true;
    cancelTimers(false);

    FilterSettings lastFilterSettings = frontend.getActiveSessionSettings();
    SessionKind lastKind = lastFilterSettings != null ? lastFilterSettings.getSessionKind() : SessionKind.UNKNOWN;

    // launched is true for LAUNCH sessions, or for remote-start sessions that do not reuse the
    // remote side. The value is passed on to disconnect.
    boolean launched = lastFilterSettings != null &&
        (lastKind.getType() == SessionType.LAUNCH ||
         lastKind == SessionKind.REMOTE_ATTACH && lastFilterSettings.isRemoteStart()
         && !lastFilterSettings.isReuseRemote());

    closeConnection();

    try {
      connection.disconnect(launched);
    }
    catch (IOException e) {
      reportStoreError(e);
    }

    // Goes through the common error path, which ends the session if it was connected. Because
    // cancelled is already true, no crash or exit notice follows.
    handleConnectionError(CommEvent.Type.UNRECOVERABLE_ERROR);

    // A snapshot is closed on the event thread. When called from another thread, invokeAndWait
    // blocks until the close has finished.
    if (loadingSnapshot) {
      Runnable task = new Runnable() {
        public void run() {
          frontend.closeSnapshot();
        }
      };

      if (EventQueue.isDispatchThread()) {
        task.run();
      }
      else {
        try {
          SwingUtilities.invokeAndWait(task);
        }
        catch (Exception e) {    // InterruptedException, InvocationTargetException
          e.printStackTrace();
        }
      }
    }
    else if (lastFilterSettings != null && lastKind == SessionKind.REMOTE_ATTACH && lastFilterSettings.isReuseRemote()) {
      if (connected) {
        remoteAttachHelper.stopRemote();
      }
    }
    else {
      // Otherwise the launched process, if any, is destroyed after 7 seconds on an executor
      // thread. An interrupt during the sleep still leads to destroy.
      final Process process = frontend.getLaunchedProcess();

      executor.execute(new Runnable() {
        public void run() {
          try {
            Thread.sleep(7000);
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }

          if (process != null) {
            process.destroy();
          }
        }
      });
    }
  }

  public boolean isConnectionActive() {
    return connection.isActive();
  }

  /**
   * Queues the monitoring requests on the caller's thread first. The executor thread then flushes
   * the connection and runs the task.
   */
  public void executeOnConnection(final Runnable task) {
    requestMonitoringData();
    executor.execute(new Runnable() {
      public void run() {
        connection.flush();
        task.run();
      }
    });
  }

  /**
   * Does nothing while disconnected. The CPU view is refreshed only when auto-update is on and CPU
   * recording is active. The other requests go out every time.
   */
  public void requestMonitoringData() {
    if (!connected) {
      return;
    }

    FilterSettings fs = frontend.getSessionSettings();
    requestThreadDescriptions();

    if (!fs.isCpuAutoUpdateDisabled() && recordCpu) {
      frontend.getViewManager().getView(CpuView.class).update(false, true);
    }

    requestTotalHeapUsage();
    requestHeapUsage();
    requestMonitorUsageCurrent();
    requestMonitorUsageHistory();
    requestTelemetryData();
  }

  public void requestHeapUsageUpdate() {
    heapUsageRequested = true;
  }

  /**
   * Runs on whatever thread the connection raises events from. UI work is handed to the event
   * thread in the helper methods.
   */
  @Override
  public void comEventRaised(final CommEvent commEvent) {
    final CommEvent.Type type = commEvent.getType();

    switch (type) {
      case PARAMETERS_SET:
        // PARAMETERS_SET matters only during a reconfiguration: it clears the flag, prepares the
        // views, closes the dialog and restarts the three polling timers. The memory timer was
        // left running by cancelTimers(true).
        if (reconfiguring) {
          reconfiguring = false;
          frontend.getViewManager().prepareReconnect();
          closeProgressDialog();
          startTimers();
          frontend.getViewManager().updateViews();
        }

        break;

      case CONNECTION_ESTABLISHED:
        // During a reconfiguration, CONNECTION_ESTABLISHED is ignored, so the session controls are
        // not enabled a second time.
        if (!reconfiguring) {
          onConnectionEstablished();
        }

        break;

      case RETRANSFORMATION_INCOMPLETE:
        MessageDialogs.showMessageLater(frontend.getFrame(),
            "<html>Not all selected classes are profiled because the PermGen space " +
                "of the garbage collector was too small." +
                "<br><br>" +
                "Please increase the PermGen space with the <b>-XX:MaxPermSize</b> VM parameter.",
                WARNING_MESSAGE);
        break;

      case UNRECOVERABLE_ERROR:
        // After showing the error dialog, this case falls through into the shared connection-error
        // handling below.
        if (commEvent.getResult() instanceof UnrecoverableErrorInfo) {
          UnrecoverableErrorInfo result = (UnrecoverableErrorInfo)commEvent.getResult();
          showUnrecoverableError(result.getThrowable(), result.getAnalysisDirectory());
        }
      case CONNECTION_LOST:
      case TIMED_OUT:
      case UNKNOWN_HOST:
      case NO_VALID_PORT:
      case WRONG_LIBRARY_VERSION:
      case INVALID_LIBRARY_VERSION_ANSWER:
        handleConnectionError(type);
        break;

      case DATA_AVAILABLE:
      case COMMAND_PROCESSED:
        // Both data results and command acknowledgements go through the same transaction-id and
        // class dispatch.
        dispatchResponse(commEvent);
        break;

      case PROGRESS_INFO:
        if (!saving) {
          handleProgressInfo(commEvent);
        }

        break;

      default:
        break;
    }
  }

  /**
   * Builds the HTML message: it names the error log file, or the terminal when there is none, adds
   * the analysis folder if given, and adds a file-descriptor hint for IOExceptions on systems
   * other than Windows and macOS. An OutOfMemoryError gets its own message instead.
   */
  public void showUnrecoverableError(final Throwable throwable, final File analysisFolder) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (throwable instanceof OutOfMemoryError) {
          MessageDialogs.showOutOfMemoryMessage();
        }
        else {
          StringBuilder builder = new StringBuilder();
          builder.append("<html>An unrecoverable error occurred: ");
          builder.append(throwable);
          builder.append("<br><br>Please see ");

          File f = FrontendApplication.getInstance().getErrorLogFile();

          if (f != null) {
            builder.append("<b>&nbsp;");
            builder.append(f);
            builder.append("&nbsp;</b>");
          }
          else {
            builder.append("the terminal");
          }

          builder.append(" for more details.");

          if (analysisFolder != null) {
            builder.append("<br><br>The heap dump analysis at <b>&nbsp;");
            builder.append(analysisFolder.getAbsolutePath());
            builder.append("&nbsp;</b><br>might be corrupted. You can delete it and try again.");
          }

          if (!Flags.isWindows() && !Flags.isMacOs() &&
              throwable instanceof IOException) {
            builder.append("<br><br><b>Please try to increase the maximum number of open file descriptors.</b>");
          }

          MessageDialogs.showMessage(frontend.getFrame(), builder.toString(), ERROR_MESSAGE);
        }
      }
    });
  }

  /**
   * Without a visible dialog, the progress goes to the pending listener for its transaction if
   * that listener is a ResultListener, otherwise to every session listener. With a visible dialog,
   * a known kind updates message, percent, skippability and details. A null kind switches to an
   * indeterminate extracting state.
   */
  private void handleProgressInfo(CommEvent commEvent) {
    CommEventKind kind = commEvent.getKind();
    int percent = commEvent.getPercent();

    if (progressDialog == null || !progressDialog.isVisible()) {
      int target = commEvent.getTransactionId();
      ProgressEvent responseData = new ProgressEvent(this, target, commEvent.getKind(), commEvent.getPercent(), commEvent.getDetails());

      MessageListener ml = pendingResponses.get(target);

      // A pending listener for this id that is not a ResultListener does not get the progress; the
      // session listeners receive it instead. The pending entry stays in place for the result.
      if (ml != null && ml instanceof ResultListener) {
        ((ResultListener)ml).onProgress(responseData);
      }
      else {
        for (ResultListener listener : sessionListeners) {
          listener.onProgress(responseData);
        }
      }
    }
    else if (kind != null) {
      progressDialog.setMessage(kind.getMessage());
      progressDialog.setProgress(percent);
      AnalysisMode mode = kind.getMode();
      progressDialog.setSkippable(mode.isSkippable());

      String reason1 = commEvent.getDetails();
      String reason2 = getCacheHint(mode);
      progressDialog.setDetails(joinMessages(reason1, reason2));

      // The first progress event with an analysis mode other than NONE marks the load as caching,
      // unless an existing analysis is being reused.
      if (mode != AnalysisMode.NONE && !reuseAnalysis) {
        cachingHeapDump = true;
      }
    }
    else {
      progressDialog.setMessage(EXTRACTING_MESSAGE);
      progressDialog.setProgress(0);
      progressDialog.setIndeterminate(true);
    }
  }

  /**
   * Joins two optional texts with a blank HTML line. Examples: ("a", null) gives "a", (null, "b")
   * gives "b", ("a", "b") gives "a<br><br>b", and two nulls give null.
   */
  public static String joinMessages(String message1, String message2) {
    if (message1 == null) {
      return message2;
    }
    else if (message2 == null) {
      return message1;
    }
    else {
      return message1 + "<br><br>" + message2;
    }
  }

  /**
   * Modes without a hint, including NONE, return null, so joinMessages leaves only the event's own
   * details.
   */
  private String getCacheHint(AnalysisMode mode) {
    switch (mode) {
      case OPTION:
        return "<small>You can skip this step by customizing the heap dump analysis options in the file chooser.</small>";

      case GENERAL_SETTING:
        return "<small>You can skip this step by customizing the heap dump analysis type in General Settings -> Snapshots.</small>";

      case INTERACTIVE:
        return "<small>You can skip this step by clicking the <b>Skip</b> button below or by customizing " +
               "the heap dump analysis options in the file chooser.</small>";

      default:
        return null;
    }
  }

  /**
   * Snapshot loads keep the progress dialog open and start no timers. Live sessions close the
   * dialog, start the elapsed-time timer and start the polling timers.
   */
  private synchronized void onConnectionEstablished() {
    frontend.onConnecting();

    MessageDialogs.runOnEventThread(new Runnable() {
      public void run() {
        enableSessionControls();
        frontend.onConnected();

        if (!loadingSnapshot) {
          closeProgressDialog();
          startMemoryTimer();
          startTimers();
        }

        frontend.getViewManager().setConnecting(false);
      }
    });
  }

  /**
   * Hiding and disposal happen later on the event thread, so the dialog may still be visible when
   * this returns.
   */
  public void closeProgressDialog() {
    if (progressDialog != null) {
      SwingHelper.invokeLater(new Runnable() {
        public void run() {
          progressDialog.setVisible(false);
          progressDialog.dispose();
        }
      });
    }
  }

  public boolean isProgressVisible() {
    return progressDialog != null && progressDialog.isVisible();
  }

  /**
   * lastError is stored at once on the calling thread, so finishConnection can read it. On the
   * event thread, a visible dialog is marked failed. Otherwise a connected session is ended, and
   * only a CONNECTION_LOST that was not caused by cancelling triggers the exit or crash notice.
   */
  private synchronized void handleConnectionError(final CommEvent.Type error) {
    lastError = error;

    MessageDialogs.runOnEventThread(new Runnable() {
      public void run() {
        AgentOutputDialog outputDialog = frontend.getOutputDialog();

        if (progressDialog != null && progressDialog.isVisible()) {
          progressDialog.setFailed();
        }
        else if (connected) {
          endSession();

          cancelTimers(false);
          frontend.getViewManager().sessionEnded();

          if (outputDialog != null) {
            outputDialog.append("\nZendeNo> Disconnected.\n");
          }

          if (error == CommEvent.Type.CONNECTION_LOST && !cancelled) {
            handleDisconnect();
          }
        }

        if (outputDialog != null) {
          outputDialog.stopUpdates();
        }
      }
    });
  }

  @Override
  public AgentVersion getVersion() {
    // Falls back to the default version before any connection exists.
    return connection != null ? connection.getVersion() : AgentVersion.getDefault();
  }

  public boolean isAgentReady() {
    return connection != null && connection.isAgentReady();
  }

  /**
   * Returns false when the connection has no subscription list. Otherwise it returns true for the
   * first subscription of the requested type.
   */
  public boolean hasActiveSubscription(SubscriptionType subscription) {
    List filters = connection.getSubscriptions();

    if (filters == null) {
      return false;
    }

    for (SubscriptionList.Subscription f : (List<SubscriptionList.Subscription>)filters) {
      if (f.getType() == subscription) {
        return true;
      }
    }

    return false;
  }

  public void requestHeapDump(String fileName, boolean header) {
    // The send-style methods below return the transaction id from the connection. A result reaches
    // a specific listener only when that id has been put into pendingResponses.
    connection.send(Command.HPROF_DUMP, new HprofDumpRequest(fileName, header));
  }

  public void requestClassList() {
    connection.request(Command.GET_CLASSES);
  }

  public void requestThreadDescriptions() {
    connection.request(Command.THREAD_DESCRIPTIONS);
  }

  public void requestMonitorUsageCurrent() {
    connection.request(Command.MONITOR_USAGE_CURRENT);
  }

  public void requestMonitorUsageHistory() {
    connection.request(Command.MONITOR_USAGE_HISTORY);
  }

  /**
   * After requestHeapUsageUpdate, one immediate request is sent with true and the flag is cleared.
   * Otherwise the request is queued through requestLater with false.
   */
  public void requestHeapUsage() {
    if (heapUsageRequested) {
      connection.send(Command.HEAP_USAGE,
          new HeapUsageRequest(true));

      heapUsageRequested = false;
    }
    else {
      connection.requestLater(Command.HEAP_USAGE,
          new HeapUsageRequest(false));
    }
  }

  public void requestTotalHeapUsage() {
    connection.request(Command.TOTAL_HEAP_USAGE);
  }

  public int sendAllocationUpdate(AllocationUpdateRequest request) {
    return connection.send(Command.ALLOCATION_UPDATE, request);
  }

  public int sendAllocationHotspotUpdate(AllocationHotspotRequest request) {
    return connection.send(Command.ALLOCATION_HOTSPOT_UPDATE, request);
  }

  public int expandInvocationNode(ExpandNodeRequest request) {
    return connection.send(Command.EXPAND_INVOCATION_NODE, request);
  }

  public int expandHotspotNode(ExpandNodeRequest request) {
    return connection.send(Command.EXPAND_HOTSPOT_NODE, request);
  }

  public int expandAllocationNode(ExpandNodeRequest request) {
    return connection.send(Command.EXPAND_ALLOCATION_NODE, request);
  }

  public int expandAllocationHotspotNode(ExpandNodeRequest request) {
    return connection.send(Command.EXPAND_ALLOCATION_HOTSPOT_NODE, request);
  }

  public int expandHeapDumpAllocationNode(ExpandNodeRequest request) {
    return connection.send(Command.HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE, request);
  }

  public int expandHeapDumpAllocationHotspot(HeapDumpHotspotExpandRequest request) {
    return connection.send(Command.HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT, request);
  }

  public int sendInvocationTreeUpdate(InvocationTreeRequest request) {
    return connection.send(Command.INVOCATION_TREE_UPDATE, request);
  }

  public int requestMethodGraph(MethodGraphRequest request) {
    return connection.send(Command.METHOD_GRAPH, request);
  }

  public int sendPayloadHotspotUpdate(PayloadHotspotRequest request) {
    return connection.send(Command.PAYLOAD_HOTSPOT_UPDATE, request);
  }

  public int sendHotspotTreeUpdate(HotspotTreeRequest request) {
    return connection.send(Command.HOTSPOT_TREE_UPDATE, request);
  }

  public int setHeapDumpDeepSize(int size) {
    return connection.send(Command.HEAP_DUMP_DATA_DEEP_SIZE_SET,
        new DatasetRequest(size));
  }

  public int sendHeapDumpRequest(HeapDumpRequest request) {
    return connection.send(Command.HEAP_DUMP, request);
  }

  public int requestHeapDumpDataset(DatasetRequest request) {
    return connection.send(Command.HEAP_DUMP_CREATE_DATASET, request);
  }

  public int requestHeapDumpClasses(HeapDumpSetData set) {
    return connection.send(Command.HEAP_DUMP_DATA_CLASSES,
        new DatasetRequest(set.getId()));
  }

  /**
   * The zero passed after startIndex is fixed for every allocations request made here.
   */
  public int requestHeapDumpAllocations(HeapDumpSetData set, int startIndex, int mode,
      AllocationFilter allocFilter, List<AllocationFilter.Entry> selectedMethods) {

    return connection.send(Command.HEAP_DUMP_DATA_ALLOCATIONS,
        new AllocationsRequest(set.getId(), startIndex, 0, mode, allocFilter, selectedMethods));
  }

  public int requestBiggestObjects(int instanceCount) {
    return connection.send(Command.HEAP_DUMP_DATA_BIGGEST_OBJECTS,
        new DatasetRequest(instanceCount));
  }

  public int requestDominatedSuccessors(long objectId) {
    return connection.send(Command.HEAP_DUMP_DATA_DOMINATED_SUCCESSORS,
        new ObjectIdRequest(objectId));
  }

  public int requestAllocationHotspots(HeapDumpSetData set, int instanceCount, boolean excludePrimitiveArrays) {
    return connection.send(Command.HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS,
        new HeapAllocationHotspotsRequest(set.getId(), instanceCount, excludePrimitiveArrays));
  }

  public int requestChronoObjects(HeapDumpSetData set) {
    return connection.send(Command.HEAP_DUMP_DATA_CHRONO,
        new DatasetRequest(set.getId()));
  }

  public int requestCumulIncomingReferences(HeapDumpSetData set, boolean reverseSort) {
    return connection.send(Command.HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES,
        new IncomingReferencesRequest(set.getId(), reverseSort));
  }

  public int requestCumulOutgoingReferences(HeapDumpSetData set) {
    return connection.send(Command.HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES,
        new DatasetRequest(set.getId()));
  }

  /**
   * The send and the map insert share the pendingResponses lock, which dispatchResponse also
   * takes. A fast result therefore cannot be dispatched before its listener is registered. The
   * same pattern is used by the async methods below.
   */
  public void requestDatasetAsync(DatasetRequest request, MessageListener handler) {
    synchronized (pendingResponses) {
      int transId = requestHeapDumpDataset(request);
      pendingResponses.put(transId, handler);
    }
  }

  public void requestIncomingReferencesAsync(HeapDumpSetData set, MessageListener handler, boolean reverseSort) {
    synchronized (pendingResponses) {
      int transId = requestCumulIncomingReferences(set, reverseSort);
      pendingResponses.put(transId, handler);
    }
  }

  public void requestOutgoingReferencesAsync(HeapDumpSetData set, MessageListener handler) {
    synchronized (pendingResponses) {
      int transId = requestCumulOutgoingReferences(set);
      pendingResponses.put(transId, handler);
    }
  }

  public int requestSingleItemReferences(long objectId, int mask, int rows) {
    return connection.send(Command.HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES,
        new ReferencesRequest(objectId, false, null, mask, rows));
  }

  public int requestFilteredItemReferences(long objectId, Set<Long> filter, int mask, int rows) {
    return connection.send(Command.HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES,
        new ReferencesRequest(objectId, true, filter, mask, rows));
  }

  private void requestSingleHeapItemData(long objectId, MessageListener listener) {
    synchronized (pendingResponses) {
      int transId = connection.send(Command.HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA,
          new ObjectIdRequest(objectId));

      pendingResponses.put(transId, listener);
    }
  }

  public void requestStringValue(Request request, MessageListener handler) {
    synchronized (pendingResponses) {
      int transId = connection.send(Command.HEAP_DUMP_DATA_TO_STRING, request);
      pendingResponses.put(transId, handler);
    }
  }

  /**
   * File connections, sessions with a loaded probe and JVMPI agents resolve each id through
   * StringContentReader, one or two round trips per object; ids without text are left out. Other
   * sessions send one batched to-string request. The method is synchronized because both readers
   * are single shared instances.
   */
  public synchronized Map<Long, String> resolveStrings(List<Long> objectIds) {
    if (!connection.isLive() || connection.isProbeLoaded() || connection.getVersion() == AgentVersion.JVMPI) {
      Map<Long, String> stringMap = new HashMap<Long, String>();

      for (Long objectId : objectIds) {
        stringReader.loadString(objectId);

        if (stringReader.getText() != null) {
          stringMap.put(objectId, stringReader.getText());
        }
      }

      return stringMap;
    }

    return heapStringResolver.fetchStrings(objectIds);
  }

  /**
   * Blocks until the HeapItemResponse arrives and returns its item.
   */
  public synchronized HeapItemDump fetchHeapItem(long objectId) {
    return new SyncRequestHandler().sendAndWait(
        Command.HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA,
        new ObjectIdRequest(objectId),
        HeapItemResponse.class).getItem();
  }

  public int requestClassData(ClassData classData) {
    return connection.send(Command.HEAP_DUMP_DATA_CLASS_DATA,
        new ObjectIdRequest(classData.getId()));
  }

  public int requestHeapItemData(HeapDumpSetData set, boolean baseData, int instanceIndex,
      FieldFilter filter, boolean valueRequest) {

    // baseData selects the first-item command, otherwise the next-item command, with the same
    // request body.
    return connection.send(baseData ?
        Command.HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA :
        Command.HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA,
        new HeapItemRequest(set.getId(), instanceIndex, filter, valueRequest));
  }

  public int requestPathToRoot(Long objectID, int maxPaths, boolean excludeWeak, boolean findAll) {
    return connection.send(Command.HEAP_DUMP_PATH_TO_ROOT,
        new ShapeBase(objectID, maxPaths, excludeWeak, findAll));
  }

  public int requestPathBetweenObjects(PathBetweenObjectsRequest request) {
    return connection.send(Command.HEAP_DUMP_PATH_BETWEEN_OBJECTS, request);
  }

  public void requestTelemetryData() {
    connection.request(Command.TELEMETRY_DATA);
  }

  public int requestMonitorUsageStats(MonitorUsageStatsRequest request) {
    return connection.send(Command.MONITOR_USAGE_STATS, request);
  }

  public void requestProbeTelemetries() {
    connection.send(Command.GET_PROBE_TELEMETRIES_DATA, null);
  }

  public int requestProbeEventData(String probeClassName) {
    return connection.send(Command.GET_PROBE_EVENT_DATA,
        new ProbeEventRequest(probeClassName));
  }

  public int setProbeTracking(ProbeTrackingRequest request) {
    return connection.send(Command.SET_PROBE_TRACKING, request);
  }

  public void runGc() {
    connection.execute(Command.RUN_GC);
  }

  /**
   * The filter is stored locally for matchesViewFilter, sent to the agent, and then the monitoring
   * views are refreshed.
   */
  public void setViewFilter(String[] filter) {
    viewFilter = filter;
    ViewFilterRequest request = new ViewFilterRequest(viewFilter);
    connection.send(Command.SET_VIEW_FILTER, request);
    requestMonitoringData();
  }

  public void setTriggersEnabled(boolean enabled) {
    BooleanRequest request = new BooleanRequest(enabled);
    connection.send(Command.ENABLE_TRIGGERS, request);
  }

  public void setTriggerGroupsEnabled(boolean enabled, List<String> groupNames) {
    TriggerGroupsRequest request = new TriggerGroupsRequest(enabled, groupNames);
    connection.send(Command.ENABLE_TRIGGER_GROUPS, request);
  }

  public void setAllocRecording(boolean enabled) {
    // The local flag is set before sending, so requestMonitoringData and refreshConnection see the
    // new state right away.
    recordAlloc = enabled;
    RecordingRequest request =
        new RecordingRequest(enabled, frontend.getSessionSettings().getRecordingOptions());

    connection.send(Command.SET_RECORD_ALLOC, request);
  }

  public void setCpuRecording(boolean enabled) {
    recordCpu = enabled;
    RecordingRequest request =
        new RecordingRequest(enabled, frontend.getSessionSettings().getRecordingOptions());

    connection.send(Command.SET_RECORD_CPU, request);

    // Enabling CPU recording also refreshes the CPU view at once.
    if (enabled) {
      frontend.getViewManager().getView(CpuView.class).update(false, false);
    }
  }

  public void setTraceRecording(boolean enabled, boolean recordTimeStamps, int maxTraceCount) {
    connection.send(Command.SET_TRACE_RECORD,
        new TraceRecordRequest(enabled, recordTimeStamps, maxTraceCount));

    // Turning trace recording off fetches the recorded traces right away.
    // setMethodStatisticsRecording does the same with method statistics.
    if (!enabled) {
      requestTraces();
    }
  }

  public void requestTraces() {
    connection.execute(Command.GET_TRACES);
  }

  /**
   * Blocks until the LoadInfo result arrives, through a temporary class handler.
   */
  public LoadInfo getLoadInfo() {
    return new SyncRequestHandler().sendAndWait(
        Command.GET_LOAD_INFO_CONNECTED,
        null,
        LoadInfo.class);
  }

  public ExecutionSitesResponse getExecutionSites(ExecutionSitesRequest request) {
    return new SyncRequestHandler().sendAndWait(
        Command.GET_EXECUTION_SITES,
        request,
        ExecutionSitesResponse.class);
  }

  public void setMethodStatisticsRecording(boolean enabled) {
    connection.send(Command.SET_RECORD_METHOD_STATISTICS,
        new BooleanRequest(enabled));

    if (!enabled) {
      requestMethodStatistics();
    }
  }

  public void setMonitorRecording(boolean enabled) {
    MonitorSettings settings = frontend.getSessionSettings().getMonitorSettings();
    connection.send(Command.SET_RECORD_MONITORS, new MonitorRecordingRequest(
        enabled, settings.getBlockingThreshold(), settings.getWaitingThreshold()));
  }

  public void requestMethodStatistics() {
    connection.execute(Command.GET_METHOD_STATISTICS);
  }

  public void requestThreadDump(boolean getMonitorData) {
    connection.send(Command.THREAD_DUMP,
        new ThreadDumpRequest(getMonitorData));
  }

  public void requestMonitorId(int monitorIndex, MessageListener listener) {
    synchronized (pendingResponses) {
      int transId = connection.send(Command.GET_MONITOR_ID,
          new MonitorIdRequest(monitorIndex));

      pendingResponses.put(transId, listener);
    }
  }

  public void setProbeDataRecording(ProbeRecordingRequest request) {
    connection.send(Command.SET_RECORD_PROBE_DATA, request);
  }

  public boolean matchesViewFilter(String classId) {
    return ViewFilterMatcher.matches(classId, viewFilter);
  }

  /**
   * Runs for every dispatched response. Only snapshot and HPROF save results lead to dialogs,
   * which are shown on the event thread.
   */
  private void handleSaveCompletion(CommEvent commEvent) {
    final CommResult result = commEvent.getResult();

    if (result instanceof SnapshotResponse) {
      SwingHelper.invokeLater(new Runnable() {
        public void run() {
          showSnapshotSaved(result);
        }
      });
    }
    else if (result instanceof HprofDumpResponse) {
      SwingHelper.invokeLater(new Runnable() {
        public void run() {
          showHprofSaved(result);
        }
      });
    }
  }

  /**
   * Clears the pending save first. For a remote attach to a non-local host, the success text adds
   * that the file is on the profiled machine.
   */
  private void showHprofSaved(CommResult result) {
    frontend.setPendingSave(null);
    HprofDumpResponse hdr = (HprofDumpResponse)result;

    if (!hdr.isSuccessful()) {
      MessageDialogs.showMessageLater(frontend.getFrame(),
          "An error occurred while saving the HPROF snapshot to\n" + hdr.getFileName(),
          ERROR_MESSAGE);
    }
    else {
      FilterSettings fs = frontend.getSessionSettings();

      MessageDialogs.showMessageLater(frontend.getFrame(),
          "HPROF snapshot was saved to\n\n" + hdr.getFileName() +

          (fs.getSessionKind() == SessionKind.REMOTE_ATTACH &&
           !isLocalHost(fs.getHost()) ? "\n\non the computer where the profiled JVM is running." : ""),
          INFORMATION_MESSAGE);
    }
  }

  /**
   * Hides the saving dialog and clears the saving flag before reporting. An OK status mentions the
   * backup when an existing file or directory collided with the analysis cache name.
   */
  private void showSnapshotSaved(CommResult result) {
    progressDialog.setVisible(false);
    saving = false;
    frontend.setPendingSave(null);
    SnapshotResponse tr = (SnapshotResponse)result;

    switch (tr.getStatus()) {
      case ERROR_OK:
        StringBuilder builder = new StringBuilder();
        builder.append("<html>Snapshot was saved to file.");
        File f = tr.getBackupFile();

        if (f != null) {
          String fileOrDir = f.isDirectory() ? "directory" : "file";
          builder.append("<br><br>There was an existing ");
          builder.append(fileOrDir);
          builder.append(" whose name collided with the ");
          builder.append(fileOrDir);
          builder.append(" name<br>for the heap dump analysis cache. A backup has been created at" +
              "<br><br><b>");
          builder.append(f);
          builder.append("</b><br><br>with the original contents of the ");
          builder.append(fileOrDir);
          builder.append(".");
        }

        MessageDialogs.showMessageLater(frontend.getFrame(), builder.toString(), INFORMATION_MESSAGE);
        break;

      case ERROR_GENERAL:
        MessageDialogs.showMessageLater(frontend.getFrame(), "An error occurred during saving.", ERROR_MESSAGE);
        break;

      case ERROR_TEMP_FILE:
        MessageDialogs.showMessageLater(frontend.getFrame(), "The selected file could not be created. The snapshot has been saved to\n" +
            tr.getTempFile(),
            ERROR_MESSAGE);
        break;

      default:
        break;
    }
  }

  /**
   * Steps in order: save-completion dialogs, a refresh of the heap dump context, the poll scale
   * for class lists, then dispatch. A listener pending for the transaction id takes the result,
   * and the class handlers are then skipped.
   */
  private void dispatchResponse(CommEvent commEvent) {
    handleSaveCompletion(commEvent);

    applyHeapDumpSettings();

    CommResult result = commEvent.getResult();
    Message msg = new Message(this, result);

    if (result instanceof ClassListResponse) {
      updateInstanceScale((ClassListResponse)result);
    }

    // a request can specify an individual listener at request time
    MessageListener messageListener;

    synchronized (pendingResponses) {
      messageListener = pendingResponses.remove(Integer.valueOf(result.getTransactionId()));
    }

    if (messageListener != null) {
      messageListener.onEvent(msg);
    }
    else {
      synchronized (messageHandlers) {
        List<PrioritizedListener> list = messageHandlers.get(result.getClass());

        if (list != null) {
          // in no-GUI mode, iterate over a copy of the listeners
          if (FrontendApplication.getInstance().isNoGui()) {
            list = new ArrayList<PrioritizedListener>(list);
          }

          for (PrioritizedListener listener : list) {
            MessageListener h = listener.getHandler();
            h.onEvent(msg);
          }
        }
      }
    }
  }

  /**
   * Sums the instance counts and maps them to a divisor between 1 and 10, never lowering the
   * current value. Examples: 350000 instances give 3, 50000 give 1, and 5000000 give 50, which is
   * capped to 10.
   */
  private void updateInstanceScale(ClassListResponse ssr) {
    long totalInstances = 0;

    for (HeapObjectRef ref : ssr.getClasses()) {
      totalInstances += ref.getInstanceCount();
    }

    pollDivisor = Math.max(pollDivisor, Math.min(10, Math.max(1, (int)(totalInstances / INSTANCES_PER_PRIORITY_STEP))));
  }

  /**
   * Runs on every response. Without a class id context or tracking data, empty maps and data sets
   * are passed, so the view manager never receives null.
   */
  private void applyHeapDumpSettings() {
    ClassIdContext classIdContext = connection.getClassIdContext();

    IdNameMap classNameMap;
    Map referenceMap;
    Map referenceListMap;
    DataSet packageIds;
    DataSet unusedClassIds;

    if (classIdContext != null) {
      classNameMap = classIdContext.getClassNames();
      referenceMap = classIdContext.getReferenceMap();
      referenceListMap = classIdContext.getReferenceListMap();
      packageIds = classIdContext.getPackageIds();
      unusedClassIds = classIdContext.getUnusedClassIds();
    }
    else {
      classNameMap = new HashIdNameMap<>();
      referenceMap = new HashMap<>();
      referenceListMap = new HashMap<>();
      packageIds = new DataSet();
      unusedClassIds = new DataSet();
    }

    ObjectTrackingData trackingData = connection.getObjectTrackingData();

    if (trackingData == null) {
      trackingData = new ObjectTrackingData();
    }

    frontend.getViewManager().setHeapDumpContext(
        classNameMap,
        referenceMap,
        referenceListMap,
        trackingData,
        packageIds,
        unusedClassIds);
  }

  /**
   * Sets connected to true after updating the views. Live-only actions are enabled only when the
   * session is not a snapshot load, and the status bar value differs between the two cases.
   */
  private void enableSessionControls() {
    frontend.getViewManager().updateViews();

    connected = true;

    frontend.getAttachDetachAction().onConnected();
    frontend.getSaveSnapshotAction().setEnabled(true);
    frontend.getStartSessionAction().setEnabled(true);
    frontend.getExportAction().setEnabled(true);
    frontend.getAddBookmarkAction().setEnabled(true);
    frontend.getEditBookmarksAction().setEnabled(true);
    frontend.getFindAction().setEnabled(true);
    frontend.getRecordingPanel().update();

    if (!loadingSnapshot) {
      frontend.getStatusBar().setStatus(1);
      frontend.getRunGcAction().setEnabled(true);
      frontend.getHeapDumpAction().setEnabled(true);
      frontend.getThreadDumpAction().setEnabled(true);
      frontend.getMarkHeapAction().setEnabled(true);

      frontend.getRecordingPanel().setEnabled(true);
    }
    else {
      frontend.getStatusBar().setStatus(4);
    }
  }

  /**
   * Ends this session.
   */
  public synchronized void endSession() {
    ViewManager viewManager = frontend.getViewManager();

    if (viewManager.isConnecting()) {
      viewManager.setConnecting(false);
    }

    // The notifyAll calls below wake threads blocked in StringContentReader and StringResolver,
    // which wait on their own monitors. These threads then return without a fresh result.
    connected = false;

    synchronized (stringReader) {
      stringReader.notifyAll();
    }

    synchronized (heapStringResolver) {
      heapStringResolver.notifyAll();
    }

    frontend.onSessionEnded();

    frontend.getStartSessionAction().setEnabled(true);
    frontend.getStatusBar().setStatus(2);

    AgentOutputDialog outputDialog = frontend.getOutputDialog();

    if (outputDialog != null) {
      outputDialog.stopUpdates();
    }

    AttachDetachAction action = frontend.getAttachDetachAction();
    action.onDisconnected();

    // For snapshot loads the attach/detach action is left in whatever state onDisconnected gives
    // it.
    if (!loadingSnapshot) {
      action.setEnabled(true);
    }

    frontend.getRunGcAction().setEnabled(false);
    frontend.getHeapDumpAction().setEnabled(false);
    frontend.getThreadDumpAction().setEnabled(false);
    frontend.getMarkHeapAction().setEnabled(false);
    frontend.getRecordingPanel().setEnabled(false);
    frontend.getAddBookmarkAction().setEnabled(false);
    frontend.getEditBookmarksAction().setEnabled(false);
    frontend.getMainPanel().repaint();

    if (keepAliveThread != null) {
      keepAliveThread.interrupt();
    }
  }

  private void startTimers() {
    startCpuTimer();
    startThreadTimer();
    startTelemetryTimer();
  }

  /**
   * With reset true, the memory timer keeps running. Cancelled timers cannot be rescheduled, so
   * every start method creates a new Timer.
   */
  private void cancelTimers(boolean reset) {
    if (!reset && memoryTimer != null) {
      memoryTimer.cancel();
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

  /**
   * The timer is a daemon, so it does not keep the JVM alive. elapsedSeconds comes from the
   * scheduled tick time: a tick scheduled 5400 ms after start gives 5.
   */
  private void startMemoryTimer() {
    memoryTimer = new Timer(true);
    final long start = System.currentTimeMillis();

    memoryTimer.scheduleAtFixedRate(new TimerTask() {
      public void run() {
        elapsedSeconds = (int)((scheduledExecutionTime() - start) / 1000);

        MessageDialogs.runOnEventThread(new Runnable() {
          public void run() {
            frontend.getStatusBar().setElapsedTime(elapsedSeconds);
          }
        });
      }
    }, 0, 1000);
  }

  private void startCpuTimer() {
    cpuTimer = new Timer(true);
    // The setting is in seconds. For example, 5 gives a period of 5000 ms. A non-positive period
    // makes Timer.schedule throw IllegalArgumentException.
    int interval = frontend.getSessionSettings().getCpuUpdateInterval() * 1000;

    cpuTimer.schedule(new TimerTask() {
      public void run() {
        if (isTriggered("cpu")) {
          frontend.getViewManager().getView(CpuView.class).update(false, false);
        }

        if (isTriggered("probeHotSpots")) {
          frontend.getViewManager().getView(ProbeView.class).update();
        }
      }
    }, INITIAL_DELAY_MS, interval);
  }

  /**
   * Counts ticks and runs the heavier heap requests only when ticks is divisible by pollDivisor.
   * With a divisor of 3, these run on ticks 3, 6, 9 and so on. The divisor is read on each tick,
   * so an increase takes effect immediately.
   */
  private void startThreadTimer() {
    threadTimer = new Timer(true);
    int interval = frontend.getSessionSettings().getUpdateInterval() * 1000;

    threadTimer.schedule(new TimerTask() {
      int ticks = 0;

      public void run() {
        ticks++;
        boolean coarseCount = ticks % pollDivisor == 0;

        if (isTriggered("threads")) {
          requestThreadDescriptions();
        }

        if (isTriggered("monitorCurrent")) {
          requestMonitorUsageCurrent();
        }

        if (isTriggered("monitorHistory")) {
          requestMonitorUsageHistory();
        }

        if (isTriggered("heapUsage")) {
          requestHeapUsage();
        }

        if (isTriggered("allObjects") && coarseCount) {
          requestTotalHeapUsage();
        }

        if (isTriggered("allocations") && coarseCount) {
          frontend.getViewManager().getView(MemoryView.class).update();
        }
      }
    }, INITIAL_DELAY_MS, interval);
  }

  /**
   * Shares the update interval with the thread timer but runs on its own daemon Timer.
   */
  private void startTelemetryTimer() {
    telemetryTimer = new Timer(true);
    int interval = frontend.getSessionSettings().getUpdateInterval() * 1000;

    telemetryTimer.schedule(new TimerTask() {
      public void run() {
        if (isTriggered("telemetry")) {
          requestTelemetryData();
        }

        if (isTriggered("probeTelemetries")) {
          requestProbeTelemetries();
        }

        if (isTriggered("probeTimeLine")) {
          frontend.getViewManager().getView(ProbeView.class).update();
        }
      }
    }, INITIAL_DELAY_MS, interval);
  }

  /**
   * Returns true as soon as any registered handler needs the property. When debugging is on, it
   * logs which handler caused the update.
   */
  private boolean isTriggered(String property) {
    synchronized (triggerListeners) {
      for (QuickSearchHandler handler : triggerListeners) {
        if (handler.needsUpdate(property)) {
          if (SnapshotConnection.DEBUG) {
            System.err.println(handler.getClass().getName() + " triggers " + property);
          }

          return true;
        }
      }
    }

    return false;
  }

  /**
   * A dead VM leads to the exit warning. Any other state leads to the crash warning, phrased as a
   * lost network connection for remote attach. If the warning is disabled in the general settings,
   * a status bar notification with an action that opens the warning is shown instead.
   */
  private void handleDisconnect() {
    if (connection.getVmState() == VmState.DEAD) {
      if (AnalysisCache.getInstance().getGeneralSettings().getWarning(HelpTopics.VM_EXIT_WARNING).isEnabled()) {
        showJvmExitWarning(true);
      }
      else {
        frontend.getStatusBar().showNotification("The JVM has exited", new AbstractAction() {
          {
            putValue(SMALL_ICON, Icons.VM_EXITED);
          }

          public void actionPerformed(ActionEvent e) {
            showJvmExitWarning(false);
          }
        });
      }
    }
    else {
      if (AnalysisCache.getInstance().getGeneralSettings().getWarning(HelpTopics.VM_CRASH_WARNING).isEnabled()) {
        showJvmCrashWarning(true);
      }
      else {
        String msg = frontend.getSessionSettings().getSessionKind() != SessionKind.REMOTE_ATTACH ?
            "The JVM has terminated unexpectedly" : "Network connection has been lost";

        frontend.getStatusBar().showNotification(msg, new AbstractAction() {
          {
            putValue(SMALL_ICON, Icons.VM_CRASHED);
          }

          public void actionPerformed(ActionEvent e) {
            showJvmCrashWarning(false);
          }
        });
      }
    }
  }

  /**
   * Passing the help topic only when showAgain is true lets the dialog offer dismissal for the
   * automatic warning but not for the one opened from the notification.
   */
  private void showJvmExitWarning(boolean showAgain) {
    MessageDialogs.showDismissableMessage(frontend.getFrame(),
        "The JVM has exited. Some profiling information will not be available.\n" +
        "You can prevent the JVM from exiting by selecting \"Keep VM alive\"\n" +
        "on the \"Miscellaneous\" tab of the profiling settings.",
        WARNING_MESSAGE,
        showAgain ? HelpTopics.VM_EXIT_WARNING : null);
  }

  private void showJvmCrashWarning(boolean showAgain) {
    MessageDialogs.showDismissableMessage(frontend.getFrame(),
        buildCrashMessage(),
        ERROR_MESSAGE,
        showAgain ? HelpTopics.VM_CRASH_WARNING : null);
  }

  private String buildCrashMessage() {
    if (frontend.getSessionSettings().getSessionKind() == SessionKind.REMOTE_ATTACH) {
      return "<html>The network connection has been lost. The JVM might have terminated " +
          "unexpectedly.<br><br>If the JVM has crashed, please try the following strategies:<br><br>" +
          buildCrashHints();
    }
    else {
      return "<html>The JVM has terminated unexpectedly. Please try the following " +
          "strategies:<br><br>" + buildCrashHints();
    }
  }

  /**
   * Local attach sessions get VM-specific hints first, based on whether the selected process runs
   * the HotSpot client VM. The general hints follow for every session kind.
   */
  private String buildCrashHints() {
    StringBuilder builder = new StringBuilder();

    if (frontend.getSessionSettings().getSessionKind() == SessionKind.LOCAL_ATTACH) {
      if (attachDialog.getSelectedProcess().isHotspotClientVm()) {
        builder.append("* Start the profiled JVM with the VM parameter <b>-Xshare:off</b><br>");
        builder.append("* Start the profiled JVM with the <b>server VM</b> instead of the client VM" + "<br>");
      }
      else {
        builder.append("* Do not use local attach mode for profiling" + "<br>");
      }
    }

    builder.append("* Reduce the -Xmx value of the profiled application" + "<br>" +
        "* Change your profiling settings (e.g. from dynamic instrumentation to sampling)");

    return builder.toString();
  }

  /**
   * Fires the saved event, then sets saving before the dialog runs the task, so progress events
   * are ignored. On failure the task closes the dialog itself. On success showSnapshotSaved closes
   * it once the SnapshotResponse arrives.
   */
  public void saveSnapshot(final File file) {
    ViewManager viewManager = frontend.getViewManager();
    viewManager.fireEvent(new ViewEvent(ViewEventType.SNAPSHOT_SAVED, viewManager.getTimestamp()), viewManager);

    Runnable task = new Runnable() {
      public void run() {
        if (!connection.saveSnapshot(file, snapshotSession)) {
          MessageDialogs.showMessage(frontend.getFrame(), "Error during saving.", ERROR_MESSAGE);
          progressDialog.setVisible(false);
          saving = false;
        }
        else {
          FrontendApplication.getInstance().addFile(file);
        }
      }
    };

    saving = true;
    progressDialog = new ProgressDialog(
        frontend.getFrame(),
        "Please wait",
        false,
        "Saving snapshot ...",
        null,
        false,
        task,
        null);

    progressDialog.setVisible(true);
  }

  /**
   * For attach sessions, the stored settings for the reported config and session id are compared
   * with the local ones. A mismatch copies the stored settings into the active settings and warns
   * the user. Startup recording is then enabled, except for JVMTI11 agents.
   */
  @Override
  public void onEvent(Message msg) {
    CommResult result = msg.getResult();

    if (result instanceof ProfilingParameters) {
      if (frontend.getSessionSettings().getSessionKind().getType() == SessionType.ATTACH) {
        ProfilingParameters parameterData = (ProfilingParameters)result;
        FilterSettings storedFilterSettings =
            AnalysisCache.forConfig(parameterData.getConfigId())
            .getSession(String.valueOf(parameterData.getSessionId()));

        FilterSettings localFilterSettings = frontend.getSessionSettings();

        if (!storedFilterSettings.matches(localFilterSettings)) {
          MessageDialogs.showMessageLater(frontend.getFrame(),
              "Some profiling settings could not be set, since the application was\n" +
                  "already running with different profiling settings.",
              WARNING_MESSAGE);

          frontend.getActiveSessionSettings().copyFrom(storedFilterSettings);
          frontend.getViewManager().updateViews();
        }

        if (connection.getVersion() != AgentVersion.JVMTI11) {
          if (localFilterSettings.isRecordCpuOnStartup()) {
            setCpuRecording(true);
          }

          if (localFilterSettings.isRecordAllocOnStartup()) {
            setAllocRecording(true);
          }
        }
      }
    }

    else if (result instanceof PayloadInfoResponse) {
      // Payload results update the view manager's payload registry with the names they carry.
      frontend.getViewManager().getPayloadRegistry().update(((PayloadInfoResponse)result).getPayloadNames());
    }
  }

  public int getPendingCount() {
    return connection.getPendingCount();
  }

  public long getBytesSent() {
    return connection.getBytesSent();
  }

  public long getBytesReceived() {
    // Unlike getPendingCount and getBytesSent, this getter and the next two return 0 when there is
    // no connection.
    return connection == null ? 0 : connection.getBytesReceived();
  }

  public long getMessageCount() {
    return connection == null ? 0 : connection.getMessageCount();
  }

  public long getLastActivityTime() {
    return connection == null ? 0 : connection.getLastActivityTime();
  }

  public void flushPending() {
    connection.flush();
  }

  public void pauseConnection() {
    connection.cancel();
  }

  public boolean isReadable() {
    return connection.isReadable();
  }

  /**
   * The task stops the polling timers but keeps the memory timer, disconnects, clears the views on
   * the event thread, pauses briefly, and reconnects with a new launch handler. reconfiguring is
   * set before the new connection opens, so its events are handled as a reconnect.
   */
  public void showApplyingSettings(Window owner) {
    progressDialog = ProgressDialog.create(
        owner,
        "Please wait",
        false,
        "Applying new profiling settings ...",
        null,
        false,
        new Runnable() {
          public void run() {
            cancelTimers(true);
            closeConnection();

            try {
              connection.disconnect(false);
            }
            catch (IOException e) {
              reportStoreError(e);
            }

            MessageDialogs.runOnEventThread(new Runnable() {
              public void run() {
                ViewManager viewManager = frontend.getViewManager();
                viewManager.clearData();
                viewManager.sessionEnded();
                viewManager.resetViews();
              }
            });

            try {
              Thread.sleep(300);
            }
            catch (InterruptedException e) {
              // ignore
            }

            reconfiguring = true;
            // connection.getPort() is evaluated on the old connection before openConnection
            // replaces the field, so the new connection reuses the old port.
            openConnection(new LaunchRequestHandler(), connection.getPort());
            connection.start();
            ViewManager viewManager = frontend.getViewManager();
            viewManager.fireEvent(new ViewEvent(ViewEventType.PROFILING_SETTINGS_UPDATED, viewManager.getTimestamp()), frontend.getViewManager());
          }
        },
        null);

    progressDialog.setVisible(true);
  }

  /**
   * Returns 0, the field's default, when no session is connected.
   */
  public long getMonitorValue(int monitorIndex) {
    LongResultReader responseHandler = new LongResultReader();
    return responseHandler.awaitLongValue(monitorIndex);
  }

  public void applySelection(AnalysisSettings selection) {
    connection.getMarkStore().setMarks(selection.getMarks());
  }

  public void fillSelection(AnalysisSettings selection) {
    // collectMarks fills the list, and the list is stored as the selection's marks.
    ArrayList items = new ArrayList<>();
    connection.getMarkStore().collectMarks(items, false);
    selection.setMarks(items);
  }

  public boolean hasPendingSelection() {
    return connection.getMarkStore().hasChanges();
  }

  public boolean isBusy() {
    return connection.isBusy();
  }

  public boolean isProfilingPortReady() {
    return connection != null && connection.getPort() > -1 && connection.isPortReady();
  }

  public boolean isIdle() {
    return connection == null || connection.isIdle();
  }

  /**
   * Re-sends CPU recording if it was on. Allocation recording is re-sent only when CPU recording
   * is off.
   */
  public void refreshConnection() {
    frontend.getRecordingPanel().update();

    if (recordCpu) {
      setCpuRecording(true);
    }
    else if (recordAlloc) {
      setAllocRecording(true);
    }
  }

  public boolean isProbeLoaded() {
    return connection == null ? false : connection.isProbeLoaded();
  }

  public int getCapacity() {
    // Reports Integer.MAX_VALUE when there is no connection.
    return connection == null ? Integer.MAX_VALUE : connection.getCapacity();
  }

  @Override
  public Descriptor getDescriptor(int probeIndex) {
    return connection == null ? null : connection.getDescriptor(probeIndex);
  }

  /**
   * Handles the agent's LoadInfo during an attach. It blocks the connection thread while the
   * startup dialog runs on the event thread. Returning null reports a failure to the caller;
   * otherwise the progress dialog is shown again and the session's profiling parameters are
   * returned.
   */
  private class AttachRequestHandler implements RequestHandler {
    private boolean closeOnFailure;
    private boolean failed;

    public AttachRequestHandler(boolean closeOnFailure) {
      this.closeOnFailure = closeOnFailure;
    }

    @Override
    public ProfilingParameters handle(final LoadInfo info) {
      attachRequest = info;
      FilterSettings fs = frontend.getSessionSettings();

      // An agent that is not yet configured supplies the session id, which is stored in the
      // settings before the dialog is shown.
      if (!info.isConfigured()) {
        fs.setSessionId(info.getSessionId());
      }

      try {
        EventQueue.invokeAndWait(new Runnable() {
          public void run() {
            progressDialog.setVisible(false);

            frontend.setLoadInfo(info);
            failed = !frontend.showStartupDialog(info);

            // closeOnFailure is the connect call's wait flag. The IDE is notified and the agent is
            // killed only when both an IDE communicator and a profiling request exist.
            if (failed && closeOnFailure) {
              IdeCommunicator ideCommunicator = frontend.getIdeCommunicator();
              AbstractProfilingRequest profilingRequest = frontend.getProfilingRequest();

              if (ideCommunicator != null && profilingRequest != null) {
                ideCommunicator.notifyCancelled(profilingRequest);
                connection.execute(Command.KILL);
              }

              endSession();
            }
          }
        });
      }
      catch (Exception e) {
        // An exception from invokeAndWait is also treated as a failure, so handle returns null.
        failed = true;
        e.printStackTrace();
      }

      if (failed) {
        return null;
      }

      EventQueue.invokeLater(new Runnable() {
        public void run() {
          progressDialog.setVisible(true);
        }
      });

      return fs.getProfilingParameters();
    }
  }

  /**
   * For launch sessions the LoadInfo is passed to the main window on the event thread, and the
   * parameters are taken from the settings without a dialog.
   */
  private class LaunchRequestHandler implements RequestHandler {
    @Override
    public ProfilingParameters handle(final LoadInfo info) {
      try {
        EventQueue.invokeAndWait(new Runnable() {
          public void run() {
            frontend.setLoadInfo(info);
          }
        });
      }
      catch (Exception e) {
        e.printStackTrace();
      }

      return frontend.getSessionSettings().getProfilingParameters();
    }
  }

  /**
   * Pairs a handler with its priority. compareTo sorts by ascending priority, while equality and
   * hash use only the handler, so list lookups ignore the priority.
   */
  private static class PrioritizedListener implements Comparable<PrioritizedListener> {
    private MessageListener handler;
    private int priority;

    private PrioritizedListener(MessageListener handler, int priority) {
      this.handler = handler;
      this.priority = priority;
    }

    public MessageListener getHandler() {
      return handler;
    }

    public int getPriority() {
      return priority;
    }

    @Override
    public int compareTo(PrioritizedListener o) {
      return priority - o.priority;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }

      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      PrioritizedListener that = (PrioritizedListener)o;

      return handler == that.handler;
    }

    @Override
    public int hashCode() {
      return handler.hashCode();
    }
  }

  /**
   * The analysis choices read from the options dialog. startSnapshotLoad turns them into
   * connection flags.
   */
  private class SnapshotOptions {
    private boolean skipAnalysis;
    private boolean forceRecalculation;

    private SnapshotOptions(boolean skipAnalysis, boolean forceRecalculation) {
      this.skipAnalysis = skipAnalysis;
      this.forceRecalculation = forceRecalculation;
    }
  }

  /**
   * Makes one blocking request. It registers itself as a class handler, sends the command, waits
   * on a one-count latch and unregisters. The first result of that class that goes through class
   * dispatch while it is registered becomes the answer. An interrupt leaves the response null.
   */
  private class SyncRequestHandler implements MessageListener {
    private Latch latch;
    private CommResult response;

    public <P extends CommResult> P sendAndWait(
        Command opCode,
        RequestData data,
        Class<P> responseType) {

      response = null;

      registerHandler(responseType, this);
      createLatch();

      connection.send(opCode, data);

      awaitResponse();
      unregisterHandler(responseType, this);

      return responseType.cast(response);
    }

    @Override
    public void onEvent(Message msg) {
      response = msg.getResult();
      latch.countDown();
    }

    private void createLatch() {
      latch = new Latch(1);
    }

    private void awaitResponse() {
      try {
        latch.await();
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Requests a monitor id and waits on its own monitor for onEvent to notify it. When no session
   * is connected it returns 0 without sending anything.
   */
  private class LongResultReader implements MessageListener {
    long result;

    public long awaitLongValue(int monitorIndex) {
      synchronized (this) {
        if (connected) {
          requestMonitorId(monitorIndex, this);

          try {
            wait();
          }
          catch (InterruptedException e) {
            //
          }
        }
      }

      return result;
    }

    @Override
    public void onEvent(Message msg) {
      try {
        result = ((MonitorIdResponse)msg.getResult()).getMonitorId();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        synchronized (this) {
          notifyAll();
        }
      }
    }
  }

  /**
   * Reads a string in two steps. The first reply, for the String instance, provides the value
   * array id, offset and count. The second reply, for the array, builds the text from its
   * characters. A failed first step or a value array id of -1 skips the second request.
   */
  private class StringContentReader implements MessageListener {
    String text;
    Long valueArray;
    int offset;
    int count;
    boolean failed;

    public void loadString(long objectID) {
      failed = false;
      text = null;
      valueArray = null;

      synchronized (this) {
        if (connected) {
          requestSingleHeapItemData(objectID, this);

          try {
            wait();
          }
          catch (InterruptedException e) {
            //
          }

          if (connected && valueArray != null && !failed && valueArray != -1) {
            requestSingleHeapItemData(valueArray, this);

            try {
              wait();
            }
            catch (InterruptedException e) {
              //
            }
          }
        }
      }
    }

    public String getText() {
      return text;
    }

    @Override
    public void onEvent(Message msg) {
      try {
        HeapItemDump item = ((HeapItemResponse)msg.getResult()).getItem();

        if (item == null || !item.isValid()) {
          failed = true;
          return;
        }

        if (item.getKind() != ObjectKind.INSTANCE_OF_CLASS) {
          // The character count is capped at 200; a count of 500 yields 200 characters. An offset
          // and count outside the buffer give an empty string.
          count = Math.min(200, count);

          char[] buffer = new char[item.getValues().size()];

          for (int i = 0; i < item.getValues().size(); i++) {
            Object v = item.getValues().get(i);

            // Copying stops at the first String element. The remaining buffer slots stay as the
            // zero character.
            if (v instanceof String) {
              break;
            }

            buffer[i] = (Character)v;
          }

          try {
            text = new String(buffer, offset, count);
          }
          catch (StringIndexOutOfBoundsException e) {
            text = "";
          }

          return;
        }

        ArrayList typeInfo = item.getType().getFields();

        for (int i = 0; i < typeInfo.size(); i++) {
          FieldInfo fieldInfo = (FieldInfo)typeInfo.get(i);

          if (fieldInfo.getName().equals("value")) {
            valueArray = (Long)item.getValues().get(i);
          }
          else if (fieldInfo.getName().equals("offset")) {
            offset = (Integer)item.getValues().get(i);
          }
          else if (fieldInfo.getName().equals("count")) {
            count = (Integer)item.getValues().get(i);
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        text = "[Error]";
      }
      finally {
        synchronized (this) {
          notifyAll();
        }
      }
    }
  }

  /**
   * Sends all ids in one to-string request and waits for the reply. values is cleared in finally,
   * so each call returns only the map from its own reply, or null when not connected.
   */
  private class StringResolver implements MessageListener {
    Map<Long, String> values;

    public Map<Long, String> fetchStrings(List<Long> objectIDs) {
      try {
        synchronized (this) {
          if (connected) {
            Request request = new Request();

            for (Long objectID : objectIDs) {
              request.add(objectID, objectID, false);
            }

            requestStringValue(request, this);

            try {
              wait();
            }
            catch (InterruptedException e) {
              //
            }
          }
        }

        return values;
      }
      finally {
        values = null;
      }
    }

    @Override
    public void onEvent(Message msg) {
      try {
        values = ((HeapDumpDataToStringResponse)msg.getResult()).getStrings();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        synchronized (this) {
          notifyAll();
        }
      }
    }
  }

}
