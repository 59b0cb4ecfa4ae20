/*
 * Runs the reference menu's class-instances action with a synthetic event. It then records the
 * host's current action on the heap walker model.
 */
package com.zendeno.frontend.heapwalker.references.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.references.ReferenceMenu;
import com.welneria.framework.gui.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class UseCollectionItemsAction extends BaseAction
{
    private ReferenceMenu context;

    public UseCollectionItemsAction(ReferenceMenu context)
    {
        this.context = context;
        putValue(Action.NAME, "Use Items in Selected Collection");
        putValue(Action.SMALL_ICON, GuiHelper.emptyIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        HeapWalkerView model = context.getModel();
        // Both steps run while holding the model's monitor, so other code that synchronizes on the
        // same model cannot run between them.
        synchronized (model)
        {
            ActionEvent event = new ActionEvent(this, 0, null);
            context.getClassInstancesAction().actionPerformed(event);
            model.setCurrentAction(context.getHeapWalker().getHost().getCurrentAction());
        }
    }
}
