/*
 * Swing action bound to Alt+minus whose handler calls openItems on the TriggerListPanel it
 * targets.
 */
package com.zendeno.frontend.trigger.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.triggers.TriggerListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import com.welneria.framework.gui.actions.TargetAction;

public class DisableSelectedAction
        extends TargetAction<TriggerListPanel>
{
    private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.ALT_DOWN_MASK);

    public DisableSelectedAction(TriggerListPanel target)
    {
        super(target);
        setName(FrontendMessages.getMessage("disable.selected.action"));
        // Storing the stroke under ACCELERATOR_KEY lets components built from this action show and
        // respond to Alt+minus.
        putValue(ACCELERATOR_KEY, acceleratorKey);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The event itself is ignored; all work is delegated to the target panel.
        getTarget().openItems();
    }
}
