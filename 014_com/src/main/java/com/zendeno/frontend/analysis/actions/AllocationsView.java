/*
 * Describes an allocation analysis. It holds an object scope, an optional class filter and a
 * recursive flag. buildCallTree turns these, plus the inherited statistics, merged filters, state
 * and probes, into a hotspot request, sends it to the agent as an allocation update and stores
 * both the request and the returned root node. copyWith hands those two fields to the new
 * instance, so a copy starts from the last fetched tree. The remaining overrides give the shared
 * call tree code its size-based nodes, renderer, settings pages and summary rows, and onSelect
 * resums node totals when the recursive flag is set.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.state.ViewState;
import com.zendeno.agent.probe.config.ProbeDefinition;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.protocol.AgentCommand;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.recording.tree.HotspotRequest;
import com.zendeno.core.recording.tree.ViewKind;
import com.zendeno.core.snapshot.EntryListData;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.AllocationCallTreeSettings;
import com.zendeno.frontend.viewsettings.AllocationHotSpotsSettings;
import com.zendeno.frontend.viewsettings.SettingsPage;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.ScopedFilter;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.ui.widgets.values.ValueKind;
import com.zendeno.frontend.views2.MemoryView;
import com.zendeno.frontend.j.allocationview.AllocationResolver;
import com.zendeno.frontend.j.allocationview.ShowClassesAction;
import com.zendeno.frontend.views.allocations.tree.AllocationEntry;
import com.zendeno.frontend.views.allocations.tree.AllocationLabels;
import com.zendeno.frontend.views.allocations.tree.AllocationSelections;
import com.zendeno.frontend.views.allocations.tree.AllocationTreeRenderer;
import com.zendeno.frontend.allocation2.SelectionPath;
import com.zendeno.frontend.calltree2.AbstractCallTreeEntry;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.calltree.model.CallTreeModel;
import com.zendeno.frontend.views.calltree.model.CallTreeViewNode;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.PercentageBarSettings;
import com.zendeno.view.config.option.SizeUnit;

import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class AllocationsView extends AbstractAnalysis {

    /**
     * Object scope sent in every request and shown in the garbage collector mode summary row;
     * equals compares it by identity.
     */
    private final ObjectScope mode;
    private final ClassFilter classFilter;
    /**
     * Set from the constructor's recursive argument. It drives isRecursive, canExpand, the
     * presenter's isPlain and the total recomputation in onSelect, while isAggregated stays false.
     */
    private final boolean aggregated;
    /**
     * Last request built by buildCallTree or handed over by copyWith; null until one of them runs.
     */
    private HotspotRequest request;
    /**
     * Root of the last non-null agent reply; a null reply leaves the earlier value in place.
     */
    private CallTreeNode result;
    /**
     * View kind applied to each request in buildCallTree.
     */
    private final ViewKind options4;

    public AllocationsView(DefaultMutableTreeNode parentNode, AnalysisOptions options, List<ObjectLocation> items, AggregationLevel statistics,
                           ObjectScope objectScope, ClassFilter classFilter, boolean recursive, ViewState viewState,
                           ProbeSelection selection, CallTreeContext probes, ProbeDefinition probeType, String name, ScopedFilter viewConfig,
                           ViewKind options4) {
        super(parentNode, options, items, statistics, viewState, selection, probes, probeType, name, viewConfig);

        this.mode = objectScope;
        this.classFilter = classFilter;
        aggregated = recursive;
        this.options4 = options4;
    }

    public HotspotRequest getRequest() {
        return request;
    }

    public void setRequest(HotspotRequest request) {
        this.request = request;
    }

    public ClassFilter getClassFilter() {
        return classFilter;
    }

    @Override
    public String getLabel() {
        return "Allocations";
    }

    @Override
    public String getDescription() {
        return "alloc.";
    }

    @Override
    public boolean isAggregated() {
        // Returns false whatever the aggregated field holds; the outgoing-calls and
        // collapse-recursions actions pass the negation of this to their calculators, so they
        // receive true for this view.
        return false;
    }

    @Override
    public boolean isRecursive() {
        // Returns the field named aggregated, so a recursive view reports true here and false from
        // isAggregated.
        return aggregated;
    }

    public CallTreeNode getResult() {
        return result;
    }

    protected void setResult(CallTreeNode result) {
        this.result = result;
    }

    @Override
    public CallTreeNode buildCallTree(ProfilingController controller) {
        // The positional arguments fix the statistics level, object scope, class filter and merged
        // view filters. configureRequest adds state and probes before the request is enabled and
        // given the view kind. The field is assigned before sending, so it stays set even when the
        // agent returns nothing.
        request = configureRequest(new HotspotRequest(false, getStatistics(), mode, null, null, false, classFilter, true, getMergedFilters()))
            .setEnabled(true).setViewKind(options4);

        // A null reply yields a null tree and keeps the previously stored result.
        EntryListData result = controller.sendRequest(AgentCommand.ALLOCATION_UPDATE, request, EntryListData.class);
        if (result != null) {
            this.result = result.getRootNode();
            return this.result;
        } else {
            return null;
        }
    }

    /**
     * Puts the analysis state in as allocation options and the view context's probes in as probes,
     * then returns the same instance for chaining.
     */
    private HotspotRequest configureRequest(HotspotRequest request) {
        request.setAllocationOptions(getState());
        request.setProbes(getViewContext().getProbes());
        return request;
    }

    @Override
    public CallTreeViewNode createTreeNode(CallTreeNode node, CallTreeModel treeModel, boolean otherThreads) {
        return new SelectionPath(node, treeModel);
    }

    @Override
    public PercentageBarSettings createModel(SessionConfig config, boolean mode) {
        // true picks the allocation bar settings, false the count settings.
        return mode ? config.getAllocationSettings() : config.getCountSettings();
    }

    @Override
    public SettingsPage createView(SessionFrame frame, boolean mode) {
        // true gives the hot spots settings page, false the call tree settings page with its flag
        // set to false.
        return mode ? new AllocationHotSpotsSettings(frame) : new AllocationCallTreeSettings(frame, false);
    }

    @Override
    public TreeCellRenderer createRenderer(AbstractCallTreeView callTree) {
        return new AllocationTreeRenderer(callTree);
    }

    @Override
    public String describe(boolean mode) {
        return mode ? "allocations" : "allocation count";
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public ValueKind getDetails() {
        return ValueKind.SIZE;
    }

    @Override
    public AbstractCallTreeEntry createPresenter(CallTreeViewNode node) {
        // The node's split mode unit is cast to SizeUnit, so a node whose unit is of another type
        // fails here with a ClassCastException.
        return new AllocationEntry(node, null, (SizeUnit) node.getSplitMode().getUnit()) {
            @Override
            protected boolean isPlain() {
                // Reads the outer view's flag each time it is called, so the presenter follows the
                // view that created it.
                return AllocationsView.this.aggregated;
            }

            @Override
            protected boolean isTotal() {
                return true;
            }
        };
    }

    @Override
    public ThreadSelection getMenuModel() {
        return AllocationSelections.ALL_OBJECTS;
    }

    public AllocationsView copyWith(DefaultMutableTreeNode parentNode, List<ObjectLocation> items, ViewState viewState) {
        // Keeps every setting of this view but takes the new parent, items and view state. The
        // last request and result are then handed over, so the copy has data before it rebuilds.
        AllocationsView handler = new AllocationsView(parentNode, getOptions(), items, getStatistics(), mode, classFilter, aggregated,
            viewState, getState(), getSession(), getProbe(), getTitle(), getViewConfig(), options4);

        handler.setRequest(request);
        handler.setResult(result);
        return handler;
    }

    @Override
    public void addSummaryRows(List<ActionDescriptor> rows) {
        rows.add(new ActionDescriptor("Garbage collector mode", mode.getLabel()));
        rows.add(new ActionDescriptor("Allocations of", getClassFilterName()));
        super.addSummaryRows(rows);
    }

    private String getClassFilterName() {
        // A null filter stands for every class and is shown as All classes.
        return classFilter == null ? "All classes" : classFilter.toString();
    }

    @Override
    public void onSelect(CallTreeModel model) {
        // Base selection handling runs first; the loop below then overwrites the model total.
        super.onSelect(model);

        // For recursive views, the model total becomes the sum of the total values of every
        // CallTreeViewNode in a depth-first walk, the root included. Example: a root of 100 with
        // children of 60 and 40 gives 200, because parents and children are both added.
        if (aggregated) {
            long totalSize = 0L;

            Enumeration e = ((DefaultMutableTreeNode) model.getRoot()).depthFirstEnumeration();
            while (e.hasMoreElements()) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
                if (n instanceof CallTreeViewNode) {
                    totalSize += ((CallTreeViewNode) n).getTotalValue();
                }
            }

            model.setTotalValue(totalSize);
        }
    }

    @Override
    public boolean canExpand() {
        // Recursive views cannot be expanded.
        return !aggregated;
    }

    @Override
    public void addActions(List<AnalysisAction> actions, AllocationResolver host, AnalysisAction linkedAction) {
        // The show-classes action goes ahead of the inherited actions.
        actions.add(new ShowClassesAction(host, false));

        super.addActions(actions, host, linkedAction);
    }

    @Override
    public void onCreate(SessionFrame frame) {
        super.onCreate(frame);

        // The memory view is refreshed with both flags true before the controller flushes data;
        // keep this order when changing either call.
        MemoryView view = frame.getMainPanel().getView(MemoryView.class);
        view.refreshViews(true, true);

        frame.getController().flushData();
    }

    public String describeView(SessionFrame frame) {
        // With auto-update on, the label is built from the scope and class filter name. Otherwise
        // it reuses the label of the memory view's allocation call tree.
        if (frame.getSessionConf().isAutoUpdateAllocationViews()) {
            return AllocationLabels.describeAllocations(mode, getClassFilterName(), true, frame);
        } else {
            return frame.getMainPanel().getView(MemoryView.class).getAllocationCallTree().getLabel();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AllocationsView)) return false;
        // Beyond the base comparison, only the recursive flag, the scope and the class filter
        // count; request, result and view kind do not.
        if (!super.equals(obj)) return false;

        AllocationsView that = (AllocationsView) obj;

        if (aggregated != that.aggregated) return false;
        if (mode != that.mode) return false;
        if (classFilter != null ? !classFilter.equals(that.classFilter) : that.classFilter != null) return false;

        return true;
    }

    @Override
    public AbstractAnalysis createFor(DefaultMutableTreeNode otherParent, List items, ViewState state) {
        // Goes through copyWith, so the copy also receives the request and result.
        return copyWith(otherParent, items, state);
    }
}
