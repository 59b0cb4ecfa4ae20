/*
 * Action that empties the host's scroll pane, drops its table reference and revalidates the frame
 * before sounding a beep.
 */
package com.welneria.framework.gui.hover.demo;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ClearAndBeepAction extends AbstractAction {
    final DemoHost owner;

    ClearAndBeepAction(DemoHost host) {
        this.owner = host;
    }

    public void actionPerformed(ActionEvent e) {
        this.owner.scrollPane.setViewportView(null);
        this.owner.table = null;
        // Revalidation makes the frame lay out again now that the viewport is empty.
        this.owner.frame.validate();
        Toolkit.getDefaultToolkit().beep();
    }
}
