/*
 * Builds legend and tooltip entries for the call tree. populate adds exceptional-method entries
 * only at method aggregation, then a probe hook, then the request-tracking site entries and the
 * base class entries, and ends with two entries at sort order -10. The time legend pairs total and
 * self time, and the shared self time text is reused for the tooltip entry under the inherited
 * prefix that nodes write into their labels. Node icons also pick up that prefix and are passed
 * back to the tree view.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.zendeno.core.config.profiling.AggregationLevel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.legend.LegendEntry;
import com.zendeno.frontend.display.base.legend.LegendGroup;
import com.zendeno.frontend.display.base.legend.LegendIcon;
import com.zendeno.frontend.display.base.legend.model.ModelList;
import com.zendeno.frontend.display.base.legend.model.TreeHelper;
import com.zendeno.frontend.threadtree.ThreadTreeLegendBase;
import com.zendeno.frontend.views.toolbar.tree.ProfilerTreeView;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public class CallTreeLegend extends ThreadTreeLegendBase {
    /** The self time measurement is the time that is taken by the node <b>excluding the time spent in nested nodes</b>. As
     * with the "Total time" measurement, only the time in the <b>selected thread status</b> is measured.<p>For unprofiled
     * classes, the self time includes calls into other unprofiled classes.</p> */
    private static final String SELF_TIME_LEGEND = FrontendMessages.getHtml( "legend.self.value","The self time measurement is the time that is taken by the node <b>excluding the time spent in nested nodes</b>. As with the \"Total time\" measurement, only the time in the <b>selected thread status</b> is measured.<p>For unprofiled classes, the self time includes calls into other unprofiled classes.</p>");

    public CallTreeLegend(ProfilerTreeView view) {
        super(view);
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
    protected boolean showsPayloads() {
        return true;
    }

    @Override
    public void addTimeLegend(ModelList entries) {
        // The total-time HTML has the inherited legend value appended to it. The self-time entry
        // below does not get that value.
        entries.add(TreeHelper.create(LegendGroup.TOTAL_TIME, FrontendMessages.getMessage("legend.total.time.in.nested.nodes"), FrontendMessages.getHtml("legend.total.time.in.nested.nodes", "The time spent in the node <b>for the selected thread status</b> and <b>including nested nodes</b>. If no self time bar is visible, then most of the time is spent in the nested nodes.") + legend));
        // Uses the shared self time text, so this entry and the tooltip entry added in addTooltip
        // read the same.
        entries.add(TreeHelper.create(LegendGroup.SELF_TIME, FrontendMessages.getMessage("legend.self.time"), SELF_TIME_LEGEND));
    }

    @Override
    public void populate(ModelList entries) {
        // Read once here. It decides whether the method-only block below is added, and it keys the
        // two closing entries.
        AggregationLevel aggregationLevel = getTreeView().getAggregationLevel();

        // Exceptional-method entries are added only for METHOD aggregation and are skipped for
        // every other level.
        if (aggregationLevel == AggregationLevel.METHOD) {
            // buildHtml returns a formatter whose {0} placeholder is filled with the icon HTML of
            // the merged node, tying this text to the next entry.
            entries.add(TreeHelper.create(new LegendEntry(LegendIcon.EXCEPTIONAL_RUN), FrontendMessages.getMessage("legend.exceptional.method.run"), FrontendMessages.buildHtml("legend.exceptional.method.run", "For methods that are configured as exceptional methods in the \"Filters\" section of the session settings dialog, the <b>slowest wall time invocations are recorded separately</b>. The maximum number of separately recorded calls and the used thread status for measuring times can be configured in the profiling settings.<p>All other calls are contained in the node for {0,comment:icon}<b>merged</b> non-exceptional method runs.</p>").format(SwingLafUtils.iconHtml(LegendIcon.MERGED_EXCEPTIONAL)) ));
            entries.add(TreeHelper.create(new LegendEntry(LegendIcon.MERGED_EXCEPTIONAL), FrontendMessages.getMessage("legend.merged.non.exceptional"), FrontendMessages.getHtml("legend.merged.non.exceptional", "For methods that are configured as exceptional methods in the \"Filters\" section of the session settings dialog, this node contains <b>all non-exceptional method runs</b> that are not part of the capped number of slowest wall time invocations.<p>A previously separate recording can be added to the merged node later on, if it is no longer part of the capped number of slowest invocations.</p>") ));
            // Two placeholders take the icons in argument order: {0} gets the merged node icon and
            // {1} gets the separate exceptional run icon.
            entries.add(TreeHelper.create(new LegendEntry(LegendIcon.CURRENT_EXCEPTIONAL), FrontendMessages.getMessage("legend.current.exceptional"), FrontendMessages.buildHtml("legend.current.exceptional", "For methods that are configured as exceptional methods in the \"Filters\" section of the session settings dialog, this node contains a call that is currently in progress.<p>At this point it has <b>not been decided yet</b> whether it will be added to the {0,comment:icon} <b>merged</b> node, or if it will be retained as a {1,comment:icon} <b>separate</b> exceptional run.</p>").format(SwingLafUtils.iconHtml(LegendIcon.MERGED_EXCEPTIONAL), SwingLafUtils.iconHtml(LegendIcon.EXCEPTIONAL_RUN)) ));
        }

        // A hook that adds nothing here. Entries added by an override land after the
        // exceptional-method entries and before the site entries.
        addProbeLegend(entries);

        // The title uses the shared execution site key, while the text uses a call-tree specific
        // key whose placeholder is filled with the call site icon.
        entries.add(TreeHelper.create(new LegendEntry(LegendIcon.EXECUTION_SITE), FrontendMessages.getMessage("legend.execution.site"), FrontendMessages.buildHtml("legend.execution.site.call.tree", "Request tracking has intercepted a call from one JVM to another. The <b>call tree is split</b> for each distinct call site/execution site pair, so you can analyze the invocation in isolation.<p>Clicking on the hyperlink will take you to the {0,comment:icon} call site. The ZendeNo window with the other JVM will be activated.</p>").format(SwingLafUtils.iconHtml(LegendIcon.CALL_SITE)) ));
        // {0} is filled with the call site icon and {1} with the execution site icon, matching the
        // order of the format arguments.
        entries.add(TreeHelper.create(new LegendEntry(LegendIcon.EXECUTION_AND_CALL_SITE), FrontendMessages.getMessage("legend.execution.and.call.site"), FrontendMessages.buildHtml("legend.execution.and.call.site", "This node is both a {0,comment:icon} call site as well as an {1,comment:icon} execution site. It is invoked from another JVM and then starts a request on a different JVM.").format(SwingLafUtils.iconHtml(LegendIcon.CALL_SITE), SwingLafUtils.iconHtml(LegendIcon.EXECUTION_SITE)) ));

        // Base legend entries come after the call tree specific ones and before the two closing
        // entries.
        super.populate(entries);

        // Keyed by the current aggregation level together with a variant. It gets sort order -10,
        // the same as the unrecorded-invocations entry that follows.
        entries.add(TreeHelper.create(new LegendEntry(aggregationLevel, LegendEntry.Variant.DIRECT_CALLS), FrontendMessages.getMessage("legend.direct.calls"), FrontendMessages.getHtml("legend.direct.calls", "When sampling is used as the method call recording method, all calls that do not traverse at least one profiled method are summed in this node. The total time is shown, but the node does not participate in any percentage calculations and is always shown as the last node in the tree.<p>For instrumentation, this information is not available.</p>") ).setSortOrder(-10));
        entries.add(TreeHelper.create(new LegendEntry(aggregationLevel, LegendEntry.Variant.ERROR), FrontendMessages.getMessage("legend.unrecorded.invocations"), FrontendMessages.getHtml("legend.unrecorded.invocations", "Nodes with this icon indicate that method call recording was not performed.<p>For async sampling, recording errors occur frequently and the different types of errors are listed in separate nodes below a \"Sampling misses\" container node at the top level.</p>") ).setSortOrder(-10));
    }

    /**
     * Empty by default. An override adds probe entries to the same list at the point where
     * populate calls it.
     */
    protected void addProbeLegend(ModelList entries) {
    }

    @Override
    public void addTooltip(ModelList entries) {
        super.addTooltip(entries);

        // Adds one tooltip line after the base ones. It explains the INHERITED_PREFIX text that
        // CallTreeNode writes before the inherent time, and it reuses the self time description.
        entries.add(TreeHelper.create(CallTreeNode.INHERITED_PREFIX, FrontendMessages.getMessage("legend.self.time"), SELF_TIME_LEGEND));
    }

    @Override
    public void addNodeIcons(DefaultMutableTreeNode node, Set<Object> icons) {
        super.addNodeIcons(node, icons);
        // Runs after the base icons are collected, so the prefix check adds to the same set.
        addTextIfMatches(CallTreeNode.INHERITED_PREFIX, icons);
        // Called last, so the tree view receives the complete set of icons for this node.
        getTreeView().onNodeSet(node, icons);
    }
}
