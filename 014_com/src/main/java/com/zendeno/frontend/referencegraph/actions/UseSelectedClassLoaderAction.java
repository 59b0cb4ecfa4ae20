/*
 * Toolbar entry, hidden while disabled, that runs the view's class loader action and then selects
 * the owner panel's object set in the heap walker. Both steps happen under the heap walker's lock.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class UseSelectedClassLoaderAction extends ToolbarAction {
    private PathToGcView view;

    public UseSelectedClassLoaderAction(PathToGcView view) {
        this.view = view;
        putValue(Action.NAME, "Use Selected Class Loader");
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected boolean isHiddenWhenDisabled() {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        HeapWalkerView heapWalker = view.getHeapWalker();
        synchronized (heapWalker) {
            // A new event sourced from this action is handed to the delegate in place of the
            // original event.
            e = new ActionEvent(this, 0, null);
            view.getClassLoaderAction().actionPerformed(e);
            // Runs after the delegate, so the object-set switch comes after the delegated action
            // has begun.
            heapWalker.selectObjectSet(view.getPanel().getOwner().getObjectSet());
        }
    }
}
