/*
 * Base for view actions that show a name-prefixed selection notice page, such as
 * referencesselectionNotice, while a heap walker selection is active, and the normal page
 * otherwise.
 */
package com.zendeno.frontend.k.c.b.views;

import com.zendeno.frontend.heapwalker.view.ProfileView;

public abstract class SelectionViewAction extends ViewAction
{
    protected SelectionViewAction(ProfileView panel, String name)
    {
        super(panel, name);
    }

    protected String getCommandName()
    {
        if (getPanel().getHeapWalker().isSelectionActive()) {
            return getName() + "selectionNotice";
        }
        else {
            return super.getCommandName();
        }
    }
}
