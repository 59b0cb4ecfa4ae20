/*
 * Resets the owning panel's row-list highlight when the mouse leaves the panel; BarPanel registers
 * it in onLayoutDone.
 */
package com.zendeno.frontend.chart.bars;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseExitListener extends MouseAdapter {
    final BarPanel owner;

    MouseExitListener(BarPanel panel) {
        this.owner = panel;
    }

    @Override
    public void mouseExited(MouseEvent event) {
        this.owner.list.initDelegate();
    }
}
