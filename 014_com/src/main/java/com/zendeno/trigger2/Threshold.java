/*
 * Holds the settings shared by percentage-based triggers: a threshold, a minimum time, an optional
 * below-time, and a duplicate-inhibit time, each time paired with a TriggerTimeUnit. Each setter
 * calls notifyChange with the old and new value before storing. readSettings and writeSettings use
 * the same element names, so a written element reads back into the same values. Subclasses only
 * supply the name and the description.
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.TriggerTimeUnit;
import com.zendeno.trigger.Trigger;

import org.jdom2.Element;

public abstract class Threshold extends Trigger {
    /**
     * Defaults are 80, 10 seconds, below-time off with 10 seconds, and duplicate inhibit of 1
     * minute. Each read passes the current value as its last argument, so these defaults apply
     * before any settings are read.
     */
    private int threshold = 80;
    private int minimumTime = 10;
    private TriggerTimeUnit minimumTimeUnit = TriggerTimeUnit.SECONDS;
    private boolean useBelowTime = false;
    private int minimumBelowTime = 10;
    private TriggerTimeUnit minimumBelowTimeUnit = TriggerTimeUnit.SECONDS;
    private int inhibitDuplicateTime = 1;
    private TriggerTimeUnit inhibitDuplicateTimeUnit = TriggerTimeUnit.MINUTES;

    protected Threshold(String pName) {
        super(pName);
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int pThreshold) {
        notifyChange("threshold", threshold, pThreshold);
        threshold = pThreshold;
    }

    public int getMinimumTime() {
        return minimumTime;
    }

    public void setMinimumTime(int pMinimumTime) {
        notifyChange("minimumTime", minimumTime, pMinimumTime);
        minimumTime = pMinimumTime;
    }

    public TriggerTimeUnit getMinimumTimeUnit() {
        return minimumTimeUnit;
    }

    public void setMinimumTimeUnit(TriggerTimeUnit pMinimumTimeUnit) {
        notifyChange("minimumTime", minimumTimeUnit, pMinimumTimeUnit);
        minimumTimeUnit = pMinimumTimeUnit;
    }

    public boolean isUseBelowTime() {
        return useBelowTime;
    }

    public void setUseBelowTime(boolean pUseBelowTime) {
        notifyChange("useBelowTime", useBelowTime, pUseBelowTime);
        useBelowTime = pUseBelowTime;
    }

    public int getMinimumBelowTime() {
        return minimumBelowTime;
    }

    public void setMinimumBelowTime(int pMinimumBelowTime) {
        notifyChange("minimumBelowTime", minimumBelowTime, pMinimumBelowTime);
        minimumBelowTime = pMinimumBelowTime;
    }

    public TriggerTimeUnit getMinimumBelowTimeUnit() {
        return minimumBelowTimeUnit;
    }

    public void setMinimumBelowTimeUnit(TriggerTimeUnit pMinimumBelowTimeUnit) {
        notifyChange("minimumBelowTimeUnit", minimumBelowTimeUnit, pMinimumBelowTimeUnit);
        minimumBelowTimeUnit = pMinimumBelowTimeUnit;
    }

    public int getInhibitDuplicateTime() {
        return inhibitDuplicateTime;
    }

    public void setInhibitDuplicateTime(int pInhibitDuplicateTime) {
        notifyChange("inhibitDuplicateTime", inhibitDuplicateTime, pInhibitDuplicateTime);
        inhibitDuplicateTime = pInhibitDuplicateTime;
    }

    public TriggerTimeUnit getInhibitDuplicateTimeUnit() {
        return inhibitDuplicateTimeUnit;
    }

    public void setInhibitDuplicateTimeUnit(TriggerTimeUnit pInhibitDuplicateTimeUnit) {
        notifyChange("inhibitDuplicateTimeUnit", inhibitDuplicateTimeUnit, pInhibitDuplicateTimeUnit);
        inhibitDuplicateTimeUnit = pInhibitDuplicateTimeUnit;
    }

    @Override
    public void readSettings(Element pElement) {
        super.readSettings(pElement);
        threshold = readInt(pElement, "threshold", threshold);
        minimumTime = readInt(pElement, "minimumTime", minimumTime);
        // If readEnum returns a value that is not a TriggerTimeUnit, the cast throws
        // ClassCastException.
        minimumTimeUnit = (TriggerTimeUnit) readEnum(pElement, "minimumTimeUnit", minimumTimeUnit);
        useBelowTime = readBoolean(pElement, "useBelowTime", useBelowTime);
        // The below-time values are read even when useBelowTime is false, so they survive when the
        // flag is switched off and on again.
        minimumBelowTime = readInt(pElement, "minimumBelowTime", minimumBelowTime);
        minimumBelowTimeUnit = (TriggerTimeUnit) readEnum(pElement, "minimumBelowTimeUnit", minimumBelowTimeUnit);
        inhibitDuplicateTime = readInt(pElement, "inhibitDuplicateTime", inhibitDuplicateTime);
        inhibitDuplicateTimeUnit = (TriggerTimeUnit) readEnum(pElement, "inhibitDuplicateTimeUnit", inhibitDuplicateTimeUnit);
    }

    @Override
    public void writeSettings(Element pElement) {
        super.writeSettings(pElement);
        // All eight values are written whatever useBelowTime holds, matching the reads in
        // readSettings.
        writeInt(pElement, "threshold", threshold);
        writeInt(pElement, "minimumTime", minimumTime);
        writeEnum(pElement, "minimumTimeUnit", minimumTimeUnit);
        writeBoolean(pElement, "useBelowTime", useBelowTime);
        writeInt(pElement, "minimumBelowTime", minimumBelowTime);
        writeEnum(pElement, "minimumBelowTimeUnit", minimumBelowTimeUnit);
        writeInt(pElement, "inhibitDuplicateTime", inhibitDuplicateTime);
        writeEnum(pElement, "inhibitDuplicateTimeUnit", inhibitDuplicateTimeUnit);
    }
}
