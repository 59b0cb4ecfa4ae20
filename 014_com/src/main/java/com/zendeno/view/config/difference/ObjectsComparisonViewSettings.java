/*
 * Difference options for the objects comparison view, under an "objectsComparisonView" element.
 * The element name goes to MeasureSettings through the constructor. This class adds its values by
 * overriding writeExtra and readExtra, and each override runs the inherited version first, so the
 * measure settings come before the difference attributes.
 */
package com.zendeno.view.config.difference;

import com.welneria.framework.util.XmlEnum;
import com.zendeno.view.DifferenceOptions;
import com.zendeno.view.MeasureSettings;

import org.jdom2.Element;

public final class ObjectsComparisonViewSettings extends MeasureSettings implements DifferenceOptions 
{

    private static final String ELEMENT_NAME = "objectsComparisonView";

    private DifferenceDisplayType differenceDisplayType = DifferenceDisplayType.VALUES;
    private boolean showZeroValues = false;
    private boolean showCommonOnly = false;

    public ObjectsComparisonViewSettings() {
        super(ELEMENT_NAME);
    }

    @Override
    public DifferenceDisplayType getDifferenceDisplayType() {
        return differenceDisplayType;
    }

    @Override
    public boolean isShowZeroValues() {
        return showZeroValues;
    }

    @Override
    public void setShowZeroValues(boolean showZeroValues) {
        this.showZeroValues = showZeroValues;
    }

    @Override
    public boolean isShowDifference() {
        return showCommonOnly;
    }

    @Override
    public void setShowDifference(boolean showCommonOnly) {
        this.showCommonOnly = showCommonOnly;
    }

    @Override
    public void setDifferenceDisplayType(DifferenceDisplayType differenceDisplayType) {
        this.differenceDisplayType = differenceDisplayType;
    }

    @Override
    protected void writeExtra(Element parent) {
        super.writeExtra(parent);
        // Stored under the same "differenceDisplayType" and "showZeroValues" attribute names that
        // the call tree and hotspot settings use.
        writeEnum(parent, "differenceDisplayType", (XmlEnum) differenceDisplayType);
        writeBoolean(parent, "showZeroValues", showZeroValues);
    }

    @Override
    protected void readExtra(Element parent) {
        super.readExtra(parent);
        // The cast is needed because readEnum works with Enum; the current value is passed in so
        // the read starts from it.
        differenceDisplayType = (DifferenceDisplayType) readEnum(parent, "differenceDisplayType", (Enum) differenceDisplayType);
        showZeroValues = readBoolean(parent, "showZeroValues", showZeroValues);
    }
    
}
