/*
 * Holds eight method graph view options: three read and written through the enum helpers, four
 * booleans and one float. Each option has a default constant and starts at it. unwrapRoot passes
 * each value with its default to a matching write helper. readSettings2 reads each value back,
 * passing the current field value as the fallback and casting enum results to their types. Both
 * methods handle the options in the same order under the name "methodGraph".
 */
package com.zendeno.view.settings;

import com.zendeno.display.units.ColorScaleType;
import com.zendeno.display.units.MethodGraphTimeType;
import com.zendeno.display.units.TimeScale;

import org.jdom2.Element;

public class MethodGraphSettings extends ViewSettings {

    private static final String methodGraphKey = "methodGraph";
    private static final String colorInformationKey = "colorInformation";
    private static final String colorScaleBaseKey = "colorScaleBase";
    private static final String timeScaleKey = "timeScale";
    private static final String showSignatureKey = "showSignature";
    private static final String useOutgoingThresholdKey = "useOutgoingThreshold";
    private static final String outgoingThresholdKey = "outgoingThreshold";
    private static final String showAverageTimesKey = "showAverageTimes";
    private static final String shortenPackagesKey = "shortenPackages";

    private static final MethodGraphTimeType defaultColorInformation = MethodGraphTimeType.SELF;
    private static final ColorScaleType defaultColorScaleBase = ColorScaleType.DISPLAYED;
    /**
     * AUTOMATIC is also the value ScaleSettings.getTimeScale returns when nothing is stored for a
     * key.
     */
    private static final TimeScale defaultTimeScale = TimeScale.AUTOMATIC;
    private static final boolean defaultShowSignature = false;
    /**
     * The threshold is kept apart from useOutgoingThreshold, so switching the threshold off does
     * not lose its value of 1 or whatever was set.
     */
    private static final float defaultOutgoingThreshold = 1f;
    private static final boolean defaultUseOutgoingThreshold = true;
    private static final boolean defaultShowAverageTimes = false;
    private static final boolean defaultShortenPackages = true;

    private MethodGraphTimeType colorInformation = defaultColorInformation;
    private ColorScaleType colorScaleBase = defaultColorScaleBase;
    private TimeScale timeScale = defaultTimeScale;
    private boolean showSignature = defaultShowSignature;
    private float outgoingThreshold = defaultOutgoingThreshold;
    private boolean useOutgoingThreshold = defaultUseOutgoingThreshold;
    private boolean showAverageTimes = defaultShowAverageTimes;
    private boolean shortenPackages = defaultShortenPackages;

    public MethodGraphTimeType getColorInformation() {
        return colorInformation;
    }

    public void setColorInformation(MethodGraphTimeType colorInformation) {
        this.colorInformation = colorInformation;
    }

    public ColorScaleType getColorScaleBase() {
        return colorScaleBase;
    }

    public void setColorScaleBase(ColorScaleType colorScaleBase) {
        this.colorScaleBase = colorScaleBase;
    }

    public TimeScale getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(TimeScale timeScale) {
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

    /**
     * No range check is made; any float, including negative values or NaN, is stored.
     */
    public void setOutgoingThreshold(float outgoingThreshold) {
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

    @Override protected String getName() {
        return methodGraphKey;
    }

    /**
     * No super call is made here; all eight options are written directly into root, in the same
     * order readSettings2 reads them.
     */
    @Override protected void unwrapRoot(Element root) {
        writeEnumIfChanged(root, colorInformationKey, colorInformation, defaultColorInformation);
        writeEnumIfChanged(root, colorScaleBaseKey, colorScaleBase, defaultColorScaleBase);
        writeEnumIfChanged(root, timeScaleKey, timeScale, defaultTimeScale);
        writeBooleanIfChanged(root, showSignatureKey, showSignature, defaultShowSignature);
        writeBooleanIfChanged(root, useOutgoingThresholdKey, useOutgoingThreshold, defaultUseOutgoingThreshold);
        writeFloatIfChanged(root, outgoingThresholdKey, outgoingThreshold, defaultOutgoingThreshold);
        writeBooleanIfChanged(root, showAverageTimesKey, showAverageTimes, defaultShowAverageTimes);
        writeBooleanIfChanged(root, shortenPackagesKey, shortenPackages, defaultShortenPackages);
    }

    @Override protected void readSettings2(Element root) {
        // readEnum returns a general type, so each result is cast back; if a key, field and
        // fallback ever stop matching, the cast throws ClassCastException.
        colorInformation = (MethodGraphTimeType)readEnum(root, colorInformationKey, colorInformation);
        colorScaleBase = (ColorScaleType)readEnum(root, colorScaleBaseKey, colorScaleBase);
        timeScale = (TimeScale)readEnum(root, timeScaleKey, timeScale);
        showSignature = readBoolean(root, showSignatureKey, showSignature);
        useOutgoingThreshold = readBoolean(root, useOutgoingThresholdKey, useOutgoingThreshold);
        // Like the booleans, the float passes its current value as the fallback rather than the
        // default constant.
        outgoingThreshold = readFloat(root, outgoingThresholdKey, outgoingThreshold);
        showAverageTimes = readBoolean(root, showAverageTimesKey, showAverageTimes);
        shortenPackages = readBoolean(root, shortenPackagesKey, shortenPackages);
    }

}
