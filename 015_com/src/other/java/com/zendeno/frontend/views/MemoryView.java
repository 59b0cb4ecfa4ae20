/*
 * Memory view holding five lazily built panels (object list, recorded objects, allocation call
 * tree, allocation hot spots and class tracker) plus an allocation toolbar and a deferred refresh
 * action. It listens on the action host for recorded-object, all-object, reference and
 * thread-state events. Handlers either store the event's sets and tell the matching panel its data
 * changed, or pass recording status to the toolbar. The selection and filter sets and the current
 * ProfileFilter are shared state exposed through getters and reset in onActivated. JFR mode
 * changes the title, the object panel type and which tabs are registered.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.LazyComponent;
import com.zendeno.core.data.AllObjectsEvent;
import com.zendeno.core.data.CommandResponse;
import com.zendeno.core.data.RecordedObjectsEvent;
import com.zendeno.core.comm.data.ReferencesEvent;
import com.zendeno.core.comm.data.ThreadStateEvent;
import com.zendeno.core.comm.event.DataEvent;
import com.zendeno.core.comm.event.DataListener;
import com.zendeno.core.comm.lock.LockEventsSource;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.info.ClassInstanceInfo;
import com.zendeno.core.info.IdLineNumberPair;
import com.zendeno.core.info.ProfileFilter;
import com.zendeno.core.model.SessionData;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.common.view.ScopeComboModelFactory;
import com.zendeno.frontend.aggregation.AllObjectsView;
import com.zendeno.frontend.aggregation.LiveObjectsView;
import com.zendeno.frontend.aggregation.RecordingView;
import com.zendeno.frontend.allocation.AllocationOptionsPanel;
import com.zendeno.frontend.allocation.CallTreeTab;
import com.zendeno.frontend.allocation.HotSpotsTab;
import com.zendeno.frontend.classtracker.ClassTrackerView;
import com.zendeno.frontend.views.memory.toolbar.AllocationToolbar;
import com.zendeno.frontend.calltree.tracking.CallTreeContext;
import com.zendeno.frontend.views.shared.calltree.refresh.DeferredRefresh;
import com.zendeno.frontend.removal.RemovalSelection;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class MemoryView extends BaseView implements DataListener {
	public static final String TITLE = "Memory";
	public static final String LIVE_TITLE = "Live memory";

	private static final String SETTINGS_KEY = "zendeno.memory";
	private static final Icon SMALL_ICON = Dialogs.loadIcon("memory_16.png");
	private static final Icon LARGE_ICON = Dialogs.loadIcon("memory_32.png");

	private LazyComponent<AllObjectsView> heapPanel;
	private LazyComponent<RecordingView> recordedPanel;
	private LazyComponent<CallTreeTab> allocationTreePanel;
	private LazyComponent<HotSpotsTab> hotSpotsPanel;
	private LazyComponent<ClassTrackerView> classTrackerPanel;

	/**
	 * Replaced wholesale by handleAllObjects, not merged, and cleared on activation.
	 */
	private Set<ClassInstanceInfo> selectedObjects = new HashSet<>();
	/**
	 * Replaced only when the all-objects event is a ReferencesEvent; otherwise it keeps its
	 * earlier contents.
	 */
	private Set<ClassInstanceInfo> selectedReferences = new HashSet<>();

	/**
	 * Both filter sets are replaced by handleRecordedObjects only when the event carries at least
	 * one class or instance.
	 */
	private Set<ClassInstanceInfo> classFilterSet = new HashSet<>();
	private Set<ClassInstanceInfo> instanceFilterSet = new HashSet<>();

	private AllocationToolbar toolbar;
	private DeferredRefresh refreshAction;

	private AllocationOptionsPanel filterModel;
	/**
	 * Read by isFilterMatch; setFilter changes it and onActivated resets it to ALL.
	 */
	private ProfileFilter currentFilter = ProfileFilter.ALL;

	private ComboBoxModel<ProfileScope> comboModel;

	public MemoryView(FrontendContext c, ViewMode initialViewMode) {
		super(c, defaultModel, initialViewMode);

		// JFR mode gets the plain title, and a live session gets the live-memory title.
		setTitle(isJfrMode() ? TITLE : LIVE_TITLE);

		ActionHost acth = c.getActionHost();

		acth.addDataListener(RecordedObjectsEvent.class, this);
		acth.addDataListener(AllObjectsEvent.class, this);
		// ReferencesEvent has no branch of its own in profilingDataAvailable; it is handled only
		// if it is also an AllObjectsEvent.
		acth.addDataListener(ReferencesEvent.class, this);
		acth.addDataListener(ThreadStateEvent.class, this);
	}

	@Override
	public Icon getIcon(boolean bigIcons) {
		return bigIcons ? LARGE_ICON : SMALL_ICON;
	}

	@Override
	public String getSettingsKey() {
		return SETTINGS_KEY;
	}

	/**
	 * Created on first call and kept. Before that, isFilterReady reports true and the connect and
	 * resume hooks skip the filter model.
	 */
	public AllocationOptionsPanel getFilterModel() {
		if (filterModel == null) {
			filterModel = new AllocationOptionsPanel(getContext());
		}
		return filterModel;
	}

	public boolean isFilterReady() {
		return filterModel == null || filterModel.isReady();
	}

	public AllocationToolbar getToolbar() {
		return toolbar;
	}

	public DeferredRefresh getRefreshAction() {
		return refreshAction;
	}

	/**
	 * Despite the name, returns the allocation call tree tab, creating it if needed.
	 */
	public CallTreeTab getHeapPanel() {
		return allocationTreePanel.get();
	}

	/**
	 * Returns the hot spots tab, creating it if needed.
	 */
	public HotSpotsTab getRecordedPanel() {
		return hotSpotsPanel.get();
	}

	/**
	 * Returns the class tracker panel, which exists even in JFR mode, where its tab is not
	 * registered.
	 */
	public ClassTrackerView getAllocationPanel() {
		return classTrackerPanel.get();
	}

	/**
	 * Only an already created class tracker contributes to the saved state.
	 */
	@Override
	public void saveState(SessionData state) {
		classTrackerPanel.ifCreated(p -> p.saveState(state));
	}

	@Override
	public void restoreState(SessionData state, LockEventsSource lockSource) {
		classTrackerPanel.whenCreated(p -> p.restoreState(state));
	}

	@Override
	public void onActivated() {
		super.onActivated();
		currentFilter = ProfileFilter.ALL;
		selectedObjects.clear();
		selectedReferences.clear();
		classFilterSet.clear();
		instanceFilterSet.clear();
		// toolbar is set in createSubViews, which must have run before activation or this line
		// throws a NullPointerException.
		toolbar.reset();
	}

	@Override
	public void onConnected() {
		super.onConnected();

		if (filterModel != null) {
			filterModel.resetAllocationMode();
		}

		FrontendContext c = getContext();
		// In offline sessions the toolbar stays disabled and its recording flag is not touched.
		boolean online = !c.getActionHost().isOffline();
		toolbar.setEnabled(online);
		if (online) {
			toolbar.setRecording(c.getSessionConf().isAllocationRecordingEnabled());
		}
	}

	@Override
	public void onDisconnected() {
		super.onDisconnected();

		toolbar.setEnabled(false);
		toolbar.setRecording(false);
	}

	@Override
	public void onResumed() {
		// Session settings go to the filter model before the base resume logic runs. Afterwards,
		// if the toolbar shows recording, the host's allocation recording is switched back on.
		if (filterModel != null) {
			filterModel.applySessionSettings();
		}

		super.onResumed();
		if (toolbar.isRecording()) {
			getContext().getActionHost().setAllocationRecording(true);
		}
	}

	public Set<ClassInstanceInfo> getSelectedObjects() {
		return selectedObjects;
	}

	public Set<ClassInstanceInfo> getSelectedReferences() {
		return selectedReferences;
	}

	public Set<ClassInstanceInfo> getClassFilters() {
		return classFilterSet;
	}

	public Set<ClassInstanceInfo> getInstanceFilters() {
		return instanceFilterSet;
	}

	/**
	 * Runs on the Swing event thread, and creates both tabs if they do not exist yet before
	 * reloading them.
	 */
	public void refreshPanels() {
		SwingUtilities.invokeLater(() -> {
			allocationTreePanel.get().reloadView();
			hotSpotsPanel.get().reloadView();
		});
	}

	/**
	 * synchronized makes the handlers run one at a time per view, so the field swaps below do not
	 * interleave between listener calls.
	 */
	@Override
	public synchronized void profilingDataAvailable(DataEvent d) {
		CommandResponse r = d.getData();

		if (r instanceof RecordedObjectsEvent) {
			handleRecordedObjects((RecordedObjectsEvent) r);
		} else if (r instanceof AllObjectsEvent) {
			handleAllObjects((AllObjectsEvent) r);
		} else if (r instanceof ThreadStateEvent) {
			handleThreadStateEvent((ThreadStateEvent) r);
		}
	}

	private void handleRecordedObjects(RecordedObjectsEvent r) {
		getContext().getSessionConf().updateFrom(r.getSessionSettings());

		// Example: an event with zero classes and zero instances still updates the session
		// settings and notifies the panel, but keeps the previous filter sets.
		if (r.getClasses().size() > 0 || r.getInstances().size() > 0) {
			classFilterSet = r.getClasses();
			instanceFilterSet = r.getInstances();
		}
		recordedPanel.get().dataChanged();
	}

	private void handleAllObjects(AllObjectsEvent r) {
		selectedObjects = r.getObjects();
		if (r instanceof ReferencesEvent) {
			selectedReferences = ((ReferencesEvent) r).getReferences();
		}
		heapPanel.get().dataChanged();
	}

	private void handleThreadStateEvent(ThreadStateEvent e) {
		toolbar.updateStatus(e.getAllocationRecordingState(), e.getAllocationRecordingOptions());
	}

	@Override
	protected void createSubViews() {
		super.createSubViews();

		toolbar = new AllocationToolbar(getContext());
		// Each run of the deferred refresh calls refreshAsync(true), so the trees are reset.
		refreshAction = new DeferredRefresh() {
			@Override
			protected void execute() {
				MemoryView.this.refreshAsync(true);
			}
		};
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		comboModel = new ScopeComboModelFactory(true, isJfrMode()).getModel();

		allocationTreePanel = new LazyComponent<>(() -> {
			CallTreeTab p = new CallTreeTab(MemoryView.this);
			return p;
		});

		hotSpotsPanel = new LazyComponent<>(() -> {
			HotSpotsTab p = new HotSpotsTab(MemoryView.this);
			return p;
		});

		recordedPanel = new LazyComponent<>(() -> {
			RecordingView p = new RecordingView(MemoryView.this);
			return p;
		});

		// JFR mode shows live objects instead of all objects in the same slot; the field's
		// declared type means LiveObjectsView is accepted as an AllObjectsView.
		heapPanel = isJfrMode() ? new LazyComponent<>(() -> new LiveObjectsView(MemoryView.this)) : new LazyComponent<>(() -> new AllObjectsView(MemoryView.this));

		classTrackerPanel = new LazyComponent<>(() -> {
			ClassTrackerView p = new ClassTrackerView(MemoryView.this);
			return p;
		});
	}

	@Override
	protected void registerViews() {
		super.registerViews();

		addTab(new ViewTab(isJfrMode() ? ViewType.JFR_LIVE_OBJECTS : ViewType.ALL_OBJECTS, heapPanel));
		addTab(new ViewTab(ViewType.RECORDED_OBJECTS, recordedPanel));
		addTab(new ViewTab(ViewType.ALLOCATION_CALL_TREE, allocationTreePanel));
		addTab(new ViewTab(ViewType.ALLOCATION_HOT_SPOTS, hotSpotsPanel));
		if (!isJfrMode()) {
			addTab(new ViewTab(ViewType.CLASS_TRACKER, classTrackerPanel));
		}
	}

	public ComboBoxModel<ProfileScope> getFilterComboModel() {
		return comboModel;
	}

	/**
	 * Defers a full refresh through EditorUiUtils.runLater, limited to showing tabs since all is
	 * false.
	 */
	public void refreshAsync(boolean resetTree) {
		EditorUiUtils.runLater(() -> refreshAll(resetTree, false));
	}

	/**
	 * Marks both trees stale and hands each panel, with its refresh callback, to queueRefresh
	 * together with a shared list, which then goes to applyFilter. The all flag only reaches
	 * refreshHeap; refreshRecorded always gets false.
	 */
	public void refreshAll(boolean resetTree, boolean all) {
		allocationTreePanel.get().markStale();
		hotSpotsPanel.get().markStale();

		LinkedList alwaysRefresh = new LinkedList<>();
		queueRefresh(allocationTreePanel, alwaysRefresh, () -> {
			refreshHeap(resetTree, all);
		});
		queueRefresh(hotSpotsPanel, alwaysRefresh, () -> {
			refreshRecorded(resetTree, false);
		});
		applyFilter(alwaysRefresh);
	}

	/**
	 * Skips a hot spots tree that is not showing unless refreshAll is true; calling this also
	 * creates the tab if needed.
	 */
	protected void refreshRecorded(boolean resetTree, boolean refreshAll) {
		if (refreshAll || hotSpotsPanel.get().isShowing()) {
			hotSpotsPanel.get().refreshTree(resetTree);
		}
	}

	/**
	 * Follows the same rule as refreshRecorded, for the allocation call tree.
	 */
	protected void refreshHeap(boolean resetTree, boolean refreshAll) {
		if (refreshAll || allocationTreePanel.get().isShowing()) {
			allocationTreePanel.get().refreshTree(resetTree);
		}
	}

	/**
	 * The filter is stored before notifying, so any isFilterMatch call made while the object and
	 * recorded panels handle dataChanged already uses the new filter.
	 */
	public void setFilter(ProfileFilter newFilter) {
		currentFilter = newFilter;

		heapPanel.get().dataChanged();
		recordedPanel.get().dataChanged();
	}

	public boolean isFilterMatch(String t) {
		return currentFilter.matches(t);
	}

	public void applyFilter(List<IdLineNumberPair> tree) {
		allocationTreePanel.get().applyFilter(tree);
		hotSpotsPanel.get().applyFilter(tree);
	}

	public void applyQuery(RemovalSelection selection) {
		allocationTreePanel.get().applyQuery(selection);
		hotSpotsPanel.get().applyQuery(selection);
	}

	/**
	 * Only the hot spots tab takes the text filter.
	 */
	public void applyTextFilter(String filterText) {
		hotSpotsPanel.get().applyTextFilter(filterText);
	}

	public List<IdLineNumberPair> getSelectedClasses() {
		return allocationTreePanel.get().getSelectedClasses();
	}

	public CallTreeContext getSelectedTree() {
		return allocationTreePanel.get().getSelectedTree();
	}
}
