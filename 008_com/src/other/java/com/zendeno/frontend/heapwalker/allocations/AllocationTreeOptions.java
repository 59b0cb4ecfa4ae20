/*
 * Popup menu builder for allocation views. It places the heap walker's default action and a
 * separator at high priority, ahead of the inherited menu entries. The view is stored so the menu
 * can reach the heap walker.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.calltree.ThreadTreeStateWriter;

public class AllocationTreeOptions extends ThreadTreeStateWriter
{
    private AllocationViewBase view;

    public AllocationTreeOptions(AllocationViewBase view)
    {
        // The view is assigned before setup() runs, so it is already set for anything setup
        // triggers.
        super(view, false);
        this.view = view;
        setup();
    }

    @Override
    protected void buildMenu(MenuBuilder menu)
    {
        menu.add(view.getHeapWalker().getDefaultAction(), MenuBuilder.PRIORITY_HIGH);
        menu.addSeparator(MenuBuilder.PRIORITY_HIGH);
        super.buildMenu(menu);
    }
}
