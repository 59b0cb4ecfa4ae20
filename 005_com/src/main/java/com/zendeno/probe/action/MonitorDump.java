/*
 * Defines the monitorDump action type. DESCRIPTOR pairs that type name with this class, and the
 * constructor hands the same name to Action2. The action keeps no settings of its own, so nothing
 * beyond the base class is read or written.
 */
package com.zendeno.probe.action;

import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

/**
 * Dump status history of monitors.
 */
public class MonitorDump extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "monitorDump";
        }

        public Class<? extends Action2> getActionClass()
        {
            return MonitorDump.class;
        }
    };

    public MonitorDump()
    {
        super(DESCRIPTOR.getName());
    }
}
