/*
 * Shows a message in the profile's host window saying no path joins the selected items;
 * ReferenceGraph posts it to the Swing event queue.
 */
package com.zendeno.frontend.heapwalker.graph.path;

import com.zendeno.frontend.FrontendUtil;

class NoPathMessageTask implements Runnable {
    final ReferenceGraph owner;

    NoPathMessageTask(ReferenceGraph referenceGraph) {
        this.owner = referenceGraph;
    }

    @Override
    public void run() {
        FrontendUtil.showMessage(this.owner.getView().getProfile().getHostWindow(), "No path was found between the selected items.", 1);
    }
}
