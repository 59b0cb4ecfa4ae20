/*
 * Extends the time-scale settings under a monitorHistory element with two int thresholds, blocking
 * at 1000 and waiting at 100000 by default. Both are written and read through the extra hooks,
 * after the time scale.
 */
package com.zendeno.view;

import org.jdom2.Element;

public class MonitorHistorySettings extends TimeScaleSettings {

    private static final String MONITOR_HISTORY_TAG = "monitorHistory";

    public static final int DEFAULT_BLOCKING_THRESHOLD = 1000;
    private int blockingThreshold = DEFAULT_BLOCKING_THRESHOLD;

    public static final int DEFAULT_WAITING_THRESHOLD = 100000;
    private int waitingThreshold = DEFAULT_WAITING_THRESHOLD;

    public MonitorHistorySettings() {
        super(MONITOR_HISTORY_TAG);
    }

    public int getBlockingThreshold() {
        return blockingThreshold;
    }

    /**
     * Any int is accepted, including zero or negative values; the setter enforces no range.
     */
    public void setBlockingThreshold(int blockingThreshold) {
        this.blockingThreshold = blockingThreshold;
    }

    public int getWaitingThreshold() {
        return waitingThreshold;
    }

    /**
     * As with the blocking threshold, there is no range check.
     */
    public void setWaitingThreshold(int waitingThreshold) {
        this.waitingThreshold = waitingThreshold;
    }

    private static final String BLOCKING_THRESHOLD_TAG = "blockingThreshold";
    private static final String WAITING_THRESHOLD_TAG = "waitingThreshold";

    @Override
    protected void writeExtra(Element element) {
        // Calling super first keeps the TimeScaleSettings hook in the chain, even though that
        // version is empty.
        super.writeExtra(element);

        writeValue(element, BLOCKING_THRESHOLD_TAG, blockingThreshold);
        writeValue(element, WAITING_THRESHOLD_TAG, waitingThreshold);
    }

    @Override
    protected void readExtra(Element element) {
        super.readExtra(element);

        blockingThreshold = readValue(element, BLOCKING_THRESHOLD_TAG, blockingThreshold);
        waitingThreshold = readValue(element, WAITING_THRESHOLD_TAG, waitingThreshold);
    }

}
