/*
 * Provides the shared behaviour for an abstract Swing view that shows allocation data inside a
 * LiveMemoryView. GUI setup runs in a fixed order: onInit builds the two actions, createCards
 * builds the panels that layoutPanel later places, and configureMenu and configureToolbar keep the
 * GC menu item and button that setLiveness later shows or hides. For command-line reports,
 * validateSettings reads the class, package, liveness and aggregation properties and asks the
 * AllocationView in settings to request the matching allocations. At run time, item events,
 * selection, view reset, filter changes and the "resetGC" property change lead to the abstract
 * refreshContent, mostly only while the session is running. The liveness and filter fields are
 * shared state, read by the refresh paths and by getSelectedNodes.
 */
package com.zendeno.frontend.memory.allocation;

import com.zendeno.session.view.Metric;
import com.welneria.framework.gui.QueryHolder;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.view.MonitorTrackView;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ErrorResponse;
import com.zendeno.core.comm.response.StubResponse;
import com.zendeno.core.comm.response.tree.BaseNode;
import com.zendeno.core.comm.response.tree.ClassNode;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.export.ChangeListener2;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.export.ViewFilterPanel;
import com.zendeno.frontend.tree.SortMenuBuilder;
import com.zendeno.frontend.views.LiveMemoryView;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.views.BaseView;
import com.zendeno.frontend.tree2.AggregationHost;
import com.zendeno.frontend.tree2.ArrayAllocationNotice;
import com.zendeno.frontend.tree2.NodeInfo;
import com.zendeno.frontend.tree2.AllObjectsView;
import com.zendeno.frontend.tree2.ViewControls;
import com.zendeno.frontend.memory.controls.ResetGcHistoryAction;
import com.zendeno.frontend.memory.controls.ViewMouseHelper;
import com.zendeno.frontend.ui.GlobalFilterPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Base class for allocation views. Implements common UI elements and behavior.
 */
public abstract class AllocationViewBase extends AbstractAllocationView implements QueryHolder, ResponseListener, ChangeListener2, AggregationHost
{
	/**
	 * Property keys that addFormatOption advertises and validateSettings reads, so both stay on
	 * the same names.
	 */
	private static final String PACKAGE_OPTION = "package";
	private static final String CLASS_OPTION = "class";

	/**
	 * Requests allocations and reports readiness; every refresh path checks isReadyForAllocations
	 * before loading data.
	 */
	private AllocationView settings;

	/**
	 * Created in onInit; it is enabled only from onTreeRefreshed, and only while the session is
	 * running.
	 */
	private ViewMouseHelper aggregationAction;
	/**
	 * This view listens for its property changes, so a "resetGC" change reaches propertyChange and
	 * forces a full refresh.
	 */
	private ResetGcHistoryAction livenessAction;

	/**
	 * Stored when the menu and toolbar are built; both are visible only while liveness is not
	 * LIVE.
	 */
	private JMenuItem gcMenuItem;
	private AbstractButton gcButton;
	/**
	 * Shown again by setFilter when there is no filter or the filter covers all classes, and
	 * hidden otherwise.
	 */
	private ArrayAllocationNotice garbageCollectorPanel;

	private AllocationOptionsPanel optionsPanel2;
	private GlobalFilterPanel resultPanel;

	/**
	 * A null filter means no selection, and getSelectedNodes then returns null.
	 */
	private ClassFilter filter;
	/**
	 * Starts as LIVE, so the GC menu item and button start hidden.
	 */
	private LivenessMode liveness = LivenessMode.LIVE;

	public AllocationViewBase(LiveMemoryView parent, AllocationView settings)
	{
		super(parent, BaseView.sharedAvailability);
		this.settings = settings;

		// Casts the session to FrontendFrame (a ClassCastException if it is another type) and
		// registers this view as its view listener.
		FrontendFrame frame = (FrontendFrame) parent.getSession();
		frame.addViewListener(this);
	}

	protected void addFormatOption(List options)
	{
		super.addFormatOption(options);
		// Class and package are each optional, but validateSettings rejects the report if both are
		// given.
		options.add(new CliOption(CLASS_OPTION, "[fully qualified class name]",
			"Specifies the class for which the allocation data should be calculated. If empty, allocations of all classes will be shown. Cannot be used together with the package option."));
		options.add(new CliOption(PACKAGE_OPTION, "[fully qualified package name]",
			"Specifies the package for which the allocation data should be calculated. If empty, allocations of all packages will be shown. Cannot be used together with the class option."));
		options.add(LIVENESS_OPTION);
	}

	public boolean validateSettings(Properties properties, ReportFormat format)
	{
		// The tree of the thread selection exists before the view mode is applied (a heap dump sends no data).
		addSizeColumn();
		// Each failure below returns false right away, so later steps run only after the earlier
		// checks pass.
		if (!super.validateSettings(properties, format)) {
			return false;
		}

		// A missing aggregation property is passed as null, and the options panel decides whether
		// that is acceptable.
		String aggStr = properties.getProperty("aggregation", null);
		if (!optionsPanel2.matchesFilter(aggStr)) {
			return false;
		}

		// An absent class or package defaults to an empty string, which counts as "not given" in
		// the length checks below.
		String classStr = properties.getProperty(CLASS_OPTION, "");
		String packageStr = properties.getProperty(PACKAGE_OPTION, "");
		String livenessStr = properties.getProperty("liveness", null);

		// An unknown label yields null, and the report is rejected with a message on standard
		// error.
		liveness = LivenessMode.fromLabel(livenessStr);
		if (liveness == null) {
			System.err.println("Cound not find liveness mode with name \"" + livenessStr + "\"");
			return false;
		}

		if (classStr.length() > 0 && packageStr.length() > 0) {
			System.err.println("The options \"class\" and \"package\" cannot be used together.");
			return false;
		}

		// Class names are looked up in the detail dialog's class selector, so the class must be
		// present in that tree.
		AllocationOptionsDialog dialog = ((LiveMemoryView) getParentContainer()).getDetailView();
		AllocationView allocationView = getSettings();
		if (classStr.length() > 0) {
			BaseNode classNode = dialog.getClassSelector().findNode(classStr);
			if (!(classNode instanceof ClassNode)) {
				System.err.println("Could not find class with name \"" + classStr + "\"");
				return false;
			}

			// A class node may hold several entries; for two entries this builds two HeapItemClass
			// objects that share the node info but have different class ids.
			HeapClassData[] classDatas = ((ClassNode) classNode).getEntries();
			HeapItemClass[] classes = new HeapItemClass[classDatas.length];
			for (int i = 0; i < classDatas.length; i++)
				classes[i] = new HeapItemClass(classNode.getInfo(), classDatas[i].getClassId());

			if (!allocationView.requestAllocations(classes, liveness)) {
				return false;
			}
		} else if (packageStr.length() > 0) {
			if (!allocationView.requestAllocationsByName(packageStr, liveness)) {
				return false;
			}
		} else {
			// With neither class nor package given, the dialog selection is cleared and only the
			// liveness is applied, so the view must already be calculable.
			dialog.resetSelection();
			dialog.setLiveness(liveness);
			if (!allocationView.isCalculable()) {
				return false;
			}
		}

		((FrontendFrame) getSession()).getSessionControl().flushPendingData();

		return true;
	}

	public void onFilterChanged()
	{
		FrontendFrame frame = (FrontendFrame) getSession();

		// A filter change reloads only while the session is running and the settings can supply
		// allocations.
		if (frame.getSessionControl().isRunning() && getSettings().isReadyForAllocations()) {
			refreshData();
		}
	}

	/**
	 * Synchronized with onResponse and updateTree on this view's monitor, so tree updates from
	 * these paths do not interleave.
	 */
	public synchronized void onItemAdded(ItemEvent event)
	{
		MonitorTrackView current = getAllocationStatistics();
		// Ignores events for other items, and also ignores all events while no statistics are
		// current.
		if (current != null && event.getName().equals(current.getKey())) {
			// Trees are rebuilt even when the session is stopped; only the content refresh needs a
			// running session.
			refreshAllTrees();

			FrontendFrame frame = (FrontendFrame) getSession();
			if (frame.getSessionControl().isRunning()) {
				refreshContent(false, false, false);
			}
		}
	}

	protected void refreshData()
	{
		refreshContent(false, false, false);
	}

	public int getSelectionCount()
	{
		FrontendFrame frame = (FrontendFrame) getSession();
		// Returns 0 when allocation views are not auto-updated, otherwise the count of visible
		// objects.
		return frame.getSession2().isAutoUpdateAllocationViews() ? AllObjectsView.countVisible((FrontendFrame) getSession()) : 0;
	}

	public synchronized void onResponse(ResponseEvent ev)
	{
		// A stub or error response triggers a background refresh of the parent and disables the
		// controls before the superclass handles the response.
		if (ev.getResponse() instanceof StubResponse || ev.getResponse() instanceof ErrorResponse) {
			((LiveMemoryView) getParentContainer()).refreshInBackground();
			updateEnabled(false);
		}
		super.onResponse(ev);
	}

	public void onTreeRefreshed(boolean enabled, JTree tree)
	{
		super.onTreeRefreshed(enabled, tree);

		FrontendFrame frame = (FrontendFrame) getSession();
		ProfilingSessionController controller = frame.getSessionControl();

		// Aggregation is enabled only when the tree is enabled and the session is running.
		aggregationAction.setEnabled(enabled && controller.isRunning());
	}

	public void onViewReset()
	{
		// Lets the settings object handle the reset before the data reload.
		settings.onSelected();
		refreshIfReady();
	}

	public void onSelected()
	{
		super.onSelected();
		refreshIfReady();
	}

	private void refreshIfReady()
	{
		if (settings.isReadyForAllocations()) {
			FrontendFrame frame = (FrontendFrame) getSession();
			if (frame.getSessionControl().isRunning()) {
				reloadData();
				// Runs after reloadData clears the old history; a status is shown only when
				// allocation views auto-update.
				refreshContent(false, ((FrontendFrame) getSession()).getSession2().isAutoUpdateAllocationViews(), false);
			}
		}
	}

	public void setOption(String key, String value)
	{
		optionsPanel2.setDescriptions(key, value);
	}

	public void setLiveness(LivenessMode liveness)
	{
		// Compared before assignment so that onLivenessChanged runs only on a real change, while
		// visibility is updated on every call.
		boolean changed = (liveness != this.liveness);
		this.liveness = liveness;

		// setLiveness uses gcMenuItem, gcButton and the popup menu, so it needs configureMenu,
		// configureToolbar and createMenuBuilder to have run first.
		boolean show = (liveness != LivenessMode.LIVE);
		gcMenuItem.setVisible(show);
		gcButton.setVisible(show);
		((AllocationContextMenu) getPopupMenu()).setItemVisible(show);

		if (changed)
			onLivenessChanged();
	}

	protected abstract String getViewTitle();

	public synchronized void updateTree(CallNode2 callNode)
	{
		// Overridden only to add synchronization on this view around the superclass update.
		super.updateTree(callNode);
	}

	/*
	 * Accessors
	 */

	public AllocationView getSettings()
	{
		return settings;
	}

	public ViewMouseHelper getAggregationAction()
	{
		return aggregationAction;
	}

	public ResetGcHistoryAction getLivenessAction()
	{
		return livenessAction;
	}

	public ClassFilter getFilter()
	{
		return filter;
	}

	public void setFilter(ClassFilter filter)
	{
		this.filter = filter;

		// A null filter or an all-classes filter refreshes the notice from the session; a narrower
		// filter hides it.
		if (filter == null || filter.isAllClasses()) {
			garbageCollectorPanel.refresh((FrontendFrame) getSession());
		} else {
			garbageCollectorPanel.setVisible(false);
		}
	}

	public GroupingType getAggregationLevel()
	{
		return optionsPanel2.getAggregation();
	}

	/**
	 * Allocation values are counts and sizes, so there are no time units for the tree table.
	 */
	public Metric getSnapshotStore()
	{
		return null;
	}

	public void setGroupingType(GroupingType aggregation)
	{
		optionsPanel2.setAggregation(aggregation);
	}

	public MonitorRecord getRootNode()
	{
		return null;
	}

	public NodeInfo getNodeInfo()
	{
		return null;
	}

	public abstract boolean isGcEnabled();

	protected boolean hasHideButton()
	{
		return true;
	}

	public HeapItemClass[] getSelectedNodes()
	{
		if (filter == null)
			return null;

		// Explicit classes take precedence over a pattern; with neither, there is no selection.
		if (filter.hasClasses()) {
			return filter.getClasses();
		} else if (filter.hasPattern()) {
			// Gathers every class reachable from the pattern's tree root (see collectAllocations).
			ArrayList allocations = new ArrayList();
			collectAllocations(allocations, filter.getFilterSpec());
			if (allocations.size() == 0) // no matching classes: return null rather than an empty array
				return null;

			return (HeapItemClass[]) allocations.toArray(new HeapItemClass[allocations.size()]);
		} else {
			return null;
		}
	}

	public boolean hasContent()
	{
		return true;
	}

	public AllocationTreeNode getPrimaryDetail()
	{
		return null;
	}

	public AllocationTreeNode getSecondaryDetail()
	{
		return null;
	}

	public boolean isMultiSelect()
	{
		return false;
	}

	public boolean isExpandable()
	{
		return false;
	}

	public void propertyChange(PropertyChangeEvent ev)
	{
		// "resetGC" comes from livenessAction and forces a full refresh that shows a status.
		if (ev.getPropertyName().equals("resetGC")) {
			refreshContent(true, true, false);
		} else {
			super.propertyChange(ev);
		}
	}

	/*
	 * Process override
	 */

	protected void onLayoutDone()
	{
		// Aggregation starts disabled and is enabled only by onSessionStop.
		super.onLayoutDone();

		optionsPanel2.setAggregationEnabled(false);
		updateEnabled(false);
	}

	public void onSessionStop()
	{
		super.onSessionStop();

		// Turns aggregation back on after onLayoutDone had turned it off.
		optionsPanel2.setAggregationEnabled(true);
	}

	public void onClear()
	{
		super.onClear();

		// Clearing the filter makes getSelectedNodes return null, and resetFilter hides the notice
		// until a new filter arrives.
		this.filter = null;
		resetFilter();
	}

	public void updateEnabled(boolean enabled)
	{
		ProfilingSessionController sessionControl = ((FrontendFrame) getSession()).getSessionControl();
		// The controller's default action is read as the offline flag, and the liveness action
		// stays disabled while it is set.
		boolean isOfflineMode = sessionControl.getDefaultAction();

		livenessAction.setEnabled(!isOfflineMode && enabled);

		// Disabling also disables aggregation, but enabling leaves it to onTreeRefreshed, which
		// checks that the session is running.
		if (!enabled) {
			aggregationAction.setEnabled(false);
		}

		// The options panel follows the requested state in both directions.
		optionsPanel2.setEnabled(enabled);
	}

	/*
	 * Implementation helpers
	 */

	public abstract void refreshContent(boolean first, boolean showStatus, boolean updateAll);

	protected LivenessMode getLiveness()
	{
		return liveness;
	}

	/**
	 * Hook with no default action; setLiveness calls it only when the mode actually changes.
	 */
	protected void onLivenessChanged()
	{
	}

	/**
	 * Drops the history kept from earlier responses, so the refresh that follows starts anew.
	 */
	protected void reloadData()
	{
		refreshDataHandler();
	}

	/**
	 * Hides the allocation notice; setFilter shows it again once a filter is applied.
	 */
	protected void resetFilter()
	{
		garbageCollectorPanel.setVisible(false);
	}

	/*
	 * GUI construction
	 */

	protected void onInit()
	{
		// The actions must exist before super.onInit, which may build menus and toolbars
		// that use them.
		aggregationAction = new ViewMouseHelper(this);
		livenessAction = new ResetGcHistoryAction();
		// Must be registered before any "resetGC" change is fired, or the refresh in
		// propertyChange would not run.
		livenessAction.addPropertyChangeListener(this);

		super.onInit();
	}

	protected ViewFilterPanel getViewFilters()
	{
		return resultPanel;
	}

	/**
	 * Panels are created here so that layoutPanel, called later, can place them.
	 */
	protected void createCards()
	{
		super.createCards();

		// These fields stay null until this runs, and layoutPanel, setFilter and resetFilter
		// dereference them.
		garbageCollectorPanel = new ArrayAllocationNotice();
		optionsPanel2 = new AllocationOptionsPanel(this, this);
		resultPanel = new GlobalFilterPanel(((FrontendFrame) getSession()), getContentPanel(), true);
	}

	protected String getInnerViewName()
	{
		return "innerView";
	}

	protected void layoutPanel()
	{
		super.layoutPanel();

		JPanel panel = getContentPanel();

		// Stacks the notice above the options panel, so both sit at the top, while the filter
		// panel goes at the bottom.
		JPanel optionsWrapper = new JPanel(new BorderLayout());
		optionsWrapper.add(garbageCollectorPanel, BorderLayout.NORTH);
		optionsWrapper.add(optionsPanel2, BorderLayout.SOUTH);

		panel.add(optionsWrapper, BorderLayout.NORTH);
		panel.add(resultPanel, BorderLayout.SOUTH);
	}

	protected void configureMenu(MenuBuilder mb)
	{
		super.configureMenu(mb);

		mb.addAction(aggregationAction, MenuBuilder.PRIORITY_FIRST);
		// The returned item is kept so that setLiveness can toggle its visibility later.
		gcMenuItem = mb.addAction(livenessAction, MenuBuilder.PRIORITY_HIGH);

		boolean gcEnabled = liveness != LivenessMode.LIVE;
		gcMenuItem.setVisible(gcEnabled);

		// The separator's priority is one step after PRIORITY_HIGH, so it falls below the GC item.
		mb.addSeparator(Integer.valueOf(MenuBuilder.PRIORITY_HIGH.intValue() + 1));

		// Only subclasses that also implement ViewControls get the expand and filter entries.
		if (this instanceof ViewControls) {
			ViewControls controls = (ViewControls) this;

			mb.addAction(controls.getExpandAction(), MenuBuilder.PRIORITY_NORMAL);
			mb.addAction(controls.getFilterAction(), MenuBuilder.PRIORITY_NORMAL);
			mb.addSeparator(MenuBuilder.PRIORITY_NORMAL);
		}
	}

	protected void configureToolbar(ButtonBarBuilder bbb)
	{
		super.configureToolbar(bbb);

		bbb.addAction(aggregationAction, ButtonBarBuilder.PRIORITY_NORMAL);
		// Kept for the same visibility toggling as gcMenuItem.
		gcButton = bbb.addAction(livenessAction, ButtonBarBuilder.PRIORITY_NORMAL);
		gcButton.setVisible(liveness != LivenessMode.LIVE);

		if (this instanceof ViewControls) {
			bbb.addAction(((ViewControls) this).getExpandAction(), ButtonBarBuilder.PRIORITY_NORMAL);
		}
	}

	protected SortMenuBuilder createMenuBuilder()
	{
		// setLiveness casts the popup menu to AllocationContextMenu, which relies on this factory.
		return new AllocationContextMenu(this);
	}

	protected void addHtmlItems(List items)
	{
		super.addHtmlItems(items);
		// These rows describe the current liveness, target and aggregation in report output.
		items.add(new SelectableItem("Garbage collector mode", liveness.getLabel()));
		items.add(new SelectableItem("Allocations of", optionsPanel2.getRecordedTarget()));
		items.add(new SelectableItem("Aggregation level", optionsPanel2.getAggregation().getLabel(), null));
	}

	/**
	 * Depth-first walk in which class nodes are leaves and any other node is searched further. For
	 * example, a package node with one class of two entries and one class of one entry yields
	 * three items; a child that is not a BaseNode throws a ClassCastException.
	 */
	private void collectAllocations(ArrayList allocations, DefaultMutableTreeNode node)
	{
		int n = node.getChildCount();
		for (int i = 0; i < n; i++) {
			BaseNode child = (BaseNode) node.getChildAt(i);
			if (child instanceof ClassNode) {
				HeapClassData[] entries = ((ClassNode) child).getEntries();
				for (int j = 0; j < entries.length; j++) {
					allocations.add(new HeapItemClass(child.getInfo(), entries[j].getClassId()));
				}
			} else {
				collectAllocations(allocations, child);
			}
		}
	}
}
