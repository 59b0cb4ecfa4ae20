/*
 * Holds the settings that threshold triggers share: a threshold (80 by default), a minimum time, a
 * minimum below time switched by useBelowTime, and a time during which duplicates are inhibited.
 * Each time value is paired with a TimeUnit2. Subclasses supply only a type name and a
 * description. Each setter reports the change through recordChange before storing it.
 * readProperties and writeProperties move all eight values to and from an XML element, using the
 * same defaults on both sides.
 */
package com.zendeno.triggers;

import com.zendeno.trigger.TimeUnit2;
import com.zendeno.trigger.Trigger;

import org.jdom2.Element;

public abstract class ThresholdTrigger extends Trigger
{
    /**
     * Each constant serves both as a field initial value and as the default in writeProperties, so
     * the read and write sides stay in step.
     */
    private static final TimeUnit2 DEFAULT_MINIMUM_TIME_UNIT       = TimeUnit2.fromSymbol("s", TimeUnit2.SECONDS);
    private static final TimeUnit2 DEFAULT_MINIMUM_BELOW_TIME_UNIT = TimeUnit2.fromSymbol("s", TimeUnit2.SECONDS);
    private static final TimeUnit2 DEFAULT_INHIBIT_TIME_UNIT       = TimeUnit2.fromSymbol("s", TimeUnit2.MINUTES);

    /**
     * These literal initial values are repeated as defaults in writeProperties, so changing one
     * means changing both places.
     */
    private int threshold = 80;
    private int minimumTime = 10;
    private TimeUnit2 minimumTimeUnit = DEFAULT_MINIMUM_TIME_UNIT;
    /**
     * useBelowTime is stored independently of minimumBelowTime and its unit, so turning it off
     * leaves those values in place.
     */
    private boolean useBelowTime = false;
    private int minimumBelowTime = 10;
    private TimeUnit2 minimumBelowTimeUnit = DEFAULT_MINIMUM_BELOW_TIME_UNIT;
    /**
     * Duplicate inhibition defaults to 1 combined with DEFAULT_INHIBIT_TIME_UNIT.
     */
    private int inhibitDuplicateTime = 1;
    private TimeUnit2 inhibitDuplicateTimeUnit = DEFAULT_INHIBIT_TIME_UNIT;

    protected ThresholdTrigger(String typeId) {
        // typeId is passed unchanged to Trigger. The CPU and heap subclasses pass cpuThreshold and
        // heapThreshold.
        super(typeId);
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        // The old value is passed before the field is overwritten, so the change record sees both
        // the previous and the new value.
        recordChange("threshold", this.threshold, threshold);
        this.threshold = threshold;
    }

    public int getMinimumTime() {
        return minimumTime;
    }

    public void setMinimumTime(int minimumTime) {
        recordChange("minimumTime", this.minimumTime, minimumTime);
        this.minimumTime = minimumTime;
    }

    public TimeUnit2 getMinimumTimeUnit() {
        return minimumTimeUnit;
    }

    public void setMinimumTimeUnit(TimeUnit2 minimumTimeUnit) {
        recordChange("minimumTime", this.minimumTimeUnit, minimumTimeUnit);
        this.minimumTimeUnit = minimumTimeUnit;
    }

    public boolean isUseBelowTime() {
        return useBelowTime;
    }

    public void setUseBelowTime(boolean useBelowTime) {
        recordChange("useBelowTime", this.useBelowTime, useBelowTime);
        this.useBelowTime = useBelowTime;
    }

    public int getMinimumBelowTime() {
        return minimumBelowTime;
    }

    public void setMinimumBelowTime(int minimumBelowTime) {
        recordChange("minimumBelowTime", this.minimumBelowTime, minimumBelowTime);
        this.minimumBelowTime = minimumBelowTime;
    }

    public TimeUnit2 getMinimumBelowTimeUnit() {
        return minimumBelowTimeUnit;
    }

    public void setMinimumBelowTimeUnit(TimeUnit2 minimumBelowTimeUnit) {
        recordChange("minimumBelowTimeUnit", this.minimumBelowTimeUnit, minimumBelowTimeUnit);
        this.minimumBelowTimeUnit = minimumBelowTimeUnit;
    }

    public int getInhibitDuplicateTime() {
        return inhibitDuplicateTime;
    }

    public void setInhibitDuplicateTime(int inhibitDuplicateTime) {
        recordChange("inhibitDuplicateTime", this.inhibitDuplicateTime, inhibitDuplicateTime);
        this.inhibitDuplicateTime = inhibitDuplicateTime;
    }

    public TimeUnit2 getInhibitDuplicateTimeUnit() {
        return inhibitDuplicateTimeUnit;
    }

    public void setInhibitDuplicateTimeUnit(TimeUnit2 inhibitDuplicateTimeUnit) {
        recordChange("inhibitDuplicateTimeUnit", this.inhibitDuplicateTimeUnit, inhibitDuplicateTimeUnit);
        this.inhibitDuplicateTimeUnit = inhibitDuplicateTimeUnit;
    }

    @Override
    public void readProperties(Element root)
    {
        super.readProperties(root);
        // A missing element keeps the current field value, so a partly stored trigger keeps its
        // defaults for the rest.
        threshold               = readValue(root, "threshold", threshold);
        minimumTime             = readValue(root, "minimumTime", minimumTime);
        // readEnumValue returns a general type, so its result is cast. Its fallback is the current
        // unit.
        minimumTimeUnit         = (TimeUnit2) readEnumValue(root, "minimumTimeUnit", minimumTimeUnit);
        useBelowTime            = readValue(root, "useBelowTime", useBelowTime);
        minimumBelowTime        = readValue(root, "minimumBelowTime", minimumBelowTime);
        minimumBelowTimeUnit    = (TimeUnit2) readEnumValue(root, "minimumBelowTimeUnit", minimumBelowTimeUnit);
        inhibitDuplicateTime    = readValue(root, "inhibitDuplicateTime", inhibitDuplicateTime);
        inhibitDuplicateTimeUnit = (TimeUnit2) readEnumValue(root, "inhibitDuplicateTimeUnit", inhibitDuplicateTimeUnit);
    }

    @Override
    public void writeProperties(Element root)
    {
        super.writeProperties(root);
        // The defaults mirror the field initial values, for example threshold 80, minimumTime 10
        // and inhibitDuplicateTime 1.
        writeValue(root, "threshold", threshold, 80);
        writeValue(root, "minimumTime", minimumTime, 10);
        writeValue(root, "minimumTimeUnit", minimumTimeUnit, DEFAULT_MINIMUM_TIME_UNIT);
        writeValue(root, "useBelowTime", useBelowTime, false);
        writeValue(root, "minimumBelowTime", minimumBelowTime, 10);
        writeValue(root, "minimumBelowTimeUnit", minimumBelowTimeUnit, DEFAULT_MINIMUM_BELOW_TIME_UNIT);
        writeValue(root, "inhibitDuplicateTime", inhibitDuplicateTime, 1);
        writeValue(root, "inhibitDuplicateTimeUnit", inhibitDuplicateTimeUnit, DEFAULT_INHIBIT_TIME_UNIT);
    }
}
