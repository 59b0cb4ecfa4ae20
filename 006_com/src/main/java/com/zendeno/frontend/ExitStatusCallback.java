/*
 * Reports a launched application's exit status back to the code that created this callback,
 * through a shared one-element boolean array that exited sets to true only when the exit value is
 * 0.
 */
package com.zendeno.frontend;

import com.install4j.api.launcher.ApplicationLauncher;

class ExitStatusCallback implements ApplicationLauncher.Callback {
    final FrontendApplication application;
    final boolean[] exitedSuccessfully;

    ExitStatusCallback(FrontendApplication frontendApplication, boolean[] zArr) {
        this.application = frontendApplication;
        this.exitedSuccessfully = zArr;
    }

    public void prepareShutdown() {
    }

    public void exited(int exitValue) {
        this.exitedSuccessfully[0] = exitValue == 0;
    }
}
