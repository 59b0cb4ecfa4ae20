/*
 * Builds the context menu for the object-set tree from actions of the controller and its
 * ObjectView. A high-priority block holds the view toggle, select-all, copy path, locate, navigate
 * and save, then copy and export; a normal-priority block holds find, collapse, refresh, layout,
 * options and an object-ids check item, followed by the base menu's entries. The controller
 * doubles as the PayloadTree passed to the superclass, which getController casts back.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.ActionMenuItem;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.ui.base.payload.PayloadContextMenu;
import com.zendeno.frontend.ui.base.payload.PayloadTree;
import com.zendeno.frontend.views.heapwalker.objects.graph.ObjectView;
import com.zendeno.frontend.graph.actions2.ShowObjectIdsAction;

import javax.swing.JMenuItem;

public class InstanceContextMenu extends PayloadContextMenu {
    public InstanceContextMenu(ObjectSetController controller) {
        super(controller);
    }

    protected ObjectSetController getController() {
        // super.getTree() bypasses the override below, which calls this method; calling getTree()
        // here would recurse without end.
        return (ObjectSetController) super.getTree();
    }

    @Override
    public void populate(MenuBuilder builder) {
        ObjectSetController controller = getController();
        ObjectView view = controller.getView();
        builder.addAction(controller.getViewOptions().getToggleAction(), MenuBuilder.PRIORITY_HIGH);
        builder.addAction(view.getSelectAllAction(), MenuBuilder.PRIORITY_HIGH);
        builder.addAction(view.getCopyPathAction(), MenuBuilder.PRIORITY_HIGH);
        builder.addAction(view.getLocateAction(), MenuBuilder.PRIORITY_HIGH);
        builder.addAction(view.getNavigateAction(), MenuBuilder.PRIORITY_HIGH);
        builder.addAction(view.getSaveAction(), MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
        builder.addAction(controller.getCopyAction(), MenuBuilder.PRIORITY_HIGH);
        builder.addAction(controller.getExportAction(), MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
        builder.addAction(controller.getFindAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(controller.getCollapseAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(view.getRefreshAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(view.getLayoutAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(controller.getOptionsAction(), MenuBuilder.PRIORITY_NORMAL);

        ShowObjectIdsAction showObjectIdsAction = view.getObjectIdsAction();
        // Giving the item the action's toggle model makes its checked state follow the object-ids
        // setting instead of a separate button model.
        JMenuItem idRenderMode = new ActionMenuItem(showObjectIdsAction);
        idRenderMode.setModel(showObjectIdsAction.getToggleModel());
        builder.addItem(idRenderMode, MenuBuilder.PRIORITY_NORMAL);

        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        // The base menu's entries come last, after this separator.
        super.populate(builder);
    }

    @Override
    protected PayloadTree getTree() {
        return getController();
    }
}
