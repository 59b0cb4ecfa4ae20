/*
 * Persists a primary measure, COUNT by default, and a size scale, AUTOMATIC by default, inside an
 * element named by the constructor argument. The class answers both MeasureProvider and
 * ChartProvider, taking the chart type from the size scale. Subclasses can add values through the
 * empty writeExtra and readExtra hooks, which are called after its own values.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.SizeMetric;
import com.zendeno.view.config.option.SizeUnit;
import com.zendeno.view.config.option.UnitScale;

import org.jdom2.Element;

public class MeasureSettings extends ViewSettingsBase implements MeasureProvider, ChartProvider {

    private static final String PRIMARY_MEASURE_TAG = "primaryMeasure";
    private String elementName;
    private SizeMetric primaryMeasure = SizeMetric.COUNT;

    private static final String SIZE_SCALE_TAG = "sizeScale";
    private SizeUnit sizeScale = SizeUnit.AUTOMATIC;

    public MeasureSettings(String elementName) {
        this.elementName = elementName;
    }

    @Override
    public SizeMetric getPrimaryMeasure() {
        return primaryMeasure;
    }

    public void setPrimaryMeasure(SizeMetric primaryMeasure) {
        this.primaryMeasure = primaryMeasure;
    }

    public SizeUnit getSizeScale() {
        return sizeScale;
    }

    public void setSizeScale(SizeUnit sizeScale) {
        this.sizeScale = sizeScale;
    }

    @Override
    public void writeSettings(Element settings) {
        // The ViewSettingsBase writeSettings is not called, so only the values here and any extras
        // end up in the element.
        Element child = new Element(elementName);

        writeValue(child, PRIMARY_MEASURE_TAG, (PersistentEnum) primaryMeasure);
        writeValue(child, SIZE_SCALE_TAG, (PersistentEnum) sizeScale);

        writeExtra(child);

        settings.addContent(child);
    }

    @Override
    public void readSettings(Element settings) {
        Element child = settings.getChild(elementName);
        if (child == null) {
            // Without the element, both values and any subclass state stay as they are.
            return;
        }

        primaryMeasure = (SizeMetric) readEnum(child, PRIMARY_MEASURE_TAG, (Enum) primaryMeasure);
        sizeScale = (SizeUnit) readEnum(child, SIZE_SCALE_TAG, (Enum) sizeScale);

        readExtra(child);
    }

    protected void writeExtra(Element element) {}
    protected void readExtra(Element element) {}

    @Override
    public UnitScale getChartType() {
        // This compiles only because SizeUnit is a UnitScale, so changing the size scale also
        // changes the chart type.
        return getSizeScale();
    }
}
