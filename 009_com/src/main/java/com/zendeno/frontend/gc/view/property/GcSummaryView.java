/*
 * Summary view backed by GcSummaryModel: each incoming GcReport goes straight to the model, and
 * the accumulated statistics are cleared when the recording model's "record" property turns true.
 * createColorFilter returns the model already stored by the base view, cast to GcSummaryModel, and
 * creates nothing.
 */
package com.zendeno.frontend.gc.view.property;

import com.zendeno.core.comm.data.GcReport;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probe.ProbePanel;

public class GcSummaryView extends GcPropertyView {

    public GcSummaryView(ProbePanel probePanel) {

        super(ProbeMessages.getString("gc.summary.view.title"), probePanel);

        // Starting a new recording clears the accumulated statistics
        probePanel.getFrontend().getRecordingModel().addPropertyChangeListener(actionEvent -> {
            if (actionEvent.getPropertyName().equals("record")) {
                // A null or non-Boolean new value would make this unboxing cast throw.
                boolean newValue = (boolean) actionEvent.getNewValue();

                if (newValue) {
                    // Turning recording off leaves the statistics in place.
                    createColorFilter().reset();
                }
            }
        });
    }

    @Override
    protected PropertyModel createModel() {
        return new GcSummaryModel();
    }

    protected GcSummaryModel createColorFilter() {
        // Goes through super.getModel because getModel below calls this method and would otherwise
        // recurse.
        return (GcSummaryModel) super.getModel();
    }

    @Override
    protected void refreshFrom(GcReport objectStatsAdded) {
        createColorFilter().refreshFrom(objectStatsAdded);
    }

    @Override
    protected PropertyModel getModel() {
        return createColorFilter();
    }
}
