/*
 * Probe comparison step that compares the hot spots of one selected probe between two snapshots,
 * registered under the type name "ProbeHotSpots". Its display name and description come from the
 * message bundle, with an English fallback for the description, and its parameters are shown
 * through a ProbeHotSpotsView.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.view.ParameterEditor;
import com.zendeno.frontend.comparison.view.ParameterWriter;
import com.zendeno.frontend.comparison.view.probe.ProbeHotSpotsView;

public class ProbeHotSpotsComparison extends ProbeComparison {
    /**
     * Type name returned by getTypeName to identify this step.
     */
    public static final String TYPE_NAME = "ProbeHotSpots";

    public ProbeHotSpotsComparison(ProbeComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    public String getDisplayName() {
        return FrontendMessages.getMessage("probe.hot.spot.comparison.label");
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getDescription() {
        return FrontendMessages.getText("comparison.probe.hotspots",
                "Calculates a comparison of the hot spots of a selected probe between two snapshots. " +
                        "This works for all probes that show a hot spots view.");
    }

    @Override
    protected ParameterEditor createView(ParameterWriter writer) {
        return new ProbeHotSpotsView(writer, getOwner());
    }

    @Override
    public boolean isDifferential() {
        return true;
    }
}
