package com.zendeno.session.view;

import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.chart.options.OrderMode;
import com.zendeno.chart.options.PathMode;
import com.zendeno.view.config.difference.DifferenceDisplayType;

import org.jdom2.Element;

/**
 * Node display settings of an allocation call tree or hot spot view.
 */
public class MonitorTrackView extends ViewBase {
    private static final String CUMULATE_KEY = "cumulate";
    private static final String SHOW_PERCENTAGE_KEY = "showPercentage";
    private static final String FULLY_QUALIFIED_KEY = "fullyQualified";
    private static final String SHOW_SIGNATURE_KEY = "showSignature";
    private static final String PERCENTAGE_MODE_KEY = "percentageMode";
    private static final String SIZE_SCALE_KEY = "sizeScale";
    private static final String DIFFERENCE_ORDER_KEY = "differenceOrder";
    private static final String ORDER_MODE_KEY = "orderMode";

    private boolean cumulate = false;
    private boolean showPercentage = true;
    private boolean fullyQualified = false;
    private boolean showSignature = false;
    private PathMode percentageMode = PathMode.ROOT;
    private MemoryUnit sizeScale = MemoryUnit.AUTOMATIC;
    private DifferenceDisplayType differenceOrder = DifferenceDisplayType.VALUES;
    private OrderMode orderMode = OrderMode.NORMAL;

    public MonitorTrackView(String key) {
        super(key);
    }

    public boolean isCumulate() {
        return cumulate;
    }

    public void setCumulate(boolean cumulate) {
        this.cumulate = cumulate;
    }

    public boolean isShowPercentage() {
        return showPercentage;
    }

    public void setShowPercentage(boolean showPercentage) {
        this.showPercentage = showPercentage;
    }

    public boolean isFullyQualified() {
        return fullyQualified;
    }

    public void setFullyQualified(boolean fullyQualified) {
        this.fullyQualified = fullyQualified;
    }

    public boolean isShowSignature() {
        return showSignature;
    }

    public void setShowSignature(boolean showSignature) {
        this.showSignature = showSignature;
    }

    public PathMode getPercentageMode() {
        return percentageMode;
    }

    public void setPercentageMode(PathMode percentageMode) {
        this.percentageMode = percentageMode;
    }

    public MemoryUnit getSizeScale() {
        return sizeScale;
    }

    public void setSizeScale(MemoryUnit sizeScale) {
        this.sizeScale = sizeScale;
    }

    public DifferenceDisplayType getDifferenceOrder() {
        return differenceOrder;
    }

    public void setDifferenceOrder(DifferenceDisplayType differenceOrder) {
        this.differenceOrder = differenceOrder;
    }

    public OrderMode getOrderMode() {
        return orderMode;
    }

    public void setOrderMode(OrderMode orderMode) {
        this.orderMode = orderMode;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        putAttribute(element, CUMULATE_KEY, cumulate);
        putAttribute(element, SHOW_PERCENTAGE_KEY, showPercentage);
        putAttribute(element, FULLY_QUALIFIED_KEY, fullyQualified);
        putAttribute(element, SHOW_SIGNATURE_KEY, showSignature);
        writeEnum(element, PERCENTAGE_MODE_KEY, percentageMode);
        writeEnum(element, SIZE_SCALE_KEY, sizeScale);
        putAttribute(element, DIFFERENCE_ORDER_KEY, differenceOrder.getXMLValue());
        writeEnum(element, ORDER_MODE_KEY, orderMode);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        cumulate = readAttribute(element, CUMULATE_KEY, cumulate);
        showPercentage = readAttribute(element, SHOW_PERCENTAGE_KEY, showPercentage);
        fullyQualified = readAttribute(element, FULLY_QUALIFIED_KEY, fullyQualified);
        showSignature = readAttribute(element, SHOW_SIGNATURE_KEY, showSignature);
        percentageMode = (PathMode)readEnum(element, PERCENTAGE_MODE_KEY, percentageMode);
        sizeScale = (MemoryUnit)readEnum(element, SIZE_SCALE_KEY, sizeScale);
        String differenceValue = readAttribute(element, DIFFERENCE_ORDER_KEY, differenceOrder.getXMLValue());
        for (DifferenceDisplayType type : DifferenceDisplayType.values()) {
            if (type.getXMLValue().equals(differenceValue)) {
                differenceOrder = type;
            }
        }
        orderMode = (OrderMode)readEnum(element, ORDER_MODE_KEY, orderMode);
    }
}
