/*
 * Holds two integer thresholds for the startMonitorRecording action, blocking (default 1000) and
 * waiting (default 100000). They are copied to and from the JDOM element under their own names
 * after the base settings. The setters store values directly, without the notify calls the other
 * actions make.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

public class StartMonitorRecordingAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new StartMonitorRecordingDescriptor();
    
    private int blockingThreshold = 1000;
    private int waitingThreshold = 100000;
    
    public StartMonitorRecordingAction() {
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
    public void readSettings(Element element) {
        super.readSettings(element);
        
        // The current values act as fallbacks, so on a fresh instance an element without these
        // attributes leaves 1000 and 100000 in place.
        blockingThreshold = readInt(element, "blockingThreshold", blockingThreshold);
        waitingThreshold = readInt(element, "waitingThreshold", waitingThreshold);
    }
    
    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);

        writeInt(element, "blockingThreshold", blockingThreshold);
        writeInt(element, "waitingThreshold", waitingThreshold);
    }    
}
