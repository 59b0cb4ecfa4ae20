/*
 * Links the name startCallTracer to StartCallTracerAction as the class the factory reports for it.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class StartCallTracerDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "startCallTracer";
    }
    @Override
    public Class getActionClass() {
        return StartCallTracerAction.class;
    }
}
