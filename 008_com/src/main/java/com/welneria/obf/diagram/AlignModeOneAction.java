/*
 * Swing action that, when fired, asks the shared factory to align nodes in the component the event
 * came from, using mode 1.
 */
package com.welneria.obf.diagram;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AlignModeOneAction extends AbstractAction {

    private final ActionMapFactory factory;

    AlignModeOneAction(ActionMapFactory factory, String name) {
        super(name);
        this.factory = factory;
    }

    public void actionPerformed(ActionEvent e) {
        factory.alignNodes((byte)1, factory.componentOf(e));
    }
}
