/*
 * Fills the context menu of an object tree view in two priority groups. The +40 group holds the
 * owner's default action, the controller's class, collection and retained actions, then the graph
 * action. The +50 group repeats the view's own menu entries, but in place of the controller's
 * toggle item it uses a check box on the auto-refresh action. The base builder's entries are added
 * last.
 */
package com.zendeno.frontend.objecttree.view;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.E.A.treeview.AbstractPopupMenuBuilder;
import com.zendeno.frontend.heapwalker.references.actions.ShowObjectIdsAction;
import com.zendeno.frontend.references.ReferenceMenu;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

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

        b.add(treeView.getOwner().getDefaultAction(), MenuBuilder.PRIORITY_NORMAL + 40);
        b.add(controller.getSelectedClassAction(), MenuBuilder.PRIORITY_NORMAL + 40);
        b.add(controller.getCollectionItemsAction(), MenuBuilder.PRIORITY_NORMAL + 40);
        b.add(controller.getRetainedAction(), MenuBuilder.PRIORITY_NORMAL + 40);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
        b.add(treeView.getSelectionAction(), MenuBuilder.PRIORITY_NORMAL + 40);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
        
        b.add(controller.getSingleObjectAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        b.add(controller.getRetainedPathAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        b.add(treeView.getSearchAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        b.add(treeView.getNavigateAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        final ShowObjectIdsAction showIds = controller.getAutoRefreshAction();
        JMenuItem autoRefreshItem = new JCheckBoxMenuItem(showIds);
        // The check box uses the action's own button model, so its checked state is shared with
        // every other item bound to that model.
        autoRefreshItem.setModel(showIds.getModel());
        b.addCheckItem(autoRefreshItem, MenuBuilder.PRIORITY_NORMAL + 50);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);

        super.populateMenu(b);
    }

    @Override
    protected boolean hasIcons()
    {
        // Menu entries are shown without icons.
        return false;
    }
}
