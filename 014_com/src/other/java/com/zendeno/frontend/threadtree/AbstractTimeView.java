/*
 * Base for time-based call tree views that filter by thread selection, thread status and
 * aggregation level. initialize asks the data provider for a filter state panel that holds these
 * filters. The view reads the status back through getDisplayStatus for labels, hidden-node keys,
 * summaries and the tree view's memento. resetState puts that panel above the tree and the
 * subclass footer below it. Status is saved to ThreadTreeMemento selections and restored from
 * them, and it is also restored from properties in loadState.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.FilterSettings;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.core.profiling.events.ProfilingListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.BaseProfileRequest;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views2.CpuView;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTreeListener;
import com.zendeno.frontend.views.tree.calltree.CallTreeModel;
import com.zendeno.frontend.calltree2.ProbeRunControl;
import com.zendeno.frontend.views.tree.calltree.TreeHandler;
import com.zendeno.frontend.views.tree.calltree.TreeSelection;
import com.zendeno.frontend.views.tree.calltree.buttons.RootButtonFactory;
import com.zendeno.frontend.views.tree.calltree.nodes.AggregatedNode;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.gui.widgets.threads.ThreadSelectionLabels;
import com.zendeno.frontend.selector.threads.ThreadStatusColorRenderer;
import com.zendeno.frontend.viewsettings.AbstractTreeViewSettings;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.frontend.viewsettings.SettingsPage;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.gui.widgets.panels.RecordButton;
import com.zendeno.frontend.gui.widgets.panels.ValueKind;
import com.zendeno.view.CallTreeSettings;
import com.zendeno.view.PercentageBarSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTree;

public abstract class AbstractTimeView extends AbstractCallTreeView implements TimeDisplayInfo, CallTreeListener {
	/**
	 * Serves both as the card key added in resetState and as the state set by updateNotice, so the
	 * two must match.
	 */
	private static final String RECORD_NOTICE_KEY = "recordNotice";
	protected static final Integer BASE_ORDER = MenuBuilder.PRIORITY_HIGH - 1;

	private AbstractTreeViewSettings dataModel;
	private ViewFilterPanel footer;
	private RecordButton recordButton;
	private ProbeRunControl.FilterState filterState;

	public AbstractTimeView(ViewContext context) {
		super(context);
	}

	protected abstract ProbeRunControl getDataProvider();

	protected abstract void reload(boolean keepSelection, boolean forceRefresh);

	protected abstract RecordAction getRecorder();

	public abstract boolean isInvocationBased();

	protected abstract ViewFilterPanel createFooter();

	@Override
	public void resetView() {
		reload(false, false);
	}

	@Override
	protected ValueKind getDefaultMode() {
		return ValueKind.TIME;
	}

	@Override
	public ThreadStatus2 getDisplayStatus() {
		// Until initialize assigns filterState, the default status is returned instead.
		ProbeRunControl.FilterState filterState = getFilterState();
		if (filterState == null)
			return getDefaultStatus();
		return filterState.getThreadStatus();
	}

	@Override
	public void updateNotice() {
		super.updateNotice();
		SessionFrame frame = (SessionFrame) getFrame();
		// The record notice shows only when all of these hold: a record button exists, CPU
		// recording is off in the session settings, no snapshot is open and the recorder has never
		// recorded. Otherwise the enabled card is shown.
		if (recordButton != null && !frame.getSessionConf().isCpuEnabled() && !frame.getController().isSnapshotOpen()
				&& !getRecorder().isEverRecorded()) {
			setState(RECORD_NOTICE_KEY);
		} else {
			setState("enabled");
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only a record property turning true is handled here. Record turning false and all other
		// events go to the superclass.
		if (evt.getPropertyName().equals("record") && (Boolean) evt.getNewValue()) {
			setState("enabled");
			onRecordingStarted();
		} else
			super.propertyChange(evt);
	}

	@Override
	protected boolean hasSearchControls() {
		return true;
	}

	@Override
	protected void onNodesHidden() {
		reload(false, false);
	}

	protected void onRecordingStarted() {
	}

	@Override
	protected AggregatedNode createHiddenNodeHelper() {
		// Keying on the current status keeps hidden nodes of one thread status apart from those of
		// another.
		return new StatusKeyedNode(getAggregationLevel(), getDisplayStatus());
	}

	public AbstractTreeViewSettings getDataModel() {
		// Created lazily and only once the view is ready, so this returns null before then, and
		// getSettings and getDataSource pass that null on.
		if (dataModel == null && isReady()) {
			dataModel = createDataModel();
		}
		return dataModel;
	}

	@Override
	public AggregationLevel getAggregationLevel() {
		return getDataProvider().getAggregationLevel();
	}

	@Override
	protected String getDataHeader() {
		return "Time";
	}

	@Override
	protected String getLabelText() {
		if (isInvocationBased())
			return "Invocations";
		return "Events";
	}

	protected abstract AbstractTreeViewSettings createDataModel();

	@Override
	public int getViewIndex() {
		return ((SessionFrame) getFrame()).getSessionAgentCount();
	}

	@Override
	protected void initialize() {
		// The filter state is built before super.initialize from the overridable settings, options
		// and default status.
		filterState = getDataProvider().createState(createSettings(), getFilterOptions(), getDefaultStatus(),
				getTreeDataModel(), getFilterSource());
		getDataProvider().addListener(this);
		super.initialize();
		RecordAction recorder = getRecorder();
		if (recorder != null) {
			// A record button exists only when the subclass supplies a recorder, and updateNotice
			// and resetState both check for it.
			recordButton = new RecordButton<>(this, recorder, "Press", "to record CPU data");
		}
		// resetState places this footer in the main panel when isFooterVisible is true.
		footer = createFooter();
	}

	@Override
	public ViewFilterPanel<?> getViewFilterPanel() {
		return footer;
	}

	@Override
	protected void addMenuActions(List<CliOption> actions) {
		super.addMenuActions(actions);
		actions.add(viewOption);
		actions.add(sortOption);
		actions.add(createStatusOption(getDefaultStatus()));
	}

	@Override
	public boolean loadState(Properties restoreProperty, ExportFormat restoreFormat) {
		// Restoration runs in order and stops at the first step that fails. It then returns false,
		// with the earlier steps already applied.
		if (!super.loadState(restoreProperty, restoreFormat))
			return false;
		getTreeHolder().getTreeTable().getTree().setModel(new CallTreeModel(this));
		// A missing threadstatus key falls back to the default status key. A missing thread group,
		// thread or aggregation value is passed on as null.
		String threadStatusString = restoreProperty.getProperty("threadstatus", getDefaultStatus().getKey());
		if (!filterState.applyThreadStatus(threadStatusString))
			return false;
		String threadGroup = restoreProperty.getProperty("threadgroup", null);
		String thread = restoreProperty.getProperty("thread", null);
		if (!filterState.applyThreadSelection(threadGroup, thread))
			return false;
		String aggregationLevelString = restoreProperty.getProperty("aggregation", null);
		if (!filterState.applyAggregation(aggregationLevelString))
			return false;
		return true;
	}

	protected ProbeRunControl.FilterState getFilterState() {
		return filterState;
	}

	protected FilterSettings createSettings() {
		// Returns null unless overridden, and the value goes to createState in initialize.
		return null;
	}

	@Override
	protected void resetState() {
		super.resetState();
		// The record card is added only when initialize created a record button.
		if (recordButton != null)
			addCard(recordButton, RECORD_NOTICE_KEY);
		JPanel mainPanel = getMainPanel();
		// The filter panel goes above the tree and the footer below it, each only while its
		// visibility hook returns true.
		if (isFilterVisible())
			mainPanel.add(filterState, BorderLayout.NORTH);
		if (isFooterVisible())
			mainPanel.add(footer, BorderLayout.SOUTH);
	}

	protected boolean isFilterVisible() {
		return true;
	}

	protected boolean isFooterVisible() {
		return true;
	}

	@Override
	protected void adjustPriority(MenuBuilder menu) {
		super.adjustPriority(menu);
		// Set after super.adjustPriority, so this order replaces any order the superclass
		// assigned.
		menu.setOrder(MenuBuilder.PRIORITY_TOP + 1);
	}

	@Override
	public boolean hasExtraColumn() {
		return true;
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		RecordAction recorder = getRecorder();
		if (recorder != null) {
			// Registering here lets propertyChange see the recorder's record property.
			recorder.addPropertyChangeListener(this);
		}
	}

	@Override
	protected void addSummaryRows(List<ActionDescriptor> summaries) {
		super.addSummaryRows(summaries);
		Object threadSelection = getDataProvider().getThreadSelection();
		ThreadStatus2 status = getDisplayStatus();
		AggregationLevel level = getDataProvider().getAggregationLevel();
		// The renderer paints the thread status colour for the status summary row.
		ThreadStatusColorRenderer renderer = new ThreadStatusColorRenderer(null, Color.BLACK);
		renderer.applyStatus(status);
		summaries.add(new ActionDescriptor("Thread selection", ThreadSelectionLabels.getLabel(threadSelection),
				ThreadSelectionLabels.getIcon(threadSelection)));
		summaries.add(new ActionDescriptor("Thread status", status.getLabel(), renderer));
		summaries.add(new ActionDescriptor("Aggregation level", level.getLabel()));
	}

	/**
	 * Returns null unless overridden, and the value goes to createState in initialize.
	 */
	public ProbeRunControl.FilterOptions getFilterOptions() {
		return null;
	}

	@Override
	public TreeHandler createTreeHandler(JTree tree) {
		return new ThreadTree(this, tree);
	}

	protected ThreadTreeMemento createTreeMenu() {
		return new ThreadTreeMemento(this);
	}

	public ThreadTreeMemento getTreeView() {
		// Calls super.getPathModel because this class overrides getPathModel to return
		// getTreeView, which would otherwise recurse. The cast relies on the model being the
		// ThreadTreeMemento built by createPathModel.
		return (ThreadTreeMemento) super.getPathModel();
	}

	@Override
	protected void applyModel(ThreadSelection selection) {
		super.applyModel(selection);
		// After the superclass applies the model, the tree view gets the current status so that it
		// matches the filter state.
		getTreeView().setThreadStatus(getDisplayStatus());
	}

	@Override
	public void refreshTree() {
		super.refreshTree();
		getTreeView().setThreadStatus(getDisplayStatus());
	}

	@Override
	protected void refreshModel(ThreadSelection selection) {
		super.refreshModel(selection);
		// Keeps the filter panel's thread selection in step with the model.
		filterState.setSelection(selection);
	}

	@Override
	public void setProfile(AggregationLevel aggregationLevel) {
		// Hands the level to the filter state without calling the superclass.
		filterState.setAggregationLevel(aggregationLevel);
	}

	@Override
	protected void restoreSelection(TreeSelection selection) {
		super.restoreSelection(selection);
		// The selection must be a ThreadTreeMemento. Its saved status goes back into the filter
		// state, which makes this the counterpart of saveSelection.
		filterState.setThreadStatus(((ThreadTreeMemento) selection).getThreadStatus());
	}

	@Override
	protected void saveSelection(TreeSelection selection) {
		super.saveSelection(selection);
		selection.setCallSiteSpec(getCallSiteSpec());
		((ThreadTreeMemento) selection).assignThreadStatus(getDisplayStatus());
	}

	@Override
	public String getEventLabel() {
		// inv. appears only for invocation-based views whose displayed status is in count mode.
		// All other cases get evt.
		if (isInvocationBased() && getDisplayStatus().isCountMode())
			return "inv.";
		return "evt.";
	}

	@Override
	public void selectNode(ThreadSelection threadSelection) {
	}

	@Override
	public void reload() {
		// reload and dispose both refresh the data only while the view is showing.
		if (isShowing()) {
			refreshData();
		}
	}

	@Override
	public void dispose() {
		if (isShowing()) {
			refreshData();
		}
	}

	@Override
	public void selectTime(long timestamp) {
		// Asks the CPU view to refresh at the given timestamp, using a filter built by the footer.
		getSessionManager().getView(CpuView.class).refreshData(timestamp, getViewFilterPanel().createFilter());
	}

	public ThreadStatus2 getDefaultStatus() {
		return ThreadStatus2.RUNNING;
	}

	/**
	 * Copies the worker options and the search spec onto the request and returns the same object,
	 * so calls can be chained.
	 */
	protected <T extends BaseProfileRequest> T applyContext(T request) {
		request.setOptions(getCallTreeWorker().getOptions());
		request.setProfileFilters(getSearchSpec());
		return request;
	}

	protected void bindModels() {
		ProfilingController controller = ((SessionFrame) getFrame()).getController();
		// The view is removed from the controller's listeners and then added as a profiling
		// listener. The cast requires the concrete subclass to implement ProfilingListener.
		controller.removeListener(this);
		controller.addProfilingListener((ProfilingListener) this);
		ProbeRunControl control = getDataProvider();
		// Removes the listener added in initialize and hands the shared filter state to the
		// provider.
		control.removeListener(this);
		control.setFilterState(getFilterState());
	}

	protected void applyBackground() {
		setBackground(Color.WHITE);
		getViewFilterPanel().setBackground(Color.WHITE);
		getFilterState().setBackground(Color.WHITE);
	}

	@Override
	public SettingsPage getSettings() {
		return getDataModel();
	}

	@Override
	public PercentageBarSettings getTableSpec() {
		// The table settings come from the abstract updateButtonStates.
		return updateButtonStates();
	}

	@Override
	public TreeSelection getPathModel() {
		return getTreeView();
	}

	@Override
	protected TreeSelection createPathModel() {
		return createTreeMenu();
	}

	@Override
	public NoticeComponent getDataSource() {
		return getDataModel();
	}

	public abstract CallTreeSettings updateButtonStates();

	public abstract RootButtonFactory getRootButtonFactory();

}
