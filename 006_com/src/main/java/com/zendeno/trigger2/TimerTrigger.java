/*
 * Trigger that holds timer settings: an offset and an interval, each an amount with a TimeUnit2,
 * plus a TimerType and a count. Every setter notifies listeners before storing, and all six values
 * round-trip as attributes. computeDescription builds a one-line summary in which the count
 * appears only when the type is LIMITED.
 */
package com.zendeno.trigger2;

import com.welneria.framework.platform.Labeled;
import com.zendeno.trigger.InterceptorFactory;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.trigger.Trigger;

import org.jdom2.Element;

public class TimerTrigger extends Trigger
{
  public static final InterceptorFactory descriptor = new TimerDescriptor();

  private int offsetTime;
  private TimeUnit2 offsetTimeUnit;
  private int intervalTime;
  private TimeUnit2 intervalTimeUnit;
  private TimerType timerType;
  private int count;

  public TimerTrigger()
  {
    super("timer");

    // The defaults are an offset of 0 seconds, an interval of 1 minute, the UNLIMITED type and a
    // count of 1. The count stays out of the description until the type becomes LIMITED.
    this.offsetTime = 0;
    this.offsetTimeUnit = TimeUnit2.SECONDS;
    this.intervalTime = 1;
    this.intervalTimeUnit = TimeUnit2.MINUTES;
    this.timerType = TimerType.UNLIMITED;
    this.count = 1;
  }

  public int getOffsetTime()
  {
    return offsetTime;
  }

  public void setOffsetTime(int offsetTime)
  {
    notifyIntChange("offsetTime", this.offsetTime, offsetTime);
    this.offsetTime = offsetTime;
  }

  public TimeUnit2 getOffsetTimeUnit()
  {
    return offsetTimeUnit;
  }

  public void setOffsetTimeUnit(TimeUnit2 offsetTimeUnit)
  {
    notifyChange("offsetTimeUnit", this.offsetTimeUnit, offsetTimeUnit);
    this.offsetTimeUnit = offsetTimeUnit;
  }

  public int getIntervalTime()
  {
    return intervalTime;
  }

  public void setIntervalTime(int intervalTime)
  {
    notifyIntChange("intervalTime", this.intervalTime, intervalTime);
    this.intervalTime = intervalTime;
  }

  public TimeUnit2 getIntervalTimeUnit()
  {
    return intervalTimeUnit;
  }

  public void setIntervalTimeUnit(TimeUnit2 intervalTimeUnit)
  {
    notifyChange("intervalTimeUnit", this.intervalTimeUnit, intervalTimeUnit);
    this.intervalTimeUnit = intervalTimeUnit;
  }

  public TimerType getTimerType()
  {
    return timerType;
  }

  public void setTimerType(TimerType timerType)
  {
    // The property and the XML attribute are both named type, not timerType.
    notifyChange("type", this.timerType, timerType);
    this.timerType = timerType;
  }

  public int getCount()
  {
    return count;
  }

  public void setCount(int count)
  {
    notifyIntChange("count", this.count, count);
    this.count = count;
  }

  @Override
  public void readSettings(Element e)
  {
    super.readSettings(e);
    offsetTime = readInt(e, "offsetTime", offsetTime);
    // Missing attributes keep the current values; the units and the type are read with readEnum
    // and cast back.
    offsetTimeUnit = (TimeUnit2)readEnum(e, "offsetTimeUnit", offsetTimeUnit);
    intervalTime = readInt(e, "intervalTime", intervalTime);
    intervalTimeUnit = (TimeUnit2)readEnum(e, "intervalTimeUnit", intervalTimeUnit);
    timerType = (TimerType)readEnum(e, "type", timerType);
    count = readInt(e, "count", count);
  }

  @Override
  public void writeSettings(Element e)
  {
    super.writeSettings(e);
    writeAttribute(e, "offsetTime", offsetTime);
    writeAttribute(e, "offsetTimeUnit", ((Labeled)offsetTimeUnit).getKey());
    writeAttribute(e, "intervalTime", intervalTime);
    writeAttribute(e, "intervalTimeUnit", ((Labeled)intervalTimeUnit).getKey());
    // The timer type is written as its TimerType key, unlimited or limited.
    writeAttribute(e, "type", ((Labeled)timerType).getKey());
    writeAttribute(e, "count", count);
  }

  @Override
  protected String computeDescription()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append("Interval ");
    buffer.append(intervalTime);
    buffer.append(' ');
    // Units are appended through their string form, so this part of the text depends on
    // TimeUnit2's toString.
    buffer.append(intervalTimeUnit);
    buffer.append(", offset ");
    buffer.append(offsetTime);
    buffer.append(' ');
    buffer.append(offsetTimeUnit);
    // With intervalTime 5, offsetTime 0, type LIMITED and count 3, the text is Interval 5, the
    // interval unit, then offset 0 and the offset unit, and finally a comma and 3 times. With
    // UNLIMITED the count part is left out.
    if (timerType == TimerType.LIMITED)
    {
      buffer.append(", ");
      buffer.append(count);
      buffer.append(" times");
    }
    return buffer.toString();
  }
}
