/*
 * Defines the runGc action type. DESCRIPTOR gives the type name and class, and the constructor
 * passes that name to Action2. The action keeps no settings.
 */
package com.zendeno.probe.action;

import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

/**
 * Run the garbage collector.
 */
public class RunGc extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "runGc";
        }

        public Class<? extends Action2> getActionClass()
        {
            return RunGc.class;
        }
    };

    public RunGc()
    {
        super(DESCRIPTOR.getName());
    }
}
