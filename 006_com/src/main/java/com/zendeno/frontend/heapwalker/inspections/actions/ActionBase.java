/*
 * Base action for heap walker selection panels that stores the owning panel and gives subclasses
 * access to it and to the heap walker view reached through it.
 */
package com.zendeno.frontend.heapwalker.inspections.actions;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ActionBase extends AbstractAction {
    private AbstractSelectionPanel owner;

    public ActionBase(AbstractSelectionPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    protected AbstractSelectionPanel getOwner() {
        return owner;
    }
    
    /**
     * Resolved through the owner's view on each call, so it follows whatever heap walker that view
     * currently returns.
     */
    protected HeapWalkerView getSession() { 
        return owner.getView().getHeapWalker();
    }
}
