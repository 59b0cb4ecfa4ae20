/*
 * Monitors section of the profiler frontend: it registers for probe-settings snapshots and
 * forwards each one to the record-monitors action, refreshing the lock views when the snapshot
 * reports the process as suspended. preBuild creates the record, freeze and dump actions before
 * buildComponents creates the lazy lock and monitor views, and JFR mode leaves out the three views
 * that need live locking data. Lifecycle overrides enable or disable the actions depending on
 * read-only state. setRecordMonitors sends SET_RECORD_MONITORS with the session's blocking and
 * waiting thresholds. findThreadState scans the connection's monitor events to find the one active
 * for a thread at a given time.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.LazyComponent;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.base.CommandExecution.ExecutionResult;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.client.ProfilerLoader;
import com.zendeno.core.calltree.request.RecordMonitorsRequest;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.toolbar.actions.FreezeAction;
import com.zendeno.frontend.monitors.actions.MonitorDumpAction;
import com.zendeno.frontend.monitors.actions.RecordMonitorsAction;
import com.zendeno.frontend.lockgraph.CurrentLockGraphTab;
import com.zendeno.frontend.lockgraph.LockState;
import com.zendeno.frontend.lockgraph.LockingHistoryPanel;
import com.zendeno.frontend.lockgraph.MonitorEdge;
import com.zendeno.frontend.monitor.stack.CurrentMonitorsView;
import com.zendeno.frontend.monitor.stack.MonitorHistoryView;
import com.zendeno.frontend.monitor.usage.MonitorUsagePage;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.settings.SessionConfig2;

import javax.swing.Icon;

public class MonitorsSection extends AbstractSection implements DataListener
{
   public static final String monitorsTitle = FrontendMessages.getMessage( "monitors.section.title" );

   private static final String threadsId = "zendeno.threads";

   private static final Icon monitorsIcon16 = DialogUtil.loadIcon( "monitors_16.png" );
   private static final Icon monitorsIcon32 = DialogUtil.loadIcon( "monitors_32.png" );

   private LazyComponent<CurrentLockGraphTab> lockingGraphView;

   private LazyComponent<LockingHistoryPanel> lockingHistoryView;

   private LazyComponent<CurrentMonitorsView> currentMonitorsView;

   private LazyComponent<MonitorHistoryView> monitorHistoryView;

   private LazyComponent<MonitorUsagePage> monitorUsageView;

   private RecordMonitorsAction lockingGraphPanel;

   private FreezeAction monitorTree;

   private MonitorDumpAction monitorsTreePanel;

   private volatile ExecutionResult recordedResult;

   @Override
   public Icon getIcon( boolean selected )
   {
      return selected ? monitorsIcon32 : monitorsIcon16;
   }

   public MonitorsSection( FrontendContext frontend, ViewMode viewMode )
   {
      super( frontend, DEFAULT_POLICY, viewMode );

      setSectionTitle( monitorsTitle );
      frontend.getEventBus().addListener( ProbeSnapshot.class, this );
   }

   public LockingHistoryPanel getLockingHistoryView()
   {
      return lockingHistoryView.get();
   }

   public boolean isMonitorsBusy()
   {
      // True once the monitor history view has been created; it does not check whether any work is
      // in progress.
      return monitorHistoryView.isCreated();
   }

   public MonitorHistoryView getMonitorHistoryView()
   {
      return monitorHistoryView.get();
   }

   public FreezeAction getMonitorTree()
   {
      return monitorTree;
   }

   public MonitorDumpAction getMonitorsTreePanel()
   {
      return monitorsTreePanel;
   }

   @Override
   public String getTitle()
   {
      return threadsId;
   }

   public RecordMonitorsAction getLockingGraphPanel()
   {
      return lockingGraphPanel;
   }

   @Override
   public synchronized void handleMessage( final DataEvent event )
   {
      final ProfilingData data = event.getData();

      if ( data instanceof ProbeSnapshot )
      {
         handleSettingsChange( (ProbeSnapshot) data );
      }
   }

   private void handleSettingsChange( ProbeSnapshot data )
   {
      lockingGraphPanel.onMonitorEvent( data );

      // A suspended snapshot triggers a deferred refresh of the current locks without
      // recalculation.
      if ( data.isSuspended() )
      {
         // update currently locked monitors
         SwingUtils.runLater( () -> refreshMonitors( false ));
      }
   }

   @Override
   public void suspendSection()
   {
      super.suspendSection();

      lockingGraphPanel.resetStarted();
   }

   @Override
   public void resumeSection()
   {
      super.resumeSection();

      boolean isReadOnly = getFrontend().getEventBus().isReadOnly();

      // Each action is enabled only when the event bus is writable, and updateState then lets the
      // freeze action match the new state.
      lockingGraphPanel.setEnabled( ! isReadOnly );

      monitorTree.setEnabled( ! isReadOnly );
      monitorTree.updateState();

      monitorsTreePanel.setEnabled( ! isReadOnly );
   }

   @Override
   public void pauseSection()
   {
      super.pauseSection();

      monitorTree.setEnabled( false );
      monitorsTreePanel.setEnabled( false );

      lockingGraphPanel.setEnabled( false );
      // The recording flag is cleared along with disabling, so a resumed section does not show
      // stale recording.
      lockingGraphPanel.setRecording( false );
   }

   @Override
   public void closeSection()
   {
      super.closeSection();

      // If the action still shows recording, its flag is cleared and SET_RECORD_MONITORS is then
      // sent with on=true.
      if ( lockingGraphPanel.isRecording() )
      {
         lockingGraphPanel.setRecording( false );

         setRecordMonitors( true );
      }
   }

   public ExecutionResult getRecordedResult()
   {
      return recordedResult;
   }

   public void setRecordMonitors( boolean on )
   {
      FrontendContext frontend = getFrontend();

      SessionConfig2 sessionConf = frontend.getSessionConf();
      // Thresholds are read from the session configuration at call time, so changing them takes
      // effect only with the next command.
      RecordMonitorsRequest request = new RecordMonitorsRequest( on, sessionConf.getBlockingThreshold(), sessionConf.getWaitingThreshold() );
      recordedResult = frontend.getConnection().execute( CommandType.SET_RECORD_MONITORS, request );
   }

   @Override
   protected void preBuild()
   {
      super.preBuild();

      lockingGraphPanel = new RecordMonitorsAction( getFrontend());
      monitorTree = new FreezeAction( this );
      monitorsTreePanel = new MonitorDumpAction( this );
   }

   @Override
   protected void buildComponents()
   {
      super.buildComponents();

      lockingGraphView = new LazyComponent<>( () -> new CurrentLockGraphTab( this ));
      lockingHistoryView = new LazyComponent<>( () -> new LockingHistoryPanel( this ));
      // Creating either history view also creates the other. The lambda reads the
      // monitorHistoryView field when it runs, so it depends on that field being assigned two
      // statements later, before any locking history view exists.
      lockingHistoryView.whenCreated( view -> monitorHistoryView.get() );
      currentMonitorsView = new LazyComponent<>( () -> new CurrentMonitorsView( this ));
      monitorHistoryView = new LazyComponent<>( () -> new MonitorHistoryView( this ));
      monitorHistoryView.whenCreated( view -> lockingHistoryView.get() );

      monitorUsageView = new LazyComponent<>( () -> new MonitorUsagePage( this ));
   }

   @Override
   protected void layoutComponents()
   {
      super.layoutComponents();

      // Outside JFR mode the current-locking-graph, current-monitors and locking-history views are
      // registered; history and usage statistics are always registered.
      if ( ! isJfr() )
      {
         addView( new ViewDescriptor( ViewType.CURRENT_LOCKING_GRAPH, lockingGraphView ));
         addView( new ViewDescriptor( ViewType.CURRENT_MONITORS, currentMonitorsView ));
         addView( new ViewDescriptor( ViewType.LOCKING_HISTORY_GRAPH, lockingHistoryView ));
      }

      addView( new ViewDescriptor( ViewType.MONITOR_HISTORY, monitorHistoryView ));
      addView( new ViewDescriptor( ViewType.MONITOR_USAGE_STATISTICS, monitorUsageView ));
   }

   @Override
   public void activateSection()
   {
      super.activateSection();

      if ( isJfr() )
      {
         // In JFR mode the locking history view is not laid out, so a copy created through the
         // history coupling is detached on activation.
         lockingHistoryView.ifCreated( ViewPanel::detachView );
      }
   }

   @Override
   public void onProfileDataUpdate( GcSnapshot snapshot, ProfilerLoader loader )
   {
      super.onProfileDataUpdate( snapshot, loader );

      // Cached graphs are dropped so that the locking history is drawn again from the updated
      // data.
      lockingHistoryView.whenCreated( LockingHistoryPanel::clearGraphCache );
   }

   public MonitorEdge findThreadState( final ThreadRecord thread, long measurementId )
   {
      final long threadId = thread.getThreadId();

      for ( ProfileEvent event : getFrontend().getConnection().getMonitorModel().getEvents() )
      {
         if ( event.getThreadId() != threadId )
         {
            continue;
         }

         // The interval is half-open: for an event from 100 to 200, a measurementId of 100 matches
         // and 200 does not. The first match in event order wins, and null is returned when no
         // event of that thread covers the time.
         if ( event.getStartTime() <= measurementId && event.getEndTime() > measurementId )
         {
            MonitorEdge edge = new MonitorEdge( event, LockState.ofMonitor( event ), getFrontend() )
            {
               @Override
               protected boolean isLinkable()
               {
                  // Edges link to other views only outside JFR mode.
                  return ! MonitorsSection.this.isJfr();
               }
            };

            return edge;
         }
      }

      return null;
   }

   public void refreshMonitors( boolean recalculate )
   {
      EventBus eventBus = getFrontend().getEventBus();

      lockingGraphView.get().refreshAll();

      // The returned entry is not used, but calling get() here may create the current monitors
      // view.
      currentMonitorsView.get().getSelectedEntry();

      // The bus update is fired first, then a refresh is triggered that recalculates only if
      // recalculate is true.
      eventBus.fireUpdate();
      eventBus.triggerRefresh( recalculate );
   }
}
