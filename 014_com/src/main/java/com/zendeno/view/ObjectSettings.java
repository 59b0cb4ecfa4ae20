/*
 * Base class for object views that persists a size scale and an object-ID flag in an element named
 * by the subclass. Subclasses then append values through writeExtra and readExtra. The primary
 * measure is fixed to SIZE rather than stored, and the chart type is the size scale, so this class
 * answers both provider interfaces.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.SizeMetric;
import com.zendeno.view.config.option.SizeUnit;
import com.zendeno.view.config.option.UnitScale;

import org.jdom2.Element;

public abstract class ObjectSettings extends ViewSettingsBase implements MeasureProvider, ChartProvider {

    private static final String SIZE_SCALE_TAG = "sizeScale";
    private String elementName;
    private SizeUnit sizeScale = SizeUnit.AUTOMATIC;

    private static final String SHOW_OBJECT_IDS_TAG = "showObjectIds";

    /**
     * Indicates if object IDs are shown.
     */
    private boolean showObjectIds = true;

    protected ObjectSettings(String elementName) {
        this.elementName = elementName;
    }

    public SizeUnit getSizeScale() {
        return sizeScale;
    }

    public void setSizeScale(SizeUnit sizeScale) {
        this.sizeScale = sizeScale;
    }

    public boolean isShowObjectIds() {
        return showObjectIds;
    }

    public void setShowObjectIds(boolean showObjectIds) {
        this.showObjectIds = showObjectIds;
    }

    @Override
    public SizeMetric getPrimaryMeasure() {
        // The result is constant: no setter and no tag exist for it, so it is never persisted
        // here.
        return SizeMetric.SIZE;
    }

    @Override
    public void writeSettings(Element settings) {
        // new Element throws if the subclass passes a name that is not a legal XML element name.
        Element child = new Element(elementName);

        writeValue(child, SIZE_SCALE_TAG, (PersistentEnum) sizeScale);
        writeValue(child, SHOW_OBJECT_IDS_TAG, showObjectIds);

        writeExtra(child);

        settings.addContent(child);
    }

    @Override
    public void readSettings(Element settings) {
        Element child = settings.getChild(elementName);
        // With no stored element, neither the fields here nor the subclass hook are touched.
        if (child == null) {
            return;
        }

        sizeScale = (SizeUnit) readEnum(child, SIZE_SCALE_TAG, (Enum) sizeScale);
        showObjectIds = readValue(child, SHOW_OBJECT_IDS_TAG, showObjectIds);

        readExtra(child);
    }

    protected void writeExtra(Element element) {}
    protected void readExtra(Element element) {}

    @Override
    public UnitScale getChartType() {
        return getSizeScale();
    }
}
