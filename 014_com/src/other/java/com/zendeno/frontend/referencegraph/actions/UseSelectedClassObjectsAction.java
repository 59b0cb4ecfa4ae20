/*
 * Toolbar entry with two modes: one runs the view's class-objects action, the other its
 * class-instances action. After either, it selects the owner panel's object set under the heap
 * walker's lock. The mode sets the action name and the text of every menu item this action
 * created.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import java.util.ArrayList;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;

public class UseSelectedClassObjectsAction extends ToolbarAction {
    private PathToGcView view;
    /**
     * False means the class-objects mode; the constructor starts in that mode.
     */
    private boolean useInstances;
    /**
     * Every menu item from createMenuItem is kept here so its text can be reset when the mode
     * falls back.
     */
    private ArrayList<JMenuItem> menuItems = new ArrayList<JMenuItem>();

    public UseSelectedClassObjectsAction(PathToGcView view) {
        this.view = view;
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
        setUseInstances(false);
        // falls back to the class objects mode whenever the action is disabled
        addPropertyChangeListener(e -> {
            // Only a change of the enabled property to false resets the mode and rewrites each
            // kept menu item's text.
            if (e.getPropertyName().equals("enabled") && !isEnabled()) {
                setUseInstances(false);
                for (JMenuItem menuItem : menuItems)
                    bindMenuItem(menuItem);
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        HeapWalkerView heapWalker = view.getHeapWalker();
        synchronized (heapWalker) {
            e = new ActionEvent(this, 0, null);
            // The mode is read at run time, so it decides which of the two view actions receives
            // the event.
            getActiveAction().actionPerformed(e);
            view.getHeapWalker().selectObjectSet(view.getPanel().getOwner().getObjectSet());
        }
    }

    private SelectionAction getActiveAction() {
        return useInstances ? view.getClassInstancesAction() : view.getClassObjectsAction();
    }

    /**
     * Updates only the action name. Menu item text is rewritten only in createMenuItem and when
     * the action becomes disabled.
     */
    public void setUseInstances(boolean useInstances) {
        this.useInstances = useInstances;
        if (useInstances)
            putValue(Action.NAME, "Use Instances of Selected java.lang.Class Objects");
        else
            putValue(Action.NAME, "Use Selected java.lang.Class Objects");
    }

    @Override
    public JMenuItem createMenuItem() {
        JMenuItem menuItem = super.createMenuItem();
        bindMenuItem(menuItem);
        // The menu item shows no icon, unlike the toolbar use of this action.
        menuItem.setIcon(null);
        menuItems.add(menuItem);
        return menuItem;
    }

    private void bindMenuItem(JMenuItem menuItem) {
        menuItem.setText(useInstances ? "Instances of Selected java.lang.Class Objects" : "Selected java.lang.Class Objects");
    }
}
