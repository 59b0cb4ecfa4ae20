/*
 * Runnable that warns the user that the monitor object could not be found and puts the heap walker
 * back to its normal view. It shows the warning over the session window, nulls the view's
 * pendingLoads and then shows the view card. The session must be a FrontendFrame for the cast to
 * succeed.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.JOptionPane;

public class MonitorNotFoundTask implements Runnable {

    final HeapWalkerView view;

    public MonitorNotFoundTask(HeapWalkerView view) {
        this.view = view;
    }

    @Override
    public void run() {
        FrontendFrame frame = (FrontendFrame) view.getSession();
        FrontendUtil.showMessage(frame.getWindowHandle(), "Could not find monitor object.", JOptionPane.WARNING_MESSAGE);
        view.pendingLoads = null;
        view.showViewCard();
    }
}
