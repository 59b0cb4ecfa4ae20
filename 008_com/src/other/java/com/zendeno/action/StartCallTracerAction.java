/*
 * Action keyed startCallTracer holding a capacity and two flags, recordFiltered and resetData,
 * with defaults of 100000, false and true. The capacity is announced and persisted as cap, and
 * each flag under its own name. Each setter fires its change before the field is assigned.
 */
package com.zendeno.action;

import org.jdom.Element;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;

public class StartCallTracerAction extends Action2 {
    /**
     * Maps the key startCallTracer to this class.
     */
    public static final ActionFactory startCallTracerType = new ActionFactory() {
        public String getKey() {
            return "startCallTracer";
        }

        public Class<? extends Action2> getActionClass() {
            return StartCallTracerAction.class;
        }
    };

    private int capacity;
    private boolean recordFiltered;
    private boolean resetData;

    public StartCallTracerAction() {
        super("startCallTracer");
        capacity = 100000;
        recordFiltered = false;
        resetData = true;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        // There is no bound check on the capacity, so zero or negative values are stored and
        // written as given.
        fireIntChange("cap", this.capacity, capacity);
        this.capacity = capacity;
    }

    public boolean isResetData() {
        return resetData;
    }

    public void setResetData(boolean resetData) {
        fireBooleanChange("resetData", this.resetData, resetData);
        this.resetData = resetData;
    }

    public boolean isRecordFiltered() {
        return recordFiltered;
    }

    public void setRecordFiltered(boolean recordFiltered) {
        fireBooleanChange("recordFiltered", this.recordFiltered, recordFiltered);
        this.recordFiltered = recordFiltered;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // Each missing attribute keeps the value set by the constructor or a setter.
        capacity = readInt(element, "cap", capacity);
        recordFiltered = readBoolean(element, "recordFiltered", recordFiltered);
        resetData = readBoolean(element, "resetData", resetData);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeInt(element, "cap", capacity);
        writeBoolean(element, "recordFiltered", recordFiltered);
        writeBoolean(element, "resetData", resetData);
    }
}
