/*
 * A call stack panel that only changes the title given to its dialog, here "allocation spot".
 */
package com.zendeno.frontend.j.e.allocations;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.calltree.tracking.CallStackPanel;

public class AllocationSpotTree extends CallStackPanel {
    public AllocationSpotTree(FrontendContext context) {
        super(context);
    }

    @Override
    protected String getDialogTitle() {
        return "allocation spot";
    }
}
