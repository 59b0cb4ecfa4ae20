/*
 * Monitors-and-locks view that hosts five lazily built tabs, a recording panel and two freeze
 * actions. The constructor subscribes to ProbeSettings events, whose timed and restricted flags
 * are pushed into the monitors panel. Session callbacks enable or disable the panel and the freeze
 * actions depending on whether a snapshot is open. onProfilingEventData forwards status to the
 * locking history tab, and findLockEvent looks up lock events in that tab's graph. initExtras must
 * run before any session callback, because those callbacks dereference the panel and actions it
 * creates.
 */
package com.zendeno.frontend.views2;

import com.welneria.framework.lazy.LazyValue;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.comm.LoadConnection;
import com.zendeno.core.comm.events.ProfilingEvent;
import com.zendeno.core.comm.events.ProfilingListener;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.data.DataSet;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views2.monitors.actions.MonitorsPanel;
import com.zendeno.frontend.views2.monitors.history.CurrentMonitorsView;
import com.zendeno.frontend.views2.monitors.history.MonitorHistoryView;
import com.zendeno.frontend.locking.CurrentLockingGraphMonitor;
import com.zendeno.frontend.locking.LockingGraphViewBase;
import com.zendeno.frontend.locking.LockingHistoryGraphView;
import com.zendeno.frontend.locking.LockingHistoryMonitor;
import com.zendeno.frontend.monitorstats.MonitorUsageStatisticsTab;
import com.zendeno.frontend.viewselector.toolbar.FreezeAction;

import javax.swing.Icon;

public class MonitorsView    extends CpuViewBase
    implements ProfilingListener
{
  public static final String TITLE = "Monitors & locks";

  private static final String ID = "zendeno.threads";

  private static final Icon ICON_SMALL = IconLoader.load("monitors_16.png");
  private static final Icon ICON_LARGE = IconLoader.load("monitors_32.png");

  private LazyValue<CurrentLockingGraphMonitor> lockingGraphHolder;
  private LazyValue<LockingHistoryMonitor> lockingHistoryHolder;
  private LazyValue<CurrentMonitorsView> currentMonitorsHolder;
  private LazyValue<MonitorHistoryView> monitorHistoryHolder;
  private LazyValue<MonitorUsageStatisticsTab> usageStatsHolder;

  /**
   * Created in initExtras; monitorTable and lockTable are separate FreezeAction instances bound to
   * this view.
   */
  private MonitorsPanel monitorsPanel;
  private FreezeAction monitorTable;
  private FreezeAction lockTable;

  public MonitorsView(SessionFrame parent)
  {
    super(parent, availability);
    setTitle(TITLE);

    parent.getController().addCommandListener(ProbeSettings.class, this);
  }

  @Override
  public Icon getIcon(boolean largeIcon)
  {
    return largeIcon ? ICON_LARGE : ICON_SMALL;
  }

  /**
   * get constructs the tab on its first call, so callers create it even if it was never shown.
   */
  public LockingHistoryMonitor getLockingHistoryGraph()
  {
    return lockingHistoryHolder.get();
  }

  public MonitorHistoryView getMonitorHistory()
  {
    return monitorHistoryHolder.get();
  }

  public FreezeAction getMonitorTable()
  {
    return monitorTable;
  }

  public FreezeAction getLockTable()
  {
    return lockTable;
  }

  @Override
  public String getTitle()
  {
    return ID;
  }

  public MonitorsPanel getMonitorsPanel()
  {
    return monitorsPanel;
  }

  /**
   * Synchronized so deliveries run one at a time; only ProbeSettings data is handled, and anything
   * else is ignored.
   */
  @Override
  public synchronized void profilingDataAvailable(ProfilingEvent profilingEvent)
  {
    ProfilingData data = profilingEvent.getData();
    if(data instanceof ProbeSettings)
    {
      handleThreadEvent((ProbeSettings) data);
    }
  }

  private void handleThreadEvent(ProbeSettings event)
  {
    // isTimed drives the thread-details flag and isRestricted the CPU-times flag passed to
    // setTracking.
    boolean showThreadDetails = event.isTimed();
    boolean cpuTimesEnabled = event.isRestricted();
    monitorsPanel.setTracking(showThreadDetails, cpuTimesEnabled);
  }

  @Override
  public void onSessionStopped()
  {
    super.onSessionStopped();
    monitorsPanel.reset();
  }

  @Override
  public void onSessionStarted()
  {
    super.onSessionStarted();
    // With a snapshot open, the panel and both freeze actions are disabled; in a live session they
    // are enabled.
    boolean offline = getFrame().getController().isSnapshotOpen();
    monitorsPanel.setEnabled(!offline);

    monitorTable.setEnabled(!offline);
    monitorTable.getButtonSize();
    lockTable.setEnabled(!offline);
    lockTable.getButtonSize();

  }

  @Override
  public void onSnapshotLoaded()
  {
    super.onSnapshotLoaded();
    // Loading a snapshot disables all three controls and switches recording off, whatever their
    // previous state.
    monitorTable.setEnabled(false);
    lockTable.setEnabled(false);
    monitorsPanel.setEnabled(false);
    monitorsPanel.setRecording(false);
  }

  @Override
  public void onSessionChanged()
  {
    super.onSessionChanged();
    // Re-sends the monitor-recording request to the controller after a session change while the
    // panel still reports recording.
    if(monitorsPanel.isRecording())
    {
      getFrame().getController().setRecordMonitors(true);
    }
  }

  @Override
  protected void initExtras()
  {
    super.initExtras();
    monitorsPanel = new MonitorsPanel(getFrame());
    monitorTable = new FreezeAction(this);
    lockTable = new FreezeAction(this);
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();
    lockingGraphHolder = new LazyValue<CurrentLockingGraphMonitor>(() -> new CurrentLockingGraphMonitor(this));
    lockingHistoryHolder = new LazyValue<LockingHistoryMonitor>(() -> new LockingHistoryMonitor(this));
    // also load the monitor history view
    lockingHistoryHolder.ifPresent(lm -> {
      MonitorHistoryView monitorHistory = monitorHistoryHolder.get();
    });

    currentMonitorsHolder = new LazyValue<CurrentMonitorsView>(() -> new CurrentMonitorsView(this));
    monitorHistoryHolder = new LazyValue<MonitorHistoryView>(() -> new MonitorHistoryView(this));
    // also load the locking history view
    monitorHistoryHolder.ifPresent(lh -> {
      LockingHistoryMonitor lockingHistory = lockingHistoryHolder.get();
    });
    usageStatsHolder = new LazyValue<MonitorUsageStatisticsTab>(() -> new MonitorUsageStatisticsTab(this));
  }

  @Override
  protected void layoutPanels()
  {
    super.layoutPanels();
    // Tab order follows these calls: current graph, current monitors, history graph, monitor
    // history, usage statistics.
    addTab(new ViewTab2(ViewType.CURRENT_LOCKING_GRAPH, lockingGraphHolder));
    addTab(new ViewTab2(ViewType.CURRENT_MONITORS, currentMonitorsHolder));
    addTab(new ViewTab2(ViewType.LOCKING_HISTORY_GRAPH, lockingHistoryHolder));
    addTab(new ViewTab2(ViewType.MONITOR_HISTORY, monitorHistoryHolder));
    addTab(new ViewTab2(ViewType.MONITOR_USAGE_STATISTICS, usageStatsHolder));
  }

  @Override
  public void onProfilingEventData(DataSet dataSet, LoadConnection loadConnection)
  {
    // Base-class handling runs first, then the data set goes to the locking history tab through
    // the holder's ifPresent.
    super.onProfilingEventData(dataSet, loadConnection);
    lockingHistoryHolder.ifPresent(lm -> lm.applyStatus(dataSet));
  }

  public LockingGraphViewBase.LockEvent findLockEvent(final ThreadInfo2 threadInfo, final long atTime)
  {
    // Null is the fallback value given to mapOr; otherwise the graph of the locking history tab
    // must be a LockingHistoryGraphView, or the cast throws ClassCastException, and the event is
    // looked up by thread id and time.
    return lockingHistoryHolder.mapOr(null, (LockingHistoryMonitor m) -> {
      LockingHistoryGraphView gv = (LockingHistoryGraphView) m.getGraph();
      return gv.findEventAt(threadInfo.getThreadId(), atTime);
    });
  }

}
