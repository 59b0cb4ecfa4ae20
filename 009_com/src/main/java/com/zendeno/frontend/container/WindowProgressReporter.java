/*
 * Shows the progress of an install step in the BackgroundTask status and progress bar of the given
 * window, as the step's name followed by " ..." and a percentage.
 */
package com.zendeno.frontend.container;

import com.welneria.framework.gui.BackgroundTask;
import com.zendeno.frontend.container.CommandRunner2.ProgressCallback;
import com.zendeno.frontend.container.CommandRunner2.Step;

import java.awt.Window;

public class WindowProgressReporter implements ProgressCallback {
    private Window parentWindow;

    public WindowProgressReporter(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    @Override
    public void report(Step step, long done, long maximum) {
        BackgroundTask.setStatus(step.toString() + " ...", parentWindow);
        // The product is computed in long before the cast, for example done 50 of maximum 200
        // gives 25; a negative maximum gives -1.
        int progress = maximum < 0 ? -1 : (int) (done * 100 / maximum);
        BackgroundTask.setProgress(progress, parentWindow);
    }
}
