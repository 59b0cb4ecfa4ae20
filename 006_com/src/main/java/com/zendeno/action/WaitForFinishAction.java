/*
 * Carries no settings of its own; it only gives TriggerAction the waitForFinish name and exposes
 * its factory.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

public class WaitForFinishAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new WaitForFinishDescriptor();
    
    public WaitForFinishAction() {
        super("waitForFinish");
    }    
}
