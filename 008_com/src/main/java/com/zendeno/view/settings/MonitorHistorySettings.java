/*
 * Stores a blocking threshold and a waiting threshold as ints in a monitorHistory child element,
 * and restores them only when that child is present.
 */
package com.zendeno.view.settings;

import org.jdom.Element;

public class MonitorHistorySettings extends ViewPanel {

    public static final int DEFAULT_BLOCKING_THRESHOLD = 1000;

    /**
     * Evaluates to 100000, a hundred times the blocking default of 1000.
     */
    public static final int DEFAULT_WAITING_THRESHOLD = 100 * 1000;

    private static final String ELEMENT_NAME = "monitorHistory";

    private static final String BLOCKING_THRESHOLD_KEY = "blockingThreshold";

    private static final String WAITING_THRESHOLD_KEY = "waitingThreshold";

    private int blockingThreshold = DEFAULT_BLOCKING_THRESHOLD;

    private int waitingThreshold = DEFAULT_WAITING_THRESHOLD;

    public int getBlockingThreshold() {
        return blockingThreshold;
    }

    /**
     * Any int is accepted, with no check against zero or negative values.
     */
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
    public void writeXml(Element element) {
        Element child = new Element(ELEMENT_NAME);
        writeInt(child, BLOCKING_THRESHOLD_KEY, blockingThreshold);
        writeInt(child, WAITING_THRESHOLD_KEY, waitingThreshold);
        // The child is appended rather than replaced, so each call adds another monitorHistory
        // child.
        element.addContent(child);
    }

    @Override
    public void readXml(Element element) {
        Element child = element.getChild(ELEMENT_NAME);
        // Returning early leaves both thresholds unchanged when nothing was stored.
        if (child == null) {
            return;
        }
        blockingThreshold = readInt(child, BLOCKING_THRESHOLD_KEY, blockingThreshold);
        waitingThreshold = readInt(child, WAITING_THRESHOLD_KEY, waitingThreshold);
    }
}
