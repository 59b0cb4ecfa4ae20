/*
 * Links the name printMessage to PrintMessageAction, the name that class passes to its base
 * constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class PrintMessageDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "printMessage";
    }
    @Override
    public Class getActionClass() {
        return PrintMessageAction.class;
    }
}
