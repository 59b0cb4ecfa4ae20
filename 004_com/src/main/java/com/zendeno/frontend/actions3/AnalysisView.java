/*
 * AnalysisView describes one analysis request on a tree node. It holds the selected node, the
 * frozen ActionSettings, the frames that scope the analysis, and the docking container and data
 * model of the view it came from. Subclasses supply the analysis-specific parts through abstract
 * factories (trees, nodes, settings, renderers, row handlers) and copyWith, while this class gives
 * overridable defaults for filters, titles, icons, sizing and follow-up actions. The constructor
 * merges the data model's selected nodes ahead of the node's own frames into allChildren. It also
 * copies the given merge config into a private instance, so the constructor needs a non-null data
 * model.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.docking.Dockable;
import com.zendeno.agent.probe.descriptor.ProbeDescriptor2;
import com.zendeno.backend.BackendSession;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.settings.BackendSettings;
import com.zendeno.backend.settings.display.DisplayOptions;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.request.MergeConfig;
import com.zendeno.core.comm.request.SamplingParameter;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.events.ModeResolver;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.backtrace.view.AnalysisTreeView;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.PayloadNode;
import com.zendeno.frontend.threadselector.SelectionFilter;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.display.base.DefaultViewFilterPanel;
import com.zendeno.frontend.display.base.DockableView;
import com.zendeno.frontend.display.base.KeyedValue;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.ViewFilterPanel;
import com.zendeno.frontend.display.base.details.ValueKind;
import com.zendeno.frontend.display.base.probes.ProbeGroupNode;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.frontend.hiddenelements2.ColumnEntry;
import com.zendeno.frontend.monitor.settings.ValueSelector;
import com.zendeno.frontend.removal.RemovedNodes;
import com.zendeno.frontend.rows.RowHandler;
import com.zendeno.frontend.rows.RowProvider;
import com.zendeno.frontend.rows.RowValueProvider;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

public abstract class AnalysisView {

    private final DefaultMutableTreeNode node;
    private final ActionSettings context;
    /**
     * Frames passed in by the caller to scope the analysis. getChildrenFor returns this list
     * itself, or a copy extended with this node's own frame.
     */
    private final List<FrameLocation> nodeChildren;
    /**
     * The data model's selected nodes followed by nodeChildren, or null when both are null or
     * empty. getChildren and equals use this merged list rather than nodeChildren.
     */
    private final List<FrameLocation> allChildren;
    private final AggregationLevel aggregation;
    private final Dockable container;
    /**
     * Always non-null because it is created here, which is why equals calls state.equals directly
     * instead of Objects.equals. The constructor fills it through copyFrom rather than storing the
     * caller's object.
     */
    private final MergeConfig state = new MergeConfig();
    private final ProbeDescriptor2 probe;
    /**
     * Read once from dataModel.getRemovedNodes() in the constructor, so it keeps the removed-node
     * set the data model held at that time.
     */
    private final RemovedNodes sourceModel;
    private final CallTreeContext dataModel;
    private final String title;
    private final KeyedValue source;
    private HotSpotConfig options;
    private final List<ColumnEntry> probes;
    private final long timestamp;
    private CommonNameAction session;

    public AnalysisView(
        DefaultMutableTreeNode node, ActionSettings context, List<FrameLocation> nodeChildren, AggregationLevel aggregation,
        Dockable container, MergeConfig state, CallTreeContext dataModel, ProbeDescriptor2 probe,
        String title, KeyedValue source, HotSpotConfig options, List<ColumnEntry> probes,
        long timestamp, CommonNameAction session
    ) {
        this.node = node;
        this.context = context;
        this.nodeChildren = nodeChildren;
        this.aggregation = aggregation;
        this.container = container;
        this.options = options;
        this.probes = probes;
        this.timestamp = timestamp;
        this.session = session;
        this.state.copyFrom(state);
        this.dataModel = dataModel;
        this.probe = probe;
        this.sourceModel = dataModel.getRemovedNodes();
        this.title = title;
        this.source = source;

        // Selected nodes come first and duplicates are kept. If neither list has entries,
        // allChildren stays null.
        allChildren = mergeLists(dataModel.getSelectedNodes(), nodeChildren);
    }

    /**
     * Concatenates the two lists in order and skips a null argument. An empty result becomes null,
     * so callers see null rather than an empty list. Example: ([a], null) gives [a], and (null,
     * []) gives null.
     */
    protected static List<FrameLocation> mergeLists (List<FrameLocation> keys1, List<FrameLocation> keys2) {
        List<FrameLocation> allChildren = new ArrayList<>();
        if (keys1 != null) {
            allChildren.addAll(keys1);
        }
        if (keys2 != null) {
            allChildren.addAll(keys2);
        }
        if (allChildren.isEmpty()) {
            allChildren = null;
        }
        return allChildren;
    }

    public abstract String getLabel ();

    public abstract String getDescription ();

    public abstract boolean isSortable ();

    public abstract boolean isExpandable();

    public abstract CallTreeNode2 createTree(ProfilingSession session, Consumer<SamplingParameter<?>> mutator);

    public abstract CallTreeNode createNode(CallTreeNode2 parent, ThreadTreeModel treeModel, boolean isVirtual);

    public abstract BackendSettings createSettings(BackendSession session, boolean empty);

    public abstract ValueSelector createSelector(MainWindow mainWindow, boolean showTransientValues);

    public abstract TreeCellRenderer createRenderer (CallTreeView treeView);

    public abstract String getMessageKey ();

    public abstract String getHelpText();

    public abstract boolean isSelectable ();

    public abstract ValueKind getDetailFactory ();

    public abstract SelectionFilter getColumns ();

    public abstract RowHandler createRowHandler (RowProvider provider, DisplayOptions displayOptions, RowValueProvider valueProvider);

    public abstract HotSpotType getSorter();

    /**
     * withNode calls this with the current container, so a copy made that way stays docked where
     * this view is.
     */
    public abstract AnalysisView copyWith(DefaultMutableTreeNode node, List<FrameLocation> children, Dockable container, ActionSettings context);

    public DefaultMutableTreeNode getNode() {
        return node;
    }

    public ActionSettings getContext() {
        return context;
    }

    public AggregationLevel getAggregation() {
        return aggregation;
    }

    public ProbeDescriptor2 getProbe() {
        return probe;
    }

    public String getTitle () {
        return title;
    }

    public KeyedValue getSource() {
        return source;
    }

    public HotSpotConfig getOptions() {
        return options;
    }

    public List<ColumnEntry> getProbes () {
        return probes;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<FrameLocation> getChildren() {
        return allChildren;
    }

    public Dockable getContainer() {
        return container;
    }

    /**
     * Appends one entry that shows the aggregation level's label, so aggregation must be non-null
     * here.
     */
    public void addFilterParameters (List<ParameterEntry> parameters) {
        parameters.add(new ParameterEntry(
            FrontendMessages.getMessage("aggregation.level.parameter.label"),
            "aggregationLevel", aggregation.getLabel4()));
    }

    public void configureFilters (ViewFilterPanel filterPanel) {}

    public void initModel (ThreadTreeModel threadTreeModel) {}

    public boolean isVisible () {
        return true;
    }

    public CallTreeContext getDataModel() {
        return dataModel;
    }

    public void showContainer (MainWindow mainWindow) {
        mainWindow.getViewManager().getViewContainer().show(getContainer());
    }

    public MergeConfig getState() {
        return state;
    }

    public RemovedNodes getSourceModel() {
        return sourceModel;
    }

    public String resolveTitle(String tagName) {
        return tagName;
    }

    public Icon getIcon(String tagName) {
        return null;
    }

    public ViewFilterPanel createFilterPanel(AnalysisTreeView<?, ?> view) {
        return new DefaultViewFilterPanel(view.getOwner());
    }

    public boolean acceptsFilter (String classInstanceName) {
        return true;
    }

    public boolean isMerged () {
        return false;
    }

    public String getFilteredLabel () {
        return CallTreeNode.filteredCallStacksNodeLabel;
    }

    /**
     * The probe type comes from the probe name of the node's parent, but only when that parent is
     * a ProbeGroupNode. A null node or any other parent gives null.
     */
    public ProbeType probeTypeOf (PayloadNode node) {
        if (node != null) {
            TreeNode nodeParent = node.getParent();
            if (nodeParent instanceof ProbeGroupNode) {
                return ProbeType.fromName(((ProbeGroupNode) nodeParent).getProbeName());
            }
        }
        return null;
    }

    public CommonNameAction getSession() {
        return session;
    }

    public String getSortKey () {
        return null;
    }

    /**
     * Visibility is delegated to the probe only when the probe implements ModeResolver. Otherwise
     * every name counts as visible.
     */
    public boolean isClassVisible (String name) {
        if (probe instanceof ModeResolver) {
            ModeResolver modeResolver = (ModeResolver) probe;
            return modeResolver.isVisible(name);
        } else {
            return true;
        }
    }

    public boolean isResizable () {
        return true;
    }

    /**
     * Offers up to three actions, each gated by what the view can do: flame graph, outgoing calls,
     * then backtraces. The flame graph action is added directly. The other two go through
     * addAction, so they may be dropped when no matching parent action exists.
     */
    public void addActions (List<NodeModel> actions, AnalysisTreeView<?, ?> view, NodeModel actionProvider, boolean showSubtreeActions) {
        if (view.canShowFlameGraph()) {
            actions.add(new ShowFlameGraphAction(view.getOwner()));
        }
        if (view.canCalculateOutgoingCalls()) {
            addAction(actions, new CalculateOutgoingCallsAction(showSubtreeActions), actionProvider);
        }
        if (view.canCalculateBacktraces()) {
            addAction(actions, new BacktraceToMethodAction(showSubtreeActions), actionProvider);
        }
    }

    protected void addAction (List<NodeModel> actions, AnalysisAction action, NodeModel parent) {
        // Example: new BacktraceToMethodAction(true) returns true here. It is kept only if the
        // source view's panel holds an action of exactly that class. NodeModel.execute then sends
        // its results to that parent action.
        if (action.shouldRefresh()) {
            // such actions are only offered when the source view provides an action of the same class to delegate to
            NodeModel targetAction = parent.getAnalysisView().getButtonPanel().findAction(action.getClass(), false);
            if (targetAction != null) {
                action.setParentAction(targetAction);
                actions.add(action);
            }
        } else {
            actions.add(action);
        }
    }

    public CallTreeNode2 getCallTree() {
        // Assumes the stored node is a CallTreeNode. Any other node type makes the cast throw
        // ClassCastException.
        return ((CallTreeNode) node).getCallTree();
    }

    public void prepareDetach (MainWindow mainWindow) {}

    /**
     * The caller's node gets this view's frame appended only when the settings apply a filter,
     * this view's node is a CallTreeNode, and the two nodes have different keys. Example:
     * nodeChildren [f1], and this node is method m. A different node then gets [f1, (m, its
     * line)], while the same node gets nodeChildren unchanged.
     */
    public List<FrameLocation> getChildrenFor (DefaultMutableTreeNode node) {
        if (context.isApplyFilter() && this.node instanceof CallTreeNode && !isSameNode((CallTreeNode) this.node, node)) {
            List<FrameLocation> children = new ArrayList<>(nodeChildren);
            CallTreeNode2 callTree = ((CallTreeNode) this.node).getCallTree();
            children.add(new FrameLocation(callTree.getMethodId(), callTree.getLineNumber()));
            return children;
        } else {
            return nodeChildren;
        }
    }

    public boolean isLeafOnly () {
        return false;
    }

    public boolean isCollapsible() {
        return true;
    }

    /**
     * Returns the owner view's isCompact flag when the owner is an AnalysisTreeView, and true for
     * any other owner.
     */
    public boolean isDetailed () {
        DockableView ownerView = getOwnerView();
        if (ownerView instanceof AnalysisTreeView) {
            return ((AnalysisTreeView) ownerView).isCompact();
        } else {
            return true;
        }
    }

    /**
     * Two nodes match by equal getKey values, not by identity. A non-CallTreeNode never matches,
     * and node1's key must be non-null.
     */
    private boolean isSameNode(CallTreeNode node1, DefaultMutableTreeNode node2) {
        if (node2 instanceof CallTreeNode) {
            CallTreeNode node = node1;
            CallTreeNode other = (CallTreeNode) node2;
            return node.getKey().equals(other.getKey());
        } else {
            return false;
        }
    }

    public String getSubtitle () {
        return null;
    }

    public boolean isEditable () {
        return true;
    }

    /**
     * Requires the container's content to be a DockableView.DetachableContainer, or the cast
     * throws ClassCastException.
     */
    protected DockableView getOwnerView () {
        return ((DockableView.DetachableContainer) getContainer().getContent()).getView();
    }

    public AnalysisView withNode (DefaultMutableTreeNode node, List<FrameLocation> children, ActionSettings context) {
        return copyWith(node, children, getContainer(), context);
    }

    /**
     * nodeChildren, probes, timestamp and session are left out, so views that differ only in these
     * fields compare equal. The aggregation level is compared by identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnalysisView)) return false;

        AnalysisView that = (AnalysisView) o;

        if (!Objects.equals(node, that.node)) return false;
        if (!Objects.equals(context, that.context)) return false;
        if (!Objects.equals(allChildren, that.allChildren)) return false;
        if (!Objects.equals(sourceModel, that.sourceModel)) return false;
        if (!Objects.equals(title, that.title)) return false;
        if (!Objects.equals(source, that.source)) return false;
        if (aggregation != that.aggregation) return false;
        if (!Objects.equals(container, that.container)) return false;
        if (!state.equals(that.state)) return false;
        if (!Objects.equals(dataModel, that.dataModel)) return false;
        if (!Objects.equals(probe, that.probe)) return false;
        if (!Objects.equals(options, that.options)) return false;

        return true;
    }
}
