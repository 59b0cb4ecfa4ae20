/*
 * Shared settings for the CPU and heap threshold triggers: a percentage threshold, three durations
 * that each pair an amount with a DurationUnit, and a useBelowTime flag. Every setter fires a
 * change event with the old and new values before storing. loadAttributes and saveAttributes first
 * delegate to the superclass, then map each field to an attribute of the same name. Subclasses add
 * only a name and buildDescription.
 */
package com.zendeno.frontend.triggers2;

import com.zendeno.frontend.triggers.DurationUnit;
import com.zendeno.frontend.triggers.Trigger;

import org.jdom.Element;

/**
 * Base for triggers that fire when a monitored percentage exceeds a threshold.
 */
public abstract class ThresholdTrigger extends Trigger
{
    /**
     * Percentage value, 80 by default; the subclasses print it followed by "%". Neither the setter
     * nor the load step limits its range, so a value such as 150 is stored unchanged.
     */
    private int threshold = 80;
    /**
     * Each time amount goes with the unit field declared after it; the defaults are 10 seconds, 10
     * seconds and 1 minute.
     */
    private int minimumTime = 10;
    private DurationUnit minimumTimeUnit = DurationUnit.SECONDS;
    /**
     * Off by default, and stored and saved like the other settings.
     */
    private boolean useBelowTime = false;
    private int minimumBelowTime = 10;
    private DurationUnit minimumBelowTimeUnit = DurationUnit.SECONDS;
    private int inhibitDuplicateTime = 1;
    private DurationUnit inhibitDuplicateTimeUnit = DurationUnit.MINUTES;

    protected ThresholdTrigger(String name)
    {
        super(name);
    }

    public int getThreshold()
    {
        return threshold;
    }

    public void setThreshold(int _threshold)
    {
        // The old value is still in the field when the event is fired, so the event carries both
        // values; assigning first would lose the old one.
        fireIntChange("threshold", threshold, _threshold);
        threshold = _threshold;
    }

    public int getMinimumTime()
    {
        return minimumTime;
    }

    public void setMinimumTime(int _minimumTime)
    {
        fireIntChange("minimumTime", minimumTime, _minimumTime);
        minimumTime = _minimumTime;
    }

    public DurationUnit getMinimumTimeUnit()
    {
        return minimumTimeUnit;
    }

    public void setMinimumTimeUnit(DurationUnit _minimumTimeUnit)
    {
        fireObjectChange("minimumTimeUnit", minimumTimeUnit, _minimumTimeUnit);
        minimumTimeUnit = _minimumTimeUnit;
    }

    public boolean isUseBelowTime()
    {
        return useBelowTime;
    }

    public void setUseBelowTime(boolean _useBelowTime)
    {
        fireBooleanChange("useBelowTime", useBelowTime, _useBelowTime);
        useBelowTime = _useBelowTime;
    }

    public int getMinimumBelowTime()
    {
        return minimumBelowTime;
    }

    public void setMinimumBelowTime(int _minimumBelowTime)
    {
        fireIntChange("minimumBelowTime", minimumBelowTime, _minimumBelowTime);
        minimumBelowTime = _minimumBelowTime;
    }

    public DurationUnit getMinimumBelowTimeUnit()
    {
        return minimumBelowTimeUnit;
    }

    public void setMinimumBelowTimeUnit(DurationUnit _minimumBelowTimeUnit)
    {
        fireObjectChange("minimumBelowTimeUnit", minimumBelowTimeUnit,
                _minimumBelowTimeUnit);
        minimumBelowTimeUnit = _minimumBelowTimeUnit;
    }

    public int getInhibitDuplicateTime()
    {
        return inhibitDuplicateTime;
    }

    public void setInhibitDuplicateTime(int _inhibitDuplicateTime)
    {
        fireIntChange("inhibitDuplicateTime", inhibitDuplicateTime,
                _inhibitDuplicateTime);
        inhibitDuplicateTime = _inhibitDuplicateTime;
    }

    public DurationUnit getInhibitDuplicateTimeUnit()
    {
        return inhibitDuplicateTimeUnit;
    }

    public void setInhibitDuplicateTimeUnit(
            DurationUnit _inhibitDuplicateTimeUnit)
    {
        fireObjectChange("inhibitDuplicateTimeUnit", inhibitDuplicateTimeUnit,
                _inhibitDuplicateTimeUnit);
        inhibitDuplicateTimeUnit = _inhibitDuplicateTimeUnit;
    }

    public void loadAttributes(Element root)
    {
        super.loadAttributes(root);
        // Each read passes the field's current value as its last argument. The attribute names
        // here must match those in saveAttributes, or saved settings will not be read back.
        threshold = getIntAttribute(root, "threshold", threshold);
        minimumTime = getIntAttribute(root, "minimumTime", minimumTime);
        minimumTimeUnit = getEnumAttribute(root, "minimumTimeUnit", minimumTimeUnit);
        useBelowTime = getBooleanAttribute(root, "useBelowTime", useBelowTime);
        minimumBelowTime = getIntAttribute(root, "minimumBelowTime", minimumBelowTime);
        minimumBelowTimeUnit = getEnumAttribute(root, "minimumBelowTimeUnit",
                minimumBelowTimeUnit);
        inhibitDuplicateTime = getIntAttribute(root, "inhibitDuplicateTime",
                inhibitDuplicateTime);
        inhibitDuplicateTimeUnit = getEnumAttribute(root, "inhibitDuplicateTimeUnit",
                inhibitDuplicateTimeUnit);
    }

    public void saveAttributes(Element root)
    {
        super.saveAttributes(root);
        setIntAttribute(root, "threshold", threshold);
        setIntAttribute(root, "minimumTime", minimumTime);
        // Unit fields are written with setKeyedAttribute and read back with getEnumAttribute.
        setKeyedAttribute(root, "minimumTimeUnit", minimumTimeUnit);
        setBooleanAttribute(root, "useBelowTime", useBelowTime);
        setIntAttribute(root, "minimumBelowTime", minimumBelowTime);
        setKeyedAttribute(root, "minimumBelowTimeUnit", minimumBelowTimeUnit);
        setIntAttribute(root, "inhibitDuplicateTime", inhibitDuplicateTime);
        setKeyedAttribute(root, "inhibitDuplicateTimeUnit", inhibitDuplicateTimeUnit);
    }
}
