/*
 * Mirrors visibility from the component it listens to onto the target: SwingUtils.bindVisibility
 * registers it, and shown and hidden events make the target visible or invisible.
 */
package com.welneria.framework.gui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

final class VisibilitySyncListener extends ComponentAdapter {

    final JComponent target;

    VisibilitySyncListener(JComponent target) {
        super();
        this.target = target;
    }

    public void componentShown(ComponentEvent e) {
        target.setVisible(true);
    }

    public void componentHidden(ComponentEvent e) {
        target.setVisible(false);
    }

}
