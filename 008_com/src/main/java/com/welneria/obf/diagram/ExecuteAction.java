/*
 * Swing action that passes the component the event came from to the factory's execute method.
 */
package com.welneria.obf.diagram;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ExecuteAction extends AbstractAction {

    private final ActionMapFactory factory;

    ExecuteAction(ActionMapFactory factory, String name) {
        super(name);
        this.factory = factory;
    }

    public void actionPerformed(ActionEvent e) {
        factory.execute(factory.componentOf(e));
    }
}
