/*
 * Trigger action stored as "triggerThreadDump". It has no settings of its own and adds only its
 * type registration and a no-argument constructor.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

public class TriggerThreadDump extends TriggerAction {

    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "triggerThreadDump";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return TriggerThreadDump.class;
        }
    };

    public TriggerThreadDump() {
        super("triggerThreadDump");
    }

}
