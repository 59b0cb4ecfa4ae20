/*
 * Holds the inputs of one call-tree analysis (the tree node it was started from, frozen options, a
 * filter stack, an aggregation level, the dock panel, its own probe selection, the call-tree
 * context and a probe) and leaves to subclasses how the call tree is built from a
 * ProfilingController and how it is shown. At construction the context's nodes and the given
 * filters are merged into one list, which subclasses such as InvocationTreeAnalysis send in their
 * requests. createFor and rebind make a copy bound to another node and filter list. addActions
 * offers follow-up result actions, each chained to the matching action in the host view's analyze
 * menu.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.docking.DockableView;
import com.zendeno.agent.probe.config.ProbeConfig;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.SettingsPage;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.ScopedFilter;
import com.zendeno.frontend.widgets.ValueView;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.ui.widgets.nodes.ProbeCallTreeNode;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.ui.widgets.values.ValueKind;
import com.zendeno.frontend.j.allocationview.AllocationResolver;
import com.zendeno.frontend.calltree.collapse.CallTreeAnalysis;
import com.zendeno.frontend.calltree2.AbstractCallTreeEntry;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.calltree.nodes.CallTreeModel;
import com.zendeno.frontend.views.calltree.nodes.CallTreeViewNode;
import com.zendeno.frontend.calltree2.PayloadTreeNode;
import com.zendeno.frontend.views.calltree.nodes.model.TreeNodeModel;
import com.zendeno.settings.ProbeType;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.PercentageBarSettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public abstract class AbstractAnalysis
{
    private final DefaultMutableTreeNode treeNode;
    private final AnalysisOptions options;
    private final List<ObjectLocation> filters;
    private final List<ObjectLocation> mergedFilters;
    private final ScopedFilter viewConfig;
    private final AggregationLevel statistics;
    private final DockableView panel;
    private final ProbeSelection state = new ProbeSelection();
    private final CallTreeContext session;
    private final ProbeConfig probe;

    private final TreeNodeModel viewContext;
    private final String title;

    public AbstractAnalysis(DefaultMutableTreeNode treeNode, AnalysisOptions options, List<ObjectLocation> filters,
                            AggregationLevel statistics, DockableView panel,
                            ProbeSelection state, CallTreeContext session, ProbeConfig probe, String title, ScopedFilter viewConfig)
    {
        this.treeNode = treeNode;
        this.options = options;
        this.filters = filters;
        this.statistics = statistics;
        this.panel = panel;
        // The field is a fresh ProbeSelection filled from the argument, so this analysis never
        // holds the caller's object itself.
        this.state.copyFrom(state);
        this.session = session;
        this.probe = probe;
        // The context's selection is read once here, so a later change in the context is not seen
        // by this instance and only counts in equals through the captured value.
        this.viewContext = session.getSelection();
        this.title = title;
        this.viewConfig = viewConfig;
        // Context nodes come first, then the given filters; the result may be null, so
        // getMergedFilters can return null.
        mergedFilters = mergeLists(session.getNodes(), filters);
    }

    /**
     * Concatenates both lists in order, keeping duplicates and skipping null arguments, and
     * returns null rather than an empty list. Example: null and [] give null; [a] and [b, a] give
     * [a, b, a].
     */
    protected static List<ObjectLocation> mergeLists(List<ObjectLocation> l1, List<ObjectLocation> l2)
    {
        List<ObjectLocation> result = new ArrayList<ObjectLocation>();

        if (l1 != null)
            result.addAll(l1);
        if (l2 != null)
            result.addAll(l2);

        if (result.isEmpty())
            result = null;

        return result;
    }

    public DefaultMutableTreeNode getTreeNode()
    {
        return treeNode;
    }

    public AnalysisOptions getOptions()
    {
        return options;
    }

    public AggregationLevel getStatistics()
    {
        return statistics;
    }

    public abstract String getLabel();
    public abstract String getDescription();
    public abstract boolean isAggregated();
    public abstract boolean isRecursive();
    public abstract CallTreeNode buildCallTree(ProfilingController controller);
    public abstract CallTreeViewNode createTreeNode(CallTreeNode treeNode, CallTreeModel model, boolean recursive);
    public abstract PercentageBarSettings createModel(SessionConfig config, boolean isTree);
    public abstract SettingsPage createView(SessionFrame frame, boolean canonOrder);
    public abstract TreeCellRenderer createRenderer(AbstractCallTreeView treeView);
    public abstract String describe(boolean isolatedRecursives);
    public abstract boolean isLive();
    public abstract ValueKind getDetails();
    public abstract AbstractCallTreeEntry createPresenter(CallTreeViewNode emulated);
    public abstract ThreadSelection getMenuModel();
    public abstract AbstractAnalysis createFor(DefaultMutableTreeNode treeNode, List<ObjectLocation> filters, DockableView panel);

    public ProbeConfig getProbe()
    {
        return probe;
    }

    public String getTitle()
    {
        return title;
    }

    public ScopedFilter getViewConfig()
    {
        return viewConfig;
    }

    public List<ObjectLocation> getMergedFilters()
    {
        return mergedFilters;
    }

    public DockableView getPanel()
    {
        return panel;
    }

    /**
     * Adds the aggregation level as a summary row; subclasses can extend the list with further
     * rows.
     */
    public void addSummaryRows(List<ActionDescriptor> rows)
    {
        rows.add(new ActionDescriptor("Aggregation level", statistics.getDisplayName()));
    }

    /**
     * Hook with no default behaviour; overriding analyses can push settings into the filter panel.
     */
    public void applyConfig(ViewFilterPanel config)
    {
    }

    public void onSelect(CallTreeModel model)
    {
    }

    public boolean canExpand()
    {
        return true;
    }

    public CallTreeContext getSession()
    {
        return session;
    }

    public void attachPanel(SessionFrame sessionFrame)
    {
        sessionFrame.getMainPanel().getDockingManager().showView(getPanel());
    }

    public ProbeSelection getState()
    {
        return state;
    }

    /**
     * Only valid when the tree node is a CallTreeViewNode, otherwise the cast throws
     * ClassCastException.
     */
    public CallTreeNode getCallee()
    {
        return ((CallTreeViewNode)treeNode).getCallNode();
    }

    public TreeNodeModel getViewContext()
    {
        return viewContext;
    }

    public String formatLabel(String label)
    {
        return label;
    }

    public Icon iconFor(String threadName)
    {
        return null;
    }

    /**
     * The default row model is a ValueView bound to the tree view's parent frame.
     */
    public ViewFilterPanel createRowModel(CallTreeAnalysis<?, ?> treeView)
    {
        return  new ValueView(treeView.getParentFrame());
    }

    public boolean acceptsName(String name)
    {
        return true;
    }

    public boolean isSortable()
    {
        return false;
    }

    public String getFilterLabel()
    {
        return "filtered call stacks";
    }

    /**
     * Returns null unless the node's parent is a ProbeCallTreeNode; then the parent's node id is
     * mapped to a probe type through ProbeType.fromCode.
     */
    public ProbeType findCallSite(PayloadTreeNode payloadTreeNode)
    {
        if (payloadTreeNode == null || !(payloadTreeNode.getParent() instanceof ProbeCallTreeNode))
            return null;

        return ProbeType.fromCode(((ProbeCallTreeNode)payloadTreeNode.getParent()).getNodeId());
    }

    /**
     * Offers outgoing calls first and backtraces second; addAction drops either one when the host
     * menu has no action of that class.
     */
    public void addActions(List<AnalysisAction> actions, AllocationResolver allocationResolver, AnalysisAction result)
    {
        addAction(actions, new CalculateOutgoingCallsAction(), result);
        addAction(actions, new BacktraceAction(), result);
    }

    // Only offered when the analyze menu of the host view has a matching action to chain to
    protected void addAction(List<AnalysisAction> actions, ResultAction action, AnalysisAction result)
    {
        AnalysisAction chain = result.getAnalysisHost().getAnalyzeMenu().findActionByClass(action.getClass());
        if(chain != null)
        {
            // Linking to the menu's own instance means execute hands the result to that instance,
            // so the result lands in its single result view rather than in a new one per follow-up
            // action.
            action.setChainedAction(chain);
            actions.add(action);
        }
    }

    public String getExtraInfo()
    {
        return null;
    }

    /**
     * Only a probe that is a ClassSelection limits the method names; any other probe, including
     * null, enables every name.
     */
    public boolean isEnabledFor(String methodName)
    {
        if (probe instanceof ClassSelection)
            return ((ClassSelection)probe).matches(methodName);
        else
            return true;
    }

    public boolean isVisible()
    {
        return true;
    }

    public void onCreate(SessionFrame sessionFrame)
    {
    }

    /**
     * Keeps this analysis's panel and lets the subclass copy everything else for the new node and
     * filters.
     */
    public AbstractAnalysis rebind(DefaultMutableTreeNode treeNode, List<ObjectLocation> filter)
    {
        return createFor(treeNode, filter, getPanel());
    }

    public List<ObjectLocation> getStackFor(DefaultMutableTreeNode node)
    {
        if (options.isExpandAll() && treeNode instanceof CallTreeViewNode &&
                !isSameMethod((CallTreeViewNode)treeNode, node))
        {
            List<ObjectLocation> result = new ArrayList<ObjectLocation>(filters);
            CallTreeNode callNode = ((CallTreeViewNode)treeNode).getCallNode();
            result.add(new ObjectLocation(callNode.getNodeId(), callNode.getLineNumber()));
            return result;
        }
        else
            return filters;
    }

    /**
     * A node that is not a CallTreeViewNode never counts as the same method, so getStackFor then
     * appends the location.
     */
    private boolean isSameMethod(CallTreeViewNode treeNode1, DefaultMutableTreeNode node)
    {
        if(node instanceof CallTreeViewNode)
        {
            return treeNode1.getMethodInfo().equals(((CallTreeViewNode)node).getMethodInfo());
        }
        return false;
    }

    /**
     * Compares the merged filters rather than the raw filter list, and compares the aggregation
     * level by reference; every other field is compared with null-safe equals.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AbstractAnalysis))
            return false;

        AbstractAnalysis that = (AbstractAnalysis) o;

        if (treeNode != null ? !treeNode.equals(that.treeNode) : that.treeNode != null)
            return false;
        if (options != null ? !options.equals(that.options) : that.options != null)
            return false;
        if (mergedFilters != null ? !mergedFilters.equals(that.mergedFilters) : that.mergedFilters != null)
            return false;
        if (viewContext != null ? !viewContext.equals(that.viewContext) : that.viewContext != null)
            return false;
        if (title != null ? !title.equals(that.title) : that.title != null)
            return false;
        if (viewConfig != null ? !viewConfig.equals(that.viewConfig) : that.viewConfig != null)
            return false;
        if (statistics != that.statistics)
            return false;
        if (panel != null ? !panel.equals(that.panel) : that.panel != null)
            return false;
        if (state != null ? !state.equals(that.state) : that.state != null)
            return false;
        if (session != null ? !session.equals(that.session) : that.session != null)
            return false;
        if (probe != null ? !probe.equals(that.probe) : that.probe != null)
            return false;

        return true;
    }
}
