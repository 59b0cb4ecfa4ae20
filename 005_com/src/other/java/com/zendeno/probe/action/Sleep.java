/*
 * Defines an action that holds a duration: an int amount and a TimeUnit2, 1 minute by default.
 * Both are edited through notifying setters and saved only when they differ from those defaults.
 */
package com.zendeno.probe.action;

import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;
import com.zendeno.trigger.TimeUnit2;

import org.jdom2.Element;

/**
 * Sleep for a given amount of time.
 */
public class Sleep extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "sleep";
        }

        public Class<? extends Action2> getActionClass()
        {
            return Sleep.class;
        }
    };

    /**
     * The unit is looked up by key "m", with TimeUnit2.MINUTES as the fallback if no unit has that
     * key. The result is both the initial unit and the write baseline.
     */
    private static final TimeUnit2 DEFAULT_UNIT = TimeUnit2.findByKey("m", TimeUnit2.MINUTES);

    /**
     * The value 1 is repeated as the baseline in writeSettings, so a time of 1 is never written.
     */
    private int time = 1;
    private TimeUnit2 timeUnit = DEFAULT_UNIT;

    public Sleep()
    {
        super(DESCRIPTOR.getName());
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
    public void readSettings(Element element)
    {
        super.readSettings(element);
        time = readInt(element, "time", time);
        // readEnum returns a general type, so the cast is needed. If the attribute is absent, the
        // current unit is kept.
        timeUnit = (TimeUnit2) readEnum(element, "timeUnit", timeUnit);
    }

    @Override
    public void writeSettings(Element element)
    {
        super.writeSettings(element);
        writeIntIfChanged(element, "time", time, 1);
        writeEnumIfChanged(element, "timeUnit", timeUnit, DEFAULT_UNIT);
    }
}
