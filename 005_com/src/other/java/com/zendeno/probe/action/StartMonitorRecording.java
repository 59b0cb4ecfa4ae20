/*
 * Defines an action with two int thresholds, blocking 1000 and waiting 100000. Unlike most actions
 * in this package, both are always written to the settings element, and the setters change the
 * fields without notifying listeners.
 */
package com.zendeno.probe.action;

import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

import org.jdom2.Element;

/**
 * Start monitor recording.
 */
public class StartMonitorRecording extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "startMonitorRecording";
        }

        public Class<? extends Action2> getActionClass()
        {
            return StartMonitorRecording.class;
        }
    };

    public StartMonitorRecording()
    {
        super(DESCRIPTOR.getName());
    }
    
    /**
     * These initializers are the values used when readSettings finds no attribute for a threshold.
     */
    private int blockingThreshold = 1000;
    private int waitingThreshold = 100000;

    public int getBlockingThreshold()
    {
        return blockingThreshold;
    }

    public void setBlockingThreshold(int blockingThreshold)
    {
        // No change notification is sent here, so observers of the action do not learn of
        // threshold edits.
        this.blockingThreshold = blockingThreshold;
    }

    public int getWaitingThreshold()
    {
        return waitingThreshold;
    }

    public void setWaitingThreshold(int waitingThreshold)
    {
        this.waitingThreshold = waitingThreshold;
    }

    @Override
    public void readSettings(Element element)
    {
        super.readSettings(element);
        // A missing attribute keeps the current threshold.
        blockingThreshold = readInt(element, "blockingThreshold", blockingThreshold);
        waitingThreshold = readInt(element, "waitingThreshold", waitingThreshold);
    }

    @Override
    public void writeSettings(Element element)
    {
        super.writeSettings(element);
        // Both thresholds are written even when they equal the defaults, so every saved element
        // has both attributes.
        writeInt(element, "blockingThreshold", blockingThreshold);        
        writeInt(element, "waitingThreshold", waitingThreshold);
    }
}
