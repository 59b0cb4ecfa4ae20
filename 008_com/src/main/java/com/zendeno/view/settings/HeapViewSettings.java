/*
 * Base for heap views. writeXml creates a child element named by the subclass, stores the size
 * scale and object-ID flag in it, then calls saveExtraSettings so subclasses add their keys to the
 * same element. readXml looks up that child and, only if it is present, reads the same keys and
 * calls loadExtraSettings. The primary measure is fixed at SIZE.
 */
package com.zendeno.view.settings;

import com.zendeno.chart.options.SizeMetric;
import com.zendeno.chart.options.MemoryUnit;

import org.jdom.Element;

/**
 * Abstract base class for settings of heap walker views that have a size scale and can show object ids.
 */
public abstract class HeapViewSettings extends ViewPanel implements SizeScalable, PointList {

    private static final String SIZE_SCALE_KEY = "sizeScale";

    private static final String SHOW_OBJECT_IDS_KEY = "showObjectIds";

    private String elementName;
    private MemoryUnit sizeScale = MemoryUnit.AUTOMATIC;
    private boolean showObjectIds = true;

    protected HeapViewSettings(String elementName) {
        this.elementName = elementName;
    }

    @Override
    public MemoryUnit getSizeScale() {
        return sizeScale;
    }

    public void setSizeScale(MemoryUnit size) {
        sizeScale = size;
    }

    public boolean isShowObjectIds() {
        return showObjectIds;
    }

    public void setShowObjectIds(boolean showObjectIds) {
        this.showObjectIds = showObjectIds;
    }

    @Override
    public SizeMetric getPrimaryMeasure() {
        // There is no field or setter behind this, so every heap view reports SIZE.
        return SizeMetric.SIZE;
    }

    @Override
    public void writeXml(Element parent) {
        Element element = new Element(elementName);
        writeEnum(element, SIZE_SCALE_KEY, sizeScale);
        writeBoolean(element, SHOW_OBJECT_IDS_KEY, showObjectIds);
        saveExtraSettings(element);
        parent.addContent(element);
    }

    @Override
    public void readXml(Element parent) {
        Element child = parent.getChild(elementName);
        // If the child is absent, no values change and loadExtraSettings is not called.
        if (child != null) {
            sizeScale = readEnum(child, SIZE_SCALE_KEY, sizeScale);
            showObjectIds = readBoolean(child, SHOW_OBJECT_IDS_KEY, showObjectIds);
            loadExtraSettings(child);
        }
    }

    /**
     * Empty by default, so a subclass calling super here adds nothing.
     */
    protected void saveExtraSettings(Element element) {
        // for subclasses
    }

    protected void loadExtraSettings(Element element) {
        // for subclasses
    }
}
