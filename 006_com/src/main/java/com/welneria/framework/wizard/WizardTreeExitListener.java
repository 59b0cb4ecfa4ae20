/*
 * Clears the wizard tree's hover highlight when the mouse leaves the tree.
 */
package com.welneria.framework.wizard;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class WizardTreeExitListener extends MouseAdapter {
    final WizardTree tree;

    WizardTreeExitListener(WizardTree tree) {
        this.tree = tree;
    }

    public void mouseExited(MouseEvent e) {
        tree.clearHover();
    }
}
