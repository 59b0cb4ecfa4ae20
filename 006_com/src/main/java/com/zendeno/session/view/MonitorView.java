package com.zendeno.session.view;

import org.jdom2.Element;

/**
 * Recording thresholds of the monitor views, in milliseconds.
 */
public class MonitorView extends ViewBase {
    private static final String BLOCKING_THRESHOLD_KEY = "blockingThreshold";
    private static final String WAITING_THRESHOLD_KEY = "waitingThreshold";

    private int blockingThreshold = 0;
    private int waitingThreshold = 100;

    public MonitorView() {
        super("monitorView");
    }

    public int getBlockingThreshold() {
        return blockingThreshold;
    }

    public void setBlockingThreshold(int blockingThreshold) {
        this.blockingThreshold = blockingThreshold;
    }

    public int getWaitingThreshold() {
        return waitingThreshold;
    }

    public void setWaitingThreshold(int waitingThreshold) {
        this.waitingThreshold = waitingThreshold;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        putAttribute(element, BLOCKING_THRESHOLD_KEY, blockingThreshold);
        putAttribute(element, WAITING_THRESHOLD_KEY, waitingThreshold);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        blockingThreshold = readAttribute(element, BLOCKING_THRESHOLD_KEY, blockingThreshold);
        waitingThreshold = readAttribute(element, WAITING_THRESHOLD_KEY, waitingThreshold);
    }
}
