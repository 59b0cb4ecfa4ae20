/*
 * Defines the timer trigger. It has an offset time and an interval time, each paired with a
 * TimeUnit2, plus a TimerType and a count. Each setter reports the change through recordChange
 * before storing it. readProperties and writeProperties move all six values to and from an XML
 * element, using the field initial values as defaults on both sides. The description lists the
 * interval and the offset, and adds the count only for LIMITED timers.
 */
package com.zendeno.triggers;

import com.zendeno.backend.MessageBundle;
import com.zendeno.trigger.TimeUnit2;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerFactory;

import org.jdom2.Element;

public class TimerTriggerFactory extends Trigger
{
    /**
     * Trigger Factory definition
     */
    public static final TriggerFactory TYPE = new TriggerFactory() {
        @Override
        public String getName() {
            return "timer";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return TimerTriggerFactory.class;
        }
    };

    /**
     * These constants serve both as the field initial values and as the defaults in
     * writeProperties.
     */
    private static final TimeUnit2 DEFAULT_OFFSET_TIME_UNIT = TimeUnit2.fromSymbol("m", TimeUnit2.SECONDS);
    private static final TimeUnit2 DEFAULT_INTERVAL_TIME_UNIT = TimeUnit2.fromSymbol("m", TimeUnit2.MINUTES);
    /**
     * No TimerType has the value m, since the values are unlimited and limited. fromValue
     * therefore returns its fallback, and the default type is UNLIMITED.
     */
    private static final TimerType DEFAULT_TIMER_TYPE = TimerType.fromValue("m", TimerType.UNLIMITED);

    private int offsetTime = 1;
    private TimeUnit2 offsetTimeUnit = DEFAULT_OFFSET_TIME_UNIT;
    private int intervalTime = 1;
    private TimeUnit2 intervalTimeUnit = DEFAULT_INTERVAL_TIME_UNIT;
    private TimerType type = DEFAULT_TIMER_TYPE;
    /**
     * The count is stored for both timer types, but computeDescription shows it only when the type
     * is LIMITED.
     */
    private int count = 1;

    public TimerTriggerFactory()
    {
        super("timer");
    }

    public int getOffsetTime() {
        return offsetTime;
    }

    public void setOffsetTime(int offsetTime) {
        recordChange("offsetTime", this.offsetTime, offsetTime);
        this.offsetTime = offsetTime;
    }

    public TimeUnit2 getOffsetTimeUnit() {
        return offsetTimeUnit;
    }

    public void setOffsetTimeUnit(TimeUnit2 offsetTimeUnit) {
        recordChange("offsetTimeUnit", this.offsetTimeUnit, offsetTimeUnit);
        this.offsetTimeUnit = offsetTimeUnit;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        recordChange("intervalTime", this.intervalTime, intervalTime);
        this.intervalTime = intervalTime;
    }

    public TimeUnit2 getIntervalTimeUnit() {
        return intervalTimeUnit;
    }

    public void setIntervalTimeUnit(TimeUnit2 intervalTimeUnit) {
        recordChange("intervalTimeUnit", this.intervalTimeUnit, intervalTimeUnit);
        this.intervalTimeUnit = intervalTimeUnit;
    }

    public TimerType getType() {
        return type;
    }

    public void setType(TimerType type) {
        recordChange("type", this.type, type);
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        recordChange("count", this.count, count);
        this.count = count;
    }

    @Override
    public void readProperties(Element root)
    {
        super.readProperties(root);
        offsetTime = readValue(root, "offsetTime", offsetTime);
        // Enum reads return a general type and are cast to the field type. A missing element keeps
        // the current value.
        offsetTimeUnit = (TimeUnit2) readEnumValue(root, "offsetTimeUnit", offsetTimeUnit);
        intervalTime = readValue(root, "intervalTime", intervalTime);
        intervalTimeUnit = (TimeUnit2) readEnumValue(root, "intervalTimeUnit", intervalTimeUnit);
        type = (TimerType) readEnumValue(root, "type", type);
        count = readValue(root, "count", count);
    }

    @Override
    public void writeProperties(Element root)
    {
        super.writeProperties(root);
        // These defaults mirror the field initial values: 1 for both times, the two unit
        // constants, DEFAULT_TIMER_TYPE, and a count of 1.
        writeValue(root, "offsetTime", offsetTime, 1);
        writeValue(root, "offsetTimeUnit", offsetTimeUnit, DEFAULT_OFFSET_TIME_UNIT);
        writeValue(root, "intervalTime", intervalTime, 1);
        writeValue(root, "intervalTimeUnit", intervalTimeUnit, DEFAULT_INTERVAL_TIME_UNIT);
        writeValue(root, "type", type, DEFAULT_TIMER_TYPE);
        writeValue(root, "count", count, 1);
    }

    @Override
    protected String computeDescription()
    {
        StringBuilder description = new StringBuilder();
        // Example: with the defaults, the description is the interval label for 1 plus the
        // interval unit, then a comma, then the offset label for 1 plus the offset unit. The unit
        // text comes from the string form of TimeUnit2.
        description.append(MessageBundle.getMessage("trigger.interval.0.label", intervalTime+" "+intervalTimeUnit));
        description.append(", ");
        description.append(MessageBundle.getMessage("trigger.offset.0.label", offsetTime+" "+offsetTimeUnit));
        // With type LIMITED and count 5, a comma and the times label for 5 are appended as well.
        if (type == TimerType.LIMITED) {
            description.append(", ");
            description.append(MessageBundle.getMessage("trigger.0.times.label", count));
        }
        return description.toString();
    }
}
