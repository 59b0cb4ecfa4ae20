/*
 * Relays an action, bound to Enter by the option panel, so the panel reports its default-choice
 * buttons.
 */
package com.welneria.framework.gui.commandlink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ApplyListener implements ActionListener {
    final OptionPanel panel;

    ApplyListener(OptionPanel panel) {
        this.panel = panel;
    }

    @Override public void actionPerformed(ActionEvent e) {
        panel.notifySelected();
    }
}
