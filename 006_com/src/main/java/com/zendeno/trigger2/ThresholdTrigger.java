/*
 * Base for triggers built around an integer threshold, which subclasses show as a percentage in
 * their descriptions. Besides the threshold it holds three pairs of amount and TimeUnit2: minimum
 * time, minimum below time and duplicate inhibition. It also holds a flag for using the below
 * time. Each setter notifies listeners with the old and new value before storing, and readSettings
 * and writeSettings round-trip every field as an attribute.
 */
package com.zendeno.trigger2;

import com.welneria.framework.platform.Labeled;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.trigger.Trigger;

import org.jdom2.Element;

public abstract class ThresholdTrigger extends Trigger
{
  private int threshold;
  private int minimumTime;
  private TimeUnit2 minimumTimeUnit;
  /**
   * Switches the minimumBelowTime pair on or off; the pair is stored and persisted whether or not
   * the flag is set.
   */
  private boolean useBelowTime;
  private int minimumBelowTime;
  private TimeUnit2 minimumBelowTimeUnit;
  private int inhibitDuplicateTime;
  private TimeUnit2 inhibitDuplicateTimeUnit;

  protected ThresholdTrigger(String type)
  {
    super(type);

    // The defaults are a threshold of 80, a minimum time of 10 seconds, a below time of 10 seconds
    // that starts switched off, and duplicate inhibition for 1 minute.
    this.threshold = 80;
    this.minimumTime = 10;
    this.minimumTimeUnit = TimeUnit2.SECONDS;
    this.useBelowTime = false;
    this.minimumBelowTime = 10;
    this.minimumBelowTimeUnit = TimeUnit2.SECONDS;
    this.inhibitDuplicateTime = 1;
    this.inhibitDuplicateTimeUnit = TimeUnit2.MINUTES;
  }

  /**
   * Both subclass descriptions read this value, so changing it changes their text as well.
   */
  public int getThreshold()
  {
    return threshold;
  }

  public void setThreshold(int threshold)
  {
    // There is no range check: a threshold of 0, a negative one or one above 100 is stored and
    // saved as given.
    notifyIntChange("threshold", this.threshold, threshold);
    this.threshold = threshold;
  }

  public int getMinimumTime()
  {
    return minimumTime;
  }

  public void setMinimumTime(int minimumTime)
  {
    notifyIntChange("minimumTime", this.minimumTime, minimumTime);
    this.minimumTime = minimumTime;
  }

  public TimeUnit2 getMinimumTimeUnit()
  {
    return minimumTimeUnit;
  }

  public void setMinimumTimeUnit(TimeUnit2 minimumTimeUnit)
  {
    notifyChange("minimumTime", this.minimumTimeUnit, minimumTimeUnit);
    this.minimumTimeUnit = minimumTimeUnit;
  }

  public boolean isUseBelowTime()
  {
    return useBelowTime;
  }

  public void setUseBelowTime(boolean useBelowTime)
  {
    notifyBooleanChange("useBelowTime", this.useBelowTime, useBelowTime);
    this.useBelowTime = useBelowTime;
  }

  public int getMinimumBelowTime()
  {
    return minimumBelowTime;
  }

  public void setMinimumBelowTime(int minimumBelowTime)
  {
    notifyIntChange("minimumBelowTime", this.minimumBelowTime, minimumBelowTime);
    this.minimumBelowTime = minimumBelowTime;
  }

  public TimeUnit2 getMinimumBelowTimeUnit()
  {
    return minimumBelowTimeUnit;
  }

  public void setMinimumBelowTimeUnit(TimeUnit2 minimumBelowTimeUnit)
  {
    notifyChange("minimumBelowTimeUnit", this.minimumBelowTimeUnit, minimumBelowTimeUnit);
    this.minimumBelowTimeUnit = minimumBelowTimeUnit;
  }

  public int getInhibitDuplicateTime()
  {
    return inhibitDuplicateTime;
  }

  public void setInhibitDuplicateTime(int inhibitDuplicateTime)
  {
    notifyIntChange("inhibitDuplicateTime", this.inhibitDuplicateTime, inhibitDuplicateTime);
    this.inhibitDuplicateTime = inhibitDuplicateTime;
  }

  public TimeUnit2 getInhibitDuplicateTimeUnit()
  {
    return inhibitDuplicateTimeUnit;
  }

  public void setInhibitDuplicateTimeUnit(TimeUnit2 inhibitDuplicateTimeUnit) {
    notifyChange("inhibitDuplicateTimeUnit", this.inhibitDuplicateTimeUnit, inhibitDuplicateTimeUnit);
    this.inhibitDuplicateTimeUnit = inhibitDuplicateTimeUnit;
  }

  @Override
  public void readSettings(Element e)
  {
    super.readSettings(e);
    // Every read falls back to the current value, so attributes missing from the element keep the
    // defaults or the earlier values.
    threshold = readInt(e, "threshold", threshold);
    minimumTime = readInt(e, "minimumTime", minimumTime);
    // Units come back through readEnum and are cast to TimeUnit2.
    minimumTimeUnit = (TimeUnit2)readEnum(e, "minimumTimeUnit", minimumTimeUnit);
    useBelowTime = readBoolean(e, "useBelowTime", useBelowTime);
    minimumBelowTime = readInt(e, "minimumBelowTime", minimumBelowTime);
    minimumBelowTimeUnit = (TimeUnit2)readEnum(e, "minimumBelowTimeUnit", minimumBelowTimeUnit);
    inhibitDuplicateTime = readInt(e, "inhibitDuplicateTime", inhibitDuplicateTime);
    inhibitDuplicateTimeUnit = (TimeUnit2)readEnum(e, "inhibitDuplicateTimeUnit", inhibitDuplicateTimeUnit);
  }

  @Override
  public void writeSettings(Element e)
  {
    super.writeSettings(e);
    writeAttribute(e, "threshold", threshold);
    writeAttribute(e, "minimumTime", minimumTime);
    // Units are written as their Labeled keys, while the amounts and the flag go to writeAttribute
    // directly.
    writeAttribute(e, "minimumTimeUnit", ((Labeled)minimumTimeUnit).getKey());
    writeAttribute(e, "useBelowTime", useBelowTime);
    writeAttribute(e, "minimumBelowTime", minimumBelowTime);
    writeAttribute(e, "minimumBelowTimeUnit", ((Labeled)minimumBelowTimeUnit).getKey());
    writeAttribute(e, "inhibitDuplicateTime", inhibitDuplicateTime);
    writeAttribute(e, "inhibitDuplicateTimeUnit", ((Labeled)inhibitDuplicateTimeUnit).getKey());
  }
}
