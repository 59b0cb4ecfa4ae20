/*
 * Shows a call tree for one probe, with settings taken from a ProbeModel. createNode sends a
 * PAYLOAD_CALLTREE_UPDATE request to the agent and returns the tree from the reply. createIconNode
 * and createTextNode render its nodes with probe node classes. In live mode (context not
 * detached), createStyle supplies a SessionFilterPanel. decorate then turns that panel into
 * liveFilter, which acceptsName and isCollapsible consult. totalMode separates the totals view
 * from the default view: it sets whether the view is groupable or refreshable, the tooltip, and
 * which probe view is reactivated when this one is removed.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.nodes.ItemHost;
import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.filter.ProbeClassFilter;
import com.zendeno.agent.probe.filter.ProbeFilterContext;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.PayloadCallTreeRequest;
import com.zendeno.core.calltree.request.TrackingRequest;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.snapshot.CallTreeUpdate;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.display.units.TimeScale;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.async.hotspots.AbstractCallTreeView;
import com.zendeno.frontend.bookmarks.SessionFilterPanel;
import com.zendeno.frontend.calltree.legend.FilterConverter;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.NodeReference;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.callstack.view.CallTreeNodeText;
import com.zendeno.frontend.d.display.DataFilter;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.hiddennodes.HiddenNodeFilter;
import com.zendeno.frontend.hotspots.ProbeNode;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProbePanel;
import com.zendeno.frontend.probes2.nodes.ProbeCallTreeNode;
import com.zendeno.frontend.probes2.nodes.ProbeTimeNode;
import com.zendeno.frontend.probes2.views.ProbeDefaultView;
import com.zendeno.frontend.probes2.views.ProbeTotalsView;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.treenodes.IconTreeNode;
import com.zendeno.frontend.ui.stats.AbstractStatsNode;
import com.zendeno.frontend.ui.stats.NodeSource;
import com.zendeno.frontend.ui.stats.PanelContext;
import com.zendeno.settings.Probe2;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class CallTreeView extends TimesNode
{
    private ProbeModel probe;
    /**
     * True for the totals variant: makes the view groupable but not refreshable, and makes
     * removeFromTree switch the probe panel back to ProbeTotalsView.
     */
    private boolean totalMode;
    /**
     * Built by decorate only in live mode and reset to null otherwise; while non-null it replaces
     * the superclass name check in acceptsName.
     */
    private ProbeClassFilter liveFilter;

    public CallTreeView(DefaultMutableTreeNode root, ActionContext context, ProbeModel probe, List<ObjectLocation> paths, AggregationLevel level, Set<ThreadRecord> threads, CallTreeScope ts, Object filter, Node2 states, TrackingSet data, com.zendeno.frontend.calltree2.CallTreeView parent, ProbeFilterContext filters, String label, DataFilter currentFilter, List<HiddenNodeFilter> hiddenFilters, long duration, CommonNamedRecordingAction recording, boolean totalMode)
    {
        super(root, context, paths, level, threads, ts, filter, states, data, parent, filters, label, currentFilter, null, hiddenFilters, duration, recording);
        this.probe = probe;
        this.totalMode = totalMode;
    }

    public ProbeModel getTreeView()
    {
        return probe;
    }

    @Override
    public CallTreeNode2 createNode(AgentConnection connection, Consumer<TrackingRequest<?>> conf)
    {
        // The request carries the probe name from the model, so the agent returns payload data for
        // that probe only.
        PayloadCallTreeRequest tr = new PayloadCallTreeRequest(getAggregation(), getSelectedThreads(), getThreadStatus(), probe.getProbeName(), getAllFrames(), true);
        conf.accept(tr);
        // The probe filter context is set after the callback has run, so the view's own filters
        // are what get sent.
        tr.setProbe(getProbe());
        CallTreeUpdate update = connection.executeSync(CommandType.PAYLOAD_CALLTREE_UPDATE, buildRequest(tr), CallTreeUpdate.class);
        // A null reply from executeSync yields a null tree instead of an exception.
        if (update != null)
            return update.getCallTree();
        return null;
    }

    @Override
    public boolean isGroupable()
    {
        return totalMode;
    }

    @Override
    public boolean isFilterable()
    {
        return false;
    }

    @Override
    protected IconTreeNode createIconNode(CallTreeNode2 node, ThreadTreeModel md)
    {
        return new ProbeNode(node, md);
    }

    @Override
    protected CallTreeNodeText createTextNode(CallTreeNode2 node, ThreadTreeModel md)
    {
        return new ProbeCallTreeNode(node, md);
    }

    @Override
    public void decorate(ViewFilterPanel filterPanel)
    {
        super.decorate(filterPanel);
        // The cast below relies on createStyle having returned a SessionFilterPanel, which it does
        // whenever isLiveMode is true.
        if (isLiveMode())
        {
            // Snapshots the panel's current settings as a class filter; decorate must run again
            // for later panel changes to reach acceptsName.
            this.liveFilter = FilterConverter.convert(filterPanel).build();
            ((SessionFilterPanel) filterPanel).applyComboItems();
        }
        else
            this.liveFilter = null;
    }

    @Override
    public AbstractStatsNode createSubItem(NodeSource source, ScaleOption option, PanelContext context)
    {
        // Drilling into the time node is allowed only when allowsDrill says the probe is timed;
        // the self column is hidden in the detailed display.
        return new ProbeTimeNode(source, context, (TimeScale) option, allowsDrill())
        {
            @Override
            protected boolean showsSelf()
            {
                return !isDetailed();
            }
        };
    }

    @Override
    public boolean isExpandable()
    {
        return false;
    }

    @Override
    public void removeFromTree(FrontendContext ctx)
    {
        // After the superclass removal, the probe panel's active view is reset to match this
        // view's mode. The cast chain assumes the window's current panel item is an ItemHost whose
        // target is a ProbePanel.
        super.removeFromTree(ctx);
        ((ProbePanel) ((ItemHost) ctx.getWindowManager().getPanel().getItem()).getTarget()).getProbeModel().getView().setActiveView(totalMode ? ProbeTotalsView.class : ProbeDefaultView.class);
    }

    @Override
    public String formatName(String node)
    {
        return probe.formatLabel(node);
    }

    @Override
    public Icon getIcon(String name)
    {
        return probe.getNodeIcon(name);
    }

    @Override
    public ViewFilterPanel createStyle(AbstractCallTreeView<?, ?> common)
    {
        // Detached sessions keep the superclass panel; live ones get a session panel keyed by the
        // probe id, so filter settings stay separate per probe.
        if (!isLiveMode())
            return super.createStyle(common);
        SessionFilterPanel sfp = new SessionFilterPanel(common.getTitle(), true, false);
        sfp.setFilterKey(probe.getId());
        return sfp;
    }

    @Override
    public boolean acceptsName(String name)
    {
        if (liveFilter != null)
            return liveFilter.matchesName(name);
        return super.acceptsName(name);
    }

    @Override
    public boolean isCollapsible()
    {
        // Collapsing is offered only when a live filter exists and actually restricts names.
        return liveFilter != null && !liveFilter.isUnfiltered();
    }

    @Override
    public String getIdentifier()
    {
        return CallTreeNode.IDENTIFIER;
    }

    @Override
    public Probe2 findModelFor(NodeReference node)
    {
        // If the superclass finds no model, a probes2.ProbeNode can still supply its probe type;
        // any other ProbeModel leaves the result null.
        Probe2 resolved = super.findModelFor(node);
        if (resolved == null)
        {
            if (probe instanceof com.zendeno.frontend.probes2.ProbeNode)
                resolved = ((com.zendeno.frontend.probes2.ProbeNode) probe).getProbeType();
        }
        return resolved;
    }

    @Override
    public boolean allowsDrill()
    {
        // With a probe definition, drilling is allowed exactly when the probe is timed; without
        // one the superclass decides.
        ProbeConfig cfg = probe.getProbeDef();
        if (cfg != null)
            return !cfg.isUntimed();
        return super.allowsDrill();
    }

    @Override
    public boolean isRefreshable()
    {
        return !totalMode;
    }

    @Override
    public String getTooltip()
    {
        return probe.getTitle(totalMode);
    }

    public CallTreeView copyWith2(DefaultMutableTreeNode root, List<ObjectLocation> model, Node2 stateHolder, ActionContext view)
    {
        // Creates a twin that shares this view's probe model, aggregation, thread settings,
        // filters, duration, recording action and totalMode, but has the given root, locations,
        // state node and context.
        return new CallTreeView(root, view, getTreeView(), model, getAggregation(), getSelectedThreads(), getThreadStatus(), getThreadSelection(), stateHolder, getStateHolder(), getParentModel(), getProbe(), getLabel(), getViewState(), getExtraFilters(), getDuration(), getRecordingAction(), totalMode);
    }

    private boolean isLiveMode()
    {
        // Live means the frontend context is still attached to a session; this choice drives both
        // createStyle and decorate.
        return !getContext().isDetached();
    }

    @Override
    public TimesNode copyWith(DefaultMutableTreeNode root, List list, Node2 resolved, ActionContext c)
    {
        // Both copy entry points delegate to copyWith2, so every copy stays a CallTreeView with
        // the same totalMode.
        return copyWith2(root, list, resolved, c);
    }

    @Override
    public TreeNodeItem withNodes(DefaultMutableTreeNode root, List list, Node2 resolved, ActionContext c)
    {
        return copyWith2(root, list, resolved, c);
    }
}
