/*
 * Brings allocation data recorded at different sampling rates onto one common scale. The first
 * rate passed to update or scaleByRecording becomes the reference. Unless the owner view is event
 * based, that rate is also published as a recording-rate entry in the owner's comparison data.
 * Each later call with a different rate scales its values by the ratio of the new rate to the
 * reference. The reference is stored per instance, so the loads that must line up have to share
 * one scaler.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.snapshot.BaseMessage;
import com.zendeno.core.snapshot.RecordedHeapUsageData;
import com.zendeno.core.model.ClassData;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;

import java.util.Set;

public class AllocationRecordingRateScaler {
    private static final String RECORDING_RATE_KEY = "recordingRate";
    private AbstractComparisonView owner;
    /**
     * A value of -1 means no rate has been seen yet; after the first call it holds the reference
     * rate, which is at least 1.
     */
    private int currentRate = -1;

    public AllocationRecordingRateScaler(AbstractComparisonView owner) {
        this.owner = owner;
    }

    public void update(RecordedHeapUsageData usageData) {
        this.rescale(usageData.getUsage().getRecordingRate(), factor -> {
            this.scaleAll(usageData.getClassValues(), factor);
            this.scaleAll(usageData.getGcValues(), factor);
        });
    }

    private void scaleAll(Set<ClassData> classDatas, double factor) {
        for (ClassData classData : classDatas) {
            classData.scale(factor);
        }
    }

    public void scaleByRecording(BaseMessage message) {
        this.rescale(message.getContext().getRecordingRate(), factor -> message.getHeader().scaleValues(factor));
    }

    private void showRecordingRate(int rate, AbstractComparisonView strategy) {
        StringBuilder builder = new StringBuilder();
        AllocationClassResolver.appendRecordingLabel(builder, rate);
        strategy.getData().addEntry(RECORDING_RATE_KEY, FrontendMessages.getMessage("recording.rate.parameter.label"), builder.toString(), String.valueOf(rate));
    }

    // The first rate seen becomes the reference; data recorded with another rate is scaled to it
    private void rescale(int updatedRate, Scalable scale) {
        // Rates below 1 are clamped to 1, so the reference rate used as the divisor in scaleFactor
        // can never be zero.
        updatedRate = Math.max(1, updatedRate);
        if (this.currentRate < 0) {
            this.currentRate = updatedRate;
            if (!this.owner.isEventBased()) {
                this.showRecordingRate(this.currentRate, this.owner);
            }
        } else if (this.currentRate != updatedRate) {
            // A call with the same rate as the reference leaves the data untouched.
            scale.scale(this.scaleFactor(updatedRate));
        }
    }

    private double scaleFactor(int updatedRate) {
        // For example, a reference of 4 and a new rate of 8 give a factor of 2.0.
        return 1.0 * (double)updatedRate / (double)this.currentRate;
    }

    private static interface Scalable {
        public void scale(double factor);
    }
}
