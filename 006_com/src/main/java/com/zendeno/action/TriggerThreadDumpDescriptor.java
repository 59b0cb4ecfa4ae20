/*
 * Links the name triggerThreadDump to TriggerThreadDumpAction, the name that class passes to its
 * base constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class TriggerThreadDumpDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "triggerThreadDump";
    }
    @Override
    public Class getActionClass() {
        return TriggerThreadDumpAction.class;
    }
}
