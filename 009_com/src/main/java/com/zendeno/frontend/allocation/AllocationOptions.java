/*
 * Popup menu for the allocation table that places the view's count and size filters and a
 * separator ahead of the inherited menu entries.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.timing.TimingActionMenu;

public class AllocationOptions extends TimingActionMenu
{
    private AllocationView view;

    public AllocationOptions(AllocationView view)
    {
        super(view, false);
        this.view = view;
        initialize();
    }

    @Override
    protected void buildMenu(MenuBuilder b)
    {
        b.add(view.getCountFilter(), MenuBuilder.DEFAULT_GROUP);
        b.add(view.getSizeFilter(), MenuBuilder.DEFAULT_GROUP);
        b.addSeparator(MenuBuilder.DEFAULT_GROUP);
        super.buildMenu(b);
    }
}
