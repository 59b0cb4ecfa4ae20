/*
 * Event-thread task that shows the non-fatal out-of-memory message when a path result has its
 * enabled flag set.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.FrontendUtil;

class ProgressDismisser implements Runnable {
   final AbstractReferenceView view;

    ProgressDismisser(AbstractReferenceView view) {
        this.view = view;
    }

    @Override
    public void run() {
        FrontendUtil.showOutOfMemoryErrorNonFatal();
    }
}
