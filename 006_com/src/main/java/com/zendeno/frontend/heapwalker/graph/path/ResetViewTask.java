/*
 * Fits the canvas world rectangle to the graph with a 50-unit margin; updateLayout queues it on
 * the Swing thread.
 */
package com.zendeno.frontend.heapwalker.graph.path;

import java.awt.Rectangle;

class ResetViewTask implements Runnable {
    final ReferenceGraph owner;

    ResetViewTask(ReferenceGraph referenceGraph) {
        this.owner = referenceGraph;
    }

    @Override
    public void run() {
        this.owner.canvas.setWorldRect(0, 0, 0, 0);
        this.owner.canvas.updateWorldRect();
        Rectangle bounds = this.owner.canvas.getWorldRect();
        // Pads the recomputed bounds on every side: (0,0,300,200) becomes (-50,-50,400,300).
        this.owner.canvas.setWorldRect((int)bounds.getX() - 50, (int)bounds.getY() - 50, (int)bounds.getWidth() + 100, (int)bounds.getHeight() + 100);
    }
}
