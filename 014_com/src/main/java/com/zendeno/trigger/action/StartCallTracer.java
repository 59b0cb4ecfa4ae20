/*
 * Trigger action that starts the call tracer with a cap, a flag for recording filtered calls and a
 * flag for resetting earlier data. Each setter reports the change before assigning. The three
 * values are saved and loaded as named settings on the action element, with the current values as
 * defaults.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

public class StartCallTracer extends TriggerAction {

    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "startCallTracer";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return StartCallTracer.class;
        }
    };

    /**
     * Defaults used by a new action and kept by readSettings when the matching key is missing.
     */
    private int cap = 100000;
    private boolean recordFiltered = false;
    private boolean resetData = true;

    public StartCallTracer() {
        super("startCallTracer");
    }

    public int getCap() {
        return cap;
    }

    public void setCap(int cap) {
        notifyChange("cap", this.cap, cap);
        this.cap = cap;
    }

    public boolean isResetData() {
        return resetData;
    }

    public void setResetData(boolean resetData) {
        notifyChange("resetData", this.resetData, resetData);
        this.resetData = resetData;
    }

    public boolean isRecordFiltered() {
        return recordFiltered;
    }

    public void setRecordFiltered(boolean recordFiltered) {
        notifyChange("recordFiltered", this.recordFiltered, recordFiltered);
        this.recordFiltered = recordFiltered;
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        // Each read passes the field's current value as the default, so keys missing from older
        // settings leave these defaults in place.
        cap = readInt(eAction, "cap", cap);
        recordFiltered = readBoolean(eAction, "recordFiltered", recordFiltered);
        resetData = readBoolean(eAction, "resetData", resetData);
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        writeInt(eAction, "cap", cap);
        writeBoolean(eAction, "recordFiltered", recordFiltered);
        writeBoolean(eAction, "resetData", resetData);
    }
}
