/*
 * Builds the monitors section: lazily built locking graph, current monitors, locking history,
 * monitor history and monitor usage views. In JFR mode only the monitor history and monitor usage
 * views are registered. The three actions created in createFactories are enabled only while no
 * snapshot file is being opened, and all of them are disabled when the views are cleared. Status
 * events from the session controller reach onEvent and are handled on the event dispatch thread,
 * where a monitor update runs refreshMonitors. setRecordMonitors sends the recording command with
 * thresholds read from the session config and keeps its queue marker.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.lazy.LazyViewHolder;
import com.zendeno.model.SessionConfig;
import com.zendeno.core.CommandQueue;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.protocol.commands.RecordMonitorsArgs;
import com.zendeno.core.protocol.dispatch.EventHolder;
import com.zendeno.core.protocol.dispatch.EventSink;
import com.zendeno.core.protocol.events.SessionEvent;
import com.zendeno.core.protocol.events.StatusEvent;
import com.zendeno.core.session.ZendeNoSource;
import com.zendeno.core.state.SessionState;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.sections.common.recording.RecordingSettings;
import com.zendeno.frontend.monitors.actions.MonitorDumpAction;
import com.zendeno.frontend.monitors.actions.MonitorRecordAction;
import com.zendeno.frontend.lockgraph.CurrentLockingGraphPanel;
import com.zendeno.frontend.lockgraph.EdgeGroup;
import com.zendeno.frontend.lockgraph.LockingHistoryGraphView;
import com.zendeno.frontend.lockgraph.LockState;
import com.zendeno.frontend.monitor.usage.MonitorUsageView;
import com.zendeno.frontend.monitors2.CurrentMonitorsView;
import com.zendeno.frontend.monitors2.MonitorHistoryView;
import com.zendeno.frontend.stacktrace.ViewPanel;

import javax.swing.Icon;

public class EventsTab extends BaseView implements EventSink {

	public static final String MONITORS_SECTION_TITLE = com.zendeno.frontend.FrontendMessages.getMessage("monitors.section.title");
	private static final String THREADS_ID = "zendeno.threads";
	private static final Icon icon16 = com.zendeno.frontend.Resources.getIcon("monitors_16.png");
	private static final Icon icon32 = com.zendeno.frontend.Resources.getIcon("monitors_32.png");

	private LazyViewHolder<CurrentLockingGraphPanel> lockingGraphHolder;
	private LazyViewHolder<LockingHistoryGraphView> lockingHistoryHolder;
	private LazyViewHolder<CurrentMonitorsView> currentMonitorsHolder;
	private LazyViewHolder<MonitorHistoryView> monitorHistoryHolder;
	private LazyViewHolder<MonitorUsageView> monitorUsageHolder;
	private MonitorRecordAction monitorsView;
	private RecordingSettings threadsView;
	private MonitorDumpAction statisticsView;
	/**
	 * Volatile so that the marker stored by setRecordMonitors is visible to readers on other
	 * threads.
	 */
	private volatile CommandQueue.Marker recordingTask;

	public EventsTab(MainFrame mainFrame, ViewMode viewMode) {
		super(mainFrame, disabledPolicy, viewMode);

		setTitle(MONITORS_SECTION_TITLE);
	}

	@Override
	public Icon getIcon(boolean isTopLevel) {
		return isTopLevel ? icon32 : icon16;
	}

	public LockingHistoryGraphView getLockingHistoryView() {
		return lockingHistoryHolder.get();
	}

	/**
	 * Reports only whether the monitor history view exists; unlike the getters, it never builds
	 * the view.
	 */
	public boolean isMonitorsReady() {
		return monitorHistoryHolder.isCreated();
	}

	public MonitorHistoryView getMonitorHistoryView() {
		return monitorHistoryHolder.get();
	}

	public RecordingSettings getThreadsView() {
		return threadsView;
	}

	public MonitorDumpAction getStatisticsView() {
		return statisticsView;
	}

	@Override
	public String getSectionId() {
		return THREADS_ID;
	}

	public MonitorRecordAction getMonitorsView() {
		return monitorsView;
	}

	@Override
	public synchronized void onEvent(EventHolder eventHolder) {
		SessionEvent monitorsEvent = eventHolder.getEvent();

		if (monitorsEvent instanceof StatusEvent) {
			handleStatusEvent((StatusEvent) monitorsEvent);
		}
	}

	/**
	 * The record action sees every status event, but the monitors are refreshed only on a monitor
	 * update, and that refresh never forces analysis.
	 */
	private void handleStatusEvent(StatusEvent status) {
		EdtRunner.run(() -> {
			monitorsView.onMonitorEvent(status);
			if (status.isMonitorUpdate()) {
				refreshMonitors(false);
			}
		});
	}

	@Override
	public void notifyViewsHidden() {
		super.notifyViewsHidden();

		monitorsView.reset();
	}

	@Override
	public void notifyViewsRefreshed() {
		super.notifyViewsRefreshed();

		// Each of the three actions is disabled while a snapshot file is being opened; threadsView
		// also recomputes its state after being enabled.
		boolean isSnapshot = getMainFrame().getController().isOpeningSnapshot();
		monitorsView.setEnabled(!isSnapshot);

		threadsView.setEnabled(!isSnapshot);
		threadsView.updateState();

		statisticsView.setEnabled(!isSnapshot);
	}

	@Override
	public void notifyViewsCleared() {
		super.notifyViewsCleared();

		threadsView.setEnabled(false);
		statisticsView.setEnabled(false);
		monitorsView.setEnabled(false);
		monitorsView.setSelected(false);
	}

	@Override
	public void notifyViewsStopped() {
		super.notifyViewsStopped();

		if (monitorsView.isSelected()) {
			monitorsView.setSelected(false);
			setRecordMonitors(true);
		}
	}

	public CommandQueue.Marker getRecordingTask() {
		return recordingTask;
	}

	public void setRecordMonitors(boolean record) {
		// The thresholds are read from the config on each call, so a changed setting takes effect
		// with the next command.
		SessionConfig config = getMainFrame().getSessionConf();
		RecordMonitorsArgs task = new RecordMonitorsArgs(record, config.getMonitorBlockingThreshold(), config.getMonitorWaitingThreshold());
		recordingTask = getMainFrame().getProfileSource().execute(CommandType.SET_RECORD_MONITORS, task);
	}

	@Override
	protected void createFactories() {
		super.createFactories();

		monitorsView = new MonitorRecordAction(this.getMainFrame());
		threadsView = new RecordingSettings(this);
		statisticsView = new MonitorDumpAction(this);
	}

	@Override
	protected void createViewHolders() {
		super.createViewHolders();
		
		lockingGraphHolder = new LazyViewHolder<>(factory -> new CurrentLockingGraphPanel(this, factory));
		
		lockingHistoryHolder = new LazyViewHolder<>(factory -> new LockingHistoryGraphView(this, factory));
		// The two history holders fetch each other when created, so opening either view also
		// builds the other.
		lockingHistoryHolder.whenCreated(view -> monitorHistoryHolder.get());
		
		currentMonitorsHolder = new LazyViewHolder<>(factory -> new CurrentMonitorsView(this, factory));
		
		monitorHistoryHolder = new LazyViewHolder<>(factory -> new MonitorHistoryView(this, factory));
		monitorHistoryHolder.whenCreated(view -> lockingHistoryHolder.get());
		
		monitorUsageHolder = new LazyViewHolder<>(factory -> new MonitorUsageView(this, factory));
	}

	@Override
	protected void createViews() {
		super.createViews();
		
		if (!isJfr()) {
			addView(new TopLevelView(TopLevelViewType.CURRENT_LOCKING_GRAPH, lockingGraphHolder));
			addView(new TopLevelView(TopLevelViewType.CURRENT_MONITORS, currentMonitorsHolder));
			addView(new TopLevelView(TopLevelViewType.LOCKING_HISTORY_GRAPH, lockingHistoryHolder));
		}
		addView(new TopLevelView(TopLevelViewType.MONITOR_HISTORY, monitorHistoryHolder));
		addView(new TopLevelView(TopLevelViewType.MONITOR_USAGE_STATISTICS, monitorUsageHolder));
	}

	@Override
	protected void registerListeners() {
		super.registerListeners();
		
		this.getMainFrame().getController().addConsumer(StatusEvent.class, this);
	}

	@Override
	public void notifyViewsShown() {
		super.notifyViewsShown();

		if (isJfr()) {
			// In JFR mode the locking history view is not registered as a top-level view; if it
			// was built anyway, it is detached here.
			lockingHistoryHolder.ifCreated(ViewPanel::detach);
		}
	}

	@Override
	public void loadSnapshotData(SessionState sessionState, ZendeNoSource dataSource) {
		super.loadSnapshotData(sessionState, dataSource);
		
		// The callback runs startRecording once the locking history view is created after a
		// snapshot has been loaded.
		lockingHistoryHolder.whenCreated(LockingHistoryGraphView::startRecording);
	}

	/**
	 * Returns the first monitor entry of the thread whose interval [start, end) contains the time,
	 * or null if there is none. Example: start 100 and end 200 match a time of 150 but not a time
	 * of 200.
	 */
	public EdgeGroup findThreadSnapshot(ThreadRecord nodeInfo, long callStackTime) {
		long threadId = nodeInfo.getThreadId();
		for (ProfileEvent snapshot : this.getMainFrame().getProfileSource().getStatistics().getMonitorEntries()) {
			if (snapshot.getThreadId() != threadId) {
				continue;
			}
			if (snapshot.getStartTime() <= callStackTime && snapshot.getEndTime() > callStackTime) {
				// Links from the returned group are disabled in JFR mode.
				return new EdgeGroup(snapshot, LockState.ofMonitor(snapshot), this.getMainFrame()) {
					@Override
					protected boolean isLinkable() {
						return !EventsTab.this.isJfr();
					}
				};
			}
		}
		return null;
	}

	public void refreshMonitors(boolean forceAnalysis) {
		// Resets the locking graph and reloads the current monitors, building both views if
		// needed, then asks the controller for thread descriptions and monitor usage, passing
		// forceAnalysis through.
		SessionController session = this.getMainFrame().getController();
		lockingGraphHolder.get().resetView();
		currentMonitorsHolder.get().reload();
		session.requestThreadDescriptions();
		session.requestMonitorUsage(forceAnalysis);
	}

}
