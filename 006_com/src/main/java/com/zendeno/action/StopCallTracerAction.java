/*
 * Carries no settings of its own; it only gives TriggerAction the stopCallTracer name and exposes
 * its factory.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

public class StopCallTracerAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new StopCallTracerDescriptor();
    
    public StopCallTracerAction() {
        super("stopCallTracer");
    }
}
