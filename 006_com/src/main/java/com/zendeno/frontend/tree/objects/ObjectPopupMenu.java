/*
 * Builds the context menu for an ObjectTreePanel, adding items in a fixed order and then the sort
 * items from SortMenuBuilder. The high-priority entries come from the panel's owner and its
 * reference view actions, split into groups by separators. The normal-priority entries that follow
 * are output and toggle items. The owner stored by the superclass is cast back to ObjectTreePanel
 * wherever the panel is needed.
 */
package com.zendeno.frontend.tree.objects;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.tree.AbstractTreeView;
import com.zendeno.frontend.tree.SortMenuBuilder;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;
import com.zendeno.frontend.selection.actions.ShowObjectIdsAction;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

public class ObjectPopupMenu extends SortMenuBuilder
{

    public ObjectPopupMenu(ObjectTreePanel objectTreePanel)
    {
        super(objectTreePanel);
    }

    protected ObjectTreePanel getObjectTree()
    {
        // The cast holds because the only constructor passes an ObjectTreePanel to the superclass.
        ObjectTreePanel ret = (ObjectTreePanel)super.getOwner();
        return ret;
    }

    @Override
    public void populate(MenuBuilder menuBuilder)
    {
        ObjectTreePanel panel = getObjectTree();
        AbstractReferenceView actions = panel.getReferenceActions();
        menuBuilder.addAction(panel.getOwner().getUseAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addAction(actions.getGcRootsAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addAction(actions.getCollectionAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addAction(actions.getClassLoaderAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addAction(actions.getRetainedAction(), MenuBuilder.PRIORITY_HIGH);
        // Separators carry the same priority as the group they close, so each group keeps its
        // divider.
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addAction(panel.getSelectionAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addAction(actions.getSelectedObjectsAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(actions.getInstancesAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(panel.chooseOutputFile(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(panel.getToggleAction(), MenuBuilder.PRIORITY_NORMAL);
        
        // A check box item shows the show-object-ids toggle. setModel replaces the item's own
        // button model with the action's, so the check mark and the action share one selected
        // state.
        ShowObjectIdsAction toggleAction = actions.getToggleAction();
        JMenuItem objectsItem = new JCheckBoxMenuItem(toggleAction);
        objectsItem.setModel(toggleAction.getModel());
        menuBuilder.addItem(objectsItem, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        
        // The superclass sort items are appended last, after the separator above.
        super.populate(menuBuilder);
    }

    @Override
    protected boolean showPrimaryItems()
    {
        return false;
    }

    @Override
    protected AbstractTreeView getOwner()
    {
        // Narrows getOwner to the panel, so superclass code works with the same ObjectTreePanel.
        return getObjectTree();
    }
}
