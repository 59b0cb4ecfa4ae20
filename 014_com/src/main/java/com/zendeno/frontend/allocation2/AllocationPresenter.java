/*
 * Wires the allocation view into the shared call-tree controller: every factory hook returns
 * either the view itself or a model wrapping it, and the state updater is also registered with the
 * view's aggregation model.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.ButtonStateUpdater;
import com.zendeno.frontend.views2.common.calltree2.CallTreeModel;
import com.zendeno.frontend.calltree2.StatsAction;

public class AllocationPresenter extends AllocationControllerBase {

    public AllocationPresenter(AllocationView2 view) {
        super(view);
    }
    
    protected AllocationView2 getDelegate() {
        return (AllocationView2) super.getHost();
    }

    /**
     * Builds a new AllocationModel on each call, so the stats action, the delegate and the tree
     * model each get their own instance around the same view.
     */
    protected AllocationModel createModel() {
        return new AllocationModel(getDelegate());
    }

    @Override
    protected StatsAction createStatsAction() {
        return new AllocationSessionModel(createModel());
    }

    @Override
    protected void initStateUpdater() {
        // The base setup runs first; the cast below requires the state updater to be a
        // ButtonStateUpdater.
        super.initStateUpdater();
        AllocationView2 host = getDelegate();
        ButtonStateUpdater udpater = (ButtonStateUpdater) getStateUpdater();
        host.getAggregationModel().addStateUpdater(udpater);
    }
    
    @Override
    protected AllocationDelegateBase createDelegate() {
        return createModel();
    }

    @Override
    protected AllocationHost getHost() {
        return getDelegate();
    }

    @Override
    protected AbstractCallTreeView createTreeView() {
        return getDelegate();
    }

    @Override
    protected CallTreeModel createTreeModel() {
        return createModel();
    }
    
}
