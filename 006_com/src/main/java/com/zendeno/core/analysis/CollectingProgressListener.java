/*
 * Counts walk steps and reports collecting progress on the owner every 100 steps, scaled so the
 * count starts at 30 and reaching totals[0] steps reports 100.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.backref.path.WalkCallback;
import com.zendeno.core.comm.event.ProgressState;

class CollectingProgressListener implements WalkCallback {

    int counter;
    final int[] totals;

    final HeapAnalysis owner;

    CollectingProgressListener(HeapAnalysis owner, int[] totals) {
        this.owner = owner;
        this.totals = totals;
    }

    @Override
    public void onStep() {
        this.counter++;
        if (this.counter % 100 == 0) {
            // Example: totals[0] = 1000 and counter = 500 give 30 + 35000 / 1000 = 65, because the
            // multiplication runs before the division.
            this.owner.notifyProgress(ProgressState.COLLECTING_DATA, 30 + 70 * this.counter / this.totals[0]);
        }
    }

}
