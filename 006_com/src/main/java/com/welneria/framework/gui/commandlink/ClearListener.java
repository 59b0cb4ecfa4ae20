/*
 * Relays an action, bound to Escape by the option panel, so the panel reports a null choice to its
 * listener.
 */
package com.welneria.framework.gui.commandlink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearListener implements ActionListener {
    final OptionPanel panel;

    ClearListener(OptionPanel panel) {
        this.panel = panel;
    }

    @Override public void actionPerformed(ActionEvent e) {
        panel.notifyCleared();
    }
}
