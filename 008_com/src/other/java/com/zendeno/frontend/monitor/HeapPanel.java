/*
 * Monitor panel for the locking history graph, fed by MonitorUsageHistory results. createModels
 * builds the header, the history table panel and a record notice. registerListeners subscribes to
 * the recording action, and buildLayout puts the header north, the history panel south and the
 * notice under RECORD_NOTICE. A "record" change to true resets the graph and fires "enabled"
 * instead of reaching the superclass. Arriving history entries also fire "enabled" while the
 * notice is showing. Snapshots whose class matches the selected monitor settings go to the history
 * panel and refresh the header.
 */
package com.zendeno.frontend.monitor;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.messages.Message;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.MonitorUsageHistory;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.views.settings.DataSource2;
import com.zendeno.frontend.data.sources.Timeline;
import com.zendeno.frontend.cardviews.EmptyPanel;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.recording.FreezeAction;
import com.zendeno.frontend.views.monitors.recording.MonitorRecordingAction;
import com.zendeno.model.SnapshotEvent;
import com.zendeno.view.settings.MonitorHistorySettings;
import com.sylanex.ui.widgets.toolbar.ToolbarLayout;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;

public class HeapPanel extends MonitorPanel<HistoryGraphModel> {

	/**
	 * Returned by getViewKey to identify this view.
	 */
	private static final String GRAPH_HISTORY_KEY = "zendeno.views.monitors.graphHistory";

	// notices
	private static final String RECORD_NOTICE = "recordNotice";

	private EmptyPanel<MainWindow> recordButton;
	private HeaderPanel headerPanel;
	private HistoryPanel historyPanel;

	private Timeline timeline;

	public HeapPanel(MonitorsView view) {
		super(view, false);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getPropertyName().equals("record")) {
			// The new value must be a non-null Boolean, and only true is handled here, so false
			// and every other property fall through to the superclass.
			if ((Boolean) event.getNewValue()) {
				getGraphPanel().reset();
				firePropertyChange("enabled");
				return;
			}
		}

		super.propertyChange(event);
	}

	@Override
	public void onEvent(Message message) {
		super.onEvent(message);

		// Assumes each delivered message carries a MonitorUsageHistory, matching getDataClass.
		MonitorUsageHistory result = (MonitorUsageHistory) message.getResult();
		// getNotice must not be null here, and an empty entry list fires nothing.
		if (result.getMonitorEntries().size() > 0 && getNotice().equals(RECORD_NOTICE)) {
			GuiHelper.runOnEventThread(new Runnable() {
				@Override
				public void run() {
					firePropertyChange("enabled");
				}
			});
		}
	}

	public HeaderPanel getHeaderPanel() {
		return headerPanel;
	}

	@Override
	protected String getTitle() {
		return "Locking History Graph";
	}

	@Override
	protected String getViewName() {
		return "monitorHistory";
	}

	@Override
	protected Class<? extends CommResult> getDataClass() {
		return MonitorUsageHistory.class;
	}

	@Override
	protected void prepareSidebar(SessionController controller) {
		// Asks the session for the history data that later arrives through onEvent.
		controller.requestMonitorUsageHistory();
	}

	@Override
	public String getViewKey() {
		return GRAPH_HISTORY_KEY;
	}

	@Override
	public DataSource2 getDataSource() {
		// Created lazily once, and only when hasTimeline is true, otherwise null is returned.
		if (timeline == null && hasTimeline())
			timeline = new Timeline(getMainWindow());
		return timeline;
	}

	@Override
	public void onContentsCreated() {
		super.onContentsCreated();
		HistoryTableModel model = historyPanel.getTable();
		// Columns are built before the rows are sorted so the sort has columns to work on.
		model.buildColumns();
		model.sortRows();
	}

	@Override
	public void onShow() {
		super.onShow();

		// Skipped only when a snapshot is loading and a selection is also pending: loading with
		// nothing pending still fires, and so does any case that is not loading.
		if (!getMainWindow().getSessionController().isLoadingSnapshot()
					|| !getMainWindow().getSessionController().hasPendingSelection()) {
			firePropertyChange(RECORD_NOTICE);
		}

		historyPanel.load();
		headerPanel.update();
	}

	@Override
	protected void createModels() {
		super.createModels();

		MonitorRecordingAction recordAction = getView().getMonitorPanel();
		recordButton = new EmptyPanel<MainWindow>(this, recordAction, "Press", "to record monitor events");
		headerPanel = new HeaderPanel(this);
		historyPanel = new HistoryPanel(this);
	}

	@Override
	protected void registerListeners() {
		super.registerListeners();
		// This subscription is what delivers the "record" events handled in propertyChange.
		getView().getMonitorPanel().addPropertyChangeListener(this);
		getGraphPanel().setParentPanel(getContentPanel());
	}

	@Override
	protected void buildLayout() {
		super.buildLayout();
		JPanel panel = getContentPanel();
		panel.add(headerPanel, BorderLayout.NORTH);
		panel.add(historyPanel, BorderLayout.SOUTH);
		addComponent(recordButton, RECORD_NOTICE);
	}

	@Override
	protected void buildMenu(MenuBuilder e) {
		super.buildMenu(e);
		e.add(getView().getMonitorPanel(), MenuBuilder.PRIORITY_NORMAL);

		// Items added after this call get the order just above normal priority, and the order is
		// then moved to bottom.
		e.setOrder(MenuBuilder.PRIORITY_NORMAL + 1);
		HistoryGraphModel graphModel = getGraphPanel();
		e.add(graphModel.getToolbarComponent(), MenuBuilder.PRIORITY_BOTTOM);
		e.add(graphModel.getLabelComponent(), MenuBuilder.PRIORITY_BOTTOM);

		e.setOrder(MenuBuilder.PRIORITY_BOTTOM);
	}

	@Override
	protected void buildToolbar(ToolbarLayout a) {
		super.buildToolbar(a);
		// The recording action goes just before the content slot, a separator at it, and the graph
		// toolbar just past the tail.
		a.add(getView().getMonitorPanel(), ToolbarLayout.CONTENT_INDEX - 1);
		a.insertSeparator(ToolbarLayout.CONTENT_INDEX);
		a.add(getGraphPanel().getToolbarComponent(), ToolbarLayout.TAIL_INDEX + 1);
	}

	@Override
	protected HistoryGraphModel createGraph() {
		return new HistoryGraphModel(this);
	}

	public void refresh() {
		// Only the history panel is cleared, and the graph and header are left as they are.
		historyPanel.clear();
	}

	@Override
	public void onSnapshot(SnapshotEvent o) {
		super.onSnapshot(o);

		// getSelectedMonitor must return non-null settings, and a snapshot for any other class is
		// ignored past the superclass call.
		if (o.getClassName().equals(getSelectedMonitor().getClassName())) {
			historyPanel.onSnapshot(o);
			getView().onRefresh();
			headerPanel.update();
		}
	}

	public MonitorHistorySettings getSelectedMonitor() {
		return getMainWindow().getSettings2().getHistorySettings();
	}

	public void refreshTable() {
		// The table view refresh is deferred to the event thread.
		GuiHelper.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				historyPanel.getTable().getTableView().refresh();
			}
		});
	}

	public HistoryTableModel getHistoryModel() {
		return historyPanel.getTable();
	}

	@Override
	protected FreezeAction getModel() {
		return getView().getLeftChart();
	}

	public void addEvent(AnalysisSettings b) {
		historyPanel.addEntry(b);
	}

}
