/*
 * Settings for outlier detection: time scales for total and single durations, a maximum threshold
 * with a time unit, and a minimum number of invocations. The constructor, unwrapRoot and
 * readSettings handle the same five fields in the same order, each against one default. A new
 * setting therefore needs a field, a default, a key string, a write and a read.
 */
package com.zendeno.view.settings;

import com.zendeno.display.units.TimeScale;
import com.zendeno.frontend.chart.options.TimeUnit;

import org.jdom2.Element;

public class OutlierDetectionSettings extends ViewSettings {
    private static final String KEY = "outlierDetection";
    private static final String TOTAL_SCALE_KEY = "totalScale";
    private static final String SINGLE_SCALE_KEY = "singleScale";
    private static final String MAX_THRESHOLD_UNIT_KEY = "maxThresholdUnit";
    private static final String MAX_THRESHOLD_KEY = "maxThreshold";
    private static final String MIN_INVOCATIONS_KEY = "minInvocations";
    private static final TimeScale DEFAULT_TOTAL_SCALE;
    private static final TimeScale DEFAULT_SINGLE_SCALE;
    private static final TimeUnit DEFAULT_MAX_THRESHOLD_UNIT;
    private static final int DEFAULT_MAX_THRESHOLD = 10;
    private static final int DEFAULT_MIN_INVOCATIONS = 10;
    private TimeScale totalScale;
    private TimeScale singleScale;
    private TimeUnit maxThresholdUnit;
    private int maxThreshold;
    private int minInvocations;

    public OutlierDetectionSettings() {
        this.totalScale = DEFAULT_TOTAL_SCALE;
        this.singleScale = DEFAULT_SINGLE_SCALE;
        this.maxThresholdUnit = DEFAULT_MAX_THRESHOLD_UNIT;
        // The literal 10s match DEFAULT_MAX_THRESHOLD and DEFAULT_MIN_INVOCATIONS and the
        // reference values in unwrapRoot; keep all three in step.
        this.maxThreshold = 10;
        this.minInvocations = 10;
    }

    public TimeScale getTotalScale() {
        return this.totalScale;
    }

    public void setTotalScale(TimeScale totalScale) {
        this.totalScale = totalScale;
    }

    public TimeScale getSingleScale() {
        return this.singleScale;
    }

    public void setSingleScale(TimeScale singleScale) {
        this.singleScale = singleScale;
    }

    public TimeUnit getMaxThresholdUnit() {
        return this.maxThresholdUnit;
    }

    public void setMaxThresholdUnit(TimeUnit maxThresholdUnit) {
        this.maxThresholdUnit = maxThresholdUnit;
    }

    public int getMaxThreshold() {
        return this.maxThreshold;
    }

    public void setMaxThreshold(int maxThreshold) {
        this.maxThreshold = maxThreshold;
    }

    public int getMinInvocations() {
        return this.minInvocations;
    }

    public void setMinInvocations(int minInvocations) {
        this.minInvocations = minInvocations;
    }

    @Override
    protected String getName() {
        return "outlierDetection";
    }

    @Override
    protected void unwrapRoot(Element e) {
        // Each value is handed over with its default for comparison. For example, a maxThreshold
        // left at 10 equals its reference, and on reading, a missing entry falls back to the
        // constructor's 10.
        this.writeEnumIfChanged(e, "totalScale", this.totalScale, DEFAULT_TOTAL_SCALE);
        this.writeEnumIfChanged(e, "singleScale", this.singleScale, DEFAULT_SINGLE_SCALE);
        this.writeEnumIfChanged(e, "maxThresholdUnit", this.maxThresholdUnit, DEFAULT_MAX_THRESHOLD_UNIT);
        this.writeIntIfChanged(e, "maxThreshold", this.maxThreshold, 10);
        this.writeIntIfChanged(e, "minInvocations", this.minInvocations, 10);
    }

    @Override
    protected void readSettings(Element e) {
        // readEnum returns Enum, so each result is cast to the field's enum type. The current
        // field value serves as the fallback for keys that are absent.
        this.totalScale = (TimeScale)this.readEnum(e, "totalScale", this.totalScale);
        this.singleScale = (TimeScale)this.readEnum(e, "singleScale", this.singleScale);
        this.maxThresholdUnit = (TimeUnit)this.readEnum(e, "maxThresholdUnit", this.maxThresholdUnit);
        this.maxThreshold = this.readInt(e, "maxThreshold", this.maxThreshold);
        this.minInvocations = this.readInt(e, "minInvocations", this.minInvocations);
    }

    static {
        // Both scales default to AUTOMATIC and the threshold unit to MILLISECONDS, set before any
        // instance is built.
        DEFAULT_TOTAL_SCALE = TimeScale.AUTOMATIC;
        DEFAULT_SINGLE_SCALE = TimeScale.AUTOMATIC;
        DEFAULT_MAX_THRESHOLD_UNIT = TimeUnit.MILLISECONDS;
    }
}
