/*
 * Toolbar entry, hidden while disabled, that runs the view's collection action and then switches
 * the heap walker to the owner panel's object set.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class UseItemsInSelectedCollectionAction extends ToolbarAction {
    private PathToGcView view;

    public UseItemsInSelectedCollectionAction(PathToGcView view) {
        this.view = view;
        putValue(Action.NAME, "Use Items in Selected Collection");
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected boolean isHiddenWhenDisabled() {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        HeapWalkerView heapWalker = view.getHeapWalker();
        // Holding the heap walker's lock keeps the delegated action and the object-set switch
        // together against other code that locks the same heap walker.
        synchronized (heapWalker) {
            // The incoming event is replaced by one whose source is this action, with id 0 and no
            // command.
            e = new ActionEvent(this, 0, null);
            view.getCollectionAction().actionPerformed(e);
            heapWalker.selectObjectSet(view.getPanel().getOwner().getObjectSet());
        }
    }
}
