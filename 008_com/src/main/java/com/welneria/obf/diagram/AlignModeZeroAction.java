/*
 * Swing action that, when fired, asks the shared factory to align nodes in the component the event
 * came from, using mode 0.
 */
package com.welneria.obf.diagram;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AlignModeZeroAction extends AbstractAction {

    private final ActionMapFactory factory;

    AlignModeZeroAction(ActionMapFactory factory, String name) {
        super(name);
        this.factory = factory;
    }

    public void actionPerformed(ActionEvent e) {
        factory.alignNodes((byte)0, factory.componentOf(e));
    }
}
