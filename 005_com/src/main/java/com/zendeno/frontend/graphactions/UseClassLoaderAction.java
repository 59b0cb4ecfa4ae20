/*
 * Forwards a click to the references view's statistics view, then switches the profile view to the
 * heap walker's objects view. Both steps run while holding the profile view's monitor, so other
 * code that locks the same object cannot run between them.
 */
package com.zendeno.frontend.graphactions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.AbstractReferencesView;

import java.awt.event.ActionEvent;

public class UseClassLoaderAction extends ToolbarAction
{
    private AbstractReferencesView context;

    public UseClassLoaderAction(AbstractReferencesView context)
    {
        this.context = context;

        setName4(HeapWalkerMessages.getString("use.class.loader.action"));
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
            // A new event is built with this action as its source, id 0 and no command. The target
            // never sees the original event.
            ActionEvent event = new ActionEvent(this, 0, null);
            context.getStatisticsView().actionPerformed(event);
            // The switch to the objects view happens only after the forwarded action has returned.
            profileView.update(
                context.getSession().getHeapWalker().getObjectsView());
        }
    }
}
