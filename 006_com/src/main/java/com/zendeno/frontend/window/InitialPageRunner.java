/*
 * Clears the startup page message of a frame; BaseFrame.onLicenseEvent queues it on the event
 * dispatch thread.
 */
package com.zendeno.frontend.window;

class InitialPageRunner implements Runnable {
    final BaseFrame window;

    InitialPageRunner(BaseFrame baseFrame) {
        window = baseFrame;
    }

    @Override
    public void run() {
        window.getStartupPage().setMessage((String)null);
    }
}
