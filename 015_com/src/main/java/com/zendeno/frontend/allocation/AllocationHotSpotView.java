/*
 * Shows allocation hot spots. It asks the data source for a hot-spot tree built from the current
 * aggregation, liveness, recording filter, selection and hot-spot options, and fills the table
 * only from the reply whose id matches the last request sent. setSnapshotState(false) stores the
 * current top-level nodes by descriptor id as a baseline, so the Difference column and its
 * comparator can show each hot spot's count change against that baseline. Filter, liveness and
 * refresh changes call setSnapshotState(true), which drops the baseline and hides the column. The
 * options panel drives the header text and sends new requests.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.tree.NodeElement;
import com.welneria.framework.gui.tree.NodeView;
import com.zendeno.cli.CliOption;
import com.zendeno.config.io.SettingsReader;
import com.zendeno.config.view.HeapViewSettings;
import com.zendeno.config.view.SettingsBase;
import com.zendeno.config.view.ViewSettingsProvider;
import com.zendeno.settings.option.OrderMode;
import com.zendeno.frontend.chart.options.SortBy;
import com.zendeno.core.calltree.TreeViewBuilder;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.comm.request.AllocationFilter;
import com.zendeno.core.request.HotSpotMode;
import com.zendeno.core.comm.request.NodeValueRequest;
import com.zendeno.core.comm.request.tree.TreeQuery;
import com.zendeno.core.comm.request.tree.TreeStatsParameter;
import com.zendeno.core.comm.result.AllocationHotSpotsResult;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.collections.api.maps.AbstractLongMap;
import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.charts.hotspot.AllocationHotSpotChart;
import com.zendeno.frontend.charts.hotspot.Chart;
import com.zendeno.frontend.charts.hotspot.HotSpotChart;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.ui.tree.DifferenceFormatter;
import com.zendeno.frontend.ui.tree.column.ColumnToggle;
import com.zendeno.frontend.ui.tree.table.HotSpotDetailPane;
import com.zendeno.frontend.ui.tree.table.TreeTable;
import com.zendeno.frontend.ui.tree.value.TreeScope;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.common.DetailPane;
import com.zendeno.frontend.analysis.actions.CachedInlineExecutionsAction;
import com.zendeno.frontend.views.common.action.tree.ShowInTreeAction;
import com.zendeno.frontend.views.common.action.tree.ViewAction;
import com.zendeno.frontend.calltree.tracking.CallTreeContext;
import com.zendeno.frontend.views.common.calltree.ExcludedNode;
import com.zendeno.frontend.calltree.tracking.HotSpotOptionsPanel;
import com.zendeno.frontend.calltree.tracking.HotSpotSettings;
import com.zendeno.frontend.calltree.tracking.HotSpotType;
import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;
import com.zendeno.frontend.calltree.tracking.ValueUnit;
import com.zendeno.frontend.views.common.render.DifferenceRenderer;
import com.zendeno.frontend.views.memory.HeapWalkerSupport;
import com.zendeno.frontend.views.memory.action.DifferenceSnapshotAction;
import com.zendeno.frontend.views.memory.action.ShowInHeapWalkerAction;
import com.zendeno.frontend.j.e.columns.DifferenceColumn;

import java.awt.Cursor;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class AllocationHotSpotView extends AllocationViewBase implements DataListener, HeapWalkerSupport
{
    /**
     * Id of the last request sent; replies with any other id are ignored, and -1 after a
     * disconnect drops late replies.
     */
    private int pendingRequestId = -1;
    private HotSpotOptionsPanel optionsCombo;
    private ShowInHeapWalkerAction heapWalkerAction;
    private DifferenceSnapshotAction snapshotAction;
    /**
     * True while a baseline is held; it decides whether the Difference column is visible.
     */
    private boolean recording = false;
    private AllocationHotSpotChart chartModel;
    /**
     * Total size from the last reply, kept unchanged so getBaseTotalSize reports the total before
     * any exclusions.
     */
    private long initialTotalSize;
    /**
     * Starts equal to initialTotalSize on each reply and is reduced by excluded nodes in
     * updateTotals until the next reply resets it.
     */
    private long totalSize;
    private TableColumn differenceColumn;
    /**
     * Baseline per top-level hot spot, keyed by descriptor id; a node with no entry has its whole
     * count taken as its difference.
     */
    private final AbstractLongMap<CallTree> nodeCache = new LongKeyedMap<>();
    /**
     * Parameters of the last request, reused by findAllocations; null until requestData has sent a
     * request.
     */
    private TreeStatsParameter lastQuery;

    public AllocationHotSpotView(ViewHost frontend, HotSpotsTab preferences)
    {
        super(frontend, preferences);
        setViewType(ViewType.ALLOCATION_HOT_SPOTS);
        // Registers for AllocationHotSpotsResult data, so replies arrive in
        // profilingDataAvailable.
        frontend.getContext().getDataSource().addDataListener(AllocationHotSpotsResult.class, this);
    }

    @Override
    public TreeCellRenderer createTreeCellRenderer()
    {
        return new HotSpotTreeRenderer(this);
    }

    @Override
    protected void addViewOptions(List<CliOption> result)
    {
        super.addViewOptions(result);

        optionsCombo.addOptions(result);
        result.add(viewOption);
    }

    @Override
    public boolean loadSettings(Properties props, SettingsReader config)
    {
        // The restoring flag is raised while settings load; either load failing ends the method
        // early with false.
        setRestoring(true);
        if (!super.loadSettings(props, config))
        {
            return false;
        }
        if (!optionsCombo.loadProperties(props))
        {
            return false;
        }
        // Only after both loads succeed is the flag lowered and a manual request sent, before the
        // remaining settings are applied.
        setRestoring(false);
        requestData(true, true);
        applySettings(config, props);
        return true;
    }

    @Override
    public ShowInHeapWalkerAction getHeapWalkerAction()
    {
        return heapWalkerAction;
    }

    @Override
    public DifferenceSnapshotAction getSnapshotAction()
    {
        return snapshotAction;
    }

    /**
     * Synchronized with requestData and profilingDataAvailable, so a new baseline is not taken
     * while a reply is being installed.
     */
    @Override
    public synchronized void setSnapshotState(boolean snapshotRecording)
    {
        // The baseline is always dropped first, so passing true leaves it empty.
        nodeCache.clear();
        if (!snapshotRecording)
        {
            ThreadTreeModel model = (ThreadTreeModel) getViewPanel().getTreeTableContainer().getTreeTable().getModel();
            DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) model.getRoot();
            int count = rootNode.getChildCount();

            // Only direct children of the root are cached, so only top-level hot spots get a
            // difference, e.g. a child with id 5 and count 10 becomes the entry 5 to that node.
            for (int i = 0; i < count; i++)
            {
                HotSpotNode node = (HotSpotNode) rootNode.getChildAt(i);
                nodeCache.put(node.getDescriptor().getId(), node.getCallTree());
            }
        }

        // A baseline exists when snapshotRecording is false; the column, the snapshot action and
        // the column toggle are then all enabled.
        recording = !snapshotRecording;

        updateColumnState();
        snapshotAction.setEnabled(!snapshotRecording);
        setDifferenceColumnEnabled(!snapshotRecording);
    }

    @Override
    protected String getHeaderLabel()
    {
        // optionsCombo is null until createOptionsCombo runs, so earlier calls fall back to the
        // base label.
        if (optionsCombo != null)
        {
            return buildHeaderText();
        }
        return super.getHeaderLabel();
    }

    private String buildHeaderText()
    {
        String base = optionsCombo.describeCalculation();
        // For JFR data the text gains an "Estimated " prefix, since there the size is an estimate.
        return (getMainFrame().isJfr() ? "Estimated " + base : base);
    }

    @Override
    protected String getDescriptionHtml()
    {
        if (getMainFrame().isJfr())
        {
            return "Allocations are sampled by JFR but the size is reported as an estimate for the <b>total allocated size</b>.<p>Because of this discrepancy, the size column does <b>not</b> correspond to the sample count multiplied by the average instance size.";
        }
        return null;
    }

    @Override
    public boolean isSelectable()
    {
        // Selection is allowed only when unprofiled classes are added to their calling class.
        return ((HotSpotSettings)optionsCombo.getSettings()).getUnprofiledMode() == HotSpotMode.ADD_TO_CALLING_CLASS;
    }

    @Override
    public HotSpotNode getSelectionModel()
    {
        TreePath selectionPath = getViewPanel().getTreeTableContainer().getTreeTable().getSelectionPath();
        if (selectionPath == null)
        {
            return null;
        }

        // Component 1 is the top-level hot spot under the root; when its call tree id is 0, no
        // selection is reported, otherwise the deepest selected node is returned.
        HotSpotNode rootNode = (HotSpotNode) selectionPath.getPathComponent(1);
        return (rootNode.getCallTree().getId() == 0) ? null : (HotSpotNode) selectionPath.getLastPathComponent();
    }

    @Override
    public void onFilterChanged(AllocationFilter filter)
    {
        // A null-safe comparison: a filter different from the current selection drops the baseline
        // before the base class applies it, while an equal filter keeps it.
        if (filter != null ? !filter.equals(getSelection()) : getSelection() != null)
        {
            setSnapshotState(true);
        }
        super.onFilterChanged(filter);
    }

    public String formatDifference(CallTree node)
    {
        // Example: count 14 with a cached count of 10 gives a difference of 4 over a previous 10;
        // with no cached node it gives 14 over 0.
        int count = node.getCount();

        CallTree cachedNode = getCachedNode(node.getId());

        long previousCount;
        long difference;
        if (cachedNode == null)
        {
            previousCount = 0;
            difference = count;
        }
        else
        {
            previousCount = cachedNode.getCount();
            difference = count - previousCount;
        }

        StringBuilder text = new StringBuilder();
        // Formatted in count scope, using the sort mode from the heap view settings.
        DifferenceFormatter.appendDifference(text, difference, previousCount, refreshIfShowing().getSortBy(), TreeScope.COUNT, null);
        return text.toString();
    }

    /**
     * The same count arithmetic as formatDifference, returned as an int for the comparator.
     */
    public int getCountDifference(CallTree node)
    {
        int count = node.getCount();

        CallTree cachedNode = getCachedNode(node.getId());

        return cachedNode == null ? count : count - cachedNode.getCount();
    }

    /**
     * Returns the cached node's value rather than its count, or 0 when no baseline entry exists.
     */
    public long getPreviousTotal(CallTree node)
    {
        CallTree prevNode = getCachedNode(node.getId());
        if (prevNode == null)
        {
            return 0;
        }
        return prevNode.getValue();
    }

    public CallTree getCachedNode(long id)
    {
        return nodeCache.get(id);
    }

    /**
     * Returns the heap view settings that supply the sort and order modes and serve as this view's
     * settings provider and source.
     */
    public HeapViewSettings refreshIfShowing()
    {
        return getViewSettings().getHeapViewSettings();
    }

    @Override
    public void onDisconnect()
    {
        super.onDisconnect();
        optionsCombo.setEnabled(false);
        pendingRequestId = -1;
    }

    @Override
    public void onProfilingStarted()
    {
        super.onProfilingStarted();
        optionsCombo.setEnabled(true);
    }

    @Override
    public void setActionsEnabled(boolean enabled)
    {
        super.setActionsEnabled(enabled);

        FrontendContext frontend = (FrontendContext)getContext();
        boolean snapshotRecording = frontend.getDataSource().isSnapshot();

        // The heap walker action stays disabled for snapshot data sources, even when actions are
        // enabled.
        heapWalkerAction.setEnabled(!snapshotRecording && enabled);
    }

    @Override
    public void onSessionPaused()
    {
        super.onSessionPaused();
        optionsCombo.setEnabled(false);
    }

    @Override
    public void onRefresh()
    {
        super.onRefresh();
        // A refresh drops the baseline so differences start from fresh data.
        setSnapshotState(true);
    }

    @Override
    public synchronized void profilingDataAvailable(DataEvent e)
    {
        super.profilingDataAvailable(e);

        if (e.getRequestId() == pendingRequestId)
        {
            // Any reply whose id doesn't match pendingRequestId, including every reply after a
            // disconnect, is passed to the base class and ignored here.
            stopWaiting();

            AllocationHotSpotsResult response = (AllocationHotSpotsResult) e.getData();
            // Both totals are reset from the reply, which undoes exclusions subtracted from
            // earlier data.
            totalSize = initialTotalSize = response.getTotalSize();
            updateData(response.getHotSpots());
        }
    }

    @Override
    public boolean canShowInHeapWalker()
    {
        // With total summation the heap walker is refused with a message; self summation passes on
        // to the base check.
        if (((HotSpotSettings)optionsCombo.getSettings()).getSummation() == HotSpotType.TOTAL)
        {
            DialogUtil.showMessage(this, "Total allocations not supported", "Only self allocated memory is supported in the heap walker.", 2);
            return false;
        }
        return super.canShowInHeapWalker();
    }

    @Override
    public synchronized void requestData(boolean manualRefresh, boolean snapshotMode)
    {
        FrontendContext frontend = (FrontendContext)getContext();
        // Nothing is sent while disconnected, and pendingRequestId keeps its old value.
        if (!frontend.getDataSource().isConnected())
        {
            return;
        }

        HotSpotSettings options = (HotSpotSettings)optionsCombo.getSettings();
        TreeStatsParameter params = new TreeStatsParameter(manualRefresh,
                                                           getAggregationLevel(), getLivenessMode(), getRecordingFilter(),
                                                           getSelection(), options.getUnprofiledMode(), false,
                                                           getRootPaths());
        // Adds the root node type, total or self summation, a depth limit of 100 plus the offset
        // (an offset of 2 gives 102) and the thread filter.
        lastQuery = ((TreeStatsParameter) params.withRootNodeType(getRootNodeType()))
                                                            .withTotal(options.getSummation() == HotSpotType.TOTAL)
                                                            .withMaxDepth(100 + getDepthOffset())
                                                            .withThreadFilter(getThreadSelector().getThreadFilter());
        // The returned id becomes pendingRequestId, so only the reply to this request is
        // installed.
        pendingRequestId = frontend.getDataSource().sendRequest(createRequest(lastQuery));
    }

    @Override
    public List<ObjectLocation> getRootPaths()
    {
        return getSharedState().getSelectedRootPaths();
    }

    @Override
    protected HotSpotSettings getOptions()
    {
        return (HotSpotSettings)optionsCombo.getSettings();
    }

    @Override
    protected long getBaseTotalSize()
    {
        // The total from the last reply, before any excluded nodes were subtracted.
        return initialTotalSize;
    }

    @Override
    public boolean isSortable()
    {
        return true;
    }

    @Override
    public boolean isCountable()
    {
        return true;
    }

    @Override
    public boolean isSizeOnly()
    {
        return false;
    }

    @Override
    public void add(JPanel panel)
    {
        panel.add(new JLabel("Hot spot options:"));
        // The "sgy dropdown" MigLayout size group is shared with the aggregation combo, which
        // gives both dropdowns the same height; on macOS the panel also gets a 150-pixel minimum
        // width.
        String constraint = "sgy dropdown";
        if (FrontendApplication.isMacOS())
        {
            constraint += ", wmin 150";
        }

        panel.add(optionsCombo, constraint);
    }

    @Override
    protected void onLivenessChanged()
    {
        // A liveness change drops the baseline.
        setSnapshotState(true);
    }

    @Override
    protected void createViews()
    {
        super.createViews();

        // The actions are created after the base views are built, and before them the heap walker
        // and snapshot getters return null.
        heapWalkerAction = new ShowInHeapWalkerAction(this);
        snapshotAction = new DifferenceSnapshotAction(this);
    }

    @Override
    protected void createOptionsCombo()
    {
        // Created with the allocation unit and the JFR flag before the base call, so the panel is
        // already non-null while the base method runs.
        optionsCombo = new HotSpotOptionsPanel(ValueUnit.ALLOCATIONS, getMainFrame().isJfr());
        super.createOptionsCombo();
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();
        // Thread selection changes are reported to this view.
        getThreadSelector().addSelectionListener(this);

        // Each option change rebuilds the value column header, shows a wait cursor and sends a
        // non-manual request.
        optionsCombo.addActionListener(e -> {
            // update the header label
            getValueColumn().setHeaderValue(buildHeaderText());
            repaintHeader();
            getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            requestData(false, false);
        });
    }

    @Override
    protected int getSampleValue(ThreadTreeNode node, int size, int count)
    {
        // Sends the node path with the count and size to the data source, then returns the value
        // it gives back directly.
        NodeValueRequest request = new NodeValueRequest(getNodePath(node), count, size);
        int result = ((FrontendContext) getContext()).getDataSource().queryValue(request);
        return result;
    }

    @Override
    protected List<TableColumn> getColumns()
    {
        List<TableColumn> columns = super.getColumns();
        // differenceColumn is assigned in createColumnModel, which must run before this list is
        // built.
        columns.add(differenceColumn);
        return columns;
    }

    @Override
    protected void updateTotals(ThreadTreeModel model, ExcludedNode record)
    {
        // Only under self summation is an excluded node's value subtracted, e.g. 1000 with an
        // excluded 200 leaves 800; under total summation the total is kept.
        if ((record != null) && (((HotSpotSettings)optionsCombo.getSettings()).getSummation() != HotSpotType.TOTAL))
        {
            totalSize -= record.getValue();
        }

        model.setTotal(totalSize);
        installModel(model);
    }

    @Override
    public DefaultTableColumnModel createColumnModel(TreeTable treeModel)
    {
        // The Difference column reads model column 3 and draws its cells with DifferenceRenderer.
        differenceColumn = new TableColumn(3);
        differenceColumn.setHeaderValue("Difference");
        differenceColumn.setPreferredWidth(125);
        differenceColumn.setMinWidth(50);
        differenceColumn.setCellRenderer(new DifferenceRenderer());

        return super.createColumnModel(treeModel);
    }

    @Override
    public HotSpotChart getChartModel()
    {
        // Created lazily and only for a live session; otherwise this returns null until a live
        // session exists.
        if ((chartModel == null) && hasLiveSession())
        {
            chartModel = new AllocationHotSpotChart((FrontendContext) getContext());
        }
        return chartModel;
    }

    @Override
    public void onClose()
    {
        super.onClose();

        // Disposes the chart only if it was ever created.
        if (chartModel != null)
        {
            chartModel.dispose();
        }
    }

    @Override
    protected boolean hasDetails()
    {
        return true;
    }

    @Override
    public CallTreeContext getTreeModel()
    {
        return getSharedState().getCallTreeContext();
    }

    @Override
    public NodeView createNodeView(NodeElement element, TreeCellRenderer renderer)
    {
        return new HotSpotNodeView(this, element, renderer);
    }

    @Override
    protected ThreadTreeView.NodeComparator createComparator()
    {
        return new DifferenceComparator();
    }

    @Override
    public String getViewTitle()
    {
        return "Allocation Hot Spots";
    }

    @Override
    protected void addFilterItems(List<SelectableItem> items)
    {
        super.addFilterItems(items);
        optionsCombo.addSummary(items);
    }

    private void updateColumnState()
    {
        TreeTable rootNode = (TreeTable) getViewPanel().getTreeTableContainer().getTreeTable();
        // The Difference column is visible only while a baseline is held.
        rootNode.setColumnVisible(differenceColumn, recording);
    }

    private void setDifferenceColumnEnabled(boolean enabled)
    {
        for (ColumnToggle item : getColumnToggles())
        {
            // Stops at the first toggle whose column index matches the Difference column's model
            // index.
            if (item.getColumnIndex() == differenceColumn.getModelIndex())
            {
                item.setEnabled(enabled);
                break;
            }
        }
    }

    @Override
    public TreeQuery findAllocations(ShowInTreeAction action, List<ObjectLocation> rootPath)
    {
        // Builds the tree from the parameters of the last request, so the result follows the
        // options that were in use when it was sent.
        TreeViewBuilder builder = new TreeViewBuilder(getCallTreeData(), null);
        return builder.buildFromRecord(lastQuery, rootPath);
    }

    @Override
    protected DetailPane createContentView()
    {
        return new HotSpotDetailPane((FrontendContext) getContext());
    }

    @Override
    public void addActions(List<ViewAction> result)
    {
        super.addActions(result);
        result.add(new CachedInlineExecutionsAction());
    }

    @Override
    public ViewSettingsProvider getSettingsAsProvider()
    {
        return refreshIfShowing();
    }

    @Override
    public SettingsBase getSettingsAsSource()
    {
        return refreshIfShowing();
    }

    @Override
    public Chart getChartSettings()
    {
        return getChartModel();
    }

    /**
     * Sorts by count difference only when the Difference column is the sort column; any other
     * column uses the base comparison.
     */
    private class DifferenceComparator extends ThreadTreeView.NodeComparator
    {
        @Override
        public int compareNodes(ThreadTreeNode node1, ThreadTreeNode node2)
        {
            if (getSortColumn() == differenceColumn.getModelIndex())
            {
                CallTree call1 = node1.getCallTree();
                CallTree call2 = node2.getCallTree();

                if ((call1 == null) || (call2 == null))
                {
                    // Nodes without a call tree compare as equal.
                    return 0;
                }

                int count1 = getCountDifference(call1);
                int count2 = getCountDifference(call2);

                HeapViewSettings settings = refreshIfShowing();
                boolean absolute = settings.getOrderMode() == OrderMode.ABSOLUTE;

                int result;
                // With VALUES the differences themselves are compared, larger first; in absolute
                // mode a difference of -8 ranks above 5.
                if (settings.getSortBy() == SortBy.VALUES)
                {
                    if (absolute)
                    {
                        result = Integer.compare(Math.abs(count2), Math.abs(count1));
                    }
                    else
                    {
                        result = Integer.compare(count2, count1);
                    }
                }
                else
                {
                    // Otherwise each difference is turned into a ratio against the node's total
                    // count by DifferenceColumn.ratio, and those ratios are compared in the same
                    // way.
                    long totalCount1 = call1.getCount();
                    long totalCount2 = call2.getCount();

                    float frac1 = DifferenceColumn.ratio(totalCount1, count1);
                    float frac2 = DifferenceColumn.ratio(totalCount2, count2);

                    if (absolute)
                    {
                        result = Float.compare(Math.abs(frac2), Math.abs(frac1));
                    }
                    else
                    {
                        result = Float.compare(frac2, frac1);
                    }
                }
                // The comparison above is descending, and an ascending sort reverses it.
                return isAscending() ? -result : result;
            }
            return super.compareNodes(node1, node2);
        }

        @Override
        public int compare(Object node1, Object node2)
        {
            // Every element compared must be a ThreadTreeNode.
            return compareNodes((ThreadTreeNode)node1, (ThreadTreeNode)node2);
        }
    }
}
