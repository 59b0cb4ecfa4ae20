/*
 * Same label as RecordingOptionsLabel, but its change-rate link opens an
 * InstrumentAllocationOptionsDialog, whose liveness control is a LivenessComboBox.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.view.GraphContainer;

public class SamplingAllocationOptionsLabel extends RecordingOptionsLabel {
    public SamplingAllocationOptionsLabel(GraphContainer<FrontendContext> model) {
        super(model);
    }

    @Override
    protected AllocationOptionsDialog createDialog() {
        return new InstrumentAllocationOptionsDialog((FrontendContext) getContainer().getContext());
    }
}
