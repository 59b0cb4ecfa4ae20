package com.zendeno.frontend.heapwalker.menus;

import com.welneria.framework.gui.IconCheckBoxMenuItem;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceController;
import com.zendeno.frontend.heapwalker.references.actions.ShowObjectIdsAction;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.tree.node.TreeViewBase;

import javax.swing.JMenuItem;

/**
 * Context menu for reference trees: navigation, pin and release, then view options, then the base
 * entries.
 */
public class ReferenceNodeMenu extends NodeMenuBuilder {
    public ReferenceNodeMenu(AbstractReferenceView model) {
        super(model);
    }

    protected AbstractReferenceView getOwnerView() {
        return (AbstractReferenceView) super.getTreeModel();
    }

    @Override
    public void populateMenu(MenuBuilder menu) {
        AbstractReferenceView abstractReferenceView = getOwnerView();
        AbstractReferenceController controller = abstractReferenceView.getController();

        menu.add(abstractReferenceView.getContext().getContextMenuAction(), MenuBuilder.NAVIGATION_GROUP);
        menu.add(controller.getGotoAction(), MenuBuilder.NAVIGATION_GROUP);
        menu.add(controller.getExpandAction(), MenuBuilder.NAVIGATION_GROUP);
        menu.add(controller.getCollapseAction(), MenuBuilder.NAVIGATION_GROUP);
        menu.add(controller.getExpandAllAction(), MenuBuilder.NAVIGATION_GROUP);
        menu.add(controller.getCollapseAllAction(), MenuBuilder.NAVIGATION_GROUP);
        menu.addSeparator(MenuBuilder.NAVIGATION_GROUP);

        menu.add(abstractReferenceView.getPinAction(), MenuBuilder.NAVIGATION_GROUP);
        menu.add(abstractReferenceView.getReleaseAction(), MenuBuilder.NAVIGATION_GROUP);

        menu.addSeparator(MenuBuilder.NAVIGATION_GROUP);

        menu.add(abstractReferenceView.getShowPathAction(), MenuBuilder.VIEW_GROUP);
        menu.add(abstractReferenceView.getFilterAction(), MenuBuilder.VIEW_GROUP);
        menu.add(controller.getSetRootAction(), MenuBuilder.VIEW_GROUP);
        menu.add(controller.getClearRootAction(), MenuBuilder.VIEW_GROUP);

        menu.addSeparator(MenuBuilder.VIEW_GROUP);
        menu.add(abstractReferenceView.getViewActions(), MenuBuilder.VIEW_GROUP);

        ShowObjectIdsAction showObjectIdsAction = controller.getShowObjectIdsAction();
        // The menu item shares the action's toggle model so its check state follows the action.
        JMenuItem showObjectIdsActionMenuItem = new IconCheckBoxMenuItem(showObjectIdsAction);
        showObjectIdsActionMenuItem.setModel(showObjectIdsAction.getModel());
        menu.add(showObjectIdsActionMenuItem, MenuBuilder.VIEW_GROUP);

        menu.addSeparator(MenuBuilder.VIEW_GROUP);
        // Base entries come last, after the final separator.
        super.populateMenu(menu);
    }

    @Override
    protected TreeViewBase getTreeModel() {
        return getOwnerView();
    }
}
