/*
 * Runnable that JvmLocator posts with invokeLater to report, on the event thread, the directory
 * whose bin subdirectory is about to be checked.
 */
package com.zendeno.frontend.jvmsearch;

import java.io.File;

class DirectoryScanUpdater implements Runnable {

    final JvmLocator owner;

    final File directory;

    DirectoryScanUpdater(JvmLocator owner, File directory) {
        this.owner = owner;
        this.directory = directory;
    }

    public void run() {
        owner.listener.setDirectory(directory.toString());
    }

}
