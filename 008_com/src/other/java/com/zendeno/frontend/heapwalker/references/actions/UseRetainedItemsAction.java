/*
 * Fires the reference menu's collection action with a synthetic event, then copies the host's
 * current action into the menu's model.
 */
package com.zendeno.frontend.heapwalker.references.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.references.ReferenceMenu;
import com.welneria.framework.gui.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class UseRetainedItemsAction extends BaseAction
{
    private ReferenceMenu context;

    public UseRetainedItemsAction(ReferenceMenu context)
    {
        this.context = context;
        putValue(Action.NAME, "Use Retained Items");
        putValue(Action.SMALL_ICON, GuiHelper.emptyIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The lock on the model spans both calls. getModel is called twice, so both calls must
        // return the same object for the lock to cover the update.
        synchronized (context.getModel())
        {
            ActionEvent event = new ActionEvent(this, 0, null);
            context.getCollectionAction().actionPerformed(event);
            context.getModel().setCurrentAction(context.getHeapWalker().getHost().getCurrentAction());
        }
    }
}
