/*
 * Resets the owning panel's row-list highlight whenever the panel is hidden; BarPanel registers it
 * in onLayoutDone.
 */
package com.zendeno.frontend.chart.bars;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentHideListener extends ComponentAdapter {
    final BarPanel owner;

    ComponentHideListener(BarPanel panel) {
        this.owner = panel;
    }

    @Override
    public void componentHidden(ComponentEvent event) {
        this.owner.list.initDelegate();
    }
}
