/*
 * Builds a probe call tree by sending a periodic request, named after the probe model, as a
 * payload call tree update and returning the tree from the reply. When the keep-selection option
 * is false, CPU recording counts as off. In that case createRowModel supplies a FilterTable keyed
 * to the probe kind, applyConfig builds a name filter from it, and acceptsName and isSortable rely
 * on that filter. Labels, icons, visibility and the fallback call-site type come from the probe
 * model.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.state.ViewState;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.config.ProbeDefinition;
import com.zendeno.agent.probe.config.ViewFilterBuilder;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.protocol.AgentCommand;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.PeriodicRequest;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.protocol.snapshot.PayloadResult;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ScopedFilter;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.calltree.TreeFilters;
import com.zendeno.frontend.stacktrace.FilterTable;
import com.zendeno.frontend.calltree.collapse.CallTreeAnalysis;
import com.zendeno.frontend.calltree2.AbstractCallTreeEntry;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.calltree.model.CallTreeModel;
import com.zendeno.frontend.views.calltree.model.CallTreeViewNode;
import com.zendeno.frontend.calltree2.PayloadTreeNode;
import com.zendeno.frontend.treeview2.TreeNode2;
import com.zendeno.frontend.j.icons.Probe;
import com.zendeno.frontend.j.icons.ProbePanel;
import com.zendeno.frontend.j.icons.TypedNode;
import com.zendeno.frontend.view.action.CallTreeAction;
import com.zendeno.frontend.probecalltree.FlaggedTreeNode;
import com.zendeno.frontend.probecalltree.NonCollapsibleNode;
import com.zendeno.settings.ProbeType;
import com.zendeno.view.config.option.TimeUnit2;

import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Analysis target for the call tree of a probe, requested as a payload call tree update.
 */
public class UntimedTreeView extends AbstractTimeView {

    /**
     * Probe model supplying the request name, labels, icons, kind, definition and fallback
     * call-site type.
     */
    private Probe viewModel;
    /**
     * Name filter built by applyConfig while CPU recording counts as off, and null otherwise; when
     * it is null, acceptsName defers to the base class.
     */
    private ViewFilterBuilder probe2;

    public UntimedTreeView(DefaultMutableTreeNode parentNode, AnalysisOptions options, Probe viewModel,
                           List<ObjectLocation> items, AggregationLevel statistics, Set<Long> threadIds,
                           ThreadStatus2 threadStatus, Object threadSelection, ViewState viewState, ProbeSelection selection,
                           CallTreeContext probes, ProbeDefinition probeType, String name, ScopedFilter viewConfig) {
        super(parentNode, options, items, statistics, threadIds, threadStatus, threadSelection, viewState, selection, probes, probeType,
            name, viewConfig);

        this.viewModel = viewModel;
    }

    public Probe getViewModel() {
        return viewModel;
    }

    @Override
    public CallTreeNode buildCallTree(ProfilingController controller) {
        // The probe name and merged view filters go into the request. applyDefaults then adds
        // state and probes before it is sent.
        PeriodicRequest request = new PeriodicRequest(getStatistics(), getThreadIds(), getThreadStatus(), viewModel.getName(),
            getMergedFilters(), true);

        request.setProbeFilter(getProbe());

        PayloadResult result = controller.sendRequest(AgentCommand.PAYLOAD_CALLTREE_UPDATE, applyDefaults(request), PayloadResult.class);
        // A null reply gives a null tree.
        if (result != null) {
            return result.getTree();
        } else {
            return null;
        }
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    protected TreeNode2 createBasicNode(CallTreeNode node, CallTreeModel treeModel) {
        return new NonCollapsibleNode(node, treeModel);
    }

    @Override
    public void applyConfig(ViewFilterPanel filterPanel) {
        super.applyConfig(filterPanel);

        // In this branch the panel must be a FilterTable, which createRowModel returns under the
        // same condition. The table's items are committed after the filter has been built from it.
        if (isCpuDisabled()) {
            probe2 = TreeFilters.toProbeFilter(filterPanel).build();
            ((FilterTable) filterPanel).commitModelItems();
        } else {
            // Clearing the filter makes acceptsName defer to the base class and makes isSortable
            // return false.
            probe2 = null;
        }
    }

    @Override
    public AbstractCallTreeEntry createPresenter(CallTreeViewNode node) {
        // The split mode unit is cast to TimeUnit2, and visibility comes from isVisible below.
        return new FlaggedTreeNode(node, null, (TimeUnit2) node.getSplitMode().getUnit(), isVisible()) {
            @Override
            protected boolean isTotal() {
                // Nodes that are not tracked are shown as totals.
                return !isTracked();
            }
        };
    }

    @Override
    public boolean isAggregated() {
        return false;
    }

    @Override
    public void attachPanel(SessionFrame frame) {
        // Base attachment runs first. The current panel's content must be a ProbePanel, whose
        // detail then switches to the call tree view.
        super.attachPanel(frame);
        ((ProbePanel) frame.getMainPanel().getCurrentPanel().getContent()).getProbe().getDetail().selectView(CallTreeAction.class);
    }

    @Override
    public String formatLabel(String key) {
        return viewModel.toStyledLabel(key);
    }

    @Override
    public Icon iconFor(String key) {
        return viewModel.getIconFor(key);
    }

    @Override
    public ViewFilterPanel createRowModel(CallTreeAnalysis<?, ?> handler) {
        if (!isCpuDisabled()) {
            return super.createRowModel(handler);
        }

        // The FilterTable is keyed to the probe model's kind; applyConfig later casts the panel
        // back to this type.
        FilterTable filterTable = new FilterTable(handler.getTree(), true, false);
        filterTable.setCurrentKey(viewModel.getKind());
        return filterTable;
    }

    @Override
    public boolean acceptsName(String name) {
        if (probe2 != null) {
            return probe2.accepts(name);
        }

        return super.acceptsName(name);
    }

    @Override
    public boolean isSortable() {
        // Only a filter that exists and is not empty makes the view sortable.
        return probe2 != null && !probe2.isEmpty();
    }

    @Override
    public String getFilterLabel() {
        return "without CPU recording";
    }

    @Override
    public ProbeType findCallSite(PayloadTreeNode node) {
        ProbeType site = super.findCallSite(node);
        // If the base finds no call site and the model is a TypedNode, the model's own type is
        // used; otherwise the result stays null.
        if (site == null && viewModel instanceof TypedNode) {
            site = ((TypedNode) viewModel).getType();
        }

        return site;
    }

    @Override
    public boolean isVisible() {
        // A definition decides when present: untimed definitions are not visible. Without one, the
        // base class decides.
        Probe3 definition = viewModel.getDefinition();
        if (definition != null) {
            return !definition.isUntimed();
        }

        return super.isVisible();
    }

    public UntimedTreeView copyWith(DefaultMutableTreeNode parentNode, List<ObjectLocation> items, ViewState state) {
        return new UntimedTreeView(parentNode, getOptions(), getViewModel(), items, getStatistics(), getThreadIds(), getThreadStatus(),
            getThreadSelection(), getPanel(), getState(), getSession(), getProbe(), getTitle(), getViewConfig());
    }

    private boolean isCpuDisabled() {
        // CPU recording counts as off whenever the keep-selection option is false.
        return !getOptions().isKeepSelection();
    }

    @Override
    public AbstractTimeView copyWithNode(DefaultMutableTreeNode otherParent, List items, ViewState viewState) {
        // Both copy paths go through copyWith. The copy starts without a probe filter until
        // applyConfig runs on it.
        return copyWith(otherParent, items, viewState);
    }

    @Override
    public AbstractAnalysis createFor(DefaultMutableTreeNode otherParent, List items, ViewState state) {
        return copyWith(otherParent, items, state);
    }
}
