/*
 * Specializes the generic target selection dialog for method triggers, supplying the localized
 * target name, list label and alert text, and drawing each trigger in the list with the shared
 * method trigger renderer.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.dialogs.triggers.MethodTriggerRenderer;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.model.triggers.method.MethodTrigger;

import javax.swing.ListCellRenderer;

public class MethodTriggerSelector extends TargetSelectionDialog<MethodTrigger> {
    public MethodTriggerSelector(FrontendFrame mainFrame) {
        super(mainFrame);
    }

    @Override
    protected String getTargetName() {
        return CommonViewsMessages.getString("target.method.trigger");
    }

    @Override
    protected String getSelectLabel() {
        return CommonViewsMessages.getString("select.trigger.for.method.interception.label");
    }

    @Override
    protected String getAlertMessage() {
        return CommonViewsMessages.getString("select.method.trigger.alert");
    }

    @Override
    protected ListCellRenderer createCellRenderer() {
        // Creates a new renderer on each call, so every dialog list gets its own renderer
        // instance.
        return new MethodTriggerRenderer();
    }
}
