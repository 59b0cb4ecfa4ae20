/*
 * Swing action that, when fired, asks the shared factory to shift nodes in the component the event
 * came from, using mode 2.
 */
package com.welneria.obf.diagram;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShiftModeTwoAction extends AbstractAction {

    private final ActionMapFactory factory;

    ShiftModeTwoAction(ActionMapFactory factory, String name) {
        super(name);
        this.factory = factory;
    }

    public void actionPerformed(ActionEvent e) {
        factory.shiftNodes((byte)2, factory.componentOf(e));
    }
}
