/*
 * Shows allocation hot spots as a tree. reload builds an AllocTreeRequest from thread selection,
 * filters, the hot spot options dropdown and the selected locations, sends it, and on reply stores
 * the data, the total size and the root. Marking works through nodeCache: updateMark(false)
 * records each top-level node's data by id and shows a Difference column, and formatCount,
 * getDifference, getPreviousValue and HotSpotComparator compare current nodes against those
 * records. updateMark(true) clears the cache and hides the column; registration, liveness changes
 * and filter changes all call it. buildComponents creates the dropdown before the superclass
 * builds, and changing the dropdown retitles the value column and reloads.
 */
package com.zendeno.frontend.allocation3;

import com.welneria.framework.gui.treetable.TreeTable;
import com.welneria.framework.gui.treetable.TreeTableRenderer;
import com.zendeno.cli.CliOption;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.view.settings.AllocationHotspotsSettings;
import com.zendeno.view.settings.DiffViewSettings;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.views.options.DifferenceDisplayType;
import com.zendeno.views.options.OrderType;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.calltree.request.PayloadList;
import com.zendeno.core.calltree.request.UnprofiledHandling;
import com.zendeno.core.alloctree.AllocTreeRequest;
import com.zendeno.core.alloctree.TreeViewRequest;
import com.zendeno.core.snapshot.AllocationHotspotsData;
import com.zendeno.core.snapshot.NodeTreeResponse;
import com.zendeno.core.conversion.RequestConverter;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.util.collections.cache.Cache;
import com.zendeno.core.util.collections.cache.NodeMap;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings3.AllocationHotSpotsSettingsPanel;
import com.zendeno.frontend.allocation.AllocationColumns2;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.view.display.actions.ZoomStepAction;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.calltree.legend.TableTreeView;
import com.zendeno.frontend.ui.display.tree.TreeViewExtension;
import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.allocation2.MarkView;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions2.MarkCurrentValuesAction;
import com.zendeno.frontend.actions2.RemoveMarkAction;
import com.zendeno.frontend.difference.DifferenceColumn;
import com.zendeno.frontend.views.shared.ViewExtension;
import com.zendeno.frontend.analysis.views.AllocationsView;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.views.shared.analysis.views.ShowObjectsAction;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.HotSpotOptionsPanel;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.frontend.views.shared.calltree.NodeSorting;
import com.zendeno.frontend.calltree2.SummationMode;
import com.zendeno.frontend.calltree2.ThreadTreeBuilder;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.table.bar.CountSizeRenderer;

import java.awt.Cursor;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class AllocationHotSpotsTree extends AllocationViewBase implements MarkView
	{
	public AllocationHotSpotsTree(MemorySection parent, AllocationHotSpotsView view)
		{
		super(parent, view);
		setViewType(ViewType.ALLOCATION_HOT_SPOTS);
		}

	@Override
	public TreeCellRenderer createTreeCellRenderer()
		{
		return new HotspotBacktraceView(this);
		}

	@Override
	protected void addCliOptions(List<CliOption> opts)
		{
		super.addCliOptions(opts);
		allocationDropdown.addConsoleOptions(opts);
		opts.add(cliOption);
		}

	@Override
	public boolean configure(Properties props, ExportFormat format)
		{
		// Batch mode is switched off only after both the superclass and the dropdown have loaded;
		// the method then reloads with both flags true and exports.
		setBatchMode(true);
		if (!super.configure(props, format))
			{
			return false;
			}
		else if (!allocationDropdown.loadFromProperties(props))
			{
			return false;
			}
		else
			{
			setBatchMode(false);
			reload(true, true);
			performExport(format, props);
			return true;
			}
		}

	@Override
	public MarkCurrentValuesAction getMarkAction()
		{
		return diffToggle;
		}

	@Override
	public RemoveMarkAction getRemoveMarkAction()
		{
		return hotSpotToggle;
		}

	@Override
	public synchronized void updateMark(boolean enabled)
		{
		// Clearing first means a new mark starts empty and removing the mark leaves no old values
		// behind.
		nodeCache.clear();
		if (!enabled)
			{
			// Remember the current top-level values as the mark for the difference column
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((ThreadTreeModel) getTreeContainer().getTreePane().getTreeTable().getModel()).getRoot();
			// Only the root's direct children are stored, each keyed by its key's id.
			for (int i = 0, n = root.getChildCount(); i < n; i++)
				{
				AllocationTreeNode hs = (AllocationTreeNode) root.getChildAt(i);
				nodeCache.put(hs.getKey().getId(), hs.getNodeData());
				}
			}
		// The Difference column, its zoom action and the remove-mark action are only on while a
		// mark exists, which is when enabled is false.
		differenceVisible = !enabled;
		updateDifferenceColumn();
		hotSpotToggle.setEnabled(!enabled);
		setDifferenceEnabled(!enabled);
		}

	@Override
	protected String getValueColumnTitle()
		{
		// The dropdown is null until buildComponents, so earlier calls fall back to the superclass
		// title.
		if (allocationDropdown == null)
			{
			return super.getValueColumnTitle();
			}
		else
			{
			return getColumnTitle();
			}
		}

	private String getColumnTitle()
		{
		String columnTitle = allocationDropdown.getSummationText();
		// For estimated data the summation text is wrapped in the "estimated.0.column" message.
		if (getRootPanel().isEstimated())
			{
			columnTitle = FrontendMessages.getMessage("estimated.0.column", new Object[]{columnTitle});
			}
		return columnTitle;
		}

	@Override
	protected String getValueColumnDescription()
		{
		return getRootPanel().isEstimated() ? AllocationColumns2.sizeDescription : null;
		}

	@Override
	public boolean isUnprofiledAddedToCaller()
		{
		return ((HotSpotConfig) allocationDropdown.getConfig()).getFilter() == UnprofiledHandling.ADD_TO_CALLING_CLASS;
		}

	@Override
	public AllocationTreeNode getSelectedNode()
		{
		TreePath path = getTreeContainer().getTreePane().getTreeTable().getSelectionPath();
		if (path == null)
			{
			return null;
			}
		// Component 1 is the top-level hot spot; if its data id is 0, nothing counts as selected,
		// even a deeper node.
		AllocationTreeNode tn = (AllocationTreeNode) path.getPathComponent(1);
		if (tn.getNodeData().getId() == 0L)
			{
			return null;
			}
		return (AllocationTreeNode) path.getLastPathComponent();
		}

	@Override
	public void setNodeFilter(ClassFilter filter)
		{
		// Any change of filter, null to non-null included, removes the mark first; an equal
		// filter, or null followed by null, keeps it.
		if (filter != null ? !filter.equals(getNodeFilter()) : getNodeFilter() != null)
			{
			updateMark(true);
			}
		super.setNodeFilter(filter);
		}

	public String formatCount(CallTreeNode2 node)
		{
		// Example: a hit count of 120 against a marked 100 gives delta 20 and previous 100; with
		// no marked node, previous is 0 and delta is 120.
		int count = node.getHitCount();
		CallTreeNode2 prevNode = findNode(node.getId());
		StringBuilder b = new StringBuilder();
		long prevCount = 0;
		long deltaCount = count;
		if (prevNode != null)
			{
			prevCount = prevNode.getHitCount();
			deltaCount -= prevCount;
			}
		AllocationHotspotsSettings settings = refreshView();
		DifferenceDisplayType diffType = settings.getDifferenceDisplayType();
		ValueFormatter.appendDifference(b, deltaCount, prevCount, diffType, StatisticsUnit.COUNT, null);
		return b.toString();
		}

	public int getDifference(CallTreeNode2 newNode)
		{
		// Same delta as formatCount, as an int; unmarked nodes return their whole hit count.
		int count = newNode.getHitCount();
		CallTreeNode2 prevNode = findNode(newNode.getId());
		if (prevNode != null)
			{
			return count - prevNode.getHitCount();
			}
		else
			{
			return count;
			}
		}

	public long getPreviousValue(CallTreeNode2 n)
		{
		CallTreeNode2 prevNode = findNode(n.getId());
		// Compares with getValue rather than the hit count; unmarked nodes give 0.
		return prevNode == null ? 0 : prevNode.getValue();
		}

	public CallTreeNode2 findNode(long id)
		{
		return nodeCache.get(id);
		}

	public AllocationHotspotsSettings refreshView()
		{
		// Settings are fetched on every call, so display or order changes apply at the next format
		// or sort.
		return getViewSettings().getAllocationHotspotsSettings();
		}

	@Override
	public void resetCursor()
		{
		super.resetCursor();
		allocationDropdown.setEnabled(false);
		}

	@Override
	public void onActivate()
		{
		super.onActivate();
		allocationDropdown.setEnabled(true);
		}

	@Override
	public void setControlsEnabled(boolean flag)
		{
		super.setControlsEnabled(flag);
		boolean snapshot = getOwner().getEventBus().isSnapshot();
		// Marking is never offered for snapshots.
		diffToggle.setEnabled(!snapshot && flag);
		}

	@Override
	public void onDeactivate()
		{
		super.onDeactivate();
		allocationDropdown.setEnabled(false);
		}

	@Override
	public void registerView()
		{
		super.registerView();
		updateMark(true);
		}

	@Override
	public boolean checkMarkSupported()
		{
		// TOTAL summation cannot be marked; the user is told why and false is returned.
		if (((HotSpotConfig) allocationDropdown.getConfig()).getMode() == SummationMode.TOTAL)
			{
			DialogUtil.showMessage(this,
					FrontendMessages.getMessage("total.allocations.not.supported.alert"),
					FrontendMessages.getMessage("total.allocations.not.supported.message"), 2);
			return false;
			}
		else
			{
			return super.checkMarkSupported();
			}
		}

	@Override
	public synchronized void reload(boolean fullRefresh, boolean remote)
		{
		FrontendContext p = (FrontendContext) getOwner();
		// Without a connection no request is sent and the current data stays.
		if (!p.getEventBus().isConnected())
			return;
		HotSpotConfig config = (HotSpotConfig) allocationDropdown.getConfig();
		// Live objects are included only in TOTAL mode, and rows are capped at 100 plus the extra
		// rows. The request is kept in lastRequest for createViewRequest.
		lastRequest = ((AllocTreeRequest)
				new AllocTreeRequest(fullRefresh, getThreadSelection(), getThreadStatus(), getAggregationLevel(), getNodeFilter(), config.getFilter(), false,
						getNodes())
						.setFilter(getViewFilters()))
						.setIncludeLive(config.getMode() == SummationMode.TOTAL)
						.setMaxRows(100 + getExtraRows())
						.setSortOrder(getSortModel().getSortOrder());
		p.getCommandExecutor().execute(CommandType.ALLOCATION_HOTSPOT_UPDATE,
				wrapRequest(lastRequest),
				ViewType.ALLOCATION_HOT_SPOTS,
				AllocationHotspotsData.class, data ->
						{
						setData(data);
						// Both totals start from the reply's total; updateRoot later lowers only
						// currentTotalSize, while getTimestamp reports the baseline.
						currentTotalSize = data.getTotalSize();
						baselineTotalSize = currentTotalSize;
						setRoot(data.getRoot());
						});
		}

	@Override
	public List<ObjectLocation> getNodes()
		{
		return getCallTreeSection().getSelectedLocations();
		}

	@Override
	protected HotSpotConfig getHotSpotConfig()
		{
		return (HotSpotConfig) allocationDropdown.getConfig();
		}

	@Override
	protected long getTimestamp()
		{
		return baselineTotalSize;
		}

	@Override
	public boolean isMarkSupported()
		{
		return true;
		}

	@Override
	public boolean hasPendingData()
		{
		return true;
		}

	@Override
	public boolean showsThreadSelector()
		{
		return false;
		}

	@Override
	public void add(JPanel toolbar)
		{
		toolbar.add(new JLabel(HotSpotOptionsPanel.TITLE));
		// Test mode adds a minimum width of 150 to the dropdown's layout constraint.
		toolbar.add(allocationDropdown, "sgy dropdown" + (FrontendApplication.isTestMode() ? ", wmin 150" : ""));
		}

	@Override
	protected void onLivenessChanged()
		{
		updateMark(true);
		}

	@Override
	protected void preBuild()
		{
		super.preBuild();
		diffToggle = new MarkCurrentValuesAction(this);
		hotSpotToggle = new RemoveMarkAction(this);
		}

	@Override
	protected void buildComponents()
		{
		// Created before super.buildComponents so that column titles and the toolbar can read it.
		allocationDropdown = new HotSpotOptionsPanel(HotSpotType.ALLOCATIONS, getRootPanel().isEstimated());
		super.buildComponents();
		}

	@Override
	protected void bindListeners()
		{
		super.bindListeners();
		getSortModel().addListener(this);
		// A dropdown change retitles the value column, shows a wait cursor and reloads with both
		// flags false.
		allocationDropdown.addActionListener(event ->
			{
			getValueColumn().setHeaderValue(getColumnTitle());
			repaintHeader();
			getRootPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			reload(false, false);
			});
		}

	@Override
	protected void expandNode(CallTreeNode n, int sizeThreshold, int flags, Consumer<NodeTreeResponse> callback)
		{
		// The payload holds the node's path, the flags and the size threshold; the reply goes
		// straight to the callback.
		PayloadList payload = new PayloadList(createNodePath(n), flags, sizeThreshold);
		getOwner().getCommandExecutor().execute(CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE,
				payload,
				NodeTreeResponse.class, callback);
		}

	@Override
	protected java.util.List<TableColumn> getColumns()
		{
		List<TableColumn> columns = super.getColumns();
		// differenceColumn is created in createColumnModel before that method calls its
		// superclass.
		columns.add(differenceColumn);
		return columns;
		}

	@Override
	protected void updateRoot(ThreadTreeModel root, ThreadTreeBuilder builder)
		{
		// Except in TOTAL mode, each builder's size is subtracted. Example: total 1000, builder
		// size 200 gives 800, and a later builder of 100 gives 700, because only the next reply
		// resets the total.
		if (builder != null && ((HotSpotConfig) allocationDropdown.getConfig()).getMode() != SummationMode.TOTAL)
			{
			currentTotalSize -= builder.getSize();
			}
		root.setTotal(currentTotalSize);
		applyRoot(root);
		}

	@Override
	public DefaultTableColumnModel createColumnModel(TableTreeView tree)
		{
		// Model index 3 ties this column to the matching zoom action and to the comparator's sort
		// check.
		differenceColumn = new TableColumn(3);
		differenceColumn.setHeaderValue("Difference");
		differenceColumn.setPreferredWidth(125);
		differenceColumn.setMinWidth(50);
		differenceColumn.setCellRenderer(new CountSizeRenderer());
		return super.createColumnModel(tree);
		}

	@Override
	public ViewPanel.ViewDataSource<AllocationHotSpotsSettingsPanel> createDataSource()
		{
		return () -> new AllocationHotSpotsSettingsPanel((FrontendContext) getOwner());
		}

	@Override
	protected boolean isIncremental()
		{
		return true;
		}

	@Override
	public CallTreeView getCallTreeView()
		{
		return getCallTreeSection().getCallTreeView();
		}

	@Override
	public TreeTableRenderer createTreeTableRenderer(TreeTable header, TreeCellRenderer renderer)
		{
		return new AllocationTreeColumns(this, header, renderer);
		}

	@Override
	protected NodeSorting.NodeComparator createComparator()
		{
		return new HotSpotComparator();
		}

	@Override
	public String getMenuName()
		{
		return FrontendMessages.getMessage("allocation.hot.spots.menu");
		}

	@Override
	protected void collectParameters(List<ItemDescriptor> descriptors)
		{
		super.collectParameters(descriptors);
		allocationDropdown.addParameters(descriptors);
		}

	private void updateDifferenceColumn()
		{
		((TableTreeView) getTreeContainer().getTreePane().getTreeTable()).setColumnVisible(differenceColumn, differenceVisible);
		}

	private void setDifferenceEnabled(boolean flag)
		{
		// Only the first zoom action whose level equals the Difference column's model index is
		// changed.
		for (ZoomStepAction zoomAction : getZoomActions())
			{
			if (zoomAction.getLevel() == differenceColumn.getModelIndex())
				{
				zoomAction.setEnabled(flag);
				break;
				}
			}
		}

	@Override
	public TreeViewRequest createViewRequest(AllocationsView view, List<ObjectLocation> locations)
		{
		// Reuses the request from the last reload together with the given locations.
		return new RequestConverter(getDataContext(), null).convert(lastRequest, locations);
		}

	@Override
	protected ViewExtension createViewExtension()
		{
		return new TreeViewExtension((FrontendContext) getOwner());
		}

	@Override
	public void addNodeActions(List<NodeAction> actions)
		{
		super.addNodeActions(actions);
		actions.add(new ShowObjectsAction());
		}

	@Override
	public DiffViewSettings getDiffViewSettings()
		{
		return refreshView();
		}

	@Override
	public ScaledViewSettings getScaledViewSettings()
		{
		return refreshView();
		}

	private class HotSpotComparator extends NodeSorting.NodeComparator
		{
		@Override
		public int compareNodes(CallTreeNode first, CallTreeNode second)
			{
			// Only sorting on the Difference column uses marked deltas; a node without data
			// compares as equal.
			if (getSortColumn() == differenceColumn.getModelIndex())
				{
				CallTreeNode2 firstNode = first.getNodeData();
				CallTreeNode2 secondNode = second.getNodeData();
				if (firstNode == null || secondNode == null)
					{
					return 0;
					}

				int firstDeltaAbsolute = getDifference(firstNode);
				int secondDeltaAbsolute = getDifference(secondNode);
				AllocationHotspotsSettings settings = refreshView();
				boolean isAbsolute = settings.getOrderType() == OrderType.ABSOLUTE;
				int difference;
				// Example with deltas -30 and 20: absolute order puts -30 first because 30 is
				// larger, and signed order puts 20 first.
				if (settings.getDifferenceDisplayType() == DifferenceDisplayType.VALUES)
					{
					if (isAbsolute)
						{
						difference = Integer.compare(Math.abs(secondDeltaAbsolute), Math.abs(firstDeltaAbsolute));
						}
					else
						{
						difference = Integer.compare(secondDeltaAbsolute, firstDeltaAbsolute);
						}
					}
				else
					{
					// In ratio display, each node's hit count and delta are turned into a ratio by
					// DifferenceColumn.ratio and compared the same way.
					long v1 = firstNode.getHitCount();
					long v2 = secondNode.getHitCount();
					float firstDelta = DifferenceColumn.ratio(v1, firstDeltaAbsolute);
					float secondDelta = DifferenceColumn.ratio(v2, secondDeltaAbsolute);
					if (isAbsolute)
						{
						difference = Float.compare(Math.abs(secondDelta), Math.abs(firstDelta));
						}
					else
						{
						difference = Float.compare(secondDelta, firstDelta);
						}
					}
				// The base result puts larger values first; ascending order flips the sign.
				return difference * (isAscending() ? -1 : +1);
				}
			else
				{
				return super.compareNodes(first, second);
				}
			}

		@Override
		public int compare(Object o1, Object o2)
			{
			return compareNodes((CallTreeNode) o1, (CallTreeNode) o2);
			}

		private HotSpotComparator()
			{
			super();
			}
		}

	private HotSpotOptionsPanel allocationDropdown;
	private MarkCurrentValuesAction diffToggle;
	private RemoveMarkAction hotSpotToggle;
	private boolean differenceVisible = false;
	private long baselineTotalSize;
	private long currentTotalSize;
	private TableColumn differenceColumn;
	/**
	 * Node data captured when the mark was set, looked up by node id.
	 */
	private final Cache<CallTreeNode2> nodeCache = new NodeMap<>();
	private AllocTreeRequest lastRequest;
	}
