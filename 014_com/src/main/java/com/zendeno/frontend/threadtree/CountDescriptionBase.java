/*
 * Describes the node count in a call tree legend. fillLegend reads the view's event label through
 * getNodeLabel and adds one entry. Its title and text depend on whether the view's display status
 * counts invocations and whether the view is a hot spot view. collectLegendKeys adds that same
 * label to the key set after the inherited keys. Both paths cast the view to TimeDisplayInfo, so
 * the view must implement it.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.views.cpu.calltree.LegendProvider;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class CountDescriptionBase extends LegendProvider {

    /**
     * Built from the trimmed display names of the RUNNING and ALL statuses, so the quoted selector
     * values in the hint follow whatever those names are.
     */
    protected static final String threadStatusHint =
            "The thread status selector in the top-right corner is set to \"" +
                    ThreadStatus2.RUNNING.toString().trim() + "\" by default. To get wall clock " +
                    "times that can be compared with external time measurements, select a " +
                    "single thread and switch the thread status selector to \"" +
                    ThreadStatus2.ALL.toString().trim() + "\".";

    protected CountDescriptionBase(AbstractCallTreeView view) {
        super(view);
    }

    @Override
    public void fillLegend(LegendSection section) {
        AbstractCallTreeView treeView = getCallTreeView();
        String nodeLabel = getNodeLabel();

        boolean isHotSpot = treeView.isHotSpotView();
        String hotSpotNote = isHotSpot ?
                "<p>The count does not refer to this node, but to the " +
                        "contribution of this call stack to the measurement " +
                        "displayed on the top-level hot spot." :
                "";

        // The title is "Invocations" when invocations are counted and "Events" otherwise; in a hot
        // spot view it gets the "Hot spot" prefix and hotSpotNote is appended as an extra
        // paragraph, which is empty outside hot spot views.
        if (!((TimeDisplayInfo) treeView).getDisplayStatus().isCountingInvocations()) {
            section.addEntry(LegendEntry.ofText(nodeLabel, isHotSpot ? "Hot spot events" : "Events",
                    "The number of events associated with the current node. This is not an invocation " +
                            "count, but a count of <b>how many calls resulted in the selected thread " +
                            "status</b>." + hotSpotNote));
        } else {
            section.addEntry(LegendEntry.ofText(nodeLabel, isHotSpot ? "Hot spot invocations" : "Invocations",
                    "The number of invocations associated with the current node." + hotSpotNote));
        }
    }

    protected String getNodeLabel() {
        return ((TimeDisplayInfo) getCallTreeView()).getEventLabel();
    }

    @Override
    public void collectLegendKeys(DefaultMutableTreeNode ultimateUserObject, Set<Object> parameterGroups) {
        super.collectLegendKeys(ultimateUserObject, parameterGroups);

        // Registers the same label that fillLegend uses as the entry key.
        addLegendKey(getNodeLabel(), parameterGroups);
    }
}
