/*
 * Links the name overrideThreadStatus to OverrideThreadStatusAction, the name that class passes to
 * its base constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class OverrideThreadStatusDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "overrideThreadStatus";
    }
    @Override
    public Class getActionClass() {
        return OverrideThreadStatusAction.class;
    }
}
