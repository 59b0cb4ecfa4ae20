/*
 * Describes a request to start monitor recording with a blocking threshold and a waiting
 * threshold, which default to 1000 and 100000. The setters store values directly. readProperties
 * and writeProperties handle both values after the superclass has handled its own properties.
 */
package com.zendeno.actions;

import com.zendeno.backend.trigger.ActionFactory;
import com.zendeno.backend.trigger.TrackedRequest;

import org.jdom2.Element;

public class StartMonitorRecording extends TrackedRequest
{
    /**
     * Pairs the name startMonitorRecording with this class.
     */
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "startMonitorRecording";
        }

        @Override
        public Class<? extends TrackedRequest> getActionClass() {
            return StartMonitorRecording.class;
        }
    };

    private int blockingThreshold = 1000;
    private int waitingThreshold  = 100000;

    public StartMonitorRecording() {
        super("startMonitorRecording");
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
    public void readProperties(Element root)
    {
        super.readProperties(root);
        // A missing element keeps the current field value, so unread thresholds stay at their
        // initial values.
        blockingThreshold = readValue(root, "blockingThreshold", blockingThreshold);
        waitingThreshold = readValue(root, "waitingThreshold", waitingThreshold);
    }

    @Override
    public void writeProperties(Element root)
    {
        super.writeProperties(root);
        // Written in the same order that readProperties reads them.
        writeValue(root, "blockingThreshold", blockingThreshold);
        writeValue(root, "waitingThreshold", waitingThreshold);
    }
}
