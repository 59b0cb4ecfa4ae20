/*
 * Shared click handler: records the clicked button as the panel's selection, then reports it to
 * the panel's callback, which must already be set.
 */
package com.welneria.framework.gui.commandlink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SourceSelectionListener implements ActionListener {
    final OptionPanel panel;

    SourceSelectionListener(OptionPanel panel) {
        this.panel = panel;
    }

    @Override public void actionPerformed(ActionEvent e) {
        panel.selected = (CommandLinkButton) e.getSource();
        panel.listener.onChoice(panel.selected);
    }
}
