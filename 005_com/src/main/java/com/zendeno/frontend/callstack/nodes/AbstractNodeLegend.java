/*
 * Builds the legend entries for call tree views. The count entry uses the stack abbreviation from
 * the context as its icon text. Its title and help text depend on two things: whether hot spots
 * mode is on, and whether the selected thread status counts invocations. A native call stack entry
 * is added after the inherited profiled entries, and the abbreviation also feeds selection
 * matching. The context passed to the constructor must also implement ViewStatusProvider, because
 * several methods cast it without a check.
 */
package com.zendeno.frontend.callstack.nodes;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeRenderer;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.calltree.legend.TypedIconNode;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

abstract public class AbstractNodeLegend extends CallTreeRenderer {
    /**
     * Built once when the class loads: a double line break followed by localized HTML, with {0}
     * filled by the RUNNING scope and {1} by the ALL scope, kept for subclasses to use in their
     * help text.
     */
    protected static final String threadStatusLegend =
            SwingUtils.doubleLineBreak() + CommonMessages.buildHtml("legend.thread.status",
                    "The thread status selector in the top-right corner is set to \"{0}\" by default." +
                            " To get wall clock times that can be compared with external time measurements, " +
                            "select a single thread and switch the thread status selector to \"{1}\".")
                    .format(CallTreeScope.RUNNING, CallTreeScope.ALL);

    protected AbstractNodeLegend(CallTreeContext context) {
        super(context);
    }

    @Override
    public void addCountLegend(LegendSection builder) {
        CallTreeContext context = getContext();
        String stackAbbreviation = getStackName();
        boolean hotSpotsMode = context.isHotSpotsMode();
        // Outside hot spots mode this stays empty, so the same help text can be appended unchanged
        // in both branches below.
        String moreDetails = hotSpotsMode ?
                SwingUtils.doubleLineBreak() + CommonMessages.getHtml("legend.hotspots.count",
                "The count does not refer to this node, but to the contribution of this call stack to the measurement displayed on the top-level hot spot.")
                : "";
        // The cast throws ClassCastException if the context is not a ViewStatusProvider; the
        // thread status decides whether the entry describes invocations or events.
        if (((ViewStatusProvider) context).getThreadStatus().countsInvocations()) {
            builder.addEntry(LegendEntry.ofIcon(
                    stackAbbreviation,
                    hotSpotsMode ? CommonMessages.getString("legend.hotspot.invocations") :
                            FrontendMessages.getMessage("legend.invocations"),
                    CommonMessages.getHtml("legend.hotspot.invocations",
                            "The number of invocations associated with the current node.") + moreDetails));
        } else {
            // In this branch the number counts calls that ended in the selected thread status, not
            // invocations, and the title and help text say so.
            builder.addEntry(LegendEntry.ofIcon(
                    stackAbbreviation,
                    hotSpotsMode ? CommonMessages.getString("legend.hot.spot.events") :
                            FrontendMessages.getMessage("legend.events"),
                    CommonMessages.getHtml("legend.hotspot.events",
                            "The number of events associated with the current node. This is not an invocation count, but a count of <b>how many calls resulted " +
                                    "in the selected thread status</b>.") + moreDetails));
        }
    }

    @Override
    protected void addProfiledLegend(LegendSection builder, AggregationLevel aggregationLevel) {
        // The inherited entries are added first, so the native call entry always follows them in
        // the section.
        super.addProfiledLegend(builder, aggregationLevel);
        builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.nativeIcon),
                CommonMessages.getString("legend.native.call"),
                CommonMessages.getHtml("legend.native.call",
                        "When <b>async sampling</b> is chosen as the method call recording type and the <b>native sampling option</b> is selected in " +
                                "the profiling settings, the call tree contains native call stacks." +

                                "<p>" +
                                "ZendeNo shows the file name of the native library in square brackets at the beginning." +
                                "</p>" +

                                "<p>" +
                                "With respect to the aggregation level, native libraries act like classes, so in the " +
                                "\"classes\" aggregation level all subsequent calls within the same native library will be aggregated into a single node. " +
                                "The \"packages\" aggregation level aggregates all subsequent native method calls into a single node regardless of the native library." +
                                "</p>")));
    }

    /**
     * Supplies the abbreviation that labels the count entry and that selection matching looks for;
     * it relies on the same ViewStatusProvider cast.
     */
    protected String getStackName() {
        return ((ViewStatusProvider) getContext()).getAbbreviation();
    }

    @Override
    public void collectSelection(DefaultMutableTreeNode defaultMutableTreeNode, Set<Object> set) {
        // After the inherited collection, whatever collectMatchingText finds for the stack
        // abbreviation goes into the same set.
        super.collectSelection(defaultMutableTreeNode, set);
        collectMatchingText(getStackName(), set);
    }
}
