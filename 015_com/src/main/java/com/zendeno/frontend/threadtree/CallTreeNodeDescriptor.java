/*
 * Supplies help text for call-tree node columns and node types. The wording depends on whether the
 * view is a hot spot tree and whether the selected thread status counts invocations. The owning
 * view is cast to ThreadStatusView to read the thread status and count suffix, so it must
 * implement that type. getNodeName returns the suffix, which serves both as the display name of
 * the count column's help entry and as the key added in collectKeys.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.frontend.common.tree.nodes.IconLabel;
import com.zendeno.frontend.common.tree.nodes.Icons;
import com.zendeno.frontend.common.tree.nodes.help.HelpBuilder;
import com.welneria.framework.gui.HelpText;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;
import com.zendeno.frontend.views.calltree.tracking.TreeHelpDescriptor;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class CallTreeNodeDescriptor extends TreeHelpDescriptor {

    /**
     * Built from the trimmed display strings of the RUNNING and ALL filters, so the quoted labels
     * follow those enums' toString values.
     */
    protected final static String threadStatusHint = "The thread status selector in the top-right corner is set to \"" + ThreadStateFilter.RUNNING.toString().trim() + "\" by default." +
            " To get wall clock times that can be compared with external time measurements, select a single thread and switch the thread status selector to \"" + ThreadStateFilter.ALL.toString().trim() + "\".";

    protected CallTreeNodeDescriptor(ThreadTreeView radialTree) {
        super(radialTree);
    }

    @Override
    public void addColumnHelp(HelpBuilder helpBuilder) {
        ThreadTreeView ttv = getTreeView();
        String displayName = getNodeName();
        boolean hotSpot = ttv.isHotSpotTree();

        // The extra paragraph is appended only for hot spot trees. It notes that the count belongs
        // to the call stack's contribution to the top-level hot spot.
        String hotSpotExtra = hotSpot ? "<p>The count does not refer to this node, but to the contribution of this call stack to the measurement displayed on the top-level hot spot." : "";
        // If the thread status counts invocations, the column is described as invocations;
        // otherwise it is described as events, explicitly not an invocation count. For example, a
        // hot spot tree counting invocations gets "Hot spot invocations" plus the hot spot
        // paragraph.
        if (((ThreadStatusView) ttv).getThreadStatus().countsInvocations()) {
            helpBuilder.add(HelpText.create(displayName, hotSpot ? "Hot spot invocations" : "Invocations", "The number of invocations associated with the current node." + hotSpotExtra));
        } else {
            helpBuilder.add(HelpText.create(displayName, hotSpot ? "Hot spot events" : "Events",
                    "The number of events associated with the current node." +
                            " This is not an invocation count, but a count of <b>how many calls resulted in the selected thread status</b>." +
                            hotSpotExtra));
        }
    }

    @Override
    protected void addNodeTypeHelp(HelpBuilder builder, ProfileScope scope) {
        super.addNodeTypeHelp(builder, scope);

        // The native call entry is added after the superclass's node-type entries.
        builder.add(HelpText.create(new IconLabel(Icons.NATIVE_CALL),
                "Native call",
                "When <b>async sampling</b> is chosen as the method call recording type and the <b>native sampling option</b>" +
                        " is selected in the profiling settings, the call tree contains native call stacks.<p>" +
                        "ZendeNo shows the file name of the native library in square brackets at the beginning.<p>" +
                        "With respect to the aggregation level, native libraries act like classes, so in the \"classes\" aggregation level all subsequent calls within the same native library will be aggregated into a single node." +
                        " The \"packages\" aggregation level aggregates all subsequent native method calls into a single node regardless of the native library."
                ));
    }

    protected String getNodeName() {
        return ((ThreadStatusView) getTreeView()).getCountSuffix();
    }

    @Override
    public void collectKeys(DefaultMutableTreeNode trn, Set<Object> visitedNodes) {
        super.collectKeys(trn, visitedNodes);
        // Adds the count column's key after the superclass keys.
        collectKey(getNodeName(), visitedNodes);
    }
}
