/*
 * Renders allocation call tree rows and marks each AllocationNode as forced before it is drawn. It
 * also adds the allocation-count abbreviation and a legend entry, whose text depends on whether
 * the owning view is a hot spot view.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.backend.settings.DataSettings;
import com.zendeno.backend.settings.SessionSettings;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.CallTreeCellRenderer2;
import com.zendeno.frontend.display.base.legend.items.ModelList;
import com.zendeno.frontend.display.base.legend.items.TreeHelper;
import com.zendeno.frontend.FrontendMessages;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractAllocationView2 extends CallTreeCellRenderer2 {
    protected AbstractAllocationView2(CallTreeView context) {
        super(context);
    }

    @Override
    protected void prepareNode(CallTreeNode node) {
        // A node is forced when the view's data request is enabled session settings or when the
        // node has allocations; nodes that are not AllocationNode instances are left untouched.
        boolean toForce = isHotSpotNode(getContext()) || !node.isEmptyAllocation();
        if(node instanceof AllocationNode) {
            ((AllocationNode)node).setForced(toForce);
        }
    }

    protected boolean isHotSpotNode(CallTreeView context) {
        // createDataRequest is called on every check, so the answer follows the view's current
        // settings.
        DataSettings options = context.createDataRequest();
        return options instanceof SessionSettings && ((SessionSettings)options).isEnabled();
    }

    @Override
    protected boolean showsLegendFlag() {
        return false;
    }

    @Override
    protected boolean showsBridgeNodes() {
        return true;
    }

    @Override
    public void addHotSpotLegend(ModelList listModel) {
        listModel.a(TreeHelper.createLegend(getAbbreviationKey(),
                (getContext().isHotSpotView() ?
                        FrontendMessages.getMessage("legend.hotspot.allocations") :
                        com.zendeno.frontend.FrontendMessages.getMessage("legend.allocations")), FrontendMessages.getHtml("legend.allocation.count.hotspot", "The number of allocations associated with the current node.<p>The count does not refer to this node, but to the contribution of this call stack to the measurement displayed on the top-level hot spot.</p>")));
    }

    protected String getAbbreviationKey() {
        // The same key feeds both the legend entry and the set of used abbreviations, so the two
        // stay in step.
        return getContext().isHotSpotView() ? AllocationNode.hotSpotAllocationsAbbreviation : AllocationNode.allocationsAbbreviation;
    }

    @Override
    public void onNodeSet(DefaultMutableTreeNode node, Set<Object> usedAbbreviations) {
        super.onNodeSet(node, usedAbbreviations);
        // The abbreviation is recorded after the superclass has added its own, so the legend lists
        // it for every row that is set.
        addAbbreviation(getAbbreviationKey(), usedAbbreviations);
    }
}
