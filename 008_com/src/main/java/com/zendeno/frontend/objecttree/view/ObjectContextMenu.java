package com.zendeno.frontend.objecttree.view;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.E.A.treeview.AbstractPopupMenuBuilder;
import com.zendeno.frontend.heapwalker.references.actions.ShowObjectIdsAction;
import com.zendeno.frontend.references.ReferenceMenu;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Context menu for object trees. Entries go into the ACTIONS and VIEW groups before the base
 * builder adds its own.
 */
public class ObjectContextMenu extends AbstractPopupMenuBuilder
{
    public ObjectContextMenu(AbstractObjectTreeView treeView)
    {
        super(treeView);
    }

    @Override
    protected AbstractObjectTreeView getTreeView()
    {
        return (AbstractObjectTreeView) super.getTreeView();
    }

    @Override
    public void populateMenu(MenuBuilder b)
    {
        AbstractObjectTreeView treeView = getTreeView();
        ReferenceMenu controller = treeView.getController();

        b.add(treeView.getOwner().getDefaultAction(), MenuBuilder.GROUP_ACTIONS);
        b.add(controller.getSelectedClassAction(), MenuBuilder.GROUP_ACTIONS);
        b.add(controller.getCollectionItemsAction(), MenuBuilder.GROUP_ACTIONS);
        b.add(controller.getRetainedAction(), MenuBuilder.GROUP_ACTIONS);
        b.addSeparator(MenuBuilder.GROUP_ACTIONS);
        b.add(treeView.getSelectionAction(), MenuBuilder.GROUP_ACTIONS);
        b.addSeparator(MenuBuilder.GROUP_ACTIONS);
        
        b.add(controller.getSingleObjectAction(), MenuBuilder.GROUP_VIEW);
        b.add(controller.getRetainedPathAction(), MenuBuilder.GROUP_VIEW);
        b.add(treeView.getSearchAction(), MenuBuilder.GROUP_VIEW);
        b.addSeparator(MenuBuilder.GROUP_VIEW);
        b.add(treeView.getNavigateAction(), MenuBuilder.GROUP_VIEW);
        // The menu item shares the action's button model, so its checked state stays in step with
        // every other view of the same action.
        final ShowObjectIdsAction showIds = controller.getAutoRefreshAction();
        JMenuItem autoRefreshItem = new JCheckBoxMenuItem(showIds);
        autoRefreshItem.setModel(showIds.getModel());
        b.addCheckItem(autoRefreshItem, MenuBuilder.GROUP_VIEW);
        b.addSeparator(MenuBuilder.GROUP_VIEW);

        // Called last so the base entries come after the object-specific groups.
        super.populateMenu(b);
    }

    @Override
    protected boolean hasIcons()
    {
        return false;
    }
}
