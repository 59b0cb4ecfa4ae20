/*
 * Trigger action that stores a pause length as an amount and a TimeUnit2, one minute by default,
 * and persists them as the time and timeUnit attributes.
 */
package com.zendeno.action;

import org.jdom2.Element;

import com.welneria.framework.platform.Labeled;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.trigger.TriggerAction;

public class SleepAction extends TriggerAction
{
  public static final ActionFactory descriptor = new SleepDescriptor();

  private int time;
  private TimeUnit2 timeUnit;

  public SleepAction()
  {
    super("sleep");

    this.time = 1;
    this.timeUnit = TimeUnit2.MINUTES;
  }

  public int getTime()
  {
    return time;
  }

  public void setTime(int time)
  {
    notifyIntChange("time", this.time, time);
    this.time = time;
  }

  public TimeUnit2 getTimeUnit()
  {
    return timeUnit;
  }

  public void setTimeUnit(TimeUnit2 timeUnit)
  {
    notifyChange("timeUnit", this.timeUnit, timeUnit);
    this.timeUnit = timeUnit;
  }

  @Override
  public void readSettings(Element e)
  {
    super.readSettings(e);
    time = readInt(e, "time", time);
    // Missing attributes keep the current values, so an empty element leaves the default of one
    // minute in place.
    timeUnit = (TimeUnit2)readEnum(e, "timeUnit", timeUnit);
  }

  @Override
  public void writeSettings(Element e)
  {
    super.writeSettings(e);
    writeAttribute(e, "time", time);
    // The unit is saved as its Labeled key.
    writeAttribute(e, "timeUnit", ((Labeled)timeUnit).getKey());
  }
}
