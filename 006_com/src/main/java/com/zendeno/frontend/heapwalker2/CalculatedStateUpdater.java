/*
 * Marks an inspection's parameter panel as CALCULATED when the heap walker data cache holds a
 * snapshot for the panel's current properties. It marks the panel NONE otherwise, or when there is
 * no cache. RefreshHandler.startProgress applies it to each inspection node.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.frontend.heapwalker.HeapWalkerDataCache;
import com.zendeno.frontend.inspection.InspectionStatus;
import com.zendeno.frontend.inspection.parameter.ParameterPanel;

class CalculatedStateUpdater implements FlagApplier {
    final HeapWalkerDataCache stateSource;
    final RefreshHandler view;

    CalculatedStateUpdater(RefreshHandler view, HeapWalkerDataCache stateSource) {
        this.view = view;
        this.stateSource = stateSource;
    }

    @Override
    public void apply(ParameterPanel paramPanel) {
        InspectionStatus status;
        if (stateSource == null ||
                !stateSource.hasSnapshot(paramPanel.createProperties()))
        {
            status = InspectionStatus.NONE;
        }
        else {
            status = InspectionStatus.CALCULATED;
        }
        paramPanel.setStatus(status);
    }
}
