/*
 * Drives the live memory section. It creates the allocation record action in onInit and five child
 * cards in createCards, then registers the cards as trigger listeners with the session controller
 * and as sections. Three response types arrive from the session controller. Recorded heap usage
 * updates the recorded and excluded class sets and refreshes the recorded objects card. Default
 * responses replace the class name set and refresh the all objects card. Object updates pass the
 * allocation state to the record action. The session and clear callbacks all use the record
 * action, so they rely on onInit having created it.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.DefaultResponse;
import com.zendeno.core.comm.response.ObjectUpdate;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.RecordedHeapUsageData;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.tree2.AllObjectsView;
import com.zendeno.frontend.tree2.RecordedObjectsView;
import com.zendeno.frontend.memory.allocation.AllocationOptionsDialog;
import com.zendeno.frontend.memory.allocation.LiveAllocationView;
import com.zendeno.frontend.memory.allocation.SnapshotAllocationView;
import com.zendeno.frontend.views.memory.classtracker.ClassTrackerView;
import com.zendeno.frontend.memory.controls.AllocationRecordAction;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class LiveMemoryView extends BaseView implements ResponseListener
{
	public static final String TITLE = "Live memory";
	private static final String VIEW_ID = "zendeno.views.memory";

	private static final Icon ICON_SMALL = FrontendUtil.loadImage("memory_16.png");
	private static final Icon ICON_LARGE = FrontendUtil.loadImage("memory_32.png");

	private AllObjectsView heapView;
	private RecordedObjectsView summaryView;

	/**
	 * Package-private so RefreshTask can reset these two cards.
	 */
	LiveAllocationView histogramView;
	SnapshotAllocationView identityView;
	private ClassTrackerView classView;

	/**
	 * Incoming responses replace these sets with new objects instead of filling them. A reference
	 * returned by a getter can therefore stop matching the view after the next response, while
	 * onClear empties the current sets in place.
	 */
	private Set classNames = new HashSet();
	private Set recordedClasses = new HashSet();
	private Set excludedClasses = new HashSet();

	private AllocationRecordAction table;
	private HeapWalkerView controller;
	private AllocationOptionsDialog detailView;

	public LiveMemoryView(FrontendFrame frontend, HeapWalkerView controller)
	{
		super(frontend, sharedAvailability);

		this.controller = controller;
		setPanelName(TITLE);

		ProfilingSessionController sessionController = frontend.getSessionControl();
		sessionController.addMessageHandler(RecordedHeapUsageData.class, this);
		sessionController.addMessageHandler(DefaultResponse.class, this);
		sessionController.addMessageHandler(ObjectUpdate.class, this);
	}

	@Override
	public Icon getIcon(boolean largeIcon)
	{
		return largeIcon ? ICON_LARGE : ICON_SMALL;
	}

	@Override
	public String getPanelTitle()
	{
		return VIEW_ID;
	}

	public AllocationOptionsDialog getDetailView()
	{
		// Created on first request and then reused. onClear resets its selection only if it has
		// been created.
		if (detailView == null)
			detailView = new AllocationOptionsDialog((FrontendFrame) getSession());
		return detailView;
	}

	public AllocationRecordAction getTable()
	{
		return table;
	}

	public HeapWalkerView getController()
	{
		return controller;
	}

	public LiveAllocationView getHistogramView()
	{
		return histogramView;
	}

	public SnapshotAllocationView getIdentityView()
	{
		return identityView;
	}

	public ClassTrackerView getClassView()
	{
		return classView;
	}

	@Override
	public void addProfileData(ProfileData data)
	{
		// Among the cards, only the class tracker takes part in adding and removing profile data
		// here.
		classView.sendTrackedItems(data);
	}

	@Override
	public void removeProfileData(ProfileData data)
	{
		classView.applyCounts(data);
	}

	@Override
	public void onClear()
	{
		super.onClear();

		recordedClasses.clear();
		excludedClasses.clear();
		// Clearing resets the record action's started state and empties the recorded and excluded
		// sets, but leaves classNames as it is.
		table.resetStarted();

		if (detailView != null) detailView.resetSelection();
	}

	@Override
	public void onSessionStart()
	{
		super.onSessionStart();

		FrontendFrame frontend = (FrontendFrame) getSession();
		// The record action is enabled only when the session control's default action flag is
		// false. Its toggle state is then synced to the session's current allocation recording
		// flag.
		table.setEnabled(!frontend.getSessionControl().getDefaultAction());
		table.setRecording(frontend.getSession2().isAllocRecording());
	}

	@Override
	public void onSessionStop()
	{
		super.onSessionStop();
		table.setEnabled(false);
		table.setRecording(false);
	}

	@Override
	public void onRecordingChange()
	{
		super.onRecordingChange();
		// Only switching on is forwarded to the session controller. A change to not recording does
		// not call setAllocRecording from here.
		if (table.isRecording())
			((FrontendFrame) getSession()).getSessionControl().setAllocRecording(true);
	}

	public Set getClassNames()
	{
		return classNames;
	}

	public Set getRecordedClasses()
	{
		return recordedClasses;
	}

	public Set getExcludedClasses()
	{
		return excludedClasses;
	}

	public void refreshInBackground()
	{
		// Queued on the Swing event thread, where RefreshTask returns the histogram and identity
		// cards to their default state.
		SwingUtilities.invokeLater(new RefreshTask(this));
	}

	@Override
	public synchronized void onResponse(ResponseEvent event)
	{
		ProfilingData message = event.getResponse();

		if (message instanceof RecordedHeapUsageData)
			handleRecordSet((RecordedHeapUsageData) message);
		else if (message instanceof DefaultResponse)
			handleClassSet((DefaultResponse) message);
		else if (message instanceof ObjectUpdate)
			handleObjectUpdate((ObjectUpdate) message);
	}

	private void handleRecordSet(RecordedHeapUsageData set)
	{
		// an update without any classes keeps the previous sets
		if (set.getRecords().size() > 0 || set.getHeapValues().size() > 0)
		{
			recordedClasses = set.getRecords();
			excludedClasses = set.getHeapValues();
		}

		// The recorded objects card is refreshed even when the update was empty and the previous
		// sets were kept.
		summaryView.refreshInBackground();
	}

	private void handleClassSet(DefaultResponse set)
	{
		// Unlike handleRecordSet, the class name set is replaced unconditionally, even by an empty
		// one.
		classNames = set.getRecords();
		heapView.refreshInBackground();
	}

	private void handleObjectUpdate(ObjectUpdate message)
	{
		// The allocation state and info from the update go to the record action asynchronously.
		table.setRecordingAsync(message.getAllocationState(), message.getAllocationInfo());
	}

	@Override
	protected void onInit()
	{
		super.onInit();
		table = new AllocationRecordAction((FrontendFrame) getSession());
	}

	@Override
	protected void createCards()
	{
		super.createCards();

		histogramView = new LiveAllocationView(this);
		identityView = new SnapshotAllocationView(this);
		summaryView = new RecordedObjectsView(this);
		heapView = new AllObjectsView(this);
		classView = new ClassTrackerView(this);

		ProfilingSessionController sessionController = ((FrontendFrame) getSession()).getSessionControl();
		sessionController.addTriggerListener(summaryView);
		sessionController.addTriggerListener(heapView);
		// the cast selects the trigger listener overload
		sessionController.addTriggerListener((ViewKeys) classView);
		sessionController.addTriggerListener(histogramView);
		sessionController.addTriggerListener(identityView);
	}

	@Override
	protected void layoutPanel()
	{
		super.layoutPanel();

		// Sections are registered in this order, which differs from the order in which the cards
		// were created.
		registerSection(heapView);
		registerSection(summaryView);
		registerSection(histogramView);
		registerSection(identityView);
		registerSection(classView);
	}

	public void refreshViews()
	{
		// Applies allocation data to both cards whether or not they are visible.
		// refreshShowingViews instead only asks the visible ones to refresh.
		histogramView.applyAllocationData();
		identityView.applyAllocationData();
	}

	public void refreshShowingViews()
	{
		if (histogramView.isShowing())
			histogramView.requestRefresh();

		if (identityView.isShowing())
			identityView.requestRefresh();
	}
}
