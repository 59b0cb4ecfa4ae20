/*
 * Names the three kinds of hot spot values and supplies their localized labels. Each type has
 * labels for self and total values and for the times variants, plus the calculation heading that
 * HotSpotOptionsPanel shows above its mode buttons.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.bookmarks.CommonMessages;

public enum HotSpotType {
    TIMES(
            CommonMessages.getString("hotspot.type.self.time"),
            CommonMessages.getString("hotspot.type.total.time"),
            CommonMessages.getString("hotspot.type.self.times"),
            CommonMessages.getString("hotspot.type.total.times"),
            CommonMessages.getString("hotspot.type.calculation.time")
    ),
    /**
     * Allocations and samples pass three labels, so their times labels are the same strings as
     * their self and total labels.
     */
    ALLOCATIONS(
            CommonMessages.getString("hotspot.type.self.allocations"),
            CommonMessages.getString("hotspot.type.total.allocations"),
            CommonMessages.getString("hotspot.type.calculation.allocations")),
    SAMPLES(
            CommonMessages.getString("hotspot.type.self.samples"),
            CommonMessages.getString("hotspot.type.total.samples"),
            CommonMessages.getString("hotspot.type.calculation.events")
    );

    private final String selfLabel;
    private final String totalLabel;
    private final String selfTimesLabel;
    private final String totalTimesLabel;
    private final String calculationLabel;

    /**
     * Reuses the self and total labels as the times labels; for example
     * SAMPLES.getSelfTimesLabel() returns the same text as SAMPLES.getSelfLabel().
     */
    private HotSpotType(String selfLabel, String totalLabel, String calculationLabel) {
        this(selfLabel, totalLabel, selfLabel, totalLabel, calculationLabel);
    }

    private HotSpotType(String selfLabel, String totalLabel, String selfTimesLabel, String totalTimesLabel, String calculationLabel) {
        this.selfLabel = selfLabel;
        this.totalLabel = totalLabel;
        this.selfTimesLabel = selfTimesLabel;
        this.totalTimesLabel = totalTimesLabel;
        this.calculationLabel = calculationLabel;
    }

    public String getSelfLabel() {
        return selfLabel;
    }

    public String getTotalLabel() {
        return totalLabel;
    }

    /**
     * Only TIMES has a value here that differs from the self label.
     */
    public String getSelfTimesLabel() {
        return selfTimesLabel;
    }

    public String getTotalTimesLabel() {
        return totalTimesLabel;
    }

    public String getCalculationLabel() {
        return calculationLabel;
    }
}
