/*
 * Builds the menu shared by locking graph views: the monitor's primary action, the graph action
 * and the frame's contact action, separated by dividers.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.widgets.MenuBase;

public class ToolbarConfigurator extends MenuBase
{
    protected LockingGraphViewBase view;

    public ToolbarConfigurator(LockingGraphViewBase view)
    {
        // populate reads view, so it is assigned before initialize runs.
        this.view = view;
        
        initialize();
    }
    
    @Override
    protected void populate(MenuBuilder builder)
    {
        builder.add(view.getMonitorView().getPrimaryAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        
        builder.add(view.getGraphAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        
        builder.add(view.getMonitorView().getFrame().getContactAction(), MenuBuilder.PRIORITY_NORMAL);
    }
}
