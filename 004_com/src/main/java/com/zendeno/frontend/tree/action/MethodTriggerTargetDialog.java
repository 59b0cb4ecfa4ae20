/*
 * Specializes the generic target-selection dialog for method triggers. It supplies the label,
 * prompt and warning texts from message keys and a trigger cell renderer. The base dialog owns the
 * layout, the new-or-existing choice and the input check.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.backend.trigger.method.MethodTriggerFactory;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.config.trigger.TriggerCellRenderer;

import javax.swing.ListCellRenderer;

public class MethodTriggerTargetDialog extends TargetSelectionDialog<MethodTriggerFactory>
{
    public MethodTriggerTargetDialog(MainWindow mainWindow)
    {
        super(mainWindow);
    }

    @Override
    protected String getTargetLabel()
    {
        return FrontendMessages.getMessage("target.method.trigger");
    }

    @Override
    protected String getPromptLabel()
    {
        return FrontendMessages.getMessage("select.trigger.for.method.interception.label");
    }

    @Override
    protected String getAlertMessage()
    {
        return FrontendMessages.getMessage("select.method.trigger.alert");
    }

    /**
     * Called once while the base dialog creates its components, to render each listed trigger.
     */
    @Override
    protected ListCellRenderer createCellRenderer()
    {
        return new TriggerCellRenderer();
    }
}
