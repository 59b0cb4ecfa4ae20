/*
 * Trigger action that starts monitor recording with a blocking threshold and a waiting threshold.
 * The two integers are saved and loaded as named settings on the action element. Unlike most
 * actions here, the setters assign directly without reporting a change.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

public class StartMonitorRecording extends TriggerAction {

    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "startMonitorRecording";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return StartMonitorRecording.class;
        }
    };

    /**
     * Defaults of 1000 and 100000; readSettings keeps them when the matching keys are missing.
     */
    private int blockingThreshold = 1000;
    private int waitingThreshold = 100000;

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
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        // The current values serve as defaults, so keys missing from the element leave the
        // thresholds unchanged.
        blockingThreshold = readInt(eAction, "blockingThreshold", blockingThreshold);
        waitingThreshold = readInt(eAction, "waitingThreshold", waitingThreshold);
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        writeInt(eAction, "blockingThreshold", blockingThreshold);
        writeInt(eAction, "waitingThreshold", waitingThreshold);
    }
}
