/*
 * Links the name waitForFinish to WaitForFinishAction, the name that class passes to its base
 * constructor.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class WaitForFinishDescriptor implements ActionFactory {
    @Override
    public String getName() {
        return "waitForFinish";
    }
    @Override
    public Class getActionClass() {
        return WaitForFinishAction.class;
    }
}
