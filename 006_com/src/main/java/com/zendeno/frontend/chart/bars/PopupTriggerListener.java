/*
 * Forwards presses, releases and clicks to BarPanel.showPopup, which ignores all but popup
 * triggers, since which of these events is the trigger differs by platform.
 */
package com.zendeno.frontend.chart.bars;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupTriggerListener extends MouseAdapter {
    final BarPanel owner;

    PopupTriggerListener(BarPanel panel) {
        this.owner = panel;
    }

    @Override
    public void mousePressed(MouseEvent event) {
        this.owner.showPopup(event);
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        this.owner.showPopup(event);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        this.owner.showPopup(event);
    }
}
