/*
 * Links the name stopCallTracer to StopCallTracerAction, the name that class passes to its base
 * constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class StopCallTracerDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "stopCallTracer";
    }
    @Override
    public Class getActionClass() {
        return StopCallTracerAction.class;
    }
}
