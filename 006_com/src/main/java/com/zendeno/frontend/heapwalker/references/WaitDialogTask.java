/*
 * Shows a progress dialog over the host window that runs the given path task, then disposes the
 * dialog. If the user cancelled, the heap walker's snapshot is reset.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.ProgressDialog;

class WaitDialogTask implements Runnable {
    final AbstractReferenceView view;
    final Runnable task;

    WaitDialogTask(AbstractReferenceView view, Runnable task) {
        this.view = view;
        this.task = task;
    }

    @Override
    public void run() {
        ProgressDialog dialog = new ProgressDialog(view.getSession().getHostWindow(),
                "Please wait", false, "Calculating path to GC roots ...", null, true, null,
                task);
        dialog.setVisible(true);
        dialog.dispose();
        if (dialog.isCancelled()) {
            view.getSession().resetSnapshot();
        }
    }
}
