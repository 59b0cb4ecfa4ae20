/*
 * Parameterless action with the key stopCallTracer; FACTORY pairs that key with this class.
 */
package com.zendeno.probe.action;

import com.zendeno.settings.trigger.Action;
import com.zendeno.trigger.ActionType;

public class StopCallTracerCommand extends Action {
    public static final ActionType FACTORY = new ActionType() {
        @Override
        public String getKey() {
            return "stopCallTracer";
        }

        @Override
        public Class<? extends Action> getActionClass() {
            return StopCallTracerCommand.class;
        }
    };

    public StopCallTracerCommand() {
        super("stopCallTracer");
    }
}
