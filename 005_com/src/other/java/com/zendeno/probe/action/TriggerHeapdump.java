/*
 * Defines the triggerHeapdump action and its options: full GC, recorded objects only, primitive
 * data mode, retained size calculation, and four flags for keeping soft, weak, phantom and
 * finalizer references. Each option has a setter that notifies listeners and is saved only when it
 * differs from its initial value. readSettings also turns an older boolean attribute for primitive
 * data into the enum.
 */
package com.zendeno.probe.action;

import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

import org.jdom2.Element;

/**
 * Trigger a heapdump.
 */
public class TriggerHeapdump extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "triggerHeapdump";
        }

        public Class<? extends Action2> getActionClass()
        {
            return TriggerHeapdump.class;
        }
    };

    /**
     * These initial values are repeated as the baselines in writeSettings. Changing one without
     * the other would write default values or drop changed ones.
     */
    private boolean fullGc = true;
    private boolean onlyRecordedObjects = false;
    /**
     * The DEFAULT mode leaves the on/off choice to the JVM type, as its description says.
     */
    private PrimitiveDataMode primitiveData = PrimitiveDataMode.DEFAULT;
    private boolean calculateRetainedSizes = true;
    private boolean retainSoftReferences = true;
    private boolean retainWeakReferences = false;
    private boolean retainPhantomReferences = false;
    private boolean retainFinalizerReferences = false;

    public TriggerHeapdump()
    {
        super(DESCRIPTOR.getName());
    }

    public boolean getFullGc()
    {
        return fullGc;
    }

    public void setFullGc(boolean fullGc)
    {
        notifyBooleanChange("fullGc", this.fullGc, fullGc);
        this.fullGc = fullGc;
    }

    public boolean getOnlyRecordedObjects()
    {
        return onlyRecordedObjects;
    }

    public void setOnlyRecordedObjects(boolean onlyRecordedObjects)
    {
        notifyBooleanChange("onlyRecordedObjects", this.onlyRecordedObjects, onlyRecordedObjects);
        this.onlyRecordedObjects = onlyRecordedObjects;
    }

    public PrimitiveDataMode getPrimitiveData()
    {
        return primitiveData;
    }

    public void setPrimitiveData(PrimitiveDataMode primitiveData)
    {
        // notifyChange is used because the value is an enum, not a boolean.
        notifyChange("primitiveData", this.primitiveData, primitiveData);
        this.primitiveData = primitiveData;
    }

    public boolean getCalculateRetainedSizes()
    {
        return calculateRetainedSizes;
    }

    public void setCalculateRetainedSizes(boolean calculateRetainedSizes)
    {
        notifyBooleanChange("calculateRetainedSizes", this.calculateRetainedSizes, calculateRetainedSizes);
        this.calculateRetainedSizes = calculateRetainedSizes;
    }

    public boolean getRetainSoftReferences()
    {
        return retainSoftReferences;
    }

    public void setRetainSoftReferences(boolean retainSoftReferences)
    {
        notifyBooleanChange("retainSoftReferences", this.retainSoftReferences, retainSoftReferences);
        this.retainSoftReferences = retainSoftReferences;
    }

    public boolean getRetainWeakReferences()
    {
        return retainWeakReferences;
    }

    public void setRetainWeakReferences(boolean retainWeakReferences)
    {
        notifyBooleanChange("retainWeakReferences", this.retainWeakReferences, retainWeakReferences);
        this.retainWeakReferences = retainWeakReferences;
    }

    public boolean getRetainPhantomReferences()
    {
        return retainPhantomReferences;
    }

    public void setRetainPhantomReferences(boolean retainPhantomReferences)
    {
        notifyBooleanChange("retainPhantomReferences", this.retainPhantomReferences, retainPhantomReferences);
        this.retainPhantomReferences = retainPhantomReferences;
    }

    public boolean getRetainFinalizerReferences()
    {
        return retainFinalizerReferences;
    }

    public void setRetainFinalizerReferences(boolean retainFinalizerReferences)
    {
        notifyBooleanChange("retainFinalizerReferences", this.retainFinalizerReferences, retainFinalizerReferences);
        this.retainFinalizerReferences = retainFinalizerReferences;
    }

    @Override
    public void readSettings(Element element)
    {
        super.readSettings(element);
        // Each absent attribute keeps the current field value, so an empty element leaves a new
        // instance at its defaults.
        fullGc = readBoolean(element, "fullGc", fullGc);
        retainSoftReferences = readBoolean(element, "retainSoftReferences", retainSoftReferences);
        retainWeakReferences = readBoolean(element, "retainWeakReferences", retainWeakReferences);
        retainPhantomReferences = readBoolean(element, "retainPhantomReferences", retainPhantomReferences);
        retainFinalizerReferences = readBoolean(element, "retainFinalizerReferences", retainFinalizerReferences);
        onlyRecordedObjects = readBoolean(element, "onlyRecordedObjects", onlyRecordedObjects);
        // The enum attribute is read first, and the legacy flag is checked only while the result
        // is still DEFAULT. For example, recordPrimitiveData="false" with no primitiveData
        // attribute gives FALSE, while primitiveData="true" ignores the legacy flag. A legacy
        // value of true, or no legacy attribute, keeps DEFAULT.
        primitiveData = (PrimitiveDataMode) readEnum(element, "primitiveData", primitiveData);
        // older settings only stored a boolean flag for primitive data recording
        if (primitiveData == PrimitiveDataMode.DEFAULT && !readBoolean(element, "recordPrimitiveData", true)) {
            primitiveData = PrimitiveDataMode.FALSE;
        }
        calculateRetainedSizes = readBoolean(element, "calculateRetainedSizes", calculateRetainedSizes);
    }

    @Override
    public void writeSettings(Element element)
    {
        super.writeSettings(element);
        writeBooleanIfChanged(element, "fullGc", fullGc, true);
        writeBooleanIfChanged(element, "retainSoftReferences", retainSoftReferences, true);
        writeBooleanIfChanged(element, "retainWeakReferences", retainWeakReferences, false);
        writeBooleanIfChanged(element, "retainPhantomReferences", retainPhantomReferences, false);
        writeBooleanIfChanged(element, "retainFinalizerReferences", retainFinalizerReferences, false);
        writeBooleanIfChanged(element, "onlyRecordedObjects", onlyRecordedObjects, false);
        // Only the enum attribute is written, never the legacy flag. After a legacy FALSE is read
        // and written back, it is stored as primitiveData.
        writeEnumIfChanged(element, "primitiveData", primitiveData, PrimitiveDataMode.DEFAULT);
        writeBooleanIfChanged(element, "calculateRetainedSizes", calculateRetainedSizes, true);
    }
}
