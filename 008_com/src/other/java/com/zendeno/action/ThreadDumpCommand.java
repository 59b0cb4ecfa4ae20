/*
 * Trigger action with no settings, defined only by its key. DESCRIPTOR maps "triggerThreadDump" to
 * this class; the base constructor gets the same string.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.model.trigger.TriggerAction;

public class ThreadDumpCommand extends TriggerAction {
    public ThreadDumpCommand() {
        super("triggerThreadDump");
    }

    public static final ActionFactory DESCRIPTOR = new ActionFactory() {

        @Override
        public String getKey() {
            return "triggerThreadDump";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return ThreadDumpCommand.class;
        }
    };
}
