/*
 * Replaces the base liveness control with a LivenessComboBox bound to the frontend context;
 * everything else is inherited from AllocationOptionsDialog.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.view.liveness.LivenessOptions;

public class InstrumentAllocationOptionsDialog extends AllocationOptionsDialog {
    public InstrumentAllocationOptionsDialog(FrontendContext ctx) {
        super(ctx);
    }

    @Override
    protected LivenessOptions createLivenessOptions() {
        return new LivenessComboBox(getFrontendContext());
    }
}
