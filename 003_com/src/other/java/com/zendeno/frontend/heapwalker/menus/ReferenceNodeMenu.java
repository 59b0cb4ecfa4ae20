/*
 * Builds the context menu for reference tree nodes in three bands. Navigation, expand/collapse and
 * pin/release actions share PRIORITY_HIGH + 20. Path, filter, root, view and object-id entries
 * share PRIORITY_NORMAL + 50. The base node menu's own items come last. Actions come partly from
 * the owning view and partly from its controller, which is fetched again each time the menu is
 * populated.
 */
package com.zendeno.frontend.heapwalker.menus;

import com.welneria.framework.gui.IconCheckBoxMenuItem;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceController;
import com.zendeno.frontend.heapwalker.references.actions.ShowObjectIdsAction;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.tree.node.TreeViewBase;

import javax.swing.JMenuItem;

public class ReferenceNodeMenu extends NodeMenuBuilder {
    public ReferenceNodeMenu(AbstractReferenceView model) {
        super(model);
    }

    /**
     * The model given to the constructor is cast back here, so only an AbstractReferenceView may
     * be passed in. getTreeModel below returns this same object.
     */
    protected AbstractReferenceView getOwnerView() {
        return (AbstractReferenceView) super.getTreeModel();
    }

    @Override
    public void populateMenu(MenuBuilder menu) {
        AbstractReferenceView abstractReferenceView = getOwnerView();
        AbstractReferenceController controller = abstractReferenceView.getController();

        // Every entry up to the pin/release block uses PRIORITY_HIGH + 20, which keeps them in a
        // band apart from the PRIORITY_NORMAL + 50 entries added later.
        menu.add(abstractReferenceView.getContext().getContextMenuAction(), MenuBuilder.PRIORITY_HIGH + 20);
        menu.add(controller.getGotoAction(), MenuBuilder.PRIORITY_HIGH + 20);
        menu.add(controller.getExpandAction(), MenuBuilder.PRIORITY_HIGH + 20);
        menu.add(controller.getCollapseAction(), MenuBuilder.PRIORITY_HIGH + 20);
        menu.add(controller.getExpandAllAction(), MenuBuilder.PRIORITY_HIGH + 20);
        menu.add(controller.getCollapseAllAction(), MenuBuilder.PRIORITY_HIGH + 20);
        menu.addSeparator(MenuBuilder.PRIORITY_HIGH + 20);

        menu.add(abstractReferenceView.getPinAction(), MenuBuilder.PRIORITY_HIGH + 20);
        menu.add(abstractReferenceView.getReleaseAction(), MenuBuilder.PRIORITY_HIGH + 20);

        menu.addSeparator(MenuBuilder.PRIORITY_HIGH + 20);

        menu.add(abstractReferenceView.getShowPathAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        menu.add(abstractReferenceView.getFilterAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        menu.add(controller.getSetRootAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        menu.add(controller.getClearRootAction(), MenuBuilder.PRIORITY_NORMAL + 50);

        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        menu.add(abstractReferenceView.getViewActions(), MenuBuilder.PRIORITY_NORMAL + 50);

        ShowObjectIdsAction showObjectIdsAction = controller.getShowObjectIdsAction();
        JMenuItem showObjectIdsActionMenuItem = new IconCheckBoxMenuItem(showObjectIdsAction);
        // The checkbox shares the action's button model, so its checked state stays in step with
        // that action wherever else the model is used.
        showObjectIdsActionMenuItem.setModel(showObjectIdsAction.getModel());
        menu.add(showObjectIdsActionMenuItem, MenuBuilder.PRIORITY_NORMAL + 50);

        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        // The base menu's items are appended after a separator at the normal priority.
        super.populateMenu(menu);
    }

    @Override
    protected TreeViewBase getTreeModel() {
        return getOwnerView();
    }
}
