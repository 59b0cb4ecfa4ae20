/*
 * Builds the legend for a call tree view. It covers the total and self time bars, icons for
 * exceptional method runs, cross-JVM call and execution sites, direct calls and unrecorded
 * invocations, and the inherited value prefix. `addLegendEntries2` adds entries in a fixed order:
 * the exceptional entries (only for METHOD recording), then the `addExtraLegend` hook, then the
 * two site icons, then the superclass entries, and last two entries with priority -10. Each
 * description is looked up by key together with an HTML text. Its {n,comment:icon} placeholders
 * are filled with icon HTML. `markNodes` marks the base entries, then the inherited prefix, then
 * the entries the view reports as used.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.EdtRunner;
import com.zendeno.core.config.recording.CallRecordingType;
import com.zendeno.frontend.result.common.tree.Icons;
import com.zendeno.frontend.result.common.tree.LegendIcon;
import com.zendeno.frontend.result.common.tree.TreeColors;
import com.zendeno.frontend.result.common.tree.legend.LegendBuilder;
import com.zendeno.frontend.result.common.tree.legend.LegendEntry;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.toplevel.common.node.TreeView;
import com.zendeno.frontend.threadtree.LegendTreeNodeBase;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public class CallTreeLegend extends LegendTreeNodeBase {

    /**
     * Built once per class load and shared by the self-time bar entry and the inherited-prefix
     * entry, so both show the same text.
     */
    private static final String selfTimeDescription = CommonViewsMessages.getText(
            "legend.self.value",
            "The self-time measurement is the time that is taken by the node <b>excluding the time spent in nested nodes</b>. " +
                    "As with the \"Total time\" measurement, only the time in the <b>selected thread status</b> is measured.<p>For unprofiled classes, " +
                    "the self-time includes calls into other unprofiled classes.</p>");

    public CallTreeLegend(TreeView jView) {
        super(jView);
    }

    @Override
    protected String getExpectingMessage() {
        return "Expecting call tree information";
    }

    @Override
    protected String getUnavailableMessage() {
        return "Further call tree information is unavailable because the profiled JVM has terminated";
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }

    @Override
    public void addTotalLegend(LegendBuilder builder) {
        // The inherited `threadStatusLegend` text is appended to the total-time description.
        builder.add(LegendEntry.create(TreeColors.TOTAL_TIME,
                CommonViewsMessages.getString("legend.total.time.in.nested.nodes"),
                CommonViewsMessages.getText("legend.total.time.in.nested.nodes",
                        "The time spent in the node <b>for the selected thread status</b> and <b>including nested nodes</b>. If no self-time bar is " +
                                "visible, then most of the time is spent in the nested nodes.") +
                        threadStatusLegend));
        builder.add(LegendEntry.create(TreeColors.SELF_TIME,
                CommonViewsMessages.getString("legend.self.time"),
                selfTimeDescription));
    }

    @Override
    public void addLegendEntries2(LegendBuilder builder) {
        // The recording type is read once. It decides whether the exceptional entries appear and
        // which icons the last two entries use.
        CallRecordingType callRecordingType = getView()
                .getRecordingType();
        // The exceptional run, merged run and current exceptional entries appear only for METHOD
        // recording.
        if (callRecordingType == CallRecordingType.METHOD) {
            builder.add(LegendEntry.create(new LegendIcon(Icons.EXCEPTIONAL_RUN),
                    CommonViewsMessages.getString("legend.exceptional.method.run"),
                    CommonViewsMessages.buildHtml("legend.exceptional.method.run",
                            "For methods that are configured as exceptional methods in the \"Filters\" section of the session settings dialog " +
                                    "the <b>slowest wall time invocations are recorded separately</b>. The maximum number of separately recorded calls " +
                                    "and the used thread status for measuring times can be configured in the profiling settings." +
                                    "<p>All other calls are contained in the node for {0,comment:icon}<b>merged</b> non-exceptional method runs.</p>")
                            .format(EdtRunner.iconHtml(Icons.MERGED_RUNS))));
            builder.add(LegendEntry.create(new LegendIcon(Icons.MERGED_RUNS),
                    CommonViewsMessages.getString("legend.merged.non.exceptional"),
                    CommonViewsMessages.getText("legend.merged.non.exceptional",
                            "For methods that are configured as exceptional methods in the \"Filters\" section of the session settings dialog, " +
                                    "this node contains <b>all non-exceptional method runs</b> that are not part of the capped number of slowest " +
                                    "wall time invocations.<p>A previously separate recording can be added to the merged node later on " +
                                    "if it is no longer part of the capped number of slowest invocations.</p>")));
            builder.add(LegendEntry.create(new LegendIcon(Icons.CURRENT_EXCEPTIONAL),
                    CommonViewsMessages.getString("legend.current.exceptional"),
                    CommonViewsMessages.buildHtml("legend.current.exceptional",
                            "For methods that are configured as exceptional methods in the \"Filters\" section of the session settings dialog, " +
                                    "this node contains a call that is currently in progress." +
                                    "<p>At this point it has <b>not been decided yet</b> whether it will be added to the " +
                                    "{0,comment:icon} <b>merged</b> node, or if it will be retained as a {1,comment:icon} <b>separate</b> exceptional run.</p>")
                            .format(EdtRunner.iconHtml(Icons.MERGED_RUNS), EdtRunner.iconHtml(Icons.EXCEPTIONAL_RUN))));
        }
        // Subclass entries added here land after the exceptional entries and before the site
        // icons.
        addExtraLegend(builder);
        builder.add(LegendEntry.create(new LegendIcon(Icons.EXECUTION_SITE),
                CommonViewsMessages.getString("legend.execution.site"),
                CommonViewsMessages.buildHtml("legend.execution.site.call.tree",
                        "Request tracking has intercepted a call from one JVM to another. " +
                                "The <b>call tree is split</b> for each distinct call site/execution site pair, so you can analyze " +
                                "the invocation in isolation.<p>Clicking on the hyperlink will take you to the {0,comment:icon} " +
                                "call site. The ZendeNo window with the other JVM will be activated.</p>")
                        .format(EdtRunner.iconHtml(Icons.CALL_SITE))));
        builder.add(LegendEntry.create(new LegendIcon(Icons.EXECUTION_AND_CALL_SITE),
                CommonViewsMessages.getString("legend.execution.and.call.site"),
                CommonViewsMessages.buildHtml("legend.execution.and.call.site",
                        "This node is both a {0,comment:icon} call site and an {1,comment:icon} execution site. " +
                                "It is invoked from another JVM and then starts a request on a different JVM.")
                        .format(EdtRunner.iconHtml(Icons.CALL_SITE),
                                EdtRunner.iconHtml(Icons.EXECUTION_SITE))));
        // Superclass entries go between the site icons and the direct-calls entry.
        super.addLegendEntries2(builder);
        // The icon is built from the recording type, so it matches the way calls were recorded.
        // This entry and the next both get priority -10.
        builder.add(LegendEntry.create(new LegendIcon(callRecordingType, LegendIcon.IconType.DIRECT_CALLS),
                CommonViewsMessages.getString("legend.direct.calls"),
                CommonViewsMessages.getText("legend.direct.calls",
                        "When sampling is used as the method call recording method, all calls that do not traverse at least one profiled " +
                                "method are summed in this node. " +
                                "The total time is shown, but the node does not participate in any percentage calculations and is always shown as " +
                                "the last node in the tree.<p>For instrumentation, this information is not available.</p>"))
                .setPriority(-10));
        builder.add(LegendEntry.create(new LegendIcon(callRecordingType, LegendIcon.IconType.ERROR),
                CommonViewsMessages.getString("legend.unrecorded.invocations"),
                CommonViewsMessages.getText("legend.unrecorded.invocations",
                        "Nodes with this icon indicate that method call recording was not performed." +
                                "<p>For async sampling, recording errors occur frequently and the different types of errors are listed " +
                                "in separate nodes below a \"Sampling misses\" container node at the top level.</p>"))
                .setPriority(-10));
    }

    /**
     * Does nothing here. Subclasses override it to insert entries at the position described in
     * `addLegendEntries2`.
     */
    protected void addExtraLegend(LegendBuilder builder) {
    }

    @Override
    public void addLegendEntries(LegendBuilder builder) {
        super.addLegendEntries(builder);
        // This text-prefix entry uses the "inh." marker from `CallTreeLabel` and reuses the
        // self-time title and description.
        builder.add(LegendEntry.create(CallTreeLabel.INHERITED_PREFIX,
                CommonViewsMessages.getString("legend.self.time"),
                CallTreeLegend.selfTimeDescription));
    }

    @Override
    public void markNodes(DefaultMutableTreeNode root, Set<Object> selection) {
        // The order is: superclass marks first, then the inherited prefix, then the view adds
        // marks for entries that appear in the tree under `root`.
        super.markNodes(root, selection);
        markPrefix(CallTreeLabel.INHERITED_PREFIX, selection);
        getView().markUsedEntries(root, selection);
    }

}
