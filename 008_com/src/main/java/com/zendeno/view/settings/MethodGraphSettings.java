/*
 * Persists method graph display options, namely two enums, three flags and a float threshold, in
 * one methodGraph child element. writeXml and readXml handle the keys in the same order and under
 * the same constants, so adding a setting means adding it to both methods. When the child is
 * absent, readXml leaves every field at its current value.
 */
package com.zendeno.view.settings;

import com.zendeno.chart.options.MethodFilter;
import com.zendeno.chart.options.TimeMode;

import org.jdom.Element;

/**
 * Settings for the method graph.
 */
public final class MethodGraphSettings extends ViewPanel {

    private static final String ELEMENT_NAME = "methodGraph";

    private static final String COLOR_INFORMATION_KEY = "colorInformation";

    private static final String COLOR_SCALE_BASE_KEY = "colorScaleBase";

    private static final String SHOW_SIGNATURE_KEY = "showSignature";

    private static final String USE_PERCENTAGE_THRESHOLD_KEY = "usePercentageThreshold";

    private static final String PERCENTAGE_THRESHOLD_KEY = "percentageThreshold";

    private static final String SHOW_AVERAGE_TIMES_KEY = "showAverageTimes";

    /**
     * Starting value for percentageThreshold. The threshold is written and read whatever
     * usePercentageThreshold holds, and that flag starts false.
     */
    private static final float DEFAULT_PERCENTAGE_THRESHOLD = 0.01f;

    /**
     * Default INHERENT; a stored value replaces it only when readXml finds the child.
     */
    private TimeMode colorInformation = TimeMode.INHERENT;

    private MethodFilter colorScaleBase = MethodFilter.DISPLAYED;

    /**
     * showSignature, usePercentageThreshold and showAverageTimes all start false.
     */
    private boolean showSignature = false;

    private float percentageThreshold = DEFAULT_PERCENTAGE_THRESHOLD;

    private boolean usePercentageThreshold = false;

    private boolean showAverageTimes = false;

    public TimeMode getColorInformation() {
        return colorInformation;
    }

    public void setColorInformation(TimeMode colorInformation) {
        this.colorInformation = colorInformation;
    }

    public MethodFilter getColorScaleBase() {
        return colorScaleBase;
    }

    public void setColorScaleBase(MethodFilter colorScaleBase) {
        this.colorScaleBase = colorScaleBase;
    }

    public boolean isShowSignature() {
        return showSignature;
    }

    public void setShowSignature(boolean showSignature) {
        this.showSignature = showSignature;
    }

    public float getPercentageThreshold() {
        return percentageThreshold;
    }

    /**
     * There is no range check, so any float, including negative values or NaN, is kept and
     * written.
     */
    public void setPercentageThreshold(float percentageThreshold) {
        this.percentageThreshold = percentageThreshold;
    }

    public boolean isUsePercentageThreshold() {
        return usePercentageThreshold;
    }

    public void setUsePercentageThreshold(boolean usePercentageThreshold) {
        this.usePercentageThreshold = usePercentageThreshold;
    }

    public boolean isShowAverageTimes() {
        return showAverageTimes;
    }

    public void setShowAverageTimes(boolean showAverageTimes) {
        this.showAverageTimes = showAverageTimes;
    }

    /**
     * All values go into a new "methodGraph" child of parent. readXml looks up the same
     * child.
     */
    @Override
    public void writeXml(Element parent) {
        // A new element is created on every call and appended, so writing twice to the same parent
        // leaves two methodGraph children.
        Element e1 = new Element(ELEMENT_NAME);
        writeEnum(e1, COLOR_INFORMATION_KEY ,colorInformation);
        writeEnum(e1, COLOR_SCALE_BASE_KEY ,colorScaleBase);
        writeBoolean(e1, SHOW_SIGNATURE_KEY ,showSignature);
        writeBoolean(e1, USE_PERCENTAGE_THRESHOLD_KEY ,usePercentageThreshold);
        // The only float key; it uses writeFloat and must be read back with readFloat, as readXml
        // does.
        writeFloat(e1, PERCENTAGE_THRESHOLD_KEY ,percentageThreshold);
        writeBoolean(e1, SHOW_AVERAGE_TIMES_KEY ,showAverageTimes);
        parent.addContent(e1);
    }

    @Override
    public void readXml(Element parent) {
        Element e1 = parent.getChild(ELEMENT_NAME);
        if (e1 != null) {
            // Each read passes the field's current value as its last argument, so a freshly built
            // object supplies the field defaults above.
            colorInformation = readEnum(e1, COLOR_INFORMATION_KEY, colorInformation);
            colorScaleBase = readEnum(e1, COLOR_SCALE_BASE_KEY, colorScaleBase);
            showSignature = readBoolean(e1, SHOW_SIGNATURE_KEY, showSignature);
            usePercentageThreshold = readBoolean(e1, USE_PERCENTAGE_THRESHOLD_KEY, usePercentageThreshold);
            percentageThreshold = readFloat(e1, PERCENTAGE_THRESHOLD_KEY, percentageThreshold);
            showAverageTimes = readBoolean(e1, SHOW_AVERAGE_TIMES_KEY, showAverageTimes);
        }
    }
}
