/*
 * Routes closing of the wizard frame to cancelling the wizard. On opening, it queues a ResizeTask
 * when SwingUtils.isJava15OrOlder holds, then has the toolkit sync its graphics state.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.SwingUtils;

import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

class FrameCloseListener extends WindowAdapter {
    final WizardFrame frame;

    FrameCloseListener(WizardFrame frame) {
        this.frame = frame;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        frame.owner.cancel();
    }

    @Override
    public void windowOpened(WindowEvent e) {
        if (SwingUtils.isJava15OrOlder()) {
            SwingUtilities.invokeLater(new ResizeTask(this));
        }
        Toolkit.getDefaultToolkit().sync();
    }
}
