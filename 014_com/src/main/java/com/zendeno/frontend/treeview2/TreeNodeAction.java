/*
 * Supplies the call tree's status messages and legend. The legend has entries for the time bars,
 * the node icons and the inherited-time prefix, and the class collects legend keys for a tree
 * node. Exceptional-method entries appear only at METHOD aggregation. A subclass hook can add
 * profiling entries between those entries and the request-tracking entries.
 */
package com.zendeno.frontend.treeview2;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.AsyncBoundary;
import com.zendeno.frontend.calltree.DescriptionKeys;
import com.zendeno.frontend.calltree.IconNode;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.threadtree.CountDescriptionBase;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public class TreeNodeAction extends CountDescriptionBase {
    /**
     * Shared HTML text, so the self-time bar entry and the prefix text entry give the same
     * description.
     */
    private static final String SELF_TIME_DESCRIPTION = "The self time measurement is the time that is taken by the node <b>excluding" +
                                                        " the time spent in nested nodes</b>. As with the \"Total time\" measurement, only" +
                                                        " the time in the <b>selected thread status</b> is measured." +
                                                        "<p>For unprofiled classes, the self time includes calls into other unprofiled classes.";

    public TreeNodeAction(AbstractCallTreeView abstractAWTNodeHandler) {
        super(abstractAWTNodeHandler);
    }

    /**
     * Status text while call tree data is still expected. The next method gives the text once the
     * profiled JVM has ended.
     */
    @Override
    protected String getWaitingMessage() {
        return "Expecting call tree information";
    }

    @Override
    protected String getTerminatedMessage() {
        return "Further call tree information is unavailable because the profiled JVM has terminated";
    }

    @Override
    protected boolean hasTimeBars() {
        return true;
    }

    @Override
    public void addBarEntries(LegendSection legendSection) {
        // threadStatusHint comes from the parent class and is placed in its own paragraph after
        // the bar description.
        legendSection.addEntry(LegendEntry.ofIcon(DescriptionKeys.NEGATIVE_ICON, "Total time in nested nodes", "The time spent in the node <b>for the selected thread status</b> and <b>including nested nodes</b>." +
                                                                                                                 " If no self time bar is visible, then most of the time is spent in the nested nodes." +
                                                                                                                 "<p>" + threadStatusHint));
        legendSection.addEntry(LegendEntry.ofIcon(DescriptionKeys.SPLIT_ICON, "Self time", SELF_TIME_DESCRIPTION));
    }

    @Override
    public void addNodeEntries(LegendSection legendSection) {
        // Read once and used twice: for the exceptional-method condition and for the icon of the
        // unprofiled-calls entry at the end.
        AggregationLevel aggregationLevel = getCallTreeView().getAggregationLevel();
        // The three exceptional-method icons are listed only when aggregating by method. At any
        // other level they are skipped, but the remaining entries are still added.
        if (aggregationLevel == AggregationLevel.METHOD) {
            legendSection.addEntry(LegendEntry.ofIcon(new IconNode(NodeIcons.EXCEPTIONAL_ICON), "Exceptional method run",
                    "For methods that are configured as exceptional methods in the \"Filters\" section of the session settings dialog," +
                    " the <b>slowest wall time invocations are recorded separately</b>. The maximum number of separately recorded calls" +
                    " and the used thread status for measuring times can be configured in the profiling settings." +
                    "<p>All other calls are contained in the node for " + SwingLafUtils.iconHtml(NodeIcons.EXCEPTIONAL_MERGED_ICON) + "<b>merged</b> non-exceptional method runs."));
            legendSection.addEntry(LegendEntry.ofIcon(new IconNode(NodeIcons.EXCEPTIONAL_MERGED_ICON), "Merged non-exceptional method runs",
                    "For methods that are configured as exceptional methods in the \"Filters\" section of the session settings dialog," +
                    " this node contains <b>all non-exceptional method runs</b> that are not part of the capped number of slowest wall time" +
                    " invocations." +
                    "<p>A previously separate recording can be added to the merged node later on, if it is no longer part of the capped" +
                    " number of slowest invocations."));
            legendSection.addEntry(LegendEntry.ofIcon(new IconNode(NodeIcons.EXCEPTIONAL_CURRENT_ICON), "Current exceptional method run",
                    "For methods that are configured as exceptional methods in the \"Filters\" section of the session settings dialog," +
                    " this node contains a call that is currently in progress." +
                    "<p>At this point it has <b>not been decided yet</b> whether it will be added to the " +
                    SwingLafUtils.iconHtml(NodeIcons.EXCEPTIONAL_MERGED_ICON) + "<b>merged</b> node, or if it will be retained as a " +
                    SwingLafUtils.iconHtml(NodeIcons.EXCEPTIONAL_ICON) + "<b>separate</b> exceptional run."));
        }
        // This hook is empty here, so by default nothing is inserted between the
        // exceptional-method and request-tracking entries.
        addProfilingTooltips(legendSection);
        // The request-tracking entries (execution site, thread start, and combined call and
        // execution site) are added at every aggregation level.
        legendSection.addEntry(LegendEntry.ofIcon(new IconNode(NodeIcons.EXECUTION_SITE_ICON), "Execution site in request tracking",
                "Request tracking has intercepted a call from somewhere else to this node either <b>locally</b> from one thread to" +
                " another or <b>remotely</b> from one JVM to another. The <b>call tree is split</b> for each distinct call site/execution" +
                " site pair, so you can analyze the invocation in isolation." +
                "<p>Clicking on the hyperlink will take you to the " + SwingLafUtils.iconHtml(NodeIcons.CALL_SITE_ICON) +
                " call site. For local tracking, the target thread will be selected, and you can use the back button in the tool bar" +
                " to go back to the execution site. For remote tracking, the ZendeNo window with the other JVM will be activated."));
        legendSection.addEntry(LegendEntry.ofIcon(new IconNode(NodeIcons.THREAD_START_ICON), "Thread start node in request tracking",
                "Request tracking has intercepted the starting of a new thread. These nodes follow the <tt>Thread.run()</tt> method" +
                " node and can only be present if \"" + AsyncBoundary.THREAD_START +
                " tracking\" is enabled. The <b>call tree is split</b> for each thread start by way of thread start nodes even for the" +
                " \"All threads\" thread selection.<p>" +
                "Clicking on the hyperlink will take you to the " + SwingLafUtils.iconHtml(NodeIcons.CALL_SITE_ICON) +
                " call site. The target thread will be selected, and you can use the back button in the tool bar" +
                " to go back to the execution site."));
        legendSection.addEntry(LegendEntry.ofIcon(new IconNode(NodeIcons.CALL_AND_EXECUTION_SITE_ICON), "Execution site and call site in request tracking",
                "This node is both a " + SwingLafUtils.iconHtml(NodeIcons.CALL_SITE_ICON) + " call site as well as an " +
                SwingLafUtils.iconHtml(NodeIcons.EXECUTION_SITE_ICON) + " execution site. It is invoked from another" +
                " thread or another JVM and then starts a request on a different thread or JVM."));
        // The parent's node entries come after the request-tracking entries and before the
        // unprofiled-calls entry.
        super.addNodeEntries(legendSection);
        // Only this entry sets an explicit order, -10, through withOrder. Its icon is built from
        // the current aggregation level.
        legendSection.addEntry(LegendEntry.ofIcon(new IconNode(aggregationLevel, false, false, true), "Direct calls to methods of unprofiled classes",
                "When sampling is used as the method call recording method, all calls that do not traverse at least one profiled" +
                " method are summed in this node. The total time is shown, but the node does not participate in any" +
                " percentage calculations and is always shown as the last node in the tree." +
                "<p>For instrumentation, this information is not available.").withOrder(-10));
    }

    /**
     * Empty extension point that addNodeEntries calls right after the exceptional-method entries.
     * Override it to add legend entries at that position.
     */
    protected void addProfilingTooltips(LegendSection legendSection) {
    }

    @Override
    public void addTextEntries(LegendSection legendSection) {
        super.addTextEntries(legendSection);
        // Labels the inherited-time prefix with the same "Self time" heading and description as
        // the self-time bar.
        legendSection.addEntry(LegendEntry.ofText(TreeNode2.INHERITED_PREFIX, "Self time", SELF_TIME_DESCRIPTION));
    }

    @Override
    public void collectLegendKeys(DefaultMutableTreeNode defaultMutableTreeNode, Set<Object> set) {
        super.collectLegendKeys(defaultMutableTreeNode, set);
        // Adds the prefix key for every node, after the parent's keys and before the call tree
        // view's keys.
        addLegendKey(TreeNode2.INHERITED_PREFIX, set);
        getCallTreeView().collectLegendKeys(defaultMutableTreeNode, set);
    }
}
