/*
 * A tip panel that starts hidden and is docked at the top of a time view's filter state by
 * attachTo. It shows the allocation-recording warning at most once, until reset hides it and
 * clears the flag.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.TipPanel;
import com.zendeno.core.snapshot.FlaggedProbeData;

public class RecordingWarningPanel extends TipPanel {

    private boolean allocationWarningShown = false;

    public RecordingWarningPanel() {
        super("");

        setVisible(false);
    }

    public void attachTo(AbstractTimeView view) {
        view.getFilterState().add(this, "dock north, gapbottom unrel");
    }

    public void reset() {
        setVisible(false);
        allocationWarningShown = false;
    }

    public void warnIfAllocationRecorded(FlaggedProbeData data) {
        // Once the warning has been shown, later data is not checked again until reset.
        if (allocationWarningShown) return;

        if (data.isAllocationRecorded()) {
            setMessage("Allocation recording was active at the same time as CPU recording. Measured times may be heavily distorted.");
            setVisible(true);
            allocationWarningShown = true;
        }
    }
}
