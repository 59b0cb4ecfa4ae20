/*
 * Action keyed sleep holding a duration and a TimeUnit2, one minute by default. The duration is
 * announced and stored as time, and the unit as timeUnit through the enum helpers.
 */
package com.zendeno.action;

import org.jdom.Element;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;
import com.zendeno.trigger.TimeUnit2;

public class SleepAction extends Action2 {
    /**
     * Maps the key sleep to this class.
     */
    public static final ActionFactory sleepType = new ActionFactory() {
        public String getKey() {
            return "sleep";
        }

        public Class<? extends Action2> getActionClass() {
            return SleepAction.class;
        }
    };

    /**
     * The defaults of 1 and MINUTES give one minute when nothing else is set or read.
     */
    private int duration = 1;
    private TimeUnit2 timeUnit = TimeUnit2.MINUTES;

    public SleepAction() {
        super("sleep");
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        // The setter has no range check, so zero or negative values are stored as given.
        fireIntChange("time", this.duration, duration);
        this.duration = duration;
    }

    public TimeUnit2 getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(TimeUnit2 timeUnit) {
        fireObjectChange("timeUnit", this.timeUnit, timeUnit);
        this.timeUnit = timeUnit;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        duration = readInt(element, "time", duration);
        // A missing attribute keeps the current unit.
        timeUnit = readEnum(element, "timeUnit", timeUnit);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeInt(element, "time", duration);
        writeEnum(element, "timeUnit", timeUnit);
    }
}
