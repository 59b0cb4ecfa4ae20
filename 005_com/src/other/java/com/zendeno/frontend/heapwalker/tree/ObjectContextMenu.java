/*
 * Fills the context menu of an object set tree view. Heap-walker actions from the view's host and
 * reference helper go in at low priority. View actions such as legend, select and filter go in at
 * medium priority, followed by a check-box item for the helper's toggle action. The entries the
 * base node menu adds come last.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.IconCheckBoxMenuItem;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.calltree.legend.AbstractCallTreeView;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.graphactions.ShowObjectIdsAction;

import javax.swing.JMenuItem;

public class ObjectContextMenu extends NodeContextMenu {

    public ObjectContextMenu(ObjectSetTreeView view) {
        super(view);
    }

    protected ObjectSetTreeView getTreeView() {
        // Calls the superclass getter directly, because the overridden getCallTreeView calls this
        // method and would loop forever.
        return (ObjectSetTreeView)super.getCallTreeView();
    }

    @Override
    public void populate(MenuBuilder builder) {
        ObjectSetTreeView view = getTreeView();
        AbstractReferencesView helper = view.getHelper();
        builder.addAction(view.getHost().getSelectionAction(), MenuBuilder.PRIORITY_LOW);
        builder.addAction(helper.getInstancesAction(), MenuBuilder.PRIORITY_LOW);
        builder.addAction(helper.getCollectionAction(), MenuBuilder.PRIORITY_LOW);
        builder.addAction(helper.getLoadedInstancesAction(), MenuBuilder.PRIORITY_LOW);
        builder.addAction(helper.getClassLoaderAction(), MenuBuilder.PRIORITY_LOW);
        builder.addAction(helper.getRetainedAction(), MenuBuilder.PRIORITY_LOW);
        builder.addSpacer(MenuBuilder.PRIORITY_LOW);
        builder.addAction(view.getRemoveAction(), MenuBuilder.PRIORITY_LOW);
        builder.addAction(view.getDetailAction(), MenuBuilder.PRIORITY_LOW);
        builder.addSpacer(MenuBuilder.PRIORITY_LOW);
        builder.addAction(view.getLegendToggleAction(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(view.getSelectAction(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(helper.getSelectedObjectsAction(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(helper.getReferencesAction(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(view.getFilterAction(), MenuBuilder.PRIORITY_MEDIUM);
        ShowObjectIdsAction action = helper.getToggleAction();
        // The check box takes its selected state from the action's toggle model, so the menu item
        // stays in step with any other control sharing that model.
        JMenuItem item = new IconCheckBoxMenuItem(action);
        item.setModel(action.getToggleModel());
        builder.addItem(item, MenuBuilder.PRIORITY_MEDIUM);
        builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        // The base menu's entries are added after this menu's own ones.
        super.populate(builder);
    }

    @Override
    protected AbstractCallTreeView getCallTreeView() {
        return getTreeView();
    }
}
