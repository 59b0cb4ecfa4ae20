/*
 * Runnable that posts a status bar message saying a saved heap dump analysis could not be used,
 * together with a details action that shows the collected error text. The StringBuilder is kept by
 * reference, so the details show whatever it holds when they are opened.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.FrontendFrame;

public class SavedDumpErrorTask implements Runnable {

    final StringBuilder message;

    final HeapWalkerView view;

    public SavedDumpErrorTask(HeapWalkerView view, StringBuilder message) {
        this.view = view;
        this.message = message;
    }

    @Override
    public void run() {
        FrontendFrame frame = (FrontendFrame) view.getSession();
        frame.getStatusBar().setMessage("The saved heap dump analysis could not be used", new ErrorDetailsAction(this));
    }
}
