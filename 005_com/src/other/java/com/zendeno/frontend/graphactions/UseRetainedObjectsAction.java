/*
 * Forwards a click to the references view's roots view, then switches the profile view to the heap
 * walker's objects view. Both steps run while holding the profile view's monitor.
 */
package com.zendeno.frontend.graphactions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.AbstractReferencesView;

import java.awt.event.ActionEvent;

public class UseRetainedObjectsAction extends ToolbarAction
{
    private AbstractReferencesView context;

    public UseRetainedObjectsAction(AbstractReferencesView context)
    {
        this.context = context;

        setName4(HeapWalkerMessages.getString("use.retained.objects.action"));
        putValue(SMALL_ICON, Resources.EMPTY_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        synchronized(this.context.getProfileView()) {
            // A new event with this action as its source, id 0 and no command is passed to the
            // roots view, instead of the original event.
            ActionEvent ev = new ActionEvent(this, 0, null);
            context.getRootsView().actionPerformed(ev);
            context.getProfileView().update(context.getSession().getHeapWalker().getObjectsView());
        }
    }
}
