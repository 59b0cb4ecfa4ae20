/*
 * Creates the view's PathToRootOptionsPanel on first use, reuses it afterwards, and shows it.
 * runOnEventThread runs this on the event thread before checking whether the panel was cancelled.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.FrontendFrame;

class ResultsInitializer implements Runnable {
    final AbstractReferenceView view;
    
    ResultsInitializer(AbstractReferenceView view) {
        this.view = view;
    }
    
    @Override
    public void run() {
        if (view.walker == null) {
            view.walker = new PathToRootOptionsPanel(
                    (FrontendFrame)view.getSession().getSession());
        }
        view.walker.setShown(true);
    }
}
