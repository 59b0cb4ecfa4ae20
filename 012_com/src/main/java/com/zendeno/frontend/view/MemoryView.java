/*
 * Memory section with objects, classes, timeline, GC and allocation tabs plus an actions panel.
 * The constructor registers the view for PayloadCache and PayloadHolder responses;
 * responseReceived stores the id sets, which the panels read through getters, and notifies the
 * classes or objects panel. Start, stop, deactivate and refresh calls fan out to all five panels.
 * onRefresh also removes the objects tab for local sessions and restores it for remote ones.
 */
package com.zendeno.frontend.view;

import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.messages.PayloadCache;
import com.zendeno.core.comm.messages.PayloadHolder;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.trace.TraceStream;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.actions2.MemoryActions;
import com.zendeno.frontend.view.aggregation.ClassesPanel;
import com.zendeno.frontend.view.aggregation.ObjectsPanel;
import com.zendeno.frontend.view.aggregation.actions.ActionsPanel;
import com.zendeno.frontend.view.aggregation.allocation.AllocationPanel;
import com.zendeno.frontend.view.aggregation.charts.DetailPanel;
import com.zendeno.frontend.view.aggregation.charts.GcPanel;
import com.zendeno.frontend.view.aggregation.charts.TimelinePanel;
import com.zendeno.frontend.view.heapwalker.HeapWalkerView;
import com.app.core.Grammar;

import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

public class MemoryView
		extends SectionView
		implements ResponseListener {

	private static final String VIEW_ID = "zendeno.views.memory";

	private ObjectsPanel objectsPanel;
	private ClassesPanel classesPanel;
	private TimelinePanel timelinePanel;
	private GcPanel gcPanel;
	private AllocationPanel allocationPanel;

	/**
	 * liveIds is replaced by each PayloadHolder. selectedIds and markedIds are replaced by a
	 * PayloadCache only when its selection is non-empty, and both are emptied in onStop.
	 */
	private Set<ClassHeapStats> liveIds = new HashSet<ClassHeapStats>();
	private Set<ClassHeapStats> selectedIds = new HashSet<ClassHeapStats>();
	private Set<ClassHeapStats> markedIds = new HashSet<ClassHeapStats>();
	private ActionsPanel actionsPanel;
	private boolean paused = false;
	private HeapWalkerView heapWalkerPanel;
	private DetailPanel detailPanel;
	/**
	 * True while the objects tab is present at index 0; onRefresh uses it to remove or reinsert
	 * that tab only once per change.
	 */
	private boolean firstShow = true;

	public MemoryView( MainWindow window, MemoryActions actions, HeapWalkerView heapWalkerPanel ) {
		super( window, actions, DEFAULT_STATE_RULES );
		this.heapWalkerPanel = heapWalkerPanel;
		init();
		SessionController session;
		session = window.getMenuBarHolder();
		session.registerHandler( PayloadCache.class, this );
		session = window.getMenuBarHolder();
		session.registerHandler( PayloadHolder.class, this );
	}

	public String getKey() {
		return VIEW_ID;
	}

	/**
	 * Created on first request; onStop stops it only if it was ever created.
	 */
	public DetailPanel getDetailPanel() {
		if (detailPanel == null) {
			MainWindow window = getContext(); 
			detailPanel = new DetailPanel( window );
		}
		return detailPanel;
	}

	public ActionsPanel getActionsPanel() {
		return actionsPanel;
	}

	public HeapWalkerView getHeapWalkerPanel() {
		return heapWalkerPanel;
	}

	public TimelinePanel getTimelinePanel() {
		return timelinePanel;
	}

	public GcPanel getGcPanel() {
		return gcPanel;
	}

	public AllocationPanel getAllocationPanel() {
		return allocationPanel;
	}

	public void onEventReceived( TraceStream stream ) {
		allocationPanel.onEventReceived( stream );
	}

	public void onEventRemoved( TraceStream stream ) {
		allocationPanel.onEventRemoved( stream );
	}

	public void onStart() {
		objectsPanel.onStart();
		classesPanel.onStart();
		timelinePanel.onStart();
		gcPanel.onStart();
		allocationPanel.onStart();
	}

	public void onStop() {
		// Selected and marked ids are emptied here, but liveIds keeps its last value.
		selectedIds.clear();
		markedIds.clear();
		objectsPanel.onStop();
		classesPanel.onStop();
		timelinePanel.onStop();
		gcPanel.onStop();
		allocationPanel.onStop();
		actionsPanel.clear();
		if (detailPanel != null) {
			detailPanel.onStop();
		}
	}

	@Override
	public void onDeactivate() {
		objectsPanel.onDeactivate();
		classesPanel.onDeactivate();
		timelinePanel.onDeactivate();
		gcPanel.onDeactivate();
		allocationPanel.onDeactivate();
	}

	public void onRefresh() {
		objectsPanel.onRefresh();
		classesPanel.onRefresh();
		timelinePanel.onRefresh();
		gcPanel.onRefresh();
		allocationPanel.onRefresh();
		MainWindow window = getContext();
		// Actions are disabled in snapshot mode, and snapshots are offered only when the pending
		// callback is ready.
		actionsPanel.setEnabled( !window.getMenuBarHolder().isSnapshotMode() );
		actionsPanel.setSnapshotAvailable( window.getSession().getPendingCallback().isReady() );
		// The objects tab was added first, so index 0 is the objects tab. Example: a local session
		// removes it and clears firstShow, and a later non-local refresh reinserts it at position
		// 0 and sets the flag again.
		if (window.getMenuBarHolder().isLocal()) {
			if (firstShow) {
				boolean showing = objectsPanel.isShowing();
				removeTabAt( 0 );
				firstShow = false;
				// If the removed objects tab had been on screen, the classes panel, which is
				// expected to take its place, is refreshed.
				if (showing) {
					classesPanel.refresh();
				}
			}
		} else {
			if (!firstShow) {
				firstShow = true;
				insertTab( objectsPanel.getName(), objectsPanel );
			}
		}
	}

	public void onDispose() {
		actionsPanel.setEnabled( false );
		actionsPanel.setSnapshotAvailable( false );
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused( boolean paused ) {
		this.paused = paused;
	}

	public Set<ClassHeapStats> getLiveIds() {
		return liveIds;
	}

	public Set<ClassHeapStats> getSelectedIds() {
		return selectedIds;
	}

	public Set<ClassHeapStats> getMarkedIds() {
		return markedIds;
	}

	public void refreshPanels() {
		// The reloads run later on the Swing event thread, whatever thread calls this.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				timelinePanel.reload();
				gcPanel.reload();
			}
		} );
	}

	public synchronized void responseReceived( ResponseEvent event ) {
		MessagePayload payload = event.getResponse();
		if (payload instanceof PayloadCache) {
			PayloadCache cache = (PayloadCache) payload;
			// May activate the actions panel before the id sets are replaced. A cache with an
			// empty selection keeps the previous sets, but the classes panel is notified either
			// way.
			maybeStartSnapshot( cache );
			if (cache.getSelectedIds().size() > 0) {
				selectedIds = cache.getSelectedIds();
				markedIds = cache.getMarkedIds();
			}
			classesPanel.onDataReceived();
		} else if (payload instanceof PayloadHolder) {
			liveIds = ((PayloadHolder) payload).getLiveIds();
			objectsPanel.onDataReceived();
		}
	}

	@Override
	protected void buildHeader() {
		super.buildHeader();
		actionsPanel = new ActionsPanel( this );
	}

	@Override
	protected void buildPanels() {
		super.buildPanels();
		timelinePanel = new TimelinePanel( this );
		gcPanel = new GcPanel( this );
		classesPanel = new ClassesPanel( this );
		objectsPanel = new ObjectsPanel( this );
		allocationPanel = new AllocationPanel( this );
		SessionController session = getContext().getMenuBarHolder();
		session.addTriggerHandler( classesPanel );
		session.addTriggerHandler( objectsPanel );
		session.addTriggerHandler( allocationPanel );
	}

	@Override
	protected void buildLayout() {
		super.buildLayout();
		addTab( objectsPanel.getName(), objectsPanel );
		addTab( classesPanel.getName(), classesPanel );
		addTab( timelinePanel.getName(), timelinePanel );
		addTab( gcPanel.getName(), gcPanel );
		// Only the allocation title goes through Grammar.formatTitle; the other tabs use their
		// names as given.
		addTab( Grammar.formatTitle( allocationPanel.getName() ), allocationPanel );
	}

	private void maybeStartSnapshot( PayloadCache cache ) {
		// Activates only when not paused, the selection is non-empty, the actions panel is
		// inactive and the session is not frozen.
		if (paused) {
			return;
		}
		if (cache.getSelectedIds().size() > 0 && !actionsPanel.isActive() && !getContext().getMenuBarHolder().isFrozen()) {
			actionsPanel.activate();
		}
	}

	public void resetSelection() {
		timelinePanel.resetSelection();
		gcPanel.resetSelection();
	}

}
