/*
 * Defines the triggerThreadDump action type. DESCRIPTOR gives the type name and class, and the
 * constructor passes that name to Action2. The action keeps no settings.
 */
package com.zendeno.probe.action;

import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

/**
 * Trigger a thread dump.
 */
public class TriggerThreadDump extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "triggerThreadDump";
        }

        public Class<? extends Action2> getActionClass()
        {
            return TriggerThreadDump.class;
        }
    };

    public TriggerThreadDump()
    {
        super(DESCRIPTOR.getName());
    }
}
