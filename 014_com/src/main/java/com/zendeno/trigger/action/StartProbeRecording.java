/*
 * Trigger action that starts recording for a probe target, with an events flag and an array of
 * special recording options. The array's length depends on the probe type named by the target, so
 * it is rebuilt whenever the target name changes and before stored values are read. All entries
 * start out false after each rebuild.
 */
package com.zendeno.trigger.action;

import com.zendeno.settings.ProbeType;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import java.util.Objects;

import org.jdom2.Element;

public class StartProbeRecording extends ProbeTargetAction {

    private boolean events = false;
    /**
     * Null until a target name matches a ProbeType, and null again when the target matches none.
     */
    private boolean[] recordSpecial;

    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "startProbeRecording";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return StartProbeRecording.class;
        }
    };

    public StartProbeRecording() {
        super("startProbeRecording");
    }

    public StartProbeRecording(String targetName, boolean events) {
        super("startProbeRecording", targetName);
        this.events = events;
    }

    public boolean isEvents() {
        return events;
    }

    public void setEvents(boolean events) {
        notifyChange("events", this.events, events);
        this.events = events;
    }

    public boolean[] getRecordSpecial() {
        return recordSpecial;
    }

    public void setRecordSpecial(boolean value, int ordinal) {
        // The ordinal must be within the array built for the current target; the old value is read
        // before the new one is stored.
        notifyChange("recordSpecial", recordSpecial[ordinal], value);
        recordSpecial[ordinal] = value;
    }

    @Override
    public void setTargetName(String targetName) {
        String oldTargetName = getTargetName();
        super.setTargetName(targetName);
        // The array is rebuilt only when the name actually changes, so setting the same name again
        // keeps the chosen options, while a real change resets them all to false.
        if (!Objects.equals(oldTargetName, targetName)) {
            updateRecordSpecial();
        }
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        events = readBoolean(eAction, "events", events);
        // The array must be allocated for the target read by the base class before
        // readBooleanArray fills it in place, so these two calls must stay in this order.
        updateRecordSpecial();
        readBooleanArray(eAction, "recordSpecial", recordSpecial);
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        writeBoolean(eAction, "events", events);
        writeBooleanArray(eAction, "recordSpecial", recordSpecial);
    }

    private void updateRecordSpecial() {
        ProbeType probeType = ProbeType.findByName(getTargetName());
        if (probeType != null) {
            // One slot per value given by the probe type's getJdbcValue; for example, a value of 3
            // gives three false entries.
            recordSpecial = new boolean[probeType.getJdbcValue()];
        } else {
            recordSpecial = null;
        }
    }

}
