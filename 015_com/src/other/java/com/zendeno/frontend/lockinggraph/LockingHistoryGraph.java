/*
 * Hosts the locking-history view: a LockingHistoryState graph model with a RecordPanel above it, a
 * ControlsPanel below it, and a hint card shown while monitor events are not being recorded.
 * createComponents builds the hint, the record panel and the controls, and layoutComponents,
 * bindModel and the later callbacks rely on those fields. bindModel listens to the monitors panel
 * and registers the navigation keys. onDataLoaded picks the card. A "record" property change to
 * true clears the recorded history and resets the model.
 */
package com.zendeno.frontend.lockinggraph;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.menu.ActionRegistry;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.config.ProfilingEvent;
import com.zendeno.config.views.GcViewSettings;
import com.zendeno.core.snapshot.SnapshotHeader;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.comm.data.ClientState;
import com.zendeno.core.model.SessionData;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.MonitorPageListener;
import com.zendeno.frontend.monitor.tab.MonitorsPanel;
import com.zendeno.frontend.ActionHost;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;

public class LockingHistoryGraph extends MonitorPanelBase implements MonitorPageListener
{
	/**
	 * Card key of the hint shown while recording is off.
	 */
	private static final String noticeKey = "recordNotice";

	private com.zendeno.frontend.components.panels.hints.ToggleHint<com.zendeno.frontend.FrontendContext> recordHint;
	private RecordPanel recordPanel;
	private ControlsPanel controls;
	private com.zendeno.frontend.panes.details.DetailView detailPanel;


	public LockingHistoryGraph(ViewHost aContext)
	{
		super(aContext, false);
	}


	@Override
	public void propertyChange(PropertyChangeEvent aPCE)
	{
		// Turning recording on clears the history on the action host, resets the model and shows
		// the graph card. Every other property change goes to the base.
		if (aPCE.getPropertyName().equals("record") && (Boolean) aPCE.getNewValue())
		{
			((com.zendeno.frontend.FrontendContext) getContext()).getActionHost().clearLockingHistory();
			((LockingHistoryState) getGraph()).reset();

			// switch back to enabled
			showCard("enabled");
		}
		else
			super.propertyChange(aPCE);
	}


	@Override
	public void profilingDataAvailable(DataEvent aDataEvent)
	{
		super.profilingDataAvailable(aDataEvent);
		// Data with owned items that arrives while the hint is showing switches to the graph card,
		// which is done on the EDT.
		if (((SnapshotHeader) aDataEvent.getData()).hasOwnedItems() && getCurrentCard().equals(noticeKey))
		{
            EditorUiUtils.runOnEdt(() -> {
				// switch to enabled
				showCard("enabled");
            });
		}
	}


	public RecordPanel getRecordPanel()
	{
		return recordPanel;
	}
	
	
	@Override
	protected ViewType getSessionStatus()
	{
		return ViewType.LOCKING_HISTORY_GRAPH;
	}


	@Override
	protected String getTabKey()
	{
		return "monitorHistory";
	}


	@Override
	protected Class<? extends ProfilingData> getEventClass()
	{
		return SnapshotHeader.class;
	}


	@Override
	protected void bindListeners(ActionHost aActionHost)
    {
		aActionHost.bindLockingHistory();
    }


	@Override
	public com.zendeno.frontend.panes.details.DetailViewBase getDetailView()
	{
		// Created lazily on first request, and only when hasDetailView is true; otherwise null is
		// returned.
		if (detailPanel == null && hasDetailView())
			detailPanel = new com.zendeno.frontend.panes.details.DetailView((com.zendeno.frontend.FrontendContext) getContext());
		return detailPanel;
	}


	@Override
	public void onHide()
	{
		super.onHide();
		HistoryGraphPanel gp = (HistoryGraphPanel) controls.getGraphPanel();
		gp.resetView();
		gp.updateActions();
	}


	@Override
	public void onDataLoaded()
	{
		super.onDataLoaded();

		com.zendeno.frontend.ActionHost action = ((com.zendeno.frontend.FrontendContext) getContext()).getActionHost();
		boolean recording = action.isLive();

		// The graph card is shown for a live session that is recording monitors, or for a session
		// that is not live with record selected. A live session that is not recording gets the
		// hint.
		if (recording && action.isMonitorRecording() || !recording && getMonitorViews().getMonitorsPanel().isRecordSelected())
        {
            showCard("enabled");
        }
		else
        {
            showCard(noticeKey);
        }

        controls.restoreState();
		recordPanel.refresh();
	}


	@Override
	public void onStop()
	{
		super.onStop();
		controls.onStop();
		recordPanel.clear();
		// The detail panel is disposed only if it was ever created.
		if (detailPanel != null)
			detailPanel.dispose();
	}


	@Override
	protected void createComponents()
	{
		super.createComponents();

		MonitorsPanel monitorsPanel = getMonitorViews().getMonitorsPanel();
		recordHint = new com.zendeno.frontend.components.panels.hints.ToggleHint<>(this, monitorsPanel, "Press", "to record monitor events");
		recordPanel = new RecordPanel(this);
		controls = new ControlsPanel(this);
	}


	@Override
	protected void bindModel()
	{
		super.bindModel();
		getMonitorViews().getMonitorsPanel().addPropertyChangeListener(this);
		((LockingHistoryState) getGraph()).attachButtons(getMainPanel());
	}


	@Override
	protected void layoutComponents()
	{
		super.layoutComponents();
		JPanel pMain = getMainPanel();
		pMain.add(recordPanel, BorderLayout.NORTH);
		pMain.add(controls, BorderLayout.SOUTH);
		addCard(recordHint, noticeKey);
	}


	@Override
	protected void registerComponents(MenuBuilder aMenu)
	{
		super.registerComponents(aMenu);
		// The monitors panel goes in at top priority; the mark and clear actions go in at the
		// bottom after a separator.
		aMenu.add(getMonitorViews().getMonitorsPanel(), MenuBuilder.PRIORITY_TOP);
		aMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 1);
		LockingHistoryState history = (LockingHistoryState) getGraph();
		aMenu.add(history.getMarkAction(), MenuBuilder.PRIORITY_BOTTOM);
		aMenu.add(history.getClearAction(), MenuBuilder.PRIORITY_BOTTOM);
		aMenu.addSeparator(MenuBuilder.PRIORITY_BOTTOM);
	}


	@Override
	protected void registerActions(ActionRegistry aActions)
	{
		super.registerActions(aActions);
		aActions.insert(getMonitorViews().getMonitorsPanel(), ActionRegistry.VIEW_POSITION - 1);
		aActions.addSeparator(ActionRegistry.VIEW_POSITION);
		aActions.insert(((LockingHistoryState) getGraph()).getMarkAction(), ActionRegistry.ACTION_POSITION + 1);
	}


	protected LockingHistoryState createHistoryModel()
	{
		return new LockingHistoryState(this);
	}


	public void refreshGraph()
	{
		controls.refreshGraph();
	}


	@Override
	public void handleEvent(ProfilingEvent aProfileEvent)
	{
		super.handleEvent(aProfileEvent);
		// Events for other settings are ignored. For this view's settings the controls are
		// updated, an expanded detail panel is collapsed and the layout redone, and the record
		// panel is refreshed.
		if (aProfileEvent.getSettingsId().equals(getConfig().getId()))
		{
			controls.handleEvent(aProfileEvent);
			if (detailPanel != null && detailPanel.isExpanded())
			{
				detailPanel.setExpanded(false);
				getMonitorViews().updateLayout();
			}
			recordPanel.refresh();
		}
	}


	public GcViewSettings getConfig()
	{
		return getViewConfig().getSettings();
	}


	public void refreshAsync()
	{
		// Posts the timeline refresh to the EDT, so it can be called from any thread.
		EditorUiUtils.runOnEdt(() -> ((HistoryGraphPanel) controls.getGraphPanel()).getTimeline().refresh());
	}


	public HistoryGraphPanel getGraphPanel()
	{
		return (HistoryGraphPanel) controls.getGraphPanel();
	}


	@Override
	protected com.zendeno.frontend.views.support.tabs.GraphTabHelper getRecordingControl()
	{
		return getMonitorViews().getHistoryGraphHelper();
	}


	public void onSessionLoaded(SessionData aSessionData)
	{
		controls.reload();
	}


	@Override
	public boolean acceptsUpdate(ClientState.Capabilities aCaps)
	{
		// Accepts updates only from clients that are not offline.
		return !aCaps.isOffline();
	}


	@Override
	protected MonitorGraphBase createMonitorPanel()
	{
		// The base's graph is a LockingHistoryState, which the getGraph casts in this class rely
		// on.
		return createHistoryModel();
	}
}
