/*
 * Defines the "sleep" action as an integer amount plus a DurationUnit, defaulting to 1 minute.
 * Setters fire change events before storing. The pair is persisted as the XML attributes "time"
 * and "timeUnit", and the unit goes through enum-aware helpers.
 */
package com.zendeno.frontend.settings.action;

import org.jdom.Element;

import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionDescriptor;
import com.zendeno.frontend.triggers.DurationUnit;

public class SleepCommand extends Action2 {
  public static final ActionDescriptor SLEEP_TYPE = new ActionDescriptor() {
    public String getName() {
      return "sleep";
    }

    public Class<? extends Action2> getActionClass() {
      return SleepCommand.class;
    }
  };

  /**
   * With timeUnit this defaults to one minute, and no range check limits it here.
   */
  private int time = 1;
  private DurationUnit timeUnit = DurationUnit.MINUTES;


  public SleepCommand() {
    super("sleep");
  }

  public int getTime() {
    return time;
  }

  public void setTime(int time) {
    fireIntChange("time", this.time, time);
    this.time = time;
  }

  public DurationUnit getTimeUnit() {
    return timeUnit;
  }

  public void setTimeUnit(DurationUnit timeUnit) {
    fireObjectChange("timeUnit", this.timeUnit, timeUnit);
    this.timeUnit = timeUnit;
  }

  public void loadAttributes(Element parent) {
    super.loadAttributes(parent);

    time = getIntAttribute(parent, "time", time);
    // The unit is read as an enum, falling back to the current unit.
    timeUnit = getEnumAttribute(parent, "timeUnit", timeUnit);
  }

  public void saveAttributes(Element parent) {
    super.saveAttributes(parent);

    setIntAttribute(parent, "time", time);
    // The unit is written with the keyed-attribute helper, which is the counterpart to the enum
    // read in loadAttributes.
    setKeyedAttribute(parent, "timeUnit", timeUnit);
  }
}
