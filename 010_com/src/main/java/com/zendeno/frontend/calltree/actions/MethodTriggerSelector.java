/*
 * Specializes the probe selection dialog for method invocation triggers: each hook returns a text
 * from the shared message bundle, used for the option labels, the instructions and the warning
 * shown when no existing trigger is chosen, and list entries are drawn by the trigger renderer.
 */
package com.zendeno.frontend.calltree.actions;

import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.config.triggers.MethodTriggerRenderer;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.trigger.event.MethodInvocationTrigger;

import javax.swing.ListCellRenderer;

public class MethodTriggerSelector extends ProbeSelector<MethodInvocationTrigger> {
    public MethodTriggerSelector(Frontend frontend) {
        super(frontend);
    }

    @Override
    protected String getTargetLabel() {
        return CommonMessages.getString("target.method.trigger");
    }

    @Override
    protected String getSelectionLabel() {
        return CommonMessages.getString("select.trigger.for.method.interception.label");
    }

    @Override
    protected String getAlertMessage() {
        return CommonMessages.getString("select.method.trigger.alert");
    }

    @Override
    protected ListCellRenderer createRenderer() {
        return new MethodTriggerRenderer();
    }
}
