/*
 * Adapts an AllocationView2 to the allocation delegate base by casting the base session model back
 * to that view and returning it as both host and call-tree view.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.frontend.calltree2.AbstractCallTreeView;

public class AllocationModel extends AllocationDelegateBase {

    public AllocationModel(AllocationView2 view) {
        super(view);
    }
    
    public AllocationView2 getDelegate() {
        return (AllocationView2) super.getSessionModel();
    }

    @Override
    public AllocationHost getSessionModel() {
        return getDelegate();
    }

    @Override
    public AbstractCallTreeView getViewModel() {
        return getDelegate();
    }
    
}
