/*
 * Target-selection panel for method invocation triggers. It supplies the localized target name,
 * tooltip and alert text, and it renders list entries with TriggerListRenderer. The generic
 * TargetPanel uses these in its mode labels and its validation message.
 */
package com.zendeno.frontend.calltree.actions;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.triggers.TriggerListRenderer;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.b.j.triggers.MethodInvocationTrigger;

import javax.swing.ListCellRenderer;

public class MethodTargetPanel extends TargetPanel<MethodInvocationTrigger> {

    public MethodTargetPanel(FrontendContext context) {
        super(context);
    }

    @Override
    protected String getTargetName() {
        // Passed to TargetMode.formatLabel to build the labels of both radio buttons.
        return CommonMessages.getString("target.method.trigger");
    }

    @Override
    protected String getTooltip() {
        return CommonMessages.getString("select.trigger.for.method.interception.label");
    }

    @Override
    protected String getAlertMessage() {
        // Shown by TargetPanel.isInputValid when EXISTING mode is chosen but no trigger is
        // selected in the list.
        return CommonMessages.getString("select.method.trigger.alert");
    }

    @Override
    protected ListCellRenderer createCellRenderer() {
        return new TriggerListRenderer();
    }
}
