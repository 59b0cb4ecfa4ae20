package com.zendeno.session.view;

import com.zendeno.chart.options.RelativeBase;

import org.jdom2.Element;

/**
 * Settings of the call tracer view.
 */
public class ProbeTelemetryView extends ViewBase {
    private static final String RECORD_FILTERED_KEY = "recordFiltered";
    private static final String MAX_TRACES_KEY = "maxTraces";
    private static final String TIME_DISPLAY_KEY = "timeDisplay";
    private static final String SHOW_SIGNATURE_KEY = "showSignature";
    private static final String SHOW_CLASS_NAMES_KEY = "showClassNames";

    private boolean recordFiltered = false;
    private int maxTraces = 100000;
    private RelativeBase timeDisplay = RelativeBase.RELATIVE_TO_FIRST_TRACE;
    private boolean showSignature = false;
    private boolean showClassNames = true;

    public ProbeTelemetryView() {
        super("telemetryView");
    }

    public boolean isRecordFiltered() {
        return recordFiltered;
    }

    public void setRecordFiltered(boolean recordFiltered) {
        this.recordFiltered = recordFiltered;
    }

    public int getMaxTraces() {
        return maxTraces;
    }

    public void setMaxTraces(int maxTraces) {
        this.maxTraces = maxTraces;
    }

    public RelativeBase getTimeDisplay() {
        return timeDisplay;
    }

    public void setTimeDisplay(RelativeBase timeDisplay) {
        this.timeDisplay = timeDisplay;
    }

    public boolean isShowSignature() {
        return showSignature;
    }

    public void setShowSignature(boolean showSignature) {
        this.showSignature = showSignature;
    }

    public boolean isShowClassNames() {
        return showClassNames;
    }

    public void setShowClassNames(boolean showClassNames) {
        this.showClassNames = showClassNames;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        putAttribute(element, RECORD_FILTERED_KEY, recordFiltered);
        putAttribute(element, MAX_TRACES_KEY, maxTraces);
        writeEnum(element, TIME_DISPLAY_KEY, timeDisplay);
        putAttribute(element, SHOW_SIGNATURE_KEY, showSignature);
        putAttribute(element, SHOW_CLASS_NAMES_KEY, showClassNames);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        recordFiltered = readAttribute(element, RECORD_FILTERED_KEY, recordFiltered);
        maxTraces = readAttribute(element, MAX_TRACES_KEY, maxTraces);
        timeDisplay = (RelativeBase)readEnum(element, TIME_DISPLAY_KEY, timeDisplay);
        showSignature = readAttribute(element, SHOW_SIGNATURE_KEY, showSignature);
        showClassNames = readAttribute(element, SHOW_CLASS_NAMES_KEY, showClassNames);
    }
}
