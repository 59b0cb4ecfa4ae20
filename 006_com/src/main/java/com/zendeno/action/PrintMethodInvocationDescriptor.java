/*
 * Links the name printMethodInvocation to PrintMethodInvocationAction, the name that class passes
 * to its base constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class PrintMethodInvocationDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "printMethodInvocation";
    }

    @Override
    public Class getActionClass() {
        return PrintMethodInvocationAction.class;
    }
}
