/*
 * Forwards focus that a SelectionPanel gains to its browse button.
 */
package com.zendeno.frontend.export;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusRequestListener extends FocusAdapter {
    final SelectionPanel panel;

    FocusRequestListener(SelectionPanel panel) {
        this.panel = panel;
    }

    public void focusGained(FocusEvent e) {
        panel.button.requestFocus();
    }
}
