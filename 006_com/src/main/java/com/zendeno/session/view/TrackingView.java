package com.zendeno.session.view;

import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.chart.options.OrderMode;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.view.settings.SizeScalable;

import org.jdom2.Element;

/**
 * Settings of the difference columns of the memory views, with the size unit and the primary
 * measure of a class list.
 */
public class TrackingView extends HeapClassesView implements SizeScalable {
    private static final String SIZE_SCALE_KEY = "sizeScale";
    private static final String ORDER_MODE_KEY = "orderMode";
    private static final String DIFFERENCE_ORDER_KEY = "differenceOrder";

    private MemoryUnit sizeScale = MemoryUnit.AUTOMATIC;
    private OrderMode orderMode = OrderMode.NORMAL;
    private DifferenceDisplayType differenceOrder = DifferenceDisplayType.VALUES;

    public TrackingView() {
        super("trackingView");
    }

    public MemoryUnit getSizeScale() {
        return sizeScale;
    }

    public void setSizeScale(MemoryUnit sizeScale) {
        this.sizeScale = sizeScale;
    }

    public OrderMode getOrderMode() {
        return orderMode;
    }

    public void setOrderMode(OrderMode orderMode) {
        this.orderMode = orderMode;
    }

    public DifferenceDisplayType getDifferenceOrder() {
        return differenceOrder;
    }

    public void setDifferenceOrder(DifferenceDisplayType differenceOrder) {
        this.differenceOrder = differenceOrder;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, SIZE_SCALE_KEY, sizeScale);
        writeEnum(element, ORDER_MODE_KEY, orderMode);
        putAttribute(element, DIFFERENCE_ORDER_KEY, differenceOrder.getXMLValue());
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        sizeScale = (MemoryUnit)readEnum(element, SIZE_SCALE_KEY, sizeScale);
        orderMode = (OrderMode)readEnum(element, ORDER_MODE_KEY, orderMode);
        String differenceValue = readAttribute(element, DIFFERENCE_ORDER_KEY, differenceOrder.getXMLValue());
        for (DifferenceDisplayType type : DifferenceDisplayType.values()) {
            if (type.getXMLValue().equals(differenceValue)) {
                differenceOrder = type;
            }
        }
    }
}
