/*
 * Configures a pause of a given length in a chosen duration unit, plus a flag for continuing on
 * shutdown. It maps these settings to and from JDOM element attributes. DESCRIPTOR binds the name
 * sleep to this class. Each setter fires a property change with the old and new values before
 * storing.
 */
package com.zendeno.agent.actions;

import org.jdom2.Element;

import com.zendeno.config.agent.Action;
import com.zendeno.config.agent.ActionDescriptor;
import com.zendeno.config.agent.DurationUnit;

public class SleepAction extends Action {
    public static final ActionDescriptor DESCRIPTOR = new ActionDescriptor() {
        @Override
        public String getName() {
            return "sleep";
        }

        @Override
        public Class<? extends Action> getActionClass() {
            return SleepAction.class;
        }
    };

    /**
     * Looked up by the key m, with MINUTES as the fallback. It is reused both as the initial unit
     * and as the default handed to writeAttribute.
     */
    private static final DurationUnit DEFAULT_TIME_UNIT = DurationUnit.fromKey("m", DurationUnit.MINUTES);

    private int time = 1;
    private DurationUnit timeUnit = DEFAULT_TIME_UNIT;
    private boolean continueOnShutdown = false;

    public SleepAction() {
        super("sleep");
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        firePropertyChange("time", this.time, time);
        this.time = time;
    }

    public DurationUnit getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(DurationUnit timeUnit) {
        firePropertyChange("timeUnit", this.timeUnit, timeUnit);
        this.timeUnit = timeUnit;
    }

    public boolean isContinueOnShutdown() {
        return continueOnShutdown;
    }

    public void setContinueOnShutdown(boolean continueOnShutdown) {
        firePropertyChange("continueOnShutdown", this.continueOnShutdown, continueOnShutdown);
        this.continueOnShutdown = continueOnShutdown;
    }

    @Override
    public void readFromElement(Element element) {
        super.readFromElement(element);

        time = readAttribute(element, "time", time);
        // readEnumAttribute works on plain Enum, so the current unit is passed in as Enum and the
        // result is cast back to DurationUnit.
        timeUnit = (DurationUnit) readEnumAttribute(element, "timeUnit", (Enum) timeUnit);
        continueOnShutdown = readAttribute(element, "continueOnShutdown", continueOnShutdown);
    }

    @Override
    public void writeToElement(Element element) {
        super.writeToElement(element);

        // Each default given here equals the field's initial value: 1, DEFAULT_TIME_UNIT and
        // false.
        writeAttribute(element, "time", time, 1);
        writeAttribute(element, "timeUnit", timeUnit, DEFAULT_TIME_UNIT);
        writeAttribute(element, "continueOnShutdown", continueOnShutdown, false);
    }
}
