/*
 * Extends MeasureSettings for the "classMonitorView" element with two difference options, an
 * OrderingMode for the diff column order and a DifferenceDisplayType. It implements
 * DifferenceSettings through plain getters and setters and stores both values through the
 * writeExtra and readExtra hooks.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.view.config.option.OrderingMode;

import org.jdom2.Element;

public final class ClassMonitorSettings extends MeasureSettings implements DifferenceSettings
{
    private static final String classMonitorViewTag = "classMonitorView";
    private static final String diffColumnOrderTag = "diffColumnOrder";
    private static final String differenceDisplayTypeTag = "differenceDisplayType";

    /**
     * DifferenceSettings callers see this as the difference mode, but it is stored under the
     * "diffColumnOrder" attribute.
     */
    private OrderingMode diffColumnOrder = OrderingMode.NORMAL;
    private DifferenceDisplayType differenceDisplayType = DifferenceDisplayType.VALUES;

    public ClassMonitorSettings()
    {
        super(classMonitorViewTag);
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
    protected void writeExtra(Element element)
    {
        // The superclass's extra attributes are written first, and readExtra keeps the same order
        // by calling super before its own reads.
        super.writeExtra(element);
        writeAttribute(element, diffColumnOrderTag, (PersistentEnum) diffColumnOrder);
        writeAttribute(element, differenceDisplayTypeTag, (PersistentEnum) differenceDisplayType);
    }

    @Override
    protected void readExtra(Element element)
    {
        super.readExtra(element);
        // Each read passes the current value as the fallback argument; the initial values are
        // NORMAL and VALUES.
        diffColumnOrder = (OrderingMode) readEnum(element, diffColumnOrderTag, (Enum) diffColumnOrder);
        differenceDisplayType = (DifferenceDisplayType) readEnum(element, differenceDisplayTypeTag, (Enum) differenceDisplayType);
    }
}
