/*
 * Defines the waitForFinish action type. DESCRIPTOR gives the type name and class, and the
 * constructor passes that name to Action2. The action keeps no settings.
 */
package com.zendeno.probe.action;

import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

/**
 * Wait for the finish signal.
 */
public class WaitForFinish extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "waitForFinish";
        }

        public Class<? extends Action2> getActionClass()
        {
            return WaitForFinish.class;
        }
    };

    public WaitForFinish()
    {
        super(DESCRIPTOR.getName());
    }
}
