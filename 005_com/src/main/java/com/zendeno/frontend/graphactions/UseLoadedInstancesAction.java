/*
 * Forwards a click to the references view's fields view, then switches the profile view to the
 * heap walker's classes view. Both steps run under the profile view's monitor, so code that locks
 * the same object sees them as one step.
 */
package com.zendeno.frontend.graphactions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.AbstractReferencesView;

import java.awt.event.ActionEvent;

public class UseLoadedInstancesAction extends ToolbarAction
{
    private AbstractReferencesView context;

    public UseLoadedInstancesAction(AbstractReferencesView context)
    {
        this.context = context;

        setName4(HeapWalkerMessages.getString("use.loaded.instances.action"));
        putValue(SMALL_ICON, Resources.EMPTY_ICON);
    }

    @Override
    protected boolean isEnabledRequired()
    {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        DescriptionContext profileView = this.context.getProfileView();
        synchronized(profileView) {
            // The target receives a new event sourced from this action, with id 0 and no command,
            // instead of the original event.
            ActionEvent event = new ActionEvent(this, 0, null);
            context.getFieldsView().actionPerformed(event);
            // The view switch runs only after the forwarded action has returned, still inside the
            // lock.
            profileView.update(context.getSession().getHeapWalker().getClassesView());
        }
    }
}
