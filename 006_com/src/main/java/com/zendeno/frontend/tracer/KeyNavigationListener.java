/*
 * Key listener that MethodTreeTable installs on itself; it turns Alt+arrow presses into the
 * table's own navigation calls.
 */
package com.zendeno.frontend.tracer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// Alt+Down and Alt+Up jump to the next or previous method row.
class KeyNavigationListener extends KeyAdapter {

    final MethodTreeTable owner;

    KeyNavigationListener(MethodTreeTable owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent ev) {
        // The modifiers are compared with ==, so Alt combined with Shift or Ctrl does not match.
        // Consuming the event stops the table from also moving its selection by one row.
        if (ev.getKeyCode() == KeyEvent.VK_DOWN && ev.getModifiers() == KeyEvent.ALT_MASK) {
            owner.selectNext();
            ev.consume();
        } else if (ev.getKeyCode() == KeyEvent.VK_UP && ev.getModifiers() == KeyEvent.ALT_MASK) {
            owner.selectPrevious();
            ev.consume();
        }
    }
}
