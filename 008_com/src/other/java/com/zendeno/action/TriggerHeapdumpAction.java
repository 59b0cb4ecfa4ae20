/*
 * Action keyed triggerHeapdump holding four boolean settings: fullGc, onlyRecordedObjects,
 * recordPrimitiveData and calculateRetainedSizes. Each setting is announced and persisted under
 * its own field name, and each setter fires its change before storing. Reading keeps the current
 * values for missing attributes, so the constructor defaults survive an element that lacks them.
 */
package com.zendeno.action;

import org.jdom.Element;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;

public class TriggerHeapdumpAction extends Action2 {
    /**
     * Maps the key triggerHeapdump to this class.
     */
    public static final ActionFactory triggerHeapdumpType = new ActionFactory() {
        public String getKey() {
            return "triggerHeapdump";
        }

        public Class<? extends Action2> getActionClass() {
            return TriggerHeapdumpAction.class;
        }
    };

    private boolean fullGc;
    private boolean onlyRecordedObjects;
    private boolean recordPrimitiveData;
    private boolean calculateRetainedSizes;

    public TriggerHeapdumpAction() {
        super("triggerHeapdump");
        // Three of the four flags start true; only onlyRecordedObjects starts false.
        fullGc = true;
        onlyRecordedObjects = false;
        recordPrimitiveData = true;
        calculateRetainedSizes = true;
    }

    public boolean isFullGc() {
        return fullGc;
    }

    public void setFullGc(boolean fullGc) {
        // The event goes out before the assignment, so a listener calling the getter still sees
        // the old value.
        fireBooleanChange("fullGc", this.fullGc, fullGc);
        this.fullGc = fullGc;
    }

    public boolean isOnlyRecordedObjects() {
        return onlyRecordedObjects;
    }

    public void setOnlyRecordedObjects(boolean onlyRecordedObjects) {
        fireBooleanChange("onlyRecordedObjects", this.onlyRecordedObjects, onlyRecordedObjects);
        this.onlyRecordedObjects = onlyRecordedObjects;
    }

    public boolean isRecordPrimitiveData() {
        return recordPrimitiveData;
    }

    public void setRecordPrimitiveData(boolean recordPrimitiveData) {
        fireBooleanChange("recordPrimitiveData", this.recordPrimitiveData, recordPrimitiveData);
        this.recordPrimitiveData = recordPrimitiveData;
    }

    public boolean isCalculateRetainedSizes() {
        return calculateRetainedSizes;
    }

    public void setCalculateRetainedSizes(boolean calculateRetainedSizes) {
        fireBooleanChange("calculateRetainedSizes", this.calculateRetainedSizes, calculateRetainedSizes);
        this.calculateRetainedSizes = calculateRetainedSizes;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // The current flag is the default, so a new action reading an element with no attributes
        // keeps true, false, true and true.
        fullGc = readBoolean(element, "fullGc", fullGc);
        onlyRecordedObjects = readBoolean(element, "onlyRecordedObjects", onlyRecordedObjects);
        recordPrimitiveData = readBoolean(element, "recordPrimitiveData", recordPrimitiveData);
        calculateRetainedSizes = readBoolean(element, "calculateRetainedSizes", calculateRetainedSizes);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        // Every flag is written, so reading this element back does not fall back to defaults.
        writeBoolean(element, "fullGc", fullGc);
        writeBoolean(element, "onlyRecordedObjects", onlyRecordedObjects);
        writeBoolean(element, "recordPrimitiveData", recordPrimitiveData);
        writeBoolean(element, "calculateRetainedSizes", calculateRetainedSizes);
    }
}
