/*
 * Named action that clears the demo table one second after it is triggered, using a one-shot
 * timer. Triggering it again within that second starts the countdown over.
 */
package com.welneria.framework.gui.hover.demo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Timer;

class DelayedRestartAction extends AbstractAction {
    Timer delayTimer;
    final DemoHost owner;

    DelayedRestartAction(DemoHost host, String name) {
        super(name);
        this.owner = host;
        this.delayTimer = new Timer(1000, new ClearAndBeepAction(this.owner));
        this.delayTimer.setRepeats(false);
    }

    public void actionPerformed(ActionEvent e) {
        this.delayTimer.restart();
    }
}
