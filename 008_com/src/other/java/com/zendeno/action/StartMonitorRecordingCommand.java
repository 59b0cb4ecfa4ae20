/*
 * Trigger action holding two integer thresholds, blocking and waiting, which it stores as XML
 * attributes next to the base TriggerAction data. DESCRIPTOR maps the key "startMonitorRecording"
 * to this class.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.model.trigger.TriggerAction;

import org.jdom.Element;

public class StartMonitorRecordingCommand extends TriggerAction {

    /**
     * These initial values, 1000 and 100000, are what readXml keeps when the element lacks the
     * matching attribute.
     */
    private int blockingThreshold = 1000;
    private int waitingThreshold = 100000;

    public StartMonitorRecordingCommand() {
        super("startMonitorRecording");
    }

    public int getBlockingThreshold() {
        return blockingThreshold;
    }

    /**
     * Assigns directly and fires no change event, unlike the setters in SnapshotAction.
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
    public void readXml(Element element) {
        super.readXml(element);
        // Base data is read first, and each threshold then falls back to its current value if its
        // attribute is absent.
        blockingThreshold = readInt(element, "blockingThreshold", blockingThreshold);
        waitingThreshold = readInt(element, "waitingThreshold", waitingThreshold);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeInt(element, "blockingThreshold", blockingThreshold);
        writeInt(element, "waitingThreshold", waitingThreshold);
    }

    public static final ActionFactory DESCRIPTOR = new ActionFactory() {
        @Override
        public String getKey() {
            return "startMonitorRecording";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return StartMonitorRecordingCommand.class;
        }
    };
}
