/*
 * Hides and disposes the host's current frame, if there is one, after clearing its scroll pane and
 * table references. It then opens a new, empty frame that is not stored back on the host.
 */
package com.welneria.framework.gui.hover.demo;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

class FrameRecreateListener implements ActionListener {
    final DemoHost owner;

    FrameRecreateListener(DemoHost host) {
        this.owner = host;
    }

    public void actionPerformed(ActionEvent e) {
        if (this.owner.frame != null) {
            this.owner.scrollPane = null;
            this.owner.table = null;
            this.owner.frame.setVisible(false);
            // The host field is cleared before dispose, so the old frame is no longer reachable
            // through the host.
            Window f = this.owner.frame;
            this.owner.frame = null;
            f.dispose();
        }

        JFrame f = new JFrame();
        f.pack();
        f.setVisible(true);
    }
}
