/*
 * Supplies the hot-spot parts of a legend-aware tree component built on LegendTreeNodeBase: the
 * progress and termination texts, the row mapper, the node label prefix and the legend entries.
 * addNodeLegend casts getView() to HotSpotView, so this class expects to be built with a
 * HotSpotView, as HotSpotView.createLegendRenderer does. Both legend methods add their hot spot
 * entries to the builder; only addNodeLegend then also hands the builder to the base class.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.core.source.naming.MethodGrouping;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.base.stacktrace.display.BarStyle;
import com.zendeno.frontend.base.stacktrace.display.IconElement;
import com.zendeno.frontend.base.stacktrace.display.Icons;
import com.zendeno.frontend.base.stacktrace.display.legend.LegendBuilder;
import com.zendeno.frontend.base.stacktrace.display.legend.LegendEntry;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CallTreeView;
import com.zendeno.frontend.toplevel.common.calltree.RowMapperBase;
import com.zendeno.frontend.toplevel.common.renderers.DurationChart;
import com.zendeno.frontend.threadtree.LegendTreeNodeBase;

public class HotSpotBacktraceTab extends LegendTreeNodeBase
{
    public HotSpotBacktraceTab (CallTreeView view)
    {
        super(view);
    }

    @Override
    protected String getCalculatingMessage ()
    {
        return "Calculating backtraces";
    }

    @Override
    protected String getTerminatedMessage ()
    {
        return "Hotspot backtraces are unavailable because the profiled JVM has terminated";
    }

    @Override
    protected boolean supportsThroughNodes ()
    {
        return false;
    }

    @Override
    protected RowMapperBase createRowMapper (CallTreeView view)
    {
        return new HotSpotRowMapper(view);
    }

    @Override
    protected String getNodeLabel ()
    {
        // Uses the same invocationPrefix, with its trailing space, that HotSpotInvocationNode
        // returns as record details, so labels and record details start with the same text.
        return HotSpotInvocationNode.invocationPrefix + super.getNodeLabel();
    }

    @Override
    public void addBarLegend (LegendBuilder builder)
    {
        // Self time bar entry for top-level nodes. format fills the {0} placeholder with
        // MethodGrouping.ADD_TO_CALLING_CLASS. threadStatusLegend is appended after formatting, so
        // any braces in it are never read as placeholders.
        builder.add(LegendEntry.create(DurationChart.BAR, CommonViewsMessages.getString("legend.hot.spot.self.time"),
                CommonViewsMessages.buildHtml("legend.hot.spot.self.time",
                        "The time that was spent in the hot spot for the selected thread status." +
                                " \"Self time\" means that calls to profiled classes are always excluded" +
                                " in the time measurement." +
                                " This type of size bar only occurs <b>for top-level nodes</b>." +
                                "<p>Hot spots can be from unprofiled classes if they were directly called" +
                                " by profiled classes. If \"{0}\" is selected above the hot spot table," +
                                " only profiled classes are shown as hot spots and direct calls into unprofiled" +
                                " classes are also counted as self-time.</p>").format(
                        MethodGrouping.ADD_TO_CALLING_CLASS) + threadStatusLegend));

        // Contribution bar entry for nested nodes; getHtml is given no format arguments, so this
        // text has no placeholders to fill.
        builder.add(LegendEntry.create(BarStyle.CONTRIBUTION, FrontendMessages.getMessage("legend.contribution.to.hotspot"),
                CommonViewsMessages.getHtml("legend.contribution.to.cpu.hotspot",
                        "The time that was contributed to the top-level hot spot by the call stack that starts at the current node" +
                                " and extends to the hot spot." +
                                " This type of size bar only occurs <b>for nested nodes</b> and not for top-level nodes." +
                                "<p>In the view settings you can configure whether the length of the bar shows a percentage with" +
                                " respect to the total time of all hot spots, or a relative contribution to the current hot spot.</p>" +
                                "<p>As with the \"Hot spot self time\" measurement, only the time in the <b>selected thread status</b>" +
                                " is measured.</p>")));
    }

    @Override
    public void addNodeLegend (LegendBuilder builder)
    {
        // The aggregation level picks the word in the choice pattern: 0 gives method, 1 class, 2
        // package and 3 component, so level 1 yields "All invocations to this class have been
        // summed here". The view's node suffix is appended after formatting, and the entry is the
        // only one here given a position, -10.
        AggregationLevel nameFormat = getView().getNameFormat();
        builder.add(LegendEntry.create(HotSpotTreeRenderer.ICON, FrontendMessages.getMessage("legend.hotspot.node"),
                CommonViewsMessages.buildHtml("legend.cpu.hotspot.node",
                        "Node at the top-level of the tree." +
                                " All invocations to this {0,choice,0#method|1#class|2#package|3#component} have been summed here." +
                                "<p>Expanding the node shows you the <b>backtraces</b> that lead to the hot spot view." +
                                " The call direction is inverted with respect to the call tree view, meaning that calls originate" +
                                " from the leaf nodes and progress towards the top.</p>").format(nameFormat.getAggregationLevel()) +
                        ((HotSpotView) getView()).getNodeSuffix()).withPosition(-10));
        // Execution site entry; its text is fixed and takes no format arguments.
        builder.add(LegendEntry.create(new IconElement(Icons.EXECUTION_SITE), CommonViewsMessages.getString("legend.execution.site"),
                CommonViewsMessages.getHtml("legend.execution.site.hotspot",
                        "Here, request tracking has intercepted a call from one JVM to another." +
                                " This information will help you to follow the backtrace across VM boundaries." +
                                " Execution site nodes can only be shown when request tracking is enabled.")));
        // The base class entries are added after the two hot spot entries above.
        super.addNodeLegend(builder);
    }
}
