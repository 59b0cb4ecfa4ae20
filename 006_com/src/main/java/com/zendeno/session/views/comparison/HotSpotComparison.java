package com.zendeno.session.views.comparison;

import com.zendeno.chart.options.TimeUnit2;
import com.zendeno.chart.options.UnitFamily;
import com.zendeno.session.view.ViewBase;
import com.zendeno.view.DifferenceOptions;
import com.zendeno.view.config.difference.DifferenceDisplayType;

import org.jdom2.Element;

/**
 * Settings of a hot spot comparison view: whether node descriptions always show the signature,
 * how differences are displayed and the time scale of the values.
 */
public class HotSpotComparison extends ViewBase implements DifferenceOptions {
    private static final String SIGNATURE_KEY = "signature";
    private static final String SHOW_DIFFERENCE_KEY = "showDifference";
    private static final String SCALE_KEY = "scale";

    private boolean signature = false;
    private DifferenceDisplayType differenceDisplayType = DifferenceDisplayType.VALUES;
    private boolean showZeroValues = false;
    private boolean showDifference = false;
    private TimeUnit2 scale = TimeUnit2.AUTOMATIC;

    public HotSpotComparison(String key) {
        super(key);
    }

    public boolean isSignature() {
        return signature;
    }

    public void setSignature(boolean signature) {
        this.signature = signature;
    }

    public TimeUnit2 getScale() {
        return scale;
    }

    public void setScale(TimeUnit2 scale) {
        this.scale = scale;
    }

    /**
     * The unit family the comparison values are scaled with: the time scale here.
     */
    public UnitFamily getUnitFamily() {
        return scale;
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
        writeAttribute(element, SIGNATURE_KEY, signature);
        element.setAttribute(DIFFERENCE_DISPLAY_TYPE_TAG, differenceDisplayType.getXMLValue());
        writeAttribute(element, SHOW_ZERO_VALUES_TAG, showZeroValues);
        writeAttribute(element, SHOW_DIFFERENCE_KEY, showDifference);
        writeEnum(element, SCALE_KEY, scale);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        signature = readAttribute(element, SIGNATURE_KEY, signature);
        String displayType = element.getAttributeValue(DIFFERENCE_DISPLAY_TYPE_TAG);
        DifferenceDisplayType[] types = DifferenceDisplayType.values();
        for (int i = 0; i < types.length; i++) {
            if (types[i].getXMLValue().equals(displayType)) {
                differenceDisplayType = types[i];
            }
        }
        showZeroValues = readAttribute(element, SHOW_ZERO_VALUES_TAG, showZeroValues);
        showDifference = readAttribute(element, SHOW_DIFFERENCE_KEY, showDifference);
        scale = (TimeUnit2) readEnum(element, SCALE_KEY, scale);
    }
}
