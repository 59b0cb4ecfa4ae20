/*
 * Runs on the Swing event thread and exits the frontend with no owning window and the flag set to
 * true.
 */
package com.zendeno.frontend;

import java.awt.Window;

class ShutdownRunnable implements Runnable {
    final ShutdownCallback callback;

    ShutdownRunnable(ShutdownCallback shutdownCallback) {
        this.callback = shutdownCallback;
    }

    @Override
    public void run() {
        this.callback.application.exit((Window) null, true);
    }
}
