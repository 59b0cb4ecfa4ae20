package com.welneria.framework.gui.commandlink;

import java.awt.LayoutManager;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

// Content panel that hands its key events to the option panel
class KeyForwardingPanel extends JPanel {
    final OptionPanel options;
    final CommandLinkDialog dialog;

    KeyForwardingPanel(CommandLinkDialog dialog, LayoutManager layout, OptionPanel options) {
        super(layout);
        this.dialog = dialog;
        this.options = options;
    }

    /**
     * Events are not passed to the superclass, so this panel's own key listeners never run.
     */
    @Override protected void processKeyEvent(KeyEvent e) {
        // Always forward key events to options
        options.dispatchEvent(e);
    }
}
