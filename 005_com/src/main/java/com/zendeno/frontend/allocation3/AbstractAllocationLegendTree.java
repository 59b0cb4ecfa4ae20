/*
 * Renders allocation call trees. Before drawing, prepareNode flags a node as a hot spot when the
 * context's view settings are cumulated or when the node has allocations of its own. Values are
 * reported as size-based, not time-based. The legend entry and the selection collection use the
 * same abbreviation, which getAbbreviation picks from whether the context is a hot-spot view.
 * Subclasses can override isHotSpotSource or getAbbreviation to change the flagging or both texts
 * together.
 */
package com.zendeno.frontend.allocation3;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeRenderer;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.view.CumulateSettings;
import com.zendeno.view.settings.ScaledViewSettings;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractAllocationLegendTree
        extends CallTreeRenderer
{
    protected AbstractAllocationLegendTree(CallTreeContext context) {
        super(context);
    }

    @Override
    protected void prepareNode(CallTreeNode node) {
        // Cumulated settings make every node a hot spot. Otherwise the result depends on
        // isEmptyAllocation, which for an AllocationTreeNode is false when it has a terminal child
        // or a nonzero self count.
        boolean allocatedHere = isHotSpotSource(getContext()) || !node.isEmptyAllocation();
        // The flag is computed for any node but stored only on AllocationTreeNode instances.
        if (node instanceof AllocationTreeNode) {
            ((AllocationTreeNode)node).setHotSpot(allocatedHere);
        }
    }

    /**
     * This is true only if the settings implement CumulateSettings and cumulation is on. Any other
     * settings type, or null, gives false.
     */
    protected boolean isHotSpotSource(CallTreeContext context) {
        ScaledViewSettings settings = context.getViewSettings();
        return settings instanceof CumulateSettings && ((CumulateSettings)settings).isCumulated();
    }


    @Override
    protected boolean isTimeBased() {
        return false;
    }

    @Override
    protected boolean isSizeBased() {
        return true;
    }

    @Override
    public void addLegend(LegendSection builder) {
        // The name text switches with the view type, but the tooltip text is the same hot-spot
        // explanation in both cases.
        builder.addEntry(LegendEntry.ofIcon(
                getAbbreviation(),
                getContext().isHotSpotView() ? FrontendMessages.getMessage("legend.hotspot.allocations") :
                        FrontendMessages.getMessage("legend.allocations"),
                FrontendMessages.getText("legend.allocation.count.hotspot",
                        "The number of allocations associated with the current node.<p>" +
                        "The count does not refer to this node, but to the contribution of " +
                        "this call stack to the measurement displayed on the top-level hot spot.</p>")));
    }

    /**
     * Shared by addLegend and collectSelection, so the legend label and the text added to
     * selections always match.
     */
    protected String getAbbreviation() {
        if (getContext().isHotSpotView()) {
            return AllocationTreeNode.HOT_SPOT_ABBREVIATION;
        }
        return AllocationTreeNode.ALLOCATIONS_ABBREVIATION;
    }

    @Override
    public void collectSelection(DefaultMutableTreeNode node, Set<Object> result) {
        super.collectSelection(node, result);
        // The current abbreviation is passed to collectMatchingText after the inherited collection
        // has filled the result.
        collectMatchingText(getAbbreviation(), result);
    }
}
