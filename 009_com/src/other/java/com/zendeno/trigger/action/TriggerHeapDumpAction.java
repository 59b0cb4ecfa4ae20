/*
 * Holds the options of a heap dump action: fullGc, onlyRecordedObjects, a three-valued
 * primitiveData mode, calculateRetainedSizes, and one flag for each of soft, weak, phantom and
 * finalizer references. Each setter fires a change event with the old value before assigning. load
 * reads each option from its own attribute and keeps the current value when that attribute is
 * missing. save writes them, passing the field initializers as the defaults.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionBase;
import com.zendeno.trigger.ActionFactory;

import org.jdom2.Element;

public class TriggerHeapDumpAction extends ActionBase {

    public static final ActionFactory TYPE = new ActionFactory() {

        @Override
        public String getKey() {
            return "triggerHeapdump";
        }

        @Override
        public Class<? extends ActionBase> getActionClass() {
            return TriggerHeapDumpAction.class;
        }
    };

    /**
     * These initial values match the defaults passed in save: fullGc, calculateRetainedSizes and
     * retainSoftReferences start true, and the other flags start false.
     */
    private boolean fullGc = true;
    private boolean onlyRecordedObjects = false;
    /**
     * Three-valued, DEFAULT, TRUE or FALSE, unlike the boolean options around it.
     */
    private PrimitiveDataMode primitiveData = PrimitiveDataMode.DEFAULT;
    private boolean calculateRetainedSizes = true;
    private boolean retainSoftReferences = true;
    private boolean retainWeakReferences = false;
    private boolean retainPhantomReferences = false;
    private boolean retainFinalizerReferences = false;

    /**
     * No other constructor exists, so every option starts at its field initializer and changes
     * only through setters or load.
     */
    public TriggerHeapDumpAction() {
        super("triggerHeapdump");
    }

    public boolean isFullGc() {
        return fullGc;
    }

    public void setFullGc(boolean fullGc) {
        firePropertyChange("fullGc", this.fullGc, fullGc);
        this.fullGc = fullGc;
    }

    public boolean isOnlyRecordedObjects() {
        return onlyRecordedObjects;
    }

    public void setOnlyRecordedObjects(boolean onlyRecordedObjects) {
        firePropertyChange("onlyRecordedObjects", this.onlyRecordedObjects, onlyRecordedObjects);
        this.onlyRecordedObjects = onlyRecordedObjects;
    }

    public PrimitiveDataMode getPrimitiveData() {
        return primitiveData;
    }

    public void setPrimitiveData(PrimitiveDataMode primitiveData) {
        firePropertyChange("primitiveData", this.primitiveData, primitiveData);
        this.primitiveData = primitiveData;
    }

    public boolean isCalculateRetainedSizes() {
        return calculateRetainedSizes;
    }

    public void setCalculateRetainedSizes(boolean calculateRetainedSizes) {
        firePropertyChange("calculateRetainedSizes", this.calculateRetainedSizes, calculateRetainedSizes);
        this.calculateRetainedSizes = calculateRetainedSizes;
    }

    public boolean isRetainSoftReferences() {
        return retainSoftReferences;
    }

    public void setRetainSoftReferences(boolean retainSoftReferences) {
        firePropertyChange("retainSoftReferences", this.retainSoftReferences, retainSoftReferences);
        this.retainSoftReferences = retainSoftReferences;
    }

    public boolean isRetainWeakReferences() {
        return retainWeakReferences;
    }

    public void setRetainWeakReferences(boolean retainWeakReferences) {
        firePropertyChange("retainWeakReferences", this.retainWeakReferences, retainWeakReferences);
        this.retainWeakReferences = retainWeakReferences;
    }

    public boolean isRetainPhantomReferences() {
        return retainPhantomReferences;
    }

    public void setRetainPhantomReferences(boolean retainPhantomReferences) {
        firePropertyChange("retainPhantomReferences", this.retainPhantomReferences, retainPhantomReferences);
        this.retainPhantomReferences = retainPhantomReferences;
    }

    public boolean isRetainFinalizerReferences() {
        return retainFinalizerReferences;
    }

    public void setRetainFinalizerReferences(boolean retainFinalizerReferences) {
        firePropertyChange("retainFinalizerReferences", this.retainFinalizerReferences, retainFinalizerReferences);
        this.retainFinalizerReferences = retainFinalizerReferences;
    }

    @Override
    public void load(Element element) {
        super.load(element);
        fullGc = loadBoolean(element, "fullGc", fullGc);
        retainSoftReferences = loadBoolean(element, "retainSoftReferences", retainSoftReferences);
        retainWeakReferences = loadBoolean(element, "retainWeakReferences", retainWeakReferences);
        retainPhantomReferences = loadBoolean(element, "retainPhantomReferences", retainPhantomReferences);
        retainFinalizerReferences = loadBoolean(element, "retainFinalizerReferences", retainFinalizerReferences);
        onlyRecordedObjects = loadBoolean(element, "onlyRecordedObjects", onlyRecordedObjects);
        // Precedence: an explicit "primitiveData" of TRUE or FALSE wins, since the check below
        // runs only while the mode is still DEFAULT. For example, recordPrimitiveData="false" with
        // no primitiveData attribute gives FALSE, while recordPrimitiveData="true" or no such
        // attribute leaves DEFAULT and never produces TRUE. A field already TRUE or FALSE before
        // load, with the attribute missing, also skips the check.
        primitiveData = (PrimitiveDataMode) loadEnum(element, "primitiveData", primitiveData);
        // older configurations stored primitive data recording as a boolean
        if (primitiveData == PrimitiveDataMode.DEFAULT && !loadBoolean(element, "recordPrimitiveData", true))
            primitiveData = PrimitiveDataMode.FALSE;
        calculateRetainedSizes = loadBoolean(element, "calculateRetainedSizes", calculateRetainedSizes);
    }

    @Override
    public void save(Element element) {
        super.save(element);
        saveAttribute(element, "fullGc", fullGc, true);
        saveAttribute(element, "retainSoftReferences", retainSoftReferences, true);
        saveAttribute(element, "retainWeakReferences", retainWeakReferences, false);
        saveAttribute(element, "retainPhantomReferences", retainPhantomReferences, false);
        saveAttribute(element, "retainFinalizerReferences", retainFinalizerReferences, false);
        saveAttribute(element, "onlyRecordedObjects", onlyRecordedObjects, false);
        // The enum is saved with DEFAULT as its default; "recordPrimitiveData" is only read, never
        // written here, so a loaded FALSE is saved under "primitiveData".
        saveAttribute(element, "primitiveData", primitiveData, PrimitiveDataMode.DEFAULT);
        saveAttribute(element, "calculateRetainedSizes", calculateRetainedSizes, true);
    }
}
