package com.zendeno.session.view;

import com.zendeno.chart.options.MemoryUnit;

import org.jdom2.Element;

/**
 * Settings of the instance and reference views of the heap walker; enabled is the on/off state of the reference graph tab.
 */
public class ThroughputView extends ViewBase {
    /**
     * Upper bound of the instance block size and reference limit spinners: no bound below the int range.
     */
    public static final Integer MAX_LIMIT = Integer.valueOf(Integer.MAX_VALUE);

    private static final String UNIT_KEY = "unit";
    private static final String SHOW_OBJECT_IDS_KEY = "showObjectIds";
    private static final String SHOW_DECLARING_CLASS_KEY = "showDeclaringClass";
    private static final String INSTANCE_BLOCK_SIZE_KEY = "instanceBlockSize";
    private static final String COMPACT_REFERENCES_KEY = "compactReferences";
    private static final String SHOW_REFERENCE_OBJECT_IDS_KEY = "showReferenceObjectIds";
    private static final String WARNING_THRESHOLD_KEY = "warningThreshold";
    private static final String ENABLED_KEY = "enabled";

    private MemoryUnit unit = MemoryUnit.AUTOMATIC;
    private boolean showObjectIds = false;
    private boolean showDeclaringClass = false;
    private int instanceBlockSize = 1000;
    private boolean compactReferences = true;
    private boolean showReferenceObjectIds = false;
    private int warningThreshold = 1000;
    private boolean enabled = false;

    public ThroughputView() {
        super("throughputView");
    }

    public MemoryUnit getUnit() {
        return unit;
    }

    public void setUnit(MemoryUnit unit) {
        this.unit = unit;
    }

    public boolean isShowObjectIds() {
        return showObjectIds;
    }

    public void setShowObjectIds(boolean showObjectIds) {
        this.showObjectIds = showObjectIds;
    }

    public boolean isShowDeclaringClass() {
        return showDeclaringClass;
    }

    public void setShowDeclaringClass(boolean showDeclaringClass) {
        this.showDeclaringClass = showDeclaringClass;
    }

    public int getInstanceBlockSize() {
        return instanceBlockSize;
    }

    public void setInstanceBlockSize(int instanceBlockSize) {
        this.instanceBlockSize = instanceBlockSize;
    }

    public boolean isCompactReferences() {
        return compactReferences;
    }

    public void setCompactReferences(boolean compactReferences) {
        this.compactReferences = compactReferences;
    }

    public boolean isShowReferenceObjectIds() {
        return showReferenceObjectIds;
    }

    public void setShowReferenceObjectIds(boolean showReferenceObjectIds) {
        this.showReferenceObjectIds = showReferenceObjectIds;
    }

    public int getWarningThreshold() {
        return warningThreshold;
    }

    public void setWarningThreshold(int warningThreshold) {
        this.warningThreshold = warningThreshold;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, UNIT_KEY, unit);
        putAttribute(element, SHOW_OBJECT_IDS_KEY, showObjectIds);
        putAttribute(element, SHOW_DECLARING_CLASS_KEY, showDeclaringClass);
        putAttribute(element, INSTANCE_BLOCK_SIZE_KEY, instanceBlockSize);
        putAttribute(element, COMPACT_REFERENCES_KEY, compactReferences);
        putAttribute(element, SHOW_REFERENCE_OBJECT_IDS_KEY, showReferenceObjectIds);
        putAttribute(element, WARNING_THRESHOLD_KEY, warningThreshold);
        putAttribute(element, ENABLED_KEY, enabled);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        unit = (MemoryUnit)readEnum(element, UNIT_KEY, unit);
        showObjectIds = readAttribute(element, SHOW_OBJECT_IDS_KEY, showObjectIds);
        showDeclaringClass = readAttribute(element, SHOW_DECLARING_CLASS_KEY, showDeclaringClass);
        instanceBlockSize = readAttribute(element, INSTANCE_BLOCK_SIZE_KEY, instanceBlockSize);
        compactReferences = readAttribute(element, COMPACT_REFERENCES_KEY, compactReferences);
        showReferenceObjectIds = readAttribute(element, SHOW_REFERENCE_OBJECT_IDS_KEY, showReferenceObjectIds);
        warningThreshold = readAttribute(element, WARNING_THRESHOLD_KEY, warningThreshold);
        enabled = readAttribute(element, ENABLED_KEY, enabled);
    }
}
