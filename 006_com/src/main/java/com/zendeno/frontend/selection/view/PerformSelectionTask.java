/*
 * Skip handler of the wait dialog; it closes the session controller's stream for the panel's
 * session.
 */
package com.zendeno.frontend.selection.view;

class PerformSelectionTask implements Runnable {
    final AbstractSelectionPanel panel;

    PerformSelectionTask(AbstractSelectionPanel abstractSelectionPanel) {
        panel = abstractSelectionPanel;
    }

    @Override
    public void run() {
        panel.getSessionController().closeStream();
    }
}
