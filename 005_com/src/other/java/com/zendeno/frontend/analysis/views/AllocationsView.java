/*
 * A call-tree item for allocation data. createNode builds a LimitedAllocTreeRequest from the
 * liveness mode, class filter and tree mode, lets the caller adjust it, and sends it as
 * ALLOCATION_UPDATE. It keeps both that request and the returned root, and copies carry them over.
 * The aggregated flag switches several behaviours together: whether the item has children, shows a
 * totals column, is visible in the tree and can be refreshed. When aggregated, prepare also writes
 * the sum of all self values into the root. equals adds aggregated, liveness mode and class filter
 * to the superclass comparison.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.agent.probe.filter.ProbeFilterContext;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.alloctree.LimitedAllocTreeRequest;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.calltree.request.TrackingRequest;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.alloctree.AllocTreeMode;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.snapshot.ObjectSizeData;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.allocation3.AllocationInfoView;
import com.zendeno.frontend.allocation3.AllocationSelectionPanel;
import com.zendeno.frontend.allocation3.AllocationTreeNode;
import com.zendeno.frontend.allocation3.SizeAllocationTreeModel;
import com.zendeno.frontend.allocation4.ShowClassesAction;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeSection;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.d.display.DataFilter;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.hiddennodes.HiddenNodeFilter;
import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.settings3.AllocationCallTreeSettingsPanel;
import com.zendeno.frontend.settings3.AllocationHotSpotsSettingsPanel;
import com.zendeno.frontend.settings3.ConfigurableViewPanel;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.ui.stats.AbstractStatsNode;
import com.zendeno.frontend.ui.stats.NodeSource;
import com.zendeno.frontend.ui.stats.PanelContext;
import com.zendeno.settings.ViewSettings;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.display.units.SizeScale;
import com.zendeno.frontend.async.hotspots.AbstractCallTreeView;

import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class AllocationsView extends TreeNodeItem
{
    private final LivenessMode livenessMode;
    private final ClassFilter allocationsOf;
    private final boolean aggregated;

    /**
     * The last request sent; null until createNode runs or a copy passes one in through setQuery.
     */
    private LimitedAllocTreeRequest query;
    /**
     * Root of the last successful reply; a null reply leaves the previous value in place.
     */
    private CallTreeNode2 cachedResult;
    private final AllocTreeMode filter2;

    public AllocationsView(DefaultMutableTreeNode root, ActionContext view, List<ObjectLocation> paths, AggregationLevel aggregationLevel, LivenessMode livenessMode, ClassFilter allocationsOf, boolean aggregated, Node2 states, TrackingSet tracking, com.zendeno.frontend.calltree2.CallTreeView parent, ProbeFilterContext filters, String label, DataFilter currentFilter, HotSpotConfig settings, List<HiddenNodeFilter> hiddenFilters, long duration, CommonNamedRecordingAction recording, AllocTreeMode filter2)
    {
        super(root, view, paths, aggregationLevel, states, tracking, parent, filters, label, currentFilter, settings, hiddenFilters, duration, recording);
        this.livenessMode = livenessMode;
        this.allocationsOf = allocationsOf;
        this.aggregated = aggregated;
        this.filter2 = filter2;
    }

    public LimitedAllocTreeRequest getQuery()
    {
        return query;
    }

    public void setQuery(LimitedAllocTreeRequest query)
    {
        this.query = query;
    }

    public ClassFilter getAllocationsOf()
    {
        return allocationsOf;
    }

    @Override
    public String getTitle()
    {
        return FrontendMessages.getMessage("allocations.column");
    }

    @Override
    public String getDescription()
    {
        return FrontendMessages.getMessage("allocations.abbreviation");
    }

    @Override
    public boolean isExpandable()
    {
        return false;
    }

    @Override
    public boolean hasChildren()
    {
        return aggregated;
    }

    public CallTreeNode2 getCachedResult()
    {
        return cachedResult;
    }

    protected void setCachedResult(CallTreeNode2 cachedResult)
    {
        this.cachedResult = cachedResult;
    }

    @Override
    public CallTreeNode2 createNode(AgentConnection connection, Consumer<TrackingRequest<?>> conf)
    {
        // The callback runs after the settings are applied and before sending, so any change it
        // makes is part of the stored query.
        query = (LimitedAllocTreeRequest) applySettings(new LimitedAllocTreeRequest(false, getAggregation(), livenessMode, null, null, allocationsOf, true, getAllFrames())).setSampled(true).setMode(filter2);
        conf.accept(query);
        ObjectSizeData osd = connection.executeSync(CommandType.ALLOCATION_UPDATE, query, ObjectSizeData.class);
        if (osd != null)
        {
            cachedResult = osd.getRoot();
            return cachedResult;
        }
        return null;
    }

    private LimitedAllocTreeRequest applySettings(LimitedAllocTreeRequest atr)
    {
        // Sort order comes from the state holder, and tracking options come from the tracking set.
        atr.setSortOrder(getStateHolder());
        atr.setTracking(getTrackingOptions().getTracking());
        return atr;
    }

    @Override
    public CallTreeNode createTreeNode(CallTreeNode2 node, ThreadTreeModel md, boolean detailed)
    {
        return new AllocationTreeNode(node, md);
    }

    @Override
    public ScaledViewSettings createSummary(ViewSettings settings, boolean detailed)
    {
        // The detailed display uses the misc settings; the tree display uses the allocation
        // monitor's settings.
        return detailed ? settings.getMiscSettings() : settings.getAllocationsMonitorView();
    }

    @Override
    public ConfigurableViewPanel createDetailPanel(FrontendContext ctx, boolean detailed)
    {
        return detailed ? new AllocationHotSpotsSettingsPanel(ctx) : new AllocationCallTreeSettingsPanel(ctx, false);
    }

    @Override
    public TreeCellRenderer createCellRenderer(CallTreeSection section)
    {
        return new AllocationInfoView(section);
    }

    @Override
    public String getAlertMessage()
    {
        return CommonMessages.getString("hotspot.type.self.allocations");
    }

    @Override
    public String getSubtitle()
    {
        return CommonMessages.getString("hotspot.type.total.allocations");
    }

    @Override
    public boolean isGroupable()
    {
        return true;
    }

    @Override
    public StatisticsUnit createFilter()
    {
        return StatisticsUnit.SIZE;
    }

    @Override
    public HotSpotType createSummary()
    {
        return HotSpotType.ALLOCATIONS;
    }

    @Override
    public AbstractStatsNode createSubItem(NodeSource source, ScaleOption option, PanelContext context)
    {
        // Self sizes are always shown; totals appear only for the aggregated variant.
        return new SizeAllocationTreeModel(source, context, (SizeScale) option)
        {
            @Override
            protected boolean showsTotals()
            {
                return AllocationsView.this.aggregated;
            }

            @Override
            protected boolean showsSelf()
            {
                return true;
            }
        };
    }

    @Override
    public ThreadSelection createActionTarget()
    {
        return CallTreeSection.ALL_THREADS;
    }

    public AllocationsView copyWith(DefaultMutableTreeNode node, List<ObjectLocation> list, com.welneria.framework.gui.nodes.Node2 fm, ActionContext c)
    {
        // The copy takes the last query and cached root along with its settings, so both stay
        // available on the new item.
        AllocationsView rv = new AllocationsView(node, c, list, getAggregation(), livenessMode, allocationsOf, aggregated, fm, getStateHolder(), getParentModel(), getProbe(), getLabel(), getViewState(), getSettings(), getExtraFilters(), getDuration(), getRecordingAction(), filter2);
        rv.setQuery(query);
        rv.setCachedResult(cachedResult);
        return rv;
    }

    @Override
    public void addParameters(List<ItemDescriptor> parameters)
    {
        // This item's two parameters are listed before those of the superclass.
        parameters.add(new ItemDescriptor(LivenessMode.RADIO_LABEL, "livenessMode", livenessMode.getLabel()));
        parameters.add(new ItemDescriptor(FrontendMessages.getMessage("allocations.of.parameter.label"), "allocationsOf", getAllocationsOfText()));
        super.addParameters(parameters);
    }

    private String getAllocationsOfText()
    {
        // A null class filter means all classes and is shown with the shared all-classes label.
        return allocationsOf == null ? ClassFilter.ALL_CLASSES_LABEL : allocationsOf.toString();
    }

    @Override
    public void prepare(ThreadTreeModel model)
    {
        // The root's value is replaced only for the aggregated variant.
        super.prepare(model);
        if (aggregated)
        {
            // the root value becomes the sum of all self values in the tree
            long total = 0;
            // The depth-first walk covers every node, root included, and nodes that are not
            // CallTreeNodes are skipped. Example: self values 5, 3 and 2 give a root value of 10.
            Enumeration enumeration = ((DefaultMutableTreeNode) model.getRoot()).depthFirstEnumeration();
            while (enumeration.hasMoreElements())
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
                if (node instanceof CallTreeNode)
                    total += ((CallTreeNode) node).getSelfValue();
            }
            model.setTimeValue(total);
        }
    }

    @Override
    public boolean isVisibleInTree()
    {
        return !aggregated;
    }

    @Override
    public void addMenuItems(List<NodeAction> items, AbstractCallTreeView<?, ?> view, NodeAction action, boolean isReverse)
    {
        // The show-classes entry is added only when the view's header is checked, ahead of the
        // superclass entries.
        if (view.isHeaderChecked())
            items.add(new ShowClassesAction(view, false));
        super.addMenuItems(items, view, action, isReverse);
    }

    @Override
    public void onOpen(FrontendContext ctx)
    {
        // Opening the item refreshes the memory section's allocation view first and then the view
        // manager.
        super.onOpen(ctx);
        ctx.getWindowManager().selectView(MemorySection.class).refreshAllocation(true, true);
        ctx.getViewManager().refresh();
    }

    @Override
    public boolean isRefreshable()
    {
        return !aggregated;
    }

    public String describeSession(FrontendContext ctx)
    {
        // With session filtering on, the label is built from this item's liveness mode and class
        // filter; otherwise it comes from the memory section's allocation view.
        if (ctx.getSessionConf().isFilterEnabled())
            return AllocationSelectionPanel.formatLabel(livenessMode, getAllocationsOfText(), true, ctx);
        else
            return ctx.getWindowManager().selectView(MemorySection.class).getAllocationView().getLabel();
    }

    @Override
    public boolean equals(Object o)
    {
        // Items that differ only in tree mode, query or cached result are equal here.
        if (this == o)
            return true;
        if (!(o instanceof AllocationsView))
            return false;
        if (!super.equals(o))
            return false;
        AllocationsView that = (AllocationsView) o;
        if (aggregated != that.aggregated)
            return false;
        if (livenessMode != that.livenessMode)
            return false;
        if (!Objects.equals(allocationsOf, that.allocationsOf))
            return false;
        return true;
    }

    @Override
    public TreeNodeItem withNodes(DefaultMutableTreeNode root, List model, Node2 stateHolder, ActionContext view)
    {
        // Delegates to copyWith, so the new item keeps this one's query and cached result.
        return copyWith(root, model, stateHolder, view);
    }
}
