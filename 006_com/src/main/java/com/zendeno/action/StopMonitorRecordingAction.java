/*
 * Carries no settings of its own; it only gives TriggerAction the stopMonitorRecording name and
 * exposes its factory.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

public class StopMonitorRecordingAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new StopMonitorRecordingDescriptor();
    
    public StopMonitorRecordingAction() {
        super("stopMonitorRecording");
    }    
}
