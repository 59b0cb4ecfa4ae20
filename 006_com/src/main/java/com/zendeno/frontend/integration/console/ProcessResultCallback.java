/*
 * Launcher callback that stores whether the launched process exited with status 0 in the first
 * slot of an array shared with the caller; shutdown preparation does nothing.
 */
package com.zendeno.frontend.integration.console;

import com.install4j.api.launcher.ApplicationLauncher;

class ProcessResultCallback implements ApplicationLauncher.Callback {
    final boolean[] result;
    final RemoteInstallPage owner;

    ProcessResultCallback(RemoteInstallPage owner, boolean[] result) {
        this.owner = owner;
        this.result = result;
    }
    
    public void exited(int exitValue) {
        result[0] = exitValue == 0;
    }

    public void prepareShutdown() {
    }
}
