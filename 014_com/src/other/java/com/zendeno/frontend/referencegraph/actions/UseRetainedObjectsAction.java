/*
 * Toolbar entry that runs the view's retained action and then selects the owner panel's object
 * set, both under the heap walker's lock.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class UseRetainedObjectsAction extends ToolbarAction {
    private PathToGcView view;

    public UseRetainedObjectsAction(PathToGcView view) {
        this.view = view;
        putValue(Action.NAME, "Use Retained Objects");
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        HeapWalkerView heapWalker = view.getHeapWalker();
        synchronized (heapWalker) {
            // A new event sourced from this action, with id 0 and no command, replaces the
            // incoming one.
            e = new ActionEvent(this, 0, null);
            view.getRetainedAction().actionPerformed(e);
            view.getHeapWalker().selectObjectSet(view.getPanel().getOwner().getObjectSet());
        }
    }
}
