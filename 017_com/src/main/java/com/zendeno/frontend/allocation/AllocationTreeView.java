/*
 * Allocation view whose node factory creates an AllocationNodeImpl tied to this view's model and
 * to the view itself.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.views.ViewController;

public class AllocationTreeView extends AllocationViewBase {
    public AllocationTreeView(ViewController controller) {
        super(controller);
    }

    @Override
    protected AllocationNode createNode() {
        return new AllocationNodeImpl(this.getModel(), this);
    }
}
