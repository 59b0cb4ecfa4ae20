/*
 * Trigger with a start offset and a repeat interval, each paired with a time unit, plus a repeat
 * mode and a repetition count. Its settings are added to the base XML form and read back in the
 * same order, and its automatic description sums up interval, offset and, in limited mode, the
 * count.
 */
package com.zendeno.trigger.standard;

import com.zendeno.trigger.TimeUnit2;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerDescriptor;

import org.jdom.Element;

/**
 * A trigger that fires periodically.
 */
public class TimerTrigger extends Trigger {
    public static final TriggerDescriptor TIMER_TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "timer";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return TimerTrigger.class;
        }
    };
    /**
     * Defaults: offset 0 seconds, interval 1 minute, unlimited repeats, count 1.
     */
    private int offsetTime = 0;
    private TimeUnit2 offsetTimeUnit = TimeUnit2.SECONDS;
    private int intervalTime = 1;
    private TimeUnit2 intervalTimeUnit = TimeUnit2.MINUTES;
    private RepeatMode repeatMode = RepeatMode.UNLIMITED;
    /**
     * Used by the description only when the mode is LIMITED, though it is persisted in every mode.
     */
    private int count = 1;

    public TimerTrigger() {
        super("timer");
    }

    public int getOffsetTime() {
        return offsetTime;
    }

    public void setOffsetTime(int value) {
        fireIntChange("offsetTime", offsetTime, value);
        offsetTime = value;
    }

    public TimeUnit2 getOffsetTimeUnit() {
        return offsetTimeUnit;
    }

    public void setOffsetTimeUnit(TimeUnit2 value) {
        fireValueChange("offsetTimeUnit", offsetTimeUnit, value);
        offsetTimeUnit = value;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(int value) {
        fireIntChange("intervalTime", intervalTime, value);
        intervalTime = value;
    }

    public TimeUnit2 getIntervalTimeUnit() {
        return intervalTimeUnit;
    }

    public void setIntervalTimeUnit(TimeUnit2 value) {
        fireValueChange("intervalTimeUnit", intervalTimeUnit, value);
        intervalTimeUnit = value;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode value) {
        // The property name and the XML attribute for the repeat mode are both "type", matching
        // readXml and writeXml.
        fireValueChange("type", repeatMode, value);
        repeatMode = value;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        fireIntChange("count", count, value);
        count = value;
    }

    @Override
    public void readXml(Element element) {
        // Base settings and actions are read first; each field then passes its current value as
        // the fallback.
        super.readXml(element);

        offsetTime = readInt(element, "offsetTime", offsetTime);
        offsetTimeUnit = readEnum(element, "offsetTimeUnit", offsetTimeUnit);
        intervalTime = readInt(element, "intervalTime", intervalTime);
        intervalTimeUnit = readEnum(element, "intervalTimeUnit", intervalTimeUnit);
        repeatMode = readEnum(element, "type", repeatMode);
        count = readInt(element, "count", count);
    }

    @Override
    public void writeXml(Element element) {
        // Attribute names and order match readXml.
        super.writeXml(element);

        writeInt(element, "offsetTime", offsetTime);
        writeEnum(element, "offsetTimeUnit", offsetTimeUnit);
        writeInt(element, "intervalTime", intervalTime);
        writeEnum(element, "intervalTimeUnit", intervalTimeUnit);
        writeEnum(element, "type", repeatMode);
        writeInt(element, "count", count);
    }

    @Override
    protected String getDefaultDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("Interval ");
        sb.append(intervalTime);
        sb.append(' ');
        sb.append(intervalTimeUnit);
        sb.append(", offset ");
        sb.append(offsetTime);
        sb.append(' ');
        sb.append(offsetTimeUnit);
        // Example: interval 5, offset 0, LIMITED with count 3 gives "Interval 5 " plus the
        // interval unit's text, ", offset 0 " plus the offset unit's text, then ", 3 times"; in
        // UNLIMITED mode the count is left out.
        if (repeatMode == RepeatMode.LIMITED) {
            sb.append(", ");
            sb.append(count);
            sb.append(" times");
        }
        return sb.toString();
    }
}
