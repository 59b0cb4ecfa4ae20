/*
 * Runnable that hands a biggest-objects result to the heap walker's biggest-objects view.
 * viewPanel must exist by the time the task runs.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

public class UpdateNodeTask implements Runnable {

    final BiggestObjectsResult node;
    final HeapWalkerView view;

    public UpdateNodeTask(HeapWalkerView view, BiggestObjectsResult node) {
        this.view = view;
        this.node = node;
    }

    @Override
    public void run() {
        view.viewPanel.getBiggestObjectsView().setResult(node);
    }
}
