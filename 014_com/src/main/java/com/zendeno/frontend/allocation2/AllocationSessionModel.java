/*
 * Button state updater for allocation views that, after the base class applies a state change,
 * also reloads the view's aggregation model with the same recording, filter and aggregation flags.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.frontend.calltree2.ButtonStateUpdater;
import com.zendeno.frontend.views2.common.calltree2.CallTreeModel;

public class AllocationSessionModel extends ButtonStateUpdater {

    public AllocationSessionModel(AllocationModel delegate) {
        super(delegate);
    }

    public AllocationModel getModel() {
        return (AllocationModel) super.getDisplayModel();
    }

    @Override
    protected void applyState(boolean base, boolean recording, boolean filter, boolean aggregation) {
        super.applyState(base, recording, filter, aggregation);
        // The base flag is not passed on; only the other three flags reach the reload.
        getModel().getDelegate().getAggregationModel().reload(recording, filter, aggregation);
    }

    @Override
    public CallTreeModel getDisplayModel() {
        return getModel();
    }

}
