/*
 * Trigger action that saves a heap dump. It has eight boolean options: a full garbage collection
 * first, whether only recorded objects are kept, whether primitive data is recorded, whether
 * retained sizes are calculated, and which reference kinds are retained. Each setter reports the
 * old and new value before assigning. readSettings and writeSettings handle the flags as named
 * values on the action element, in the same order.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

public class TriggerHeapdump extends TriggerAction {

    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "triggerHeapdump";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return TriggerHeapdump.class;
        }
    };

    /**
     * Defaults for a new action: full GC, primitive data, retained sizes and soft references are
     * on, and the other four options are off.
     */
    private boolean fullGc = true;
    private boolean onlyRecordedObjects = false;
    private boolean recordPrimitiveData = true;
    private boolean calculateRetainedSizes = true;
    private boolean retainSoftReferences = true;
    private boolean retainWeakReferences = false;
    private boolean retainPhantomReferences = false;
    private boolean retainFinalizerReferences = false;

    public TriggerHeapdump() {
        super("triggerHeapdump");
    }

    public boolean isFullGc() {
        return fullGc;
    }

    public void setFullGc(boolean fullGc) {
        // The change is reported before the field is updated, and every setter below follows the
        // same order.
        notifyChange("fullGc", this.fullGc, fullGc);
        this.fullGc = fullGc;
    }

    public boolean isOnlyRecordedObjects() {
        return onlyRecordedObjects;
    }

    public void setOnlyRecordedObjects(boolean onlyRecordedObjects) {
        notifyChange("onlyRecordedObjects", this.onlyRecordedObjects, onlyRecordedObjects);
        this.onlyRecordedObjects = onlyRecordedObjects;
    }

    public boolean isRecordPrimitiveData() {
        return recordPrimitiveData;
    }

    public void setRecordPrimitiveData(boolean recordPrimitiveData) {
        notifyChange("recordPrimitiveData", this.recordPrimitiveData, recordPrimitiveData);
        this.recordPrimitiveData = recordPrimitiveData;
    }

    public boolean isCalculateRetainedSizes() {
        return calculateRetainedSizes;
    }

    public void setCalculateRetainedSizes(boolean calculateRetainedSizes) {
        notifyChange("calculateRetainedSizes", this.calculateRetainedSizes, calculateRetainedSizes);
        this.calculateRetainedSizes = calculateRetainedSizes;
    }

    public boolean isRetainSoftReferences() {
        return retainSoftReferences;
    }

    public void setRetainSoftReferences(boolean retainSoftReferences) {
        notifyChange("retainSoftReferences", this.retainSoftReferences, retainSoftReferences);
        this.retainSoftReferences = retainSoftReferences;
    }

    public boolean isRetainWeakReferences() {
        return retainWeakReferences;
    }

    public void setRetainWeakReferences(boolean retainWeakReferences) {
        notifyChange("retainWeakReferences", this.retainWeakReferences, retainWeakReferences);
        this.retainWeakReferences = retainWeakReferences;
    }

    public boolean isRetainPhantomReferences() {
        return retainPhantomReferences;
    }

    public void setRetainPhantomReferences(boolean retainPhantomReferences) {
        notifyChange("retainPhantomReferences", this.retainPhantomReferences, retainPhantomReferences);
        this.retainPhantomReferences = retainPhantomReferences;
    }

    public boolean isRetainFinalizerReferences() {
        return retainFinalizerReferences;
    }

    public void setRetainFinalizerReferences(boolean retainFinalizerReferences) {
        notifyChange("retainFinalizerReferences", this.retainFinalizerReferences, retainFinalizerReferences);
        this.retainFinalizerReferences = retainFinalizerReferences;
    }

    @Override
    public void readSettings(Element eAction) {
        // The base class reads first, then the flags; each read takes the current value as its
        // default, so a key missing from the element keeps the default shown on the fields.
        super.readSettings(eAction);

        // Each key must match the one used in writeSettings exactly, or a saved flag will silently
        // fall back to its default when loaded.
        fullGc = readBoolean(eAction, "fullGc", fullGc);
        retainSoftReferences = readBoolean(eAction, "retainSoftReferences", retainSoftReferences);
        retainWeakReferences = readBoolean(eAction, "retainWeakReferences", retainWeakReferences);
        retainPhantomReferences = readBoolean(eAction, "retainPhantomReferences", retainPhantomReferences);
        retainFinalizerReferences = readBoolean(eAction, "retainFinalizerReferences", retainFinalizerReferences);
        onlyRecordedObjects = readBoolean(eAction, "onlyRecordedObjects", onlyRecordedObjects);
        recordPrimitiveData = readBoolean(eAction, "recordPrimitiveData", recordPrimitiveData);
        calculateRetainedSizes = readBoolean(eAction, "calculateRetainedSizes", calculateRetainedSizes);
    }

    @Override
    public void writeSettings(Element eAction) {
        // Writes all eight flags every time, so a saved action always holds every key that
        // readSettings looks for.
        super.writeSettings(eAction);

        writeBoolean(eAction, "fullGc", fullGc);
        writeBoolean(eAction, "retainSoftReferences", retainSoftReferences);
        writeBoolean(eAction, "retainWeakReferences", retainWeakReferences);
        writeBoolean(eAction, "retainPhantomReferences", retainPhantomReferences);
        writeBoolean(eAction, "retainFinalizerReferences", retainFinalizerReferences);
        writeBoolean(eAction, "onlyRecordedObjects", onlyRecordedObjects);
        writeBoolean(eAction, "recordPrimitiveData", recordPrimitiveData);
        writeBoolean(eAction, "calculateRetainedSizes", calculateRetainedSizes);
    }
}
