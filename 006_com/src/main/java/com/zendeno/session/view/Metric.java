package com.zendeno.session.view;

import com.zendeno.chart.options.PathMode;
import com.zendeno.chart.options.TimeUnit2;

import org.jdom2.Element;

/**
 * Node display settings of a call tree or hot spot view.
 */
public class Metric extends ViewBase {
    private static final String SHOW_PERCENTAGE_BAR_KEY = "showPercentageBar";
    private static final String SHOW_TIME_KEY = "showTime";
    private static final String SHOW_INHERENT_TIME_KEY = "showInherentTime";
    private static final String SHOW_INVOCATION_COUNT_KEY = "showInvocationCount";
    private static final String ALWAYS_SIGNATURE_KEY = "alwaysSignature";
    private static final String ALWAYS_FULLY_QUALIFIED_KEY = "alwaysFullyQualified";
    private static final String SHOW_AVERAGE_TIME_KEY = "showAverageTime";
    private static final String TIME_SCALE_KEY = "timeScale";
    private static final String HIDE_CALLS_KEY = "hideCalls";
    private static final String THRESHOLD_KEY = "threshold";
    private static final String PERCENTAGE_MODE_KEY = "percentageMode";

    private boolean showPercentageBar = true;
    private boolean showTime = true;
    private boolean showInherentTime = false;
    private boolean showInvocationCount = true;
    private boolean alwaysSignature = false;
    private boolean alwaysFullyQualified = false;
    private boolean showAverageTime = false;
    private TimeUnit2 timeScale = TimeUnit2.AUTOMATIC;
    private boolean hideCalls = false;
    private float threshold = 0.1f;
    private PathMode percentageMode = PathMode.ROOT;

    public Metric(String key) {
        super(key);
    }

    public boolean isShowPercentageBar() {
        return showPercentageBar;
    }

    public void setShowPercentageBar(boolean showPercentageBar) {
        this.showPercentageBar = showPercentageBar;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public boolean isShowInherentTime() {
        return showInherentTime;
    }

    public void setShowInherentTime(boolean showInherentTime) {
        this.showInherentTime = showInherentTime;
    }

    public boolean isShowInvocationCount() {
        return showInvocationCount;
    }

    public void setShowInvocationCount(boolean showInvocationCount) {
        this.showInvocationCount = showInvocationCount;
    }

    public boolean isAlwaysSignature() {
        return alwaysSignature;
    }

    public void setAlwaysSignature(boolean alwaysSignature) {
        this.alwaysSignature = alwaysSignature;
    }

    public boolean isAlwaysFullyQualified() {
        return alwaysFullyQualified;
    }

    public void setAlwaysFullyQualified(boolean alwaysFullyQualified) {
        this.alwaysFullyQualified = alwaysFullyQualified;
    }

    public boolean isShowAverageTime() {
        return showAverageTime;
    }

    public void setShowAverageTime(boolean showAverageTime) {
        this.showAverageTime = showAverageTime;
    }

    public TimeUnit2 getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(TimeUnit2 timeScale) {
        this.timeScale = timeScale;
    }

    public boolean isHideCalls() {
        return hideCalls;
    }

    public void setHideCalls(boolean hideCalls) {
        this.hideCalls = hideCalls;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public PathMode getPercentageMode() {
        return percentageMode;
    }

    public void setPercentageMode(PathMode percentageMode) {
        this.percentageMode = percentageMode;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        putAttribute(element, SHOW_PERCENTAGE_BAR_KEY, showPercentageBar);
        putAttribute(element, SHOW_TIME_KEY, showTime);
        putAttribute(element, SHOW_INHERENT_TIME_KEY, showInherentTime);
        putAttribute(element, SHOW_INVOCATION_COUNT_KEY, showInvocationCount);
        putAttribute(element, ALWAYS_SIGNATURE_KEY, alwaysSignature);
        putAttribute(element, ALWAYS_FULLY_QUALIFIED_KEY, alwaysFullyQualified);
        putAttribute(element, SHOW_AVERAGE_TIME_KEY, showAverageTime);
        writeEnum(element, TIME_SCALE_KEY, timeScale);
        putAttribute(element, HIDE_CALLS_KEY, hideCalls);
        writeFloat(element, THRESHOLD_KEY, threshold);
        writeEnum(element, PERCENTAGE_MODE_KEY, percentageMode);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        showPercentageBar = readAttribute(element, SHOW_PERCENTAGE_BAR_KEY, showPercentageBar);
        showTime = readAttribute(element, SHOW_TIME_KEY, showTime);
        showInherentTime = readAttribute(element, SHOW_INHERENT_TIME_KEY, showInherentTime);
        showInvocationCount = readAttribute(element, SHOW_INVOCATION_COUNT_KEY, showInvocationCount);
        alwaysSignature = readAttribute(element, ALWAYS_SIGNATURE_KEY, alwaysSignature);
        alwaysFullyQualified = readAttribute(element, ALWAYS_FULLY_QUALIFIED_KEY, alwaysFullyQualified);
        showAverageTime = readAttribute(element, SHOW_AVERAGE_TIME_KEY, showAverageTime);
        timeScale = (TimeUnit2)readEnum(element, TIME_SCALE_KEY, timeScale);
        hideCalls = readAttribute(element, HIDE_CALLS_KEY, hideCalls);
        threshold = readFloat(element, THRESHOLD_KEY, threshold);
        percentageMode = (PathMode)readEnum(element, PERCENTAGE_MODE_KEY, percentageMode);
    }
}
