/*
 * Toolbar entry, hidden while disabled, that runs the view's loaded-instances action and then
 * selects the owner panel's loaded object set, both under the heap walker's lock.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class UseLoadedInstancesByClassLoaderAction extends ToolbarAction {
    private PathToGcView view;

    public UseLoadedInstancesByClassLoaderAction(PathToGcView view) {
        this.view = view;
        putValue(Action.NAME, "Use Loaded Instances By Selected Class Loader");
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
            // A new event sourced from this action, with id 0 and no command, replaces the
            // incoming one.
            e = new ActionEvent(this, 0, null);
            view.getLoadedInstancesAction().actionPerformed(e);
            // Selects getLoadedObjectSet, whereas the other use actions here select getObjectSet.
            heapWalker.selectObjectSet(view.getPanel().getOwner().getLoadedObjectSet());
        }
    }
}
