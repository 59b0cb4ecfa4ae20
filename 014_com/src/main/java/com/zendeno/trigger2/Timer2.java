/*
 * A trigger named "timer" that holds an offset and an interval, each with a TriggerTimeUnit, plus
 * a RepeatLimit and a count. Setters report the old and new value through notifyChange before
 * storing. readSettings and writeSettings share element names, and the repeat limit is stored
 * under "type". The description lists the interval and the offset, and adds the count only when
 * the limit is LIMITED.
 */
package com.zendeno.trigger2;

import com.zendeno.trigger.TriggerTimeUnit;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerDescriptor;

import org.jdom2.Element;

public class Timer2 extends Trigger {
    public static final TriggerDescriptor TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "timer";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return Timer2.class;
        }
    };

    /**
     * Defaults are an offset of 0 seconds, an interval of 1 minute, an unlimited repeat limit and
     * a count of 1.
     */
    private int offsetTime = 0;
    private TriggerTimeUnit offsetTimeUnit = TriggerTimeUnit.SECONDS;
    private int intervalTime = 1;
    private TriggerTimeUnit intervalTimeUnit = TriggerTimeUnit.MINUTES;
    private RepeatLimit repeatLimit = RepeatLimit.UNLIMITED;
    /**
     * The count is stored and written whatever the repeat limit is, but only the LIMITED case
     * shows it.
     */
    private int count = 1;

    public Timer2() {
        super("timer");
    }

    public int getOffsetTime() {
        return offsetTime;
    }

    public void setOffsetTime(int pOffsetTime) {
        notifyChange("offsetTime", offsetTime, pOffsetTime);
        offsetTime = pOffsetTime;
    }

    public TriggerTimeUnit getOffsetTimeUnit() {
        return offsetTimeUnit;
    }

    public void setOffsetTimeUnit(TriggerTimeUnit pOffsetTimeUnit) {
        notifyChange("offsetTimeUnit", offsetTimeUnit, pOffsetTimeUnit);
        offsetTimeUnit = pOffsetTimeUnit;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(int pIntervalTime) {
        notifyChange("intervalTime", intervalTime, pIntervalTime);
        intervalTime = pIntervalTime;
    }

    public TriggerTimeUnit getIntervalTimeUnit() {
        return intervalTimeUnit;
    }

    public void setIntervalTimeUnit(TriggerTimeUnit pIntervalTimeUnit) {
        notifyChange("intervalTimeUnit", intervalTimeUnit, pIntervalTimeUnit);
        intervalTimeUnit = pIntervalTimeUnit;
    }

    public RepeatLimit getRepeatLimit() {
        return repeatLimit;
    }

    public void setRepeatLimit(RepeatLimit pRepeatLimit) {
        // The event name "type" matches the element name that readSettings and writeSettings use
        // for this field.
        notifyChange("type", repeatLimit, pRepeatLimit);
        repeatLimit = pRepeatLimit;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int pCount) {
        notifyChange("count", count, pCount);
        count = pCount;
    }

    @Override
    public void readSettings(Element pElement) {
        super.readSettings(pElement);
        offsetTime = readInt(pElement, "offsetTime", offsetTime);
        offsetTimeUnit = (TriggerTimeUnit) readEnum(pElement, "offsetTimeUnit", offsetTimeUnit);
        intervalTime = readInt(pElement, "intervalTime", intervalTime);
        intervalTimeUnit = (TriggerTimeUnit) readEnum(pElement, "intervalTimeUnit", intervalTimeUnit);
        // If readEnum returns a value that is not a RepeatLimit, the cast throws
        // ClassCastException.
        repeatLimit = (RepeatLimit) readEnum(pElement, "type", repeatLimit);
        count = readInt(pElement, "count", count);
    }

    @Override
    public void writeSettings(Element pElement) {
        super.writeSettings(pElement);
        writeInt(pElement, "offsetTime", offsetTime);
        writeEnum(pElement, "offsetTimeUnit", offsetTimeUnit);
        writeInt(pElement, "intervalTime", intervalTime);
        writeEnum(pElement, "intervalTimeUnit", intervalTimeUnit);
        writeEnum(pElement, "type", repeatLimit);
        writeInt(pElement, "count", count);
    }

    @Override
    protected String computeDescription() {
        // With the defaults this gives "Interval 1 ", the interval unit, ", offset 0 " and the
        // offset unit. Setting LIMITED with a count of 3 adds ", 3 times".
        StringBuilder b = new StringBuilder();
        b.append("Interval ");
        b.append(intervalTime);
        b.append(' ');
        // The unit is appended through its toString, so the text depends on how TriggerTimeUnit displays
        // itself.
        b.append(intervalTimeUnit);
        b.append(", offset ");
        b.append(offsetTime);
        b.append(' ');
        b.append(offsetTimeUnit);
        // The count appears only for LIMITED, so UNLIMITED descriptions never mention it.
        if (repeatLimit == RepeatLimit.LIMITED) {
            b.append(", ");
            b.append(count);
            b.append(" times");
        }
        return b.toString();
    }
}
