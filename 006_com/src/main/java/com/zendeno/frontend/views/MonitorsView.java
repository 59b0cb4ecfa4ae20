/*
 * Drives the monitors and locks section. It builds a monitor record button and two freeze actions
 * in onInit and five child cards in createCards. Four of the cards are registered as trigger
 * listeners with the session controller, while the statistics card is only registered as a
 * section. Object update responses push the monitor state to the record button. Session start
 * enables the button and both freeze actions unless the session control's default action flag is
 * set, and session stop disables them and turns recording off.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ObjectUpdate;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.monitor.events.MonitorsRecordButton;
import com.zendeno.frontend.lockhistory.CurrentMonitorView;
import com.zendeno.frontend.lockhistory.MonitorHistoryView;
import com.zendeno.frontend.locking.CurrentLockingView;
import com.zendeno.frontend.locking.HistoryGraphView;
import com.zendeno.frontend.monitor.stats.StatisticsView;
import com.zendeno.frontend.ui.recording.FreezeViewAction;

import javax.swing.Icon;

public class MonitorsView extends BaseView implements ResponseListener
{
	public static final String TITLE = "Monitors & locks";
	private static final String VIEW_ID = "zendeno.views.monitors";

	private static final Icon ICON_SMALL = FrontendUtil.loadImage("monitors_16.png");
	private static final Icon ICON_LARGE = FrontendUtil.loadImage("monitors_32.png");

	private CurrentLockingView lockingView;
	private HistoryGraphView historyGraphView;
	private CurrentMonitorView currentMonitorView;
	private MonitorHistoryView monitorHistoryView;
	private StatisticsView statisticsView;

	private MonitorsRecordButton recordButton;

	/**
	 * Both freeze actions can be replaced through the setters. The session callbacks act on
	 * whichever instances are set at that moment and call them without a null check.
	 */
	private FreezeViewAction freezeAction;
	private FreezeViewAction secondFreezeAction;

	public MonitorsView(FrontendFrame frontend)
	{
		super(frontend, sharedAvailability);
		setPanelName(TITLE);

		// Only ObjectUpdate responses are handled by this view.
		frontend.getSessionControl().addMessageHandler(ObjectUpdate.class, this);
	}

	@Override
	public Icon getIcon(boolean largeIcon)
	{
		return largeIcon ? ICON_LARGE : ICON_SMALL;
	}

	public HistoryGraphView getMonitorPanel()
	{
		return historyGraphView;
	}

	public MonitorHistoryView getMonitorHistoryView()
	{
		return monitorHistoryView;
	}

	public FreezeViewAction getFreezeAction()
	{
		return freezeAction;
	}

	public void setFreezeAction(FreezeViewAction freezeAction)
	{
		this.freezeAction = freezeAction;
	}

	public FreezeViewAction getSecondFreezeAction()
	{
		return secondFreezeAction;
	}

	public void setSecondFreezeAction(FreezeViewAction secondFreezeAction)
	{
		this.secondFreezeAction = secondFreezeAction;
	}

	@Override
	public String getPanelTitle()
	{
		return VIEW_ID;
	}

	public MonitorsRecordButton getRecordButton()
	{
		return recordButton;
	}

	@Override
	public synchronized void onResponse(ResponseEvent event)
	{
		ProfilingData message = event.getResponse();

		if (message instanceof ObjectUpdate) {
			handleObjectUpdate((ObjectUpdate) message);
		}
	}

	private void handleObjectUpdate(ObjectUpdate message)
	{
		// Passes the monitor part of the update (state and info) to the record button
		// asynchronously.
		recordButton.setRecordingAsync(message.getMonitorState(), message.getMonitorInfo());
	}

	@Override
	public void onClear()
	{
		super.onClear();
		recordButton.resetStarted();
	}

	@Override
	public void onSessionStart()
	{
		super.onSessionStart();

		// True means the default action mode is active, which keeps the button and both freeze
		// actions disabled for this session.
		boolean disabled = ((FrontendFrame) getSession()).getSessionControl().getDefaultAction();
		recordButton.setEnabled(!disabled);
		freezeAction.setEnabled(!disabled);
		// Each session start shows both freeze actions as unfrozen.
		freezeAction.showUnfrozenState();
		secondFreezeAction.setEnabled(!disabled);
		secondFreezeAction.showUnfrozenState();
	}

	@Override
	public void onSessionStop()
	{
		super.onSessionStop();

		freezeAction.setEnabled(false);
		secondFreezeAction.setEnabled(false);
		recordButton.setEnabled(false);
		// After a stop the button is both disabled and not recording, so a later start sets its
		// enabled state afresh.
		recordButton.setRecording(false);
	}

	@Override
	public void onRecordingChange()
	{
		super.onRecordingChange();
		// Only switching on is forwarded to the session controller. Turning the button off does
		// not call setMonitorRecording here.
		if (recordButton.isRecording())
			((FrontendFrame) getSession()).getSessionControl().setMonitorRecording(true);
	}

	@Override
	protected void onInit()
	{
		super.onInit();
		recordButton = new MonitorsRecordButton((FrontendFrame) getSession());
		freezeAction = new FreezeViewAction(this);
		secondFreezeAction = new FreezeViewAction(this);
	}

	@Override
	protected void createCards()
	{
		super.createCards();

		lockingView = new CurrentLockingView(this);
		historyGraphView = new HistoryGraphView(this);
		currentMonitorView = new CurrentMonitorView(this);
		monitorHistoryView = new MonitorHistoryView(this);
		// The statistics card is not added as a trigger listener below.
		statisticsView = new StatisticsView(this);

		ProfilingSessionController sessionController = ((FrontendFrame) getSession()).getSessionControl();
		// the casts select the trigger listener overload
		sessionController.addTriggerListener((ViewKeys) lockingView);
		sessionController.addTriggerListener((ViewKeys) historyGraphView);
		sessionController.addTriggerListener((ViewKeys) currentMonitorView);
		sessionController.addTriggerListener((ViewKeys) monitorHistoryView);
	}

	@Override
	protected void layoutPanel()
	{
		super.layoutPanel();

		// Section order differs from creation order: the current monitor card follows the locking
		// card directly.
		registerSection(lockingView);
		registerSection(currentMonitorView);
		registerSection(historyGraphView);
		registerSection(monitorHistoryView);
		registerSection(statisticsView);
	}

	@Override
	public void removeProfileData(ProfileData data)
	{
		// Base handling runs first, then the history graph card receives the same data through
		// onUpdate.
		super.removeProfileData(data);
		historyGraphView.onUpdate(data);
	}
}
