/*
 * Hosts the locking history graph between a header above and a history panel below. It switches
 * between the graph card and a record-prompt card depending on whether recording is active or
 * enabled. Changes to the history settings reach propertyChange and reset the graph view when
 * recording starts. Navigation actions from the graph view are bound to the panel and added to the
 * menu and toolbar.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.settings.FilterEvent;
import com.zendeno.view.MonitorHistorySettings;
import com.zendeno.core.comm.data.HistoryMonitorData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.comm.data.RecordingInfo;
import com.zendeno.core.comm.events.ProfilingEvent;
import com.zendeno.core.snapshot.Snapshot;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.MonitorHistorySettingsView;
import com.zendeno.frontend.session.adapters.SettingsView;
import com.zendeno.frontend.ui.common.notice.RecordButton;
import com.zendeno.frontend.views2.MonitorsView;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.viewselector.toolbar.FreezeAction;
import com.zendeno.frontend.views.monitors.common.HistorySettings;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;

public class LockingHistoryMonitor extends MonitorBase implements ProfilingDataListener
{
	/**
	 * Card key for the record prompt. setState switches between "enabled" and this key.
	 */
	private static final String recordNoticeKey = "recordNotice";

	private RecordButton<SessionFrame> recordNoticeView;
	private HistoryHeader header;
	private HistoryPanel historyPanel;
	private MonitorHistorySettingsView historyAdapter;

	public LockingHistoryMonitor(MonitorsView view)
	{
		super(view, false);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// When recording turns on, pending telemetry is flushed and the history view is cleared
		// before the graph card is shown. Every other event, including recording turning off, goes
		// to the base handler.
		if (evt.getPropertyName().equals("record") && (((Boolean) evt.getNewValue()).booleanValue())) {
			((SessionFrame) getFrame()).getController().flushTelemetry();
			((LockingHistoryGraphView) getLockingView()).reset();

			setState("enabled");
		}
		else {
			super.propertyChange(evt);
		}
	}

	@Override
	public void profilingDataAvailable(ProfilingEvent evt)
	{
		super.profilingDataAvailable(evt);
		// Leaves the record prompt once incoming data reports that recording is active.
		if (((HistoryMonitorData) evt.getData()).isRecording() && getCurrentKey().equals(recordNoticeKey)) {
			IconLoader.runAsync(() -> setState("enabled"));
		}
	}

	public HistoryHeader getHeader()
	{
		return header;
	}

	@Override
	protected ViewType getMonitorType()
	{
		return ViewType.LOCKING_HISTORY_GRAPH;
	}

	@Override
	protected String getMonitorName()
	{
		return "monitorHistory";
	}

	@Override
	protected Class<? extends ProfilingData> getEventClass()
	{
		return HistoryMonitorData.class;
	}

	@Override
	protected void configureSession(ProfilingController controller)
	{
		controller.requestLockingHistoryGraph();
	}

	@Override
	public SettingsView getAdapter()
	{
		// Created lazily, and only once recording is enabled; until then the result is null.
		if (historyAdapter == null && isRecordingEnabled())
			historyAdapter = new MonitorHistorySettingsView((SessionFrame) getFrame());
		return historyAdapter;
	}

	@Override
	public void refreshData()
	{
		super.refreshData();

		// After the base refresh, the history graph is reset and redrawn.
		HistoryGraph graphView = (HistoryGraph) historyPanel.getGraph();
		graphView.reset();
		graphView.refresh();
	}

	@Override
	public void refreshNotice()
	{
		super.refreshNotice();

		ProfilingController controller = ((SessionFrame) getFrame()).getController();
		boolean recording = controller.isRecording();
		// The graph card is shown while recording with an idle agent, or while not recording with
		// history settings enabled; otherwise the record prompt is shown.
		if (recording && controller.isAgentIdle() || !recording && getMonitorsView().getHistorySettings().isEnabled()) {
			setState("enabled");
		}
		else {
			setState(recordNoticeKey);
		}

		historyPanel.refresh();
		header.refresh();
	}

	@Override
	protected void createComponents()
	{
		super.createComponents();

		HistorySettings historySettings = getMonitorsView().getHistorySettings();
		recordNoticeView = new RecordButton<>(this, historySettings, "Press", "to record monitor events");
		header = new HistoryHeader(this);
		// header and historyPanel are read by buildPanel, refreshNotice and attachListeners, so
		// they must exist before those run.
		historyPanel = new HistoryPanel(this);
	}

	@Override
	protected void attachListeners()
	{
		super.attachListeners();

		// Registering here routes history settings changes to propertyChange. The navigation
		// shortcuts fire while any component inside the panel has focus.
		getMonitorsView().getHistorySettings().addPropertyChangeListener(this);
		((LockingHistoryGraphView) getLockingView()).installButtons(getView());
	}

	@Override
	protected void buildPanel()
	{
		super.buildPanel();

		JPanel view = getView();
		view.add(header, BorderLayout.NORTH);
		view.add(historyPanel, BorderLayout.SOUTH);

		addCard(recordNoticeView, recordNoticeKey);
	}

	@Override
	protected void configureTasks(MenuBuilder builder)
	{
		super.configureTasks(builder);

		builder.add(getMonitorsView().getHistorySettings(), MenuBuilder.PRIORITY_HIGH);
		builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 1);

		LockingHistoryGraphView graphView = (LockingHistoryGraphView) getLockingView();
		builder.add(graphView.getNavigationPanel(), MenuBuilder.PRIORITY_NORMAL);
		builder.add(graphView.getInterestAction(), MenuBuilder.PRIORITY_NORMAL);
		builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
	}

	@Override
	protected void applyStatus(ToolBarBuilder buttonList)
	{
		super.applyStatus(buttonList);
		buttonList.insert(getMonitorsView().getHistorySettings(), ToolBarBuilder.PRIORITY_NORMAL - 1);

		buttonList.addSpacer(ToolBarBuilder.PRIORITY_NORMAL);
		buttonList.insert(((LockingHistoryGraphView) getLockingView()).getNavigationPanel(), ToolBarBuilder.PRIORITY_HIGH + 1);
	}

	protected LockingHistoryGraphView createGraph()
	{
		return new LockingHistoryGraphView(this);
	}

	public void refreshEvents()
	{
		historyPanel.refreshEvents();
	}

	@Override
	public void onSessionChange(FilterEvent e)
	{
		super.onSessionChange(e);
		// Reacts only when the event value equals the name of this session's locks view settings.
		// In that case adapter recording is switched off, if it was on, and the monitors view is
		// refreshed.
		if (e.getValue().equals(getMonitorHistorySettings().getName())) {
			historyPanel.onSessionChange(e);
			if (historyAdapter != null && historyAdapter.isRecordingEnabled()) {
				historyAdapter.setRecordingEnabled(false);
				getMonitorsView().refreshView();
			}
			header.refresh();
		}
	}

	public MonitorHistorySettings getMonitorHistorySettings()
	{
		return ((SessionFrame) getFrame()).getSessionConf().getLocksView();
	}

	public void refreshHistory()
	{
		// Clears the history timeline asynchronously.
		IconLoader.runAsync(() -> ((HistoryGraph) historyPanel.getGraph()).getTimeline().clear());
	}

	public HistoryGraph getGraphView()
	{
		return (HistoryGraph) historyPanel.getGraph();
	}

	@Override
	protected FreezeAction getViewType()
	{
		return getMonitorsView().getMonitorTable();
	}

	public void applyFilter(Snapshot snapshot)
	{
		historyPanel.refreshHistory();
	}

	@Override
	public boolean isSelectable(RecordingInfo.RecordedState recordedState)
	{
		// A recorded state can be selected only when it is not available.
		return !recordedState.isAvailable();
	}

	@Override
	protected LockingGraphViewBase createView()
	{
		return createGraph();
	}
}
