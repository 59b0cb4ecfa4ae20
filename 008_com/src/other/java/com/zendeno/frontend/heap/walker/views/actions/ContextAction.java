/*
 * Acts as a base Swing action bound to an AbstractSelectionPanel, and its actionPerformed does
 * nothing here. Subclasses reach the panel through getOwner and reach the current HeapWalkerView
 * through getSelectedState, which goes via the owner's host.
 */
package com.zendeno.frontend.heap.walker.views.actions;

import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ContextAction extends AbstractAction {
    private AbstractSelectionPanel owner;

    public ContextAction(AbstractSelectionPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
    }

    protected AbstractSelectionPanel getOwner() {
        return this.owner;
    }

    protected HeapWalkerView getSelectedState() {
        return this.owner.getHost().getView();
    }
}
