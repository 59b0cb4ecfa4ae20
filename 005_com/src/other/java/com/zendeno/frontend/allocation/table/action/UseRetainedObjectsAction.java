/*
 * Defines an action that replaces the current view with the objects retained by the classes
 * selected in a ClassesView. It builds a ListMessage from the owner's session id and selection,
 * pairs it with a RetainedClassesView over the same classes and the heap walker's description
 * context, and hands both to owner.runQuery.
 */
package com.zendeno.frontend.allocation.table.action;

import com.zendeno.core.model.ClassData;
import com.zendeno.core.request.params.ListMessage;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.ClassesView;
import com.zendeno.frontend.nested.view.actions.BaseViewAction;
import com.zendeno.frontend.description.RetainedClassesView;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.Action;

public class UseRetainedObjectsAction extends BaseViewAction
{
    private ClassesView owner;

    public UseRetainedObjectsAction(ClassesView owner)
    {
        super(owner);
        this.owner = owner;
        putValue(Action.NAME, HeapWalkerMessages.getString("use.retained.objects.action"));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        DescriptionContext sessionContext = owner.getHeapWalker().getDescriptionContext();
        ClassData[] data = owner.getSelectedClasses();
        // The same selection array feeds both the query and the view, so they describe the same
        // classes.
        ListMessage message = new ListMessage(owner.getSessionId(), Arrays.asList(data));

        RetainedClassesView replacement = new RetainedClassesView(data, sessionContext);
        owner.runQuery(message, replacement);
    }
}
