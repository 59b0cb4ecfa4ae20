/*
 * Persists the allocation hotspots view settings: a column order and a difference display type,
 * plus the inherited profile settings. All of them go inside one allocationHotspots child element.
 * writeXml builds the child and has the superclass write its keys into it; readXml finds the same
 * child and reads both sets back.
 */
package com.zendeno.view.settings;

import com.zendeno.ui.settings.SortType;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.chart.options.OrderMode;

import org.jdom.Element;

/**
 * Settings related to the allocation hotspots view.
 */
public final class AllocationHotspotsSettings extends SizeScaledViewSettings {

    private static final String ELEMENT_NAME = "allocationHotspots";

    private static final String DIFF_COLUMN_ORDER_KEY = "diffColumnOrder";

    private static final String DIFFERENCE_DISPLAY_TYPE_KEY = "differenceDisplayType";

    private OrderMode diffColumnOrder = OrderMode.NORMAL;

    private SortType differenceDisplayType = SortType.VALUES;

    @Override
    protected MemoryUnit defaultScale() {
        // Called from the ProfileSettings constructor to set the initial scale.
        return MemoryUnit.AUTOMATIC;
    }

    public OrderMode getDiffColumnOrder() {
        return diffColumnOrder;
    }

    public void setDiffColumnOrder(OrderMode diffColumnOrder) {
        this.diffColumnOrder = diffColumnOrder;
    }

    public SortType getDifferenceDisplayType() {
        return differenceDisplayType;
    }

    public void setDifferenceDisplayType(SortType differenceDisplayType) {
        this.differenceDisplayType = differenceDisplayType;
    }

    @Override
    public void writeXml(Element parent) {
        Element element = new Element(ELEMENT_NAME);
        writeEnum(element, DIFF_COLUMN_ORDER_KEY, diffColumnOrder);
        writeEnum(element, DIFFERENCE_DISPLAY_TYPE_KEY, differenceDisplayType);
        // The inherited keys go into the new child, not the parent, which is why readXml passes
        // the child to super.readXml.
        super.writeXml(element);
        parent.addContent(element);
    }

    @Override
    public void readXml(Element parent) {
        Element child = parent.getChild(ELEMENT_NAME);
        // With no child present, every value, the inherited ones included, keeps its current
        // value.
        if (child != null) {
            diffColumnOrder = readEnum(child, DIFF_COLUMN_ORDER_KEY, diffColumnOrder);
            differenceDisplayType = readEnum(child, DIFFERENCE_DISPLAY_TYPE_KEY, differenceDisplayType);
            super.readXml(child);
        }
    }

}
