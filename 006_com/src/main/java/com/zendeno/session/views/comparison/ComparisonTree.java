package com.zendeno.session.views.comparison;

import com.zendeno.chart.options.UnitFamily;
import com.zendeno.session.view.ViewBase;
import com.zendeno.view.DifferenceOptions;
import com.zendeno.view.config.difference.DifferenceDisplayType;

import org.jdom2.Element;

/**
 * Settings of a comparison tree view: percentage bar, fully qualified names, signatures, whether
 * only call stacks present in both snapshots are shown, and how differences are displayed.
 */
public abstract class ComparisonTree extends ViewBase implements DifferenceOptions {
    private static final String PERCENTAGE_BAR_KEY = "percentageBar";
    private static final String FULLY_QUALIFIED_KEY = "fullyQualified";
    private static final String SIGNATURE_KEY = "signature";
    private static final String COMMON_STACKS_KEY = "commonStacksOnly";
    private static final String SHOW_DIFFERENCE_KEY = "showDifference";

    private boolean percentageBar = true;
    private boolean fullyQualified = false;
    private boolean signature = false;
    private boolean commonStacksOnly = false;
    private DifferenceDisplayType differenceDisplayType = DifferenceDisplayType.VALUES;
    private boolean showZeroValues = false;
    private boolean showDifference = false;

    protected ComparisonTree(String key) {
        super(key);
    }

    /**
     * The unit family the tree values are scaled with.
     */
    public abstract UnitFamily getUnitFamily();

    public boolean isPercentageBar() {
        return percentageBar;
    }

    public void setPercentageBar(boolean percentageBar) {
        this.percentageBar = percentageBar;
    }

    public boolean isFullyQualified() {
        return fullyQualified;
    }

    public void setFullyQualified(boolean fullyQualified) {
        this.fullyQualified = fullyQualified;
    }

    public boolean isSignature() {
        return signature;
    }

    public void setSignature(boolean signature) {
        this.signature = signature;
    }

    public boolean isCommonStacksOnly() {
        return commonStacksOnly;
    }

    public void setCommonStacksOnly(boolean commonStacksOnly) {
        this.commonStacksOnly = commonStacksOnly;
    }

    @Override
    public DifferenceDisplayType getDifferenceDisplayType() {
        return differenceDisplayType;
    }

    @Override
    public void setDifferenceDisplayType(DifferenceDisplayType type) {
        this.differenceDisplayType = type;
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
        return showDifference;
    }

    @Override
    public void setShowDifference(boolean showDifference) {
        this.showDifference = showDifference;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeAttribute(element, PERCENTAGE_BAR_KEY, percentageBar);
        writeAttribute(element, FULLY_QUALIFIED_KEY, fullyQualified);
        writeAttribute(element, SIGNATURE_KEY, signature);
        writeAttribute(element, COMMON_STACKS_KEY, commonStacksOnly);
        element.setAttribute(DIFFERENCE_DISPLAY_TYPE_TAG, differenceDisplayType.getXMLValue());
        writeAttribute(element, SHOW_ZERO_VALUES_TAG, showZeroValues);
        writeAttribute(element, SHOW_DIFFERENCE_KEY, showDifference);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        percentageBar = readAttribute(element, PERCENTAGE_BAR_KEY, percentageBar);
        fullyQualified = readAttribute(element, FULLY_QUALIFIED_KEY, fullyQualified);
        signature = readAttribute(element, SIGNATURE_KEY, signature);
        commonStacksOnly = readAttribute(element, COMMON_STACKS_KEY, commonStacksOnly);
        String displayType = element.getAttributeValue(DIFFERENCE_DISPLAY_TYPE_TAG);
        DifferenceDisplayType[] types = DifferenceDisplayType.values();
        for (int i = 0; i < types.length; i++) {
            if (types[i].getXMLValue().equals(displayType)) {
                differenceDisplayType = types[i];
            }
        }
        showZeroValues = readAttribute(element, SHOW_ZERO_VALUES_TAG, showZeroValues);
        showDifference = readAttribute(element, SHOW_DIFFERENCE_KEY, showDifference);
    }
}
