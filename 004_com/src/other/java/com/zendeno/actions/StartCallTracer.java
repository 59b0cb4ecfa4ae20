/*
 * Describes a request to start the call tracer with three settings: a cap, whether filtered calls
 * are recorded, and whether earlier data is reset. Each setter reports the change through
 * recordChange before it stores the value. readProperties and writeProperties move the same three
 * values to and from an XML element, with the field initial values as the defaults on both sides.
 */
package com.zendeno.actions;

import com.zendeno.backend.trigger.ActionFactory;
import com.zendeno.backend.trigger.TrackedRequest;

import org.jdom2.Element;

public class StartCallTracer extends TrackedRequest
{
    /**
     * Pairs the name startCallTracer, the same one passed to the superclass constructor, with this
     * class.
     */
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "startCallTracer";
        }

        @Override
        public Class<? extends TrackedRequest> getActionClass() {
            return StartCallTracer.class;
        }
    };

    private int cap                = 100000;
    private boolean recordFiltered = false;
    private boolean resetData      = true;

    public StartCallTracer() {
        super("startCallTracer");
    }

    public int getCap() {
        return cap;
    }

    public void setCap(int cap) {
        // The old value goes to recordChange before the field is overwritten, so the change record
        // gets both the previous and the new value.
        recordChange("cap", this.cap, cap);
        this.cap = cap;
    }

    public boolean isResetData() {
        return resetData;
    }

    public void setResetData(boolean resetData) {
        recordChange("resetData", this.resetData, resetData);
        this.resetData = resetData;
    }

    public boolean isRecordFiltered() {
        return recordFiltered;
    }

    public void setRecordFiltered(boolean recordFiltered) {
        recordChange("recordFiltered", this.recordFiltered, recordFiltered);
        this.recordFiltered = recordFiltered;
    }

    @Override
    public void readProperties(Element root)
    {
        super.readProperties(root);
        // A missing element keeps the current field value, so a fresh object keeps 100000, false
        // and true.
        cap            = readValue(root, "cap", cap);
        recordFiltered = readValue(root, "recordFiltered", recordFiltered);
        resetData      = readValue(root, "resetData", resetData);
    }

    @Override
    public void writeProperties(Element root)
    {
        super.writeProperties(root);
        // These defaults equal the field initial values, which keeps the write side in step with
        // the read side.
        writeValue(root, "cap", cap, 100000);
        writeValue(root, "recordFiltered", recordFiltered, false);
        writeValue(root, "resetData", resetData, true);
    }
}
