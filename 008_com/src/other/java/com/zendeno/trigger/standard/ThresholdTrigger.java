/*
 * Base for triggers set up by an integer threshold plus a minimum time, an optional minimum below
 * time and an inhibit-duplicate time, each amount paired with a time unit. Setters notify
 * listeners with the old and new value before assigning, and readXml and writeXml extend the base
 * form with one attribute per field in matching order. Subclasses supply only a name and an
 * automatic description built from the threshold.
 */
package com.zendeno.trigger.standard;

import com.zendeno.trigger.TimeUnit2;
import com.zendeno.trigger.Trigger;

import org.jdom.Element;

public abstract class ThresholdTrigger extends Trigger {
    /**
     * Defaults: threshold 80, minimum time 10 seconds, below-time check off with 10 seconds,
     * inhibit-duplicate time 1 minute.
     */
    private int threshold = 80;
    private int minimumTime = 10;
    /**
     * Each amount is read only together with its unit, as in 10 with SECONDS or 1 with MINUTES.
     */
    private TimeUnit2 minimumTimeUnit = TimeUnit2.SECONDS;
    /**
     * The below-time amount and unit are kept and persisted even while this is false.
     */
    private boolean useBelowTime = false;
    private int minimumBelowTime = 10;
    private TimeUnit2 minimumBelowTimeUnit = TimeUnit2.SECONDS;
    private int inhibitDuplicateTime = 1;
    private TimeUnit2 inhibitDuplicateTimeUnit = TimeUnit2.MINUTES;

    protected ThresholdTrigger(String name) {
        super(name);
    }


    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int value) {
        fireIntChange("threshold", threshold, value);
        threshold = value;
    }

    public int getMinimumTime() {
        return minimumTime;
    }

    public void setMinimumTime(int value) {
        fireIntChange("minimumTime", minimumTime, value);
        minimumTime = value;
    }

    public TimeUnit2 getMinimumTimeUnit() {
        return minimumTimeUnit;
    }

    public void setMinimumTimeUnit(TimeUnit2 value) {
        fireValueChange("minimumTime", minimumTimeUnit, value);
        minimumTimeUnit = value;
    }


    public boolean isUseBelowTime() {
        return useBelowTime;
    }

    public void setUseBelowTime(boolean value) {
        fireBooleanChange("useBelowTime", useBelowTime, value);
        useBelowTime = value;
    }

    public int getMinimumBelowTime() {
        return minimumBelowTime;
    }

    public void setMinimumBelowTime(int value) {
        fireIntChange("minimumBelowTime", minimumBelowTime, value);
        minimumBelowTime = value;
    }

    public TimeUnit2 getMinimumBelowTimeUnit() {
        return minimumBelowTimeUnit;
    }

    public void setMinimumBelowTimeUnit(TimeUnit2 value) {
        fireValueChange("minimumBelowTimeUnit", minimumBelowTimeUnit, value);
        minimumBelowTimeUnit = value;
    }

    public int getInhibitDuplicateTime() {
        return inhibitDuplicateTime;
    }

    public void setInhibitDuplicateTime(int value) {
        fireIntChange("inhibitDuplicateTime", inhibitDuplicateTime, value);
        inhibitDuplicateTime = value;
    }

    public TimeUnit2 getInhibitDuplicateTimeUnit() {
        return inhibitDuplicateTimeUnit;
    }

    public void setInhibitDuplicateTimeUnit(TimeUnit2 value) {
        fireValueChange("inhibitDuplicateTimeUnit", inhibitDuplicateTimeUnit, value);
        inhibitDuplicateTimeUnit = value;
    }

    @Override
    public void readXml(Element element) {
        // Base fields and actions load first; each field here then passes its current value as the
        // fallback argument of its read call.
        super.readXml(element);

        threshold = readInt(element, "threshold", threshold);
        minimumTime = readInt(element, "minimumTime", minimumTime);
        minimumTimeUnit = readEnum(element, "minimumTimeUnit", minimumTimeUnit);
        useBelowTime = readBoolean(element, "useBelowTime", useBelowTime);
        minimumBelowTime = readInt(element, "minimumBelowTime", minimumBelowTime);
        minimumBelowTimeUnit = readEnum(element, "minimumBelowTimeUnit", minimumBelowTimeUnit);
        inhibitDuplicateTime = readInt(element, "inhibitDuplicateTime", inhibitDuplicateTime);
        inhibitDuplicateTimeUnit = readEnum(element, "inhibitDuplicateTimeUnit", inhibitDuplicateTimeUnit);
    }

    @Override
    public void writeXml(Element element) {
        // Attributes are written in the same order and under the same names readXml uses, so the
        // two methods must change together.
        super.writeXml(element);

        writeInt(element, "threshold", threshold);
        writeInt(element, "minimumTime", minimumTime);
        writeEnum(element, "minimumTimeUnit", minimumTimeUnit);
        writeBoolean(element, "useBelowTime", useBelowTime);
        writeInt(element, "minimumBelowTime", minimumBelowTime);
        writeEnum(element, "minimumBelowTimeUnit", minimumBelowTimeUnit);
        writeInt(element, "inhibitDuplicateTime", inhibitDuplicateTime);
        writeEnum(element, "inhibitDuplicateTimeUnit", inhibitDuplicateTimeUnit);
    }
}
