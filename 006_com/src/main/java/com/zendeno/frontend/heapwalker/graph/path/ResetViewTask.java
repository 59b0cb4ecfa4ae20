package com.zendeno.frontend.heapwalker.graph.path;

import java.awt.Rectangle;

/**
 * Zeroed bounds force refreshLayout to compute fresh bounds. Those are then widened by 50 pixels
 * on each side, so the width and height grow by 100.
 */
class ResetViewTask implements Runnable {
    final ReferenceGraph owner;

    ResetViewTask(ReferenceGraph referenceGraph) {
        this.owner = referenceGraph;
    }

    @Override
    public void run() {
        this.owner.canvas.setViewBounds(0, 0, 0, 0);
        this.owner.canvas.refreshLayout();
        Rectangle bounds = this.owner.canvas.getViewBounds();
        this.owner.canvas.setViewBounds((int)bounds.getX() - 50, (int)bounds.getY() - 50, (int)bounds.getWidth() + 100, (int)bounds.getHeight() + 100);
    }
}
