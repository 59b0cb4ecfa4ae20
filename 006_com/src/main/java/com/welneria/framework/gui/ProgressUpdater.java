/*
 * Thread that animates the panel's bar. It sweeps the value from 0 to 100 in steps of 5, queuing
 * each step to the event thread every 40 ms, until requestStop is called. It keeps the bar's value
 * at creation so it can be restored later.
 */
package com.welneria.framework.gui;

import javax.swing.SwingUtilities;

class ProgressUpdater extends Thread {

    final ProgressPanel panel;
    private int initialValue;

    public ProgressUpdater(ProgressPanel panel) {
        super("ProgressUpdater");
        this.panel = panel;
        initialValue = panel.progressBar.getValue();
    }

    private boolean stopRequested;

    public void run() {
        while (!stopRequested) {
            // While the panel reports updating, a sweep in progress finishes at 100 despite a stop
            // request.
            for (int i = 0; (i <= 100) && (panel.updating || !stopRequested); i += 5) {
                SwingUtilities.invokeLater(new ProgressStepper(this, i));
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    ;
                }
            }
        }
    }

    public void requestStop() {
        stopRequested = true;
    }

    public int getInitialValue() {
        return initialValue;
    }

}
