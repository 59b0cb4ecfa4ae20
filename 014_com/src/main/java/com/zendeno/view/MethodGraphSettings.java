/*
 * Holds the method graph display options and persists all eight in a fixed methodGraph element.
 * They cover the color source, the color scale base, the time unit, signature display,
 * average-time display, package shortening and an outgoing threshold with its own flag. The class
 * has no extra hooks and is final, so writeSettings and readSettings list every stored value.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.MethodFilter;
import com.zendeno.view.config.option.TimeBasis;
import com.zendeno.view.config.option.TimeUnit2;

import org.jdom2.Element;

public final class MethodGraphSettings extends ViewSettingsBase {

    private static final String METHOD_GRAPH_TAG = "methodGraph";
    private static final String COLOR_INFORMATION_TAG = "colorInformation";
    private static final String COLOR_SCALE_BASE_TAG = "colorScaleBase";
    private static final String TIME_SCALE_TAG = "timeScale";
    private static final String SHOW_SIGNATURE_TAG = "showSignature";
    private static final String USE_OUTGOING_THRESHOLD_TAG = "useOutgoingThreshold";
    private static final String OUTGOING_THRESHOLD_TAG = "outgoingThreshold";
    private static final String SHOW_AVERAGE_TIMES_TAG = "showAverageTimes";
    private static final String SHORTEN_PACKAGES_TAG = "shortenPackages";

    private static final float DEFAULT_OUTGOING_THRESHOLD = 1.0f;

    private TimeBasis colorInformation = TimeBasis.SELF;
    private MethodFilter colorScaleBase = MethodFilter.DISPLAYED;
    private TimeUnit2 timeScale = TimeUnit2.AUTOMATIC;
    private boolean showSignature = false;
    /**
     * The threshold value and its flag are separate fields, so switching the flag off keeps the
     * last threshold, and both are persisted independently of each other.
     */
    private float outgoingThreshold = DEFAULT_OUTGOING_THRESHOLD;
    private boolean useOutgoingThreshold = true;
    private boolean showAverageTimes = false;
    private boolean shortenPackages = true;

    public TimeBasis getColorInformation() {
        return colorInformation;
    }

    public void setColorInformation(TimeBasis colorInformation) {
        this.colorInformation = colorInformation;
    }

    public MethodFilter getColorScaleBase() {
        return colorScaleBase;
    }

    public void setColorScaleBase(MethodFilter colorScaleBase) {
        this.colorScaleBase = colorScaleBase;
    }

    public TimeUnit2 getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(TimeUnit2 timeScale) {
        this.timeScale = timeScale;
    }

    public boolean isShowSignature() {
        return showSignature;
    }

    public void setShowSignature(boolean showSignature) {
        this.showSignature = showSignature;
    }

    public float getOutgoingThreshold() {
        return outgoingThreshold;
    }

    public void setOutgoingThreshold(float outgoingThreshold) {
        // There is no range check here: negative values, NaN or infinity are stored and written as
        // given.
        this.outgoingThreshold = outgoingThreshold;
    }

    public boolean isUseOutgoingThreshold() {
        return useOutgoingThreshold;
    }

    public void setUseOutgoingThreshold(boolean useOutgoingThreshold) {
        this.useOutgoingThreshold = useOutgoingThreshold;
    }

    public boolean isShowAverageTimes() {
        return showAverageTimes;
    }

    public void setShowAverageTimes(boolean showAverageTimes) {
        this.showAverageTimes = showAverageTimes;
    }

    public boolean isShortenPackages() {
        return shortenPackages;
    }

    public void setShortenPackages(boolean shortenPackages) {
        this.shortenPackages = shortenPackages;
    }

    @Override
    public void writeSettings(Element settings) {
        // The ViewSettingsBase writeSettings is not called here, so this override persists nothing
        // from the base class.
        Element child = new Element(METHOD_GRAPH_TAG);

        writeValue(child, COLOR_INFORMATION_TAG, (PersistentEnum) colorInformation);
        writeValue(child, COLOR_SCALE_BASE_TAG, (PersistentEnum) colorScaleBase);
        writeValue(child, TIME_SCALE_TAG, (PersistentEnum) timeScale);
        writeValue(child, SHOW_SIGNATURE_TAG, showSignature);
        writeValue(child, USE_OUTGOING_THRESHOLD_TAG, useOutgoingThreshold);
        writeValue(child, OUTGOING_THRESHOLD_TAG, outgoingThreshold);
        writeValue(child, SHOW_AVERAGE_TIMES_TAG, showAverageTimes);
        writeValue(child, SHORTEN_PACKAGES_TAG, shortenPackages);

        settings.addContent(child);
    }

    @Override
    public void readSettings(Element settings) {
        Element child = settings.getChild(METHOD_GRAPH_TAG);
        // A missing element leaves all eight fields at their current values.
        if (child == null) {
            return;
        }

        // Each tag read here must match its counterpart in writeSettings; renaming a tag on only
        // one side breaks the round trip for that field.
        colorInformation = (TimeBasis) readEnum(child, COLOR_INFORMATION_TAG, (Enum) colorInformation);
        colorScaleBase = (MethodFilter) readEnum(child, COLOR_SCALE_BASE_TAG, (Enum) colorScaleBase);
        timeScale = (TimeUnit2) readEnum(child, TIME_SCALE_TAG, (Enum) timeScale);
        showSignature = readValue(child, SHOW_SIGNATURE_TAG, showSignature);
        useOutgoingThreshold = readValue(child, USE_OUTGOING_THRESHOLD_TAG, useOutgoingThreshold);
        outgoingThreshold = readValue(child, OUTGOING_THRESHOLD_TAG, outgoingThreshold);
        showAverageTimes = readValue(child, SHOW_AVERAGE_TIMES_TAG, showAverageTimes);
        shortenPackages = readValue(child, SHORTEN_PACKAGES_TAG, shortenPackages);
    }

}
