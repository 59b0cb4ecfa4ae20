/*
 * Reacts to launcher lifecycle events. Before shutdown it runs the frontend exit on the Swing
 * event thread and waits for it. After exit it clears the application's launched flag while
 * holding the launch lock.
 */
package com.zendeno.frontend;

import com.install4j.api.launcher.ApplicationLauncher;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

class ShutdownCallback implements ApplicationLauncher.Callback {
    final FrontendApplication application;

    ShutdownCallback(FrontendApplication frontendApplication) {
        this.application = frontendApplication;
    }

    public void prepareShutdown() {
        try {
            // invokeAndWait blocks until the exit has run; an interruption or a failure inside the
            // exit is only printed, and shutdown preparation continues.
            SwingUtilities.invokeAndWait(new ShutdownRunnable(this));
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
        }
    }

    public void exited(int exitValue) {
        synchronized (this.application.launchLock) {
            this.application.applicationLaunched = false;
        }
    }
}
