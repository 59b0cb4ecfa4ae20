package com.zendeno.session.view;

import com.zendeno.chart.options.MethodFilter;
import com.zendeno.chart.options.TimeMode;

import org.jdom2.Element;

/**
 * Settings of the call graph: which time colours the nodes and over which methods the colour scale
 * runs, signature tool tips, average times, and the threshold below which nodes are hidden.
 */
public class ClassesView extends ViewBase {
    private static final String COLOR_INFO_KEY = "colorInfo";
    private static final String COLOR_SCALE_KEY = "colorScale";
    private static final String SHOW_SIGNATURES_KEY = "showSignatures";
    private static final String SHOW_AVERAGE_TIMES_KEY = "showAverageTimes";
    private static final String HIDE_THRESHOLD_KEY = "hideThreshold";
    private static final String THRESHOLD_KEY = "threshold";
    private static final String AUTO_LAYOUT_KEY = "autoLayout";

    private TimeMode colorInfo = TimeMode.INHERENT;
    private MethodFilter colorScale = MethodFilter.DISPLAYED;
    private boolean showSignatures = false;
    private boolean showAverageTimes = false;
    private boolean hideThreshold = false;
    private boolean autoLayout = false;
    private float threshold = 0.1f;

    public ClassesView() {
        super("classesView");
    }

    public TimeMode getColorInfo() {
        return colorInfo;
    }

    public void setColorInfo(TimeMode colorInfo) {
        this.colorInfo = colorInfo;
    }

    public MethodFilter getColorScale() {
        return colorScale;
    }

    public void setColorScale(MethodFilter colorScale) {
        this.colorScale = colorScale;
    }

    public boolean isShowSignatures() {
        return showSignatures;
    }

    public void setShowSignatures(boolean showSignatures) {
        this.showSignatures = showSignatures;
    }

    public boolean isShowAverageTimes() {
        return showAverageTimes;
    }

    public void setShowAverageTimes(boolean showAverageTimes) {
        this.showAverageTimes = showAverageTimes;
    }

    public boolean isHideThreshold() {
        return hideThreshold;
    }

    public void setHideThreshold(boolean hideThreshold) {
        this.hideThreshold = hideThreshold;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public boolean isAutoLayout() {
        return autoLayout;
    }

    public void setAutoLayout(boolean autoLayout) {
        this.autoLayout = autoLayout;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, COLOR_INFO_KEY, colorInfo);
        writeEnum(element, COLOR_SCALE_KEY, colorScale);
        putAttribute(element, SHOW_SIGNATURES_KEY, showSignatures);
        putAttribute(element, SHOW_AVERAGE_TIMES_KEY, showAverageTimes);
        putAttribute(element, HIDE_THRESHOLD_KEY, hideThreshold);
        writeFloat(element, THRESHOLD_KEY, threshold);
        putAttribute(element, AUTO_LAYOUT_KEY, autoLayout);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        colorInfo = (TimeMode)readEnum(element, COLOR_INFO_KEY, colorInfo);
        colorScale = (MethodFilter)readEnum(element, COLOR_SCALE_KEY, colorScale);
        showSignatures = readAttribute(element, SHOW_SIGNATURES_KEY, showSignatures);
        showAverageTimes = readAttribute(element, SHOW_AVERAGE_TIMES_KEY, showAverageTimes);
        hideThreshold = readAttribute(element, HIDE_THRESHOLD_KEY, hideThreshold);
        threshold = readFloat(element, THRESHOLD_KEY, threshold);
        autoLayout = readAttribute(element, AUTO_LAYOUT_KEY, autoLayout);
    }
}
