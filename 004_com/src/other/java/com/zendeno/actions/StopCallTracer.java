/*
 * Declares the stopCallTracer request, which carries no settings of its own. TYPE pairs that name
 * with this class, and the constructor passes the same name to TrackedRequest.
 */
package com.zendeno.actions;

import com.zendeno.backend.trigger.ActionFactory;
import com.zendeno.backend.trigger.TrackedRequest;

public class StopCallTracer extends TrackedRequest
{
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "stopCallTracer";
        }

        @Override
        public Class<? extends TrackedRequest> getActionClass() {
            return StopCallTracer.class;
        }
    };

    public StopCallTracer()
    {
        super("stopCallTracer");
    }
}
