/*
 * Action keyed stopCallTracer with no settings of its own; its factory maps that key to this
 * class.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;

public class StopCallTracerAction extends Action2 {
    public StopCallTracerAction() {
        super("stopCallTracer");
    }

    /**
     * This field is static, so it is set up when the class loads, even though it is declared after
     * the constructor.
     */
    public static final ActionFactory stopCallTracerType = new ActionFactory() {
        public String getKey() {
            return "stopCallTracer";
        }

        public Class<? extends Action2> getActionClass() {
            return StopCallTracerAction.class;
        }
    };
}
