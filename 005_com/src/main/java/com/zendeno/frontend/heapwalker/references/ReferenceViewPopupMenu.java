/*
 * Context menu for reference trees. Before each display it asks the view to update its actions.
 * Its menu holds the superclass items, then the referenced and holders actions at low priority,
 * then a separator.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.calltree.legend.AbstractCallTreeView;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ReferenceViewPopupMenu extends NodeContextMenu
{
    public ReferenceViewPopupMenu(ReferenceTreeView2 view)
    {
        super(view);
        addPopupMenuListener(new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                // Runs each time the menu is about to show, so action states reflect the selection
                // at that moment.
                view.updateActions();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
            
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            
            }
        });
    }

    protected ReferenceTreeView2 getReferenceView()
    {
        // The constructor only accepts a ReferenceTreeView2, which this cast relies on.
        return (ReferenceTreeView2)super.getCallTreeView();
    }

    @Override
    protected void buildMenu(MenuBuilder menuBuilder)
    {
        super.buildMenu(menuBuilder);
        // View items come after the superclass items and before the low-priority separator.
        addViewItems(menuBuilder);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
    }

    /**
     * addHolderItems is an override point; the holders action is added after it in every case.
     */
    protected void addViewItems(MenuBuilder menuBuilder)
    {
        ReferenceTreeView2 view = getReferenceView();
        addHolderItems(menuBuilder, view);
        menuBuilder.addAction(view.getHoldersAction(), MenuBuilder.PRIORITY_LOW);
    }

    protected void addHolderItems(MenuBuilder menuBuilder, ReferenceTreeView2 view)
    {
        menuBuilder.addAction(view.getReferencedAction(),
                                       MenuBuilder.PRIORITY_LOW);
    }

    @Override
    protected AbstractCallTreeView getCallTreeView()
    {
        return getReferenceView();
    }
}
