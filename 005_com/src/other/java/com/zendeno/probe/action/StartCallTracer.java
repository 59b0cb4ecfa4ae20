/*
 * Defines an action with three settings: an int cap, a recordFiltered flag and a resetData flag.
 * Each is edited through a setter that notifies listeners and saved only when it differs from its
 * initial value.
 */
package com.zendeno.probe.action;

import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

import org.jdom2.Element;

public class StartCallTracer extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "startCallTracer";
        }

        public Class<? extends Action2> getActionClass()
        {
            return StartCallTracer.class;
        }
    };

    /**
     * The defaults are cap 100000, recordFiltered false and resetData true. These must match the
     * literals in writeSettings, or default values would be written and changed ones lost.
     */
    private int cap = 100000;
    private boolean recordFiltered = false;
    private boolean resetData = true;

    public StartCallTracer()
    {
        super(DESCRIPTOR.getName());
    }

    public int getCap()
    {
        return cap;
    }

    public void setCap(int cap)
    {
        // The change is reported with the old value before the field is updated, as in the other
        // setters.
        notifyIntChange("cap", this.cap, cap);
        this.cap = cap;
    }

    public boolean getResetData()
    {
        return resetData;
    }

    public void setResetData(boolean resetData)
    {
        notifyBooleanChange("resetData", this.resetData, resetData);
        this.resetData = resetData;
    }

    public boolean getRecordFiltered()
    {
        return recordFiltered;
    }

    public void setRecordFiltered(boolean recordFiltered)
    {
        notifyBooleanChange("recordFiltered", this.recordFiltered, recordFiltered);
        this.recordFiltered = recordFiltered;
    }

    @Override
    public void readSettings(Element element)
    {
        super.readSettings(element);
        // Absent attributes keep the current values, so reading an empty element leaves a new
        // instance at its defaults.
        cap = readInt(element, "cap", cap);
        recordFiltered = readBoolean(element, "recordFiltered", recordFiltered);
        resetData = readBoolean(element, "resetData", resetData);
    }

    @Override
    public void writeSettings(Element element)
    {
        super.writeSettings(element);
        // With cap set to 100000 no "cap" attribute is written. With 50000 it is written, and on
        // the next read it replaces the default.
        writeIntIfChanged(element, "cap", cap, 100000);
        writeBooleanIfChanged(element, "recordFiltered", recordFiltered, false);
        writeBooleanIfChanged(element, "resetData", resetData, true);
    }
}
