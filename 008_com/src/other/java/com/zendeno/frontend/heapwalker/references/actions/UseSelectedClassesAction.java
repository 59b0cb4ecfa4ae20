/*
 * Fires the reference menu's object-references action with a synthetic event. It then records the
 * host's current action on the menu's model.
 */
package com.zendeno.frontend.heapwalker.references.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.references.ReferenceMenu;
import com.welneria.framework.gui.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class UseSelectedClassesAction extends BaseAction
{
    private ReferenceMenu context;

    public UseSelectedClassesAction(ReferenceMenu context)
    {
        this.context = context;
        putValue(Action.NAME, "Use Selected java.lang.Class Objects");
        putValue(Action.SMALL_ICON, GuiHelper.emptyIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Holding the model's monitor keeps the triggered action and the model update together
        // against other code that locks the same model.
        synchronized (context.getModel())
        {
            ActionEvent event = new ActionEvent(this, 0, null);
            context.getObjectReferencesAction().actionPerformed(event);
            context.getModel().setCurrentAction(context.getHeapWalker().getHost().getCurrentAction());
        }
    }
}
