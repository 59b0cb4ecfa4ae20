/*
 * Builds the memory section of the frontend and keeps its views, the recording toggle and the
 * shared class sets in step with the session. It creates lazily built holders for the live
 * objects, recorded objects, allocation call tree, hot spots and class tracker views, and
 * registers them as top-level views; the class tracker is registered only outside JFR mode. The
 * holders and actions stay null until createFactories and createViewHolders have run, so every
 * getter and notify callback depends on those hooks having been called first. Session events
 * arrive through onEvent, which replaces the live and recorded class sets and applies the event's
 * settings to the session config. Status changes go to the toggle on the event dispatch thread.
 * Refresh, filter, column and method-list calls are passed on to both the call tree and the hot
 * spots views.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.lazy.LazyViewHolder;
import com.zendeno.core.CommandQueue;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.model.ClassDescriptor;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.protocol.commands.RecordAllocArgs;
import com.zendeno.core.protocol.dispatch.EventHolder;
import com.zendeno.core.protocol.dispatch.EventSink;
import com.zendeno.core.protocol.events.ObjectsEvent;
import com.zendeno.core.protocol.events.SessionEvent;
import com.zendeno.core.protocol.events.StatusEvent;
import com.zendeno.core.session.ZendeNoSource;
import com.zendeno.core.state.SessionState;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.tree.actions.ResetCallTreeRootAction;
import com.zendeno.frontend.removal.ColumnSet;
import com.zendeno.frontend.liveness2.AllObjectsView;
import com.zendeno.frontend.liveness2.RecordingOptionsView;
import com.zendeno.frontend.actions2.RecordMemoryAction;
import com.zendeno.frontend.sections.memory.allocation.AllocationDataView;
import com.zendeno.frontend.allocation.view.AllocationHotSpotsView;
import com.zendeno.frontend.allocation.view.AllocationTreeView;
import com.zendeno.frontend.classtracker.ClassTrackerView;
import com.zendeno.frontend.stacktrace.AggregationComboBox;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class AllocationView extends BaseView implements EventSink {

	/**
	 * The constructor picks this title when isJfr() is true and SECTION_TITLE otherwise.
	 */
	public static final String JFR_SECTION_TITLE = com.zendeno.frontend.FrontendMessages.getMessage("jfr.memory.section.title");
	public static final String SECTION_TITLE = com.zendeno.frontend.FrontendMessages.getMessage("memory.section.title");
	private static final String MEMORY_ID = "zendeno.memory";
	private static final Icon icon16 = com.zendeno.frontend.Resources.getIcon("memory_16.png");
	private static final Icon icon32 = com.zendeno.frontend.Resources.getIcon("memory_32.png");

	/**
	 * Each holder builds its view on the first get(); ifCreated is used where a view must not be
	 * built just to reach it.
	 */
	private LazyViewHolder<AllObjectsView> liveObjectsHolder;
	private LazyViewHolder<RecordingOptionsView> recordedObjectsHolder;
	private LazyViewHolder<AllocationTreeView> callTreeHolder;
	private LazyViewHolder<AllocationHotSpotsView> hotSpotsHolder;
	private LazyViewHolder<ClassTrackerView> classTrackerHolder;
	/**
	 * Both sets are replaced, not merged, by the sets carried in an ObjectsEvent, and are cleared
	 * when the views are hidden. The getters hand out these same instances, not copies.
	 */
	private Set<ClassDescriptor> liveObjects = new HashSet<>();
	private Set<ClassDescriptor> recordedObjects = new HashSet<>();
	private RecordMemoryAction recordingToggle;
	private ResetCallTreeRootAction refreshAction;
	private AllocationDataView memoryView;
	/**
	 * Consulted by matchesFilter; set by setFilterMode and reset to DEFAULT when the views are
	 * hidden.
	 */
	private ViewFilter filter = ViewFilter.DEFAULT;
	private ComboBoxModel<AggregationLevel> filterModel;
	/**
	 * Volatile so that the marker stored by setRecordAlloc is visible to readers on other threads.
	 */
	private volatile CommandQueue.Marker recordAllocTask;

	public AllocationView(FrontendFrame mainFrame, ViewMode viewMode) {
		super(mainFrame, disabledPolicy, viewMode);

		setTitle(isJfr() ? JFR_SECTION_TITLE : SECTION_TITLE);
	}

	@Override
	public Icon getIcon(boolean isTopLevel) {
		return isTopLevel ? icon32 : icon16;
	}

	@Override
	public String getSectionId() {
		return MEMORY_ID;
	}

	/**
	 * Created on the first call and reused after that; until then isMemoryViewReady reports true.
	 */
	public AllocationDataView getMemoryView() {
		if (memoryView == null) {
			memoryView = new AllocationDataView(this.getMainFrame());
		}
		return memoryView;
	}

	public boolean isMemoryViewReady() {
		return memoryView == null || memoryView.isReady();
	}

	public RecordMemoryAction getRecordingToggle() {
		return recordingToggle;
	}

	public ResetCallTreeRootAction getRefreshAction() {
		return refreshAction;
	}

	public AllocationTreeView getLiveObjectsView() {
		return this.callTreeHolder.get();
	}

	public AllocationHotSpotsView getHotSpotsView() {
		return this.hotSpotsHolder.get();
	}

	public ClassTrackerView getClassTrackerView() {
		return this.classTrackerHolder.get();
	}

	/**
	 * Only views that already exist are asked to save, so saving never builds a view the user
	 * never opened.
	 */
	@Override
	public void saveSnapshotData(SessionState sessionState) {
		this.liveObjectsHolder.ifCreated(view1 -> view1.requestDump(sessionState));
		this.classTrackerHolder.ifCreated(view -> view.saveResults(sessionState));
	}

	@Override
	public void loadSnapshotData(SessionState sessionState, ZendeNoSource dataSource) {
		this.liveObjectsHolder.getInstance().setDumpSource(sessionState);
		this.classTrackerHolder.getInstance().loadResults(sessionState);
	}

	/**
	 * Returns the section to its initial state (default filter, empty class sets, reset toggle) so
	 * a later session does not inherit stale data.
	 */
	@Override
	public void notifyViewsHidden() {
		super.notifyViewsHidden();

		filter = ViewFilter.DEFAULT;

		liveObjects.clear();
		recordedObjects.clear();

		recordingToggle.reset();
	}

	@Override
	public void notifyViewsRefreshed() {
		super.notifyViewsRefreshed();

		if (memoryView != null) {
			memoryView.sessionRefreshed();
		}

		// While a snapshot is being opened, the toggle is disabled and its selection is left as it
		// is. In a live session it mirrors the recordAllocations flag of the session config.
		FrontendFrame session = this.getMainFrame();
		boolean isSnapshot = session.getController().isOpeningSnapshot();
		recordingToggle.setEnabled(!isSnapshot);
		if (!isSnapshot) {
			boolean recording = session.getSessionConf().isRecordAllocations();
			recordingToggle.setSelected(recording);
		}
	}

	@Override
	public void notifyViewsCleared() {
		super.notifyViewsCleared();

		recordingToggle.setEnabled(false);
		recordingToggle.setSelected(false);
	}

	@Override
	public void notifyViewsStopped() {
		// The memory view is told that the session stopped before the base class runs its own stop
		// handling.
		if (memoryView != null) {
			memoryView.sessionStopped();
		}

		super.notifyViewsStopped();

		if (recordingToggle.isSelected()) {
			recordingToggle.setSelected(false);
			setRecordAlloc(true);
		}
	}

	@Nullable
	public CommandQueue.Marker getRecordAllocTask() {
		return recordAllocTask;
	}

	public void setRecordAlloc(boolean record) {
		recordAllocTask = this.getMainFrame().getProfileSource().execute(CommandType.SET_RECORD_ALLOC, new RecordAllocArgs(record));
	}

	public Set<ClassDescriptor> getLiveObjectsSet() {
		return liveObjects;
	}

	public Set<ClassDescriptor> getRecordedObjectsSet() {
		return recordedObjects;
	}

	public void refreshViews() {
		// Posted to the event dispatch thread; get() builds both views if they do not exist yet.
		SwingUtilities.invokeLater(() -> {
			callTreeHolder.get().scheduleUpdate();
			hotSpotsHolder.get().scheduleUpdate();
		});
	}

	/**
	 * Synchronized so that events are handled one at a time against the shared class sets.
	 */
	@Override
	public synchronized void onEvent(EventHolder eventHolder) {
		SessionEvent memoryEvent = eventHolder.getEvent();

		if (memoryEvent instanceof ObjectsEvent) {
			handleObjectsEvent((ObjectsEvent) memoryEvent);
		} else if (memoryEvent instanceof StatusEvent) {
			handleStatusEvent((StatusEvent) memoryEvent);
		}
	}

	private void handleObjectsEvent(ObjectsEvent objectsEvent) {
		// Settings are applied first, even when the event carries no objects.
		this.getMainFrame().getSessionConf().applySettings(objectsEvent.getSettings());

		// The sets are replaced only when at least one of them is non-empty, so an empty event
		// keeps the previous data. Example: live empty and recorded {A} replaces both, which
		// leaves live empty.
		if (!objectsEvent.getLiveObjects().isEmpty() || !objectsEvent.getRecordedObjects().isEmpty()) {
			liveObjects = objectsEvent.getLiveObjects();
			recordedObjects = objectsEvent.getRecordedObjects();
		}

		SessionController session = this.getMainFrame().getController();
		// In a live session the recorded objects view is always refreshed. While a snapshot is
		// being opened it is refreshed only when the call tree mode has allocation data.
		if (!session.isOpeningSnapshot() || session.getCallTreeMode().hasAllocationData()) {
			recordedObjectsHolder.get().refreshData();
		}
	}

	private void handleStatusEvent(StatusEvent status) {
		// Handled on the event dispatch thread because the toggle and the live objects view are
		// Swing components.
		EdtRunner.run(() -> {
			recordingToggle.handleSnapshot(status);
			if (status.isMemoryUpdate()) {
				liveObjectsHolder.get().stopRecording();
			}
		});
	}

	@Override
	public void onViewShown() {
		if (getMainFrame().getController().getCallTreeMode().hasHeapData()) {
			liveObjectsHolder.get().stopRecording();
		}
	}

	@Override
	protected void createFactories() {
		super.createFactories();

		recordingToggle = new RecordMemoryAction(this.getMainFrame());
		// A reset runs refreshAsync(true), which calls refreshAll with clear set and analyzeNow
		// unset.
		refreshAction = new ResetCallTreeRootAction() {
			@Override
			protected void onReset() {
				AllocationView.this.refreshAsync(true);
			}
		};
	}

	@Override
	protected void createViewHolders() {
		super.createViewHolders();

		// Only the model of the new combo box is kept; the combo box itself is dropped.
		filterModel = new AggregationComboBox(true, isJfr()).getModel();

		callTreeHolder = new LazyViewHolder<>(factory -> new AllocationTreeView(this, factory));
		hotSpotsHolder = new LazyViewHolder<>(factory -> new AllocationHotSpotsView(this, factory));
		recordedObjectsHolder = new LazyViewHolder<>(factory -> new RecordingOptionsView(this, factory));
		liveObjectsHolder = new LazyViewHolder<>(factory -> new AllObjectsView(this, factory));
		classTrackerHolder = new LazyViewHolder<>(factory -> new ClassTrackerView(this, factory));
	}

	@Override
	protected void createViews() {
		super.createViews();

		// In JFR mode the live objects holder is shown under the JFR live objects type instead of
		// ALL_OBJECTS.
		addView(new TopLevelView(isJfr() ? TopLevelViewType.JFR_LIVE_OBJECTS : TopLevelViewType.ALL_OBJECTS, liveObjectsHolder));
		addView(new TopLevelView(TopLevelViewType.RECORDED_OBJECTS, recordedObjectsHolder));
		addView(new TopLevelView(TopLevelViewType.ALLOCATION_CALL_TREE, callTreeHolder));
		addView(new TopLevelView(TopLevelViewType.ALLOCATION_HOT_SPOTS, hotSpotsHolder));
		if (!isJfr()) {
			addView(new TopLevelView(TopLevelViewType.CLASS_TRACKER, classTrackerHolder));
		}
	}

	@Override
	protected void registerListeners() {
		super.registerListeners();
		
		SessionController session = this.getMainFrame().getController();
		// Both event types are routed to onEvent.
		session.addConsumer(ObjectsEvent.class, this);
		session.addConsumer(StatusEvent.class, this);
	}

	public ComboBoxModel<AggregationLevel> getFilterModel() {
		return filterModel;
	}

	public void refreshAsync(final boolean now) {
		EdtRunner.run(() -> {
			refreshAll(now, false);
		});
	}

	/**
	 * Both views are reset before their refresh tasks are queued. The call tree refresh gets
	 * analyzeNow as its force flag, while the hot spots refresh is never forced, so it runs only
	 * when that view is showing.
	 */
	public void refreshAll(boolean clear, boolean analyzeNow) {
		callTreeHolder.get().resetState();
		hotSpotsHolder.get().resetState();
		LinkedList refreshTaskList = new LinkedList<>();
		addRefreshTask(callTreeHolder, refreshTaskList, () -> refreshLiveObjects(clear, analyzeNow));
		addRefreshTask(hotSpotsHolder, refreshTaskList, () -> refreshHotSpotsView(clear, false));
		runRefreshTasks(refreshTaskList);
	}

	protected void refreshHotSpotsView(boolean clear, boolean force) {
		// Skips the refresh unless it is forced or the view is currently on screen; clear is
		// passed through unchanged.
		if (force || hotSpotsHolder.get().isShowing()) {
			hotSpotsHolder.get().refresh(clear);
		}
	}

	protected void refreshLiveObjects(boolean clear, boolean force) {
		if (force || callTreeHolder.get().isShowing()) {
			callTreeHolder.get().refresh(clear);
		}
	}

	/**
	 * The filter is stored before the two views are refreshed, so matchesFilter already returns
	 * the new result during their refresh.
	 */
	public void setFilterMode(ViewFilter filter) {
		this.filter = filter;

		liveObjectsHolder.get().refreshObjects();
		recordedObjectsHolder.get().refreshData();
	}

	public boolean matchesFilter(String className) {
		return filter.accepts(className);
	}

	/**
	 * The same list goes to both views, so the call tree and the hot spots always show the same
	 * methods.
	 */
	public void updateObjectLists(List<ObjectLocation> nodes) {
		callTreeHolder.get().setMethods(nodes);
		hotSpotsHolder.get().setMethods(nodes);
	}

	public void updateSelection(ColumnSet selection) {
		callTreeHolder.get().setColumns(selection);
		hotSpotsHolder.get().setColumns(selection);
	}

	public void filterHotSpots(final String searchString) {
		hotSpotsHolder.get().setFilterText(searchString);
	}

	public List<ObjectLocation> getLiveObjectList() {
		return callTreeHolder.get().getMethods();
	}

	public ProfileModel getSelectedObjects() {
		return callTreeHolder.get().getProfileModel();
	}

}
