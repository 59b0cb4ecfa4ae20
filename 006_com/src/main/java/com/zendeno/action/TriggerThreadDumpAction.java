/*
 * Carries no settings of its own; it only gives TriggerAction the triggerThreadDump name and
 * exposes its factory.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

public class TriggerThreadDumpAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new TriggerThreadDumpDescriptor();
    
    public TriggerThreadDumpAction() {
        super("triggerThreadDump");
    }    
}
