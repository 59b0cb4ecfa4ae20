/*
 * Links the name invokeInterceptor to InvokeInterceptorAction, the name that class passes to its
 * base constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class InvokeInterceptorDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "invokeInterceptor";
    }
    @Override
    public Class getActionClass() {
        return InvokeInterceptorAction.class;
    }
}
