/*
 * Toolbar action for the biggest objects view; it shows a retained size notice page instead when
 * the heap walker has no retained sizes.
 */
package com.zendeno.frontend.k.c.b.views;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.view.ProfileView;

import javax.swing.Action;
import javax.swing.Icon;

public class BiggestObjectsViewAction extends ViewAction
{
    private static final Icon icon = DialogUtil.loadIcon("heap_biggest_objects_16.png");

    public BiggestObjectsViewAction(ProfileView panel)
    {
        super(panel, "biggestObjects");
        setActionName(HeapWalkerMessages.getString("biggest.objects.view.action"));
        putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("biggest.objects.view.description"));
        putValue(Action.SMALL_ICON, icon);
    }

    protected String getCommandName()
    {
        if (!getPanel().getHeapWalker().hasRetainedSizes()) {
            // With the name biggestObjects, this yields biggestObjectsretainedSizeNotice.
            return getName() + "retainedSizeNotice";
        }
        else {
            return super.getCommandName();
        }
    }

}
