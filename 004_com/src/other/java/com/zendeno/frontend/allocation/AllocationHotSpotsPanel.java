package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.tree.RowRenderer;
import com.welneria.framework.gui.tree.RowRendererContext;
import com.zendeno.cli.CliOption;
import com.zendeno.config.console.ConsoleInput;
import com.zendeno.config.format.FormatSettings;
import com.zendeno.config.format.ValueFormat;
import com.zendeno.config.format.ValueSettings;
import com.zendeno.config.format.modes.ChangeMode;
import com.zendeno.config.format.modes.DisplayMode;
import com.zendeno.core.analysis.RequestFactory;
import com.zendeno.core.comm.data.AllocationHotSpotsData;
import com.zendeno.core.comm.listener.ProfilingDataEvent;
import com.zendeno.core.comm.listener.ProfilingDataListener;
import com.zendeno.core.comm.request.HotSpotAggregation;
import com.zendeno.core.comm.request.NodeDataRequest;
import com.zendeno.core.comm.request.allocation.AllocationRequest;
import com.zendeno.core.comm.request.allocation.Request;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.util.collections.primitive.LongKeyHashMap;
import com.zendeno.core.util.collections.primitive.LongKeyMap;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.ValueFormatter;
import com.zendeno.frontend.display.base.ViewAction;
import com.zendeno.frontend.display.base.columns.ColumnAction;
import com.zendeno.frontend.display.base.panels.ValueUnit;
import com.zendeno.frontend.display.base.table.TableTreeModelFactory;
import com.zendeno.frontend.display.base.table.TreeColumnTable;
import com.zendeno.frontend.navigation.selector.ValueNavigator;
import com.zendeno.frontend.monitor.settings.ValueSelector;
import com.zendeno.frontend.navigation.selector.ValueSelectorPanel;
import com.zendeno.frontend.resources.images.table.TableIcons;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.memory.AllocationAware;
import com.zendeno.frontend.actions4.MarkCurrentValuesAction;
import com.zendeno.frontend.actions4.RemoveMarkAction;
import com.zendeno.frontend.views.memory.diff.DifferenceMath;
import com.zendeno.frontend.views.shared.TreeModelFactory;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.HotSpotOptionsPanel;
import com.zendeno.frontend.views.shared.calltree.HotSpotSettings;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.frontend.views.shared.calltree.Summation;
import com.zendeno.frontend.calltree2.ThreadTreeBuilder;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.views.shared.export.options.ChangeExportOption;
import com.zendeno.frontend.views.shared.export.options.ExportOption;
import com.zendeno.frontend.views.shared.export.options.ExportOptions;
import com.zendeno.frontend.views.shared.panels.DifferenceCellRenderer;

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

/**
 * Shows allocation hot spots and can compare them against a marked snapshot of earlier values.
 * requestData builds an AllocationRequest from the session model, thread selection, offset,
 * selection, aggregation, selected keys, filters and a row-based node limit, then sends it and
 * remembers the returned id. profilingDataAvailable accepts only the response whose id matches
 * that pending id, stores its totals and shows the result. Difference mode is toggled through
 * setDifferenceMode with inverted meaning: false snapshots the current top-level nodes and shows
 * the difference column, while true clears the snapshot and hides the column. A selection change,
 * deactivation or a summation change each pass true. The difference column sorts through
 * DifferenceComparator using the snapshot stored in previousValues.
 */
public class AllocationHotSpotsPanel extends TreeViewPanel implements ProfilingDataListener, AllocationAware {

    /**
     * Id of the hot-spots request whose answer is awaited. -1 marks the state after suspension.
     */
    private int pendingRequestId = -1;
    private HotSpotOptionsPanel hotSpotOptions;
    private MarkCurrentValuesAction markAction;
    private RemoveMarkAction removeMarkAction;
    private boolean differenceMode = false;
    private ValueSelectorPanel valueSelector;
    /**
     * Copy of the response total taken before onTreeMapCreated may reduce totalSize. The base
     * reads it through getDisplayTotal.
     */
    private long displayTotal;
    private long totalSize;

    private TableColumn differenceColumn;
    /**
     * Snapshot of top-level call trees, keyed by each node's key id. It is filled only when
     * difference mode is entered and is empty otherwise.
     */
    private final LongKeyMap<CallTreeNode2> previousValues = new LongKeyHashMap<>();
    /**
     * The last request sent. createRequest reuses it to build export requests.
     */
    private AllocationRequest request;

    public AllocationHotSpotsPanel(ViewHost host, AllocationHotSpotsView view) {
        super(host, view);
        setViewType(ViewType.ALLOCATION_HOT_SPOTS);
        host.getWindow().getSession().addDataListener(AllocationHotSpotsData.class, this);
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new HotSpotCellRenderer(this);
    }

    @Override
    protected void addCliOptions(List<CliOption> cliOptions) {
        super.addCliOptions(cliOptions);
        hotSpotOptions.addCliOptions(cliOptions);
        cliOptions.add(EXPAND_BACKTRACES_OPTION);
    }

    @Override
    public boolean applyProperties(Properties properties, ConsoleInput console) {
        // Updates stay suppressed while the base and hot-spot options apply the properties. A
        // single refresh request is sent afterwards and the output is written to the console.
        setSuppressUpdates(true);
        if (!super.applyProperties(properties, console)) {
            return false;
        }
        if (!hotSpotOptions.applyProperties(properties)) {
            return false;
        }
        setSuppressUpdates(false);
        requestData(true, true);
        writeOutput(console, properties);
        return true;
    }

    @Override
    public MarkCurrentValuesAction getRecordingAction() {
        return markAction;
    }

    @Override
    public RemoveMarkAction getRemoveMarkAction() {
        return removeMarkAction;
    }

    @Override
    public synchronized void setDifferenceMode(boolean differenceMode) {
        // The old snapshot is always dropped first, so re-entering difference mode rebases the
        // comparison on the values shown at that moment.
        previousValues.clear();
        if (!differenceMode) {
            // remember the current top-level values as the base for the difference column
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)((ThreadTreeModel)getTreeContainer().getTreeTablePanel().getTree().getModel()).getRoot();
            int childCount = root.getChildCount();
            for (int i=0; i<childCount; i++) {
                HotSpotNode node = (HotSpotNode)root.getChildAt(i);
                previousValues.put(node.getNodeKey().getId(), node.getCallTree());
            }
        }
        // The parameter is inverted before it is stored, so the field is true while comparisons
        // are shown. The remove-mark action and the column action are enabled only in that case.
        this.differenceMode = !differenceMode;
        updateDifferenceColumn();
        removeMarkAction.setEnabled(!differenceMode);
        setDifferenceColumnEnabled(!differenceMode);
    }

    @Override
    protected String getStatusText() {
        if (hotSpotOptions == null) {
            return super.getStatusText();
        }
        return getEstimatedHeaderText();
    }

    private String getEstimatedHeaderText() {
        String description = hotSpotOptions.getColumnTitle();
        // When the host is sampling, the column title is wrapped in the "estimated" message.
        return getViewHost().isSampling() ? FrontendMessages.getMessage("estimated.0.column", new Object[]{description}) : description;
    }

    @Override
    protected String getHeaderIcon() {
        return getViewHost().isSampling() ? TableIcons.ESTIMATED : null;
    }

    @Override
    public boolean isDifferenceAvailable() {
        // Differences are offered only when hot spots are aggregated to the calling class.
        return ((HotSpotSettings)hotSpotOptions.getSettings()).getAggregation() == HotSpotAggregation.ADD_TO_CALLING_CLASS;
    }

    @Override
    public HotSpotNode getSelectedNode() {
        TreePath selectionPath = getTreeContainer().getTreeTablePanel().getTree().getSelectionPath();
        if (selectionPath == null) {
            return null;
        }
        // The second path element is the top-level hot spot. If its call tree has id 0, no node
        // counts as selected even when a child under it is.
        HotSpotNode topLevelNode = (HotSpotNode)selectionPath.getPathComponent(1);
        if (topLevelNode.getCallTree().getId() == 0L) {
            return null;
        }
        return (HotSpotNode)selectionPath.getLastPathComponent();
    }

    @Override
    public void setSelection(SelectionModel selection) {
        // The comparison handles null on either side. Any real change of selection leaves
        // difference mode before the base applies the new selection.
        if (selection != null ? !selection.equals(getSelection()) : getSelection() != null) {
            setDifferenceMode(true);
        }
        super.setSelection(selection);
    }

    public String getDifferenceText(CallTreeNode2 tree) {
        int newValue = tree.getCount();
        CallTreeNode2 previousTree = findNodeById(tree.getId());
        StringBuilder buffer = new StringBuilder();
        long oldValue;
        long change;
        // A node missing from the snapshot counts as new: for a count of 7 the change is 7 against
        // an old value of 0. With a snapshot count of 8 and a current count of 12, the change is 4
        // against 8.
        if (previousTree == null) {
            oldValue = 0;
            change = newValue;
        } else {
            oldValue = previousTree.getCount();
            change = newValue - oldValue;
        }
        ValueFormatter.appendChange(buffer, change, oldValue, getValueFormat().getDisplayMode(), ValueUnit.COUNT, null);
        return buffer.toString();
    }

    public int getDifferenceValue(CallTreeNode2 tree) {
        int newValue = tree.getCount();
        CallTreeNode2 previousTree = findNodeById(tree.getId());
        if (previousTree == null) {
            // Same rule as getDifferenceText, returned as a plain int. The comparator sorts on
            // this value.
            return newValue;
        } else {
            return newValue - previousTree.getCount();
        }
    }

    public long getPreviousValue(CallTreeNode2 tree) {
        CallTreeNode2 previousTree = findNodeById(tree.getId());
        if (previousTree == null) {
            return 0;
        } else {
            // Unlike the difference methods, this reads the snapshot tree's value rather than its
            // count, and returns 0 when the node is absent.
            return previousTree.getValue();
        }
    }

    public CallTreeNode2 findNodeById(long id) {
        return previousValues.get(id);
    }

    public ValueFormat getValueFormat() {
        return getOwnerView().getDifferenceFormat();
    }

    @Override
    public void onSuspend() {
        super.onSuspend();
        hotSpotOptions.setEnabled(false);
        // Resetting the id means a response to the request sent before suspension no longer
        // matches and is ignored.
        pendingRequestId = -1;
    }

    @Override
    public void onActivate() {
        super.onActivate();
        hotSpotOptions.setEnabled(true);
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        super.setControlsEnabled(enabled);
        boolean snapshot = getWindow().getSession().isSnapshot();
        // Marking current values is only possible in a live session and only while controls are
        // enabled.
        markAction.setEnabled(!snapshot && enabled);
    }

    @Override
    public void onSessionEnded() {
        super.onSessionEnded();
        hotSpotOptions.setEnabled(false);
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        // Leaving the view drops the snapshot and hides the difference column.
        setDifferenceMode(true);
    }

    @Override
    public synchronized void profilingDataAvailable(ProfilingDataEvent event) {
        super.profilingDataAvailable(event);
        // Responses to older or foreign requests are dropped, so only the latest request updates
        // totals and the tree.
        if (event.getRequestId() == pendingRequestId) {
            stopWaiting();
            AllocationHotSpotsData response = (AllocationHotSpotsData)event.getData();
            totalSize = response.getTotalSize();
            displayTotal = totalSize;
            showResult(response.getResult());
        }
    }

    @Override
    public boolean confirmApply() {
        // TOTAL summation is rejected here with an alert, so the settings are not applied.
        if (((HotSpotSettings)hotSpotOptions.getSettings()).getSummation() == Summation.TOTAL) {
            MessageDialogs.showMessage(this, FrontendMessages.getMessage("total.allocations.not.supported.alert"),
                    FrontendMessages.getMessage("total.allocations.not.supported.message"), 2);
            return false;
        }
        return super.confirmApply();
    }

    @Override
    public synchronized void requestData(boolean refresh, boolean acceptFilter) {
        MainWindow window = getWindow();
        // Without a connection nothing is sent and pendingRequestId keeps its previous value.
        if (!window.getSession().isConnected()) {
            return;
        }
        HotSpotSettings summationSettings = (HotSpotSettings)hotSpotOptions.getSettings();

        request = new AllocationRequest(refresh, getSessionModel(),
                getThreadSelection(), getDefaultOffset(), getSelection(), summationSettings.getAggregation(), false, getSelectedKeys());

        // Each setter's result is assigned back to request, and the final result is what gets
        // converted and sent.
        request = (AllocationRequest)request.setCallTreeFilter(getCallTreeFilter());
        request = request.setTotal(summationSettings.getSummation() == Summation.TOTAL);
        // Asks for 100 nodes beyond the visible rows. With 40 display rows, for example, the limit
        // is 140.
        request = request.setNodeLimit(100 + getDisplayRows());
        request = request.setFilterSettings(getFilterModel().getFilterSettings());

        Request requestForSession = createRequestFor(request);
        pendingRequestId = window.getSession().sendRequest(requestForSession);
    }

    @Override
    public List<FrameLocation> getSelectedKeys() {
        return getTreeContext().getSelectedKeys();
    }

    @Override
    protected HotSpotSettings getSummationSettings() {
        return (HotSpotSettings)hotSpotOptions.getSettings();
    }

    @Override
    protected long getDisplayTotal() {
        return displayTotal;
    }

    @Override
    public boolean isCumulated() {
        return true;
    }

    @Override
    public boolean isFiltering() {
        return true;
    }

    @Override
    public boolean supportsFiltering() {
        return false;
    }

    @Override
    public void add(JPanel panel) {
        panel.add(new JLabel(HotSpotOptionsPanel.HOT_SPOT_OPTIONS_PREFIX));
        panel.add(hotSpotOptions, "sgy dropdown"
                + (FrontendApplication.isLargeScreen() ? ", wmin 150" : ""));
    }

    @Override
    protected void onSummationChanged() {
        setDifferenceMode(true);
    }

    @Override
    protected void initActions() {
        super.initActions();

        markAction = new MarkCurrentValuesAction(this);
        removeMarkAction = new RemoveMarkAction(this);
    }

    @Override
    protected void initComponents() {
        hotSpotOptions = new HotSpotOptionsPanel(HotSpotType.ALLOCATIONS, getViewHost().isSampling());
        super.initComponents();
    }

    @Override
    protected void attachListeners() {
        super.attachListeners();

        getFilterModel().addChangeListener(this);

        // Changing a hot-spot option updates the header text, shows a wait cursor and requests
        // data with both refresh and acceptFilter set to false.
        hotSpotOptions.addActionListener(e -> {
            getHeaderColumn().setHeaderValue(getEstimatedHeaderText());
            refreshView();
            getViewHost().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            requestData(false, false);
        });
    }

    @Override
    protected int fetchNodeData(CallTreeNode node, int depth, int scope) {
        // Sends a request for the node's path at the given scope and depth, and returns the
        // session's id for it.
        NodeDataRequest req = new NodeDataRequest(getNodePath(node), scope, depth);
        return getWindow().getSession().sendNodeRequest(req);
    }

    @Override
    protected List<TableColumn> getExtraColumns() {
        List<TableColumn> columns = super.getExtraColumns();
        columns.add(differenceColumn);
        return columns;
    }

    @Override
    protected void onTreeMapCreated(ThreadTreeModel treeModel, ThreadTreeBuilder builder) {
        // Outside TOTAL summation, the builder's total is subtracted from the response total. For
        // example, 1000 with a builder total of 300 gives the tree a total of 700. Without a
        // builder, the total is kept as received.
        if (builder != null && ((HotSpotSettings)hotSpotOptions.getSettings()).getSummation() != Summation.TOTAL) {
            totalSize -= builder.getTotalValue();
        }
        treeModel.setTotalSize(totalSize);
        updateRootMetrics(treeModel);
    }

    @Override
    public DefaultTableColumnModel createColumnModel(TreeColumnTable table) {
        // Built here, before the base column model, and appended later by getExtraColumns. Model
        // index 3 is what the column actions and the comparator match against.
        differenceColumn = new TableColumn(3);
        differenceColumn.setHeaderValue("Difference");
        differenceColumn.setPreferredWidth(125);
        differenceColumn.setMinWidth(50);
        differenceColumn.setCellRenderer(new DifferenceCellRenderer());
        return super.createColumnModel(table);
    }

    @Override
    public ValueSelector getDataNavigator() {
        // Created lazily and only while the session is showing, so this can return null.
        if (valueSelector == null && isSessionShowing()) {
            valueSelector = new ValueSelectorPanel(getWindow());
        }
        return valueSelector;
    }

    @Override
    public void onHide() {
        super.onHide();
        if (valueSelector != null) {
            valueSelector.stop();
        }
    }

    @Override
    protected boolean usesSeparateSettings() {
        return true;
    }

    @Override
    public CallTreeContext getTreeSettings() {
        return getTreeContext().getCallTreeContext();
    }

    @Override
    public RowRenderer createRenderer(RowRendererContext initializer, TreeCellRenderer renderer) {
        return new HotSpotRowRenderer(this, initializer, renderer);
    }

    @Override
    protected CallTreeView.NodeComparator createNodeSorter() {
        return new DifferenceComparator();
    }

    @Override
    public String getMenuTitle() {
        return FrontendMessages.getMessage("allocation.hot.spots.menu");
    }

    @Override
    protected void addExtraActions(List<ViewAction> actions) {
        super.addExtraActions(actions);
        hotSpotOptions.addActions(actions);
    }

    /**
     * Shows the difference column exactly while difference mode is on.
     */
    private void updateDifferenceColumn() {
        ((TreeColumnTable)getTreeContainer().getTreeTablePanel().getTree()).setColumnVisible(differenceColumn, differenceMode);
    }

    private void setDifferenceColumnEnabled(boolean enabled) {
        // Only the first column action whose index matches the difference column is toggled.
        for (ColumnAction columnAction : getColumnActions()) {
            if (columnAction.getColumnIndex() == differenceColumn.getModelIndex()) {
                columnAction.setEnabled(enabled);
                break;
            }
        }
    }

    @Override
    public Request createRequest(ExportOptions settings, List<FrameLocation> selectedKeys) {
        return new RequestFactory(getSessionModelForCalc(), null).createRequest(request, selectedKeys);
    }

    @Override
    protected TreeModelFactory createTreeModel() {
        return new TableTreeModelFactory(getWindow());
    }

    @Override
    public void addExportOptions(List<ExportOption> actions) {
        super.addExportOptions(actions);
        actions.add(new ChangeExportOption());
    }

    @Override
    public FormatSettings getCalcSettings() {
        return getValueFormat();
    }

    @Override
    public ValueSettings getCalcSettingsAlt() {
        return getValueFormat();
    }

    @Override
    public ValueNavigator getValueSelectorSettings() {
        return getDataNavigator();
    }

    private class DifferenceComparator extends CallTreeView.NodeComparator {

        @Override
        public int compareNodes(CallTreeNode node0, CallTreeNode node1) {
            // Sorting on any other column falls through to the base comparator.
            if (getSortColumn() == differenceColumn.getModelIndex()) {
                CallTreeNode2 tree0 = node0.getCallTree();
                CallTreeNode2 tree1 = node1.getCallTree();
                // A node without a call tree compares as equal to anything.
                if (tree0 == null || tree1 == null) {
                    return 0;
                }
                int difference0 = getDifferenceValue(tree0);
                int difference1 = getDifferenceValue(tree1);

                ValueFormat valueFormat = getValueFormat();
                boolean absolute = valueFormat.getChangeMode() == ChangeMode.ABSOLUTE;
                int compare;
                // Comparing node1 before node0 puts larger values first. In ABSOLUTE mode,
                // differences of 5 and -9 order the -9 node first; otherwise the node with 5 comes
                // first.
                if (valueFormat.getDisplayMode() == DisplayMode.VALUES)  {
                    if (absolute) {
                        compare = Integer.compare(Math.abs(difference1), Math.abs(difference0));
                    } else {
                        compare = Integer.compare(difference1, difference0);
                    }
                } else {
                    // In percentage display, each node's relative change is computed from its
                    // current count and its difference, then compared the same way.
                    long value0 = tree0.getCount();
                    long value1 = tree1.getCount();
                    float percentage0 = DifferenceMath.relativeChange(value0, difference0);
                    float percentage1 = DifferenceMath.relativeChange(value1, difference1);
                    if (absolute) {
                        compare = Float.compare(Math.abs(percentage1), Math.abs(percentage0));
                    } else {
                        compare = Float.compare(percentage1, percentage0);
                    }
                }

                // A reversed sort flips the sign of the result.
                return compare * (isSortReversed() ? -1 : 1);
            } else {
                return super.compareNodes(node0, node1);
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            // The cast assumes every sorted row is a CallTreeNode.
            return compareNodes((CallTreeNode)o1, (CallTreeNode)o2);
        }
    }
}
