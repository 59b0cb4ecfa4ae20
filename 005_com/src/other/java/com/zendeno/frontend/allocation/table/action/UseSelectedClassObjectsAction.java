/*
 * Defines an action that switches the ClassesView to the heap walker's selected class objects and
 * then runs the owner's use step with the class-id flag set on its retained sizes action.
 */
package com.zendeno.frontend.allocation.table.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.ClassesView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class UseSelectedClassObjectsAction extends ToolbarAction
{
    private ClassesView owner;

    public UseSelectedClassObjectsAction(ClassesView owner)
    {
        this.owner = owner;
        putValue(Action.NAME, HeapWalkerMessages.getString("use.selected.java.lang.class.objects.action"));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        owner.selectObjects(owner.getHeapWalker().getSelectedClassObjects());
        // Set after the selection changes and before performUse, so the use step that follows runs
        // with the class-id flag on.
        owner.getRetainedSizesAction().setByClassId(true);
        owner.performUse();
    }
}
