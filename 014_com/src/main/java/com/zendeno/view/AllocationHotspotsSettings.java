/*
 * Persists the allocation hotspots view settings as one "allocationHotspots" child element,
 * holding the two difference options plus the percentage bar options and SizeUnit scale inherited
 * through TreeViewSettings and PercentageBarSettings. When that child is absent, readSettings
 * reads nothing and every field keeps its current value.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.view.config.option.OrderingMode;
import com.zendeno.view.config.option.SizeUnit;

import org.jdom2.Element;

public final class AllocationHotspotsSettings extends TreeViewSettings implements DifferenceSettings
{
    private static final String allocationHotspotsTag = "allocationHotspots";
    private static final String diffColumnOrderTag = "diffColumnOrder";
    private static final String differenceDisplayTypeTag = "differenceDisplayType";

    private OrderingMode diffColumnOrder = OrderingMode.NORMAL;
    private DifferenceDisplayType differenceDisplayType = DifferenceDisplayType.VALUES;

    /**
     * Supplies SizeUnit.AUTOMATIC, which reaches the superclass as the initial scale through
     * defaultScale.
     */
    protected SizeUnit defaultMode()
    {
        return SizeUnit.AUTOMATIC;
    }

    @Override
    public OrderingMode getDifferenceMode()
    {
        return diffColumnOrder;
    }

    @Override
    public void setDifferenceMode(OrderingMode differenceMode)
    {
        diffColumnOrder = differenceMode;
    }

    @Override
    public DifferenceDisplayType getDifferenceDisplayType()
    {
        return differenceDisplayType;
    }

    @Override
    public void setDifferenceDisplayType(DifferenceDisplayType displayType)
    {
        this.differenceDisplayType = displayType;
    }

    @Override
    public void writeSettings(Element element)
    {
        // This class's attributes go first, then super.writeSettings adds the inherited ones to
        // this same element rather than to the parent, so one child holds the whole view.
        Element hotspots = new Element(allocationHotspotsTag);
        writeAttribute(hotspots, diffColumnOrderTag, (PersistentEnum) diffColumnOrder);
        writeAttribute(hotspots, differenceDisplayTypeTag, (PersistentEnum) differenceDisplayType);
        super.writeSettings(hotspots);
        element.addContent(hotspots);
    }

    @Override
    public void readSettings(Element element)
    {
        Element child = element.getChild(allocationHotspotsTag);
        if (child != null) {
            // Each read passes the field's current value as the fallback argument, using the same
            // tag constants as writeSettings.
            diffColumnOrder = (OrderingMode) readEnum(child, diffColumnOrderTag, (Enum) diffColumnOrder);
            differenceDisplayType = (DifferenceDisplayType) readEnum(child, differenceDisplayTypeTag, (Enum) differenceDisplayType);
            super.readSettings(child);
        }
    }

    /**
     * PercentageBarSettings calls this from its field initializer, before this class's fields are
     * set, so it returns a constant and must not read instance state.
     */
    @Override
    protected SizeUnit defaultScale() {
        return defaultMode();
    }
}
