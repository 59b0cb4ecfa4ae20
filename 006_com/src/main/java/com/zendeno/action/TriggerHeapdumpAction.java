/*
 * Holds four options of the triggerHeapdump action: fullGc, onlyRecordedObjects,
 * recordPrimitiveData and calculateRetainedSizes. onlyRecordedObjects is the only one off by
 * default. Every setter passes the old and new value to notifyBooleanChange before storing.
 * readSettings and writeSettings move all four to and from the JDOM element under their own names,
 * after the base class has handled its part.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

public class TriggerHeapdumpAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new TriggerHeapdumpDescriptor();
    
    private boolean fullGc = true;
    private boolean onlyRecordedObjects = false;
    private boolean recordPrimitiveData = true;
    private boolean calculateRetainedSizes = true;
    
    public TriggerHeapdumpAction() {
        super("triggerHeapdump");
    }

    public boolean isFullGc() {
        return fullGc;
    }

    public void setFullGc(boolean fullGc) {
        // The field still holds the old value here; assigning before notifying would report the
        // new value as both old and new.
        notifyBooleanChange("fullGc", this.fullGc, fullGc);
        this.fullGc = fullGc;
    }

    public boolean isOnlyRecordedObjects() {
        return onlyRecordedObjects;
    }

    public void setOnlyRecordedObjects(boolean onlyRecordedObjects) {
        notifyBooleanChange("onlyRecordedObjects", this.onlyRecordedObjects, onlyRecordedObjects);
        this.onlyRecordedObjects = onlyRecordedObjects;
    }

    public boolean isRecordPrimitiveData() {
        return recordPrimitiveData;
    }

    public void setRecordPrimitiveData(boolean recordPrimitiveData) {
        notifyBooleanChange("recordPrimitiveData", this.recordPrimitiveData, recordPrimitiveData);
        this.recordPrimitiveData = recordPrimitiveData;
    }

    public boolean isCalculateRetainedSizes() {
        return calculateRetainedSizes;
    }

    public void setCalculateRetainedSizes(boolean calculateRetainedSizes) {
        notifyBooleanChange("calculateRetainedSizes", this.calculateRetainedSizes, calculateRetainedSizes);
        this.calculateRetainedSizes = calculateRetainedSizes;
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        // Each flag falls back to its current value. On a fresh instance, an element with none of
        // these attributes leaves fullGc, recordPrimitiveData and calculateRetainedSizes true and
        // onlyRecordedObjects false.
        fullGc = readBoolean(element, "fullGc", fullGc);
        onlyRecordedObjects = readBoolean(element, "onlyRecordedObjects", onlyRecordedObjects);
        recordPrimitiveData = readBoolean(element, "recordPrimitiveData", recordPrimitiveData);
        calculateRetainedSizes = readBoolean(element, "calculateRetainedSizes", calculateRetainedSizes);
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeBoolean(element, "fullGc", fullGc);
        writeBoolean(element, "onlyRecordedObjects", onlyRecordedObjects);
        writeBoolean(element, "recordPrimitiveData", recordPrimitiveData);
        writeBoolean(element, "calculateRetainedSizes", calculateRetainedSizes);
    }
}
