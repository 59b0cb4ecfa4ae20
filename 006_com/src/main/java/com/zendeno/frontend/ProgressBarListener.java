/*
 * Draws a text progress bar on standard output for a heap dump analysis run, up to 50 stars per
 * task. A change of progress state closes the previous bar, prints the event message if it differs
 * from the last one, and starts a new line for the state description. For progress values other
 * than -1, one star stands for two percent.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.event.ProgressAvailableEvent;
import com.zendeno.core.comm.event.ProgressAvailableListener;
import com.zendeno.core.comm.event.ProgressState;

class ProgressBarListener implements ProgressAvailableListener
{
    final AnalyzeHeapDumpApplication application;

    /**
     * Number of stars already printed for the current task, between 0 and 50.
     */
    int progressStars;
    ProgressState currentTask;
    boolean hasPercent;
    String lastTitle;

    ProgressBarListener(AnalyzeHeapDumpApplication application)
    {
        this.application = application;
        progressStars = 0;
        currentTask = null;
        hasPercent = false;
        lastTitle = null;
    }

    @Override
    public void onProgressAvailable(ProgressAvailableEvent event)
    {
        if (event.getProgressState() != currentTask) {
            if (currentTask != null) {
                // A bar that has started is padded to the full 50 stars before moving on; a task
                // that never printed a star just ends its line.
                if (progressStars > 0) {
                    for (int i = progressStars; i < 50; i++) {
                        System.out.print("*");
                    }
                }
                System.out.println();
            }
            progressStars = 0;
            currentTask = event.getProgressState();
            if (event.getMessage() != null
                    && !event.getMessage().equals(lastTitle)) {
                lastTitle = event.getMessage();
                System.out.println(lastTitle);
            }
            System.out.print(currentTask.getDescription() + " ");
            // -1 marks progress without a percentage, and such tasks show only their description
            // with no stars.
            hasPercent = event.getProgress() != -1;
            if (hasPercent) {
                System.out.println();
            }
            System.out.flush();
        }
        if (hasPercent) {
            // Only the missing stars are printed. At 30 percent 15 stars are drawn, and a later
            // event at 50 percent adds 10 more. A lower value prints nothing and lowers the count.
            for (int i = progressStars; i < event
                    .getProgress() / 2; i++) {
                System.out.print("*");
            }
            progressStars = event.getProgress() / 2;
            System.out.flush();
        }
    }
}
