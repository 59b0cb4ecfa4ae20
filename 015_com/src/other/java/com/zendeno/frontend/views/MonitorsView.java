/*
 * Monitors and locks view that builds five lazily created tabs (current locking graph, current
 * monitors, locking history graph, monitor history and usage statistics) and three eagerly created
 * helpers: a MonitorsPanel and two GraphTabHelper instances. ThreadStateEvent data from the action
 * host feeds the monitor table's recording status. The connection hooks enable or disable the
 * helpers, and resuming re-enables monitor recording on the host when the table shows it. In JFR
 * mode only the monitor history and usage statistics tabs are registered. findEventGroup looks up
 * a thread's lock event at a given time.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.LazyComponent;
import com.zendeno.core.data.CommandResponse;
import com.zendeno.core.comm.data.ThreadStateEvent;
import com.zendeno.core.comm.event.DataEvent;
import com.zendeno.core.comm.event.DataListener;
import com.zendeno.core.comm.lock.LockEventsSource;
import com.zendeno.core.info.LockEvent;
import com.zendeno.core.info.ThreadInfo;
import com.zendeno.core.model.SessionData;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.common.view.GraphContainer;
import com.zendeno.frontend.views.monitors.history.CurrentMonitorsPage;
import com.zendeno.frontend.monitorhistory.MonitorHistoryPage;
import com.zendeno.frontend.lockinggraph.CurrentLockingGraph;
import com.zendeno.frontend.lockinggraph.EventGroup;
import com.zendeno.frontend.lockinggraph.LockingHistoryGraph;
import com.zendeno.frontend.lockinggraph.ThreadState;
import com.zendeno.frontend.monitor.tab.MonitorsPanel;
import com.zendeno.frontend.monitor.usage.MonitorUsageStatistics;
import com.zendeno.frontend.views.shared.graph.GraphTabHelper;

import javax.swing.Icon;

public class MonitorsView extends BaseView implements DataListener {
	public static final String TITLE = "Monitors & locks";

	private static final String SETTINGS_KEY = "zendeno.threads";
	private static final Icon SMALL_ICON = Dialogs.loadIcon("monitors_16.png");
	private static final Icon LARGE_ICON = Dialogs.loadIcon("monitors_32.png");

	private LazyComponent<CurrentLockingGraph> lockingGraphPanel;
	private LazyComponent<LockingHistoryGraph> lockingHistoryPanel;
	private LazyComponent<CurrentMonitorsPage> monitorsPanel;
	private LazyComponent<MonitorHistoryPage> monitorHistoryPanel;
	private LazyComponent<MonitorUsageStatistics> usagePanel;

	/**
	 * These three are created in createSubViews, not lazily, so the lifecycle hooks below assume
	 * that method has already run.
	 */
	private MonitorsPanel monitorTable;
	private GraphTabHelper monitorTreeA;
	private GraphTabHelper monitorTreeB;

	public MonitorsView(FrontendContext c, ViewMode defaultDisplayMode) {
		super(c, defaultModel, defaultDisplayMode);

		setTitle(TITLE);

		c.getActionHost().addDataListener(ThreadStateEvent.class, this);
	}

	@Override
	public Icon getIcon(boolean bigIcons) {
		return bigIcons ? LARGE_ICON : SMALL_ICON;
	}

	public LockingHistoryGraph getLockingHistory() {
		return lockingHistoryPanel.get();
	}

	/**
	 * Checks without forcing creation, unlike getMonitorHistory.
	 */
	public boolean isHistoryCreated() {
		return monitorHistoryPanel.isCreated();
	}

	public MonitorHistoryPage getMonitorHistory() {
		return monitorHistoryPanel.get();
	}

	public GraphTabHelper getMonitorTreeA() {
		return monitorTreeA;
	}

	public GraphTabHelper getMonitorTreeB() {
		return monitorTreeB;
	}

	public MonitorsPanel getMonitorTable() {
		return monitorTable;
	}

	@Override
	public String getSettingsKey() {
		return SETTINGS_KEY;
	}

	@Override
	public synchronized void profilingDataAvailable(DataEvent d) {
		CommandResponse r = d.getData();

		if (r instanceof ThreadStateEvent) {
			handleThreadStateEvent((ThreadStateEvent) r);
		}
	}

	private void handleThreadStateEvent(ThreadStateEvent e) {
		// Each ThreadStateEvent overwrites the table's monitor recording status and options.
		monitorTable.updateStatus(e.getMonitorRecordingState(), e.getMonitorRecordingOptions());
	}

	@Override
	public void onActivated() {
		super.onActivated();
		monitorTable.reset();
	}

	@Override
	public void onConnected() {
		super.onConnected();

		// Offline sessions leave the table and both trees disabled; refreshState runs either way.
		boolean online = !getContext().getActionHost().isOffline();
		monitorTable.setEnabled(online);

		monitorTreeA.setEnabled(online);
		monitorTreeA.refreshState();

		monitorTreeB.setEnabled(online);
		monitorTreeB.refreshState();
	}

	@Override
	public void onDisconnected() {
		super.onDisconnected();
		monitorTreeA.setEnabled(false);
		monitorTreeB.setEnabled(false);
		monitorTable.setEnabled(false);
		// Unlike connecting, disconnecting also clears the table's recording flag.
		monitorTable.setRecording(false);
	}

	@Override
	public void onResumed() {
		super.onResumed();

		if (monitorTable.isRecording()) {
			getContext().getActionHost().setMonitorRecording(true);
		}
	}

	@Override
	protected void createSubViews() {
		super.createSubViews();
		monitorTable = new MonitorsPanel(getContext());
		monitorTreeA = new GraphTabHelper(this);
		monitorTreeB = new GraphTabHelper(this);
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		lockingGraphPanel = new LazyComponent<>(() -> {
			CurrentLockingGraph tab = new CurrentLockingGraph(this);
			return tab;
		});

		lockingHistoryPanel = new LazyComponent<>(() -> {
			LockingHistoryGraph tab = new LockingHistoryGraph(this);
			return tab;
		});

		// Creating the locking history graph also creates the monitor history page, and the
		// matching hook below does the reverse, so the two come into being together. The lambda
		// reads monitorHistoryPanel only when it runs, after the field is assigned below.
		lockingHistoryPanel.whenCreated(p -> monitorHistoryPanel.get());

		monitorsPanel = new LazyComponent<>(() -> {
			CurrentMonitorsPage p = new CurrentMonitorsPage(this);
			return p;
		});

		monitorHistoryPanel = new LazyComponent<>(() -> {
			MonitorHistoryPage p = new MonitorHistoryPage(this);
			return p;
		});

		monitorHistoryPanel.whenCreated(p -> lockingHistoryPanel.get());

		usagePanel = new LazyComponent<>(() -> {
			MonitorUsageStatistics m = new MonitorUsageStatistics(this);
			return m;
		});
	}

	@Override
	protected void registerViews() {
		super.registerViews();

		// JFR mode drops the current-state tabs and the locking history graph. Their
		// LazyComponents still exist and can be created through the getters or the history link.
		if (!isJfrMode()) {
			addTab(new ViewTab(ViewType.CURRENT_LOCKING_GRAPH, lockingGraphPanel));
			addTab(new ViewTab(ViewType.CURRENT_MONITORS, monitorsPanel));
			addTab(new ViewTab(ViewType.LOCKING_HISTORY_GRAPH, lockingHistoryPanel));
		}
		addTab(new ViewTab(ViewType.MONITOR_HISTORY, monitorHistoryPanel));
		addTab(new ViewTab(ViewType.MONITOR_USAGE_STATISTICS, usagePanel));
	}

	@Override
	public void onDetached() {
		super.onDetached();

		// Only JFR mode releases the locking history graph on detach, and only if it was created.
		if (isJfrMode()) {
			lockingHistoryPanel.ifCreated(GraphContainer::release);
		}
	}

	@Override
	public void restoreState(SessionData data, LockEventsSource lockSource) {
		super.restoreState(data, lockSource);

		// Restoring is handed to the locking history graph through whenCreated, after the base
		// class has restored its part.
		lockingHistoryPanel.whenCreated(p -> p.restoreState(data));
	}

	/**
	 * Returns the first lock event of the thread whose interval holds the timestamp (start
	 * inclusive, end exclusive), wrapped in an EventGroup, or null if none does. Example: an event
	 * from 100 to 200 matches timestamps 100 through 199 but not 200. The group is linkable only
	 * outside JFR mode, checked each time isLinkable is called.
	 */
	public EventGroup findEventGroup(ThreadInfo t, long timestamp) {
		long tid = t.getThreadId();

		for (LockEvent e : getContext().getActionHost().getMonitorData().getLockEvents()) {
			if (e.getThreadId() == tid &&
					e.getStartTime() <= timestamp &&
					e.getEndTime() > timestamp) {
				EventGroup g = new EventGroup(e, ThreadState.fromEvent(e), getContext()) {
					@Override
					protected boolean isLinkable() {
						return !MonitorsView.this.isJfrMode();
					}
				};
				return g;
			}
		}
		return null;
	}
}
