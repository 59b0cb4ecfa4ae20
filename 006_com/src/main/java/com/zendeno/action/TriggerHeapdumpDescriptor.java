/*
 * Links the name triggerHeapdump to TriggerHeapdumpAction, the name that class passes to its base
 * constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class TriggerHeapdumpDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "triggerHeapdump";
    }
    @Override
    public Class getActionClass() {
        return TriggerHeapdumpAction.class;
    }
}
