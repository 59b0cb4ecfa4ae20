/*
 * Supplies the legend of the call tree view: the texts for loading and terminated states, the time
 * bars, the node icons and the inherited-time marker. Each entry pairs an icon or text with a
 * localized title and HTML help that CommonMessages builds from a key and a fallback text.
 * Patterns with {n,comment:icon} placeholders are formatted with icon HTML so the help shows the
 * icons inline. addLegendEntries interleaves its own entries with the base entries and a payload
 * hook, and collectSelection extends the base selection with inherited-prefix matches and the
 * context's selection.
 */
package com.zendeno.frontend.callstack.view;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.calltree.legend.SizeBarIcon;
import com.zendeno.frontend.calltree.legend.TypedIconNode;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.callstack.nodes.AbstractNodeLegend;
import com.zendeno.frontend.calltree2.CallTreeContext;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public class CallTreeLegend extends AbstractNodeLegend {
    /**
     * Shared by the self time bar entry and the inherited entry, so both explain self time with
     * the same text.
     */
    private static final String selfTimeLegend = CommonMessages.getHtml(
        "legend.self.value",
        "The self time measurement is the time that is taken by the node " +
        "<b>excluding the time spent in nested nodes</b>. As with the " +
        "\"Total time\" measurement, only the time in the <b>selected " +
        "thread status</b> is measured." +
        "<p>For unprofiled classes, the self time includes calls into " +
        "other unprofiled classes.</p>");


    /**
     * The context supplies the aggregation level used for the icons and the final step of
     * collectSelection.
     */
    public CallTreeLegend(CallTreeContext context) {
        super(context);
    }


    @Override
    protected String getLoadingText() {
        return "Expecting call tree information";
    }


    @Override
    protected String getMissingText() {
        return "Further call tree information is unavailable because the profiled JVM has terminated";
    }


    @Override
    protected boolean isPayloadRecording() {
        return true;
    }


    @Override
    public void addTimeLegends(LegendSection builder) {
        // Only this entry's help gets threadStatusLegend from the base legend appended; the self
        // time entry uses selfTimeLegend alone.
        builder.addEntry(
            LegendEntry.ofIcon(
                SizeBarIcon.NEGATIVE_ICON, CommonMessages.getString("legend.total.time.in.nested.nodes"),
                CommonMessages.getHtml(
                    "legend.total.time.in.nested.nodes",
                    "The time spent in the node <b>for the selected thread status</b> and <b>including nested " +
                    "nodes</b>. If no self time bar is visible, then most of the time is spent in the nested nodes.") +
                threadStatusLegend));
        builder.addEntry(
            LegendEntry.ofIcon(
                SizeBarIcon.ALLOCATION_ICON, CommonMessages.getString("legend.self.time"),
                selfTimeLegend));
    }


    @Override
    public void addLegendEntries(LegendSection builder) {
        AggregationLevel level = getContext().getAggregationLevel();
        // The three exceptional-method entries are added only at method aggregation; other levels
        // go straight to the payload hook.
        if (level == AggregationLevel.METHOD) {
            // The help for separately recorded runs embeds the merged-run icon so readers can tell
            // the two node kinds apart.
            builder.addEntry(
                LegendEntry.ofIcon(
                    new TypedIconNode(NodeIcons.exceptionalIcon),
                    CommonMessages.getString("legend.exceptional.method.run"),
                    CommonMessages.buildHtml(
                        "legend.exceptional.method.run",
                        "For methods that are configured as exceptional methods in the \"Filters\" section of the " +
                        "session settings dialog, the <b>slowest wall time invocations are recorded separately</b>. " +
                        "The maximum number of separately recorded calls and the used thread status for measuring " +
                        "times can be configured in the profiling settings.<p>All other calls are contained in the " +
                        "node for {0,comment:icon}<b>merged</b> non-exceptional method runs.</p>").
                    format(SwingLafUtils.iconHtml(NodeIcons.exceptionalMergedIcon))));
            // The merged-node help has no placeholders, so it uses getHtml rather than buildHtml
            // with format.
            builder.addEntry(
                LegendEntry.ofIcon(
                    new TypedIconNode(NodeIcons.exceptionalMergedIcon),
                    CommonMessages.getString("legend.merged.non.exceptional"),
                    CommonMessages.getHtml(
                        "legend.merged.non.exceptional",
                        "For methods that are configured as exceptional methods in the \"Filters\" section of the " +
                        "session settings dialog, this node contains <b>all non-exceptional method runs</b> that " +
                        "are not part of the capped number of slowest wall time invocations." +
                        "<p>A previously separate recording can be added to the merged node later on, if it is no " +
                        "longer part of the capped number of slowest invocations.</p>")));
            // There are two placeholders here: {0} takes the merged icon and {1} the separate
            // exceptional icon, matching the argument order of format.
            builder.addEntry(
                LegendEntry.ofIcon(
                    new TypedIconNode(NodeIcons.exceptionalCurrentIcon),
                    CommonMessages.getString("legend.current.exceptional"),
                    CommonMessages.buildHtml(
                        "legend.current.exceptional",
                        "For methods that are configured as exceptional methods in the \"Filters\" section of the " +
                        "session settings dialog, this node contains a call that is currently in progress." +
                        "<p>At this point it has <b>not been decided yet</b> whether it will be added to the " +
                        "{0,comment:icon} <b>merged</b> node, or if it will be retained as a " +
                        "{1,comment:icon} <b>separate</b> exceptional run.</p>").format(
                        SwingLafUtils.iconHtml(NodeIcons.exceptionalMergedIcon),
                        SwingLafUtils.iconHtml(NodeIcons.exceptionalIcon))));
        }
        // The payload hook runs between the exceptional entries and the request-tracking site
        // entries.
        addPayloadLegend(builder);
        // Request-tracking entries for split call trees: first the execution site, then a node
        // that is both a call site and an execution site.
        builder.addEntry(
            LegendEntry.ofIcon(
                new TypedIconNode(NodeIcons.executionSiteIcon),
                CommonMessages.getString("legend.execution.site"),
                CommonMessages.buildHtml(
                    "legend.execution.site.call.tree",
                    "Request tracking has intercepted a call from one JVM to another. The <b>call tree is split</b> " +
                    "for each distinct call site/execution site pair, so you can analyze the invocation in isolation." +
                    "<p>Clicking on the hyperlink will take you to the {0,comment:icon} call site. The ZendeNo " +
                    "window with the other JVM will be activated.</p>").format(SwingLafUtils.iconHtml(NodeIcons.callSiteIcon))));
        // {0} gets the call site icon and {1} the execution site icon.
        builder.addEntry(
            LegendEntry.ofIcon(
                new TypedIconNode(NodeIcons.callAndExecutionSiteIcon),
                CommonMessages.getString("legend.execution.and.call.site"),
                CommonMessages.buildHtml(
                    "legend.execution.and.call.site",
                    "This node is both a {0,comment:icon} call site as well as an {1,comment:icon} execution site. " +
                    "It is invoked from another JVM and then starts a request on a different JVM.").format(
                    SwingLafUtils.iconHtml(NodeIcons.callSiteIcon), SwingLafUtils.iconHtml(NodeIcons.executionSiteIcon))));
        // Base entries are placed after the site entries and before the direct-call and error
        // entries.
        super.addLegendEntries(builder);
        // Both this entry and the unrecorded entry take the current aggregation level with their
        // kind, and both get the sort order -10, set after the entry is created.
        builder.addEntry(
            LegendEntry.ofIcon(
                new TypedIconNode(level, TypedIconNode.Kind.DIRECT_CALLS),
                CommonMessages.getString("legend.direct.calls"),
                CommonMessages.getHtml(
                    "legend.direct.calls",
                    "When sampling is used as the method call recording method, all calls that do not traverse " +
                    "at least one profiled method are summed in this node. The total time is shown, but the node " +
                    "does not participate in any percentage calculations and is always shown as the last node " +
                    "in the tree." +
                    "<p>For instrumentation, this information is not available.</p>")).
            setSortOrder(-10));
        builder.addEntry(
            LegendEntry.ofIcon(
                new TypedIconNode(level, TypedIconNode.Kind.ERROR),
                CommonMessages.getString("legend.unrecorded.invocations"),
                CommonMessages.getHtml(
                    "legend.unrecorded.invocations",
                    "Nodes with this icon indicate that method call recording was not performed." +
                    "<p>For async sampling, recording errors occur frequently and the different types of errors are " +
                    "listed in separate nodes below a \"Sampling misses\" container node at the top level.</p>")).
            setSortOrder(-10));
    }


    /**
     * Does nothing in this class; subclasses override it to add their own entries at this point.
     */
    protected void addPayloadLegend(LegendSection builder) {}


    @Override
    public void addInheritedLegend(LegendSection builder) {
        // The inherited entry is keyed by the INHERITED_PREFIX text that CallTreeNodeText writes
        // before inherent times, not by an icon, and it reuses selfTimeLegend.
        super.addInheritedLegend(builder);
        builder.addEntry(
            LegendEntry.ofIcon(
                CallTreeNodeText.INHERITED_PREFIX, CommonMessages.getString("legend.self.time"),
                selfTimeLegend));
    }


    @Override
    public void collectSelection(DefaultMutableTreeNode node, Set<Object> set) {
        // Selection is gathered in three steps: the base matches, then node text containing the
        // inherited prefix, then whatever the call tree context adds for the node.
        super.collectSelection(node, set);
        collectMatchingText(CallTreeNodeText.INHERITED_PREFIX, set);
        getContext().collectSelection(node, set);
    }
}
