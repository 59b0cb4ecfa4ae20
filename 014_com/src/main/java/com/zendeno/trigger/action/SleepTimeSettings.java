package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;
import com.zendeno.trigger.TriggerTimeUnit;

import org.jdom2.Element;

/**
 * Action that sleeps for a given time before the subsequent actions run; one minute by default.
 */
public class SleepTimeSettings extends TriggerAction {
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "sleep";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return SleepTimeSettings.class;
        }
    };

    private int sleepTime = 1;
    private TriggerTimeUnit sleepTimeUnit = TriggerTimeUnit.MINUTES;
    private boolean interruptible;

    public SleepTimeSettings() {
        super("sleep");
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(int sleepTime) {
        notifyChange("time", this.sleepTime, sleepTime);
        this.sleepTime = sleepTime;
    }

    public TriggerTimeUnit getSleepTimeUnit() {
        return sleepTimeUnit;
    }

    public void setSleepTimeUnit(TriggerTimeUnit sleepTimeUnit) {
        notifyChange("timeUnit", this.sleepTimeUnit, sleepTimeUnit);
        this.sleepTimeUnit = sleepTimeUnit;
    }

    /**
     * Whether the sleep ends early when the JVM exits.
     */
    public void setInterruptible(boolean interruptible) {
        notifyChange("interruptible", this.interruptible, interruptible);
        this.interruptible = interruptible;
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        sleepTime = readAttribute(eAction, "time", sleepTime);
        sleepTimeUnit = (TriggerTimeUnit) readEnum(eAction, "timeUnit", sleepTimeUnit);
        interruptible = readAttribute(eAction, "interruptible", interruptible);
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        writeAttribute(eAction, "time", sleepTime);
        writeEnum(eAction, "timeUnit", sleepTimeUnit);
        if (interruptible) {
            writeAttribute(eAction, "interruptible", true);
        }
    }
}
