/*
 * Shows GC pause and collection statistics from GcPauseModel, adding each live update into its
 * accumulators.
 */
package com.zendeno.frontend.gcview2;

import com.zendeno.core.snapshot.GcUpdateData;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;

public class GcSummaryView extends BaseConfigView {

    public GcSummaryView(GcTabContainer container) {
        super(ProbeMessages.getString("gc.summary.view.action"), container);

        container.getSession().getRecordingModel().addPropertyChangeListener(event -> {
            // Clears the statistics when the session's recording model switches record to true, in
            // addition to the reset done in recordingStateChanged; a switch to false leaves them.
            if (event.getPropertyName().equals("record") && (boolean)event.getNewValue() == true) {
                getSummaryModel().reset();
            }
        });
    }

    @Override
    protected PropertyModel createModel() {
        return new GcPauseModel();
    }

    protected GcPauseModel getSummaryModel() {
        return (GcPauseModel)super.getModel();
    }

    @Override
    protected void applyData(GcUpdateData data) {
        getSummaryModel().applyData(data);
    }

    @Override
    protected PropertyModel getModel() {
        return getSummaryModel();
    }

}
