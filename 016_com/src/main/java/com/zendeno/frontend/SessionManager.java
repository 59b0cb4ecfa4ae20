/*
 * Drives one profiling session at a time, which is either an opened snapshot or a live connection
 * made by attaching to a JVM or launching one. Every entry point (openSnapshot, connect,
 * applyProfilingSettings) first resets state and replaces the shared `connection` field. It then
 * builds a task that opens or starts that connection and runs it behind a progress dialog. Events
 * from the connection arrive through comEventRaised: CONNECTION_ESTABLISHED builds the connected
 * UI and starts the polling timers, failures go through handleConnectionStateChange, and data
 * events are fanned out to listeners registered per data class. The timers only request data that
 * some registered DataView is currently showing, and disconnect tears everything down and may
 * destroy a launched process after a delay.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.BackgroundTask;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.ConfirmOption;
import com.welneria.framework.gui.ErrorDetailsDialog;
import com.welneria.framework.gui.MessageChoice;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.Strings;
import com.welneria.framework.gui.WindowUtils;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkPane;
import com.welneria.framework.gui.notification.NotificationType;
import com.welneria.framework.net.ProxySocketFactory;
import com.welneria.framework.io.FileUtil;
import com.welneria.framework.util.ResourceUtil;
import com.welneria.framework.util.StringUtil;
import com.welneria.remote.type.ConnectionType;
import com.welneria.net.ssh.tunnel.SshTunnel;
import com.welneria.net.ssh.tunnel.Tunnel;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.complexity.ComplexityMethods;
import com.zendeno.agent.data.DataHandler;
import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.agent.sampler.MBeanTelemetries;
import com.zendeno.agent.sampler.ScriptTelemetries;
import com.zendeno.agent.util.AnalysisCache;
import com.zendeno.agent.util.OsUtil;
import com.zendeno.attach.AttachDeniedException;
import com.zendeno.attach.ConnectableJvm;
import com.zendeno.attach.LocalJvm;
import com.zendeno.attach.access.ElevationException;
import com.zendeno.attach.jfr.JfrRecording;
import com.zendeno.attach.jfr.JfrRecordings;
import com.zendeno.cli.EnableApplication;
import com.zendeno.cli.ProcessOwner;
import com.zendeno.core.connection.AgentConnection;
import com.zendeno.core.comm.AllocationSettings;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.ConnectionFactory;
import com.zendeno.core.comm.JfrOption;
import com.zendeno.core.comm.LoadStatus;
import com.zendeno.core.comm.SessionKind;
import com.zendeno.core.comm.SnapshotOptions;
import com.zendeno.core.comm.SocketProvider;
import com.zendeno.core.comm.VmState;
import com.zendeno.core.comm.commands.CallTreeTrackingConfig;
import com.zendeno.core.comm.commands.ConfigModification;
import com.zendeno.core.comm.commands.HprofDumpRequest;
import com.zendeno.core.comm.commands.MonitorUsageRequest;
import com.zendeno.core.comm.commands.ViewFilterRequest;
import com.zendeno.core.comm.commands.VmInfoData;
import com.zendeno.core.comm.commands.heap.HeapDumpOptions;
import com.zendeno.core.comm.data.AllObjectsData;
import com.zendeno.core.comm.data.AllocationData;
import com.zendeno.core.comm.data.AllocationHotspotData;
import com.zendeno.core.comm.data.CommData;
import com.zendeno.core.comm.data.ConsoleCommand;
import com.zendeno.core.comm.data.ErrorData;
import com.zendeno.core.comm.data.HandlerList;
import com.zendeno.core.comm.data.HeapDumpResult;
import com.zendeno.core.comm.data.HprofDump;
import com.zendeno.core.comm.data.HprofDumpResult;
import com.zendeno.core.comm.data.ProbeInfoData;
import com.zendeno.core.comm.data.ProfilingConfig;
import com.zendeno.core.comm.data.SnapshotSaveResult;
import com.zendeno.core.comm.data.StatusData;
import com.zendeno.core.comm.data.TelemetryData;
import com.zendeno.core.comm.events.CommEvent;
import com.zendeno.core.comm.events.CommListener;
import com.zendeno.core.comm.events.ConnectionConfigurer;
import com.zendeno.core.comm.events.DataEvent;
import com.zendeno.core.comm.events.DataListener;
import com.zendeno.core.comm.events.FailureHandler;
import com.zendeno.core.comm.events.ProgressInfo;
import com.zendeno.core.comm.events.ProgressTask;
import com.zendeno.core.comm.events.SkipMode;
import com.zendeno.core.comm.impl.JfrConnection;
import com.zendeno.core.comm.impl.LiveConnection;
import com.zendeno.core.comm.impl.SnapshotConnection;
import com.zendeno.core.comm.impl.Sockets;
import com.zendeno.core.compare.CompareMode;
import com.zendeno.core.heap.HeapAnalysisOptions;
import com.zendeno.core.jfr.JfrSession;
import com.zendeno.core.jfr.JfrSnapshot;
import com.zendeno.core.model.HandlerType;
import com.zendeno.core.model.RequestTask;
import com.zendeno.core.model.ViewEvent;
import com.zendeno.core.model.ViewEventType;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.core.series.LoadStatusProvider;
import com.zendeno.core.series.SeriesConfig;
import com.zendeno.core.series.SeriesHub;
import com.zendeno.core.util.io.FileOps;
import com.zendeno.elevation.ElevationSupport;
import com.zendeno.frontend.attach.AttachType;
import com.zendeno.frontend.attach.dialogs.AttachDialog;
import com.zendeno.frontend.attach.dialogs.ContainerAttachDialog;
import com.zendeno.frontend.config.ConfigSync;
import com.zendeno.frontend.console.Console;
import com.zendeno.frontend.container.Container;
import com.zendeno.frontend.container.ContainerAttachException;
import com.zendeno.frontend.container.ContainerContext;
import com.zendeno.frontend.container.ContainerErrors;
import com.zendeno.frontend.container.ContainerException;
import com.zendeno.frontend.container.ContainerProgress;
import com.zendeno.frontend.container.ContainerType;
import com.zendeno.frontend.container.DirectContainerContext;
import com.zendeno.frontend.container.SshContainerContext;
import com.zendeno.frontend.integration.server.session.IntegrationSession;
import com.zendeno.frontend.integration.server.session.ProbeRequestHandler;
import com.zendeno.frontend.integration.server.session.ProbeRequestListener;
import com.zendeno.frontend.settings.filters.FilterSetup;
import com.zendeno.frontend.support.AttachFailure;
import com.zendeno.frontend.ui.SessionToolBar;
import com.zendeno.frontend.ui.StatusKind;
import com.zendeno.frontend.view.AllocationView;
import com.zendeno.frontend.view.CpuView;
import com.zendeno.frontend.view.DataView;
import com.zendeno.frontend.view.HeapWalkerView;
import com.zendeno.frontend.view.MBeanView;
import com.zendeno.frontend.view.ProbeView;
import com.zendeno.frontend.view.cpu.graph.CallGraph;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.DataCommand;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.ProbeDescriptor;
import com.zendeno.platform.Platform;
import com.zendeno.settings.GlobalSettings;
import com.zendeno.settings.ProbeCategory;
import com.zendeno.settings.ProbeType;
import com.zendeno.settings.SessionSettings;
import com.zendeno.settings.complexity.ComplexityMethod;
import com.zendeno.settings.MessageFlag;
import com.zendeno.settings.script.ComplexityScript;
import com.zendeno.settings.script.ScriptSource;
import com.zendeno.settings.session.KubernetesMode;
import com.zendeno.settings.session.SessionType;
import com.zendeno.settings.session.StartupMethod;
import com.zendeno.settings.ssh.SshMode;
import com.zendeno.settings.telemetry.MBeanTelemetry;
import com.zendeno.settings.telemetry.MBeanTelemetryLine;
import com.zendeno.settings.telemetry.ScriptTelemetryLine;
import com.zendeno.settings.telemetry.Telemetry;
import com.zendeno.settings.telemetry.TelemetryGroup;
import com.zendeno.settings.telemetry.TelemetryLine;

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
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.SocketFactory;
import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * Acts as the CommListener of every connection it creates, as a DataListener for its own
 * VmInfoData and ProbeInfoData registrations, and as the LoadStatusProvider handed to each new
 * SeriesHub. Many fields are written from connection threads, timer threads and the event dispatch
 * thread. Some are guarded by their own monitors (viewListeners, listenersByType); others rely on
 * synchronized methods on this instance.
 */
public class SessionManager implements CommListener, DataListener, LoadStatusProvider
{
   /**
    * Agent-reported sample intervals are in units of SCALE milliseconds. getSampleLimit multiplies
    * by SCALE and divides by 1000 to get seconds, and isDue multiplies by SCALE to get a wait in
    * milliseconds.
    */
   public static final int SCALE = 10;

   /**
    * Initial delay in milliseconds before the first run of the probe, data and telemetry timers.
    * It keeps polling from starting at the same instant the connection is established.
    */
   private static final int POLL_DELAY = 2000;

   private FrontendFrame mainFrame;
   /**
    * Starts as a NoOpAgentSession placeholder, so calls have a target before any session exists.
    * It is replaced by setSessionType, openConnection and startConnection, and each of these stops
    * the previous connection first.
    */
   private AgentConnection connection;

   /**
    * Background pool for work that must not run inline. This covers closing container contexts
    * after a cancel, killing a launched process after a delay, and the flush in reconnect.
    */
   private final Executor executor = Executors.newCachedThreadPool();
   /**
    * Kept apart from the polling timers because cancelTimers(true) leaves it running, so the
    * elapsed time keeps counting while profiling settings are reapplied.
    */
   private Timer elapsedTimer;
   private Timer probeTimer;
   private Timer dataTimer;
   private Timer telemetryTimer;

   /**
    * Synchronized set, but isTriggered also iterates it inside synchronized(viewListeners), as the
    * iteration itself needs the set's own lock.
    */
   private final Set<DataView> viewListeners;
   /**
    * Per data class, the listeners ordered by ascending priority. All access happens under
    * synchronized(listenersByType). dispatchEvent copies a list before calling out, so listeners
    * may register or unregister during delivery.
    */
   private final Map<Class<? extends CommData>, List<ListenerEntry>> listenersByType;

   /**
    * Set true by setupConnectedUi and false by updateDisconnectedState.
    * handleConnectionStateChange tears down the connected UI only when this is still true.
    */
   private boolean connected = false;
   private boolean snapshotMode = false;

   private SessionKind sessionType;
   /**
    * Last reason code recorded by handleConnectionStateChange. waitForConnection and
    * buildConnectionError read it after a failed connect to choose the error text.
    */
   private CommEvent.Code connectionState;
   private String errorMessage;
   /**
    * Written by the elapsed timer thread once a second and read by getElapsedSeconds from other
    * threads.
    */
   private int elapsedSeconds;
   private ProcessLauncher localConnector;
   private RemoteConnector remoteConnector;
   private ProgressDialog progressDialog;

   private ViewFilter viewFilter = ViewFilter.DEFAULT;
   /**
    * Set when the user cancels or disconnects. handleConnectionStateChange then skips the
    * connection-lost notice, because the loss was caused here.
    */
   private boolean interrupted = false;
   private final CommandFactory commandFactory;
   private static final String extractingSnapshotLabel = ProgressTask.EXTRACTING_SNAPSHOT.getLabel();
   private boolean aborted;
   /**
    * Latest positive sample interval reported per telemetry class, filled in dispatchEvent and
    * cleared per session. The data timer uses it to space out expensive requests.
    */
   private Map<Class<? extends TelemetryData>, Integer> telemetryCounts = new HashMap<>();
   private KeepAliveThread keepAliveThread;
   private SeriesHub hub;
   private AnalysisOptionsDialog analysisOptionsDialog;
   private HeapDumpOptionsDialog heapDumpDialog;
   private JfrOptionsDialog sessionOptionsDialog;
   /**
    * True while applyProfilingSettings restarts the connection. During that time
    * CONNECTION_ESTABLISHED is ignored, and the following PARAMETERS_SET closes the dialog and
    * restarts the timers instead.
    */
   private boolean settingsPending;
   /**
    * Set by updateProgress when the running task reports a skip mode other than NONE while no
    * options dialog was shown. It is combined with skipAnalysis in isAnalysisUsable.
    */
   private boolean analysisReady;
   /**
    * Equals the showOptions flag of the last prepareSnapshot. When true, progress events never
    * mark the analysis as ready.
    */
   private boolean snapshotLoading;

   /**
    * Result of the attach helpers. connect turns CANCEL into false and EXTERNAL into true, sets
    * aborted for both, and only CONTINUE goes on to startSession.
    */
   enum ConnectOutcome
   {
      /**
       Continue with the connection attempt.
       */
      CONTINUE,

      /**
       The request has been handled without a profiling connection.
       */
      EXTERNAL,

      /**
       Connection was cancelled.
       */
      CANCEL
   }

   /**
    * Created lazily and kept, so later attaches reuse its state. getCurrentJvm falls back to its
    * selected JVM when no JVM was set explicitly.
    */
   private AttachDialog connectDialog;
   private ProfilingConfig profilingConfig;
   /**
    * Tasks deferred by runAfterDialog while the progress dialog is visible. closeProgressDialog
    * runs them after hiding the dialog, and setSessionType clears them at the start of each
    * session.
    */
   private List<Runnable> pendingTasks = new ArrayList<Runnable>();
   /**
    * When preset through setConnectableJvm, attachLocal skips the attach dialog and attaches to
    * this JVM directly.
    */
   private ConnectableJvm connectedJvm;
   /**
    * This field and openAfterDump are stored by dumpHeap and read later by handleHprofSaved,
    * because the dump result arrives asynchronously as an HprofDumpResult event.
    */
   private boolean keepOriginal;
   private boolean openAfterDump;
   /**
    * This flag and heapSnapshotRequested record which heap dump kinds were requested in this
    * session. The first request of the other kind shows the format warning once; both are reset in
    * setSessionType.
    */
   private boolean hprofDumpRequested;
   private boolean skipAnalysis;
   private boolean heapSnapshotRequested;
   /**
    * SSH or container tunnel for the current live session, or null. tunnelLookup reads this field
    * each time a socket is needed, and it is suspended and resumed around a settings restart.
    */
   private Tunnel tunnel;
   /**
    * Target of saveAndOpenSnapshot, set before saving. It changes the outcome of
    * handleSnapshotSaved, updateDisconnectedState and isLiveSession, and handleSnapshotSaved sets
    * it back to null.
    */
   private File pendingSnapshot;
   /**
    * Guards startTimers against creating a second set of timers. cancelTimers always resets it.
    */
   private boolean timersRunning;

   /**
    * Creates a new SessionManager.
    * @param aMainFrame the main frame
    */
   public SessionManager(FrontendFrame aMainFrame)
   {
      mainFrame = aMainFrame;
      // Placeholder until a session starts, so getConnection and the request methods have a target
      // to call.
      connection = new NoOpAgentSession();
      localConnector = new ProcessLauncher(aMainFrame);
      remoteConnector = new RemoteConnector(aMainFrame);
      // Wrapped as synchronized because timers, connection threads and the UI all read or change
      // this set.
      viewListeners = Collections.synchronizedSet(new HashSet<DataView>());
      listenersByType = new HashMap<Class<? extends CommData>, List<ListenerEntry>>();
      commandFactory = new CommandFactory();
      // Subscribes this manager itself: VmInfoData drives the class-sharing warning and
      // ProbeInfoData drives the probe registry and the integration probe list in onCommandEvent.
      registerListener(VmInfoData.class, SessionManager.this);
      registerListener(ProbeInfoData.class, this);
   }

   /**
    * Gets the current main frame.
    */
   public FrontendFrame getMainFrame()
   {
      return mainFrame;
   }

   /**
    * Gets the current connection.
    */
   public AgentConnection getConnection()
   {
      return connection;
   }

   /**
    * While a progress dialog is on screen the task waits in pendingTasks until
    * closeProgressDialog. Otherwise it is queued on the event dispatch thread right away, so
    * messages never pop up beneath the progress dialog.
    */
   public void runAfterDialog(Runnable r)
   {
      if (progressDialog != null && progressDialog.isVisible())
         pendingTasks.add(r);
      else ComponentBinder.runLater(r);
   }

   public void setConnectableJvm(ConnectableJvm jvm)
   {
      connectedJvm = jvm;
   }

   /**
    * Gets the current connection state.
    * @return <code>true</code> if there is a snapshot or a live session.
    */
   public boolean isConnected()
   {
      return connected;
   }

   /**
    * Returns <code>true</code> if a snapshot is open.
    */
   public boolean isSnapshotOpen()
   {
      return snapshotMode;
   }

   /**
    * Requires a snapshot to be open. hub is created in setSessionType, so this should only be
    * called after a session has been set up.
    */
   public boolean isSessionActive()
   {
      return isSnapshotOpen() && hub.isActive();
   }

   /**
    * False before any session kind is set (for example during a live connect, which passes null).
    */
   public boolean hasSessionAgent()
   {
      return sessionType != null && sessionType.isHeapDump();
   }

   public SessionKind getSessionType()
   {
      return sessionType;
   }

   /**
    * Check if a snapshot is opened and has data.
    */
   public boolean isSnapshotWithData()
   {
      // The cast relies on snapshotMode meaning that the connection has been replaced by a
      // SnapshotConnection.
      return snapshotMode
         && ((SnapshotConnection)connection).hasData();
   }

   /**
    * Gets the JFR snapshot data. Returns null if no JFR session is loaded.
    *
    * @return the snapshot if any data is loaded, null otherwise.
    */
   public JfrSnapshot getSnapshotData()
   {
      JfrSession jfrSession = getJfrSession();
      return jfrSession != null ? jfrSession.getSnapshot() : null;
   }

    /**
     * Gets the JFR session. Returns {@code null} if no data is loaded.
     *
     * @return the JFR session if any data is loaded, {@code null} otherwise.
     */
    public JfrSession getJfrSession()
    {
        // Both checks are needed: the frame's session state may report JFR while the connection is
        // still the placeholder, and then null is returned.
        if (mainFrame.getSessionState().getKind() == SessionKind.JFR
                && connection instanceof JfrConnection)
            return ((JfrConnection)connection).getJfrSession();
        else return null;
    }

   /**
    * Gets the flag indicating if the connection attempt was aborted.
    */
   public boolean isAborted()
   {
      return aborted;
   }

   void setAborted(boolean aAborted)
   {
      aborted = aAborted;
   }

   public int getElapsedSeconds()
   {
      return elapsedSeconds;
   }

   /**
    * Returns the larger of the frame default and the agent's maximum interval converted to
    * seconds. For example, with a default of 60 and a maximum interval of 10000: 10000 × 10 / 1000
    * = 100 seconds, which is returned. With no interval known, or one giving 30 seconds, the
    * default 60 is returned.
    */
   @SafeVarargs
   public final int getSampleLimit(Class<? extends TelemetryData>... telemetryClasses)
   {
      int defaultSampleLimit = mainFrame.getDefaultSampleLimit();

      Integer sampleLimit = mainFrame.getSessionState().getMaxInterval(telemetryClasses);
      if (sampleLimit != null)
      {
         int sampleLimitSeconds = sampleLimit * SCALE / 1000;
         if (sampleLimitSeconds > defaultSampleLimit)
            return sampleLimitSeconds;
      }
      return defaultSampleLimit;
   }

   /**
    * Returns the largest interval recorded for any of the given classes, or null if none has been
    * reported yet. For example, with AllocationData at 50 and AllocationHotspotData unknown, the
    * result is 50.
    */
   @SafeVarargs
   private Integer findTelemetryCount(Class<? extends TelemetryData>... classes)
   {
      Integer maxCount = null;
      for (Class<? extends TelemetryData> c : classes)
      {
         Integer count = telemetryCounts.get(c);
         if (count != null)
         {
            if (maxCount != null)
            {
               if (count > maxCount)
                  maxCount = count;
            }
            else
               maxCount = count;
         }
      }
      return maxCount;
   }

   /**
    * Needs a progress event to have marked the analysis ready, and the session not opened with
    * skipAnalysis.
    */
   public boolean isAnalysisUsable()
   {
      return analysisReady
         && !skipAnalysis;
   }

   public ProfilingConfig getProfilingConfig()
   {
      return profilingConfig;
   }

   void setProfilingConfig(ProfilingConfig aProfilingConfig)
   {
      profilingConfig = aProfilingConfig;
   }

   public CommEvent.Code getConnectionState()
   {
      return connectionState;
   }

   /**
    * Adds a listener for events on live data.
    * @param listener a view listener
    */
   public void addViewListener(DataView listener)
   {
      synchronized (viewListeners)
      {
         viewListeners.add(listener);
      }
   }

   /**
    * Removes a listener for events on live data.
    * @param listener a view listener
    */
   public void removeViewListener(DataView listener)
   {
      synchronized (viewListeners)
      {
         viewListeners.remove(listener);
      }
   }

   /**
    * Register a listener for a specific type of event.
    * @param eventType the type of the event the
    *   listener wants to receive
    * @param listener the event listener
    */
   public void registerListener(Class<? extends CommData> eventType,
      DataListener listener)
   {
      registerListenerWithPriority(eventType, listener, 0);
   }

   /**
    * Duplicates are detected by ListenerEntry.equals, which compares only the listener.
    * Registering the same listener again with another priority therefore keeps its first priority.
    * After each add the list is re-sorted by ascending priority, which is the delivery order in
    * dispatchEvent.
    */
   public void registerListenerWithPriority(Class<? extends CommData> eventType,
      DataListener listener, int priority)
   {
      synchronized (listenersByType)
      {
         List<ListenerEntry> listeners = listenersByType.computeIfAbsent(eventType, t -> new ArrayList<ListenerEntry>());

         ListenerEntry entry = new ListenerEntry(listener, priority);
         if (!listeners.contains(entry))
            listeners.add(entry);
         if (listeners.size() > 1)
            Collections.sort(listeners);
      }
   }

   /**
    * The priority of the probe entry does not matter, because ListenerEntry equality ignores it.
    */
   public void unregisterListener(Class<? extends CommData> eventType,
      DataListener listener)
   {
      synchronized (listenersByType)
      {
         List<ListenerEntry> listeners = listenersByType.get(eventType);
         if (listeners != null)
            listeners.remove(new ListenerEntry(listener, 0));
      }
   }

   /**
    * Removes an event listener with all its registrations.
    */
   public void removeListenerEverywhere(DataListener listener)
   {
      // Removes the listener from every data class it was registered for, in one pass under the
      // lock. Empty lists stay in the map.
      synchronized (listenersByType)
      {
         for (List<ListenerEntry> listeners : listenersByType.values())
            if (listeners != null)
               listeners.remove(new ListenerEntry(listener, 0));
      }
   }

   /**
    * Runs a Runnable with the current connection.
    * @param r the Runnable to execute
    */
   public void runInSession(Runnable r)
   {
      connection.runWithSession(r);
   }

   private void stopConnection()
   {
      connection.stop();
   }

   /**
    * Opens the given snapshot file.
    */
   public boolean openSnapshot(boolean creation, File aFileOrDir,
      SessionKind aSessionType, boolean showOptions,
      boolean askSeries,
      SeriesConfig series, boolean aSkipAnalysis)
   {
      setSessionType(aSessionType);
      skipAnalysis = aSkipAnalysis;

      if (!prepareSnapshot(aFileOrDir, showOptions, askSeries, series))
         return false;
      return startSession(creation);
   }

   /**
    * Initiates an attempt to connect according to settings in the current session.
    */
   public boolean connect()
   {
      // The local variable shadows the sessionType field. The field is reset to null just below,
      // because a live session has no snapshot kind.
      SessionType sessionType = mainFrame.getSessionConf().getSessionType();
      setSessionType(null);

      // Determine in which way the agent will be brought into the VM
      StartupMethod launchMethod = sessionType.getStartupMethod();
      switch (launchMethod)
      {
      case ATTACH:
         // EXTERNAL means a heap or JFR dump was taken instead of a live connection. It counts as
         // success, but aborted is still set so no connection is waited for.
         ConnectOutcome result = attachOutcome();
         if (result == ConnectOutcome.CANCEL)
         {
            aborted = true;
            return false;
         }
         if (result == ConnectOutcome.EXTERNAL)
         {
            aborted = true;
            return true;
         }
         break;
      case LAUNCH:
         if (!launchLocal())
         {
            aborted = true;
            return false;
         }
         break;
      // Only ATTACH and LAUNCH are supported here; any other startup method is a programming
      // error.
      default:
         throw new RuntimeException(launchMethod.toString());
      }

      return startSession(true);
   }

   /**
    * In headless mode showConnectDialog has already run the connect task inline, so there is no
    * dialog to wait for.
    */
   private boolean startSession(boolean creation)
   {
      if (!showConnectDialog(creation)) return false;
      if (FrontendApplication.getInstance().isHeadless()) return true;
      return waitForConnection(creation);
   }

   /**
    * Reset for a new session. The old connection is stopped before being replaced by the
    * placeholder, and a fresh SeriesHub is built so no series state carries over. The frame's
    * process, console and elapsed display are also cleared, and the session's filter settings are
    * reapplied.
    */
   private void setSessionType(SessionKind aSessionType)
   {
      stopConnection();
      connection = new NoOpAgentSession();
      tunnel = null;
      pendingTasks.clear();
      profilingConfig = null;
      snapshotMode = false;
      sessionType = aSessionType;
      analysisReady = false;
      snapshotLoading = false;
      skipAnalysis = false;
      hprofDumpRequested = false;
      heapSnapshotRequested = false;
      connectionState = null;
      errorMessage = null;
      hub = new SeriesHub(mainFrame.getViewManager(), this);
      telemetryCounts.clear();
      aborted = false;
      SessionSettings sessionData = mainFrame.getSessionConf();
      viewFilter = ViewFilter.DEFAULT;
      interrupted = false;
      mainFrame.setProcess((Process)null);
      mainFrame.setConsole((Console)null);
      mainFrame.getStatusPanel().setElapsedSeconds(-1);
      mainFrame.getViewManager().setConnecting(true);
      mainFrame.getConnectAction().reset();
      mainFrame.getStopAction().setEnabled(true);
      SessionType type = sessionData.getSessionType();
      // Restart is offered only when this frame can start the JVM again: a locally launched
      // session, or a remote attach that launches the remote process itself.
      if (isLiveSession())
         mainFrame.getToolBar().setRestartEnabled(type.getStartupMethod() == StartupMethod.LAUNCH
            || type == SessionType.REMOTE_ATTACH && sessionData.isRemoteLaunch());
      FilterSetup.apply(sessionData.getFilterSettings().getFilters(), mainFrame);
   }

   /**
    * Runs the dialogs needed before opening a snapshot and then creates the connection, returning
    * false on any cancel. snapshotMode is set first so later steps treat the session as a
    * snapshot.
    */
   private boolean prepareSnapshot(File aFileOrDir, boolean showOptions,
                                   boolean askSeries, SeriesConfig series)
   {
      snapshotMode = true;
      ResourceUtil.freeMemory();
      snapshotLoading = showOptions;

      if (sessionType.isHeapDump())
      {
         mainFrame.getViewManager().getViewSelector().select(HeapWalkerView.class);
         mainFrame.getSessionConf().setName(sessionType.toString() + " snapshot \"" + aFileOrDir.getName() + "\"");
      }
      else if (sessionType == SessionKind.JFR)
      {
         mainFrame.getSessionConf().setName(sessionType.toString() + " snapshot \"" + aFileOrDir.getName() + "\"");
      }

      // Snapshots on non-local drives ask first. For JFR the user must confirm repeated scanning.
      // For heap dumps with caching on, the first option (index 0) proceeds without caching, and
      // anything else cancels.
      boolean cacheAnalysis = GlobalSettings.getInstance().getGeneralSettings().isCacheAnalysis();
      if (!FileUtil.isLocal(aFileOrDir))
      {
         if (sessionType == SessionKind.JFR)
         {
            if (!MessageDialogs.confirm(mainFrame.getWindow(), FrontendMessages.getMessage("snapshot.on.network.drive.alert"),
               FrontendMessages.getText("jft.snapshot.on.network.drive.message",
                  "The JFR snapshot is not located on a local drive.\n\nWhile working with the snapshot, ZendeNo will scan the entire file repeatedly.\nIt is recommended that you copy the snapshot file to a local directory first."),
               ConfirmOption.PROCEED, ConfirmOption.CANCEL, 2, MessageFlag.JFR_SNAPSHOT_ON_NETWORK_DRIVE).isConfirmed())
               return false;
         }
         else if (cacheAnalysis)
         {
            if (MessageDialogs.showOptions(mainFrame.getWindow(), FrontendMessages.getMessage("snapshot.on.network.drive.alert"),
               FrontendMessages.getText("snapshot.on.network.drive.message",
                  "The snapshot is not located on a local drive.\n\nThis means that the heap dump analysis cannot be cached in the same directory.\nIt is recommended that you copy the snapshot file to a local directory first."),
               new String[] {FrontendMessages.getMessage("proceed.without.caching.action"), Strings.get("cancel.action")}, 2) != 0)
               return false;
            cacheAnalysis = false;
         }
      }

      // JFR options are chosen only when showOptions is set; otherwise the defaults apply. A null
      // result from the JFR dialog means it was cancelled.
      EnumSet jfrOptions = JfrOption.defaults();
      HeapAnalysisOptions analysisOptions = null;
      if (showOptions)
      {
         if (sessionType == SessionKind.JFR)
         {
            jfrOptions = chooseJfrOptions();
            if (jfrOptions == null)
               return false;
         }
         else
         {
            // If a cached analysis exists, the user may keep it (MessageChoice.NO, the default) or
            // recompute it (YES). Closing the pane returns null and cancels. Analysis options are
            // asked for only when a new analysis will be computed.
            boolean analysisExists = AnalysisCache.exists(aFileOrDir);
            if (analysisExists)
            {
               CommandLinkPane pane = new CommandLinkPane(Arrays.asList(new CommandLink[] {
                  new CommandLink("Keep existing analysis")
                     .setDescription(FrontendMessages.getHtml("heap.dump.analysis.keep",
                        "The existing analysis will be used. The snapshot will be opened much more quickly."))
                     .setResult(MessageChoice.NO).setDefault(true),
                  new CommandLink("Customize heap dump analysis options")
                     .setDescription(FrontendMessages.getHtml("heap.dump.analysis.discard",
                        "The existing analysis will be discarded and a new analysis your will be calculated."))
                     .setResult(MessageChoice.YES)}))
                  .setTitle(FrontendMessages.getMessage("heap.dump.analysis.exists.title"))
                  .setMessage(FrontendMessages.getHtml("heap.dump.analysis.exists",
                     "The analysis of the heap dump can take a long time for large snapshots.<p>Do you wish to recalculate the existing heap dump analysis with different options?</p>"));
               Object choice = MessageDialogs.showCommandLinks(mainFrame.getWindow(), pane, true);
               if (choice == null)
                  return false;
               if (choice == MessageChoice.YES)
                  analysisExists = false;
               else
                  FrontendFrame.useExistingAnalysis();
            }
            if (!analysisExists)
               analysisOptions = chooseAttachOptions();
         }
      }

      // The series dialog is shown only when asked for and no series was passed in. The chosen
      // series is written as properties and stored with the snapshot preferences.
      if (askSeries && series == null)
         series = chooseSeriesConfig();
      HashMap seriesProperties = new HashMap<>();
      if (series != null)
         series.writeTo(seriesProperties);
      // Preferences are not stored in headless mode or for a snapshot saved through
      // saveAndOpenSnapshot. They are also not stored when analysis is skipped, except for HPROF.
      if ((!skipAnalysis || sessionType == SessionKind.HPROF) && pendingSnapshot == null
         && !FrontendApplication.getInstance().isHeadless())
         SnapshotPreferences.store(aFileOrDir, seriesProperties);

      FrontendApplication application = FrontendApplication.getInstance();
      // In headless mode the compare mode and directory from the application always replace any
      // series chosen above.
      if (application.isHeadless())
         series = new SeriesConfig(application.getCompareMode(), application.getCompareDirectory());

      if (!openConnection(aFileOrDir, new SnapshotOptions(analysisOptions, jfrOptions), series, cacheAnalysis))
         return false;
      return true;
   }

   /**
    * The options dialog is created once and reused. getResult is read after setVisible returns.
    */
   private SeriesConfig chooseSeriesConfig()
   {
      if (heapDumpDialog == null)
         heapDumpDialog = new HeapDumpOptionsDialog(mainFrame);
      heapDumpDialog.setVisible(true);
      return heapDumpDialog.getResult();
   }

   private EnumSet<JfrOption> chooseJfrOptions()
   {
      if (sessionOptionsDialog == null)
         sessionOptionsDialog = new JfrOptionsDialog(mainFrame);
      sessionOptionsDialog.setVisible(true);
      return sessionOptionsDialog.getResult();
   }

   private HeapAnalysisOptions chooseAttachOptions()
   {
      if (analysisOptionsDialog == null)
         analysisOptionsDialog = new AnalysisOptionsDialog(mainFrame);
      analysisOptionsDialog.setVisible(true);
      return analysisOptionsDialog.getResult();
   }

   /**
    * Opens a connection to the given snapshot.
    *
    * @param fileOrDir the snapshot file or directory
    * @param options the snapshot options
    * @param series series config to load
    * @param cacheAnalysis whether the heap dump analysis is cached
    */
   private synchronized boolean openConnection(File fileOrDir,
      SnapshotOptions options,
      SeriesConfig series,
      boolean cacheAnalysis)
   {
      stopConnection();

      File seriesDir = null;
      CompareMode seriesMode = CompareMode.NONE;
      if (series != null)
      {
         seriesDir = series.getDirectory();
         seriesMode = series.getMode();
      }
      AgentConnection newConnection = ConnectionFactory.openSnapshot(
         this, cacheAnalysis, fileOrDir, options, hub,
         null, GlobalSettings.getInstance().getHeapWalkerSettings().getOptions(), true, seriesMode, seriesDir);
      if (newConnection == null)
      {
         MessageDialogs.show(mainFrame.getWindow(),
            FrontendMessages.getMessage("snapshot.format.error.message"),
            null, 0);
         return false;
      }

      connection = newConnection;

      return true;
   }

   /**
    * Decides how a live attach connects and builds the LiveConnection.Config for it. Along the way
    * it may handle HPROF or JFR dumps itself (EXTERNAL) or stop on a cancel or error (CANCEL).
    */
   private ConnectOutcome attachOutcome()
   {
      SessionSettings sessionData = mainFrame.getSessionConf();

      if (sessionData.getSessionType() == SessionType.LOCAL_ATTACH)
      {
         ConnectOutcome result = attachLocal(sessionData);
         if (result != ConnectOutcome.CONTINUE)
            return result;
      }

      // Read again after attachLocal, because choosing a remote target in the attach dialog
      // rewrites the session type in sessionData.
      SessionType aConnectionType = sessionData.getSessionType();
      boolean kubernetes = aConnectionType == SessionType.KUBERNETES;

      LiveConnection.Config connectionConfig;

      // The direct path covers local attach and KUBERNETES sessions in any mode except
      // KUBECTL_REMOTE. REMOTE_ATTACH and KUBECTL_REMOTE go through the host/SSH path below.
      if (aConnectionType != SessionType.REMOTE_ATTACH
         && (!kubernetes || sessionData.getKubernetesMode() != KubernetesMode.KUBECTL_REMOTE))
      {
         ConnectableJvm jvm;

         if (kubernetes)
         {
            try
            {
               ContainerAttachDialog.Result result = ContainerAttachDialog.show(mainFrame,
                  new DirectContainerContext(ContainerType.KUBERNETES, outputConsumer()), false);

               jvm = result.getJvm();
               if (jvm == null)
                  return ConnectOutcome.CANCEL;
               Container containerSpec = result.getContainer();
               // The session is renamed after the chosen container only while it still has its
               // default name, so a user-chosen name is kept.
               if (containerSpec != null && GlobalSettings.getInstance().hasDefaultName(sessionData))
               {
                  mainFrame.getSessionConf().setName(FrontendMessages.getMessage("kubernetes.attach.to.0.session.name",
                     new Object[] {containerSpec.getName()}));
                  mainFrame.updateTitle();
               }

               if (result.getAttachType() == AttachType.TYPE_ATTACH_HPROF)
                  return handleHprofAttach(jvm);

               if (result.getAttachType() == AttachType.TYPE_ATTACH_JFR)
                  return handleJfrAttach(jvm, result.getRecording());

            }
            catch (Exception e)
            {
               ContainerErrors.show(e);
               return ConnectOutcome.CANCEL;
            }
         }
         else jvm = requireConnectedJvm();

         // A null target means a plain local JVM reached on the loopback address. A JVM without a
         // loaded agent gets port -1 there, and the attach happens later in showConnectDialog's
         // task.
         DirectContainerContext kubernetesTarget = DirectContainerContext.forJvm(jvm);

         int profilingPort = jvm.isAgentLoaded()
            ? jvm.getProfilingPort() : -1;

         if (kubernetesTarget == null)
         {
            connectionConfig = new LiveConnection.Config("127.0.0.1", Sockets.DEFAULT_FACTORY, profilingPort, null);
         }
         else
         {
            // The tunnel starts with the profiling port, and attachWithProcess later sets its
            // remote port and target. It is created before the attach because that method writes
            // into it.
            tunnel = new Tunnel(profilingPort);
            try
            {
               ConnectOutcome result = attachWithProcess(kubernetesTarget, jvm,
                  sessionData.getAgentOptions());
               if (result != ConnectOutcome.CONTINUE)
                  return result;
            }
            catch (BackgroundTask.CancelledException e)
            {
               // On cancel the container context is closed on the executor rather than inline.
               executor.execute(kubernetesTarget::close);
               return ConnectOutcome.CANCEL;
            }
            catch (ContainerException e)
            {
               ContainerErrors.show(e);
               return ConnectOutcome.CANCEL;
            }
            catch (IOException e)
            {
               ContainerErrors.show(e);
               return ConnectOutcome.CANCEL;
            }
            catch (Exception e)
            {
               ContainerErrors.show(e);
               return ConnectOutcome.CANCEL;
            }

            // With a tunnel, sockets come from tunnelLookup and the port is -1. Without one, the
            // connection goes straight to the tunnel's local port on loopback, and the field is
            // cleared so closeTunnel will not close it.
            if (kubernetesTarget.usesTunnel())
            {
               connectionConfig = new LiveConnection.Config(Tunnel.HOST,
                  Tunnel.SOCKET_FACTORY, -1, tunnelLookup());
            }
            else
            {
               connectionConfig = new LiveConnection.Config("127.0.0.1",
                  Sockets.DEFAULT_FACTORY, tunnel.getLocalPort(), null);
               tunnel = null;
            }
         }
      }
      else
      {
         SocketProvider lookup = null;
         SocketFactory socketFactory = Sockets.DEFAULT_FACTORY;
         // The proxy is used only when enabled and given a non-empty host. In SSH mode it wraps
         // the SSH connection rather than the profiling connection.
         if (sessionData.isUseProxy() && !sessionData.getProxyHost().isEmpty())
            socketFactory = new ProxySocketFactory(
               new InetSocketAddress(sessionData.getProxyHost(), sessionData.getProxyPort()));
         String host;
         if (sessionData.getConnectionType() == ConnectionType.DIRECT)
         {
            host = sessionData.getHost();
         }
         else
         {
            host = Tunnel.HOST;
            // Incomplete SSH settings stop the attempt before any tunnel is built.
            if (sessionData.getSshSettings().isIncomplete())
            {
               MessageDialogs.show(mainFrame.getWindow(),
                  FrontendMessages.getMessage("ssh.config.incomplete.alert"),
                  null, 0);
               return ConnectOutcome.CANCEL;
            }

            if (sessionData.isUseProxy() && !sessionData.getProxyHost().isEmpty())
               socketFactory = new ProxySocketFactory(
                  new InetSocketAddress(sessionData.getProxyHost(), sessionData.getProxyPort()));
            tunnel = new SshTunnel(
               sessionData.getSshSettings(), socketFactory);
            // From here on, profiling sockets go through the tunnel, not through the proxy factory
            // that was given to the SshTunnel.
            socketFactory = Tunnel.SOCKET_FACTORY;
            lookup = tunnelLookup();

            // In SSH ATTACH mode the agent is loaded through a container attach only when the
            // tunnel finds no agent already running. The container type follows the session type.
            if (sessionData.getSshSettings().getMode() == SshMode.ATTACH
               && !tunnel.isAgentRunning())
            {
               ConnectOutcome outcome = attachRemoteSsh(sessionData.getAgentOptions(),
                  kubernetes ? ContainerType.KUBERNETES : ContainerType.DOCKER);
               if (outcome != ConnectOutcome.CONTINUE)
                  return outcome;
            }
         }

         connectionConfig = new LiveConnection.Config(host,
            socketFactory, sessionData.getPort(), lookup);
      }

      return startConnection(new SessionConnector(this), connectionConfig);
   }

   /**
    * The lambda reads the tunnel field on every call rather than capturing it, so it uses whatever
    * tunnel is current. An SSH cancel is reported as SocketProvider.UnavailableException.
    */
   private SocketProvider tunnelLookup()
   {
      return () ->
      {
         try
         {
            return tunnel.openSocket();
         }
         catch (SshTunnel.CancelledException e)
         {
            throw new SocketProvider.UnavailableException();
         }
      };
   }

   /**
    * Port -1 in the config; the launched process is started later by showConnectDialog through
    * localConnector, using the port of the connection created here.
    */
   private boolean launchLocal()
   {
      if (!mainFrame.prepareLaunch((ProfilingConfig)null))
         return false;
      startConnection(
         new LocalLauncher(mainFrame),
         new LiveConnection.Config("127.0.0.1",
              Sockets.DEFAULT_FACTORY, -1, null));

      return true;
   }

   /**
    * The old connection is stopped outside the lock; only the replacement happens under
    * synchronized(this), matching openConnection. The skipped-packages callback reaches the
    * integration session only if the frame and the session still exist when it fires. Always
    * returns CONTINUE.
    */
   private ConnectOutcome startConnection(ConnectionConfigurer connectionConfigurer,
      LiveConnection.Config connectionConfig)
   {
      stopConnection();
      synchronized (this)
      {
         connection = ConnectionFactory.connect(connectionConfig,
            mainFrame.getSessionConf().getConnectionOptions(),
            connectionConfigurer, this, true,
            skippedPackages ->
            {
               FrontendFrame frame = mainFrame;
               if (frame != null)
               {
                  IntegrationSession integrationSession = frame.getIntegrationSession();
                  if (integrationSession != null)
                     integrationSession.setSkippedPackages(skippedPackages);
               }
            });
      }

      return ConnectOutcome.CONTINUE;
   }

   /**
    * Remote container attach over the SSH tunnel. The chosen JVM may be dumped to HPROF, dumped to
    * JFR and opened, or attached normally through attachWithProcess. Every exception ends in
    * CANCEL after the matching error display, and cancellations close the context on the executor.
    */
   private ConnectOutcome attachRemoteSsh(String profilingOptions, ContainerType type)
   {
      SshContainerContext aContainerContext = new SshContainerContext(type,
         outputConsumer(), (SshTunnel)tunnel);

      boolean hprof = false;
      boolean jfr = false;
      try
      {
         boolean kubernetesSession = mainFrame
            .getSessionConf().getSessionType() == SessionType.KUBERNETES;
         // The last argument is true except for KUBERNETES sessions.
         ContainerAttachDialog.Result result = ContainerAttachDialog.show(getMainFrame(),
            aContainerContext, !kubernetesSession);
         ConnectableJvm jvm = result.getJvm();
         if (jvm == null)
         {
            aContainerContext.close();
            return ConnectOutcome.CANCEL;
         }
         Container containerSpec = result.getContainer();
         SessionSettings currentSessionData = mainFrame.getSessionConf();
         if (containerSpec != null && GlobalSettings.getInstance().hasDefaultName(currentSessionData))
         {
            currentSessionData.setName(FrontendMessages.getMessage("container.attach.to.0.session.name",
               new Object[] {containerSpec.getName()}));
            mainFrame.updateTitle();
         }

         hprof = result.getAttachType() == AttachType.TYPE_ATTACH_HPROF;
         jfr = result.getAttachType() == AttachType.TYPE_ATTACH_JFR;

         if (hprof)
         {
            // HPROF dumps are offered only for LocalJvm targets. The dialog callback runs the dump
            // as a cancelable background task, closes the context and opens the resulting file.
            // done becomes true only if the dialog ran and the open succeeded.
            boolean done = jvm instanceof LocalJvm
               && HprofDumpSupport.showDumpDialog(
                  (targetFile, withPhd, viewAfterSave, showFeedbackOnSuccess, window) ->
                  {
                     BackgroundTask.runCancelable(
                        () ->
                        {
                           aContainerContext.dumpHprof((LocalJvm)jvm,
                              targetFile, !withPhd,
                              new ContainerProgress(mainFrame.getWindow()));
                           return null;
                        },
                        HprofDumpSupport.getProgressLabel(((LocalJvm)jvm).getName()), getMainFrame().getWindow());

                     aContainerContext.close();

                     return getMainFrame().openHprofFile(
                        targetFile, viewAfterSave, showFeedbackOnSuccess);
                  },
                  mainFrame.getWindow(), ((LocalJvm)jvm).getName());

            aContainerContext.close();

            return done ? ConnectOutcome.EXTERNAL : ConnectOutcome.CANCEL;
         }

         if (jfr)
         {
            // The dump goes to a temporary .jfr file in the agent temp directory. If the JVM has
            // recordings, the first listed recording is dumped; otherwise a general JFR dump is
            // taken. EXTERNAL is returned only when the file exists and opens.
            File tempFile = BackgroundTask.runCancelable(() ->
            {
               File tempFile1 = File.createTempFile("jpdump",
                  ".jfr", AgentEnvironment.getTempDir());

               if (jvm instanceof LocalJvm)
               {
                  LocalJvm localJvm = (LocalJvm)jvm;
                  JfrRecordings recordings = aContainerContext.getJfrRecordings(localJvm);
                  if (!recordings.getRecordings().isEmpty())
                  {
                     aContainerContext.dumpJfrRecording(localJvm,
                        tempFile1, ((JfrRecording)recordings.getRecordings().get(0)).getId(),
                        new ContainerProgress(mainFrame.getWindow()));
                     return tempFile1;
                  }
               }

               aContainerContext.dumpJfr(jvm,
                  tempFile1, new ContainerProgress(mainFrame.getWindow()));
               return tempFile1;
            }, FrontendMessages.getMessage("saving.jfr.dump"), getMainFrame().getWindow());

            aContainerContext.close();

            return tempFile != null && getMainFrame().openJfrFile(tempFile, false)
               ? ConnectOutcome.EXTERNAL : ConnectOutcome.CANCEL;
         }

         return attachWithProcess(aContainerContext, jvm, profilingOptions);
      }
      catch (BackgroundTask.CancelledException |
         SshTunnel.CancelledException e)
      {
         executor.execute(aContainerContext::close);
      }
      catch (AttachDeniedException e)
      {
         AttachFailure.report();
      }
      catch (ContainerAttachException e)
      {
         ContainerErrors.showAttachError(e, hprof, jfr, aContainerContext);
      }
      catch (ContainerException e)
      {
         ContainerErrors.show(e);
      }
      catch (IOException e)
      {
         ContainerErrors.show(e);
      }
      catch (Exception e)
      {
         ContainerErrors.show(e);
      }
      return ConnectOutcome.CANCEL;
   }

   /**
    * Forwards command output into whichever progress dialog is open and visible at that moment,
    * framed by a header and footer label. Output arriving when no such dialog is shown is dropped.
    */
   private Consumer<String> outputConsumer()
   {
      return aOutput ->
      {
         BaseDialog dialog = BaseDialog.getOpenDialog(getMainFrame().getWindow());
         if (dialog instanceof ProgressDialog
            && dialog.isVisible())
         {
            ((ProgressDialog)dialog).appendOutput(
               FrontendMessages.getMessage("command.line.output.header.label"), aOutput,
               FrontendMessages.getMessage("command.line.output.footer.label"));
         }
      };
   }

   /**
    * Needs the tunnel field to be set by the caller. A JVM that already has the agent only needs
    * its profiling port and target copied into the tunnel. Otherwise a LocalJvm is attached inside
    * a cancelable background task, and the remote port comes from container.attach. A non-local
    * JVM without an agent leaves the tunnel unchanged.
    */
   private ConnectOutcome attachWithProcess(ContainerContext container,
      ConnectableJvm jvm, String profilingOptions)
      throws Exception
   {
      try
      {
         if (jvm.isAgentLoaded())
         {
            tunnel.setRemotePort(jvm.getProfilingPort());
            tunnel.setTarget(container.getTarget());
         }
         else
         {
            if (jvm instanceof LocalJvm)
            {
               BackgroundTask.runCancelable(
                  () ->
                  {
                     tunnel.setRemotePort(
                        container.attach((LocalJvm)jvm, profilingOptions));
                     tunnel.setTarget(
                        container.getTarget());
                     return null;
                  },
                  FrontendMessages.getMessage("attaching.to.jvm.title"), getMainFrame()
                  .getWindow());
            }
         }
         return ConnectOutcome.CONTINUE;
      }
      catch (ContainerAttachException e)
      {
         // Extra native diagnostics are printed to stderr only when present. The exception is then
         // rethrown for the caller's error dialog.
         if (e.getNativeLibDirectory() != null || e.getAdditionalErrors() != null)
         {
            System.err.println(e.getErrorType() + ": " + e.getDetail());
            System.err.println("native lib directory: " + e.getNativeLibDirectory());
            System.err.println("additional errors: " + e.getAdditionalErrors());
         }
         throw e;
      }
   }

   /**
    * Picks the dialog title and status text and, for launch and remote-launch sessions, starts the
    * process right away. It then builds the task that opens the snapshot or attaches and starts
    * the connection. In headless mode the task runs inline; otherwise it is wrapped in a
    * ProgressDialog that waitForConnection shows. Returns false only when starting a process
    * fails.
    */
   private boolean showConnectDialog(boolean creation)
   {
      final SessionSettings sessionData = mainFrame.getSessionConf();
      SessionType type = sessionData.getSessionType();
      String title;
      String status;

      if (snapshotMode)
      {
         status = extractingSnapshotLabel;
         title = FrontendMessages.getMessage("opening.snapshot.file.title");
      }
      else if (type.getStartupMethod() == StartupMethod.LAUNCH)
      {
         // The process is given the port of the connection made in startConnection, so
         // startConnection must run before this. A null result means the launch failed, and a
         // creating call resets the UI to disconnected.
         if (localConnector.launch(
            connection.getPort(), sessionData) == null)
         {
            if (creation)
               setDisconnected();
            return false;
         }
         else
         {
            status = FrontendMessages.getMessage("connecting.to.locally.started.label");
            title = FrontendMessages.getMessage("connection.status.title");
         }
      }
      else
      {
         if (type == SessionType.LOCAL_ATTACH)
         {
            status = FrontendMessages.getMessage("connection.to.0.label",
               new Object[] {StringUtil.truncate(requireConnectedJvm().getDisplayName(), 70)});
         }
         else if (type == SessionType.REMOTE_ATTACH)
         {
            if (sessionData.isRemoteLaunch()
               && remoteConnector.start(sessionData) == null)
            {
               if (creation)
                  setDisconnected();
               return false;
            }
            status = FrontendMessages.getMessage("connection.to.0.label",
               new Object[] {sessionData.getDisplayAddress()});
         }
         else status = FrontendMessages.getMessage("connection.in.progress.label");
         title = FrontendMessages.getMessage("connection.status.title");
      }

      // Runs inside the progress dialog. A snapshot that fails to open aborts the dialog and
      // reports the file as corrupted on the EDT, and connection.start() is skipped. For local
      // attach without an agent, the agent is loaded here with the connection's port before the
      // connection is started.
      Runnable task = () ->
      {
         if (snapshotMode)
         {
            if (!((SnapshotConnection)connection)
               .open())
            {
               ComponentBinder.runAndWait(() ->
               {
                  progressDialog.abort();
                  MessageDialogs.show(mainFrame.getWindow(),
                     FrontendMessages.getMessage("cannot.open.snapshot.alert"),
                     FrontendMessages.getMessage("snapshot.file.0.corrupted", getSnapshotFile()),
                     0);
               });

               return;
            }
         }
         else
         {
            if (type == SessionType.LOCAL_ATTACH)
            {
               ConnectableJvm jvm = requireConnectedJvm();
               if (!jvm.isAgentLoaded())
               {
                  try
                  {
                     LocalJvm localJvm = (LocalJvm)jvm;
                     localJvm.attach(
                        connection.getPort(),
                        EnableApplication.toAttachOptions(mainFrame.getSessionConf().getAgentOptions()));
                  }
                  catch (Exception e)
                  {
                     e.printStackTrace();
                     // Builds and shows the attach failure on the EDT after aborting the progress
                     // dialog. The return that follows skips connection.start().
                     class Task implements Runnable
                     {
                        private final Exception exception;

                        Task(Exception aException)
                        {
                           exception = aException;
                        }

                        public void run()
                        {
                           progressDialog.abort();
                           String message = buildMessage();
                           MessageDialogs.showLater(mainFrame.getWindow(),
                              FrontendMessages.getMessage("attach.failed.alert"), message,
                              0);
                        }

                        private String buildMessage()
                        {
                           // Checked first: a process owned by a different user gets a hint to run
                           // as that user (the sudo hint is left out on Windows). Next, an
                           // ElevationException or an access-denied text in the message asks for
                           // an elevated restart. Anything else shows the raw message and lists
                           // any invalid VM options of a LocalJvm.
                           String user = connectedJvm == null ? null : ProcessOwner.getDifferentUser(connectedJvm.getPid());
                           if (user != null)
                           {
                              return FrontendMessages.getMessage("attach.different.user.message") + "\n\n" +
                                 (OsUtil.isWindows() ? ""
                                 : FrontendMessages.getMessage("run.with.sudo.u.0", new Object[] {user}));
                           }
                           else if (exception instanceof ElevationException
                              || exception.getMessage() != null && (exception.getMessage().contains("Zugriff verweigert")
                              || exception.getMessage().contains("Access is denied")))
                              return FrontendMessages.getText("attach.restart.elevated",
                                 "It is not possible to attach to an elevated process, if the ZendeNo GUI is not elevated itself.\n\nPlease restart the ZendeNo GUI as an administrator.");
                           else
                           {
                              String errorMessage = exception.getMessage();
                              if (errorMessage == null)
                                 errorMessage = exception.toString();
                              if (connectedJvm instanceof LocalJvm)
                              {
                                 Collection<String> invalidOptions = ((LocalJvm)connectedJvm).getInvalidVmOptions();
                                 if (!invalidOptions.isEmpty())
                                 {
                                    errorMessage += "\n\n" + FrontendMessages.getMessage("remove.vm.options");
                                    for (String n : invalidOptions)
                                       errorMessage += "\n" + n;
                                 }
                              }
                              return FrontendMessages.getMessage("error.while.attaching") + " " + errorMessage;
                           }
                        }
                     }

                     ComponentBinder.runAndWait(new Task(e));
                     return;
                  }
               }
            }
         }

         connection.start();
      };

      if (FrontendApplication.getInstance().isHeadless())
         task.run();
      else
      {
         progressDialog = new ProgressDialog(
            mainFrame.getWindow(), title, false, status, null,
            true, task, null);

         // Only local attach offers restarting the GUI elevated from the dialog. The progress bar
         // is hidden for JFR snapshots, and cancelling the dialog cancels the connection.
         if (type == SessionType.LOCAL_ATTACH)
            progressDialog.setElevationAction(ElevationSupport::restartElevated);
         if (snapshotMode && connection instanceof JfrConnection)
            progressDialog.setProgressVisible(false);
         progressDialog.setCancelAction(() -> connection.cancel());

      }
      return true;
   }

   /**
    * Determines on which JVM to attach and in which way.
    *
    * @param sessionData the current session data
    * @return the connection outcome
    */
   private ConnectOutcome attachLocal(SessionSettings sessionData)
   {
      // Determines the local attach target. A preset JVM skips the dialog entirely. A remote
      // choice copies the dialog's connection settings into the session, so attachOutcome
      // continues on the remote path. HPROF and JFR choices are handled as external dumps.
      if (connectedJvm != null)
         return ConnectOutcome.CONTINUE;

      // Choose which JVM to attach to
      if (connectDialog == null)
         connectDialog = new AttachDialog(mainFrame);
      connectDialog.setVisible(true);
      if (connectDialog.isCancelled())
         return ConnectOutcome.CANCEL;

      SessionType remoteType;

      AttachType result = connectDialog.getAttachType();
      if (result == AttachType.TYPE_ATTACH_REMOTE)
      {
         // A missing session type from the dialog defaults to REMOTE_ATTACH.
         remoteType = connectDialog.getSessionType();
         if (remoteType == null)
            remoteType = SessionType.REMOTE_ATTACH;
         sessionData.setSessionType(remoteType);

         SessionSettings data = connectDialog.getSessionSettings();
         sessionData.setConnectionType(data.getConnectionType());
         sessionData.setKubernetesMode(data.getKubernetesMode());
         sessionData.setHost(data.getHost());
         sessionData.setPort(data.getPort());

         sessionData.setSshSettings(data.getSshSettings());

         sessionData.setUseProxy(
            data.isUseProxy());
         sessionData.setProxyPort(
            data.getProxyPort());
         sessionData.setProxyHost(
            data.getProxyHost());
      }
      else if (result == AttachType.TYPE_ATTACH)
      {
         ConnectableJvm jvm = connectDialog.getJvm();
         // A JVM that already carries an agent but reports a negative profiling port cannot be
         // reached, so the attempt is cancelled with a message.
         if (jvm != null && jvm.isAgentLoaded() && jvm.getProfilingPort() < 0)
         {
            MessageDialogs.show(mainFrame.getWindow(),
               FrontendMessages.getMessage("profiled.jvm.no.profiling.port.alert"),
               null, 0);
            return ConnectOutcome.CANCEL;
         }
      }
      else if (result == AttachType.TYPE_ATTACH_HPROF)
      {
         return handleHprofAttach(connectDialog.getJvm());
      }
      else if (result == AttachType.TYPE_ATTACH_JFR)
      {
         return handleJfrAttach(connectDialog.getJvm(),
            connectDialog.getRecording());
      }
      else throw new IllegalStateException(result.name());

      return ConnectOutcome.CONTINUE;
   }

   /**
    * Non-local JVMs are not dumped here, but EXTERNAL is still returned, so connect reports
    * success without connecting.
    */
   private ConnectOutcome handleHprofAttach(ConnectableJvm jvm)
   {
      if (jvm instanceof LocalJvm)
         mainFrame.dumpHprof((LocalJvm)jvm);
      return ConnectOutcome.EXTERNAL;
   }

   private ConnectOutcome handleJfrAttach(ConnectableJvm jvm,
      JfrRecording recording)
   {
      mainFrame.dumpJfr(jvm, recording);
      return ConnectOutcome.EXTERNAL;
   }

   /**
    * Shows the dialog built by showConnectDialog and then inspects how it ended. On cancel or
    * failure the timers and connection are stopped and interrupted is set. On failure, an error
    * chosen from connectionState is shown, except for SSH_CANCEL. The return value is false only
    * when the dialog was cancelled, so a failed but not cancelled attempt still returns true.
    */
   private boolean waitForConnection(boolean creation)
   {
      SessionSettings sessionData = mainFrame.getSessionConf();
      progressDialog.setVisible(true);

      if (progressDialog.isCancelled() || progressDialog.isFailed())
      {
         cancelTimers(false);

         connection.cancel();
         interrupted = true;

         // A connection that got as far as connecting is closed without resume. Close errors are
         // reported as store errors.
         if (connection.isConnected())
         {
            try
            {
               connection.close(false);
            }
            catch (InterruptedException | IOException e)
            {
               reportStoreError(e);
            }
         }
      }
      if (progressDialog.isFailed())
      {
         if (snapshotMode)
         {
            if (errorMessage != null)
               MessageDialogs.show(mainFrame.getWindow(),
                  FrontendMessages.getMessage("error.loading.snapshot.alert"), errorMessage,
                  0);
         }
         else if (connectionState != CommEvent.Code.SSH_CANCEL)
         {
            String message = buildConnectionError(sessionData);
            if (message != null)
            {
               MessageDialogs.show(mainFrame.getWindow(),
                  FrontendMessages.getMessage("connection.error.alert"), message,
                  0);
            }
            else ConnectionFailedDialog.show(sessionData.getHost()
                                                   + ":"
                                                   + sessionData
                                                      .getPort(),
                  mainFrame.getWindow());
         }
      }
      boolean connectionStarted = !progressDialog.isCancelled();
      if (!connectionStarted
         && creation)
         setDisconnected();

      if (connectionStarted)
      {
         SessionType type = sessionData.getSessionType();
         // The keep-alive thread is started only for live APPLICATION or REMOTE_ATTACH sessions
         // that ask for it. updateDisconnectedState interrupts it.
         if (!snapshotMode
            && (type == SessionType.APPLICATION
               || type == SessionType.REMOTE_ATTACH)
            && sessionData.isKeepAlive())
         {
            keepAliveThread = new KeepAliveThread(mainFrame);
            keepAliveThread.start();
         }

         if (snapshotMode
            && ((SnapshotConnection)connection).hasData())
            mainFrame.getViewManager().getViewSelector().select(CpuView.class);
      }
      return !progressDialog.isCancelled();
   }

   /**
    * Maps connectionState to a user message, or null when none applies. A version mismatch adds a
    * hint about the library path variable unless the target is a remote host. An invalid version
    * answer is explained through the SSH tunnel, the connection's port or the snapshot. A port
    * error, SSH error or failed launch each has its own text.
    */
   private String buildConnectionError(SessionSettings sessionData)
   {
      String message = null;
      if (connectionState == CommEvent.Code.WRONG_LIBRARY_VERSION)
      {
         message = FrontendMessages.getText("connection.error.different.version",
            "A different version of ZendeNo has been detected on the remote side.\n"
               + "Please synchronize both installations to the same version.");
         if (sessionData.getSessionType() != SessionType.REMOTE_ATTACH
            || isLocalHost(sessionData.getHost()))
            message += "\n\n" + FrontendMessages.buildText("connection.error.environment.variable",
               "Please check your {0,comment:environment variable name} environment variable,"
                  + "\n" + "it might contain a different version of the native library.")
               .format(Platform.getLibraryPathVariable());
      }
      else if (connectionState == CommEvent.Code.INVALID_LIBRARY_VERSION_ANSWER)
      {
         if (tunnel instanceof SshTunnel)
         {
            if (((SshTunnel)tunnel).isForwardingProhibited())
               message = FrontendMessages.buildText("connection.error.port.forwarding",
                  "Could not connect to remote host on port {0,comment:port}."
                     + "\n\n" + "Port forwarding was administratively prohibited by the remote SSH server."
                     + "\n\n" + "Please ask your administrator to enable SSH port forwarding.")
                  .format(tunnel.getLocalPort());
            else message = FrontendMessages.getMessage("connection.error.profiling.agent",
               new Object[] {String.valueOf(tunnel.getLocalPort())});
         }
         else if (connection.hasPort())
         {
            // The wording depends on whether the port equals one specific value; otherwise a
            // generic message names the port.
            int port = connection.getPort();
            if (port == 8849)
               message = FrontendMessages.buildText("connection.error.old.or.different.application",
                  "Either an old version of the native library is used\n"
                     + "or another application is listening on port {0,comment:port number}.\n"
                     + "Please check your {1,comment:environment variable name} environment variable and your port configuration.")
                  .format(port, Platform.getLibraryPathVariable());
            else message = FrontendMessages.buildText("connection.error.different.application",
               "Another application is listening on port {0,comment:port}.\n"
                  + "Please check your port configuration.")
               .format(port);
         }
         else message = FrontendMessages.getMessage("could.not.read.snapshot");
      }
      else if (connectionState == CommEvent.Code.NO_VALID_PORT)
      {
         message = FrontendMessages.getText("connection.error.local.port",
            "No local port could be initialized for communicating with the profiled JVM.\n"
               + "Please check the configuration of your local firewall.");
      }
      else if (connectionState == CommEvent.Code.SSH_ERROR)
      {
         message = FrontendMessages.getMessage("connection.error.ssh") + "\n\n"
            + errorMessage;
      }
      else if (sessionData.getSessionType().getStartupMethod() == StartupMethod.LAUNCH)
      {
         message = FrontendMessages.getText("connection.error.launch",
            "The program could not be started locally.\n"
               + "Please check your class path settings and your main class.");
      }
      return message;
   }

   private void reportStoreError(Throwable e)
   {
      e.printStackTrace();
      MessageDialogs.show(mainFrame.getWindow(),
         FrontendMessages.getMessage("heap.dump.analysis.store.error.alert"),
         null, 2);
   }

   /**
    * Only the two literal loopback spellings count, after trimming and lowercasing. For example, "
    * LocalHost " is local, while a host name that resolves to loopback is not.
    */
   private boolean isLocalHost(String host)
   {
      String s = host.trim().toLowerCase();
      if (s.equals("127.0.0.1"))
         return true;
      if (s.equals("localhost"))
         return true;
      return false;
   }

   /**
    * Disconnects from a session. If we're currently connected to a snapshot,
    * the snapshot is closed.
    */
   public void disconnect()
   {
      // Connections that are slow to close are closed in a modal background task, so the UI shows
      // progress. Afterwards the previously selected view is reselected if the CPU view still
      // shows data.
      final String viewId = mainFrame.getSelectedViewId();

      if (connection.isConnected() && connection.isSlowToClose())
      {
         BackgroundTask.runModal(
            () ->
            {
               disconnectNow();
               return null;
            },
            FrontendMessages.getMessage("disconnecting.session.label"), mainFrame.getWindow());
      }
      else
         disconnectNow();

      if (!mainFrame.isClosing() && mainFrame.getViewManager().getView(CpuView.class).isShowingData(false))
         mainFrame.selectView(viewId);
   }

   private void disconnectNow()
   {
      handleConnectionState(CommEvent.Code.UNRECOVERABLE_ERROR, null);
   }

   /**
    * Full teardown for a given reason code. Timers are cancelled, and the connection is stopped
    * and closed, with resume set for launched sessions and for remote launches that do not detach.
    * The state change is then recorded. Finally, by session kind, the snapshot is closed on the
    * EDT, the remote process is stopped, or a launched process is destroyed.
    */
   private void handleConnectionState(CommEvent.Code code, String message)
   {
      boolean wasConnected = connection.isConnected();
      interrupted = true;
      cancelTimers(false);
      SessionSettings sessionData = mainFrame.getCurrentSessionConf();
      SessionType type = sessionData != null ? sessionData.getSessionType() : SessionType.UNKNOWN;
      // Example: a REMOTE_ATTACH session with remote launch on and remote detach off passes
      // resume=true to close. With remote detach on it passes false.
      boolean resume = sessionData != null
         && (type.getStartupMethod() == StartupMethod.LAUNCH
         || type == SessionType.REMOTE_ATTACH && sessionData.isRemoteLaunch() && !sessionData
            .isRemoteDetach());
      stopConnection();
      try
      {
         connection.close(resume);
      }
      catch (InterruptedException | IOException e)
      {
         reportStoreError(e);
      }

      handleConnectionStateChange(code, message);

      if (snapshotMode)
      {
         Runnable cleanupTask = () -> mainFrame.closeSnapshot();

         // closeSnapshot must run on the EDT. Off that thread the caller blocks in invokeAndWait
         // until the snapshot is closed, and only then is snapshotMode cleared.
         if (EventQueue.isDispatchThread())
            cleanupTask.run();
         else
            try
            {
               SwingUtilities.invokeAndWait(cleanupTask);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         snapshotMode = false;
      }
      else if (sessionData != null
         && type == SessionType.REMOTE_ATTACH
         && sessionData.isRemoteDetach())
      {
         // The remote process is stopped only if a connection had actually been made.
         if (wasConnected)
            remoteConnector.stop();
      }
      else
      {
         // Terminate the profiled process after a delay
         final Process process = mainFrame.getProcess();
         // The process reference is taken now, before the frame forgets it. It is destroyed after
         // a 7 second wait on the executor, and nothing happens when there is no process (for
         // example for an attach).
         executor.execute(
            () ->
            {
               try
               {
                  Thread.sleep(7000);
               }
               catch (InterruptedException e)
               {
                  e.printStackTrace();
               }
               if (process != null)
                  process.destroy();
            });
      }
   }

   /**
    * Queues final telemetry, heap and telemetry-config requests, then flushes the connection on
    * the executor. whenClosed therefore runs on an executor thread, not on the EDT.
    */
   public void reconnect(final Runnable whenClosed)
   {
      requestTelemetryData();
      requestHeapUsage();
      sendTelemetryConfig();
      executor.execute(
         () ->
         {
            connection.flush();
            whenClosed.run();
         });
   }

   @Override
   public void comDisableCancel()
   {
      // The field is read once into a local, so the null check and the calls apply to the same
      // dialog even if another thread replaces it.
      final ProgressDialog _progressDialog = progressDialog;
      if (_progressDialog != null && _progressDialog.isVisible())
         _progressDialog.disableCancel();
   }

   /**
    * Processes an event raised by the socket communication thread.
    */
   @Override
   public void comEventRaised(CommEvent anEvent)
   {
      CommEvent.Code code = anEvent.getCode();
      switch (code)
      {
      // Only acts after applyProfilingSettings: the restarted agent has applied the settings, so
      // the dialog closes, the timers restart and the views refresh.
      case PARAMETERS_SET:
         if (settingsPending)
         {
            settingsPending = false;
            mainFrame.getViewManager().settingsApplied();
            closeProgressDialog();
            startTimers();
            mainFrame.getViewManager().refresh();
         }
         break;

      case CONNECTION_ESTABLISHED:
         // Ignored during a settings restart, so the connected UI is not set up a second time.
         if (!settingsPending)
            onConnectionEstablished();
         break;

      case RETRANSFORMATION_INCOMPLETE:
         MessageDialogs.showLater(mainFrame.getWindow(),
            FrontendMessages.getMessage("incomplete.profiling.alert"),
            FrontendMessages.getText("incomplete.profiling.message",
               "Not all selected classes are profiled because the PermGen space of the garbage collector was too small.\n"
                  + "\n" + "Please increase the PermGen space with the \"-XX:MaxPermSize\" VM parameter."),
            2);
         break;

      // Background analysis errors do not end the session. They add a status-bar action that opens
      // the phase name and full stack trace in a details dialog.
      case BACKGROUND_ERROR:
         if (anEvent.getData() instanceof ErrorData)
         {
            final ErrorData errorEvent = (ErrorData)anEvent.getData();
            ComponentBinder.runLater(
               () -> mainFrame.getStatusPanel().showAction(
                  FrontendMessages.getMessage("heap.snapshot.analysis.error.label"),
                  new AbstractAction()
                  {
                     {
                        putValue(SMALL_ICON, StatusBar.WARNING_ICON);
                     }

                     @Override
                     public void actionPerformed(ActionEvent e)
                     {
                        ErrorDetailsDialog d = new ErrorDetailsDialog(mainFrame.getWindow());
                        d.setMessage(FrontendMessages.getMessage("error.in.background.phase.0",
                           new Object[] {errorEvent.getPhase()}));
                        StringWriter sw = new StringWriter();
                        errorEvent.getThrowable().printStackTrace(new PrintWriter(sw));
                        d.setDetails(sw.toString());
                        d.setVisible(true);
                     }
                  }));
         }
         break;

      case UNRECOVERABLE_ERROR:
         // The error dialog is deferred until the progress dialog closes. There is no break:
         // execution falls through into the shared state-change handling below.
         if (anEvent.getData() instanceof ErrorData)
         {
            ErrorData errorEvent = (ErrorData)anEvent.getData();
            openSnapshotError(errorEvent.getMessage(), errorEvent.getThrowable(),
               errorEvent.getCacheDirectory(), false);
         }
      case CONNECTION_LOST:
      case TIMED_OUT:
      case UNKNOWN_HOST:
      case SSH_ERROR:
      case SSH_CANCEL:
      case NO_VALID_PORT:
      case WRONG_LIBRARY_VERSION:
      case INVALID_LIBRARY_VERSION_ANSWER:
         handleConnectionStateChange(code, anEvent.getMessage());
         break;

      case DATA_AVAILABLE:
      case COMMAND_PROCESSED:
         dispatchEvent(anEvent);
         break;

      case PROGRESS_INFO:
         updateProgress(anEvent.getProgress());
         break;
      default:
         break;
      }
   }

   /**
    * Deferred through runAfterDialog, so an analysis error is shown only after any progress dialog
    * has closed.
    */
   public void openSnapshotError(String intro, Throwable throwable,
      File cacheDir, boolean recoverable)
   {
      runAfterDialog(() -> reportAnalysisError(intro, throwable, cacheDir,
         recoverable));
   }

   /**
    * Out-of-memory errors get their own dialog, told whether the error was fatal. Other errors get
    * a text dialog whose type depends on whether the error is recoverable.
    */
   public void reportAnalysisError(String intro, Throwable throwable,
      File cacheDir, boolean recoverable)
   {
      if (throwable instanceof OutOfMemoryError)
      {
         OutOfMemoryDialog.show(!recoverable);
      }
      else
      {
         String message = buildAnalysisErrorText(intro, throwable, cacheDir,
            recoverable);
         MessageDialogs.show(
            WindowUtils.getActiveWindow(),
            FrontendMessages.getMessage("analysis.error.alert"), message,
            recoverable ? 2 : 0);
      }
   }

   /**
    * Builds the message in this order: intro or a default line, then the throwable with a pointer
    * to the log file or terminal, then a possibly corrupted cache directory, then a
    * file-descriptor hint. For example, an unrecoverable IOException with no intro and no cache on
    * Linux gives the default line, the exception, the log hint and the descriptor hint.
    */
   private String buildAnalysisErrorText(String intro, Throwable throwable,
      File cacheDir, boolean recoverable)
   {
      StringBuilder builder = new StringBuilder();
      if (intro == null)
      {
         if (!recoverable)
            builder.append(FrontendMessages.getMessage("unrecoverable.error.occurred"));
         else
            builder.append(FrontendMessages.getMessage("error.occurred"));
      }
      else
      {
         builder.append(intro);
      }
      if (throwable != null)
      {
         builder.append("\n\n");
         builder.append(throwable);

         builder.append("\n\n");
         File logFile = FrontendApplication
            .getInstance().getLogFile();
         if (logFile != null)
         {
            builder.append(
               FrontendMessages.buildText("see.0.for.details",
                  "Please see \n\n{0,comment:file path}\n\nfor more details.")
                  .format(logFile));
         }
         else
            builder.append(FrontendMessages.getMessage("see.terminal.for.details"));
      }
      if (cacheDir != null)
      {
         builder.append("\n");
         builder.append(FrontendMessages.buildText("heap.dump.analysis.0.corrupted",
            "The heap dump analysis at\n" + "\n" + "{0}\n" + "\n" + "might be corrupted. "
               + "You can delete it and try again.")
            .format(cacheDir.getAbsolutePath()));
      }
      // The open-file-descriptor hint is added only for IOExceptions on platforms other than
      // Windows and macOS.
      if (!Platform.isWindows() && !Platform.isMacOs()
         && throwable instanceof IOException)
      {
         builder.append("\n\n");
         builder.append(FrontendMessages.getMessage("increase.open.file.descriptors"));
      }
      return builder.toString();
   }

   /**
    * Ignored once the dialog is gone or hidden. A task sets status, percentage and skip controls;
    * a null task switches to the indeterminate extracting state.
    */
   private void updateProgress(ProgressInfo info)
   {
      if (info == null)
         return;

      ProgressTask task = info.getTask();
      int progress = info.getPercent();

      if (progressDialog == null || !progressDialog.isVisible())
         return;

      if (info.isCancelDisabled())
         progressDialog.disableCancel();

      if (task != null)
      {
         progressDialog.setStatus(task.getLabel());
         progressDialog.setProgress(progress);

         SkipMode reason = task.getSkipMode();
         progressDialog.setSkipEnabled(reason.isSkippable());
         progressDialog.setSkipHint(formatSkipReason(reason));

         // Any skippable mode (anything but NONE) marks the analysis as ready, unless the snapshot
         // was opened with the options dialog.
         if (reason != SkipMode.NONE
            && !snapshotLoading)
            analysisReady = true;
      }
      else
      {
         progressDialog.setStatus(extractingSnapshotLabel);
         progressDialog.setProgress(0);
         progressDialog.setIndeterminate(true);
      }
   }

   public static String formatSkipReason(SkipMode reason)
   {
      return ComponentBinder.toHtml(skipReasonText(reason));
   }

   /**
    * Only OPTION, GENERAL_SETTING and INTERACTIVE have text; every other mode gives null.
    */
   private static String skipReasonText(SkipMode reason)
   {
      switch (reason)
      {
      case OPTION:
         return FrontendMessages.getMessage("heap.walker.skip.option.label");
      case GENERAL_SETTING:
         return FrontendMessages.getMessage("heap.walker.skip.general_setting.label");
      case INTERACTIVE:
         return FrontendMessages.getMessage("heap.walker.skip.interactive.label",
            new Object[] {Strings.get("skip.action")});

      default:
         return null;
      }
   }

   /**
    * mainFrame is told right away on the calling thread; the UI work is queued for the EDT. For
    * snapshots the progress dialog stays open and no timers start, since snapshots are not polled.
    */
   private synchronized void onConnectionEstablished()
   {
      mainFrame.connectionEstablished();
      ComponentBinder.runLater(
         () ->
         {
            setupConnectedUi();
            mainFrame.sessionStarted();

            if (!snapshotMode)
            {
               closeProgressDialog();
               startElapsedTimer();
               startTimers();
            }

            mainFrame.getViewManager().setConnecting(false);
         });
   }

   /**
    * Hides and disposes the dialog on the EDT and waits for that. The deferred tasks then run in
    * order, and one that throws is printed without stopping the rest.
    */
   public void closeProgressDialog()
   {
      if (progressDialog != null)
      {
         ComponentBinder.runAndWait(
            () ->
            {
               progressDialog.setVisible(false);
               progressDialog.dispose();
               for (Runnable task : pendingTasks)
                  try
                  {
                     task.run();
                  }
                  catch (Exception ex)
                  {
                     ex.printStackTrace();
                  }
            });
      }
   }

   void showProgressDialog()
   {
      EventQueue.invokeLater(() -> progressDialog.setVisible(true));
   }

   public boolean isProgressVisible()
   {
      return progressDialog != null && progressDialog.isVisible();
   }

   /**
    * Handles the end of the current session. If a snapshot has been loaded,
    * it is unloaded.
    * @param code a reason code as {@link CommEvent.Code#TIMED_OUT}.
    * @param message an error message or <code>null</code>
    */
   private synchronized void handleConnectionStateChange(final CommEvent.Code code, String message)
   {
      closeTunnel();

      connectionState = code;
      errorMessage = message;

      ComponentBinder.runLater(() ->
      {
         final Console console = mainFrame.getConsole();

         // A visible progress dialog means the connect attempt failed. It is marked failed so
         // waitForConnection's isFailed branch reports the error, and then closed.
         if (progressDialog != null && progressDialog.isVisible())
         {
            progressDialog.markFailed();
            closeProgressDialog();
         }
         else if (connected)
         {
            boolean attach = mainFrame.getIntegrationSession() != null;
            setDisconnected();
            cancelTimers(false);
            mainFrame.getViewManager().clearLiveState();
            if (console != null)
               console.print("\nZendeNo> Disconnected.\n");

            if (!snapshotMode)
               mainFrame.setReconnectEnabled(true);

            // The connection-lost notice is shown only for a real loss: not after a user cancel or
            // disconnect, and not when an integration session drives the frame.
            if (code == CommEvent.Code.CONNECTION_LOST && !interrupted && !attach)
               notifyConnectionLost();
         }

         if (console != null)
            console.finish();
      });
   }

   /**
    * Closes the tunnel but keeps the reference, so an error message can still read its port after
    * the close.
    */
   void closeTunnel()
   {
      if (tunnel != null)
         tunnel.close();
   }

   @Override
   public LoadStatus getLoadStatus()
   {
      // While a JFR session has not yet got its JfrConnection, the status is UNAVAILABLE instead
      // of the placeholder's status.
      if (sessionType == SessionKind.JFR
         && !(connection instanceof JfrConnection))
         return LoadStatus.UNAVAILABLE;

      return connection.getLoadStatus();
   }

   /**
    * True if the connection lists an embedded handler of that type; a connection with no handler
    * list gives false.
    */
   public boolean containsHandlerType(HandlerType type)
   {
      List<HandlerList.Entry> embeddedHandlers = connection.getHandlers();
      if (embeddedHandlers == null)
         return false;
      for (HandlerList.Entry embeddedHandler : embeddedHandlers)
         if (embeddedHandler.getType() == type)
            return true;
      return false;
   }

   /**
    * Shows the format warning once, on the first HPROF dump after a heap snapshot was requested in
    * this session. The dialog task only sends the request; the result arrives as an
    * HprofDumpResult event, and handleHprofSaved closes the dialog.
    */
   public void dumpHeap(final File location, final boolean exportPhd,
      boolean aKeepOriginal, boolean aOpenAfterDump,
      Window progressOwner)
   {
      if (heapSnapshotRequested && !hprofDumpRequested)
         warnAboutDumpFormat();
      hprofDumpRequested = true;

      keepOriginal = aKeepOriginal;
      openAfterDump = aOpenAfterDump;

      final String path = location.getPath();
      Runnable task = () -> connection.execute(Command.HPROF_DUMP,
         new HprofDumpRequest(path, exportPhd));

      progressDialog = new ProgressDialog(
         progressOwner, Strings.get("please.wait.title"),
         false,
         HprofDumpSupport.getProgressLabel(HprofDumpSupport.getVmName(this)), null, false, task,
         null);

      progressDialog.setVisible(true);
   }

   /**
    * Names the current snapshot's format, PHD or HPROF, taken from the load status.
    */
   private void warnAboutDumpFormat()
   {
      String format = connection.getLoadStatus().isPhd()
         ? "PHD" : "HPROF";
      MessageDialogs.show(mainFrame.getWindow(),
         FrontendMessages.getMessage("heap.dumps.different.results.alert", new Object[] {format}),
         FrontendMessages.buildText("heap.dumps.different.results.message",
            "The {0,comment:file type HPROF or PHD} snapshot format does not contain "
               + "the complete set of references."
               + "\n" + "\n" + "Because of this deficiency, the dominator tree will have a "
               + "markedly different top-level structure."
               + "\n" + "\n" + "Other views may show slightly different data as well.")
         .format(format),
         1, MessageFlag.SNAPSHOT_TYPE_WARNING);
   }

   /**
    * Null for live sessions and for the placeholder.
    */
   public File getSnapshotFile()
   {
      return connection instanceof SnapshotConnection
         ? ((SnapshotConnection)connection)
            .getFile() : null;
   }

   /**
    * Sends the reset and confirms it with an info notification right away, without waiting for an
    * agent reply.
    */
   public void resetSplittingCap()
   {
      connection.execute(Command.RESET_SPLITTING_CAP);
      mainFrame.getNotifications().show(
         FrontendMessages.getMessage("splitting.cap.counters.reset.to.zero.label"),
         NotificationType.INFO);
   }

   /**
    * Creates a command for passing to the command console.
    */
   public ConsoleCommand createCommand(String text)
   {
      return commandFactory.create(this, text);
   }

   /**
    * request sends a command without payload; the reply comes back as a data event for the
    * registered listeners.
    */
   public void requestClassList()
   {
      connection.request(Command.GET_CLASSES);
   }

   public void requestThreadDescriptions()
   {
      connection.request(Command.THREAD_DESCRIPTIONS);
   }

   public void requestMonitorUsage(boolean aCurrent)
   {
      // execute carries a payload; here the payload says whether current rather than historic
      // usage is wanted.
      connection.execute(Command.MONITOR_USAGE_CURRENT,
         new MonitorUsageRequest(aCurrent, true));
   }

   public void requestMonitorHistory()
   {
      connection.request(Command.MONITOR_USAGE_HISTORY);
   }

   public void requestHeapUsage()
   {
      connection.request(Command.HEAP_USAGE);
   }

   public void requestTotalHeapUsage()
   {
      connection.request(Command.TOTAL_HEAP_USAGE);
   }

   /**
    * Sends the telemetry configuration to the agent.
    */
   public void sendTelemetryConfig()
   {
      // Three steps in order: MBean telemetries, script telemetries, then the whole telemetry
      // settings as a config modification string.
      sendMBeanTelemetries();

      sendScriptTelemetries(connection, getMainFrame().getSessionConf());

      connection.execute(Command.ADD_CONFIG_MODIFICATION, new ConfigModification(
         "customTelemetries",
         getMainFrame().getSessionConf().getTelemetrySettings().toConfigString()));
   }

   /**
    * Telemetries with an empty name are skipped, as are lines missing a label or attribute or with
    * a null object name. The list is sent even when it ends up empty.
    */
   private void sendMBeanTelemetries()
   {
      List<MBeanTelemetries.Entry> mbeanEntries = new ArrayList<MBeanTelemetries.Entry>();
      for (Telemetry aTelemetry : getMainFrame().getSessionConf().getTelemetries())
         if (aTelemetry instanceof MBeanTelemetry
            && !aTelemetry.getName()
            .isEmpty())
         {
            for (TelemetryLine attributeList : ((MBeanTelemetry)aTelemetry).getLines())
               if (attributeList instanceof MBeanTelemetryLine)
               {
                  MBeanTelemetryLine list = (MBeanTelemetryLine)attributeList;
                  if (!list.getLabel().isEmpty()
                     && !list.getAttribute().isEmpty()
                     && list.getObjectName() != null)
                     mbeanEntries.add(
                        new MBeanTelemetries.Entry(
                           aTelemetry.getName(), list.getObjectName(), list.getAttribute(),
                           list.getLabel()));
               }
         }
      connection.execute(Command.SET_MBEAN_TELEMETRIES,
         new MBeanTelemetries(mbeanEntries));
   }

   /**
    * Sends the complexity methods of the current session to the agent.
    */
   public void applyComplexityConfig(boolean joinAgent)
   {
      sendComplexityMethods(connection, getMainFrame().getSessionConf());
      if (!getLoadStatus().isComplete()
         && joinAgent)
         FrontendFrame.showComplexityHint(mainFrame.getWindow(), false);
      GlobalSettings.getInstance().save();
      ConfigSync.sync(getMainFrame().getSessionConf());
   }

   /**
    * Send complexity methods of a session to an agent on the remote side.
    *
    * @param aConnection the connection
    * @param aSessionData the session
    */
   public static void sendComplexityMethods(AgentConnection aConnection,
      SessionSettings aSessionData)
   {
      ComplexityMethods complexityCounts = new ComplexityMethods();
      for (ComplexityMethod aMethod : aSessionData
         .getComplexitySettings().getMethods())
      {
         ComplexityScript method = aMethod.getScript();
         if (method.isEnabled())
         {
            File[] bytecodeFiles = findClassFiles(aSessionData, method);
            if (bytecodeFiles.length > 0)
            {
               try
               {
                  complexityCounts.getEntries().add(
                     new ComplexityMethods
                        .Entry(method.getClassName(), bytecodeFiles,
                           aMethod.getMethodName(), aMethod.getSignature(),
                           aMethod.getFormula()));
               }
               catch (IOException ex)
               {
                  ex.printStackTrace();
               }
            }
         }
      }

      aConnection.execute(Command.SET_COMPLEXITY_METHODS,
         complexityCounts);

      aConnection.execute(Command.ADD_CONFIG_MODIFICATION, new ConfigModification(
         "complexityMethods",
         aSessionData.getComplexitySettings().toConfigString()));
   }

   /**
    * Sends the script telemetries to the agent on the remote side.
    * @param aConnection the connection
    */
   public static void sendScriptTelemetries(AgentConnection aConnection,
      SessionSettings aSessionData)
   {
      ScriptTelemetries scriptTelemetries = new ScriptTelemetries();
      for (TelemetryGroup aScriptGroup : aSessionData.getTelemetries())
         for (TelemetryLine aScriptEntry : aScriptGroup.getLines())
            if (aScriptEntry instanceof ScriptTelemetryLine)
            {
               ScriptTelemetryLine scriptEntry = (ScriptTelemetryLine)aScriptEntry;
               File[] bytecodeFiles = findClassFiles(aSessionData, scriptEntry
                  .getScript());
               if (bytecodeFiles.length > 0)
               {
                  try
                  {
                     scriptTelemetries.getEntries().add(
                        new ScriptTelemetries
                           .Entry(
                              scriptEntry.getScript().getClassName(), bytecodeFiles,
                              aScriptGroup.getName(), scriptEntry.getLabel()));
                  }
                  catch (IOException ex)
                  {
                     ex.printStackTrace();
                  }
               }
            }
      aConnection.execute(Command.SET_SCRIPT_TELEMETRIES,
         scriptTelemetries);
   }

   /**
    * Collects the compiled class of a script and its nested classes from the script class
    * directory. For class name Foo this matches Foo.class, Foo$1.class and Foo$Inner.class, but
    * not FooBar.class. An empty class name, or a directory that cannot be listed (listFiles
    * returning null), gives an empty array.
    */
   private static File[] findClassFiles(SessionSettings aSessionData, ScriptSource scriptEntry)
   {
      if (scriptEntry.getClassName().isEmpty())
         return new File[0];
      else
      {
         File bytecodeDir = aSessionData.getScriptClassDirectory();
         File[] bytecodeFiles = bytecodeDir.listFiles((dir, name) ->
            name.equals(scriptEntry
               .getClassName() + ".class")
               || name.startsWith(scriptEntry
                  .getClassName() + "$") && name.endsWith(".class"));
         if (bytecodeFiles != null)
            return bytecodeFiles;
         else return new File[0];
      }
   }

   /**
    * Sends a heap dump request to the agent.
    */
   public void requestHeapDump(HeapDumpOptions request,
      Consumer<HeapDumpResult> consumer,
      FailureHandler handler)
   {
      if (hprofDumpRequested && !heapSnapshotRequested)
         warnAboutDumpFormat();
      heapSnapshotRequested = true;
      connection.execute(Command.HEAP_DUMP, request, HeapDumpResult.class,
         consumer, handler);
   }

   /**
    * Sends a telemetry data request to the agent.
    */
   public void requestTelemetryData()
   {
      connection.request(Command.TELEMETRY_DATA);
   }

   public void requestProbeTelemetries()
   {
      connection.request(Command.GET_PROBE_TELEMETRIES_DATA);
   }

   /**
    * Sets the current filter.
    */
   public void setViewFilter(ViewFilter filter)
   {
      viewFilter = filter;
      ViewFilterRequest aViewFilterCommand = new ViewFilterRequest(filter);
      connection.execute(Command.SET_VIEW_FILTER, aViewFilterCommand);
      mainFrame.getViewManager().refresh();
   }

   /**
    * Returns the current view filter.
    */
   public ViewFilter getViewFilter()
   {
      return viewFilter;
   }

   /**
    * Checks a class name against the current filter settings.
    *
    * @param className the class name to check
    */
   public boolean isFilteredOut(String className)
   {
      return viewFilter.matches(className);
   }

   /**
    * Special handling before normal delivery. A fatal StatusData runs the full teardown with the
    * agent's message. An HprofDumpResult is handled on the EDT while this thread waits.
    */
   private void dispatchEventToListeners(final CommEvent anEvent)
   {
      final CommData data = anEvent.getData();
      if (data instanceof StatusData)
      {
         StatusData closedData = (StatusData)data;
         if (closedData.isFatal())
         {
            handleConnectionState(CommEvent.Code.UNRECOVERABLE_ERROR, closedData.getMessage());
         }
      }
      else if (data instanceof HprofDumpResult)
      {
         ComponentBinder.runAndWait(() -> handleHprofSaved(data));
      }
   }

   /**
    * LOCAL_RECOVERABLE reports the problem along with where the file was saved, then still opens
    * or forwards the file. Any other non-OK status reports and stops. The file goes to an active
    * integration session when one has a command, and otherwise opens in a frame.
    */
   private void handleHprofSaved(CommData data)
   {
      HprofDumpResult hprofSaved = (HprofDumpResult)data;
      closeProgressDialog();

      if (hprofSaved.getStatus() == HprofDump.Status.LOCAL_RECOVERABLE)
      {
         MessageDialogs.showLater(mainFrame.getWindow(),
            FrontendMessages.getMessage("hprof.snapshot.not.saved.alert",
               new Object[] {hprofSaved.getFormatName()}),
            buildHprofSaveError(hprofSaved)
               + (hprofSaved.getDetails() != null
               ? "\n\n" + hprofSaved.getDetails()
               : "")
               + "\n\n"
               + FrontendMessages.buildText("hprof.snapshot.saved.to", "Snapshot was saved to\n"
                  + "{0,comment:file path}")
               .format(hprofSaved.getFile()),
            0);
      }
      else if (hprofSaved.getStatus() != HprofDump.Status.OK)
      {
         MessageDialogs.showLater(mainFrame.getWindow(),
            FrontendMessages.getMessage("hprof.snapshot.not.saved.alert",
               new Object[] {hprofSaved.getFormatName()}),
            buildHprofSaveError(hprofSaved)
               + (hprofSaved.getDetails() != null
               ? "\n\n" + hprofSaved.getDetails()
               : ""),
            0);
         return;
      }

      if (mainFrame.getIntegrationSession() != null && mainFrame.getProfilingCommand() != null
         && mainFrame.getIntegrationSession().isActive())
         mainFrame.getIntegrationSession().sendHeapDump(
            mainFrame.getProfilingCommand(),
            hprofSaved.getFile(), keepOriginal,
            openAfterDump);
      else
         FrontendApplication.getInstance().getFrame(
            false)
            .openSnapshot(hprofSaved.getFile(), keepOriginal, openAfterDump, true);
   }

   private String buildHprofSaveError(HprofDumpResult hprofSaved)
   {
      return FrontendMessages.buildText("hprof.snapshot.not.saved.message",
         "An error occurred while saving the {0,comment:file type HPROF or PHD} "
            + "snapshot to\n{1,comment:file path}")
         .format(hprofSaved.getFormatName(),
            hprofSaved.getPath());
   }

   /**
    * Runs on the EDT through saveSnapshot's callback. For OK, a name collision with the analysis
    * cache is reported as a backup notice. Without a collision, a save from saveAndOpenSnapshot
    * queues a task that reopens the saved file. GENERAL and TEMP_FILE failures show errors.
    */
   private void handleSnapshotSaved(CommData data)
   {
      closeProgressDialog();
      mainFrame.setFrameCursor((Cursor)null);
      SnapshotSaveResult result = (SnapshotSaveResult)data;
      switch (result.getStatus())
      {
      case OK:
         File existingFileOrDir = result.getCollidingFile();
         if (existingFileOrDir != null)
         {
            MessageDialogs.showLater(mainFrame.getWindow(),
               FrontendMessages.getMessage("snapshot.saved.to.file.alert"),
               FrontendMessages.buildText("snapshot.saved.to.file.message",
                  "There was an existing {0,choice,0#directory|1#file} whose name collided with the {0,choice,0#directory|1#file} name\n"
                     + "for the heap dump analysis cache. A backup has been created at\n" + "\n"
                     + "{1,comment:file path}\n" + "\n"
                     + "with the original contents of the {0,choice,0#directory|1#file}.")
                  .format(Integer.valueOf(existingFileOrDir.isDirectory() ? 0 : 1),
                     existingFileOrDir),
               1);
         }
         else
         {
            if (pendingSnapshot != null)
            {
               Runnable whenClosed = () ->
               {
                  mainFrame.setSnapshotFile(pendingSnapshot);

                  // When an analysis directory came with the result, moving it next to the new
                  // snapshot is registered as a close task of the session, not done right away.
                  if (result.getAnalysisDirectory() != null
                     && result.getAnalysisDirectory().isDirectory())
                     mainFrame.getSessionState().addCloseTask(
                        backupExistingFile(
                           result.getAnalysisDirectory(),
                           pendingSnapshot));
                  mainFrame.resetViews();
                  mainFrame.openSavedSnapshot(pendingSnapshot);
                  mainFrame.getNotifications().show(
                     FrontendMessages.getMessage("snapshot.taken.before.jvm.exit.label"),
                     StatusKind.SUCCESS);
               };

               ComponentBinder.runLater(whenClosed);
            }
            else
            {
               mainFrame.getNotifications().show(
                  FrontendMessages.getMessage("snapshot.saved.successfully.label"),
                  StatusKind.SUCCESS);
            }
         }
         break;
      case GENERAL:
         MessageDialogs.showLater(mainFrame.getWindow(),
            FrontendMessages.getMessage("error.occurred.during.saving.alert"), null,
            0);
         break;
      case TEMP_FILE:
         MessageDialogs.showLater(mainFrame.getWindow(),
            FrontendMessages.getMessage("error.saving.snapshot.alert"),
            FrontendMessages.buildText("error.saving.snapshot.temp.file.message",
               "The selected file could not be created. The snapshot has been saved to\n\n"
                  + "{0,comment:file path}")
            .format(result.getFile()),
            0);
         break;
      default:
         break;
      }
      pendingSnapshot = null;
   }

   /**
    * Moves the analysis directory to "<snapshot>.analysis", for example a.snap to a.snap.analysis.
    * An existing directory there is deleted first. If the rename fails, the contents are copied
    * and the source is deleted in finally, even when the copy throws.
    */
   private static Runnable backupExistingFile(final File existingFileOrDir,
                                              final File snapshotFile)
   {
      return () ->
      {
         File backupDir = new File(snapshotFile.getAbsolutePath()
            + ".analysis");
         if (backupDir.isDirectory())
            FileOps.delete(backupDir, false);
         if (existingFileOrDir.renameTo(backupDir))
               return;
         System.err.println("could not rename " + existingFileOrDir);
         try
         {
            FileOps.copy(existingFileOrDir,
               backupDir);
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
         finally
         {
            FileOps.delete(
               existingFileOrDir, true);
         }
      };
   }

   /**
    * After special handling, the time range is updated and positive telemetry intervals are
    * recorded for isDue. Delivery uses a copy of the listener list taken under the lock and called
    * outside it. Listeners are looked up by the exact data class, so a listener for a superclass
    * receives nothing.
    */
   private void dispatchEvent(final CommEvent anEvent)
   {
      dispatchEventToListeners(anEvent);
      mainFrame.getViewManager().updateTime(
         connection.getStartTime(),
         connection.getCurrentTime());
      final CommData data = anEvent.getData();
      final DataEvent wrapper = new DataEvent(this, data);
      if (data instanceof TelemetryData)
      {
         TelemetryData telemetry = (TelemetryData)data;
         // Zero or negative intervals are not recorded, so the last positive value stays in
         // effect.
         int count = telemetry.getInterval();
         if (count > 0)
            telemetryCounts.put(telemetry.getClass(), count);
      }

      List<ListenerEntry> listeners = null;
      synchronized (listenersByType)
      {
         List<ListenerEntry> selectedListeners = listenersByType.get(data.getClass());
         if (selectedListeners != null)
            listeners = new ArrayList<ListenerEntry>(selectedListeners);
      }
      if (listeners != null)
      {
         for (ListenerEntry entry : listeners)
            entry.getListener().onCommandEvent(wrapper);
      }
   }

   /**
    * Runs on the EDT once connected. Actions common to both modes are enabled; live-only actions
    * are enabled only outside snapshot mode. The heap dump action's format follows the load
    * status.
    */
   private void setupConnectedUi()
   {
      mainFrame.getViewManager().refresh();

      connected = true;

      SessionToolBar toolBar = mainFrame.getToolBar();
      if (isLiveSession())
         toolBar.showConnected();
      mainFrame.getConnectAction().reset();
      mainFrame.getExportAction().setEnabled(true);
      mainFrame.getSaveSnapshotAction().setEnabled(true);
      mainFrame.getCompareAction().setEnabled(true);
      mainFrame.getViewSettingsAction().setEnabled(true);
      mainFrame.getCallTreeAction().updateState();
      mainFrame.getStatusPanel().setConnectionInfo(connection.getConnectionInfo());
      mainFrame.getHeapDumpAction().setFormat(getLoadStatus().isPhd() ? SessionKind.PHD
         : SessionKind.HPROF);

      if (!snapshotMode)
      {
         mainFrame.getStatusPanel().setMode(1);

         // Enable the menu entries and the popup buttons
         mainFrame.getRecordingAction().setEnabled(true);
         mainFrame.getHeapDumpAction().setEnabled(true);
         mainFrame.getGcAction().setEnabled(true);
         mainFrame.getMarkHeapAction().setEnabled(true);
         mainFrame.getThreadDumpAction().setEnabled(true);
         mainFrame.getCallTreeAction().setEnabled(true);
         mainFrame.getProfilingSettingsAction().setEnabled(true);
      }
      else
      {
         // In snapshot mode recording is offered only if the frame has a recording source.
         mainFrame.getRecordingAction().setEnabled(mainFrame.getRecordingSource() != null);
         mainFrame.getStatusPanel().setMode(4);
      }
   }

   /**
    * False only when an integration session exists and a save-and-open snapshot is pending. Only
    * then is the toolbar left unchanged on connect and disconnect.
    */
   private boolean isLiveSession()
   {
      return mainFrame.getIntegrationSession() == null
         || pendingSnapshot == null;
   }

   /**
    * Disconnected update that still notifies the integration session.
    */
   public synchronized void setDisconnected()
   {
      updateDisconnectedState(false);
   }

   /**
    * Updates the frame state after a disconnect.
    */
   public synchronized void updateDisconnectedState(boolean aSuppressSavePrompt)
   {
      final ViewManager viewController = mainFrame.getViewManager();

      if (viewController.isConnecting())
         viewController.setConnecting(false);

      connected = false;

      mainFrame.sessionStopped();

      mainFrame.getConnectAction().setEnabled(true);

      mainFrame.getStatusPanel().setMode(2);
      Console console = mainFrame.getConsole();
      if (console != null)
         console.finish();

      SessionToolBar toolBar = mainFrame.getToolBar();
      if (isLiveSession())
         toolBar.showDisconnected();
      if (!snapshotMode)
         toolBar.setEnabled(true);

      mainFrame.getRecordingAction().setEnabled(false);
      mainFrame.getHeapDumpAction().setEnabled(false);
      mainFrame.getGcAction().setEnabled(false);
      mainFrame.getMarkHeapAction().setEnabled(false);
      mainFrame.getThreadDumpAction().setEnabled(false);
      mainFrame.getCallTreeAction().setEnabled(false);
      mainFrame.getProfilingSettingsAction().setEnabled(false);
      mainFrame.getTriggerAction().setEnabled(false);
      mainFrame.getSaveSnapshotAction().setEnabled(false);
      mainFrame.getCompareAction().setEnabled(false);

      mainFrame.getContentPanel().repaint();

      if (keepAliveThread != null)
         keepAliveThread.interrupt();

      IntegrationSession agent = mainFrame.getIntegrationSession();
      AbstractProfilingCommand command = mainFrame.getProfilingCommand();
      if (!aSuppressSavePrompt && agent != null && command != null)
      {
         if (pendingSnapshot != null)
            agent.notifySnapshotSaved(command);
         else agent.notifyDisconnected(command);
      }
   }

   /**
    * The flag is set in finally, so a failing start still counts as running. The next cancelTimers
    * clears it.
    */
   private void startTimers()
   {
      if (timersRunning)
         return;
      try
      {
         startProbeTimer();
         startDataTimer();
         startTelemetryTimer();
      }
      finally
      {
         timersRunning = true;
      }
   }

   /**
    * With suspend the elapsed timer is kept, so a settings restart does not reset the elapsed
    * time. A cancelled java.util.Timer cannot be reused, so each start method creates a new one.
    */
   private void cancelTimers(boolean suspend)
   {
      try
      {
         if (!suspend)
            if (elapsedTimer != null)
               elapsedTimer.cancel();
         if (probeTimer != null)
            probeTimer.cancel();
         if (dataTimer != null)
            dataTimer.cancel();
         if (telemetryTimer != null)
            telemetryTimer.cancel();
      }
      finally
      {
         timersRunning = false;
      }
   }

   /**
    * Uses the scheduled time of each run rather than the current time, so late runs do not drift.
    * For example, the run scheduled 3000 ms after start shows 3 even if it fires slightly late.
    * Display updates go to the EDT.
    */
   private void startElapsedTimer()
   {
      elapsedTimer = new Timer(true);
      long start = System.currentTimeMillis();
      elapsedTimer.scheduleAtFixedRate(new TimerTask()
      {
         @Override
         public void run()
         {
            elapsedSeconds = (int)((scheduledExecutionTime() - start) / 1000);
            ComponentBinder.runLater(
               () -> mainFrame.getStatusPanel().setElapsedSeconds(
                  elapsedSeconds));
         }
      }, 0, 1000);
   }

   private void startProbeTimer()
   {
      probeTimer = new Timer(true);
      // The session interval is in seconds. Each run refreshes only what some registered view is
      // showing.
      final int probeDelay = mainFrame.getSessionConf().getProbeUpdateInterval() * 1000;
      probeTimer.schedule(new TimerTask()
      {
         @Override
         public void run()
         {
            if (isTriggered("cpu"))
            {
               mainFrame.getViewManager()
                  .getView(CpuView.class).refresh(false, false);
            }
            if (isTriggered("javaScript"))
               mainFrame.getViewManager()
                  .getView(CpuView.class).refreshJavaScript();
            if (isTriggered("probeHotSpots")
               || isTriggered("probeCallTree"))
            {
               ComponentBinder.runLater(() -> refreshProbeViews());
            }
         }
      }, POLL_DELAY, probeDelay);
   }

   private void refreshProbeViews()
   {
      for (ProbeView probe : mainFrame.getViewManager()
         .getViews(ProbeView.class))
      {
         probe.refreshData();
         if (probe.getSettings().isTracking())
            probe.refreshTimeline();
      }
   }

   /**
    * Runs every data update interval. Cheap requests go out whenever a view shows them; total heap
    * usage and allocation refreshes additionally wait for isDue.
    */
   private void startDataTimer()
   {
      dataTimer = new Timer(true);
      final int dataDelay = mainFrame.getSessionConf().getDataUpdateInterval() * 1000;
      dataTimer.schedule(new TimerTask()
      {
         // Time in milliseconds still to wait per set of telemetry classes; it belongs to this one
         // timer task.
         Map<Set<Class<? extends TelemetryData>>, Integer> waitTimes = new HashMap<Set<Class<? extends TelemetryData>>, Integer>();

         @Override
         public void run()
         {
            if (isTriggered("threads"))
               requestThreadDescriptions();
            if (isTriggered("monitorHistory"))
               requestMonitorHistory();
            if (isTriggered("heapUsage"))
               requestHeapUsage();
            if (isTriggered("allObjects")
               && isDue(AllObjectsData.class))
               requestTotalHeapUsage();
            if (isTriggered("allocations")
               && isDue(AllocationData.class, AllocationHotspotData.class))
               mainFrame.getViewManager()
                  .getView(AllocationView.class).refresh(true);
         }

         // waits for a multiple of the sample interval reported by the agent
         @SafeVarargs
         private boolean isDue(Class<? extends TelemetryData>... classes)
         {
            // Counts down from SCALE × interval in steps of dataDelay. For example, with interval
            // 300 and dataDelay 1000 the first tick stores 3000 − 1000 = 2000 and returns false.
            // The next tick stores 1000 and returns false, and the third reaches 0, clears the
            // entry and returns true. Interval 50 gives 500 − 1000 < 0, so every tick is due, as
            // it is when no interval is known.
            Integer count = findTelemetryCount(classes);
            if (count != null)
            {
               Set<Class<? extends TelemetryData>> classSet = new HashSet<Class<? extends TelemetryData>>(
                  Arrays.asList(classes));
               Integer waitTime = waitTimes.get(classSet);
               int timeLeft = (waitTime == null ? SCALE * count : waitTime) - dataDelay;
               if (timeLeft > 0)
               {
                  waitTimes.put(classSet, timeLeft);
                  return false;
               }
               else if (waitTime != null)
                  waitTimes.remove(classSet);
            }
            return true;
         }
      }, POLL_DELAY, dataDelay);
   }

   private void startTelemetryTimer()
   {
      telemetryTimer = new Timer(true);
      // Uses the same data update interval as the data timer, but on its own thread.
      final int telemetryDelay = mainFrame.getSessionConf().getDataUpdateInterval() * 1000;
      telemetryTimer.schedule(new TimerTask()
      {
         @Override
         public void run()
         {
            if (isTriggered("telemetry"))
               requestTelemetryData();
            if (isTriggered("probeTelemetries"))
               requestProbeTelemetries();
            if (isTriggered("probeTimeLine"))
               refreshProbeViews();
            if (isTriggered("mbeanData"))
               mainFrame.getViewManager()
                  .getView(MBeanView.class).getBrowser()
                  .refreshValues();
         }
      }, POLL_DELAY, telemetryDelay);
   }

   /**
    * True as soon as any registered view reports showing the component. The lock keeps the
    * iteration safe against concurrent add and remove.
    */
   private boolean isTriggered(String componentId)
   {
      synchronized (viewListeners)
      {
         for (DataView listener : viewListeners)
            if (listener.isShowing(componentId))
            {
               if (AgentConnection.DEBUG)
                  System.err.println(
                     listener.getClass().getName()
                        + " triggers " + componentId);
               return true;
            }
         return false;
      }
   }

   /**
    * A dead VM gets the exit message; any other state is treated as a crash or network loss.
    * Depending on the message setting, the dialog opens now or a status-bar action opens it later.
    */
   private void notifyConnectionLost()
   {
      if (connection.getVmState() == VmState.DEAD)
      {
         if (GlobalSettings.getInstance()
            .getGeneralSettings().getMessageSetting(MessageFlag.VM_EXIT_WARNING)
            .isShowDialog())
            showVmExited(true);
         else
            mainFrame.getStatusPanel().showAction(
               FrontendMessages.getMessage("jvm.has.exited.label"),
               new AbstractAction()
               {
                  {
                     putValue(SMALL_ICON, StatusBar.WARNING_ICON);
                  }

                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                     showVmExited(false);
                  }
               });
      }
      else
      {
         if (GlobalSettings.getInstance()
            .getGeneralSettings().getMessageSetting(MessageFlag.VM_CRASH_WARNING)
            .isShowDialog())
            showConnectionLost(true);
         else
         {
            String label;
            if (mainFrame.getSessionConf().getSessionType()
               != SessionType.REMOTE_ATTACH)
               label = FrontendMessages.getMessage("jvm.terminated.unexpectedly.label");
            else
               label = FrontendMessages.getMessage("network.connection.lost.label");
            mainFrame.getStatusPanel().showAction(label,
               new AbstractAction()
               {
                  {
                     putValue(SMALL_ICON, StatusBar.ERROR_ICON);
                  }

                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                     showConnectionLost(false);
                  }
               });
         }
      }
   }

   /**
    * The message flag is passed only for the automatic display, not when the user opens it from
    * the status bar.
    */
   private void showVmExited(boolean remember)
   {
      MessageDialogs.showLater(mainFrame.getWindow(),
         FrontendMessages.getMessage("jvm.exited.alert"),
         FrontendMessages.getText("jvm.exited.message",
            "The JVM has exited. Some profiling information will not be available.\n"
               + "\n"
               + "You can prevent the JVM from exiting or automatically switch to a snapshot\n"
               + "by changing the \"JVM exit action\" in the \"Session Startup\" dialog."),
         2,
         remember
            ? MessageFlag.VM_EXIT_WARNING
            : null);
   }

   private void showConnectionLost(boolean remember)
   {
      MessageDialogs.showLater(mainFrame.getWindow(),
         FrontendMessages.getMessage("connection.lost.alert"),
         buildConnectionLostMessage(), 0,
         remember
         ? MessageFlag.VM_CRASH_WARNING
            : null);
   }

   /**
    * The remote text already ends with a blank line, so only the other branch adds "\n\n" before
    * the strategies.
    */
   private String buildConnectionLostMessage()
   {
      if (mainFrame.getSessionConf().getSessionType()
         == SessionType.REMOTE_ATTACH)
      {
         return FrontendMessages.getText("connection.lost.remote.attach.message",
            "The network connection has been lost. The JVM might have terminated unexpectedly.\n\n"
               + "If the JVM has crashed, please try the following strategies:\n\n")
            + buildRecoveryStrategies();
      }
      else
      {
         return FrontendMessages.getText("connection.lost.message",
            "The JVM has terminated unexpectedly. Please try the following strategies:")
            + "\n\n"
            + buildRecoveryStrategies();
      }
   }

   /**
    * The first strategy depends on class sharing: for local attach it comes from the JVM, and
    * otherwise from a LiveConnection. The heap and settings strategies always follow. Example
    * output: "* A\n\n* B\n\n* C".
    */
   private String buildRecoveryStrategies()
   {
      StringBuilder builder = new StringBuilder();

      if (mainFrame.getSessionConf().getSessionType()
         == SessionType.LOCAL_ATTACH)
      {
         ConnectableJvm jvm = getCurrentJvm();
         if (jvm != null && jvm.usesClassSharing())
         {
            appendStrategy(FrontendMessages.getMessage("connection.lost.strategy.xshare.off"),
               builder);
         }
         else
         {
            appendStrategy(FrontendMessages.getMessage("connection.lost.strategy.local.attach"),
               builder);
         }
      }
      else if (connection instanceof LiveConnection
         && ((LiveConnection)connection).usesClassSharing())
      {
         appendStrategy(FrontendMessages.getMessage("connection.lost.strategy.xshare.off"),
            builder);
      }

      appendStrategy(FrontendMessages.getMessage("connection.lost.strategy.reduce.xmx"),
         builder);

      appendStrategy(
         FrontendMessages.getMessage("connection.lost.strategy.change.profiling.settings"),
         builder);

      return builder.toString();
   }

   private void appendStrategy(String strategy, StringBuilder builder)
   {
      if (builder.length() > 0)
         builder.append("\n\n");
      builder.append("* ");
      builder.append(strategy);
   }

   /**
    * Prefers the explicitly set JVM, then the attach dialog's selection, and otherwise returns
    * null.
    */
   private ConnectableJvm getCurrentJvm()
   {
      if (connectedJvm != null)
         return connectedJvm;
      if (connectDialog != null)
         return connectDialog.getJvm();
      return null;
   }

   /**
    * For paths that cannot continue without a JVM; throws NullPointerException when none is known.
    */
   private ConnectableJvm requireConnectedJvm()
   {
      ConnectableJvm jvm = getCurrentJvm();
      if (jvm != null)
         return jvm;
      throw new NullPointerException("ConnectableJvm");
   }

   /**
    * Saves a snapshot to a file and opens it after saving.
    *
    * @param aFile the file name
    */
   public void saveAndOpenSnapshot(File aFile)
   {
      pendingSnapshot = aFile;
      saveSnapshot(aFile, true);
   }

   /**
    * Views are told first so they can contribute state. The save runs inside a progress dialog and
    * only while connected. The result is handled on the EDT. The recent-files entry is added once
    * the save has started, before the result arrives.
    */
   public void saveSnapshot(File targetLocation, final boolean complete)
   {
      ViewManager viewController = mainFrame.getViewManager();
      viewController.fireEvent(
         new ViewEvent(
            ViewEventType.SNAPSHOT_SAVED,
            viewController.getState()),
         viewController);

      Runnable task = () ->
      {
         boolean started = isConnected()
            && connection.saveSnapshot(
               targetLocation, hub, complete,
               GlobalSettings.getInstance().getGeneralSettings().isCacheAnalysis(),
               result -> ComponentBinder.runAndWait(() -> handleSnapshotSaved(result)),
               error -> showSaveError(),
               this::reportStoreError);

         if (started)
         {
            FrontendApplication.getInstance()
               .addRecentFile(targetLocation);
         }
         else
         {
            showSaveError();
         }
      };
      progressDialog = new ProgressDialog(
         mainFrame.getWindow(), Strings.get("please.wait.title"), false,
         FrontendMessages.getMessage("saving.snapshot.label"), null, false, task,
         null);
      progressDialog.setVisible(true);
   }

   private void showSaveError()
   {
      closeProgressDialog();
      MessageDialogs.showLater(mainFrame.getWindow(),
         FrontendMessages.getMessage("error.during.saving.alert"), null,
         0);
   }

   @Override
   public void onCommandEvent(DataEvent event)
   {
      CommData data = event.getData();
      if (data instanceof VmInfoData)
      {
         // The class-sharing warning appears only for sessions that are not attached, whose
         // LiveConnection uses class sharing and whose Java version is below 12.
         if (mainFrame.getSessionConf().getSessionType().getStartupMethod() != StartupMethod.ATTACH
            && connection instanceof LiveConnection
            && ((LiveConnection)connection).usesClassSharing()
            && connection.getJavaVersion() < 12)
         {
            // class sharing warning
            mainFrame.getStatusPanel().showMessage(
               FrontendMessages.getHtml("class.sharing.warning",
                  "DANGER! The selected JVM uses class sharing.<br/>" + "<br/>"
                     + "Under some circumstances, a bug in the JVM can cause the JVM to crash.<br/>"
                     + "Start the JVM with the VM parameter<br/>" + "<br/>" + "<b>-Xshare:off</b><br/>"
                     + "<br/>" + "to avoid this problem."), StatusBar.WARNING_ICON,
               10000);
         }
      }
      else if (data instanceof ProbeInfoData)
      {
         ProbeInfoData descriptors = (ProbeInfoData)data;
         sendProbeDescriptions(descriptors);
         mainFrame.getViewManager().getProbeRegistry().update(
            descriptors.getRegistrations());
      }
   }

   /**
    * Acts only on a complete probe list with an integration session present. Probes are sorted
    * with known ProbeTypes first in enum order and unknown ones after, by name. Only payload
    * probes are sent: known ones described by their ProbeType, and unknown ones with a payload
    * name as non-optional JVM_AND_CUSTOM.
    */
   private void sendProbeDescriptions(ProbeInfoData aData)
   {
      if (aData.isComplete())
      {
         IntegrationSession agent = getMainFrame().getIntegrationSession();
         if (agent == null)
            return;

         List<ProbeInfo> descriptions = new ArrayList<ProbeInfo>(
            aData.getProbes().values());
         Collections.sort(descriptions, (p1, p2) ->
         {
            ProbeType t1 = ProbeType.forId(p1.getId());
            ProbeType t2 = ProbeType.forId(p2.getId());

            if (t1 == null
               && t2 == null)
               return p1.getName().compareTo(p2.getName());
            if (t1 == null)
               return 1;
            if (t2 == null)
               return -1;
            return t1.ordinal() - t2.ordinal();
         });

         List<ProbeDescriptor> payloadTypes = new ArrayList<ProbeDescriptor>();
         for (ProbeInfo d : descriptions)
            if (d.isPayload())
            {
               ProbeType probe = ProbeType.forId(d.getId());
               if (probe != null)
               {
                  payloadTypes.add(
                     new ProbeDescriptor(
                        probe.getId(), probe.toString(),
                        probe.getCategory().toString(), probe.isOptional()));
               }
               else
               {
                  if (d.getPayloadName() != null)
                     payloadTypes.add(
                        new ProbeDescriptor(
                           d.getId(), d.getName(),
                           ProbeCategory.JVM_AND_CUSTOM.toString(), false));
               }
            }
         agent.send(
            new DataCommand.ProbeNameDataCommand(mainFrame.getProfilingCommand().getSessionId(),
               payloadTypes));
         mainFrame.getIntegrationStatus().update();
      }
   }

   /**
    * The callback runs on the EDT after any reply to the ping arrives.
    */
   public void ping(final Runnable whenClosed)
   {
      connection.execute(Command.PING,
         null,
         CommData.class, response -> ComponentBinder.runLater(whenClosed));
   }

   /**
    * Restarts the live connection to apply new profiling settings, inside a progress dialog;
    * snapshots and the placeholder are ignored. The old config is saved first, because the
    * connection object is replaced.
    */
   public void applyProfilingSettings(Window owner)
   {
      Runnable task = () ->
      {
         if (!(connection instanceof LiveConnection))
            return;

         // Remember the connection config before the connection is stopped
         final LiveConnection.Config connConfig = ((LiveConnection)connection)
            .getConfig();
         // Polling is suspended but the elapsed timer is kept. The tunnel is suspended during the
         // close and resumed afterwards, not closed, so the reconnect uses the same tunnel.
         cancelTimers(true);
         stopConnection();
         if (tunnel != null)
            tunnel.suspend();

         try
         {
            connection.close(false);
         }
         catch (InterruptedException | IOException e)
         {
            reportStoreError(e);
         }

         if (tunnel != null)
            tunnel.resume();

         ComponentBinder.runLater(
            () ->
            {
               ViewManager viewController = mainFrame.getViewManager();
               viewController.clearData();
               viewController.reset();
            });

         try
         {
            Thread.sleep(300);
         }
         catch (InterruptedException e)
         {}

         // Must be set before the new connection starts, so its CONNECTION_ESTABLISHED is ignored
         // and PARAMETERS_SET finishes the restart.
         settingsPending = true;

         startConnection(new LocalLauncher(mainFrame), connConfig);
         connection.start();
         ViewManager viewController = mainFrame.getViewManager();
         viewController.fireEvent(
            new ViewEvent(
               ViewEventType.PROFILING_SETTINGS_UPDATED,
               viewController.getState()),
            mainFrame.getViewManager());
      };

      progressDialog = new ProgressDialog(
         owner,
         Strings.get("please.wait.title"), false,
         FrontendMessages.getMessage("applying.new.profiling.settings.label"),
         null, false, task, null);
      progressDialog.setVisible(true);
   }

   /**
    * Sends the call tree tracking types, depth and filter from the session and updates
    * notifications. Nothing is sent without a session.
    */
   public void refreshCallTreeTracking()
   {
      mainFrame.getCallTreeAction().updateState();
      SessionSettings sessionData = getMainFrame().getSessionConf();
      if (sessionData != null)
      {
         EnumSet types = sessionData.getCallTreeTypes();
         mainFrame.getNotifications().update(sessionData);
         connection.execute(Command.CONFIGURE_CALL_TREE_TRACKING,
            new CallTreeTrackingConfig(types,
               sessionData.getTrackingDepth(),
               sessionData.getTrackingFilter()));
      }
   }

   public StatusData.Options getHeapDumpOptions()
   {
      return connection instanceof SnapshotConnection
         ? ((SnapshotConnection)connection).getOptions() : null;
   }

   /**
    * Returns null before any real session exists. The handler is bound to the connection current
    * at creation and does not follow later replacements. CPU graph responses are shown in the CPU
    * view, and category changes refresh the probe views.
    */
   public ProbeRequestHandler createProbeRequestHandler()
   {
      AgentConnection current = this.connection;
      if (current instanceof NoOpAgentSession)
         return null;
      else
         return new ProbeRequestHandler(current,
            new ProbeRequestListener()
         {
            @Override
            public void responseReceived(DataRequestCommand req, Object response, DataHandler handler, RequestTask task)
            {
               if (response instanceof CallGraph
                  && req instanceof DataRequestCommand.CpuGraphRequestCommand)
               {
                  mainFrame.getViewManager().getView(
                     CpuView.class).getGraphPanel().showGraph(
                     (CallGraph)response,
                     (DataRequestCommand.CpuGraphRequestCommand)req);
               }
            }

            @Override
            public void categoriesChanged(String categories)
            {
               refreshProbeViews();
            }
         });
   }

   /**
    * Ignored in snapshot mode; otherwise stored in the session, sent to the agent and saved.
    */
   public void changeAllocationSettings(AllocationSettings settings)
   {
      if (!snapshotMode)
      {
         mainFrame.getSessionConf().setAllocationSettings(settings);
         connection.execute(Command.CHANGE_ALLOCATION_SETTINGS, settings);
         GlobalSettings.getInstance().save();
      }
   }

   /**
    * Uses the load status when it knows. With UNKNOWN it falls back to the session type, and with
    * no session it returns false.
    */
   public boolean isLocalAttach()
   {
      LoadStatus.Flag status = getLoadStatus().getLocalAttach();
      if (status == LoadStatus.Flag.UNKNOWN)
      {
         SessionSettings sessionData = mainFrame.getCurrentSessionConf();
         return sessionData != null ? sessionData.getSessionType() == SessionType.LOCAL_ATTACH
            : false;
      }
      else return status == LoadStatus.Flag.TRUE;
   }

   /**
    * Equality and hash use only the listener, so one listener appears once per data class whatever
    * its priority. Ordering uses priority alone.
    */
   private static class ListenerEntry implements Comparable
   {
      private DataListener listener;
      private int priority;

      private ListenerEntry(DataListener aListener, int aPriority)
      {
         listener = aListener;
         priority = aPriority;
      }

      public DataListener getListener()
      {
         return listener;
      }

      public int compareWith(ListenerEntry aOther)
      {
         // Ascending by priority. For example, 0 against 5 gives −5, so priority 0 is delivered
         // first.
         return priority - aOther.priority;
      }

      @Override
      public boolean equals(Object aOther)
      {
         if (this == aOther)
            return true;
         if (aOther == null || getClass() != aOther.getClass())
            return false;
         return listener == ((ListenerEntry)aOther).listener;
      }

      @Override
      public int hashCode()
      {
         return listener.hashCode();
      }

      @Override
      public int compareTo(Object o)
      {
         return compareWith((ListenerEntry)o);
      }
   }
}
