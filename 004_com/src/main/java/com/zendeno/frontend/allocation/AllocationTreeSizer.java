/*
 * Sizes tree bars for allocation views: for allocation-option hosts that are not allocation views
 * or have no inline counts, the total passes through unchanged, and otherwise the inherited clamp
 * is used.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeBarModel;
import com.zendeno.frontend.views.memory.AllocationOptions;

public class AllocationTreeSizer extends ThreadTreeBarModel {
    public AllocationTreeSizer(CallTreeView view) {
        super(view);
    }

    @Override
    protected int clampSize(int total) {
        CallTreeView treeSettings = getHost();
        if(treeSettings instanceof AllocationOptions && (!((AllocationOptions)treeSettings).isAllocationView() || !((AllocationOptions)treeSettings).hasInlineCounts())) {
            return total;
        }
        return super.clampSize(total);
    }
}
