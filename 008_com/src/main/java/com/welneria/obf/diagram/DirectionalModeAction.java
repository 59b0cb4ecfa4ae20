/*
 * Swing action that hands the event's component to the factory's moveDirectional, together with
 * the axis flag and mode byte fixed at construction, so one class serves every direction and mode
 * pairing.
 */
package com.welneria.obf.diagram;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DirectionalModeAction extends AbstractAction {

    private final ActionMapFactory factory;
    private final boolean vertical;
    private final byte mode;

    DirectionalModeAction(ActionMapFactory factory, String name, boolean vertical, byte mode) {
        super(name);
        this.factory = factory;
        this.vertical = vertical;
        this.mode = mode;
    }

    public void actionPerformed(ActionEvent e) {
        factory.moveDirectional(factory.componentOf(e), vertical, mode);
    }
}
