/*
 * Hot-spot view of a CPU section. It builds a HotSpotRequest from the section's thread selection,
 * the options panel's configuration and the view filter, sends it over the frontend connection,
 * and shows the returned tree on the Swing event thread. The options panel and the warning panel
 * are created in createActions. Every method that uses them therefore relies on createActions
 * having run, and only getValueColumnTitle checks for null. Most lookups are delegated to the
 * owning CpuView, including the call tree view, recording filter, recording action and thread
 * selection manager. An option change shows a wait cursor and asks the CpuView to refresh
 * everything.
 */
package com.zendeno.frontend.callsites;

import com.welneria.framework.gui.PanelHost;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.ExtendedFilterRequest;
import com.zendeno.core.calltree.request.HotSpotRequest;
import com.zendeno.core.snapshot.CpuHotspotsData;
import com.zendeno.core.snapshot.LongListResponse;
import com.zendeno.core.snapshot.SnapshotReader.RecordedState;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.Executable;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.analysis.views.ActionContext;
import com.zendeno.frontend.sections.common.analysis.nodes.HotSpotTreeItem;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.calltree2.CallTreeRootPanel;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.HotSpotOptionsPanel;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.frontend.calltree2.RemovalDisplayPanel;
import com.zendeno.frontend.calltree2.SummationMode;
import com.zendeno.frontend.calltree2.ThreadSelectionManager;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree.actions.ResetRootAction;
import com.zendeno.frontend.table.bar.BarCellRenderer;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.callstack.nodes.WarningPanel;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.settings3.HotSpotSettingsPanel;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

public class HotSpotsView extends ProfilerViewBase implements PanelHost, Executable {

	/**
	 * Hot-spot options panel. It is disabled by registerView and onDeactivate, and enabled only by
	 * onActivate.
	 */
	private HotSpotOptionsPanel sampleSwitch;
	/**
	 * Set to the reset flag at the end of each updateData call. The result callback reads this
	 * field when it runs on the event thread, not when the request is sent.
	 */
	private boolean lastSortAscending = false;
	/**
	 * Warning panel. It is reset in registerView, attached in layoutComponents, and updated from
	 * each hot-spot result.
	 */
	private WarningPanel hotSpotModel;

	public HotSpotsView(CpuView cView) {
		super(cView);
		setViewType(ViewType.HOT_SPOTS);
		((FrontendContext) getFrontendContext()).getSessionListeners().register(this);
	}

	@Override
	protected boolean supportsSelection() {
		return true;
	}

	@Override
	public boolean shouldShowTab(String name) {
		// Tabs are hidden whenever the session configuration is restricted, even if the base class
		// would show them.
		return super.shouldShowTab(name) && !((FrontendContext) getFrontendContext()).getSessionConf().isRestricted();
	}

	@Override
	protected boolean acceptsServiceType(String serviceType) {
		// Accepts the cpu service type as well as every type the base accepts. serviceType must
		// not be null, because equals is called on it.
		return super.acceptsServiceType(serviceType) || serviceType.equals("cpu");
	}

	@Override
	protected ThreadSelectionManager getDataManager() {
		return getCpuView().getThreadSelectionManager();
	}

	@Override
	protected boolean applyProperties(Properties p) {
		return sampleSwitch.loadFromProperties(p);
	}

	@Override
	protected ThreadSelection getCurrentFilter() {
		return getCpuView().getRecordingFilter();
	}

	@Override
	protected void reload(boolean updateFrontend, boolean keepSelection) {
		// Both parameters are ignored. The whole CpuView is refreshed with both of its flags
		// false.
		getCpuView().refreshAll(false, false);
	}

	@Override
	protected CommonNamedRecordingAction getRecorder() {
		return getCpuView().getRecordingAction();
	}

	@Override
	public ResetRootAction getSiteFilter() {
		return getCpuView().getCallTreeView().getSiteFilter();
	}

	@Override
	public CallTreeView getTreeView() {
		return getCpuView().getCallTreeView();
	}

	@Override
	public void registerView() {
		super.registerView();
		// The options stay disabled until onActivate enables them, and the warnings from any
		// earlier data are cleared.
		sampleSwitch.setEnabled(false);
		hotSpotModel.reset();
	}

	@Override
	public void onActivate() {
		super.onActivate();
		sampleSwitch.setEnabled(true);
	}

	@Override
	public void onDeactivate() {
		super.onDeactivate();
		sampleSwitch.setEnabled(false);
	}

	@Override
	public synchronized void updateData(boolean reset) {
		// Nothing is requested while the view is closed or updates are paused.
		if (isClosed() || isUpdatePaused()) {
			return;
		}

		// With reset true the request carries a null root, so the tree is rebuilt from the top.
		// With reset false the currently displayed root is kept.
		final HotSpotRequest request = buildHotSpotRequest(reset, getDisplayedRoot());
		((FrontendContext) getFrontendContext()).getConnection().execute(
				CommandType.HOTSPOT_TREE_UPDATE, request, ViewType.HOT_SPOTS, CpuHotspotsData.class,
				result -> SwingLafUtils.invokeLater(() -> {
					// Runs on the Swing event thread. It first reapplies the current recording
					// filter and shows the tree, then clears the wait cursor and updates the
					// warnings from the same result.
					applyThreadSelection(getCpuView().getRecordingFilter());
					showTree(result.getRootNode(), result.getTotalTime(), lastSortAscending);
					clearWaitCursor();
					hotSpotModel.updateWarnings(result);
				}));
		// Assigned after the request is handed to the connection; see the field comment for when
		// the callback reads it.
		lastSortAscending = reset;
	}

	private HotSpotRequest buildHotSpotRequest(boolean reset, CallTreeNode2 currentRoot) {
		CpuView cView = getCpuView();
		ThreadSelectionManager mgr = cView.getThreadSelectionManager();
		ThreadSelection threadSelection = cView.getRecordingFilter();
		HotSpotConfig config = (HotSpotConfig) sampleSwitch.getConfig();
		// Sort ascending is true only in TOTAL summation mode. The hot-spot node limit comes from
		// getSampleLimit, and the selector is this view's own view filter.
		return configureRequest(new HotSpotRequest(
				mgr.getAggregation(), threadSelection.getThreads(), reset ? null : currentRoot, getCallTreeScope(),
				config.getFilter(), false, getCallFilters())
				.withSortAscending(config.getMode() == SummationMode.TOTAL)
				.withLimit(getSampleLimit())
				.withSelector(getFilterSource().getViewFilter()));
	}

	private int getSampleLimit() {
		// A base of 100 hot spots plus the extra node count. For example, 5 extra nodes give a
		// limit of 105.
		return 100 + getExtraNodeCount();
	}

	protected List<ObjectLocation> getCallFilters() {
		// The CpuView's call tree nodes act as call filters for requests, report root parameters
		// and thread searches.
		return this.getCpuView().getCallTreeNodes();
	}

	@Override
	public void add(JPanel config) {
		// PanelHost hook that places the options panel, labeled with its title, into the given
		// config panel.
		config.add(SwingLafUtils.labeled(sampleSwitch, HotSpotOptionsPanel.TITLE));
	}

	@Override
	public ViewPanel.ViewDataSource<HotSpotSettingsPanel> createDataSource() {
		return () -> new HotSpotSettingsPanel((FrontendContext) getFrontendContext());
	}

	@Override
	protected PanelHost getPanelHost() {
		return this;
	}

	@Override
	protected void createActions() {
		// The options start with type SAMPLES in sampling mode and TIMES otherwise, and the
		// sampling flag is also passed as the second argument. Both fields are created before
		// super.createActions runs.
		sampleSwitch = new HotSpotOptionsPanel(
				getSection().isSamplingMode() ? HotSpotType.SAMPLES : HotSpotType.TIMES,
						getSection().isSamplingMode());
		hotSpotModel = new WarningPanel((FrontendContext) getFrontendContext());
		super.createActions();
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		// The warning panel is attached only after the base layout has been built.
		hotSpotModel.attachTo(this);
		applyBorder();
	}

	@Override
	protected String getValueColumnTitle() {
		// Until createActions creates the options panel, the base title is used.
		return sampleSwitch == null ? super.getValueColumnTitle() : sampleSwitch.getSummationText();
	}

	@Override
	protected void addCliOptions(List<CliOption> opts) {
		super.addCliOptions(opts);
		sampleSwitch.addConsoleOptions(opts);
	}

	@Override
	protected void installListeners() {
		super.installListeners();
		// On any option change: retitle the value column, set a wait cursor on the CpuView, and
		// refresh it with the first flag true. clearWaitCursor is called when the next hot-spot
		// result is shown.
		ActionListener switchListener = event -> {
			TableColumn column = getValueColumn();
			column.setHeaderValue(sampleSwitch.getSummationText());
			CpuView cView = getCpuView();
			cView.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			cView.refreshAll(true, false);
		};
		sampleSwitch.addActionListener(switchListener);
	}

	@Override
	protected boolean refreshComponents() {
		// In TOTAL summation mode this returns false without consulting the base class; in every
		// other mode the base class decides.
		return ((HotSpotConfig) sampleSwitch.getConfig()).getMode() != SummationMode.TOTAL && super.refreshComponents();
	}

	@Override
	protected void addReportParameters(List<ItemDescriptor> items) {
		super.addReportParameters(items);
		sampleSwitch.addParameters(items);
		// The report lists the options, the root call filters formatted as paths, and the methods
		// removed by the tree view's hot-spot type.
		CallTreeRootPanel.addRootParameters(items, getCallFilters(), getPathFormatter());
		RemovalDisplayPanel.addRemovedMethods(items, getTreeView().getHotSpotType().getRemovedMethods());
	}

	@Override
	public void updateDisplay() {
		super.updateDisplay();
		// Only in sampling mode: the hot-spot type follows the scope, SAMPLES for RUNNING and
		// TIMES otherwise. The value column is then retitled, and a bar renderer gets the tree
		// model's mode when a model exists.
		if (getSection().isSamplingMode()) {
			sampleSwitch.setHotSpotType(getCallTreeScope() == CallTreeScope.RUNNING ? HotSpotType.SAMPLES : HotSpotType.TIMES);

			TableColumn column = getValueColumn();
			column.setHeaderValue(sampleSwitch.getSummationText());

			TableCellRenderer cellRenderer = column.getCellRenderer();
			ThreadTreeModel model = getTreeModel();
			if (cellRenderer instanceof BarCellRenderer && model != null) {
				((BarCellRenderer) cellRenderer).setValueType(model.getMode());
			}
		}
	}

	private CpuView getCpuView() {
		// The cast holds because the constructor receives a CpuView and passes it on as the
		// section.
		return (CpuView) getSection();
	}

	@Override
	protected void populateMenu(MenuBuilder menuBuilder) {
		super.populateMenu(menuBuilder);
		menuBuilder.addAction(getCpuView().getRecordingAction(), menuPosition);
		menuBuilder.createMenuItem(menuPosition);
	}

	@Override
	protected void populateToolBar(ToolBarBuilder toolBarBuilder) {
		super.populateToolBar(toolBarBuilder);
		toolBarBuilder.addPlainButton(getCpuView().getRecordingAction(), ToolBarBuilder.PRIORITY_LOW);
		toolBarBuilder.appendSpacer(ToolBarBuilder.PRIORITY_LOW);
	}

	@Override
	protected ViewFilter getActiveViewFilter() {
		// Takes the filter from the CpuView's call tree view, unlike buildHotSpotRequest, which
		// reads this view's own filter source.
		return getCpuView().getCallTreeView().getFilterSource().getViewFilter();
	}

	@Override
	protected boolean isHotSpotView() {
		return true;
	}

	@Override
	public boolean isDataMissing(RecordedState recordedState) {
		// Data counts as missing when the recording holds no CPU data.
		return !recordedState.hasCpuData();
	}

	@Override
	protected boolean supportsThreadSearch() {
		return true;
	}

	@Override
	public void findContributingThreads(List<ObjectLocation> nodes) {
		// Wraps the given nodes together with a non-reset request rooted at the selected node. The
		// returned thread list is shown on the event thread along with a warning that cutoff may
		// hide the hot spot.
		ExtendedFilterRequest filter = new ExtendedFilterRequest(
				nodes,
				buildHotSpotRequest(false, getSelectedNode()));
		((FrontendContext) getFrontendContext()).getConnection().execute(
				CommandType.FIND_HOTSPOT_THREAD, filter,
				LongListResponse.class,
				response -> SwingLafUtils.invokeLater(
						() -> showContributingThreads(
								response,
								CpuMessages.getString("threads.contributing.to.hot.spot.label"),
								CpuMessages.getHtml("cpu.hotspots.cutoff.warning",
										"Because of the cutoff in the list of hot spots, the selected hot spot may" +
										" not be visible for the single thread. In that case, enter a part of the " +
										"node name in the view filter text field."))));
	}

	public HotSpotTreeItem newHotSpotNode(DefaultMutableTreeNode parent, List<ObjectLocation> path,
			ActionContext context) {
		// Builds a tree item from the data manager's current thread, status and item selection,
		// the current options config, the base time and the recorder. It uses an empty view filter
		// and an empty string.
		ThreadSelectionManager mgr = getDataManager();
		HotSpotTreeItem treeItem = new HotSpotTreeItem(
				parent, context, path,
				getValueSettings(),
				mgr.getSelectedThread().getId(),
				mgr.getSelectedStatus(),
				mgr.getSelectedItem2(),
				createHeader(), getSection().getOwner(),
				getCpuView().getCallTreeView(),
				ViewFilter.EMPTY, "",
				null,
				(HotSpotConfig) sampleSwitch.getConfig(),
				getHotSpotOptions(),
				getBaseTime(),
				getRecorder());
		return treeItem;
	}

	@Override
	public TreeNodeItem withContext(DefaultMutableTreeNode expandedNode, List path, ActionContext context) {
		// The raw path list is passed straight through to newHotSpotNode, which expects
		// ObjectLocation elements.
		return newHotSpotNode(expandedNode, path, context);
	}

}
